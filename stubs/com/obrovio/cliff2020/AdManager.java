package com.obrovio.cliff2020;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's manager, which is not rebuilt: no ad is ever loaded, so the
 * screens' ad container is hidden.
 */
public class AdManager {
    static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null)
            container.setVisibility(View.GONE);
    }

    static void onActivityRestart() {
    }
}
