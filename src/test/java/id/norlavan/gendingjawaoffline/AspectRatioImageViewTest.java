/*
 * Builds AspectRatioImageView with the aspectMatch attribute and a drawable whose intrinsic size
 * is 200 by 100. It then measures the view with an exact width of 300 and a height of at most 300,
 * and the asserts pin the resulting sizes for "width" and for "width|height".
 */
package id.norlavan.gendingjawaoffline;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * Each call builds a fresh view, so one case cannot affect the next.
     */
    private static int[] measure(String match) {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMatch, match).build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        return new int[]{view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void measuresToTheDrawablesAspectRatio() {
        // Height follows the width; with both flags the drawable is fitted inside the space.
        assertEquals(150, measure("width")[1]);
        int[] both = measure("width|height");
        // At 300 wide, the drawable's 2:1 ratio needs 150 high, which fits under the 300 limit, so
        // the full width is kept.
        assertEquals(300, both[0]);
        assertEquals(150, both[1]);
    }
}
