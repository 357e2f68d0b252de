package com.jalritec.model;

import java.io.Serializable;

/**
 * A comment on a work, lesson or talk. type marks the list's section rows: 10 heads the teachers'
 * comments, 11 the others'; a comment from the server has type 0. parent is the comment replied
 * to.
 */
public class CommentBean implements Serializable {
    private static final long serialVersionUID = 1L;

    public int type;
    public String id;
    public String user_id;
    public String parent_id;
    public String content;
    public String create_time;
    public User user;
    public Parent parent;

    /**
     * The author of a comment.
     */
    public static class User implements Serializable {
        private static final long serialVersionUID = 1L;

        public String nickname;
        public String portrait;
        public String is_teacher;

        public String getNickname() {
            return nickname;
        }

        public String getPortrait() {
            return portrait;
        }
    }

    /**
     * The comment replied to: its author's nickname and its text.
     */
    public static class Parent implements Serializable {
        private static final long serialVersionUID = 1L;

        public String nickname;
        public String content;
    }
}
