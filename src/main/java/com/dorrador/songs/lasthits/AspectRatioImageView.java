/*
 * Sizes an ImageView so its drawable keeps its own aspect ratio, as chosen by a fit flag read once
 * from XML attributes in the constructor. onMeasure first takes the space the parent offers minus
 * padding. It can then cap that space by a fraction of a chosen ancestor's size. Finally it scales
 * the drawable's intrinsic size to fit that box and passes exact specs to ImageView's own
 * measuring.
 */
package com.dorrador.songs.lasthits;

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
	/**
	 * Bit 1 of the fit attribute; fit=3 sets both this and fitHeight, so the drawable must fit
	 * inside both dimensions.
	 */
	private final boolean fitWidth;
	private final boolean fitHeight;
	/**
	 * Id of an ancestor whose size, times widthRatio and heightRatio, caps the space this view may
	 * take.
	 */
	private final int ratioViewId;
	private final double widthRatio;
	private final double heightRatio;


	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		TypedArray styleAttrs = context.obtainStyledAttributes(
				attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		fitWidth = (styleAttrs.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
		fitHeight = (styleAttrs.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
		// View.NO_ID means no ancestor limit is applied.
		ratioViewId = styleAttrs.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, View.NO_ID);
		widthRatio = styleAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = styleAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

		styleAttrs.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int paddedWidth = getPaddingLeft() + getPaddingRight();
		int paddedHeight = getPaddingTop() + getPaddingBottom();

		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddedWidth;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddedHeight;

		// The ancestor cap is only looked up when a ratio differs from 1; with both ratios at 1
		// the id is ignored.
		if (ratioViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
			ViewParent n = this.getParent();
			View v = null;

			// Walks up the parents until one has the reference id; if none matches, n ends as null
			// or as the window root, which is not a View, and no limit is used.
			while (n instanceof View) {
				v = (View)n;
				if (v.getId() == ratioViewId) {
					break;
				}
				n = v.getParent();
			}

			// After the loop, n is still a View only when the break was hit, so v is the matching
			// ancestor here.
			if (n instanceof View) {
				ViewGroup.LayoutParams lp = v.getLayoutParams();

				if (lp != null) {
					double limitWidth = -1;
					double limitHeight = -1;

					// A fixed layout width is used as is; MATCH_PARENT, WRAP_CONTENT or 0 fall
					// back to the ancestor's last measured width, which may come from an earlier
					// pass or be 0 before its first measure.
					if (lp.width > 0) {
						limitWidth = lp.width;
					} else {
						limitWidth = v.getMeasuredWidth();
					}

					// Example: an ancestor 1000 px wide with widthRatio 0.5 and padding 20 gives a
					// cap of 480, so an offered 600 shrinks to 480.
					limitWidth *= widthRatio;
					limitWidth -= paddedWidth;

					if (lp.height > 0) {
						limitHeight = lp.height;
					} else {
						limitHeight = v.getMeasuredHeight();
					}

					limitHeight *= heightRatio;
					limitHeight -= paddedHeight;

					// A cap of zero or less, as when the ancestor has not been measured yet,
					// leaves the offered size unchanged.
					if (limitWidth > 0 && maxWidth > limitWidth) {
						maxWidth = limitWidth;
					}

					if (limitHeight > 0 && maxHeight > limitHeight) {
						maxHeight = limitHeight;
					}
				}
			}
		}

		final Drawable drawable = getDrawable();

		if (drawable != null) {

			if (fitWidth && fitHeight) {
				final double intrinsicWidth = drawable.getIntrinsicWidth();
				final double intrinsicHeight = drawable.getIntrinsicHeight();

				// Drawables with no intrinsic size report -1 or 0, so there is no ratio to keep
				// and normal ImageView measuring applies.
				if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					final double widthCoef = maxWidth / intrinsicWidth;
					final double heightCoef = maxHeight / intrinsicHeight;
					final double widthCoefAbs = Math.abs(widthCoef);
					final double heightCoefAbs = Math.abs(heightCoef);
					double coef;

					// The smaller scale makes the image fit both ways. Example: a 400x300 box and
					// a 200x100 drawable give scales 2 and 3, so coef is 2 and the content is
					// 400x200 before padding.
					if (widthCoefAbs < heightCoefAbs) {
						coef = widthCoefAbs;
					} else {
						coef = heightCoefAbs;
					}

					// Adding 0.5 before the int cast rounds positive values to the nearest pixel.
					int measuredWidth = (int)(coef * intrinsicWidth + 0.5);
					int measuredHeight = (int)(coef * intrinsicHeight + 0.5);

					measuredWidth += paddedWidth;
					measuredHeight += paddedHeight;

					super.onMeasure(
						MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
				}
			} else if (fitWidth) {
				final double intrinsicWidth = drawable.getIntrinsicWidth();

				if (intrinsicWidth <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					final double intrinsicHeight = drawable.getIntrinsicHeight();
					// Width follows the parent's spec and height is derived from it. Example: 300
					// px available for a 200x100 drawable gives a height of 150 px.
					int measuredHeight = (int)(maxWidth * intrinsicHeight / intrinsicWidth + 0.5);
					measuredHeight += paddedHeight;

					super.onMeasure(
						widthMeasureSpec,
						MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
				}
			} else if (fitHeight) {
				final double intrinsicHeight = drawable.getIntrinsicHeight();

				if (intrinsicHeight <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					final double intrinsicWidth = drawable.getIntrinsicWidth();
					// Mirror of the fitWidth case: a height of 200 px for a 100x50 drawable gives
					// a width of 400 px.
					int measuredWidth = (int)(maxHeight * intrinsicWidth / intrinsicHeight + 0.5);
					measuredWidth += paddedWidth;

					super.onMeasure(
						MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
						heightMeasureSpec);
				}
			} else {
				// With no fit bits set, or with no drawable below, measuring is left entirely to
				// ImageView.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
