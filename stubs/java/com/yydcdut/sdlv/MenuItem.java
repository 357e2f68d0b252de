/*
 * Stand-in for yydcdut's SlideAndDragListView (not served): a ListView whose rows slide aside to
 * show menu buttons and can be long-pressed and dragged to a new place in their data list.
 */
package com.yydcdut.sdlv;

import android.graphics.drawable.Drawable;

/** One button of a row's slide menu. */
public class MenuItem {
    final int width;
    final Drawable background;
    final String text;
    final int textColor;
    final int textSize;
    /** -1: the button sits at the right and shows when the row slides left; 1: at the left. */
    final int direction;

    private MenuItem(Builder builder) {
        width = builder.width;
        background = builder.background;
        text = builder.text;
        textColor = builder.textColor;
        textSize = builder.textSize;
        direction = builder.direction;
    }

    public static class Builder {
        private int width = 120;
        private Drawable background;
        private String text = "";
        private int textColor = 0xff000000;
        private int textSize = 14;
        private int direction = -1;

        /** Width in pixels. */
        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setBackground(Drawable background) {
            this.background = background;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder setTextColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        /** Text size in sp. */
        public Builder setTextSize(int textSize) {
            this.textSize = textSize;
            return this;
        }

        /** -1 for the right side of the row, 1 for the left side. */
        public Builder setDirection(int direction) {
            this.direction = direction;
            return this;
        }

        public MenuItem build() {
            return new MenuItem(this);
        }
    }
}
