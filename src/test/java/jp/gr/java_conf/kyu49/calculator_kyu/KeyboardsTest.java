/*
 * Drives the calculator's other keyboards and the statistics and matrix tabs through Keys, then
 * checks the formula and answer strings that Main draws. Each test gets a new Main on keyboard 1.
 * Every command is looked up on whichever keyboard is showing, so a key that switches keyboards,
 * such as "√∫", "eπ", "sincos" or "etc", must come before the keys it brings up. The special tabs
 * are added through the menu's list dialog. Their data rows and matrix cells are then filled by
 * touching views directly, and Keys.settle lets each calculation finish first.
 */
package jp.gr.java_conf.kyu49.calculator_kyu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeyboardsTest {
	private Main main;

	@Before
	public void start() {
		// Keys.start sets the static Main.keyboard back to 1 before building, so each test starts
		// on the number keys.
		main = Keys.start();
	}

	@Test
	public void squareRootOfEightIsTwoRootTwo() {
		// The root is simplified exactly: √8 = √(4·2) = 2√2.
		Keys.press(main, "√∫", "√", "8", "=");
		assertEquals("√(8)", Keys.formula(main));
		assertEquals("2√(2)", Keys.answer(main));
	}

	@Test
	public void multiplesOfPiAndEStayExact() {
		Keys.press(main, "2", "eπ", "π", "=");
		assertEquals("2π", Keys.answer(main));
		// CLR empties the formula before each new one. 2e*3 gives 6e, and 6e÷3 gives 2e, so a
		// coefficient of e is multiplied and divided exactly.
		Keys.press(main, "CLR", "2", "eπ", "e", "*", "3", "=");
		assertEquals("6e", Keys.answer(main));
		Keys.press(main, "CLR", "6", "eπ", "e", "÷", "3", "=");
		assertEquals("2e", Keys.answer(main));
	}

	@Test
	public void cosineOfZeroAndArctanhOfAHalf() {
		Keys.press(main, "sincos", "cos", "0", "=");
		assertEquals("cos(0)", Keys.formula(main));
		assertEquals("1", Keys.answer(main));
		// arctanh(0.5) = ½·ln 3 ≈ 0.5493061443, shown to ten decimals.
		Keys.press(main, "CLR", "sincos", "arctanh", "0", ".", "5", "=");
		assertEquals("0.5493061443", Keys.answer(main));
	}

	@Test
	public void integralDerivativeAndSum() {
		// "↑" moves from the body x to the upper limit and "↓","↓" down to the lower one, so ∫
		// from 0 to 1 of x gives 1/2, kept as a fraction.
		Keys.press(main, "√∫", "∫", "x", "↑", "1", "↓", "↓", "0", "=");
		assertEquals("∫^(1)_(0)(x)dx", Keys.formula(main));
		assertEquals("(1)/(2)", Keys.answer(main));
		// The 2 typed after "↓" is the point: d/dx of x³ is 3x², and at 2 that is 12.
		Keys.press(main, "CLR", "√∫", "d/dx", "x", "*", "x", "*", "x", "↓", "2", "=");
		assertEquals("12", Keys.answer(main));
		// Σ of x from 10 to 20 is 11 terms averaging 15, which gives 165.
		Keys.press(main, "CLR", "√∫", "Σ", "x", "↑", "2", "0", "↓", "↓", "1", "0", "=");
		assertEquals("165", Keys.answer(main));
	}

	@Test
	public void regressionSlopeOnAStatisticsTabWhoseRowsGoWithIt() {
		addSpecialTab(0);
		// The rows (1,2), (2,4), (3,6) lie on y = 2x, so the regression slope B reads 2.
		enterData(new int[][]{{1, 2}, {2, 4}, {3, 6}});
		Keys.press(main, "etc", "B", "=");
		assertEquals("2", Keys.answer(main));
		// A new tab added afterwards shows one child in each column, so the three rows stay with
		// the statistics tab.
		shadowOf(main).clickMenuItem(R.id.action_add);
		assertEquals(1, ((LinearLayout) main.findViewById(R.id.stat_x)).getChildCount());
		assertEquals(1, ((LinearLayout) main.findViewById(R.id.stat_y)).getChildCount());
	}

	@Test
	public void aRemovedDataRowLeavesTheSums() {
		addSpecialTab(0);
		enterData(new int[][]{{1, 2}, {2, 4}, {3, 6}});
		// Row i sits at child i+1, so child 2 is the row (2,4). Removing it leaves the x values 1
		// and 3, which sum to 4.
		Keys.swipe(((LinearLayout) main.findViewById(R.id.stat_x)).getChildAt(2), 0);
		Keys.press(main, "etc", "stat_RM", "CLR", "etc", "sum_x", "=");
		assertEquals("4", Keys.answer(main));
	}

	@Test
	public void determinantOnAMatrixTab() {
		addSpecialTab(1);
		// mat_det opens a dialog, accepted with its positive button before the cells are filled.
		Keys.press(main, "etc", "mat_det");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// det(1,2;3,4) = 1·4 − 2·3 = −2.
		fillMatrix("1", "2", "3", "4");
		Keys.press(main, "=");
		assertEquals("det(1,2;3,4)", Keys.formula(main));
		// A result from matrix cells is drawn as a matrix, so det's -2 reads as a 1x1 matrix.
		assertEquals("(-2)", Keys.answer(main));
	}

	@Test
	public void aMarkOnAMatrixInvertsIt() {
		addSpecialTab(1);
		Keys.press(main, "etc", "mat22");
		fillMatrix("1", "2", "3", "4");
		Keys.press(main, "=");
		assertEquals("(1,2;3,4)", Keys.answer(main));
		// The inverse is (1/−2)·(4,−2;−3,1) = (−2,1;1.5,−0.5), and −0.5 is drawn as -5*(10)^(-1).
		Keys.press(main, "etc", "mat_inv", "=");
		assertEquals("(1,2;3,4)^-1", Keys.formula(main));
		assertEquals("(-2,1;1.5,-5*(10)^(-1))", Keys.answer(main));
	}

	private void addSpecialTab(int which) {
		// menu_specific opens a list dialog. Item 0 gives a statistics tab and item 1 a matrix
		// tab, and settle runs the posted work so the tab's views exist.
		shadowOf(main).clickMenuItem(R.id.menu_specific);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(which);
		Keys.settle();
	}

	/** Taps each data button, types its value and presses =, then clears the formula. */
	private void enterData(int[][] rows) {
		for (int i = 0; i < rows.length; i++) {
			for (int c = 0; c < 2; c++) {
				LinearLayout column = (LinearLayout) main.findViewById(c == 0 ? R.id.stat_x : R.id.stat_y);
				// Child 0 of each column is not a data row, so row i uses child i+1.
				Keys.swipe(column.getChildAt(i + 1), 0);
				Keys.press(main, String.valueOf(rows[i][c]), "=");
			}
		}
		Keys.press(main, "CLR");
	}

	/** Taps each cell of the matrix at its end, deletes its 0 and types the value. */
	private void fillMatrix(String... values) {
		Keys.settle();
		GridLayout cells = (GridLayout) main.findViewById(R.id.mat).findViewById(R.id.form);
		for (int i = 0; i < values.length; i++) {
			// Each cell is a LinearLayout with the EditText first. Cells go row by row, so
			// "1","2","3","4" fill (1,2;3,4).
			EditText cell = (EditText) ((LinearLayout) cells.getChildAt(i)).getChildAt(0);
			long now = SystemClock.uptimeMillis();
			// Only an ACTION_UP is sent, one pixel inside the right edge, which is enough to focus
			// the cell and place the cursor after its 0.
			cell.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, cell.getWidth() - 1, 1, 0));
			Keys.press(main, "DEL", values[i]);
		}
	}
}
