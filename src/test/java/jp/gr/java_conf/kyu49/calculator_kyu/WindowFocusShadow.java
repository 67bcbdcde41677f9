/*
 * Makes Activity.getCurrentFocus follow the window's real focus, which the tests change by
 * touching fields such as matrix cells.
 */
package jp.gr.java_conf.kyu49.calculator_kyu;

import android.app.Activity;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric's ShadowActivity answers getCurrentFocus() from a field that only a test sets. On
 * Android it is the window's focused view, which Main and the list fragments read for the field
 * being edited, so this shadow answers as Android does.
 */
@Implements(Activity.class)
public class WindowFocusShadow extends ShadowActivity {
	@Implementation
	protected View getCurrentFocus() {
		return realActivity.getWindow().getCurrentFocus();
	}
}
