/*
 * Provides a linear layout panel that slides in from the left when attached and can be dismissed
 * with a rightward fling. Every touch goes to a GestureDetector, whose onFling callback calls
 * removeFromParent. That method plays a slide-out animation. When the animation ends, it removes
 * the panel from its parent and then notifies the registered listener.
 */
package com.brirolor.u9.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.valvotia.ifi.R;

public class ControlPanel extends LinearLayout implements
		GestureDetector.OnGestureListener {
	/**
	 * Kept so the anonymous animation listener can refer to this view when removing it.
	 */
	private final ControlPanel ME = this;
	private OnDetachedFromWindowListener onDetachedFromWindowListener;
	private GestureDetector detector;
	public ControlPanel(Context context) {
		super(context);
		init();
	}

	public ControlPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		// The single-argument GestureDetector constructor takes this panel as its gesture
		// listener.
		detector = new GestureDetector(this);

	}
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_left_in));
	}
	public void removeFromParent(){
		ViewParent parent = getParent();
		// With no parent, nothing animates and the listener is never called.
		if (parent != null){
			final ViewGroup group = (ViewGroup) parent;
			Animation slide = AnimationUtils.loadAnimation(getContext(), R.anim.slide_right_out);
			slide.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// Removal waits for the end of the animation so the slide-out is seen first.
					group.removeView(ME);
					if (onDetachedFromWindowListener != null){
						onDetachedFromWindowListener.onDetachedFromWindow();
					}
				}
			});
			startAnimation(slide);
		}
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		detector.onTouchEvent(event);
		// Consuming every event keeps the whole gesture sequence flowing to the detector, which
		// onFling depends on.
		return true;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Dismisses only when the finger travelled more than 50 pixels to the right at over 200
		// pixels per second. A 40-pixel swipe or a leftward fling does nothing.
		if (e1 != null && e2 != null && e2.getX() - e1.getX() > 50 && velocityX > 200) {
			removeFromParent();
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	public void setDetacheFromWindowListener(OnDetachedFromWindowListener listener){
		this.onDetachedFromWindowListener = listener;
	}
	
	/**
	 * Called after the panel has been removed at the end of the slide-out, not from the
	 * onDetachedFromWindow override.
	 */
	public interface OnDetachedFromWindowListener {
		void onDetachedFromWindow();
	}
}
