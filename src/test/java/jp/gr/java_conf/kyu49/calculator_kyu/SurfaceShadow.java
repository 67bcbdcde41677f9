/*
 * Gives SurfaceView a holder whose lockCanvas draws on a new bitmap each time, so MySurfaceView's
 * selection drawing runs under Robolectric.
 */
package jp.gr.java_conf.kyu49.calculator_kyu;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Robolectric's SurfaceView has no surface: its holder's lockCanvas() answers null. On Android
 * a shown surface gives a canvas, which MySurfaceView draws the selection on, so this holder gives
 * one on a bitmap the size of the view.
 */
@Implements(SurfaceView.class)
public class SurfaceShadow extends ShadowSurfaceView {
	/**
	 * Each shadow, and so each view, keeps one holder, which getHolder returns every time.
	 */
	private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
		@Override
		public Canvas lockCanvas() {
			// A bitmap needs width and height of at least 1, so a view that is not yet laid out
			// still gets a 1x1 canvas. Nothing drawn carries over to the next lock.
			return new Canvas(Bitmap.createBitmap(Math.max(1, realView.getWidth()), Math.max(1, realView.getHeight()), Bitmap.Config.ARGB_8888));
		}
	};

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}
}
