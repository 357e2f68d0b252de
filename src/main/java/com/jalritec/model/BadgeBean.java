/*
 * A plain holder of seven public fields, filled in a single call by the constructor, with no
 * Parcelable or Serializable support.
 */
package com.jalritec.model;

public class BadgeBean {
    public int user_id;
    public String position;
    public int sum;
    public int count;
    public String type;
    public int parent;
    public String parent_type;

    public BadgeBean(int user_id, String position, int sum, int count, String type, int parent, String parent_type) {
        this.user_id = user_id;
        this.position = position;
        this.sum = sum;
        this.count = count;
        this.type = type;
        this.parent = parent;
        this.parent_type = parent_type;
    }
}
