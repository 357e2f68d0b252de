/*
 * Stand-in for the niceapp tagview library (not served): a flowing list of tags made from strings,
 * each tag a view inflated from a layout the caller names, with click and check callbacks.
 */
package com.niceapp.lib.tagview.widget;

/** One tag of a TagListView, known by its index in the list. */
public class Tag {
    private final int id;

    Tag(int id) {
        this.id = id;
    }

    /** The tag's index among the strings it was made from. */
    public int getId() {
        return id;
    }
}
