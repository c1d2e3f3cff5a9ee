/*
 * Small lookups for the screens: the application label comes from the package manager, and a
 * highlight colour comes from the current theme through ThemeUtils.
 */
package id.norlavan.gendingjawaoffline;

import android.content.Context;

/** Facts about the app for the screens. */
public final class AppInfo {

    private AppInfo() {}

    /**
     * The application's label, for plain text such as the share text. color is not used: plain
     * text carries no colour.
     */
    public static String getAppLabel(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The theme's colorAccent, or its colorPrimary when no accent is set. */
    public static int getDefaultColor(Context context) {
        int color = ThemeUtils.getColorFromAttr(context, R.attr.colorAccent);
        // A colour of 0 counts as unset, so an accent that resolves to 0 (fully transparent black)
        // also falls back to colorPrimary.
        return color != 0 ? color : ThemeUtils.getColorFromAttr(context, R.attr.colorPrimary);
    }
}
