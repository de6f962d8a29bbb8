package com.fennerio.fennerio;

import android.app.Activity;
import android.graphics.Typeface;

/**
 * The app's typefaces. The regular face is the font shipped in assets; medium and semi-bold are
 * its bold style, and Helvetica is the system sans-serif.
 */
public class Fonts {
    private static Typeface regular;

    public static Typeface setFont(Activity activity) {
        if (regular == null) {
            regular = Typeface.createFromAsset(activity.getAssets(), "fonts/roboto-regular.ttf");
        }
        return regular;
    }

    public static Typeface setFontMedium(Activity activity) {
        return Typeface.create(setFont(activity), Typeface.BOLD);
    }

    public static Typeface setFontSemiBold(Activity activity) {
        return Typeface.create(setFont(activity), Typeface.BOLD);
    }

    public static Typeface setFontHelvatica(Activity activity) {
        return Typeface.SANS_SERIF;
    }
}
