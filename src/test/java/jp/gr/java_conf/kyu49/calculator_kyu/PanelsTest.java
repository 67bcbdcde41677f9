package jp.gr.java_conf.kyu49.calculator_kyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListFragment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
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
		Keys.press(main, "1", "+", "2", "=", "CLR", "eπ", "hist");
		pick(0);
		assertEquals("1+2", Keys.formula(main));
		Keys.press(main, "123", "CLR", "eπ", "ans");
		pick(0);
		assertEquals("3", Keys.formula(main));
		Keys.press(main, "123", "CLR", "2", "*", "eπ", "const");
		pick(1);
		Keys.press(main, "123", "=");
		assertEquals("2*h", Keys.formula(main));
		assertEquals("1.32521403*(10)^(-33)", Keys.answer(main));
	}

	@Test
	public void anElementOfThePeriodicTableEntersItsMass() {
		Keys.press(main, "eπ", "atm");
		for (View element : main.getFragmentManager().findFragmentById(R.id.key_fragment).getView().getTouchables()) {
			if (((TextView) element).getText().toString().equals("6\nC")) {
				element.performClick();
			}
		}
		Keys.settle();
		assertEquals("12.01", Keys.formula(main));
		assertEquals("C", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aSelectionIsCutAndPastedBack() {
		Keys.press(main, "√∫", "√", "8", "→", "+", "1");
		shadowOf(main).clickMenuItem(R.id.menu_select);
		View surface = main.findViewById(R.id.MySurfaceView);
		long now = SystemClock.uptimeMillis();
		surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, surface.getWidth() - 1, surface.getHeight() - 1, 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, surface.getWidth() - 1, surface.getHeight() - 1, 0));
		assertEquals(View.INVISIBLE, surface.getVisibility());
		shadowOf(main).clickMenuItem(R.id.menu_cut);
		assertEquals("", Keys.formula(main));
		assertNull(main.findViewById(R.id.screen_root).findViewWithTag("selected"));
		shadowOf(main).clickMenuItem(R.id.menu_paste);
		Keys.settle();
		pick(0);
		Keys.press(main, "=");
		assertEquals("√(8)+1", Keys.formula(main));
		assertEquals("3.828427125", Keys.answer(main));
	}

	/** Taps an item of the list that has replaced the keyboard. */
	private void pick(int position) {
		ListView list = ((ListFragment) main.getFragmentManager().findFragmentById(R.id.key_fragment)).getListView();
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(position), position, position);
		Keys.settle();
	}
}
