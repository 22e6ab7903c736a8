/*
 * Custom view that fills a yellow bar from the left edge across the fraction of its width held in
 * NoiseMeterService.gProgress; a value of 0.25 on a 400-pixel-wide view fills 100 pixels.
 */
package com.selvodex.noisemeter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ProgressBar extends View {
	private Paint gPaint = new Paint();

	public ProgressBar(Context context) {
		super(context);
	}

	public ProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Uses the size given by the parent for exact and at-most specs, and 200 pixels when the spec
	 * is unspecified.
	 */
	private int measure(int measureSpec) {
		if (MeasureSpec.getMode(measureSpec) == MeasureSpec.UNSPECIFIED)
			return 200; // default size when unspecified
		else
			return MeasureSpec.getSize(measureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas) {
	    int pWidth = getWidth();
	    int pHeight = getHeight();
	    
	    // Nothing is drawn until the view has a nonzero width and height.
	    if (pWidth < 1 || pHeight < 1)
	    	return;

	    int    right = (int)(pWidth*NoiseMeterService.gProgress);

	    gPaint.setColor(Color.YELLOW);
	    canvas.drawRect(0, 0, right, pHeight, gPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measure(widthMeasureSpec), measure(heightMeasureSpec));
	}
}
