/*
 * Checks how AspectRatioImageView sizes itself from its drawable's intrinsic size and from the
 * constrain, heightRatio and ratioParent attributes. view() builds the widget with a ShapeDrawable
 * of a given size. Each test measures the widget under chosen MeasureSpecs and compares the
 * measured width and height with values worked out from the drawable's ratio.
 */
package com.cynelia.anticatrepellentsound;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	/**
	 * The activity is only built, not set up, so it serves as a context without a window.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).get();

	private AspectRatioImageView view(AttributeSet attrs, int drawableWidth, int drawableHeight) {
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(drawableWidth);
		drawable.setIntrinsicHeight(drawableHeight);
		view.setImageDrawable(drawable);
		return view;
	}

	private static int exactly(int size) {
		return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
	}

	private static void assertMeasured(int width, int height, View view) {
		assertEquals(width, view.getMeasuredWidth());
		assertEquals(height, view.getMeasuredHeight());
	}

	@Test
	public void headerHeightFollowsItsWidthInTheAppLayout() {
		View root = LayoutInflater.from(activity).inflate(R.layout.audio545299, null);
		// At 480 wide, a 240x80 drawable (ratio 3:1) gives 480 / 3 = 160.
		root.measure(exactly(480), exactly(800));
		// the 240x80 header drawable
		assertMeasured(480, 160, root.findViewById(R.id.header));
	}

	@Test
	public void bothConstraintsFitTheDrawable() {
		AspectRatioImageView view = view(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.constrain, "width|height").build(), 200, 100);
		// A 2:1 drawable fits 300x300 with width 300 and height 300 / 2 = 150, which is below the
		// 300 allowed.
		view.measure(exactly(300), exactly(300));
		assertMeasured(300, 150, view);
	}

	@Test
	public void widthFollowsHeight() {
		AspectRatioImageView view = view(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.constrain, "height").build(), 100, 50);
		// The width is unspecified, so only the exact height of 100 counts; the 2:1 drawable then
		// gives 100 * 2 = 200.
		view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), exactly(100));
		assertMeasured(200, 100, view);
	}

	@Test
	public void ancestorCapsTheSize() {
		FrameLayout root = new FrameLayout(activity);
		root.setId(R.id.root);
		root.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		AspectRatioImageView view = view(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.constrain, "width|height")
				.addAttribute(R.attr.heightRatio, "0.25")
				.addAttribute(R.attr.ratioParent, "@id/root").build(), 100, 100);
		root.addView(view);
		// The expected 100x100 is 0.25 of the 400-pixel root named by ratioParent, kept square by
		// the 100x100 drawable.
		view.measure(exactly(400), exactly(400));
		assertMeasured(100, 100, view);
	}

	@Test
	public void unmatchedAncestorInAWindowLeavesTheSpecSize() {
		Activity shown = Robolectric.buildActivity(Activity.class).setup().get();
		// "@id/list" names no view in this window, so the expected size stays the exact 400x400
		// spec.
		AspectRatioImageView view = view(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.constrain, "width|height")
				.addAttribute(R.attr.heightRatio, "0.25")
				.addAttribute(R.attr.ratioParent, "@id/list").build(), 100, 100);
		shown.setContentView(view);
		view.measure(exactly(400), exactly(400));
		assertMeasured(400, 400, view);
	}
}
