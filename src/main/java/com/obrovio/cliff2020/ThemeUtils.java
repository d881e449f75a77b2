/*
 * Reads colours and resource ids from themes. The first two methods resolve an attribute against a
 * context's theme, and obtainTheme builds a copy of that theme with an overlay applied. The last
 * two read the primary text colour and the disabled alpha from any theme, so they work on such an
 * overlaid theme.
 */
package com.obrovio.cliff2020;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

public class ThemeUtils {
    /**
     * The colour a theme attribute of the context's theme resolves to.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references to the final value. If the theme lacks the
        // attribute, data stays 0, a fully transparent colour.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /**
     * The resource (a style, say) a theme attribute of the context's theme names; 0 when it is
     * not set.
     */
    public static int getAttrResourceId(Context context, int attr) {
        // Reads through the context's current theme; index 0 is the single attribute requested.
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        int id = array.getResourceId(0, 0);
        // Hands the array back for reuse, so it must not be read afterwards.
        array.recycle();
        return id;
    }

    /**
     * The context's theme with the given theme (an overlay such as the toolbar theme) applied on
     * top, as a view themed with it sees it.
     */
    public static Resources.Theme obtainTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copying into a new theme keeps the overlay from changing the context's own theme.
        theme.setTo(context.getTheme());
        // force true lets the overlay replace attributes the base theme already sets.
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /**
     * The primary text colour of the theme: the colour of text and icons drawn on it.
     */
    public static int getForegroundColor(Resources.Theme theme) {
        TypedArray array = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        // A colour state list yields its default colour; black when the theme has no value.
        int color = array.getColor(0, Color.BLACK);
        array.recycle();
        return color;
    }

    /**
     * The active colour dimmed by the theme's disabled alpha, for indicators that are off.
     */
    public static int getInactiveColor(Resources.Theme theme, int activeColor) {
        TypedArray array = theme.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        // 0.5 when the theme does not set disabledAlpha.
        float alpha = array.getFloat(0, 0.5f);
        array.recycle();
        // Keeps the RGB bits and scales only the alpha, e.g. opaque 0xFF000000 at 0.5 gives
        // round(127.5) = 128, so 0x80000000.
        return (activeColor & 0x00ffffff) | (Math.round(Color.alpha(activeColor) * alpha) << 24);
    }
}
