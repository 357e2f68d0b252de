package com.jalritec.model;

import java.io.Serializable;

/**
 * A gift that can be given to a work, costing coin coins.
 */
public class GiftBean implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public String title;
    public int icon;
    public int coin;
}
