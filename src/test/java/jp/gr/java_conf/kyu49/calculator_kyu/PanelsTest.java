/*
 * Checks the panels that replace the keyboard with a list or a table, and the selection surface
 * used to cut and paste parts of the formula. Lists are driven through pick, which fills the
 * ListFragment in key_fragment and clicks an item. The selection is driven through drag, which
 * sends raw touches to MySurfaceView after menu_select has turned selection on. Keys.settle
 * follows each step, so posted work and calculation threads finish before the screens are read.
 */
package jp.gr.java_conf.kyu49.calculator_kyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListFragment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PanelsTest {
	private Main main;

	@Before
	public void start() {
		main = Keys.start();
	}

	@Test
	public void historyAnswersAndConstantsAreEnteredFromTheirLists() {
		// After 1+2= the first history item is that formula, and the first answer item is 3. "123"
		// returns to the number keys so CLR can be found.
		Keys.press(main, "1", "+", "2", "=", "CLR", "eπ", "hist");
		pick(0);
		assertEquals("1+2", Keys.formula(main));
		Keys.press(main, "123", "CLR", "eπ", "ans");
		pick(0);
		assertEquals("3", Keys.formula(main));
		Keys.press(main, "123", "CLR", "2", "*", "eπ", "const");
		// Item 1 of the constants is h, so 2*h = 2 × 6.62607015e-34 = 1.32521403e-33.
		pick(1);
		Keys.press(main, "123", "=");
		assertEquals("2*h", Keys.formula(main));
		assertEquals("1.32521403*(10)^(-33)", Keys.answer(main));
	}

	@Test
	public void anElementOfThePeriodicTableEntersItsMass() {
		Keys.press(main, "eπ", "atm");
		// Elements are the fragment's touchable views, each labelled with its atomic number over
		// its symbol, as in "6\nC".
		for (View element : main.getFragmentManager().findFragmentById(R.id.key_fragment).getView().getTouchables()) {
			if (((TextView) element).getText().toString().equals("6\nC")) {
				element.performClick();
			}
		}
		Keys.settle();
		// Clicking carbon enters its mass and toasts its symbol.
		assertEquals("12.01", Keys.formula(main));
		assertEquals("C", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aSelectionIsCutAndPastedBack() {
		// "→" leaves the root, so +1 follows it: √8 + 1 = 2.828427125 + 1 = 3.828427125.
		Keys.press(main, "√∫", "√", "8", "→", "+", "1");
		View surface = main.findViewById(R.id.MySurfaceView);
		shadowOf(main).clickMenuItem(R.id.menu_select);
		// A tap in the bottom-right corner selects nothing, so no view is tagged.
		drag(surface.getWidth() - 1, surface.getHeight() - 1, surface.getWidth() - 1, surface.getHeight() - 1);
		assertNull(main.findViewById(R.id.screen_root).findViewWithTag("selected"));
		shadowOf(main).clickMenuItem(R.id.menu_select);
		// Dragging over the whole surface selects everything, and the surface hides once the
		// selection is made.
		drag(0, 0, surface.getWidth() - 1, surface.getHeight() - 1);
		assertEquals(View.INVISIBLE, surface.getVisibility());
		shadowOf(main).clickMenuItem(R.id.menu_cut);
		assertEquals("", Keys.formula(main));
		assertNull(main.findViewById(R.id.screen_root).findViewWithTag("selected"));
		// Paste shows a list whose first item is what was cut.
		shadowOf(main).clickMenuItem(R.id.menu_paste);
		Keys.settle();
		pick(0);
		Keys.press(main, "=");
		assertEquals("√(8)+1", Keys.formula(main));
		assertEquals("3.828427125", Keys.answer(main));
	}

	@Test
	public void aSelectionAfterScrollingMarksWhatItCovers() {
		// Forty 1s make the formula long enough for the scroll view to move.
		for (int i = 0; i < 40; i++) {
			Keys.press(main, "1");
		}
		Keys.press(main, "+", "√∫", "√", "8");
		shadowOf(main).clickMenuItem(R.id.menu_select);
		View scroll = main.findViewById(R.id.scrollX);
		scroll.setScrollX(scroll.getScrollX() - 100);
		View sqrt = ((LinearLayout) main.findViewById(R.id.screen_root)).getChildAt(1);
		int[] at = new int[2];
		int[] origin = new int[2];
		sqrt.getLocationOnScreen(at);
		main.findViewById(R.id.MySurfaceView).getLocationOnScreen(origin);
		// Screen positions are made relative to the surface by subtracting its origin. The drag
		// covers the √ view with a 10-pixel margin, so the tag shows the selection follows the
		// scrolled positions.
		drag(at[0] - origin[0] - 10, 0, at[0] - origin[0] + sqrt.getWidth() + 10, at[1] - origin[1] + sqrt.getHeight() + 10);
		assertEquals("selected", sqrt.getTag());
	}

	/** Drags on the selection surface from one point to another; the same point twice is a tap. */
	private void drag(float fromX, float fromY, float toX, float toY) {
		View surface = main.findViewById(R.id.MySurfaceView);
		long now = SystemClock.uptimeMillis();
		surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		// A MOVE is sent only when the points differ, so equal points make a plain down and up
		// tap.
		if (fromX != toX || fromY != toY) {
			surface.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
		}
		surface.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	/** Taps an item of the list that has replaced the keyboard. */
	private void pick(int position) {
		ListView list = ((ListFragment) main.getFragmentManager().findFragmentById(R.id.key_fragment)).getListView();
		// populateItems lays out the list's children, so getChildAt(position) gives a view. The
		// position is passed as the item id too.
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(position), position, position);
		Keys.settle();
	}
}
