package com.melsatro.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Loads the app's fonts from assets/fonts/<name>.ttf, each only once: the typefaces are asked for
 * in every list row, so they are kept in a static cache.
 */
public class TypeFaceProvider {
    private static final HashMap<String, Typeface> typefaces = new HashMap<>();

    public static Typeface getTypeFace(Context context, String fontName) {
        Typeface typeface = typefaces.get(fontName);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName + ".ttf");
            typefaces.put(fontName, typeface);
        }
        return typeface;
    }
}
