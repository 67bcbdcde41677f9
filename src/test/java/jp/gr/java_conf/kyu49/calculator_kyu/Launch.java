/*
 * Uses Keys to start Main and press keys, so a run goes through the same touch path as the tests.
 * Nothing is asserted; a key the keyboard doesn't offer ends the run with Keys' AssertionError.
 */
package jp.gr.java_conf.kyu49.calculator_kyu;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * The start command, not a test: starts Main as Android does, presses the key commands given in
 * -Dkeys (space separated) on the keyboard showing, prints the formula, the answer and the last
 * toast, and saves the window to target/screen.png.
 * mvn -q test -Dtest=Launch -Dkeys="1 + 2 ="
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void launch() throws Exception {
		Main main = Keys.start();
		// trim stops leading spaces from making an empty first token. With no property, "" still
		// splits into one empty token, which the check below skips.
		for (String key : System.getProperty("keys", "").trim().split("\\s+")) {
			if (!key.isEmpty()) {
				Keys.press(main, key);
			}
		}
		System.out.println("formula: " + Keys.formula(main));
		System.out.println("answer: " + Keys.answer(main));
		// When no toast has been shown this is null, and the line is left out.
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		View window = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// The path is relative to the working directory; FileOutputStream throws if target does
		// not exist.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			// PNG is lossless, so the quality 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/screen.png");
	}
}
