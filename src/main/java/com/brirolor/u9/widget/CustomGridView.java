/*
 * Provides a GridView whose measured height grows to fit every row instead of being limited by the
 * height it is offered.
 */
package com.brirolor.u9.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class CustomGridView extends GridView {

	public CustomGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomGridView(Context context) {
		super(context);
	}

	public CustomGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	
	// Measure with an unbounded AT_MOST height so every row is laid out
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Integer.MAX_VALUE >> 2 is the largest size that fits beside the mode bits of a
		// MeasureSpec. The value named width is passed as the height spec.
		int width = MeasureSpec.makeMeasureSpec(
				Integer.MAX_VALUE >> 2,MeasureSpec.AT_MOST
		);
		super.onMeasure(widthMeasureSpec, width);
	}
	
}
