/*
 * Stand-in for the GifView library (com.ant.liao), which no registry serves: an ImageView that
 * shows the given image resource, still, at the given dimension. Only the members that the
 * player's progress indicator calls are here.
 */
package com.ant.liao;

import android.content.Context;
import android.widget.ImageView;

public class GifView extends ImageView {

	public enum GifImageType {
		COVER
	}

	private int showWidth = -1;
	private int showHeight = -1;

	public GifView(Context context) {
		super(context);
	}

	public void setGifImage(int resId) {
		setImageResource(resId);
	}

	public void setShowDimension(int width, int height) {
		showWidth = width;
		showHeight = height;
		requestLayout();
	}

	public void setGifImageType(GifImageType type) {
		setScaleType(ScaleType.FIT_XY);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (showWidth < 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			setMeasuredDimension(showWidth, showHeight);
		}
	}
}
