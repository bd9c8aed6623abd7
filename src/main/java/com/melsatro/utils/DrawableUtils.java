package com.melsatro.utils;

import android.graphics.drawable.Drawable;

public class DrawableUtils {
    private static final int[] EMPTY_STATE = new int[]{};

    /**
     * Puts the drawable back in its plain state (no pressed, focused...), e.g. a row's ripple
     * foreground when the row starts being dragged. A null drawable is ignored.
     */
    public static void clearState(Drawable drawable) {
        if (drawable != null) {
            drawable.setState(EMPTY_STATE);
        }
    }
}
