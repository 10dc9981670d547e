/*
 * Measures an AspectRatioImageView that holds a 100 by 50 bitmap, so every expected size keeps a
 * 2:1 ratio. The view helper builds the view from an attribute set, and measure turns sizes and
 * modes into MeasureSpecs. The first test covers the fit axes under exact, at-most and unspecified
 * specs. The second test checks the cap set by widthRatio and referenceView: once with a
 * FrameLayout carrying R.id.recycler above the view, and once in an activity window that has no
 * such view.
 */
package com.telsaria.calma.pedrocapo.musicmp3.calma;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Fit is always set. WidthRatio and referenceView are added only together, and only when
	 * widthRatio is non-null, so a null ratio leaves no reference view either.
	 */
	private AspectRatioImageView view(String fit, String widthRatio, String referenceView) {
		org.robolectric.android.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit);
		if (widthRatio != null) {
			attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.referenceView, referenceView);
		}
		AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
		Bitmap bitmap = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
		BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
		// Targeting the bitmap's own density keeps the drawable's intrinsic size at 100 by 50
		// instead of scaling it to the resources' density, which would break every expected number
		// below.
		drawable.setTargetDensity(bitmap.getDensity());
		view.setImageDrawable(drawable);
		return view;
	}

	private static void measure(AspectRatioImageView view, int width, int widthMode, int height, int heightMode) {
		view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
	}

	@Test
	public void sizesToTheDrawableOnTheFlaggedAxes() {
		AspectRatioImageView width = view("width", null, null);
		// The width is fixed at 300, so the height follows the image: 300 * 50 / 100 = 150.
		measure(width, 300, MeasureSpec.EXACTLY, 0, MeasureSpec.UNSPECIFIED);
		assertEquals(300, width.getMeasuredWidth());
		assertEquals(150, width.getMeasuredHeight());

		AspectRatioImageView height = view("height", null, null);
		// The height is fixed at 40, so the width is 40 * 100 / 50 = 80.
		measure(height, 0, MeasureSpec.UNSPECIFIED, 40, MeasureSpec.EXACTLY);
		assertEquals(80, height.getMeasuredWidth());
		assertEquals(40, height.getMeasuredHeight());

		// Both axes: the smaller ratio keeps the image inside 300 by 300.
		AspectRatioImageView both = view("width|height", null, null);
		measure(both, 300, MeasureSpec.AT_MOST, 300, MeasureSpec.AT_MOST);
		// The width allows 300 / 100 = 3 times the image and the height 300 / 50 = 6 times; the
		// smaller factor 3 gives 300 by 150.
		assertEquals(300, both.getMeasuredWidth());
		assertEquals(150, both.getMeasuredHeight());
		// In a vertical scroller the height is unspecified, so only the width bounds the image.
		measure(both, 300, MeasureSpec.AT_MOST, 0, MeasureSpec.UNSPECIFIED);
		assertEquals(300, both.getMeasuredWidth());
		assertEquals(150, both.getMeasuredHeight());
	}

	@Test
	public void capsTheSizeAtAFractionOfTheNamedAncestor() {
		// The ancestor is never measured or laid out here, so the 400 that the cap works from is
		// given only by the 400 by 400 layout params set on it and on the parent.
		FrameLayout ancestor = new FrameLayout(context);
		ancestor.setId(R.id.recycler);
		FrameLayout parent = new FrameLayout(context);
		ancestor.addView(parent, new FrameLayout.LayoutParams(400, 400));
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		AspectRatioImageView view = view("width", "0.5", "@id/recycler");
		parent.addView(view);

		measure(view, 300, MeasureSpec.EXACTLY, 0, MeasureSpec.UNSPECIFIED);
		// 400 * 0.5 = 200 wide at most, so the 2:1 image is 100 high.
		assertEquals(100, view.getMeasuredHeight());

		// In a window with no such ancestor the walk ends at the root, and nothing caps the size.
		AspectRatioImageView shown = view("width", "0.5", "@id/recycler");
		// SetContentView puts the view in a window with no view carrying R.id.recycler, so the 300
		// exact width stands and the height is 300 / 2 = 150.
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(shown);
		measure(shown, 300, MeasureSpec.EXACTLY, 0, MeasureSpec.UNSPECIFIED);
		assertEquals(150, shown.getMeasuredHeight());
	}

}
