/*
 * Stand-in for yydcdut's SlideAndDragListView (not served): a ListView whose rows slide aside to
 * show menu buttons and can be long-pressed and dragged to a new place in their data list.
 */
package com.yydcdut.sdlv;

import java.util.ArrayList;
import java.util.List;

/** The buttons every row shows when slid aside. */
public class Menu {
    /** Whether the row slides over buttons that stay in place (else the buttons slide in with it). */
    final boolean slideOver;
    /** Whether a row being dragged is drawn half transparent. */
    final boolean transparentWhileDragging;
    final int viewType;
    final List<MenuItem> items = new ArrayList<>();

    public Menu(boolean slideOver, boolean transparentWhileDragging, int viewType) {
        this.slideOver = slideOver;
        this.transparentWhileDragging = transparentWhileDragging;
        this.viewType = viewType;
    }

    public void addItem(MenuItem item) {
        items.add(item);
    }

    List<MenuItem> itemsOn(int direction) {
        List<MenuItem> side = new ArrayList<>();
        for (MenuItem item : items) {
            if (item.direction == direction) {
                side.add(item);
            }
        }
        return side;
    }

    int widthOn(int direction) {
        int width = 0;
        for (MenuItem item : itemsOn(direction)) {
            width += item.width;
        }
        return width;
    }
}
