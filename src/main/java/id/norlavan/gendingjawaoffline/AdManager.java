/*
 * Keeps every screen's ad area out of sight: loadAd collapses the container it is given and skips
 * a null one, and refresh has no effect, so screens may call either at any point.
 */
package id.norlavan.gendingjawaoffline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: the app ships without an ad network, so no ad is ever shown and
 * the screen's ad container is hidden.
 */
public final class AdManager {

    private AdManager() {}

    public static void loadAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /** Called when a screen restarts; with no ad shown there is nothing to refresh. */
    public static void refresh() {
    }
}
