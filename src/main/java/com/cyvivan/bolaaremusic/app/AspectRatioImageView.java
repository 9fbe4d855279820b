/*
 * ImageView that sizes itself to keep its drawable's intrinsic proportions. The constructor reads
 * styled attributes into final fields: a flag value, an optional reference view id, and width and
 * height ratios. onMeasure first caps the available content size by a ratio of the matching
 * ancestor's size. It then builds exact measure specs from the drawable's proportions and passes
 * them to ImageView.
 */
package com.cyvivan.bolaaremusic.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean adjustHeight, adjustWidth;
	private final int referenceViewId;
	private final double widthRatio, heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		// Styleable index 0 is a bit set: bit 1 adjusts height and bit 2 adjusts width, so a value
		// of 3 scales both together.
		adjustHeight = (typedArray.getInt(0, 0) & 1) == 1;
		adjustWidth = (typedArray.getInt(0, 0) & 2) == 2;
		// -1 means no reference view, and onMeasure then skips the ancestor search.
		referenceViewId = typedArray.getResourceId(2, -1);
		widthRatio = (double) typedArray.getFloat(3, 1);
		heightRatio = (double) typedArray.getFloat(1, 1);
		typedArray.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int viewPaddingX = getPaddingLeft() + getPaddingRight();
		final int viewPaddingY = getPaddingTop() + getPaddingBottom();

		double maxWidth = (double) (MeasureSpec.getSize(widthMeasureSpec) - viewPaddingX);
		double maxHeight = (double) (MeasureSpec.getSize(heightMeasureSpec) - viewPaddingY);

		// Limit the available size by a ratio of an ancestor's size
		if (referenceViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			ViewParent p = this.getParent();
			// Walks up the parents that are views and stops at the first one whose id matches.
			while (p instanceof View) {
				View v = (View) p;
				if (v.getId() == referenceViewId) {
					ViewGroup.LayoutParams lp = v
							.getLayoutParams();
					if (lp != null) {
						// A positive layout width or height in pixels overrides the measured size;
						// MATCH_PARENT and WRAP_CONTENT are negative, so those keep the measured
						// value.
						double mw = v.getMeasuredWidth();
						if (lp.width > 0) {
							mw = (double) lp.width;
						}
						double mh = v.getMeasuredHeight();
						if (lp.height > 0) {
							mh = (double) lp.height;
						}
						// Example: an ancestor 400 px wide, widthRatio 0.5 and padding 20 give mw
						// = 180. maxWidth only shrinks to 180 if it was larger, and a non-positive
						// result is ignored.
						mw = mw * widthRatio - viewPaddingX;
						mh = mh * heightRatio - viewPaddingY;
						if (mw > 0 && maxWidth > mw)
							maxWidth = mw;
						if (mh > 0 && maxHeight > mh)
							maxHeight = mh;
					}
					break;
				}
				p = v.getParent();
			}
		}

		Drawable d = getDrawable();

		if (d != null) {
			if (adjustHeight && adjustWidth) {
				final double originalWidth = (double) d.getIntrinsicWidth();
				final double originalHeight = (double) d.getIntrinsicHeight();
				// Drawables without an intrinsic size, which report -1, fall back to plain
				// ImageView measuring.
				if (originalWidth <= 0 || originalHeight <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				// An UNSPECIFIED axis sets no limit, and the smaller scale keeps the image inside
				// both bounds.
				final double scaleX = widthMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE
						: maxWidth / originalWidth;
				final double scaleY = heightMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE
						: maxHeight / originalHeight;
				final double minScale = Math.min(scaleX, scaleY);
				// If both axes are unspecified, the intrinsic size is kept. A negative scale is
				// clamped to 0. Example: a 200x100 drawable with a 300x300 maximum gives scales
				// 1.5 and 3, so sc is 1.5 and the content is 300x150 plus padding.
				final double sc = minScale == Double.MAX_VALUE ? 1d : Math.max(0d, minScale);
				super.onMeasure(
						MeasureSpec.makeMeasureSpec(
								(int) (originalWidth * sc + 0.5d) + viewPaddingX,
								MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(
								(int) (originalHeight * sc + 0.5d) + viewPaddingY,
								MeasureSpec.EXACTLY));
				return;
			} else if (adjustHeight) {
				final double originalWidth = (double) d.getIntrinsicWidth();
				if (originalWidth <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				final double originalHeight = (double) d.getIntrinsicHeight();
				// The width spec is kept as given. The height follows maxWidth: 300 with a 200x100
				// drawable gives 150 plus vertical padding.
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(
						(int) (0.5d + maxWidth * originalHeight / originalWidth) + viewPaddingY,
						MeasureSpec.EXACTLY);
			} else if (adjustWidth) {
				final double originalHeight = (double) d.getIntrinsicHeight();
				if (originalHeight <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				final double originalWidth = (double) d.getIntrinsicWidth();
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(
						(int) (0.5d + maxHeight * originalWidth / originalHeight) + viewPaddingX,
						MeasureSpec.EXACTLY);
			}
		}
		// Reached with no drawable, with neither flag set, or after one single-axis spec has been
		// replaced.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
