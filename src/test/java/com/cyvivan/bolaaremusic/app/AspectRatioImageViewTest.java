/*
 * Checks under Robolectric how AspectRatioImageView derives its height from its attributes, its
 * drawable and a reference view when its width is fixed and its height is free.
 */
package com.cyvivan.bolaaremusic.app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	@Test
	public void heightFollowsWidthLimitedByTheReferenceViewRatio() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout reference = new FrameLayout(activity);
		reference.setId(android.R.id.content);
		// The reference view is only given layout params, so its 400px width comes from those
		// params rather than from a measure pass.
		reference.setLayoutParams(new ViewGroup.LayoutParams(400, ViewGroup.LayoutParams.WRAP_CONTENT));
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.arAdjust, "height")
				.addAttribute(R.attr.arWidthRatio, "0.5")
				.addAttribute(R.attr.arReferenceView, "@android:id/content")
				.build();
		// arAdjust set to height makes the view compute its height from its width and the
		// drawable's 2:1 intrinsic size.
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		reference.addView(view);

		int wide = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
		// The height spec is UNSPECIFIED, so only the view's own rule decides the height.
		int any = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(wide, any);
		// The reference view's 400px at ratio 0.5 limit the width to 200px: a 2:1 image is 100px high.
		assertEquals(100, view.getMeasuredHeight());
	}
}
