package com.jalritec.model;

import java.io.Serializable;

/**
 * A picture chosen for upload; canDelete marks pictures the user may remove.
 */
public class ImageEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String url;
    private boolean canDelete;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isCanDelete() {
        return canDelete;
    }

    public void setCanDelete(boolean canDelete) {
        this.canDelete = canDelete;
    }
}
