/*
 * An ImageView that sizes itself to its drawable's aspect ratio, optionally within a fraction of a
 * chosen ancestor's size. The constructor reads the match flags, the ancestor id and two ratios
 * from styled attributes. onMeasure first shrinks the available content width and height to that
 * ancestor cap, then scales the drawable's intrinsic size to fit, and passes EXACTLY measure specs
 * to ImageView.onMeasure.
 */
package id.norlavan.gendingjawaoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	private final boolean matchWidth, matchHeight; 
	private final int parentId; 
	private final double widthRatio, heightRatio;
	public AspectRatioImageView(Context context, AttributeSet attr)
	{
		this(context, attr, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectMatch holds bit flags: 1 matches width, 2 matches height, and 3 sets both.
		matchWidth = (ta.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 1) == 1;
		matchHeight = (ta.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 2) == 2;
		// View.NO_ID means no ancestor cap, and the measuring code tests for exactly this value.
		parentId = ta.getResourceId(R.styleable.AspectRatioImageView_aspectRatioParent, View.NO_ID);
		// Both ratios default to 1.0, and when both stay 1.0 the ancestor cap is skipped even if
		// an ancestor id was given.
		widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_aspectRatioWidth, 1.0f);
		heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_aspectRatioHeight, 1.0f);
		ta.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final int hPadding = getPaddingLeft() + getPaddingRight();
		final int vPadding = getPaddingTop() + getPaddingBottom();

		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

		if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0))
		{
			ViewParent parent = getParent();
			// Walks up the view tree and stops at the first ancestor with the matching id; if none
			// matches, the measure spec sizes stand.
			while (parent != null)
			{
				View v = (View)parent;
				if (v.getId() == parentId)
				{
					ViewGroup.LayoutParams pLP = v.getLayoutParams();
					if (pLP != null)
					{
						// Example: an ancestor with a fixed width of 400 px, widthRatio 0.5 and 20
						// px of horizontal padding gives a cap of 400 * 0.5 - 20 = 180;
						// match_parent and wrap_content are negative, so those fall back to the
						// ancestor's last measured size.
						final double widthCap = (pLP.width > 0 ? pLP.width : v.getMeasuredWidth()) * widthRatio - hPadding;
						final double heightCap = (pLP.height > 0) ? (pLP.height * heightRatio - vPadding) : (v.getMeasuredHeight() * heightRatio - vPadding);
						// A cap only ever lowers the limit, and a cap that is zero or negative
						// (for example, an ancestor not yet measured) is ignored.
						if (widthCap > 0 && maxWidth > widthCap) maxWidth = widthCap;
						if (heightCap > 0 && maxHeight > heightCap) maxHeight = heightCap;
					}
					break;
				}
				parent = v.getParent();
			}
		}

		Drawable drawable = getDrawable();
		if (drawable != null)
		{
			if (matchWidth && matchHeight)
			{
				final double iw = drawable.getIntrinsicWidth();
				final double ih = drawable.getIntrinsicHeight();
				// Drawables with no intrinsic size report -1 and fall back to ImageView's own
				// measuring.
				if (iw > 0 && ih > 0)
				{
					final double sw = Math.abs(maxWidth / iw);
					final double sh = Math.abs(maxHeight / ih);
					// The smaller scale keeps the image inside both limits. Example: limits of 300
					// x 200 and a 100 x 50 drawable give sw 3 and sh 4, so s = 3 and the content
					// is 300 x 150, plus padding.
					final double s = Math.min(sw, sh);
					final int x = (int)((iw * s) + 0.5) + hPadding;
					final int y = (int)((ih * s) + 0.5) + vPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(x, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(y, MeasureSpec.EXACTLY));
				}
				else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (matchWidth)
			{
				final double iw = drawable.getIntrinsicWidth();
				if (iw > 0)
				{
					final double ih = drawable.getIntrinsicHeight();
					// The width spec passes through unchanged, and the height is derived from the
					// width limit: 300 px wide with a 100 x 50 drawable gives 150 plus vertical
					// padding.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(0.5 + (maxWidth * ih / iw)) + vPadding, MeasureSpec.EXACTLY));
				}
				else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (matchHeight)
			{
				final double ih = drawable.getIntrinsicHeight();
				if (ih > 0)
				{
					final double iw = drawable.getIntrinsicWidth();
					// Mirror of the width case: the height spec is kept and the width follows from
					// the height limit and the drawable's ratio.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(0.5 + (maxHeight * iw / ih)) + hPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
