/*
 * Plain holder for a tag's id, name and icon.
 */
package com.jalritec.model;

public class TagBean {
    public String id;
    public String name;
    public String icon;

}
