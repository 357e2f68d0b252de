package com.jalritec.model;

import java.io.Serializable;
import java.util.List;

/**
 * A stave (score) of a work: the URLs of its page images.
 */
public class StaveEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<String> imgs;

    public List<String> getImgs() {
        return imgs;
    }
}
