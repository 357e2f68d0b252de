package com.jalritec.model.im;

/**
 * The "img_info" object of a picture message: the local path while sending, the attachment id
 * once uploaded, and the picture size in pixels. An uploaded picture's path reads as empty.
 */
public class ImageInfo {
    private String path;
    private int width;
    private int height;
    private String id;

    public String getPath() {
        return path == null && id != null ? "" : path;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getId() {
        return id;
    }
}
