/*
 * Holds one chat group entry: two group ids, the owning user id, a name and a portrait, each with
 * a getter only.
 */
package com.jalritec.model;

import java.io.Serializable;

/**
 * A chat group as listed to the user.
 */
public class GroupBean implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * group_id and group_id_ronglian are separate fields; nothing here relates one to the other.
     */
    private String group_id;
    private String group_id_ronglian;
    private String user_id;
    private String name;
    private String portrait;

    public String getGroup_id() {
        return group_id;
    }

    public String getGroup_id_ronglian() {
        return group_id_ronglian;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getName() {
        return name;
    }

    public String getPortrait() {
        return portrait;
    }
}
