package com.obrovio.cliff2020;

import android.content.Context;
import android.util.TypedValue;

public class ThemeUtils {
    /**
     * The colour a theme attribute of the context's theme resolves to.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }
}
