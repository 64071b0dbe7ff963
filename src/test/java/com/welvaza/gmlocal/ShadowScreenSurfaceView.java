/*
 * Gives SurfaceView a holder whose canvas draws into an 800 by 800 RGB_565 bitmap, so code under
 * test can render frames. getHolder and getFakeSurfaceHolder both return the same Screen. Tests
 * call create() to fire the surface-created callbacks, then read posted() to see frames arrive and
 * picture() to inspect the last one.
 */
package com.welvaza.gmlocal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * A SurfaceView with a surface, as on a device: Robolectric's holder gives no canvas to draw on.
 * This one gives one, counts the pictures posted to it, and lets the test create the surface.
 */
@Implements(SurfaceView.class)
public class ShadowScreenSurfaceView extends ShadowSurfaceView {
	private final Screen screen = new Screen();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return screen;
	}

	@Override
	public FakeSurfaceHolder getFakeSurfaceHolder() {
		return screen;
	}

	/** The screen of view, its surface created as the window system does. */
	public static Screen create(SurfaceView view) {
		// Only callbacks the view's code has already added through getHolder() are fired, so this
		// must run after the activity registers its callback.
		Screen screen = ((ShadowScreenSurfaceView) Shadow.extract(view)).screen;
		for (SurfaceHolder.Callback callback : screen.getCallbacks()) {
			callback.surfaceCreated(screen);
		}
		return screen;
	}

	public static class Screen extends FakeSurfaceHolder {
		private final AtomicInteger posted = new AtomicInteger();
		private Bitmap surface;
		private Bitmap shown;

		/** Pictures drawn and posted. */
		public int posted() {
			return posted.get();
		}

		@Override
		public synchronized Canvas lockCanvas() {
			if (surface == null) {
				// Made on the first lock and kept at a fixed size, whatever the view's size is.
				surface = Bitmap.createBitmap(800, 800, Bitmap.Config.RGB_565);
			}
			return new Canvas(surface);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			// Drawing threads post while the test reads picture(), so the copy is taken under the
			// same lock as lockCanvas and picture().
			synchronized (this) {
				shown = surface.copy(Bitmap.Config.RGB_565, false);
			}
			posted.incrementAndGet();
		}

		/** The last picture posted, its top left width x height pixels in RGB565; null before one. */
		public synchronized int[] picture(int width, int height) {
			if (shown == null) {
				return null;
			}
			int[] pixels = new int[width * height];
			shown.getPixels(pixels, 0, width, 0, 0, width, height);
			for (int i = 0; i < pixels.length; i++) {
				int p = pixels[i];
				// getPixels gives ARGB_8888, and each channel keeps its top 5, 6 or 5 bits; for
				// example 0xFFFF8000 gives red 0x1F, green 0x20 and blue 0, which is 0xFC00.
				pixels[i] = (p >> 19 & 0x1F) << 11 | (p >> 10 & 0x3F) << 5 | (p >> 3 & 0x1F);
			}
			return pixels;
		}
	}
}
