/*
 * Covers Main's core behaviour from the number keys: arithmetic and exact answers, errors as
 * toasts, equations, stored values and memory, undo and redo, tabs and how they survive a restart,
 * settings, hiding the keyboard, a theme key sequence, flick settings, a database upgrade and the
 * banner's consent wait. Every test gets a new Main from Keys.start and presses through Keys, so
 * calculations are waited for. Some tests build further activities within one test. Those share
 * the same preferences and database, which the restore and database checks rely on.
 */
package jp.gr.java_conf.kyu49.calculator_kyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainTest {
	private Main main;

	@Before
	public void start() {
		main = Keys.start();
	}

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
	public void onePlusTwoReadsThreeAndAMinusBeforeABracketNegatesIt() {
		Keys.press(main, "1", "+", "2", "=");
		assertEquals("3", Keys.answer(main));
		// 6 ÷ −(1+2) × 2 = 6 ÷ −3 × 2 = −4. The minus negates the whole bracket, and ÷ and * are
		// taken left to right.
		Keys.press(main, "CLR", "6", "÷", "-", "(", "1", "+", "2", ")", "*", "2", "=");
		assertEquals("-4", Keys.answer(main));
	}

	@Test
	public void aSecondEqualsSwitchesTheExactAnswerToDecimals() {
		Keys.press(main, "1", "÷", "3", "=");
		// The first = keeps 1/3 as a fraction. A second = gives the decimal with a leading "=",
		// even for 0.
		assertEquals("(1)/(3)", Keys.answer(main));
		Keys.press(main, "=");
		assertEquals("=0.3333333333", Keys.answer(main));
		Keys.press(main, "CLR", "5", "-", "5", "=", "=");
		assertEquals("=0", Keys.answer(main));
	}

	@Test
	public void errorsAreToastedInsteadOfAnAnswer() {
		Keys.press(main, "1", "÷", "0", "=");
		// Dividing by zero leaves the answer empty and toasts the message with "Error: " in front.
		assertEquals("", Keys.answer(main));
		assertEquals("Error: " + main.getString(R.string.error_divisionByZero), ShadowToast.getTextOfLatestToast());
		// On keyboard 1, "etc" only toasts error_etc and doesn't switch keyboards.
		Keys.press(main, "etc");
		assertEquals(main.getString(R.string.error_etc), ShadowToast.getTextOfLatestToast());
		assertEquals(1, Main.keyboard);
	}

	@Test
	public void anEquationIsSolvedForX() {
		// "(=)" types the equation's equals sign, while "=" solves it. x·x − 2 = 0 is answered as
		// √(2).
		Keys.press(main, "x", "*", "x", "-", "2", "(=)", "0", "=");
		assertEquals("x*x-2=0", Keys.formula(main));
		assertEquals("√(2)", Keys.answer(main));
	}

	@Test
	public void storedVariablesAndMemoryEnterCalculations() {
		// STO A stores the answer 5, so A+1 gives 6. Two M+ after the answer 2 leave 4 in memory,
		// which MR enters. "123" goes back to the number keys so CLR and digits can be found.
		Keys.press(main, "5", "=", "eπ", "STO", "A", "CLR", "eπ", "A", "+", "1", "=");
		assertEquals("6", Keys.answer(main));
		Keys.press(main, "CLR", "2", "=", "eπ", "M+", "M+", "123", "CLR", "eπ", "MR", "123", "=");
		assertEquals("4", Keys.answer(main));
	}

	@Test
	public void undoAndRedoRestoreTheFormula() {
		// One Undo after 1, +, 2 leaves "1", so a single step took back both + and 2.
		Keys.press(main, "1", "+", "2", "Undo");
		assertEquals("1", Keys.formula(main));
		Keys.press(main, "Redo");
		assertEquals("1+2", Keys.formula(main));
	}

	@Test
	public void eachTabKeepsItsFormulaAndTheLastOneIsReplaced() {
		Keys.press(main, "1", "+", "2");
		// The added tab becomes the current one, so 5 goes into it, and its title shows that
		// formula.
		shadowOf(main).clickMenuItem(R.id.action_add);
		Keys.press(main, "5");
		main.getActionBar().selectTab(main.getActionBar().getTabAt(0));
		assertEquals("1+2", Keys.formula(main));
		assertEquals("5", main.getActionBar().getTabAt(1).getText());
		// Deleting the one tab that is left still leaves one tab, with an empty formula.
		shadowOf(main).clickMenuItem(R.id.action_del);
		shadowOf(main).clickMenuItem(R.id.action_del);
		assertEquals(1, main.getActionBar().getTabCount());
		assertEquals("", Keys.formula(main));
	}

	@Test
	public void tabsComeBackAfterAStopOrARotationButNotAfterACrash() {
		Keys.press(main, "1", "+", "2");
		// A second Main built without a stop shows an empty formula, so the unsaved 1+2 is not
		// restored.
		Main again = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals("", Keys.formula(again));
		Keys.press(again, "7");
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		Keys.press(controller.get(), "8");
		// Pause and stop save the tabs, so the next Main shows 8.
		controller.pause().stop();
		assertEquals("8", Keys.formula(Robolectric.buildActivity(Main.class).setup().get()));
		controller = Robolectric.buildActivity(Main.class).setup();
		shadowOf(controller.get()).clickMenuItem(R.id.action_add);
		// recreate keeps the added tab. The answer typed after the rotation survives the later
		// stop and reads "=9" on the next Main.
		Main rotated = controller.recreate().get();
		Keys.press(rotated, "9", "=");
		rotated.getActionBar().selectTab(rotated.getActionBar().getTabAt(1));
		controller.pause().stop();
		assertEquals("=9", Keys.answer(Robolectric.buildActivity(Main.class).setup().get()));
	}

	@Test
	public void settingsOpenFromTheMenuWithTheirValuesShown() {
		Keys.press(main, "1", "=");
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
		// The angle summary starts with the current value, "rad", then a newline.
		assertTrue(settings.findPreference("angle").getSummary().toString().startsWith("rad\n"));
		assertEquals(1, ((ListPreference) settings.findPreference("ad")).getEntries().length);
		((ListPreference) settings.findPreference("1_left")).setValue("x");
		// Setting 1_left shows in the key_1 summary as "←:x,", left flick first.
		assertTrue(settings.findPreference("key_1").getSummary().toString().startsWith("←:x,"));
		Preference history = settings.findPreference("format_hist");
		// The click handler asks for confirmation, and the positive button empties hist_table even
		// after the 1 = at the start. settle waits for the delete.
		history.getOnPreferenceClickListener().onPreferenceClick(history);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Keys.settle();
		try (Cursor c = new MyDB(main).getReadableDatabase().query("hist_table", null, null, null, null, null, null)) {
			assertEquals(0, c.getCount());
		}
	}

	@Test
	public void theKeyboardHidesFromTheMenu() {
		shadowOf(main).clickMenuItem(R.id.menu_hide_keyboard);
		// The menu item toggles keyboard_root between GONE and VISIBLE.
		assertEquals(View.GONE, main.findViewById(R.id.keyboard_root).getVisibility());
		shadowOf(main).clickMenuItem(R.id.menu_hide_keyboard);
		assertEquals(View.VISIBLE, main.findViewById(R.id.keyboard_root).getVisibility());
	}

	@Test
	public void theHiddenKeySequenceSwitchesToTheDarkTheme() {
		// The sequence is ↑↑↓↓←→←→ followed by B and A from the eπ keys. setting_theme is only
		// checked after Keys.start builds a new Main.
		Keys.press(main, "↑", "↑", "↓", "↓", "←", "→", "←", "→", "eπ", "B", "eπ", "A");
		Keys.start();
		assertEquals(1, Main.setting_theme);
	}

	@Test
	public void digitFlicksComeFromTheSettings() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(main);
		// 1_up is the up flick of digit 1, which is keyboard2_0 (row 2, col 0: 0+1+(2−2)·3 = 1).
		// Swipe direction 2 is up, then a tap adds the 1, giving "π1".
		sp.edit().putString("1_up", "π").commit();
		Keys.swipe(main.findViewById(R.id.keyboard2_0), 2);
		Keys.swipe(main.findViewById(R.id.keyboard2_0), 0);
		assertEquals("π1", Keys.formula(main));
	}

	@Test
	public void anOlderDatabaseGainsTheFocusOfUndoAndRedo() {
		// Builds a version 1 data.db by hand, with undo and redo tables that lack a focus column
		// and hold one undo row. Deleting first removes the database that Main's start made.
		main.deleteDatabase("data.db");
		SQLiteDatabase old = main.openOrCreateDatabase("data.db", 0, null);
		old.execSQL("create table undo_table(_id integer primary key,undo text,caller integer);");
		old.execSQL("create table redo_table(_id integer primary key,redo text,caller integer);");
		old.execSQL("insert into undo_table(undo, caller) values ('<1>', 1);");
		old.setVersion(1);
		old.close();
		// Opening through the helper at a newer version runs its upgrade, and the old row must
		// come out with focus "0".
		SQLiteDatabase db = new MyDB(main).getReadableDatabase();
		try (Cursor c = db.query("undo_table", new String[]{"focus"}, null, null, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("0", c.getString(0));
		}
		db.close();
	}

	@Test
	public void theBannerWaitsForConsentInTheEea() {
		AdGeneral ad = new AdGeneral(main);
		assertEquals(1, ((LinearLayout) ad.getAd()).getChildCount());
		// The consent stub is one object for the whole process, so resetGDPR runs in finally to
		// put its state back even if the assertion fails.
		ad.debug(true);
		try {
			assertEquals(0, ((LinearLayout) ad.getAd()).getChildCount());
		} finally {
			ad.resetGDPR();
		}
	}
}
