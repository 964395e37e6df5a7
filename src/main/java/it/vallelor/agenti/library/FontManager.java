/*
 * Keeps one Typeface per asset path. getTypeface creates it from the app assets on the first
 * request and returns the cached object afterwards; the method is synchronized, so two threads
 * cannot both load and store the same font.
 */
package it.vallelor.agenti.library;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces loaded from the app assets, cached by asset path.
 */
public class FontManager {

    private static final String FONTAWESOME = "fonts/font_awesome.ttf";

    private static final Map<String, Typeface> cache = new HashMap<>();

    public static synchronized Typeface getTypeface(Context context, String font) {
        Typeface typeface = cache.get(font);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), font);
            cache.put(font, typeface);
        }
        return typeface;
    }

    public static Typeface getFontAwesomeTypeface(Context context) {
        return getTypeface(context, FONTAWESOME);
    }
}
