/*
 * Static helpers that resolve theme attributes through Theme.resolveAttribute and choose or mix
 * text colours with ColorUtils. getToolbarColor layers a theme over the context before resolving
 * colorPrimary. getContrastingColor compares the contrast ratios of white and black text. A result
 * of 0 is also fully transparent black, so callers cannot tell it apart from an unset attribute.
 */
package id.norlavan.gendingjawaoffline;

import android.content.Context;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours and resources read from the current theme. */
public final class ThemeUtils {
    // Text colours that read well on a dark and on a light background.
    private static final int LIGHT_TEXT = 0xFFFFFFFF;
    /**
     * Black at alpha 0xDE, about 87 percent opacity.
     */
    private static final int DARK_TEXT = 0xDE000000;

    private ThemeUtils() {}

    /** The colour the theme gives attr, or 0 when the theme does not set it. */
    public static int getColorFromAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, attribute and resource references are followed to the final
        // value, so data holds the ARGB colour when the chain ends in a plain colour.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.data;
    }

    /** The resource (such as a style) the theme gives attr, or 0 when the theme does not set it. */
    public static int getResourceIdFromAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // When resolution stops at a reference that has no resourceId, data carries the resource
        // ID itself.
        if (value.resourceId == 0 && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return value.resourceId;
    }

    /** colorPrimary as seen through the toolbar theme themeRes (0: the context's own theme). */
    public static int getToolbarColor(Context context, int themeRes) {
        // The wrapper applies themeRes on top of the context's theme, so any attribute themeRes
        // does not set falls through to the base theme.
        Context themed = themeRes != 0 ? new ContextThemeWrapper(context, themeRes) : context;
        return getColorFromAttr(themed, R.attr.colorPrimary);
    }

    /** White or near-black, whichever contrasts more with color. */
    public static int getContrastingColor(int color) {
        // Relative luminance is in 0..1. The test below cross-multiplies the two ratios, so dark
        // text wins when (L + 0.05)² > 0.0525, that is for L above about 0.179. Pure red, with L
        // about 0.2126, gets DARK_TEXT.
        double luminance = ColorUtils.calculateLuminance(color);
        // Contrast with white is 1.05 / (L + 0.05), with black (L + 0.05) / 0.05.
        return (luminance + 0.05) * (luminance + 0.05) > 1.05 * 0.05 ? DARK_TEXT : LIGHT_TEXT;
    }

    /** The colour half-way between a and b, alpha included. */
    public static int blendColors(int a, int b) {
        // Each channel is averaged and the fraction truncated, so 0xFF000000 with 0x00FFFFFF gives
        // 0x7F7F7F7F.
        return ColorUtils.blendARGB(a, b, 0.5f);
    }
}
