/*
 * Draws a row of identical rank icons whose count and image are set by setRankResource. Every
 * constructor sets the icon size in pixels first, so the bitmap is scaled to that size. onMeasure
 * sizes the view from the icon count and size, and onDraw places the icons left to right.
 */
package com.ixvotec.tile2.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.ixvotec.util.CMLog;

public class ScoreRankView extends View { //用户显示的排名
	private int rankCount;
	private Bitmap rankBitmap;
	private int itemWidth;
	private int itemHeight;
	private int itemSpacing;
	
	public ScoreRankView(Context context) {
		super(context);
		rankBitmap = null;
		rankCount = 0;
		initSizes();
	}
	
	public ScoreRankView(Context context, AttributeSet attrs) {
		super(context, attrs);
		rankBitmap = null;
		rankCount = 0;
		initSizes();
	}

	public ScoreRankView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		rankBitmap = null;
		rankCount = 0;
		initSizes();
	}
	
	private void initSizes() {
		// Icons are 50dp high and 40dp wide; with zero spacing they touch each other.
		itemHeight = dpToPx(50);
		itemWidth = dpToPx(40);
		itemSpacing = 0;
	}
	
	/**
	 * EXACTLY takes the parent's size, AT_MOST caps the default at it, and UNSPECIFIED keeps the
	 * default.
	 */
	private int measureSize(int defaultSize, int measureSpec) {
		int mode = MeasureSpec.getMode(measureSpec);
		int size = MeasureSpec.getSize(measureSpec);
		
		if (mode == MeasureSpec.EXACTLY) {
			defaultSize = size;
		} else if (mode ==MeasureSpec.AT_MOST) {
			defaultSize = Math.min(defaultSize , size);
		} else {// UNSPECIFIED
			
		}
		
		return defaultSize;
	}
	
	int dpToPx(int dp) {
		float density = getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel, e.g. 40dp at density 2.625 gives 105.5, stored
		// as 105.
		return (int)(dp * density + 0.5f);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (rankBitmap != null && rankCount != 0) {
			for (int i=0; i<rankCount; ++i) {
				// Icon i is placed after i icon widths and i+1 spacings, so a spacing also comes
				// before the first icon.
				int x = i * itemWidth + (i+1) * itemSpacing;
				canvas.drawBitmap(rankBitmap, x, 0, null);
			}
		} else {
			// With no bitmap or a count of zero, no icon is drawn.
			super.onDraw(canvas);
		}
	}
	
	/**
	 * 宽度由排名图标的数量和间距决定,宽度大于0时高度为单个图标的高度.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int defaultWidth = 0;
		int defaultHeight = 0;
		if (rankCount > 0) {
			// For example, 3 icons at density 1 with zero spacing give 3*40 + 4*0 = 120 pixels.
			defaultWidth = rankCount * itemWidth + (rankCount + 1) * itemSpacing;
		} 

		defaultWidth = measureSize(defaultWidth, widthMeasureSpec);
		// A zero width keeps the height at zero, so the view takes no space when it has no icons.
		if (defaultWidth > 0) {
			defaultHeight = measureSize(itemHeight, heightMeasureSpec);
		}
		
		setMeasuredDimension(defaultWidth, defaultHeight);
	}
	
	public void setRankResource(int rankResId, int count) {
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), rankResId);
		// The bitmap is scaled to the item size, so each drawn icon matches the width used in
		// onMeasure.
		rankBitmap = Bitmap.createScaledBitmap(bmp, itemWidth, itemHeight, true);
		rankCount = count;
		CMLog.debug("ScoreRankView", "setRankResouce count =" + rankCount);
		this.invalidate();
	}

}
