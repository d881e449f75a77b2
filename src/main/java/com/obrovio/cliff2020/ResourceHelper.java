/*
 * Gives the string resource used as the default title, and turns such a resource id into its text
 * through the context.
 */
package com.obrovio.cliff2020;

import android.content.Context;

public class ResourceHelper {
    /**
     * The string resource shared when there is nothing playing: the app's name.
     */
    public static int getDefaultTitleId(Context context) {
        return R.string.app_name;
    }

    /**
     * The text of a string resource from getDefaultTitleId.
     */
    public static String getTitle(Context context, int id) {
        return context.getString(id);
    }
}
