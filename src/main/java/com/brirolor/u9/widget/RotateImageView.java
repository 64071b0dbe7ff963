/*
 * Draws a bitmap centred inside the view's padding and can spin it. startRotate launches a thread
 * that turns the shared matrix 30 degrees counter-clockwise every 80 ms and posts redraws.
 * stopRotate interrupts that thread, resets the matrix and redraws. The view is disabled while it
 * rotates. setImageBitmap or setImageResource must run first, since that is where the matrix is
 * created.
 */
package com.brirolor.u9.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

public class RotateImageView extends View {

	/**
	 * Milliseconds between steps. At 30 degrees per step, a full turn takes 12 steps, a little
	 * under a second.
	 */
	private static final int ROTATE_SPEED = 80;
	private Thread rotateThread;
	private boolean clickRotate;
	private Bitmap mBitmap;
	private int mBitmapWidth;
	private int mBitmapHeight;
	private Matrix mDrawMatrix;
	
	public RotateImageView(Context context) {
		super(context);
		init();
	}

	public RotateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public void startRotate(){
		// A running thread is reused, so repeated calls do not stack rotations.
		if (rotateThread == null){
			rotateThread = new RotateThread();
			rotateThread.start();
		}
		setEnabled(false);
	}
	
	public void stopRotate(){
		if (rotateThread != null){
			// Cleared at once so startRotate can begin a new thread even before the old one exits.
			rotateThread.interrupt();
			rotateThread = null;
		}
		mDrawMatrix.reset();
		postInvalidate();	
		setEnabled(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap != null){
			int dx = 0;
			int dy = 0;
			final int vwidth = getMeasuredWidth();
			final int vheight = getMeasuredHeight();
			final int pleft = getPaddingLeft();
			final int pright = getPaddingRight();
			final int ptop = getPaddingTop();
			final int pbottom = getPaddingBottom();

			final int swidth = vwidth - (pright + pleft);
			final int sheight = vheight - (ptop + pbottom);
			
			final int popwidth = mBitmap.getWidth();
			final int popheight = mBitmap.getHeight();
			// For example, a view 100 pixels wide with 10 pixels of padding on each side has an
			// swidth of 80. A 40-pixel bitmap then gets dx = 40 + 10 - 20 = 30 and spans 30 to 70.
			dx = swidth / 2 + pleft - popwidth / 2;
			dy = sheight / 2 + ptop - popheight / 2;
			canvas.translate(dx, dy);
			// The matrix rotates about the bitmap's own centre inside the translated canvas.
			canvas.drawBitmap(mBitmap, mDrawMatrix, null);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops the thread from posting redraws after detach. The thread clears the field itself
		// when it exits.
		if (rotateThread != null){
			rotateThread.interrupt();
		}
	}

	public void setImageResource(int resId){
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
		setImageBitmap(bitmap);
	}
	
	public void setImageBitmap(Bitmap bitmap){
		if (mDrawMatrix == null){
			mDrawMatrix = new Matrix();
		}else{
			mDrawMatrix.reset();
		}
		// The matrix was just reset, so any rotation restarts from upright. The field stays set
		// until the thread exits.
		if (rotateThread != null){
			rotateThread.interrupt();
		}
		// A null bitmap keeps the previous image, though its rotation is still reset.
		if (bitmap != null){
			mBitmap = bitmap;
			mBitmapWidth = mBitmap.getWidth();
			mBitmapHeight= mBitmap.getHeight();
		}
		invalidate();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	private void init(){
	}
	
	private class RotateThread extends Thread{
		@Override
		public void run() {
			try {
				// An interrupt ends the loop whether it arrives between steps or during sleep. An
				// interrupt during sleep throws, and the catch swallows it.
				while (!interrupted()){
					mDrawMatrix.postRotate(-30, mBitmapWidth / 2, mBitmapHeight / 2);
					postInvalidate();
					sleep(ROTATE_SPEED);
				}
			} catch (Exception e) {
			}
			// Cleared so a later startRotate can start a new thread, unless stopRotate has already
			// cleared it and a new one runs.
			if (rotateThread == this){
				rotateThread = null;
			}
		}
	}
}
