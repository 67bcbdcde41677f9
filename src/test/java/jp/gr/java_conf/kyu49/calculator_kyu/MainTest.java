package jp.gr.java_conf.kyu49.calculator_kyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	private final Main main = Robolectric.buildActivity(Main.class).setup().get();

	@Test
	public void startsOnATabWithOneEmptyFieldAndTheNumberKeys() {
		LinearLayout root = (LinearLayout) main.findViewById(R.id.screen_root);
		assertEquals(1, main.getActionBar().getTabCount());
		assertEquals(1, root.getChildCount());
		assertEquals("", ((EditText) root.getChildAt(0)).getText().toString());
		assertEquals(1, Main.keyboard);
		assertEquals("7", ((Button) main.findViewById(R.id.keyboard0_0)).getText().toString());
	}

	@Test
	public void onePlusTwoReadsThree() {
		Keys.press(main, "1", "+", "2", "=");
		assertEquals("3", Keys.answer(main));
	}

	@Test
	public void settingsOpenFromTheMenu() {
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildActivity(SettingActivity.class, intent).setup();
	}

	@Test
	public void squareRootOfEightIsTwoRootTwo() {
		Keys.press(main, "√∫", "√", "8", "=");
		assertEquals("2√(2)", Keys.answer(main));
	}

	@Test
	public void twoPiStaysExact() {
		Keys.press(main, "2", "eπ", "π", "=");
		assertEquals("2π", Keys.answer(main));
	}

	@Test
	public void cosineOfZeroIsOne() {
		Keys.press(main, "sincos", "cos", "0", "=");
		assertEquals("1", Keys.answer(main));
	}

	@Test
	public void regressionSlopeOnAStatisticsTab() {
		addSpecialTab(0);
		double[][] data = {{1, 2}, {2, 4}, {3, 6}};
		for (int i = 0; i < data.length; i++) {
			for (int c = 0; c < 2; c++) {
				LinearLayout column = (LinearLayout) main.findViewById(c == 0 ? R.id.stat_x : R.id.stat_y);
				Keys.swipe(column.getChildAt(i + 1), 0);
				Keys.press(main, String.valueOf((int) data[i][c]), "=");
			}
		}
		Keys.press(main, "CLR", "etc", "B", "=");
		assertEquals("2", Keys.answer(main));
	}

	@Test
	public void determinantOnAMatrixTab() {
		addSpecialTab(1);
		Keys.press(main, "etc", "mat_det");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Keys.settle();
		GridLayout cells = (GridLayout) main.findViewById(R.id.mat).findViewById(R.id.form);
		for (int i = 0; i < 4; i++) {
			EditText cell = (EditText) ((LinearLayout) cells.getChildAt(i)).getChildAt(0);
			long now = SystemClock.uptimeMillis();
			cell.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, cell.getWidth() - 1, 1, 0));
			Keys.press(main, "DEL", String.valueOf(i + 1));
		}
		Keys.press(main, "=");
		assertEquals("det(1,2;3,4)", Keys.formula(main));
		// A result from matrix cells is drawn as a matrix, so det's -2 reads as a 1x1 matrix.
		assertEquals("(-2)", Keys.answer(main));
	}

	private void addSpecialTab(int which) {
		shadowOf(main).clickMenuItem(R.id.menu_specific);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(dialog).clickOnItem(which);
		Keys.settle();
		assertTrue(Main.tab_type.startsWith(which == 0 ? "stat" : "mat"));
	}
}
