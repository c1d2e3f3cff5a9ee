package res;

import id.norlavan.gendingjawaoffline.R;

/**
 * Attribute set of AspectRatioImageView, kept by hand in place of a generated R.styleable entry.
 * Index order is the order the view reads: 0 match flags, 1 height ratio, 2 ancestor id, 3 width
 * ratio. obtainStyledAttributes needs ids in ascending order; aapt numbers attrs alphabetically,
 * and the attr names in res/values/attrs.xml sort in this same order.
 */
public final class Styleables {

    public static final int[] AspectRatioImageView = {
            R.attr.aspectMatch,
            R.attr.aspectRatioHeight,
            R.attr.aspectRatioParent,
            R.attr.aspectRatioWidth
    };

    private Styleables() {
    }
}
