/*
 * Turns a key command into real touches on the keyboard Main is showing, so tests go through the
 * same listeners a user does. press searches the 5x5 grid of the current keyboard for the command
 * among each key's five offers: a tap and four flicks. swipe then sends a down and up pair, and
 * settle waits for the work they start. The static Main.keyboard is shared state that press reads
 * afresh for each command, so a command that switches keyboards changes where the next one is
 * sought. formula and answer read the two screens back as strings.
 */
package jp.gr.java_conf.kyu49.calculator_kyu;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import org.robolectric.Robolectric;

/**
 * Presses key commands on the keyboard that is showing, through its real buttons: a tap, or a
 * swipe for a command that a key's _p string (or, on the digits of keyboard 1, the flick
 * settings) offers as a flick.
 */
final class Keys {
	/**
	 * Index 0 is the tap and has no flick setting. Indices 1 to 4 are the preference suffixes, in
	 * the order swipe uses.
	 */
	private static final String[] DIRECTION = {"", "left", "up", "right", "down"};

	private Keys() {
	}

	/** Starts Main as Android does, on the number keys that a new process starts with. */
	static Main start() {
		// Main.keyboard is static and outlives an activity, so it is reset here as a new process
		// would have it.
		Main.keyboard = 1;
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	static void press(Main main, String... commands) {
		for (String command : commands) {
			View button = null;
			int direction = 0;
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(main);
			// The search stops at the first match, row by row and then column by column, so the
			// upper-left key wins and a key's tap beats its flicks.
			for (int row = 0; row < 5 && button == null; row++) {
				for (int col = 0; col < 5 && button == null; col++) {
					String key = "key" + Main.keyboard + "_" + row + "_" + col + "_p";
					// The limit -1 keeps trailing empty fields: "a,,,," splits into five entries
					// rather than just ["a"], so offered[4] always exists.
					String[] offered = main.getString(main.getResources().getIdentifier(key, "string", main.getPackageName())).split(",", -1);
					for (int d = 0; d < 5; d++) {
						String offer = offered[d];
						// On keyboard 1 the 3x3 digit block takes its flicks from settings named
						// digit_direction. Row 0, column 0 is digit 0+1+(2−0)·3 = 7, and row 2,
						// column 0 is digit 1. "none" becomes empty, so it matches no command.
						if (Main.keyboard == 1 && row <= 2 && col <= 2 && d > 0) {
							offer = sp.getString((col + 1 + (2 - row) * 3) + "_" + DIRECTION[d], "").replace("none", "");
						}
						// The break leaves only the direction loop; the row and column loops end
						// through their button == null checks.
						if (offer.equals(command)) {
							button = main.findViewById(main.getResources().getIdentifier("keyboard" + row + "_" + col, "id", main.getPackageName()));
							direction = d;
							break;
						}
					}
				}
			}
			if (button == null) {
				throw new AssertionError(command + " is not on keyboard " + Main.keyboard);
			}
			swipe(button, direction);
		}
	}

	/** Direction 0 is a tap; 1 to 4 swipe left, up, right and down. */
	static void swipe(View button, int direction) {
		// The finger moves 200 pixels from (10,10), and negative y is up: direction 2 ends at
		// (10,−190).
		float dx = direction == 1 ? -200 : direction == 3 ? 200 : 0;
		float dy = direction == 2 ? -200 : direction == 4 ? 200 : 0;
		long now = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10 + dx, 10 + dy, 0));
		// Settling after every touch lets the next command see the result of this one.
		settle();
	}

	/** Waits for the calculation threads that "=" starts, then runs what they posted. */
	static void settle() {
		// The first idle runs posted tasks, which may start threads. Each other thread whose name
		// starts with "Thread-" (Java's default name for an unnamed thread) is joined for up to 20
		// s. The second idle runs what those threads posted.
		shadowOf(Looper.getMainLooper()).idle();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread != Thread.currentThread() && thread.getName().startsWith("Thread-")) {
				try {
					thread.join(20000);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String formula(Main main) {
		return Main.getFormToString((LinearLayout) main.findViewById(R.id.screen_root));
	}

	static String answer(Main main) {
		return Main.getFormToString((LinearLayout) main.findViewById(R.id.answer_screen));
	}
}
