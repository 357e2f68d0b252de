package com.jalritec.model.question;

/**
 * A comment on a question's answer: its text, the star rating given with it and its author. Filled
 * by Gson from the "comment", "userComment", "visitorComment" and "comments" fields of the
 * question comment responses.
 */
public class CommentBean {

    public int user_id;

    public String content;

    public float star;

    public String create_time;

    public User user;

    /**
     * The author of a comment; portrait is an attachment id.
     */
    public static class User {

        public String nickname;

        public String portrait;
    }
}
