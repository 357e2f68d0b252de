/*
 * Serializable data holder for one lesson section: its URL, title, an integer selection value, its
 * list of slices and a loading flag. Each is reached through a plain getter and setter with no
 * checks, and setSlices keeps the caller's list reference.
 */
package com.jalritec.yinyueba.common.entity;

import com.jalritec.model.LessonSliceEntity;

import java.io.Serializable;
import java.util.List;

public class LessonSectionEntity implements Serializable {
    /**
     * Fixed so serialized instances still deserialize after compatible edits to this class.
     */
    private static final long serialVersionUID = -3546511028250790401L;

    private int selected;
    private String section_url;
    private String title;


    private List<LessonSliceEntity> slices;

    /**
     * Not transient, so the loading state is serialized along with the section data.
     */
    private boolean isLoading;

    public boolean isLoading() {
        return isLoading;
    }

    public void setLoading(boolean loading) {
        isLoading = loading;
    }

    public int getSelected() {
        return selected;
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }

    public String getSection_url() {
        return section_url;
    }

    public void setSection_url(String section_url) {
        this.section_url = section_url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<LessonSliceEntity> getSlices() {
        return slices;
    }

    public void setSlices(List<LessonSliceEntity> slices) {
        this.slices = slices;
    }
}
