package id.norlavan.gendingjawaoffline;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours and resources read from the current theme. */
public final class ThemeUtils {
    // Text colours that read well on a dark and on a light background.
    private static final int LIGHT_TEXT = 0xFFFFFFFF;
    private static final int DARK_TEXT = 0xDE000000;

    private ThemeUtils() {}

    /** The colour the theme gives attr, or 0 when the theme does not set it. */
    public static int getColorFromAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // A colour state list: its default colour.
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : 0;
    }

    /** The resource (such as a style) the theme gives attr, or 0 when the theme does not set it. */
    public static int getResourceIdFromAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.resourceId == 0 && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return value.resourceId;
    }

    /** colorPrimary as seen through the toolbar theme themeRes (0: the context's own theme). */
    public static int getToolbarColor(Context context, int themeRes) {
        Context themed = themeRes != 0 ? new ContextThemeWrapper(context, themeRes) : context;
        return getColorFromAttr(themed, R.attr.colorPrimary);
    }

    /** White or near-black, whichever contrasts more with color. */
    public static int getContrastingColor(int color) {
        double luminance = 0.2126 * linear(Color.red(color)) + 0.7152 * linear(Color.green(color))
                + 0.0722 * linear(Color.blue(color));
        // Contrast with white is 1.05 / (L + 0.05), with black (L + 0.05) / 0.05.
        return (luminance + 0.05) * (luminance + 0.05) > 1.05 * 0.05 ? DARK_TEXT : LIGHT_TEXT;
    }

    /** The colour half-way between a and b, alpha included. */
    public static int blendColors(int a, int b) {
        return Color.argb((Color.alpha(a) + Color.alpha(b)) / 2, (Color.red(a) + Color.red(b)) / 2,
                (Color.green(a) + Color.green(b)) / 2, (Color.blue(a) + Color.blue(b)) / 2);
    }

    // sRGB channel (0-255) to linear light (0-1).
    private static double linear(int channel) {
        double c = channel / 255.0;
        return c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }
}
