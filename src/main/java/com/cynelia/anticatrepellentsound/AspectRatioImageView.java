package com.cynelia.anticatrepellentsound;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that can size itself to its drawable's aspect ratio, optionally capped by a fraction
 * of an ancestor's size. Width and height flags come from the constrain attribute; ratios and the
 * ancestor id from widthRatio, heightRatio and ratioParent.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean constrainWidth;
	private final boolean constrainHeight;
	private final int ratioParentId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defaultStyle, 0);
		// The constrain flags: bit 1 for width, bit 2 for height
		constrainWidth = (a.getInt(R.styleable.AspectRatioImageView_constrain, 0) & 1) == 1;
		constrainHeight = (a.getInt(R.styleable.AspectRatioImageView_constrain, 0) & 2) == 2;
		// With NO_ID the ancestor cap below is skipped entirely.
		ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Padding is taken off here and added back to the final specs, so ratios apply to the
		// content area only.
		final int pH = getPaddingLeft() + getPaddingRight();
		final int pV = getPaddingTop() + getPaddingBottom();
		double width = MeasureSpec.getSize(widthMeasureSpec) - pH;
		double height = MeasureSpec.getSize(heightMeasureSpec) - pV;

		// The cap applies only when some ratio differs from 1.0. With both ratios at 1.0 the
		// ancestor is never looked up.
		if ((ratioParentId != View.NO_ID) && (widthRatio != 1.0f || heightRatio != 1.0f)) {
			double rw;
			double rh;
			ViewParent parent = getParent();
			View view = (parent instanceof View) ? (View)parent : null;
			// Walks up the parents until the id matches. If no ancestor matches, the spec sizes
			// stand; the walk ends at the window's root view, whose parent is not a View.
			while (view != null) {
				if (view.getId() == ratioParentId) {
					final ViewGroup.LayoutParams layout = view.getLayoutParams();
					if (layout != null) {
						// A fixed layout size wins over the measured size. For example, a layout
						// width of 400, a ratio of 0.5 and padding of 20 gives rw = 180.
						rw = ((layout.width > 0) ? layout.width : view.getMeasuredWidth()) * widthRatio - pH;
						if (layout.height > 0) {
							rh = layout.height * heightRatio - pV;
						} else {
							rh = view.getMeasuredHeight() * heightRatio - pV;
						}
						// The cap only shrinks the size. A non-positive cap, such as a parent not
						// yet measured, is ignored.
						if (rw > 0) { width = (width > rw) ? rw : width; }
						if (rh > 0) { height = (height > rh) ? rh : height; }
					}
					break;
				} else {
					parent = view.getParent();
					view = (parent instanceof View) ? (View)parent : null;
				}
			}
		}

		// TODO: Not sure of the best way of reacting to the MeasureSpec mode passed in
		// So, just ignore it!
		final Drawable d = getDrawable();

		if (d != null) {
			if (constrainWidth && constrainHeight) {
				double intWidth = d.getIntrinsicWidth();
				double intHeight = d.getIntrinsicHeight();
				if (intWidth > 0 && intHeight > 0) {
					// Fits the drawable inside the box and keeps its ratio. For example, a 300x300
					// box and a 200x100 drawable give a scale of min(1.5, 3) = 1.5, so the result
					// is 300x150.
					double scale = Math.min(Math.abs(width / intWidth), Math.abs(height / intHeight));
					width = intWidth * scale;
					height = intHeight * scale;
					// Adding 0.5 before the int cast rounds the non-negative sizes to the nearest
					// pixel.
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int)(width + 0.5) + pH, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int)(height + 0.5) + pV, MeasureSpec.EXACTLY));
				} else {
					// Intrinsic dimensions aren't set up, measure with the given specs
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (constrainWidth) {
				double intWidth = d.getIntrinsicWidth();
				if (intWidth > 0) {
					// Height follows from width. For example, width 200 and a 100x50 drawable give
					// 50*200/100 = 100. The result is kept in the width variable.
					width = d.getIntrinsicHeight() * width / intWidth;
					super.onMeasure(
						widthMeasureSpec,
						MeasureSpec.makeMeasureSpec((int)(width + 0.5) + pV, MeasureSpec.EXACTLY));
				} else {
					// Intrinsic dimensions aren't set up, measure with the given specs
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (constrainHeight) {
				double intHeight = d.getIntrinsicHeight();
				if (intHeight > 0) {
					// Width follows from height, scaled by the drawable's width/height ratio. The
					// result is kept in the height variable.
					height = d.getIntrinsicWidth() * height / intHeight;
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int)(height + 0.5) + pH, MeasureSpec.EXACTLY),
						heightMeasureSpec);
				} else {
					// Intrinsic dimensions aren't set up, measure with the given specs
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
