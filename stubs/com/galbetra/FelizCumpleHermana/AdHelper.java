// Stand-in for the ads helper: ads are not rebuilt here, so it loads and shows no ad.
package com.galbetra.FelizCumpleHermana;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdHelper {
    /**
     * Shows no ad; the ad layout is hidden so it takes no room on the screen.
     */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * No ad is ever loaded, so there is nothing to reset.
     */
    public static void reset() {
    }
}
