/*
 * Runs a tabbed calculator whose formula is edited as a tree of views: plain number fields
 * (EditText) sit between structure layouts such as fractions, roots, powers, logs, integrals,
 * sums, derivatives, matrices and statistics labels. Key presses from draw_button's touch
 * listeners reach practice, which creates a Practice and calls before, one handler, then after.
 * getForm serializes a view tree into a bracketed string, setForm rebuilds views from it, and
 * cleanUp turns it into Calculator input. That string is what tab_table, undo_table, redo_table,
 * hist_table and copy_table store, while static fields such as tab_type, keyboard and stat are
 * shared by all of these paths.
 */
package jp.gr.java_conf.kyu49.calculator_kyu;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each ActionBar tab carries its tab_table _id as its tag, and most database writes find their row
 * by parsing the selected tab's tag back into a long.
 */
public class Main extends Activity{
    private AdView adView = null;
    /**
     * Holds the strings of the last result (answer_f, answer_e, answer_vf, answer_ve) that fd,
     * eng, the memory keys, x and cons reuse after calc has run.
     */
    public Calculator calc = new Calculator(this);
    /**
     * Last scalar result. It stays null for matrix results and is set back to null by before for
     * editing keys other than '=' and for keys that bring content in from elsewhere, so eng only
     * redraws when a scalar answer exists.
     */
    public Number answer = null;
    /**
     * Statistics data of the current stat tab. A new Stat replaces it each time a stat tab is
     * selected, and calc writes into it when a data cell is being edited.
     */
    static Stat stat;
    private long limit_time = 43200000; // millisecond of 12 hours
    /**
     * While true, onTabUnselected clears both screens but returns before writing the outgoing tab
     * back to tab_table; onRestoreInstanceState sets it only around its throwaway tab switch.
     */
    boolean tabChangeDisable = false;
    /**
     * Chooses the rendering that fd shows next: true switches to the fraction view, false to the E
     * view. calc resets it to setting_fd, so the first toggle always shows the form that was not
     * shown first.
     */
    boolean fd_flag = false;
    /**
     * True after a successful calc. A second '=' then toggles the display through fd instead of
     * recomputing, and M+, M-, STO and x reuse calc's strings. Resume, tab selection and most keys
     * in before clear it.
     */
    boolean answer_flag = false;
    /**
     * Width and height of keyboard0_0, measured on every touch. All keys are treated as this size
     * when the moving flick circle is centred over a key.
     */
    int button_x, button_y;
    /**
     * Loop counters of draw_button kept as fields so the anonymous touch listener can read them in
     * its field initializers. Each listener copies the values current at its creation, so later
     * loop steps do not change it.
     */
    int i, j;
    /**
     * Minimum finger travel in pixels, read from the swipe_strength preference (default 50),
     * before a release counts as a flick instead of a tap.
     */
    int swipe_strength;
    /**
     * 1 selects the dark theme: onCreate paints the action bar and screen, and both setting
     * overloads turn text white.
     */
    static int setting_theme;
    String setting_ad;
    boolean setting_back;
    private boolean setting_vibrable;
    boolean setting_fd;
    static int setting_sig_fig;
    static boolean setting_itg;
    private Vibrator vib;

    /**
     * Key set that draw_button labels: 1 is the number keyboard, 2 to 4 come from the √∫, eπ and
     * sincos keys, 5 is the statistics set and 6 the matrix set. It selects the
     * key{set}_{row}_{col} string resources.
     */
    static int keyboard = 1;
    /**
     * Type of the selected tab: 'normal', 'mat' or a 'stat_' variant. onTabSelected and the
     * statistics Type dialog set it; setForm, cleanUp, getTitle and several key handlers branch on
     * it.
     */
    static String tab_type = "normal";
    /**
     * Rolling buffer of the last ten arrow or single-character keys. arrow and cons drop its first
     * character and append one, so its length stays ten.
     */
    static String urawaza = "1234567890";

    /**
     * Created when the activity instance is built on the main thread, so runnables that calc posts
     * from its worker thread run on the UI thread in the order they were posted.
     */
    static Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // set ad
        AdGeneral AG = new AdGeneral(this);
        // The ad view from AdGeneral is appended as the last child of the root layout.
        AG.personalize();
        View ad = AG.getAd();
        LinearLayout ll = (LinearLayout)findViewById(R.id.root);
        ll.addView(ad);

        final ActionBar ab = getActionBar();

        // Tab navigation mode has to be on before the tabs below are added.
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Get the vibrator.
        vib = (Vibrator)getSystemService(VIBRATOR_SERVICE);

        setting_theme = sp.getInt("theme", 0);
        // Theme 1 darkens the action bar and the screen background; text colour follows later in
        // setting().
        if (setting_theme == 1) {
            ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_color));
            findViewById(R.id.screen).setBackgroundColor(Color.rgb(0, 0, 0));
        }

        MyDB myDB = new MyDB(this);
        SQLiteDatabase db = null;
        try{
            db = myDB.getReadableDatabase();
            // The 'error' flag is written true below and only set back to false in onStop. If it
            // is still true here, the last run never reached onStop, so every tab, undo and redo
            // row is dropped and a single empty normal tab is inserted.
            if (sp.getBoolean("error", false)) {
                db.delete("tab_table", null, null);
                db.delete("undo_table", null, null);
                db.delete("redo_table", null, null);
                db.execSQL("insert into tab_table(type, title, form, ans) values ('normal', 'new', '<>', '');");
            }
            // get data
            SharedPreferences.Editor e = sp.edit();
            // Marks this run as unfinished until onStop clears the flag; commit writes it
            // synchronously before any tab is built.
            e.putBoolean("error", true);
            e.commit();
            String[] cols = {"_id", "type", "title", "form", "ans", "x", "y"};
            Cursor cs = null;
            try{
                cs = db.query("tab_table", cols, null, null, null, null, null, null);
                // Each tab_table row becomes a tab whose tag is its _id and whose tabLis remembers
                // the row's type. The first addTab also selects that tab, which runs its
                // onTabSelected and builds the screen from the stored form.
                if (cs.moveToFirst()) {
                    // tabs
                    long temp_id = cs.getLong(cs.getColumnIndex("_id"));
                    // getTitle reads the static tab_type rather than this row's type, so a
                    // statistics title appears only when tab_type already names a stat type.
                    String temp_title = getTitle(cs.getString(cs.getColumnIndex("title")));
                    ab.addTab(ab.newTab().setText(temp_title).setTabListener(new tabLis(cs.getString(cs.getColumnIndex("type")), temp_id)).setTag(temp_id));
                    ab.setTitle(cs.getString(cs.getColumnIndex("title")));
                    while(cs.moveToNext()){
                        temp_id = cs.getLong(cs.getColumnIndex("_id"));
                        temp_title = getTitle(cs.getString(cs.getColumnIndex("title")));
                        ab.addTab(ab.newTab().setText(temp_title).setTabListener(new tabLis(cs.getString(cs.getColumnIndex("type")), temp_id)).setTag(temp_id));
                    }
                }
            }finally{
                if ( cs != null ) cs.close();
            }
        }finally{
            if ( db != null ) db.close();
        }
        // The action bar title doubles as the STO indicator, so it starts empty.
        ab.setTitle("");

        // Puts the keyboard fragment into key_fragment; the paste, history and list keys later
        // swap this container and push onto the back stack.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.key_fragment, new keyboard());
        transaction.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // settings
        swipe_strength = Integer.parseInt(sp.getString("swipe_strength", "50"));
        // Settings are reread on every resume, so values changed in SettingActivity apply when the
        // user comes back. Numeric preferences are stored as strings and parsed here.
        setting_back = sp.getBoolean("back", true);
        setting_ad = sp.getString("ad", "bottom");
        setting_fd = sp.getBoolean("fd", false);
        setting_sig_fig = Integer.parseInt(sp.getString("sig_fig", "10"));
        // Rounding mode, Newton iteration limit and angle unit go into Calculator's static fields
        // for later calculations; practice also checks the angle before inserting ∫ or d/dx.
        Calculator.rounding = sp.getString("rounding", "normal");
        Calculator.imax = Integer.parseInt(sp.getString("newton", "100"));
        Calculator.angle = sp.getString("angle", "rad");
        // A result from before the pause is no longer treated as current, so the next '='
        // recomputes.
        answer_flag = false;
        setting_vibrable = sp.getBoolean("vibrable", false);
        setting_itg = sp.getBoolean("itg", false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor e = sp.edit();
        // Clearing the flag marks a normal stop; onCreate wipes the tab tables only when this
        // never ran.
        e.putBoolean("error", false);
        e.commit();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        ActionBar ab = getActionBar();

        // Selecting a throwaway tab makes the current tab run onTabUnselected. With
        // tabChangeDisable set, that clears the screen but returns before writing to the database.
        // Selecting tab 0 afterwards runs its onTabSelected, which rebuilds the screen from
        // tab_table, and the throwaway tab is then removed. Later tab switches write again.
        ActionBar.Tab tab = ab.newTab().setTabListener(new ActionBar.TabListener() {
            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction) {}
            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction) {}
            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction) {}
        });
        ab.addTab(tab);
        tabChangeDisable = true;
        ab.selectTab(tab);//just select this tab, do not change api
        ab.selectTab(ab.getTabAt(0));//select actual tab, change api
        ab.removeTab(tab);
        tabChangeDisable = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final ActionBar bar = getActionBar();
        // Each case acts on the selected tab or on the views of screen_root; every item returns
        // true at the end.
        switch (item.getItemId()){
            case R.id.action_del:
                Toast.makeText(getApplicationContext(), getString(R.string.del_tab), Toast.LENGTH_SHORT).show();
                // The selected tab's tag is its tab_table _id, which is also the caller column of
                // its undo and redo rows; all three are deleted together.
                long temp_id = Long.valueOf((bar.getTabAt(bar.getSelectedNavigationIndex()).getTag().toString()));
                bar.removeTabAt(bar.getSelectedNavigationIndex());
                MyDB myDB = new MyDB(this);
                SQLiteDatabase db = null;
                try{
                    db = myDB.getWritableDatabase();
                    db.delete("tab_table", "_id = '" + temp_id + "'", null);
                    db.delete("undo_table", "caller=" + temp_id, null);
                    db.delete("redo_table", "caller=" + temp_id, null);
                }finally{
                    if ( db != null ) db.close();
                }
                // While tabs remain the case ends here. When the last one was deleted, control
                // falls through into action_add, so the bar is never left without a tab.
                if (bar.getTabCount() > 0) break;
                // no tab left: add a new one
            case R.id.action_add:
                // No 'tab added' toast when this case was reached by falling through from deleting
                // the last tab.
                if (bar.getTabCount() > 0) {
                    Toast.makeText(getApplicationContext(), getString(R.string.add_tab), Toast.LENGTH_SHORT).show();
                }
                MyDB myDB2 = new MyDB(this);
                // A new normal tab starts with the serialized form of one empty number field and
                // no answer.
                ContentValues cv = new ContentValues();
                cv.put("type", "normal");
                cv.put("form", "<>");
                cv.put("ans", "");
                cv.put("title", "new");
                SQLiteDatabase db2 = null;
                long row_id;
                try{
                    db2 = myDB2.getWritableDatabase();
                    row_id = db2.insert("tab_table", null, cv);
                }finally{
                    if ( db2 != null ) db2.close();
                }
                // Selecting the new tab makes the previous tab's listener save it and this tab's
                // listener load the fresh row onto the screen.
                ActionBar.Tab new_tab = bar.newTab().setText("new").setTabListener(new tabLis("normal", row_id)).setTag(row_id);
                bar.addTab(new_tab);
                bar.selectTab(new_tab);
                break;
            case R.id.menu_settings:
                Intent intent = new Intent(this, SettingActivity.class);
                startActivity(intent);
                break;
            case R.id.menu_specific:
                // Base-n and Complex only show a toast; Statistics starts as the stat_1 type and
                // Matrix as mat.
                final String[] items = {"Statistics", "Matrix", "Base-n", "Complex"};
                final AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
                alertDlg.setTitle("Select adding tab");
                alertDlg.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String type = "";
                        switch (which) {
                            case 0: type = "stat_1";break;
                            case 1: type = "mat";   break;
                            case 2: Toast.makeText(getApplicationContext(), "Now coming...", Toast.LENGTH_SHORT).show();return;
                            case 3: Toast.makeText(getApplicationContext(), "Now coming...", Toast.LENGTH_SHORT).show();return;
                            default: return;
                        }
                        MyDB myDB = new MyDB(getApplicationContext());
                        ContentValues cv = new ContentValues();
                        if(bar.getTabCount() > 0) Toast.makeText(getApplicationContext(), getString(R.string.add_tab), Toast.LENGTH_SHORT).show();
                        cv.put("type", type);
                        cv.put("form", "<>");
                        cv.put("ans", "");
                        cv.put("title", "new");
                        // Statistics rows also get x and y columns, which onTabSelected hands to
                        // Stat.
                        if (type.indexOf("stat") != -1) {
                            cv.put("x", "0");
                            cv.put("y", "0");
                        }
                        long row_id = 0;
                        SQLiteDatabase db = null;
                        try{
                            db = myDB.getWritableDatabase();
                            row_id = db.insert("tab_table", null, cv);
                        }finally{
                            if ( db != null ) db.close();
                        }
                        ActionBar.Tab new_tab = bar.newTab().setText("new").setTabListener(new tabLis(type, row_id)).setTag(row_id);
                        bar.addTab(new_tab);
                        bar.selectTab(new_tab);
                    }
                });
                alertDlg.show();
                break;
            case R.id.menu_select:
                // Clears any earlier selection, then shows the MySurfaceView overlay that the
                // selection gesture works on.
                unselected();
                // prepare
                View v = findViewById(R.id.MySurfaceView);
                v.setVisibility(View.VISIBLE);
                break;
            case R.id.menu_cut:
                // Cut moves every view tagged 'selected' into the detached layout temp_lay3, in
                // the order findViewWithTag finds them. The first one's slot receives a fresh
                // empty number field, so the formula keeps a field where the cut part was.
                LinearLayout temp_lay3 = new LinearLayout(this);
                int temp_int3 = 0;
                View sel_view3 = findViewById(R.id.screen_root).findViewWithTag("selected");
                LinearLayout temp_p3 = null;
                if (sel_view3 != null) {
                    temp_p3 = (LinearLayout) sel_view3.getParent();
                    temp_int3 = temp_p3.indexOfChild(sel_view3);
                    // create EditText
                    EditText e = (EditText)getLayoutInflater().inflate(R.layout.number, null);
                    setting(e, e.getTextSize());
                    temp_p3.addView(e, temp_int3);

                    sel_view3.setAlpha(1);
                    sel_view3.setTag(null);
                    ((LinearLayout)sel_view3.getParent()).removeView(sel_view3);
                    temp_lay3.addView(sel_view3);
                    sel_view3 = findViewById(R.id.screen_root).findViewWithTag("selected");
                }else{
                    Toast.makeText(getApplicationContext(), getText(R.string.error_select), Toast.LENGTH_SHORT).show();
                }

                // Remaining selected views move one at a time; each is untagged before the next
                // search, so the loop ends once none is tagged.
                while(sel_view3 != null){
                    sel_view3.setAlpha(1);
                    sel_view3.setTag(null);
                    ((LinearLayout)sel_view3.getParent()).removeView(sel_view3);
                    temp_lay3.addView(sel_view3);
                    sel_view3 = findViewById(R.id.screen_root).findViewWithTag("selected");
                }

                // memory
                if(temp_p3 != null) {
                    // combine merges the placeholder with neighbouring number fields. The cut part
                    // is stored both as getForm text for pasting and as readable text for the copy
                    // list.
                    combine(temp_p3);
                    MyDB myDB_cp = new MyDB(this);
                    ContentValues cv_cp = new ContentValues();
                    cv_cp.put("copy", getForm(temp_lay3));
                    cv_cp.put("view", getFormToString(temp_lay3));
                    SQLiteDatabase db_cp = null;
                    try{
                        db_cp = myDB_cp.getWritableDatabase();
                        db_cp.insert("copy_table", null, cv_cp);
                    }finally{
                        if (db_cp != null) db_cp.close();
                    }
                }

                unselected();
                temp_lay3 = (LinearLayout)findViewById(R.id.screen_root);
                // Focus returns to the first child of screen_root so later keys find a focused
                // field.
                temp_lay3.getChildAt(0).requestFocus();
                break;
            case R.id.menu_copy:
                // Copy gathers the selection as cut does but leaves no placeholder; after storing
                // it, the views are moved back.
                LinearLayout temp_lay = new LinearLayout(this);
                int temp_int = 0;
                View sel_view = findViewById(R.id.screen_root).findViewWithTag("selected");
                LinearLayout temp_p = null;
                if (sel_view != null) {
                    temp_p = (LinearLayout) sel_view.getParent();
                    temp_int = temp_p.indexOfChild(sel_view);

                    sel_view.setAlpha(1);
                    sel_view.setTag(null);
                    ((LinearLayout)sel_view.getParent()).removeView(sel_view);
                    temp_lay.addView(sel_view);
                    sel_view = findViewById(R.id.screen_root).findViewWithTag("selected");
                }else{
                    Toast.makeText(getApplicationContext(), getText(R.string.error_select), Toast.LENGTH_SHORT).show();
                }

                while(sel_view != null){
                    sel_view.setAlpha(1);
                    sel_view.setTag(null);
                    ((LinearLayout)sel_view.getParent()).removeView(sel_view);
                    temp_lay.addView(sel_view);
                    sel_view = findViewById(R.id.screen_root).findViewWithTag("selected");
                }

                // memory
                if(temp_p != null){
                    MyDB myDB_cp = new MyDB(this);
                    ContentValues cv_cp = new ContentValues();
                    cv_cp.put("copy", getForm(temp_lay));
                    cv_cp.put("view", getFormToString(temp_lay));
                    SQLiteDatabase db_cp = null;
                    try{
                        db_cp = myDB_cp.getWritableDatabase();
                        db_cp.insert("copy_table", null, cv_cp);
                    }finally{
                        if (db_cp != null) db_cp.close();
                    }
                    // reset
                    while(temp_lay.getChildCount() > 0){
                        // Each gathered view goes back into the first selected view's parent,
                        // starting at its old index and counting up, so the copied views keep
                        // their order there.
                        View temp_view = temp_lay.getChildAt(0);
                        ((LinearLayout)temp_view.getParent()).removeViewAt(0);
                        temp_p.addView(temp_view, temp_int);
                        temp_int ++;
                    }
                }

                unselected();
                temp_lay = (LinearLayout)findViewById(R.id.screen_root);
                temp_lay.getChildAt(0).requestFocus();
                break;
            case R.id.menu_paste:
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                // The copy list replaces the keyboard; addToBackStack lets Back return to the
                // keyboard.
                transaction.replace(R.id.key_fragment, new copy_list());
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            case R.id.menu_hide_keyboard:
                final View temp_view = findViewById(R.id.keyboard_root);
                // Toggles the keyboard area. The container's Y offset is reset in a runnable
                // posted 1 ms later, on a later turn of the message loop.
                if (temp_view.getVisibility() == View.VISIBLE) {
                    temp_view.setVisibility(View.GONE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            View v = findViewById(R.id.screen_container);
                            v.setY(0);
                        }
                    }, 1);
                } else {
                    temp_view.setVisibility(View.VISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            View v = findViewById(R.id.screen_container);
                            v.setY(0);
                        }
                    }, 1);
                }
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Dispatches one key string. Apart from the empty string and matrix keys, the order is before,
     * exactly one handler chosen by the if-chain, then after. Exact-string checks come before
     * substring checks, so a key such as 'stat_Type' is routed by its 'stat' part and reaches stat
     * as 'Type'.
     */
    public void practice(String str) {
        // progress
        final ProgressDialog dialog = new ProgressDialog(this);
        // The dialog is built for every key but only shown for a fresh '='. Cancelling it sets
        // Calculator's error message and forced error flag while the worker thread may still be
        // running.
        dialog.setIndeterminate(true);
        dialog.setMessage("Calculating...");
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Calculator.error("Canceled");
                Calculator.forced_error_flag = true;
            }
        });

        // empty, cancel
        if(str.equals("")){
            // A flick direction with no customised key arrives as an empty string, because
            // draw_button maps 'none' to ''. Nothing happens then, not even an undo snapshot.
            return;
        }

        // matrix space
        if (str.indexOf("mat") != -1){
            // Any key containing 'mat' goes to mat_prep without before or after; mat_prep calls
            // them itself only when it inserts a matrix.
            Practice temp = new Practice();
            temp.mat_prep(str);
            return;
        }
        final Practice practice = new Practice();
        practice.before(str);
        // Digits, the period and the four operators are typed as plain text into the focused
        // field.
        if(str.equals("1") || str.equals("2") || str.equals("3") || str.equals("4") || str.equals("5") ||
                str.equals("6") || str.equals("7") || str.equals("8") || str.equals("9") || str.equals("0") ||
                str.equals(".") || str.equals("÷") || str.equals("*") || str.equals("+") || str.equals("-")){
            practice.input_num(str);
        }else if(str.indexOf("stat") != -1){
            // Statistics
            practice.stat(str.replace("stat_", ""));
        }else if(str.equals("ans") || str.equals("hist") || str.equals("const")){
            practice.frg(str);
        }else if(str.equals("123") || str.equals("√∫") || str.equals("eπ") || str.equals("sincos") || str.equals("etc")){
            practice.change_key(str);
        }else if(str.equals("=")){
            // The first '=' computes on a new thread behind the progress dialog, and calc posts
            // its view changes through mHandler; after below runs at once without waiting for the
            // thread. A second '=' with an answer shown only toggles the rendering through fd.
            if (!answer_flag) {
                // progress
                dialog.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        practice.calc();
                        dialog.dismiss();
                    }
                }).start();
            }else{
                practice.fd();
            }
        }else if(str.equals("(=)")){
            // The equation sign is accepted only directly in screen_root, not inside a structure,
            // and only on normal tabs.
            LinearLayout temp_lay = practice.parent;
            if((temp_lay.getId() == R.id.screen_root) && tab_type.indexOf("normal") != -1){
                practice.equal();
            }else{
                Toast.makeText(getApplicationContext(), getString(R.string.error_invalid), Toast.LENGTH_SHORT).show();
            }
        }else if(str.equals("eng")){
            practice.eng(true);
        }else if(str.equals("eng_r")){
            practice.eng(false);
        }else if(str.equals("√") || str.equals("3√")){
            practice.root(str);
        }else if(str.equals("log") || str.equals("log10")){
            practice.log(str);
        }else if(str.equals("e^x") || str.equals("10^x") || str.equals("x^□")){
            practice.power(str);
        }else if(str.equals("↑") || str.equals("↓") || str.equals("←") || str.equals("→")){
            practice.arrow(str);
        }else if(str.equals("x/□") || str.equals("□/x")){
            practice.frac(str);
        }else if(str.equals("∫")){
            // Integral and derivative structures are refused unless the angle unit is radians;
            // calc enforces the same rule on the whole formula.
            if (Calculator.angle.equals("rad")) {
                practice.itg();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.error_angle), Toast.LENGTH_SHORT).show();
            }
        }else if(str.equals("Σ")){
            practice.sgm();
        }else if(str.equals("d/dx")){
            if (Calculator.angle.equals("rad")) {
                practice.dif();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.error_angle), Toast.LENGTH_SHORT).show();
            }
        }else if(str.equals("nPm") || str.equals("nCm")){
            practice.cp(str);
        }else if(str.equals("Undo") || str.equals("Redo")){
            practice.undo_redo(str);
        }else if(str.equals("DEL")){
            practice.del();
        }else if(str.equals("MR") || str.equals("M+") || str.equals("M-") || str.equals("MC")){
            practice.m(str);
        }else if(str.equals("STO")){
            // STO only marks the title. The next x or single-character key sees this title and
            // stores the answer instead of inserting text, and after clears the title for every
            // other key, so the mark lasts one key.
            getActionBar().setTitle("STO");
        }else if(str.equals("CLR")){
            practice.clr();
        }else if(str.equals("atm")){
            // 'atm' opens the periodic table fragment; pte_click turns a tapped element into a
            // 'pte' key.
            practice.frg(str);
            Toast.makeText(getApplicationContext(), getString(R.string.message_pte), Toast.LENGTH_SHORT).show();
        }else if(str.indexOf("pte") != -1){
            // periodic table
            practice.pte(str);
        }else if(str.indexOf("sum") != -1 || str.indexOf("ave") != -1
                || str.indexOf("est") != -1 || str.indexOf("sd") != -1
                || str.indexOf("max") != -1 || str.indexOf("min") != -1){
            // Statistics keys without the 'stat_' prefix, whose names contain sum, ave, est, sd,
            // max or min, go straight to stat.
            practice.stat(str);
        }else if(str.equals("x")){
            practice.x();
        }else if(str.length() == 1){
            // Any other single character, such as a variable letter, goes to cons; longer
            // unmatched strings become a function structure through func.
            practice.cons(str);
        }else{
            practice.func(str);
        }
        practice.after(str);
    }

    /**
     * Per-key worker. before fills the fields below from the current focus and selection, the
     * handler inserts or edits views around them, and after saves the result. practice makes a
     * fresh instance for each key, so no state carries over between keys.
     */
    public class Practice{
        /**
         * The focused number field: the target of text inserts and the field that structure keys
         * split at its cursor.
         */
        EditText child;
        /**
         * Index of child within parent; insertion methods place new views at child_num, child_num
         * + 1 or child_num + 2.
         */
        int child_num;
        /**
         * selected is a detached layout that receives the views the user had selected. Structure
         * methods serialize it with getForm and rebuild it inside themselves; several of them then
         * set it to null.
         */
        LinearLayout parent, selected = new LinearLayout(Main.this);
        /**
         * _id of the selected tab's tab_table row, also the caller column in undo_table and
         * redo_table.
         */
        long id;
        /**
         * Pixel size of the focused field. New fields and labels inside structures are sized as
         * fractions of it: 0.9 for fractions, 0.8 for exponents, 0.7 for sum, derivative and nPm
         * parts, 0.6 for log bases, 0.5 for integral limits.
         */
        float text_size;

        /**
         * Prepares every key: resets error state, finds the focused field and tab id, saves an
         * undo snapshot for editing keys, and moves any selection into selected.
         */
        public void before(String str){

            // vibration
            if(setting_vibrable) {
                // Vibrates for 1 ms when key vibration is enabled.
                vib.vibrate(1);
            }

            // error
            Calculator.error_flag = false;
            // Error flags are cleared per key so a previous failure does not block this one.
            Calculator.forced_error_flag = false;

            // recall current tab
            final ActionBar actionBar = getActionBar();

            // recall focused edit text
            // when suddenly, selected view
            if(!(getCurrentFocus() instanceof EditText)){
                // When focus is not on a number field, for example while a selected structure
                // holds it, focus moves to the first child of screen_root before the focused view
                // is cast to EditText.
                LinearLayout temp_lay = (LinearLayout)findViewById(R.id.screen_root);
                temp_lay.getChildAt(0).requestFocus();
            }

            EditText et = (EditText)getCurrentFocus();
            child = et;
            text_size = et.getTextSize();
            LinearLayout temp_lay = (LinearLayout) child.getParent();

            parent = temp_lay;
            // set id for current selected tab id
            id = Long.valueOf((actionBar.getTabAt(actionBar.getSelectedNavigationIndex()).getTag().toString()));

            // save in undo_table except for edit
            if(str.equals("ans") || str.equals("hist") || str.equals("↑") || str.equals("↓") || str.equals("←") ||
                    str.equals("→") || str.equals("Undo") || str.equals("Redo") || str.equals("MR") ||
                    str.equals("M+") || str.equals("M-") || str.equals("MC") || str.equals("STO") || str.equals("RCL") ||
                    str.equals("atm") || str.equals("pte") || str.equals("const")||
                    str.equals("123") || str.equals("√∫") || str.equals("eπ") || str.equals("sincos") || str.equals("etc") ||
                    str.equals("eng") || str.equals("eng_r")
                    ) {
                // Keys in the list above save no undo snapshot and keep the redo history.
                // Keyboard-switch keys also keep the selection, so a structure key pressed after
                // switching can still wrap it; the other listed keys drop it.
                if (str.equals("123") || str.equals("√∫") || str.equals("eπ") || str.equals("sincos") || str.equals("etc")) {
                } else {
                    unselected();
                }

                // These keys bring content in from elsewhere, so any shown answer is discarded.
                if(str.equals("Undo") || str.equals("Redo") || str.equals("ans") || str.equals("hist") || str.equals("MR") ||
                        str.equals("atm") || str.equals("pte") || str.equals("const")){
                    answer_flag = false;
                    answer = null;
                    LinearLayout ll = (LinearLayout) findViewById(R.id.answer_screen);
                    ll.removeAllViews();
                }
            }else{
                // Editing keys first empty this tab's redo history, because a new edit replaces
                // whatever could have been redone.
                MyDB myDB = new MyDB(Main.this);
                SQLiteDatabase wdb = null;
                try{
                    wdb = myDB.getWritableDatabase();
                    wdb.delete("redo_table", "caller=" + id, null);
                    // Digit and period keys save no snapshot, so Undo returns to the state saved
                    // by the latest other editing key. For example, after √ followed by 1 and 2,
                    // one Undo restores the screen from before √.
                    if(str.equals("1") || str.equals("2") || str.equals("3") || str.equals("4") || str.equals("5") ||
                            str.equals("6") || str.equals("7") || str.equals("8") || str.equals("9") || str.equals("0") ||
                            str.equals(".")){
                        // in case of trim input num
                    }else{
                        // The snapshot is the whole screen's serialized form plus the focus path
                        // from getFocus, stored under this tab's id.
                        temp_lay = (LinearLayout)findViewById(R.id.screen_root);
                        ContentValues cv = new ContentValues();
                        cv.put("undo", getForm(temp_lay));
                        cv.put("caller", id);
                        cv.put("focus", getFocus(temp_lay));
                        wdb.insert("undo_table", null, cv);
                    }
                }finally{
                    if (wdb != null) {
                        wdb.close();
                    }
                }

                // The answer display is emptied for any editing key; answer itself survives only
                // for '=', which recomputes it or toggles its rendering.
                temp_lay = (LinearLayout) findViewById(R.id.answer_screen);
                if(temp_lay.getChildCount() > 0) {
                    temp_lay.removeAllViews();
                }
                if(!str.equals("=")){
                    answer_flag = false;
                    answer = null;
                }
            }

            // Selected views are detached into selected. The first one's slot is filled by a new
            // empty field that becomes child, so a structure key inserts where the selection was
            // and can wrap its contents. Keyboard-switch keys skip this by clearing sel_view.
            View sel_view = findViewById(R.id.screen_root).findViewWithTag("selected");
            if(str.equals("123") || str.equals("√∫") || str.equals("eπ") || str.equals("sincos") || str.equals("etc")){
                sel_view = null;
            }

            if(sel_view != null){
                int temp_int = parent.indexOfChild(sel_view);
                sel_view.setAlpha(1);
                sel_view.setTag(null);
                ((LinearLayout)sel_view.getParent()).removeView(sel_view);
                selected.addView(sel_view);
                sel_view = findViewById(R.id.screen_root).findViewWithTag("selected");
                // placeholder where the selection was
                EditText temp_ET = Main.setting((EditText)getLayoutInflater().inflate(R.layout.number, null), text_size);
                parent.addView(temp_ET, temp_int);
                temp_ET.requestFocus();
                child = temp_ET;
            }
            while(sel_view != null){
                sel_view.setAlpha(1);
                sel_view.setTag(null);
                ((LinearLayout)sel_view.getParent()).removeView(sel_view);
                selected.addView(sel_view);
                sel_view = findViewById(R.id.screen_root).findViewWithTag("selected");
            }

            // Recomputed because child may now be the placeholder inserted above.
            child_num = parent.indexOfChild(child);
        }

        /**
         * Finishes every key: restores the scroll position, ends STO mode, saves the tab row for
         * editing keys, and finally calls combine on parent so two number fields left side by side
         * by an insertion merge into one.
         */
        public void after(String str){
            final ActionBar actionBar = getActionBar();
            final LinearLayout temp_lay = (LinearLayout)findViewById(R.id.screen_container);
            final ScrollView temp_scr = (ScrollView)findViewById(R.id.scrollY);
            // The scroll target is computed before the container's Y offset is reset, so the
            // visible position is kept when the scroll is applied after the 1 ms delay.
            final int temp_int = temp_scr.getScrollY() + (int)temp_lay.getY();
            temp_lay.setY(0);
            // foolproof
            if (str.equals("=")) {
                // After '=' only the offset is reset, because calc scrolls to the answer itself.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        temp_lay.setY(0);
                    }
                }, 1);
            }else{
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        temp_lay.setY(0);
                        temp_scr.smoothScrollTo(0, temp_int);
                    }
                }, 1);
            }
            // STO is the only key that leaves its title mark for the next key.
            if(!str.equals("STO")){
                getActionBar().setTitle("");
            }
            if (str.equals("123") || str.equals("√∫") || str.equals("eπ") || str.equals("sincos") || str.equals("etc")) {
            } else {
                unselected();
            }

            // Listed keys leave the tab row untouched. Every other key, digits included, writes
            // the serialized screen and a new title to tab_table and updates the tab text.
            if(str.equals("ans") || str.equals("hist") || str.equals("↑") || str.equals("↓") || str.equals("←") ||
                    str.equals("→") || str.equals("Undo") || str.equals("Redo") || str.equals("MR") ||
                    str.equals("M+") || str.equals("M-") || str.equals("MC") || str.equals("STO") || str.equals("RCL") ||
                    str.equals("atm") || str.equals("pte") || str.equals("const")||
                    str.equals("123") || str.equals("√∫") || str.equals("eπ") || str.equals("sincos") || str.equals("etc")
                    ) {

            }else{
                // save current tab
                String temp_str;
                LinearLayout screen_lay = (LinearLayout)findViewById(R.id.screen_root);
                MyDB myDB = new MyDB(Main.this);
                SQLiteDatabase db = null;
                try{
                    ContentValues cv = new ContentValues();
                    cv.put("form", getForm(screen_lay));
                    temp_str = getFormToString(screen_lay);
                    temp_str = getTitle(temp_str);
                    // The title column gets the shortened text from getTitle here, while
                    // onTabUnselected stores the full readable string.
                    cv.put("title", temp_str);
                    actionBar.getTabAt(actionBar.getSelectedNavigationIndex()).setText(temp_str);
                    db = myDB.getWritableDatabase();
                    db.update("tab_table", cv, "_id = " + "\'" + id + "\'", null);
                }finally{
                    db.close();
                }

                // return to standard keyboards
                if(setting_back && keyboard != 1) {
                    // With the 'back' setting on, an editing key pressed on another key set
                    // returns to the number keyboard.
                    keyboard = 1;
                    draw_button();
                }
            }

            // combine numbers
            combine(parent);
        }

        /**
         * Encodes the focus as child indexes from root down to the focused field, then its cursor
         * position, joined by commas. Cursor 2 in the field at index 1 of a layout at index 0 of a
         * structure at index 3 of root gives '3,0,1,2'. '-1' means no number field is focused.
         */
        public String getFocus(View focus){
            View root = focus;
            View cur_foc = Main.this.getCurrentFocus();
            List<String> list = new ArrayList<String>();
            if(cur_foc != null){
                if(cur_foc instanceof EditText){
                    list.add(((EditText)cur_foc).getSelectionEnd() + "");
                }else{
                    return "-1";// normal
                }
                View vp = cur_foc;
                ViewGroup invp;
                // Walks up parent links until root; each index is prepended so the list reads
                // top-down.
                while(vp != root){
                    invp = (ViewGroup)vp.getParent();
                    list.add(0, invp.indexOfChild(vp)+"");
                    vp = invp;
                }
                return TextUtils.join(",", list);
            }else{
                return "-1";// means normal
            }
        }

        /**
         * Parses the comma parts of a getFocus path into integers for the overload below.
         */
        public void setFocus(ViewGroup screen, String[] num){
            Integer[] nums = new Integer[num.length];
            int num_length = num.length;
            for(int j=0;j<num_length;j++){
                nums[j] = Integer.parseInt(num[j]);
            }
            setFocus(screen, nums);
        }

        /**
         * Follows all entries but the last as child indexes from screen; when the last index step
         * lands on a number field, it is focused and the final entry becomes its cursor. With
         * '3,0,1,2' it descends to children 3, 0 and 1 and sets the cursor to 2. An empty path or
         * a leading -1 does nothing.
         */
        public void setFocus(ViewGroup screen, Integer[] num){
            View view = screen;
            if (num.length == 0 || num[0] < 0) {
                return;
            }
            int temp_count = 0, num_length = num.length;
            while(temp_count < num_length - 1){
                if(view instanceof ViewGroup){
                    view = ((ViewGroup)view).getChildAt(num[temp_count]);
                }
                if(temp_count == num_length - 2){
                    if(view instanceof EditText){
                        view.requestFocus();
                        ((EditText)view).setSelection(num[temp_count + 1]);
                    }
                }
                temp_count ++;
            }
        }

        /**
         * Undo and Redo mirror each other: the newest row of one table for this tab (highest _id)
         * is read and deleted, the current screen and focus are pushed onto the other table, and
         * the screen is rebuilt from the stored form and focus. With no row for this tab nothing
         * changes.
         */
        public void undo_redo(String str){
            MyDB myDB = new MyDB(Main.this);
            ContentValues cv = new ContentValues();
            LinearLayout temp_lay = (LinearLayout)findViewById(R.id.screen_root);
            SQLiteDatabase db = null;
            try{
                db = myDB.getWritableDatabase();
                if(str.equals("Undo")){
                    // in case of Undo
                    Cursor cursor = null;
                    try{
                        cursor = db.query("undo_table", new String[]{"_id", "undo", "caller", "focus"}, "caller" + " = ?", new String[]{id+""}, null, null, "_id DESC", "1");
                        if (cursor.moveToFirst()) {
                            String temp_str = cursor.getString(cursor.getColumnIndex("undo"));
                            int temp_id = cursor.getInt(cursor.getColumnIndex("_id"));
                            String focus = cursor.getString(cursor.getColumnIndex("focus"));
                            // delete undo table
                            db.delete("undo_table", "_id=" + temp_id, null);

                            // save current status to redo table
                            cv.put("redo", getForm(temp_lay));
                            cv.put("caller", id);
                            cv.put("focus", getFocus(temp_lay));
                            db.insert("redo_table", null, cv);

                            // start undo
                            temp_lay.removeAllViews();
                            // setForm receives the default number field size so restored fields
                            // match fresh ones; a null focus column leaves focus where setForm
                            // left it.
                            setForm(temp_str, temp_lay, 0, ((EditText)getLayoutInflater().inflate(R.layout.number, null)).getTextSize(), Main.this);
                            if (focus != null) {
                                setFocus(temp_lay, focus.split(","));
                            }
                        }
                    }finally {
                        if(cursor != null) cursor.close();
                    }
                }else{
                    // in case of Redo
                    Cursor cursor = null;
                    try{
                        cursor = db.query("redo_table", new String[]{"_id", "redo", "caller", "focus"}, "caller" + " = ?", new String[]{id+""}, null, null, "_id DESC", "1");
                        if (cursor.moveToFirst()) {
                            String temp_str = cursor.getString(cursor.getColumnIndex("redo"));
                            int temp_id = cursor.getInt(cursor.getColumnIndex("_id"));
                            String focus = cursor.getString(cursor.getColumnIndex("focus"));
                            // delete redo table
                            db.delete("redo_table", "_id=" + temp_id, null);

                            // save current status to undo table
                            cv.put("undo", getForm(temp_lay));
                            cv.put("caller", id);
                            cv.put("focus", getFocus(temp_lay));
                            db.insert("undo_table", null, cv);

                            // start redo
                            temp_lay.removeAllViews();
                            setForm(temp_str, temp_lay, 0, ((EditText)getLayoutInflater().inflate(R.layout.number, null)).getTextSize(), Main.this);
                            if (focus != null) {
                                setFocus(temp_lay, focus.split(","));
                            }
                        }
                    }finally {
                        if(cursor != null) cursor.close();
                    }
                }
            }finally{
                if (db != null) {
                    db.close();
                }
            }
        }

        /**
         * Moves focus between fields or the cursor within one, and records the direction in
         * urawaza.
         */
        public void arrow(String str){
            // Up from a denominator targets the last child of the numerator, the fraction layout's
            // first child. In any other case, or when that child is not a number field,
            // focusSearch picks the view above. The cursor goes to the end of the chosen field.
            if(str.equals("↑")){
                urawaza = urawaza.substring(1) + "上";
                View temp_view;
                temp_view = (View)child.getParent();
                if (temp_view != null && temp_view.getId() == R.id.denominator) {
                    LinearLayout temp_ll = (LinearLayout)temp_view.getParent();
                    temp_view = temp_ll.getChildAt(0);
                    temp_view = ((LinearLayout)temp_view).getChildAt(((LinearLayout)temp_view).getChildCount() - 1);
                }
                if (temp_view != null) {
                    if(temp_view instanceof EditText){
                        // nothing
                    }else{
                        temp_view = child.focusSearch(View.FOCUS_UP);
                    }
                    if (temp_view != null && temp_view instanceof EditText) {
                        ((EditText)temp_view).requestFocus();
                        ((EditText)temp_view).setSelection(((EditText)temp_view).getText().toString().length());
                    }
                }
            }
            // Down mirrors up: from a numerator the target is the last child of the fraction
            // layout's child 2, the denominator side.
            if(str.equals("↓")){
                urawaza = urawaza.substring(1) + "下";
                View temp_view;
                temp_view = (View)child.getParent();
                if (temp_view != null && temp_view.getId() == R.id.numerator) {
                    LinearLayout temp_ll = (LinearLayout)temp_view.getParent();
                    temp_view = temp_ll.getChildAt(2);
                    temp_view = ((LinearLayout)temp_view).getChildAt(((LinearLayout)temp_view).getChildCount() - 1);
                }
                if (temp_view != null) {
                    if(temp_view instanceof EditText){
                        // nothing
                    }else{
                        temp_view = child.focusSearch(View.FOCUS_DOWN);
                    }
                    if (temp_view != null && temp_view instanceof EditText) {
                        ((EditText)temp_view).requestFocus();
                        ((EditText)temp_view).setSelection(((EditText)temp_view).getText().toString().length());
                    }
                }
            }
            // Left inside a field sends a DPAD_LEFT key event that moves the cursor one place; at
            // position 0 focus jumps to the field found to the left, with the cursor at its end.
            if(str.equals("←")){
                urawaza = urawaza.substring(1) + "左";
                if (child.getSelectionEnd() == 0) {
                    View temp_view = child.focusSearch(View.FOCUS_LEFT);
                    if(temp_view != null && temp_view instanceof EditText) {
                        ((EditText) temp_view).requestFocus();
                        ((EditText) temp_view).setSelection(((EditText) temp_view).getText().toString().length());
                    }
                }else{
                    KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
                    dispatchKeyEvent(key);
                }
            }
            // Right mirrors left: at the end of a field focus jumps to the next field with the
            // cursor at 0.
            if(str.equals("→")){
                urawaza = urawaza.substring(1) + "右";
                if (child.getSelectionEnd() == child.getText().toString().length()) {
                    View temp_view = child.focusSearch(View.FOCUS_RIGHT);
                    if(temp_view != null && temp_view instanceof EditText) {
                        ((EditText) temp_view).requestFocus();
                        ((EditText) temp_view).setSelection(0);
                    }
                }else{
                    KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
                    dispatchKeyEvent(key);
                }
            }
        }

        /**
         * Replaces the keyboard with the history, answer, periodic table or constant list, pushed
         * on the back stack so Back restores the keyboard. Any other string passes null to
         * replace.
         */
        public void frg(String str){
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.key_fragment, str.equals("hist")?new hist_list():str.equals("ans")?new ans_list():str.equals("atm")?new periodic_table():str.equals("const")?new list_view():null);
            transaction.addToBackStack(null);
            transaction.commit();
        }

        /**
         * Maps a keyboard-switch key to a key set number and redraws. 'etc' opens set 5 on stat
         * tabs and set 6 on matrix tabs; on a normal tab it shows an error toast and the set stays
         * 1.
         */
        public void change_key(String str){
            // change keyboard
            keyboard = 1;//default number keyboard
            if(str.equals("√∫"))keyboard = 2;
            if(str.equals("eπ"))keyboard = 3;
            if(str.equals("sincos"))keyboard = 4;
            if(str.equals("etc")){
                if(tab_type.equals("normal")){
                    Toast.makeText(getApplicationContext(), getString(R.string.error_etc), Toast.LENGTH_SHORT).show();
                }else if(tab_type.indexOf("stat") != -1){
                    keyboard = 5;
                }else if(tab_type.equals("mat")){
                    keyboard = 6;
                }
            }
            draw_button();
        }

        /**
         * Validates, converts and evaluates the screen, then fills answer and calc's strings. It
         * runs on a worker thread for '=', but m, x and cons call it on the UI thread when no
         * answer is current, so view changes are posted through mHandler. Any error toasts and
         * returns before answer_flag is set.
         */
        public void calc(){
            // recall
            ActionBar actionBar = getActionBar();
            // This local id shadows Practice.id and is read again from the selected tab.
            final long id = Long.valueOf((actionBar.getTabAt(actionBar.getSelectedNavigationIndex()).getTag().toString()));

            // error check
            fd_flag = setting_fd;// initialize
            String temp_str = getForm((LinearLayout)findViewById(R.id.screen_root));
            // period
            if(temp_str.replaceAll("\\d\\.\\d", "").indexOf(".") != -1 || temp_str.replaceAll("\\.\\d*\\.", "error").indexOf("error") != -1){
                Calculator.error(getString(R.string.error_period));
            }
            // With any angle unit other than radians, integrals, derivatives and equations are
            // refused.
            if (!Calculator.angle.equals("rad") && (temp_str.indexOf("itg") != -1 || temp_str.indexOf("dif") != -1 || temp_str.indexOf("=") != -1)) {
                Calculator.error(getString(R.string.error_angle));
            }
            // An equation may not also contain an integral, derivative or sum.
            if ((temp_str.indexOf("itg") != -1 || temp_str.indexOf("dif") != -1 || temp_str.indexOf("sgm") != -1) && temp_str.indexOf("=") != -1) {
                Calculator.error(getString(R.string.error_eqn));
            }
            temp_str = cleanUp(temp_str);
            // Equations need a starting value for x; an empty eqn_x gets a fixed default in
            // Calculator's encoded number text.
            if(temp_str.indexOf("=") != -1){
                if(Calculator.eqn_x.equals("")){
                    Calculator.eqn_x = "2o1"; // default
                }
            }
            if(Calculator.error_flag){
                error_toast();
                return;
            }

            // Part.2 Calculate
            String result = Calculator.calc(temp_str);
            if(Calculator.error_flag){
                error_toast();
                return;
            }
            answer = null;
            // Results containing ';' or ':' are matrices and stay as text; only scalars become a
            // Number.
            if(temp_str.indexOf(";") == -1 && temp_str.indexOf(":") == -1){// in case of not array
                answer = new Number(result);
            }else{// in case of matrix, it's sure to return an answer
                if(Calculator.error_flag){
                    error_toast();
                    return;
                }
            }

            // set view
            if(temp_str.indexOf(";") == -1 && temp_str.indexOf(":") == -1){// in case of not array
                // answer_f is the plain result text and answer_e the double rounded to 10 digits.
                // eng_counter goes up when E is 1 or the value is a fraction with denominator 1
                // and E 0, and down when E is -1 or a fraction n/d with n < d < 10n; 3/4 lowers it
                // because 3 < 4 < 30.
                calc.answer_f = answer.toStr();
                calc.answer_e = Calculator.roundN(answer.toDouble(), 10);
                if(answer.E == 1 || (answer.E == 0 && answer.fracable && answer.d == 1)){
                    answer.eng_counter ++;
                }
                if(answer.E == -1 || (answer.fracable && answer.n < answer.d && answer.d < answer.n * 10)){
                    answer.eng_counter --;
                }
                calc.answer_vf = answer.toFView();
                calc.answer_ve = answer.toEView();
            }else{//matrix
                // Matrix result: brackets are dropped, the ';' groups give width, and the total
                // cell count divided by width gives height. Cells are read in order j*height+k and
                // written back with ':' inside a group and ';' between groups, each formatted by
                // Number. '[1:2;3:4]' gives width 2, height 2 and '[mat(nor,' plus four formatted
                // cells and ')]'.
                String mat_str = result.replace("[","").replace("]","");
                String[] right = mat_str.split(";");
                int width = right.length;
                int height = mat_str.split("[:;]").length/width;
                temp_str = "[mat(nor,";
                String[] temp_strs = mat_str.split("[;:]", -1);
                for(int j=0;j<width;j++){
                    for(int k=0;k<height;k++){
                        temp_str += new Number(temp_strs[j*height+k]).toEView();
                        if(j != width-1 || k != height-1){
                            if(k == height-1){
                                temp_str += ";";
                            }else{
                                temp_str += ":";
                            }
                        }
                    }
                }
                calc.answer_ve = temp_str+")]";

                temp_str = "[mat(nor,";
                for(int j=0;j<width;j++){
                    for(int k=0;k<height;k++){
                        temp_str += new Number(temp_strs[j*height+k]).toFView();
                        if(j != width-1 || k != height-1){
                            if(k == height-1){
                                temp_str += ";";
                            }else{
                                temp_str += ":";
                            }
                        }
                    }
                }
                calc.answer_vf = temp_str+")]";
            }

            // The answer view is built on the UI thread; setting_fd decides whether the E form or
            // the fraction form appears first.
            if (setting_fd) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setForm(calc.answer_ve, (LinearLayout) findViewById(R.id.answer_screen), 0, 0, Main.this);
                    }
                });
            }else{
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setForm(calc.answer_vf, (LinearLayout) findViewById(R.id.answer_screen), 0, 0, Main.this);
                    }
                });
            }

            // option for statistics
            if (findViewById(R.id.stat).findViewWithTag("editting") != null) {
                // When a statistics cell button is tagged 'editting', the result goes into that
                // cell, the row's x and y columns are updated, and the button is untagged and
                // restyled on the UI thread.
                stat.setValue(answer.toDouble());
                MyDB myDB = new MyDB(Main.this);
                SQLiteDatabase db = null;
                try{
                    db = myDB.getWritableDatabase();
                    ContentValues cv = new ContentValues();
                    cv.put("x", stat.output_x());
                    cv.put("y", stat.output_y());
                    db.update("tab_table", cv, "_id = " + id, null);
                }finally{
                    if (db != null) {
                        db.close();
                    }
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        View v = findViewById(R.id.stat).findViewWithTag("editting");
                        v.setTag(null);
                        v.setBackgroundResource(R.drawable.button_shape_stat);
                    }
                });
            }

            // common part
            final TextView f_tv = new TextView(Main.this);
            // The '=' label is made here but added inside the posted runnable. That runnable is
            // queued after the answer's setForm, so it serializes a finished answer; getForm and
            // getFormToString emit '=' only for k != 0, so this leading label is left out.
            f_tv.setText("=");
            setting(f_tv, text_size);
            final LinearLayout f_temp_lay = (LinearLayout) findViewById(R.id.answer_screen);

            // save history
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    f_temp_lay.addView(f_tv, 0);
                    MyDB myDB = new MyDB(Main.this);
                    ContentValues cv = new ContentValues();
                    LinearLayout temp_lay = (LinearLayout) findViewById(R.id.screen_root);
                    cv.put("hist_v", getFormToString(temp_lay));
                    cv.put("hist", getForm(temp_lay));
                    temp_lay = (LinearLayout) findViewById(R.id.answer_screen);
                    cv.put("ans_v", getFormToString(temp_lay));
                    cv.put("ans", getForm(temp_lay));
                    findViewById(R.id.scrollX).setScrollX(0);
                    SQLiteDatabase db = null;
                    try {
                        db = myDB.getWritableDatabase();
                        db.insert("hist_table", null, cv);
                    } finally {
                        if (db != null) {
                            db.close();
                        }
                    }
                }
            });

            // Set only after a successful run, so the next '=' toggles instead of recomputing.
            answer_flag = true;
            // Scrolls to the bottom so the answer is visible.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ScrollView scr = (ScrollView)findViewById(R.id.scrollY);
                    scr.smoothScrollTo(0, findViewById(R.id.screen_container).getHeight());
                }
            }, 1);
        }

        /**
         * Redraws the last answer in the other form. before has already emptied answer_screen for
         * '=', and setForm appends to it; fd_flag flips each time, so repeated presses alternate.
         */
        public void fd(){
            LinearLayout temp_lay = (LinearLayout) findViewById(R.id.answer_screen);
            if(fd_flag){
                setForm("<=>" + calc.answer_vf, temp_lay, 0, 0, Main.this);
                fd_flag = false;
            }else{
                setForm("<=>" + calc.answer_ve, temp_lay, 0, 0, Main.this);
                fd_flag = true;
            }
            findViewById(R.id.scrollX).setScrollX(0);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ScrollView cL = (ScrollView)findViewById(R.id.scrollY);
                    cL.smoothScrollTo(0, findViewById(R.id.screen_container).getHeight());
                }
            }, 1);
        }

        /**
         * Raises or lowers answer.eng_counter and redraws the E form from it. before leaves the
         * answer on screen for eng keys, so it is cleared here; with no scalar answer the display
         * stays empty.
         */
        public void eng(boolean increase){
            LinearLayout temp_lay = (LinearLayout) findViewById(R.id.answer_screen);
            temp_lay.removeAllViews();
            if (answer != null) {
                if (increase) {
                    answer.eng_counter ++;
                    calc.answer_ve = answer.toEView(answer.eng_counter);
                } else {
                    answer.eng_counter --;
                    calc.answer_ve = answer.toEView(answer.eng_counter);
                }
                setForm("<=>" + calc.answer_ve, temp_lay, 0, 0, Main.this);
            }
        }

        /**
         * Inserts an '=' label and a new number field at the cursor. The insertion methods below
         * share this pattern: cursor at the end puts view and field after child; cursor at 0 adds
         * both at child_num, the field second, giving field, view, child; a cursor in the middle
         * moves the text after it into the new field, so child '123' with the cursor after '1'
         * becomes '1', '=', '23'.
         */
        public TextView equal(){
            TextView e = new TextView(Main.this);
            e.setText("=");
            setting(e, text_size);
            EditText et = setting((EditText) getLayoutInflater().inflate(R.layout.number, null), text_size);
            et.requestFocus();
            if (child.getSelectionEnd() == child.getText().toString().length()) {
                parent.addView(e, child_num + 1);
                parent.addView(et, child_num + 2);
            } else {
                if (child.getSelectionEnd() == 0) {
                    parent.addView(e, child_num);
                    parent.addView(et, child_num);
                } else {
                    et.setText(child.getText().toString().substring(child.getSelectionEnd()));
                    child.setText(child.getText().toString().substring(0, child.getSelectionEnd()));
                    parent.addView(e, child_num + 1);
                    parent.addView(et, child_num + 2);
                }
            }
            return e;
        }

        /**
         * Inserts the key text at the cursor and moves the cursor past it: '12' with the cursor at
         * 1 and key '5' gives '152' with the cursor at 2.
         */
        public void input_num(String str){
            String temp_str = child.getText().toString();
            int sel_end = child.getSelectionEnd();
            temp_str = temp_str.substring(0, sel_end) + str + temp_str.substring(sel_end);
            child.setText(temp_str);
            child.setSelection(sel_end+1);
        }

        /**
         * Builds a square or cube root. With a selection, a leading empty field is added and the
         * serialized selection rebuilt after it; a trailing field follows, combine merges the
         * adjacent fields, and focus goes to the last field inside the root.
         */
        public LinearLayout root(String str){
            LinearLayout l;
            if(str.equals("√")){
                l = (LinearLayout) getLayoutInflater().inflate(R.layout.sqrt, null);
            }else{
                l = (LinearLayout) getLayoutInflater().inflate(R.layout.cbrt, null);
            }
            setting((TextView) l.getChildAt(0), text_size);
            LinearLayout temp_lay = (LinearLayout) l.findViewById(R.id.form);
            if (selected.getChildCount() > 0) {
                // add top dummy
                EditText temp_ET = setting((EditText) getLayoutInflater().inflate(R.layout.number, null), text_size);
                temp_lay.addView(temp_ET);
                setForm(getForm(selected), temp_lay, 0, text_size, Main.this);
                selected = null;
            }
            EditText e = setting((EditText) getLayoutInflater().inflate(R.layout.number, null), text_size);
            temp_lay.addView(e);
            combine(temp_lay);
            temp_lay.getChildAt(temp_lay.getChildCount()-1).requestFocus();
            e = setting((EditText) getLayoutInflater().inflate(R.layout.number, null), text_size);
            if (child.getSelectionEnd() == child.getText().toString().length()) {
                parent.addView(l, child_num + 1);
                parent.addView(e, child_num + 2);
            } else {
                if (child.getSelectionEnd() == 0) {
                    parent.addView(l, child_num);
                    parent.addView(e, child_num);
                } else {
                    e.setText(child.getText().toString().substring(child.getSelectionEnd()));
                    child.setText(child.getText().toString().substring(0, child.getSelectionEnd()));
                    parent.addView(l, child_num + 1);
                    parent.addView(e, child_num + 2);
                }
            }
            return l;
        }

        /**
         * The base field is 0.6 of text_size. 'log' leaves it empty and focuses it; 'log10' fills
         * in '10' and moves focus to the last argument field instead.
         */
        public LinearLayout log(String str){
            LinearLayout ll;
            ll = (LinearLayout)getLayoutInflater().inflate(R.layout.log, null);
            LinearLayout temp_lay = (LinearLayout)ll.findViewById(R.id.form);

            if(selected.getChildCount() > 0){
                // children nest
                EditText temp_ET = setting((EditText) getLayoutInflater().inflate(R.layout.number, null), text_size);
                temp_lay.addView(temp_ET);
                // fig 1 inserts the rebuilt selection after the empty field just added.
                setForm(getForm(selected), temp_lay, 1, text_size, Main.this);
            }

            // add top dummy
            EditText e = setting((EditText) getLayoutInflater().inflate(R.layout.number, null), (float)(text_size * 0.6));
            LinearLayout temp_ll = (LinearLayout)ll.findViewById(R.id.base);
            temp_ll.addView(e);
            if (str.equals("log")) e.requestFocus();
            else e.setText("10");
            // add bottom dummy
            e = setting((EditText) getLayoutInflater().inflate(R.layout.number, null), text_size);
            temp_lay.addView(e);
            combine(temp_lay);
            if (!str.equals("log")) temp_lay.getChildAt(temp_lay.getChildCount()-1).requestFocus();
            // set text style
            setting((TextView)ll.findViewById(R.id.log_text), text_size);
            e = setting((EditText) getLayoutInflater().inflate(R.layout.number, null), text_size);
            if (child.getSelectionEnd() == child.getText().toString().length()) {
                parent.addView(ll, child_num + 1);
                parent.addView(e, child_num + 2);
            } else {
                if (child.getSelectionEnd() == 0) {
                    parent.addView(ll, child_num);
                    parent.addView(e, child_num);
                } else {
                    e.setText(child.getText().toString().substring(child.getSelectionEnd()));
                    child.setText(child.getText().toString().substring(0, child.getSelectionEnd()));
                    parent.addView(ll, child_num + 1);
                    parent.addView(e, child_num + 2);
                }
            }
            return ll;
        }

        /**
         * The exponent field, at 0.8 of text_size, is focused first. 'x^□' rebuilds the selection
         * as the base and then moves focus to the base's last field; 'e^x' and '10^x' fill the
         * base with 'e' or '10' by the key's first character and keep focus in the exponent.
         */
        public LinearLayout power(String str){
            LinearLayout ll;
            ll = (LinearLayout)getLayoutInflater().inflate(R.layout.power, null);

            EditText eot = setting((EditText)getLayoutInflater().inflate(R.layout.number, null), (float)(text_size * 0.8));

            // add top dummy
            LinearLayout temp_lay = (LinearLayout)ll.findViewById(R.id.pow);
            temp_lay.addView(eot);
            eot.requestFocus();

            temp_lay = (LinearLayout)ll.findViewById(R.id.form);
            // in case of x^□
            if (str.equals("x^□")) {
                if (selected.getChildCount() > 0) {
                    // children nest
                    EditText temp_ET = setting((EditText) getLayoutInflater().inflate(R.layout.number, null), text_size);
                    temp_lay.addView(temp_ET);
                    setForm(getForm(selected), temp_lay, 1, text_size, Main.this);
                    selected = null;
                }
            }
            EditText temp_cal = setting((EditText) getLayoutInflater().inflate(R.layout.number, null), text_size);
            temp_lay.addView(temp_cal);
            if(str.equals("x^□")){
                combine(temp_lay);
                temp_lay.getChildAt(temp_lay.getChildCount()-1).requestFocus();
            }
            if(str.charAt(0) == 'e'){
                temp_cal.setText("e");
            }
            if(str.charAt(0) == '1'){
                temp_cal.setText("10");
            }

            EditText e = setting((EditText) getLayoutInflater().inflate(R.layout.number, null), text_size);
            if (child.getSelectionEnd() == child.getText().toString().length()) {
                parent.addView(ll, child_num + 1);
                parent.addView(e, child_num + 2);
            } else {
                if (child.getSelectionEnd() == 0) {
                    parent.addView(ll, child_num);
                    parent.addView(e, child_num);
                } else {
                    e.setText(child.getText().toString().substring(child.getSelectionEnd()));
                    child.setText(child.getText().toString().substring(0, child.getSelectionEnd()));
                    parent.addView(ll, child_num + 1);
                    parent.addView(e, child_num + 2);
                }
            }
            return ll;
        }

        /**
         * With a selection, '□/x' rebuilds it in the denominator and any other fraction key
         * rebuilds it in the numerator, at 0.9 of text_size. Each part then gets a new field;
         * '□/x' focuses the numerator's and 'x/□' the denominator's. Selecting '3' and pressing
         * x/□ gives 3 over an empty field with the cursor below.
         */
        public LinearLayout frac(String str){
            LinearLayout l, temp_lay = null;
            l = (LinearLayout) getLayoutInflater().inflate(R.layout.frac, null);
            // 分母
            temp_lay = (LinearLayout) l.findViewById(R.id.denominator);
            LinearLayout temp_lay2 = (LinearLayout) l.findViewById(R.id.numerator);
            if(str.equals("□/x") && selected.getChildCount() > 0){
                if (selected.getChildCount() > 0) {
                    // children nest
                    EditText temp_ET = setting((EditText) getLayoutInflater().inflate(R.layout.number, null), text_size);
                    temp_lay.addView(temp_ET);
                    setForm(getForm(selected), temp_lay, 1, (float)(text_size * 0.9), Main.this);
                    selected = null;
                }
            }else if(selected.getChildCount() > 0){
                if(selected.getChildCount() > 0){
                    // children nest
                    EditText temp_ET = setting((EditText) getLayoutInflater().inflate(R.layout.number, null), text_size);
                    temp_lay2.addView(temp_ET);
                    setForm(getForm(selected), temp_lay2, 1, (float)(text_size * 0.9), Main.this);
                    selected = null;
                }
            }

            // add top dummy
            EditText e = setting((EditText) getLayoutInflater().inflate(R.layout.number, null), (float)(text_size * 0.9));
            temp_lay2.addView(e);
            if(str.equals("□/x")){
                combine(temp_lay);
                e.requestFocus();
            }

            // add bottom dummy
            e = setting((EditText) getLayoutInflater().inflate(R.layout.number, null), (float)(text_size * 0.9));
            temp_lay.addView(e);
            if(str.equals("x/□")){
                combine(temp_lay2);
                e.requestFocus();
            }
            combine(temp_lay2);
            combine(temp_lay);
            e = setting((EditText) getLayoutInflater().inflate(R.layout.number, null), text_size);
            if (child.getSelectionEnd() == child.getText().toString().length()) {
                parent.addView(l, child_num + 1);
                parent.addView(e, child_num + 2);
            } else {
                if (child.getSelectionEnd() == 0) {
                    parent.addView(l, child_num);
                    parent.addView(e, child_num);
                } else {
                    e.setText(child.getText().toString().substring(child.getSelectionEnd()));
                    child.setText(child.getText().toString().substring(0, child.getSelectionEnd()));
                    parent.addView(l, child_num + 1);
                    parent.addView(e, child_num + 2);
                }
            }
            return l;
        }

        /**
         * Integral structure: upper and lower limit fields at half size, integrand in form with
         * any selection rebuilt in it, and focus on the integrand's last field.
         */
        public LinearLayout itg(){
            LinearLayout ll = (LinearLayout) getLayoutInflater()
                    .inflate(R.layout.itg, null);
            EditText eot = setting((EditText) getLayoutInflater().inflate(R.layout.number, null), (float)(text_size * 0.5));
            LinearLayout temp_lay = (LinearLayout)ll.findViewById(R.id.top);
            temp_lay.addView(eot);

            temp_lay = (LinearLayout)ll.findViewById(R.id.form);
            if (selected.getChildCount() > 0) {
                // children nest
                EditText temp_ET = setting((EditText) getLayoutInflater().inflate(R.layout.number, null), text_size);
                temp_lay.addView(temp_ET);
                setForm(getForm(selected), temp_lay, 1, text_size, Main.this);
                selected = null;
            }

            // add bottom dummy
            EditText e = setting((EditText) getLayoutInflater().inflate(R.layout.number, null), text_size);
            temp_lay.addView(e);
            combine(temp_lay);
            temp_lay.getChildAt(temp_lay.getChildCount()-1).requestFocus();
            temp_lay = (LinearLayout) ll.findViewById(R.id.form);
            combine(temp_lay);
            e = setting((EditText) getLayoutInflater().inflate(R.layout.number, null), (float)(text_size * 0.5));
            temp_lay = (LinearLayout)ll.findViewById(R.id.bottom);
            temp_lay.addView(e);
            // style
            setting((TextView)ll.findViewById(R.id.dummy), text_size);
            setting((TextView)ll.findViewById(R.id.dx), text_size);
            e = setting((EditText) getLayoutInflater().inflate(R.layout.number, null), text_size);
            if (child.getSelectionEnd() == child.getText().toString().length()) {
                parent.addView(ll, child_num + 1);
                parent.addView(e, child_num + 2);
            } else {
                if (child.getSelectionEnd() == 0) {
                    parent.addView(ll, child_num);
                    parent.addView(e, child_num);
                } else {
                    e.setText(child.getText().toString().substring(child.getSelectionEnd()));
                    child.setText(child.getText().toString().substring(0, child.getSelectionEnd()));
                    parent.addView(ll, child_num + 1);
                    parent.addView(e, child_num + 2);
                }
            }
            return ll;
        }

        /**
         * Sum structure: 'to' above and 'from' below at 0.7 of text_size, summand in form with any
         * selection, focus on the summand's last field.
         */
        public LinearLayout sgm(){
            LinearLayout ll = (LinearLayout) getLayoutInflater()
                    .inflate(R.layout.sgm, null);
            // add top dummy
            EditText eot = setting((EditText) getLayoutInflater().inflate(R.layout.number, null), (float)(text_size * 0.7));
            LinearLayout temp_lay = (LinearLayout)ll.findViewById(R.id.to);
            temp_lay.addView(eot);

            temp_lay = (LinearLayout)ll.findViewById(R.id.form);
            if (selected.getChildCount() > 0) {
                // children nest
                EditText temp_ET = setting((EditText) getLayoutInflater().inflate(R.layout.number, null), text_size);
                temp_lay.addView(temp_ET);
                setForm(getForm(selected), temp_lay, 1, text_size, Main.this);
                selected = null;
            }

            // add bottom dummy
            EditText e = setting((EditText) getLayoutInflater().inflate(R.layout.number, null), text_size);
            temp_lay.addView(e);
            combine(temp_lay);
            temp_lay.getChildAt(temp_lay.getChildCount()-1).requestFocus();
            e = setting((EditText) getLayoutInflater().inflate(R.layout.number, null), (float)(text_size * 0.7));
            temp_lay = (LinearLayout)ll.findViewById(R.id.from);
            temp_lay.addView(e);
            // style
            setting((TextView)ll.findViewById(R.id.xequal), (float)(text_size * 0.7));
            e = setting((EditText) getLayoutInflater().inflate(R.layout.number, null), text_size);
            if (child.getSelectionEnd() == child.getText().toString().length()) {
                parent.addView(ll, child_num + 1);
                parent.addView(e, child_num + 2);
            } else {
                if (child.getSelectionEnd() == 0) {
                    parent.addView(ll, child_num);
                    parent.addView(e, child_num);
                } else {
                    e.setText(child.getText().toString().substring(child.getSelectionEnd()));
                    child.setText(child.getText().toString().substring(0, child.getSelectionEnd()));
                    parent.addView(ll, child_num + 1);
                    parent.addView(e, child_num + 2);
                }
            }
            return ll;
        }

        /**
         * Derivative structure: expression in form with any selection, evaluation point in xvalue
         * at 0.7 size; focus stays in the expression.
         */
        public LinearLayout dif(){
            LinearLayout ll = (LinearLayout)getLayoutInflater()
                    .inflate(R.layout.ddx, null);
            LinearLayout temp_lay2 = (LinearLayout)ll.findViewById(R.id.form);
            if (selected.getChildCount() > 0) {
                // children nest
                EditText temp_ET = setting((EditText) getLayoutInflater().inflate(R.layout.number, null), text_size);
                temp_lay2.addView(temp_ET);
                setForm(getForm(selected), temp_lay2, 1, text_size, Main.this);
                selected = null;
            }

            // add dummy
            EditText e = setting((EditText) getLayoutInflater().inflate(R.layout.number, null), text_size);
            temp_lay2.addView(e);
            combine(temp_lay2);
            temp_lay2.getChildAt(temp_lay2.getChildCount()-1).requestFocus();
            // font size
            setting((TextView) ll.findViewById(R.id.ddx1), (float)(text_size * 0.9));
            setting((TextView) ll.findViewById(R.id.ddx2), (float)(text_size * 0.9));
            e = setting((EditText) getLayoutInflater().inflate(R.layout.number, null), (float)(text_size * 0.7));
            LinearLayout temp_lay = (LinearLayout)ll.findViewById(R.id.xvalue);
            temp_lay.addView(e);
            // style
            setting((TextView)ll.findViewById(R.id.xequal), (float)(text_size * 0.7));
            e = setting((EditText) getLayoutInflater().inflate(R.layout.number, null), text_size);
            if (child.getSelectionEnd() == child.getText().toString().length()) {
                parent.addView(ll, child_num + 1);
                parent.addView(e, child_num + 2);
            } else {
                if (child.getSelectionEnd() == 0) {
                    parent.addView(ll, child_num);
                    parent.addView(e, child_num);
                } else {
                    e.setText(child.getText().toString().substring(child.getSelectionEnd()));
                    child.setText(child.getText().toString().substring(0, child.getSelectionEnd()));
                    parent.addView(ll, child_num + 1);
                    parent.addView(e, child_num + 2);
                }
            }
            return ll;
        }

        /**
         * Permutation or combination: the centre letter is the key's second character, 'P' for
         * 'nPm' and 'C' for 'nCm', which getForm reads to choose pmt or cmb. The selection goes
         * into the left operand at 0.7 size and focus ends there.
         */
        public LinearLayout cp(String str){
            LinearLayout ll = (LinearLayout) getLayoutInflater().inflate(
                    R.layout.cp, null);
            LinearLayout temp_lay = (LinearLayout) ll.findViewById(R.id.left);
            if (selected.getChildCount() > 0) {
                // children nest
                EditText temp_ET = setting((EditText) getLayoutInflater().inflate(R.layout.number, null), text_size);
                temp_lay.addView(temp_ET);
                setForm(getForm(selected), temp_lay, 1, (float)(text_size * 0.7), Main.this);
            }
            // add left dummy
            EditText e = setting((EditText) getLayoutInflater().inflate(R.layout.number, null), (float)(text_size * 0.7));
            temp_lay.addView(e);
            combine(temp_lay);
            temp_lay.getChildAt(temp_lay.getChildCount()-1).requestFocus();
            // add right dummy
            e = setting((EditText) getLayoutInflater().inflate(R.layout.number, null), (float)(text_size * 0.7));
            temp_lay = (LinearLayout)ll.findViewById(R.id.right);
            temp_lay.addView(e);
            // set center text style
            TextView t = (TextView)ll.findViewById(R.id.center);
            t.setText(str.charAt(1) + "");
            setting(t, text_size);

            e = setting((EditText) getLayoutInflater().inflate(R.layout.number, null), text_size);
            if (child.getSelectionEnd() == child.getText().toString().length()) {
                parent.addView(ll, child_num + 1);
                parent.addView(e, child_num + 2);
            } else {
                if (child.getSelectionEnd() == 0) {
                    parent.addView(ll, child_num);
                    parent.addView(e, child_num);
                } else {
                    e.setText(child.getText().toString().substring(child.getSelectionEnd()));
                    child.setText(child.getText().toString().substring(0, child.getSelectionEnd()));
                    parent.addView(ll, child_num + 1);
                    parent.addView(e, child_num + 2);
                }
            }
            return ll;
        }

        /**
         * With a selection nothing more is done, because before already detached the selected
         * views and left an empty field in their place. Otherwise a cursor inside a field deletes
         * one character through a DEL key event.
         */
        public void del(){
            if (selected.getChildCount() == 0) {
                // At the start of a field, when the view two places back is a field, this field's
                // text is appended to it and both this field and the view between them are
                // removed. Fields '2' and '5' around a root, cursor before '5', give '25' with the
                // cursor at 1.
                if (child.getSelectionEnd() == 0) {
                    View tp = null;
                    if (child_num >= 2) {
                        tp = parent.getChildAt(child_num - 2);
                        if (tp instanceof EditText) {
                            EditText et = (EditText) tp;
                            int count = et.getText().toString().length();
                            et.setText(et.getText().toString() + child.getText().toString());
                            parent.removeView(child);
                            parent.removeViewAt(child_num - 1);
                            et.requestFocus();
                            et.setSelection(count);
                        }
                    }
                } else {
                    KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
                    dispatchKeyEvent(key);
                }
            }
        }

        /**
         * Memory keys, told apart by their second character: R inserts the letter M, + and - add
         * or subtract the current answer into variable M, C resets it.
         */
        public void m(String str){
            if(str.charAt(1) == 'R'){
                String temp_str = child.getText().toString();
                int sel_end = child.getSelectionEnd();
                temp_str = temp_str.substring(0, sel_end) + "M" + temp_str.substring(sel_end);
                child.setText(temp_str);
                child.setSelection(sel_end + 1);
            }else if(str.charAt(1) == '+'){
                String temp_str = "";
                // Without a current answer the screen is evaluated first; an error stops the
                // update.
                if(!answer_flag){
                    calc();
                }
                if(Calculator.error_flag) return;
                if(tab_type.equals("normal") || tab_type.indexOf("stat") != -1){
                    SQLiteDatabase db = null;
                    MyDB myDB = new MyDB(Main.this);
                    try{
                        db = myDB.getWritableDatabase();
                        Cursor c = null;
                        try{
                            String[] cols = {"name", "value"};
                            c = db.query("variable_table", cols, "name = 'M'", null, null, null, null, "1");
                            if (c.moveToFirst()) {
                                // The new value is Calculator's result for the stored value, the
                                // sign and answer_f joined into one expression.
                                temp_str = "" + c.getString(c.getColumnIndex("value"));
                                temp_str = temp_str + "+" + calc.answer_f;
                            }
                        }finally{
                            if (c != null) c.close();
                        }
                        ContentValues cv = new ContentValues();
                        cv.put("value", Calculator.calc(temp_str));
                        db.update("variable_table", cv, "name = 'M'", null);
                    }finally{
                        if (db != null) db.close();
                    }
                }else{
                    Toast.makeText(getApplicationContext(), getString(R.string.error_invalid), Toast.LENGTH_SHORT).show();
                }
            }else if(str.charAt(1) == '-'){
                String temp_str = "";
                if(!answer_flag){
                    calc();
                }
                if(Calculator.error_flag) return;
                if(tab_type.equals("normal") || tab_type.indexOf("stat") != -1){
                    SQLiteDatabase db = null;
                    MyDB myDB = new MyDB(Main.this);
                    try{
                        db = myDB.getWritableDatabase();
                        Cursor c = null;
                        try{
                            String[] cols = {"name", "value"};
                            c = db.query("variable_table", cols, "name = 'M'", null, null, null, null, "1");
                            if (c.moveToFirst()) {
                                temp_str = "" + c.getString(c.getColumnIndex("value"));
                                temp_str = temp_str + "-" + calc.answer_f;
                            }
                        }finally{
                            if (c != null) c.close();
                        }
                        ContentValues cv = new ContentValues();
                        cv.put("value", Calculator.calc(temp_str));
                        db.update("variable_table", cv, "name = 'M'", null);
                    }finally{
                        if (db != null) db.close();
                    }
                }else{
                    Toast.makeText(getApplicationContext(), getString(R.string.error_invalid), Toast.LENGTH_SHORT).show();
                }
            }else if(str.charAt(1) == 'C'){
                SQLiteDatabase db = null;
                MyDB myDB = new MyDB(Main.this);
                try{
                    db = myDB.getWritableDatabase();
                    ContentValues cv = new ContentValues();
                    // The text stored for M is the same encoded string that the display conversion
                    // in x and cons shows as 0.
                    cv.put("value", "0o1");
                    db.update("variable_table", cv, "name = 'M'", null);
                }finally{
                    if (db != null) db.close();
                }
            }
        }

        /**
         * Clears the formula to a single empty focused field and, 1 ms later, resets both scroll
         * positions and the container offset.
         */
        public void clr(){
            LinearLayout l = (LinearLayout) findViewById(R.id.screen_root);
            l.removeAllViews();
            EditText e = ((EditText) getLayoutInflater().inflate(R.layout.number, null));
            e = setting(e, e.getTextSize());
            l.addView(e);
            e.requestFocus();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.scrollX).setScrollX(0);
                    findViewById(R.id.scrollY).setScrollY(0);
                    // foolproof
                    findViewById(R.id.screen_container).setY(0);
                }
            }, 1);
        }

        /**
         * str is 'pte' plus the tapped element's text. The second run of letters is toasted (the
         * first is the 'pte' prefix), the first run of digits indexes weight at that number minus
         * one, and the value is inserted at the cursor. popBackStack then closes the table.
         */
        public void pte(String str){
            // element name
            Toast.makeText(getApplicationContext(), StringUtil.match(str, "[a-zA-Z]+")[1], Toast.LENGTH_SHORT).show();
            str = StringUtil.match(str, "\\d+")[0];
            // relative atomic mass
            String[] weight = {"1.008", "4.003", "6.941", "9.012", "10.81", "12.01", "14.01", "16.00", "19.00", "20.18",
                    "22.99", "24.31", "26.98", "28.09", "30.97", "32.07", "35.45", "39.95", "39.10", "40.08",
                    "44.96", "47.87", "50.94", "52.00", "54.94", "55.85", "58.93", "58.69", "63.55", "65.38",
                    "69.72", "72.63", "74.92", "78.96", "79.90", "83.80", "85.47", "87.62", "88.91", "91.22",
                    "92.91", "95.96", "99", "101.1", "102.9", "106.4", "107.9", "112.4", "114.8", "118.7",
                    "121.8", "127.6", "126.9", "131.3", "132.9", "137.3", "138.9", "140.1", "140.9", "144.2",
                    "145", "150.4", "152.0", "157.3", "158.9", "162.5", "164.9", "167.3", "168.9", "173.1",
                    "175.0", "178.5", "180.9", "183.8", "186.2", "190.2", "192.2", "195.1", "197.0", "200.6",
                    "204.4", "207.2", "209.0", "210", "210", "222", "223", "226", "227", "232.0",
                    "231.0", "238.0", "237", "239", "243", "247", "247", "252", "252", "257",
                    "258", "259", "262", "267", "268", "271", "272", "277", "276", "281",
                    "280", "285", "284", "289", "288", "293", "294", "294"};
            str = weight[Integer.parseInt(str) - 1];

            String temp_str = child.getText().toString();
            int sel_end = child.getSelectionEnd();
            temp_str = temp_str.substring(0, sel_end) + (str) + temp_str.substring(sel_end);
            child.setText(temp_str);
            child.setSelection(sel_end+str.length());

            getFragmentManager().popBackStack();
        }

        /**
         * In STO mode the answer becomes the equation's starting x, on normal and stat tabs only.
         * Otherwise 'x' is inserted and the current eqn_x is toasted after the replace chain turns
         * its encoded text into readable form.
         */
        public void x(){
            if (getActionBar().getTitle().toString().equals("STO")) {
                if(!answer_flag){
                    calc();
                }
                if(Calculator.error_flag) return;
                if(tab_type.equals("normal") || tab_type.indexOf("stat") != -1) {
                    Calculator.eqn_x = calc.answer_f;
                }else{
                    Toast.makeText(getApplicationContext(), getString(R.string.error_invalid), Toast.LENGTH_SHORT).show();
                }
            }else{
                String temp_str = child.getText().toString();
                int sel_end = child.getSelectionEnd();
                temp_str = temp_str.substring(0, sel_end) + "x" + temp_str.substring(sel_end);
                child.setText(temp_str);
                child.setSelection(sel_end+1);
                // decode
                if(!Calculator.eqn_x.equals("")){
                    temp_str = new Number(Calculator.eqn_x).toStr();
                    temp_str = temp_str.replace("0o1", "0").replace("o", "/").replace("p1", "π");
                    temp_str = temp_str.replace("e1", "ex").replace("r", "√");
                    temp_str = temp_str.replace("E1", "*10").replace("p", "π^").replace("e", "e^");
                    temp_str = temp_str.replace("e^x", "e").replace("E", "*10^").replace("m", "-");
                    temp_str = temp_str.replaceAll("/1$", "");
                    Toast.makeText(getBaseContext(), temp_str, Toast.LENGTH_SHORT).show();
                }
            }
        }

        /**
         * Each single-character key shifts urawaza. When the last ten keys are up, up, down, down,
         * left, right, left, right, B and A, the stored theme flips between 0 and 1; setting_theme
         * is only read in onCreate, so the change shows on the next start.
         */
        public void cons(String str){
            urawaza = urawaza.substring(1) +str;
            if(urawaza.equals("上上下下左右左右BA")){
                Toast.makeText(getApplicationContext(), "↑↑↓↓←→←→BA", Toast.LENGTH_SHORT).show();
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor e = sp.edit();
                if (sp.getInt("theme", 0) != 1) {
                    e.putInt("theme", 1);
                } else {
                    e.putInt("theme", 0);
                }
                e.commit();
            }
            MyDB myDB = new MyDB(Main.this);
            // store answer
            if(getActionBar().getTitle().toString().equals("STO")){
                // In STO mode the answer is written to the variable named by this key; otherwise
                // the variable's stored value is shown in readable form and its letter inserted at
                // the cursor.
                if(!answer_flag){
                    calc();
                }
                if(Calculator.error_flag) return;
                if(tab_type.equals("normal") || tab_type.indexOf("stat") != -1) {
                    SQLiteDatabase db = null;
                    try {
                        db = myDB.getWritableDatabase();
                        ContentValues cv = new ContentValues();
                        cv.put("value", calc.answer_f);
                        db.update("variable_table", cv, "name = ?", new String[]{str});
                    } finally {
                        if (db != null) db.close();
                    }
                }else{
                    Toast.makeText(getApplicationContext(), getString(R.string.error_invalid), Toast.LENGTH_SHORT).show();
                }
            }else{
                SQLiteDatabase db = null;
                try{
                    db = myDB.getReadableDatabase();
                    // Only a key with a variable_table row gets a toast; the letter is inserted
                    // either way.
                    Cursor cursor = db.query("variable_table", new String[]{"name", "value"}, "name=?", new String[]{str}, null,
                            null, null, "1");
                    // local variable
                    if (cursor.moveToFirst()) {
                        String table_cons = cursor.getString(cursor.getColumnIndex("value"));
                        table_cons = new Number(table_cons).toStr();
                        table_cons = table_cons.replace("0o1", "0").replace("o", "/").replace("p1", "π");
                        table_cons = table_cons.replace("e1", "ex").replace("r", "√");
                        table_cons = table_cons.replace("E1", "*10").replace("p", "π^").replace("e", "e^");
                        table_cons = table_cons.replace("e^x", "e").replace("E", "*10^");
                        table_cons = table_cons.replace("m","-");
                        table_cons = table_cons.replaceAll("/1$", "");
                        Toast.makeText(getBaseContext(), table_cons, Toast.LENGTH_SHORT).show();
                    }
                    cursor.close();
                    // write const
                    String temp_str = child.getText().toString();
                    int sel_end = child.getSelectionEnd();
                    temp_str = temp_str.substring(0, sel_end) + str + temp_str.substring(sel_end);
                    child.setText(temp_str);
                    child.setSelection(sel_end+1);
                }finally{
                    if (db != null) {
                        db.close();
                    }
                }
            }
        }

        /**
         * Generic wrapper: label in the first child, argument in form. The label is the key text
         * parsed as HTML, so tags such as <small> render; '()' keeps the layout's own label. Any
         * selection becomes the argument and focus ends on its last field.
         */
        public LinearLayout func(String str){
            LinearLayout l = (LinearLayout)getLayoutInflater().inflate(R.layout.func, null);
            LinearLayout temp_lay2 = (LinearLayout)l.findViewById(R.id.form);
            if (selected.getChildCount() > 0) {
                // children nest
                EditText temp_ET = setting((EditText) getLayoutInflater().inflate(R.layout.number, null), text_size);
                temp_lay2.addView(temp_ET);
                setForm(getForm(selected), temp_lay2, 1, text_size, Main.this);
                selected = null;
            }

            // add bottom dummy
            EditText e = setting((EditText)getLayoutInflater().inflate(R.layout.number, null), text_size);
            temp_lay2.addView(e);
            if (!str.equals("()")) {
                TextView t = (TextView)l.getChildAt(0);
                t.setText(Html.fromHtml(str));
                setting(t, text_size);
            }
            combine(temp_lay2);
            temp_lay2.getChildAt(temp_lay2.getChildCount()-1).requestFocus();
            e = setting((EditText)getLayoutInflater().inflate(R.layout.number, null), text_size);
            if (child.getSelectionEnd() == child.getText().toString().length()) {
                parent.addView(l, child_num + 1);
                parent.addView(e, child_num + 2);
            } else {
                if (child.getSelectionEnd() == 0) {
                    parent.addView(l, child_num);
                    parent.addView(e, child_num);
                } else {
                    e.setText(child.getText().toString().substring(child.getSelectionEnd()));
                    child.setText(child.getText().toString().substring(0, child.getSelectionEnd()));
                    parent.addView(l, child_num + 1);
                    parent.addView(e, child_num + 2);
                }
            }
            return l;
        }

        /**
         * Handles statistics keys: the model Type dialog, adding and removing data columns, and
         * inserting statistic values into the formula.
         */
        public void stat(String str){
            final String temp_str = str;
            // The dialog switches the model. stat_y is hidden only for 1-Var and shown again when
            // leaving it; tab_type, the tab text and the row's type column change together, and
            // draw_button refreshes which keys of set 5 are disabled.
            if (str.equals("Type")) {
                String[] items;
                items = new String[]{"1-Var", "A+BX", "A+BX+CX^2", "A+B\uff65ln X", "Ae^BX", "A\uff65B^X", "A\uff65X^B", "A+B/X"};
                final AlertDialog.Builder alertDlg = new AlertDialog.Builder(Main.this);
                alertDlg.setTitle("Select Stat. Type");
                alertDlg.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MyDB myDB = new MyDB(getApplicationContext());
                        ContentValues cv = new ContentValues();
                        String temp_str;
                        switch (which) {
                            case 0: temp_str = "stat_x";break;
                            case 1: temp_str = "stat_1";break;
                            case 2: temp_str = "stat_2";break;
                            case 3: temp_str = "stat_ln";break;
                            case 4: temp_str = "stat_e";break;
                            case 5: temp_str = "stat_xpow";break;
                            case 6: temp_str = "stat_bpow";break;
                            case 7: temp_str = "stat_rec";break;
                            default:return;
                        }
                        if(!tab_type.equals(temp_str)){
                            if(temp_str.equals("stat_x")){
                                findViewById(R.id.stat_y).setVisibility(View.INVISIBLE);
                            }else if(tab_type.equals("stat_x")) {
                                findViewById(R.id.stat_y).setVisibility(View.VISIBLE);
                            }
                        }
                        tab_type = temp_str;
                        ActionBar.Tab tab = getActionBar().getTabAt(getActionBar().getSelectedNavigationIndex());
                        if(tab_type.equals("stat_x")){
                            tab.setText("1-Var");
                        }else if(tab_type.equals("stat_1")){
                            tab.setText("A+BX");
                        }else if(tab_type.equals("stat_2")){
                            tab.setText("A+BX+CX^2");
                        }else if(tab_type.equals("stat_ln")){
                            tab.setText("A+B・lnX");
                        }else if(tab_type.equals("stat_e")){
                            tab.setText("Ae^BX");
                        }else if(tab_type.equals("stat_xpow")){
                            tab.setText("A・B^X");
                        }else if(tab_type.equals("stat_bpow")){
                            tab.setText("A・X^B");
                        }else if(tab_type.equals("stat_rec")){
                            tab.setText("A+B/X");
                        }
                        SQLiteDatabase db = null;
                        try{
                            db  = myDB.getWritableDatabase();
                            cv.put("type", temp_str);
                            db.update("tab_table", cv, "_id = '" + id + "'", null);
                        }finally{
                            if (db != null) {
                                db.close();
                            }
                        }
                        draw_button();
                    }
                });
                alertDlg.show();
            }
            else if(str.indexOf("Add") != -1){
                // 'Add' needs a cell tagged 'editting'. A left add passes the cell's index minus
                // one and a right add ('→') its own index to stat.add.
                if (findViewById(R.id.stat).findViewWithTag("editting") == null) return;

                int cur = 0;

                Button temp_b = (Button)findViewById(R.id.stat).findViewWithTag("editting");
                cur = ((LinearLayout)temp_b.getParent()).indexOfChild(temp_b);
                cur --;

                // ＋ on the right, add outer side (+1)
                if (str.indexOf("→") != -1) {
                    cur ++;
                }

                stat.add(cur);
            }else if(str.indexOf("RM") != -1){

                // 'RM' removes the column at the edited cell's index.
                if (findViewById(R.id.stat).findViewWithTag("editting") == null) return;

                Button temp_b = (Button)findViewById(R.id.stat).findViewWithTag("editting");

                int cur = ((LinearLayout)temp_b.getParent()).indexOfChild(temp_b);

                stat.remove(cur);
            }else if(str.indexOf("est") != -1 || str.equals("P") || str.equals("Q") || str.equals("R")){
                LinearLayout ll = func(str.replace("est_", "").replace("x1", "x<small><small>L</small></small>").replace("x2", "x<small><small>S</small></small>"));
                ll.setId(R.id.stat_view);
                ll.setContentDescription(temp_str);
            }else if(str.indexOf("t") != -1){
                // Checked after 'est', which also contains 't'. Remaining keys with a 't' become a
                // function view holding a '▶t' label, which getForm skips because its second
                // character is 't'.
                LinearLayout ll = func("");
                ll.setContentDescription("t");
                ll.setId(R.id.stat_view);
                TextView tv = new TextView(Main.this);
                tv.setText("▶t");
                setting(tv, text_size);
                tv.setId(R.id.stat_view);
                ((LinearLayout)ll.findViewById(R.id.form)).addView(tv);
            }else{
                // Other keys become a plain label. 'psd' is tested before 'sd', which it contains:
                // psd_ gives σ with subscript n, sd_ gives σ with n-1; otherwise sum_ becomes Σ,
                // max, min and ave names are spelled out and underscores removed, so 'sum_x' shows
                // 'Σx'.
                TextView tv = (TextView) getLayoutInflater().inflate(R.layout.stat_view, null);
                String temp = "";
                if(str.indexOf("psd") != -1) temp = "<small><small>" + (str.replace("psd_","")) + "</small></small>σ<small><small>n</small></small>";
                else if(str.indexOf("sd") != -1) temp = "<small><small>" + (str.replace("sd_","")) + "</small></small>σ<small><small>n-1</small></small>";
                else{
                    temp = str.replace("sum_","Σ");
                    temp = temp.replace("max_x","MaxX");
                    temp = temp.replace("max_y","MaxY");
                    temp = temp.replace("min_x","MinX");
                    temp = temp.replace("min_y","MinY");
                    temp = temp.replace("ave_x","AveX");
                    temp = temp.replace("ave_y","AveY");
                    temp = temp.replace("_","");
                }
                tv.setText(Html.fromHtml(temp));
                setting(tv, text_size);
                tv.setContentDescription(str);
                EditText e = setting((EditText)getLayoutInflater().inflate(R.layout.number, null), text_size);
                e.requestFocus();
                if (child.getSelectionEnd() == child.getText().toString().length()) {
                    parent.addView(tv, child_num + 1);
                    parent.addView(e, child_num + 2);
                } else {
                    if (child.getSelectionEnd() == 0) {
                        parent.addView(tv, child_num);
                        parent.addView(e, child_num);
                    } else {
                        e.setText(child.getText().toString().substring(child.getSelectionEnd()));
                        child.setText(child.getText().toString().substring(0, child.getSelectionEnd()));
                        parent.addView(tv, child_num + 1);
                        parent.addView(e, child_num + 2);
                    }
                }
            }
        }

        /**
         * Matrix keys bypass practice's before and after. Inside a matrix the key only changes its
         * function marks; outside, the 2×2 and 3×3 keys insert at once and other keys ask for a
         * size first.
         */
        public void mat_prep(String str) {
            child = ((EditText) getCurrentFocus());
            // isIn looks for an enclosing mat layout between the focused field and
            // screen_container.
            LinearLayout temp_lay = isIn(R.id.mat, child);
            if (temp_lay != null) {
                GridLayout gl = (GridLayout) temp_lay.findViewById(R.id.form);
                int height = gl.getRowCount();
                int width = gl.getColumnCount();
                // det, inv and the 2 and 3 power marks are set only on square matrices, so a
                // non-square one keeps its marks. 'trn' works on any shape, and a key matching
                // none of the cases clears both marks.
                if(str.indexOf("det") != -1){
                    // square in guard (in case of det length)
                    if(height == width){
                        ((TextView)temp_lay.findViewById(R.id.mat_fun1)).setText("det");
                        ((TextView)temp_lay.findViewById(R.id.mat_fun2)).setText("");
                    }
                }else if(str.indexOf("trn") != -1){
                    ((TextView)temp_lay.findViewById(R.id.mat_fun1)).setText("");
                    ((TextView)temp_lay.findViewById(R.id.mat_fun2)).setText("t");
                }else if(str.indexOf("inv") != -1){
                    if(height == width) {
                        ((TextView) temp_lay.findViewById(R.id.mat_fun1)).setText("");
                        ((TextView) temp_lay.findViewById(R.id.mat_fun2)).setText("-1");
                    }
                }else if(str.indexOf("22") != -1 || str.indexOf("33") != -1 || str.indexOf("E") != -1){
                    // Size-fixed insert keys and E are refused inside a matrix; these checks come
                    // before the single '2' and '3' checks, which would also match them.
                    Toast.makeText(getApplicationContext(), getString(R.string.error_invalid), Toast.LENGTH_SHORT).show();
                }else if(str.indexOf("2") != -1){
                    if(height == width) {
                        ((TextView) temp_lay.findViewById(R.id.mat_fun1)).setText("");
                        ((TextView) temp_lay.findViewById(R.id.mat_fun2)).setText("2");
                    }
                }else if(str.indexOf("3") != -1){
                    if(height == width) {
                        ((TextView) temp_lay.findViewById(R.id.mat_fun1)).setText("");
                        ((TextView) temp_lay.findViewById(R.id.mat_fun2)).setText("3");
                    }
                }else{
                    ((TextView)temp_lay.findViewById(R.id.mat_fun1)).setText("");
                    ((TextView)temp_lay.findViewById(R.id.mat_fun2)).setText("");
                }
                // The mark changes the formula, so a shown answer no longer belongs to it.
                answer_flag = false;
                answer = null;
                ((LinearLayout) findViewById(R.id.answer_screen)).removeAllViews();
                return;
            }else {
                // The 2×2 and 3×3 keys append their size so mat can read it from the last two '_'
                // parts.
                if (str.indexOf("22") != -1) {
                    Practice temp = new Practice();
                    str += "_2_2";
                    temp.before(str);
                    temp.mat(str);
                    temp.after(str);
                    return;
                } else if (str.indexOf("33") != -1) {
                    Practice temp = new Practice();
                    str += "_3_3";
                    temp.before(str);
                    temp.mat(str);
                    temp.after(str);
                    return;
                }
            }

            LinearLayout dialog_lay = null;
            final String np_str = str;
            // Square-only operations show one picker with minimum 2 and use its value for both
            // dimensions; other keys also get a row picker at index 1. Both pickers run from 1 to
            // 5.
            final boolean sq_flag = str.indexOf("det") != -1 || str.indexOf("inv") != -1 || str.indexOf("2") != -1 || str.indexOf("3") != -1 || str.indexOf("E") != -1;
            dialog_lay = (LinearLayout) getLayoutInflater().inflate(R.layout.num_pick_dialog, null);

            AlertDialog.Builder alert = new AlertDialog.Builder(Main.this);
            alert.setTitle("Matrix");

            final NumberPicker np_one = new NumberPicker(Main.this);
            final NumberPicker np_two = new NumberPicker(Main.this);
            np_one.setMaxValue(5);
            np_one.setMinValue(1);
            np_one.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            //これで数値を直接入力できなくなる
            np_two.setMaxValue(5);
            np_two.setMinValue(1);
            np_two.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            if(!sq_flag){
                dialog_lay.addView(np_one, 1);
            }else{
                np_two.setMinValue(2);
            }
            dialog_lay.addView(np_two);
            alert.setView(dialog_lay);

            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The OK handler builds a fresh Practice, so focus and selection are read when
                    // the user confirms, not when the dialog opened.
                    Practice temp = new Practice();
                    temp.before(np_str);
                    if(!sq_flag) {
                        temp.mat(np_str + "_" + np_one.getValue() + "_" + np_two.getValue());
                    }else{
                        temp.mat(np_str + "_" + np_two.getValue() + "_" + np_two.getValue());
                    }
                    temp.after(np_str);
                }
            });
            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // nothing
                }
            });
            alert.create().show();
        }

        /**
         * The last two '_' parts give height and width, so a string ending '_2_3' makes 2 rows and
         * 3 columns. Every cell is its own LinearLayout holding one number field with '0', or '1'
         * on the diagonal when the key contains 'E'.
         */
        public void mat(String str){
            LinearLayout temp_lay = (LinearLayout)getLayoutInflater().inflate(R.layout.mat, null);
            GridLayout gl = (GridLayout)temp_lay.findViewById(R.id.form);

            String[] temp_str = str.split("_", -1);
            int height = Integer.parseInt(temp_str[temp_str.length-2]);
            int width = Integer.parseInt(temp_str[temp_str.length-1]);
            gl.setRowCount(height);
            gl.setColumnCount(width);
            for(int j=0;j<width;j++){
                for(int k=0;k<height;k++){
                    LinearLayout linLayout = new LinearLayout(getApplicationContext());
                    linLayout.setOrientation(LinearLayout.HORIZONTAL);
                    linLayout.setPadding(20,5,20,5);
                    EditText e = (EditText)getLayoutInflater().inflate(R.layout.number, null);
                    e = setting(e, e.getTextSize());
                    if(str.indexOf('E') != -1 && j == k){
                        e.setText("1");
                    }else{
                        // zero matrix
                        e.setText("0");
                    }
                    linLayout.addView(e);
                    gl.addView(linLayout);
                    linLayout.setGravity(Gravity.FILL_HORIZONTAL);
                }
            }

            // With more than three '_' parts the second part selects a mark: trn, inv, 2, 3 or
            // det.
            if(temp_str.length > 3){
                if(temp_str[1].equals("trn")){
                    ((TextView)temp_lay.findViewById(R.id.mat_fun2)).setText("t");
                }else if(temp_str[1].equals("inv")){
                    ((TextView)temp_lay.findViewById(R.id.mat_fun2)).setText("-1");
                }else if(temp_str[1].equals("2")){
                    ((TextView)temp_lay.findViewById(R.id.mat_fun2)).setText("2");
                }else if(temp_str[1].equals("3")){
                    ((TextView)temp_lay.findViewById(R.id.mat_fun2)).setText("3");
                }else if(temp_str[1].equals("det")){
                    ((TextView)temp_lay.findViewById(R.id.mat_fun1)).setText(temp_str[1]);
                }
            }

            EditText e = (EditText) getLayoutInflater().inflate(R.layout.number, null);
            e = setting(e, e.getTextSize());
            if (child.getSelectionEnd() == child.getText().toString().length()) {
                parent.addView(temp_lay, child_num + 1);
                parent.addView(e, child_num + 2);
            } else {
                if (child.getSelectionEnd() == 0) {
                    parent.addView(temp_lay, child_num);
                    parent.addView(e, child_num);
                } else {
                    e.setText(child.getText().toString().substring(child.getSelectionEnd()));
                    child.setText(child.getText().toString().substring(0, child.getSelectionEnd()));
                    parent.addView(temp_lay, child_num + 1);
                    parent.addView(e, child_num + 2);
                }
            }
        }
    }

    /**
     * Labels the 5×5 key grid for the current key set and gives each key a touch listener that
     * turns a tap or flick into a key string for practice.
     */
    public void draw_button(){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        // judge whether keyboard button is exist
        Button temp_bt1 = null;
        temp_bt1 = (Button) findViewById(R.id.keyboard0_0);
        // Returns when the keyboard fragment's buttons do not exist yet.
        if(temp_bt1 == null)return;//this button is first in table

        for(j=0;j<5;j++){
            for (i = 0; i < 5; i++) {
                String b_name = "keyboard";//for get id
                b_name += i + "_" + j;
                // Button ids are keyboard{i}_{j} and labels the string key{set}_{i}_{j}, both
                // looked up by name at run time.
                int id = getResources().getIdentifier(b_name, "id", getPackageName());
                String s_name = "key";//for get string
                s_name += keyboard + "_" + i + "_" + j;
                String str = getString(getResources().getIdentifier(s_name, "string", getPackageName()));
                Button my_button = (Button)findViewById(id);
                my_button.setAlpha(1);
                // draw flick sub buttons
                if(keyboard == 1 && i >= 0 && i <= 2 && j >= 0 && j <= 2){
                    str += "<br /><small><small><font color=\"#777777\">";
                    int temp_count = j + 1 + (2 -i)*3;
                    str += sp.getString(temp_count + "_left", "").replace("none","") + ",";
                    str += sp.getString(temp_count + "_up", "").replace("none","") + ",";
                    str += sp.getString(temp_count + "_right", "").replace("none","") + ",";
                    str += sp.getString(temp_count + "_down", "").replace("none","");
                    str += "</font></small></small>";
                    // drop the sub label when no flick key is set
                    str = str.replace("<br /><small><small><font color=\"#777777\">,,,</font></small></small>","");
                }
                my_button.setText(Html.fromHtml(str));
                // A new listener replaces any earlier one, and alpha was reset to 1 above, so a
                // redraw also restores keys that set 5 disabled.
                my_button.setOnTouchListener(new View.OnTouchListener() {

                    // key, row and col copy keyboard, i and j at creation, tying each listener to
                    // its own key; x and y hold the touch-down point and d the resolved direction.
                    int key = keyboard, row = i, col = j, x, y, d;
                    String temp_str;
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        RelativeLayout ll;
                        TextView right_t, left_t, top_t, bottom_t;
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        // flick_position true uses the fixed circle2 overlay; false uses circle,
                        // which is moved over the touched key.
                        if(sp.getBoolean("flick_position", true)){
                            ll = ((RelativeLayout) findViewById(R.id.circle2));
                            top_t = (TextView) ll.findViewById(R.id.key_top2);
                            left_t = (TextView) ll.findViewById(R.id.key_left2);
                            right_t = (TextView) ll.findViewById(R.id.key_right2);
                            bottom_t = (TextView) ll.findViewById(R.id.key_bottom2);
                        }else{
                            ll = ((RelativeLayout) findViewById(R.id.circle));
                            top_t = (TextView) ll.findViewById(R.id.key_top);
                            left_t = (TextView) ll.findViewById(R.id.key_left);
                            right_t = (TextView) ll.findViewById(R.id.key_right);
                            bottom_t = (TextView) ll.findViewById(R.id.key_bottom);
                        }

                        Button temp_bt = ((Button)findViewById(R.id.keyboard0_0));
                        button_x = temp_bt.getWidth();
                        button_y = temp_bt.getHeight();
                        String temp_skey = "key" + key + "_" + row + "_" + col;
                        // The '_b' string lists the four flick labels, separated by commas, in the
                        // order left, up, right, down.
                        String b_str = getString(getResources().getIdentifier(temp_skey + "_b", "string", getPackageName()));

                        // divide string array including flicks
                        String[] split_b_str = b_str.split("\\,",-1);

                        // using customize key
                        if(key == 1 && row >= 0 && row <= 2 && col >= 0 && col <= 2){
                            // On the custom 3×3 area the preferences replace those labels. For the
                            // moving circle, labels longer than 3 characters get one <small>
                            // wrapper and those longer than 5 get two.
                            split_b_str[0] = sp.getString(col + 1 + (2 - row) * 3 + "_left", "").replace("none","");
                            split_b_str[1] = sp.getString(col + 1 + (2 - row) * 3 + "_up", "").replace("none","");
                            split_b_str[2] = sp.getString(col + 1 + (2 - row) * 3 + "_right", "").replace("none","");
                            split_b_str[3] = sp.getString(col + 1 + (2 - row) * 3 + "_down", "").replace("none","");
                            // in case of flicking around
                            if(!sp.getBoolean("flick_position", true)){
                                if(split_b_str[0].length() > 3){
                                    if(split_b_str[0].length() > 5) split_b_str[0] = "<small>" + split_b_str[0] + "</small>";
                                    split_b_str[0] = "<small>" + split_b_str[0] + "</small>";
                                }
                                if(split_b_str[1].length() > 3){
                                    if(split_b_str[1].length() > 5) split_b_str[1] = "<small>" + split_b_str[1] + "</small>";
                                    split_b_str[1] = "<small>" + split_b_str[1] + "</small>";
                                }
                                if(split_b_str[2].length() > 3){
                                    if(split_b_str[2].length() > 5) split_b_str[2] = "<small>" + split_b_str[2] + "</small>";
                                    split_b_str[2] = "<small>" + split_b_str[2] + "</small>";
                                }
                                if(split_b_str[3].length() > 3){
                                    if(split_b_str[3].length() > 5) split_b_str[3] = "<small>" + split_b_str[3] + "</small>";
                                    split_b_str[3] = "<small>" + split_b_str[3] + "</small>";
                                }
                            }
                        }

                        switch(event.getAction()){
                            case MotionEvent.ACTION_DOWN:
                                // judge whether need to inflate circle window
                                if(!(split_b_str[2].equals("") && split_b_str[3].equals("") && split_b_str[1].equals("") && split_b_str[0].equals(""))) {

                                    // for flickable-position-move
                                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ll.getWidth(), ll.getHeight());

                                    // Reached only when at least one flick label exists; otherwise
                                    // no circle appears.
                                    ll.setVisibility(View.VISIBLE);

                                    // move near the position
                                    if(!sp.getBoolean("flick_position", true)){
                                        // Centres the circle on the key: left margin = col × width
                                        // + width / 2 − circle width / 2, so a 100 px key in
                                        // column 1 with a 300 px circle gives 100 + 50 − 150 = 0.
                                        lp.setMargins((col * button_x) + (button_x / 2) - (ll.getWidth() / 2), (row * button_y)
                                                + (button_y / 2) - (ll.getHeight() / 2), -ll.getWidth(), -ll.getHeight());
                                        ll.setLayoutParams(lp);
                                    }

                                    left_t.setText(Html.fromHtml(split_b_str[0]));
                                    top_t.setText(Html.fromHtml(split_b_str[1]));
                                    right_t.setText(Html.fromHtml(split_b_str[2]));
                                    bottom_t.setText(Html.fromHtml(split_b_str[3]));
                                }

                                x = (int)event.getX();
                                y = (int)event.getY();
                                break;
                            case MotionEvent.ACTION_UP:
                                // After hiding the circle the direction is resolved: a horizontal
                                // move longer than swipe_strength and longer than the vertical one
                                // gives 3 (right) or 1 (left); otherwise a qualifying vertical
                                // move gives 4 (down) or 2 (up); anything else is 0, a tap. With
                                // strength 50, dx −80 and dy 20 give 1.
                                ll.setVisibility(View.INVISIBLE);

                                // solve direction
                                if(Math.abs(event.getX()-x) > swipe_strength && Math.abs(event.getY()-y) < Math.abs(event.getX()-x)){
                                    if(event.getX()-x > 0){
                                        d = 3;
                                    }else{
                                        d = 1;
                                    }
                                }else if(Math.abs(event.getY()-y) > swipe_strength && Math.abs(event.getX()-x) < Math.abs(event.getY()-y)){
                                    if(event.getY()-y > 0){
                                        d = 4;
                                    }else{
                                        d = 2;
                                    }
                                }else{
                                    d = 0;
                                }
                                // The '_p' string holds the key strings for tap, left, up, right
                                // and down, indexed by d; custom keys override directions 1 to 4.
                                String p_str = getString(getResources().getIdentifier(temp_skey + "_p", "string", getPackageName()));
                                temp_str = p_str.split("\\,",-1)[d];
                                // get string from customize key
                                if(key == 1 && row >= 0 && row <= 2 && col >= 0 && col <= 2) {
                                    if(d == 1){
                                        temp_str = sp.getString(col + 1 + (2 - row) * 3 + "_left","").replace("none","");
                                    }else if(d == 2){
                                        temp_str = sp.getString(col + 1 + (2 - row) * 3 + "_up","").replace("none","");
                                    }else if(d == 3) {
                                        temp_str = sp.getString(col + 1 + (2 - row) * 3 + "_right","").replace("none", "");
                                    }else if(d == 4){
                                        temp_str = sp.getString(col + 1 + (2 - row) * 3 + "_down","").replace("none","");
                                    }
                                }
                                // Returning true consumes every event, so the button's own touch
                                // handling does not run.
                                practice(temp_str);
                                break;
                        }
                        return true;
                    }
                });
            }
        }
        // for view statistics replace
        if(tab_type.equals("stat_x") && keyboard == 5){
            // On the statistics set some keys are dimmed and lose their listener according to the
            // model: seven keys for 1-Var, two for the quadratic model and two for every other
            // model.
            Integer[] stat_x_list = {
                    R.id.keyboard0_0,R.id.keyboard0_1,R.id.keyboard0_2, R.id.keyboard0_3, R.id.keyboard1_2,
                    R.id.keyboard1_3, R.id.keyboard2_2
            };
            int stat_x_num = stat_x_list.length;
            for(int j=0;j<stat_x_num;j++){
                View temp_j_view = findViewById(stat_x_list[j]);
                temp_j_view.setAlpha(0.3f);
                temp_j_view.setOnTouchListener(null);
            }
        }else if(tab_type.equals("stat_2") && keyboard == 5){
            Integer[] stat_x_list = {
                    R.id.keyboard0_2, R.id.keyboard2_3
            };
            int stat_x_num = stat_x_list.length;
            for(int j=0;j<stat_x_num;j++){
                View temp_j_view = findViewById(stat_x_list[j]);
                temp_j_view.setAlpha(0.3f);
                temp_j_view.setOnTouchListener(null);
            }
        }else if(keyboard == 5){
            Integer[] stat_x_list = {
                    R.id.keyboard0_3, R.id.keyboard2_3
            };
            int stat_x_num = stat_x_list.length;
            for(int j=0;j<stat_x_num;j++){
                View temp_j_view = findViewById(stat_x_list[j]);
                temp_j_view.setAlpha(0.3f);
                temp_j_view.setOnTouchListener(null);
            }
        }
    }

    /**
     * Produces the readable text used for titles, history and copy lists. Plain layouts (id -1)
     * are flattened, and each structure becomes an inline expression, such as '(1)/(2)' for a
     * fraction of 1 over 2 or '√(…)' for a root. Matrices list cells with ',' in a row and ';'
     * between rows, prefixed by det or followed by ^-1, ^2, ^3 or ^t.
     */
    static public String getFormToString(LinearLayout l){
        int count = l.getChildCount();
        String str = "";
        for(int k=0;k<count;k++){
            View temp_v = l.getChildAt(k);
            if(temp_v instanceof LinearLayout){
                LinearLayout temp_ll = (LinearLayout) temp_v;

                int temp_i = temp_v.getId();

                if(temp_v.getId() == -1) {
                    str += getFormToString(temp_ll);
                }else if(temp_i == R.id.func || temp_i == R.id.stat_view) {
                    str += ((TextView)temp_ll.findViewById(R.id.fun)).getText().toString() + "(" + getFormToString((LinearLayout)temp_ll.findViewById(R.id.form)) + ")";
                }else if(temp_i == R.id.ddx) {
                    str += "d(";
                    str += getFormToString((LinearLayout)temp_ll.findViewById(R.id.form)) + ")/dx";
                    str += "(x=" + getFormToString((LinearLayout)temp_ll.findViewById(R.id.xvalue)) +")";
                }else if(temp_i == R.id.sgm) {
                    str += "Σ^(";
                    str += getFormToString((LinearLayout)temp_ll.findViewById(R.id.to)) + ")_(x=";
                    str += getFormToString((LinearLayout)temp_ll.findViewById(R.id.from)) + ")(";
                    str += getFormToString((LinearLayout)temp_ll.getChildAt(1)) + ")";
                }else if(temp_i == R.id.itg) {
                    str += "∫^(";
                    str += getFormToString((LinearLayout)temp_ll.findViewById(R.id.top)) + ")_(";
                    str += getFormToString((LinearLayout)temp_ll.findViewById(R.id.bottom)) +")(";
                    str += getFormToString((LinearLayout)temp_ll.getChildAt(1))+")dx";
                }else if(temp_i == R.id.power) {
                    // caret
                    str += "(";
                    str += getFormToString((LinearLayout)temp_ll.findViewById(R.id.form)) + ")^(";
                    str += getFormToString((LinearLayout)temp_ll.getChildAt(1).findViewById(R.id.pow)) +")";
                }else if(temp_i == R.id.sqrt) {
                    // sqrt
                    str += "√(";
                    str += getFormToString((LinearLayout)temp_ll.findViewById(R.id.form)) +")";
                }else if(temp_i == R.id.cbrt) {
                    // cbrt
                    str += "(3√)(";
                    str += getFormToString((LinearLayout)temp_ll.findViewById(R.id.form)) + ")";
                }else if(temp_i == R.id.cp) {
                    String temp_v_text = ((TextView)temp_v.findViewById(R.id.center)).getText().toString();
                    str += "(";
                    str += getFormToString((LinearLayout)temp_ll.findViewById(R.id.left)) + ")";
                    str += temp_v_text.equals("C") ? "C(" : "P(";
                    str += getFormToString((LinearLayout)temp_ll.getChildAt(2)) + ")";
                }else if(temp_i == R.id.log) {
                    str += "log_(";
                    str += getFormToString((LinearLayout)temp_ll.findViewById(R.id.base)) + ")(";
                    str += getFormToString((LinearLayout)temp_ll.getChildAt(2)) +")";
                }else if(temp_i == R.id.frac) {
                    str += "(";
                    str += getFormToString((LinearLayout)temp_ll.getChildAt(0)) + ")/(";
                    str += getFormToString((LinearLayout)temp_ll.getChildAt(2)) +")";
                }else if(temp_i == R.id.mat){
                    String fun = ((TextView)temp_ll.findViewById(R.id.mat_fun1)).getText().toString() + ((TextView)temp_ll.findViewById(R.id.mat_fun2)).getText().toString();
                    if (fun.equals("det")) {
                        str += fun;
                    }
                    str += "(";
                    GridLayout gl = (GridLayout)temp_ll.findViewById(R.id.form);
                    int height = gl.getRowCount();
                    int width = gl.getColumnCount();
                    for(int j=0;j<height;j++){
                        for(int l_j=0;l_j<width;l_j++){
                            str += getFormToString((LinearLayout)gl.getChildAt(j*width+l_j));
                            if (l_j == width - 1) {
                                if (j != height - 1) {
                                    str += ";";
                                }
                            } else {
                                str += ",";
                            }
                        }
                    }
                    str += ")";
                    if (fun.equals("-1")) {
                        str += "^-1";
                    } else if (fun.equals("2")) {
                        str += "^2";
                    } else if (fun.equals("3")) {
                        str += "^3";
                    } else if (fun.equals("t")) {
                        str += "^t";
                    }
                }else {
                    str += getFormToString((LinearLayout) temp_v);//solve recursively
                }
            }else if(temp_v instanceof EditText) {
                str += ((EditText) temp_v).getText().toString();
            }else if(temp_v instanceof TextView){
                // Labels contribute only for constants, statistics views and an '=' that is not
                // the first child.
                if(temp_v.getId() == R.id.constant){
                    str += ((TextView) temp_v).getText().toString();
                }
                if(temp_v.getId() == R.id.stat_view){
                    str += ((TextView)temp_v).getText().toString();
                }
                if(k != 0 && ((TextView)temp_v).getText().toString().equals("=")){
                    str += "=";
                }
            }
        }
        // Every 'm' in the collected text is shown as '-'.
        str = str.replace("m", "-");
        return str;
    }


    /**
     * Serializes a view tree into the string stored in the tables and read by setForm and cleanUp:
     * number fields become '<text>', structures '[name(arg,arg)]' and fractions '((num)/(den))'. A
     * field '2' before a square root of '3' gives '<2>[sqr(<3>)]'.
     */
    static public String getForm(LinearLayout l){
        int count = l.getChildCount();
        String str = "";
        for(int k=0;k<count;k++){
            View temp_v = l.getChildAt(k);
            if(temp_v instanceof LinearLayout){
                LinearLayout temp_ll = (LinearLayout) temp_v;

                int temp_i = temp_v.getId();

                if(temp_v.getId() == -1) {
                    str += getForm(temp_ll);
                }else if(temp_i == R.id.stat_view) {
                    str += "[sta(" + temp_ll.getContentDescription().toString() + ",";
                    str += getForm((LinearLayout) temp_ll.findViewById(R.id.form)) + ")]";
                }else if(temp_i == R.id.func) {
                    str += "[" + ((TextView)temp_ll.findViewById(R.id.fun)).getText().toString() + "(";
                    str += getForm((LinearLayout)temp_ll.findViewById(R.id.form)) + ")]";
                    // Applied to the whole accumulated string, so every 'Abs' collected so far
                    // becomes 'abs'.
                    str = str.replace("Abs","abs");
                }else if(temp_i == R.id.ddx) {
                    str += "[dif(";
                    str += getForm((LinearLayout)temp_ll.findViewById(R.id.form)) + ",";
                    str += getForm((LinearLayout)temp_ll.findViewById(R.id.xvalue)) +")]";
                }else if(temp_i == R.id.sgm) {
                    str += "[sgm(";
                    // Argument order differs from the readable form: sgm(summand,from,to) and
                    // itg(integrand,top,bottom), the order setForm reads back.
                    str += getForm((LinearLayout)temp_ll.getChildAt(1)) + ",";
                    str += getForm((LinearLayout)temp_ll.findViewById(R.id.from)) + ",";
                    str += getForm((LinearLayout)temp_ll.findViewById(R.id.to)) + ")]";
                }else if(temp_i == R.id.itg){
                    str += "[itg(";
                    str += getForm((LinearLayout)temp_ll.getChildAt(1).findViewById(R.id.form)) + ",";
                    str += getForm((LinearLayout)temp_ll.findViewById(R.id.top)) + ",";
                    str += getForm((LinearLayout)temp_ll.findViewById(R.id.bottom)) + ")]";
                }else if(temp_i == R.id.power) {
                    // caret
                    str += "[pow(";
                    str += getForm((LinearLayout)temp_ll.findViewById(R.id.form)) + ",";
                    str += getForm((LinearLayout)temp_ll.getChildAt(1).findViewById(R.id.pow)) +")]";
                }else if(temp_i == R.id.sqrt) {
                    // sqrt
                    str += "[sqr(";
                    str += getForm((LinearLayout)temp_ll.findViewById(R.id.form)) +")]";
                }else if(temp_i == R.id.cbrt) {
                    // cbrt
                    str += "[cbr(";
                    str += getForm((LinearLayout)temp_ll.findViewById(R.id.form)) +")]";
                }else if(temp_i == R.id.cp) {
                    String temp_v_text = ((TextView)temp_ll.getChildAt(1)).getText().toString();
                    if(temp_v_text.equals("C")) {
                        str += "[cmb(";
                        str += getForm((LinearLayout)temp_ll.getChildAt(0)) + ",";
                        str += getForm((LinearLayout)temp_ll.getChildAt(2)) + ")]";
                    }else {
                        str += "[pmt(";
                        str += getForm((LinearLayout)temp_ll.getChildAt(0)) + ",";
                        str += getForm((LinearLayout)temp_ll.getChildAt(2)) +")]";
                    }
                }else if(temp_i == R.id.log) {
                    str += "[log(";
                    str += getForm((LinearLayout)temp_ll.findViewById(R.id.base)) + ",";
                    str += getForm((LinearLayout)temp_ll.getChildAt(2)) +")]";
                }else if(temp_i == R.id.frac) {
                    str += "((";
                    str += getForm((LinearLayout)temp_ll.getChildAt(0)) + ")/(";
                    str += getForm((LinearLayout)temp_ll.getChildAt(2)) +"))";
                }else if(temp_i == R.id.mat){
                    // The mark text maps to a code: det, inv, p_2, p_3, trn or nor. Cells are read
                    // row-major as child j*width+l_j, with ':' inside a row and ';' between rows,
                    // so a 2×2 of 1, 2, 3, 4 gives '[mat(nor,<1>:<2>;<3>:<4>)]'.
                    String fun = ((TextView)temp_ll.findViewById(R.id.mat_fun1)).getText().toString() + ((TextView)temp_ll.findViewById(R.id.mat_fun2)).getText().toString();
                    str += "[mat(";
                    if (fun.equals("det")) {
                        str += "det,";
                    } else if (fun.equals("-1")) {
                        str += "inv,";
                    } else if (fun.equals("2")) {
                        str += "p_2,";
                    } else if (fun.equals("3")) {
                        str += "p_3,";
                    } else if (fun.equals("t")) {
                        str += "trn,";
                    } else {
                        str += "nor,";
                    }
                    GridLayout gl = (GridLayout)temp_ll.findViewById(R.id.form);
                    int height = gl.getRowCount();
                    int width = gl.getColumnCount();
                    for(int j=0;j<height;j++){
                        for(int l_j=0;l_j<width;l_j++){
                            str += getForm((LinearLayout)gl.getChildAt(j*width+l_j));
                            if (l_j == width - 1) {
                                if (j != height - 1) {
                                    str += ";";
                                }
                            } else {
                                str += ":";
                            }
                        }
                    }
                    str += ")]";
                }else {
                    str += getForm((LinearLayout) temp_v);//solve recursively
                }
            }else if(temp_v.getId() == R.id.number) {
                // Number fields are recognised by id before the TextView test, so answer fields
                // made non-focusable by ETtoTV still serialize as numbers.
                str += "<" + ((EditText) temp_v).getText().toString() + ">";
            }else if(temp_v instanceof TextView && !(temp_v.isFocusable())) {
                if(temp_v.getId() == R.id.constant){
                    str += "[const(" + ((TextView)temp_v).getText().toString() + ",";
                    str += temp_v.getContentDescription().toString() + ")]";
                }
                // The '▶t' label inside a t view is skipped because its second character is 't';
                // its parent layout already records the t.
                if(temp_v.getId() == R.id.stat_view && ((TextView)temp_v).getText().toString().charAt(1) != 't'){
                    str += "[sta(" + temp_v.getContentDescription().toString() + ")]";
                }
                // A non-leading '=' label becomes '<=>'.
                if(k != 0 && ((TextView)temp_v).getText().toString().equals("=")){
                    str += "<=>";
                }
            }
        }
        return str;
    }

    /**
     * Stat tabs get the model name from the static tab_type and ignore str; other tabs get the
     * first 10 characters of str plus '...', or 'new' when it is empty, so '1234567890123' gives
     * '1234567890...'. tab_type must already match the tab.
     */
    public String getTitle(String str){
        String temp_title;
        if(tab_type.indexOf("stat") != -1) {
            if (tab_type.equals("stat_x")) {
                temp_title = "1-Var";
            } else if (tab_type.equals("stat_1")) {
                temp_title = "A+BX";
            } else if (tab_type.equals("stat_2")) {
                temp_title = "A+BX+CX^2";
            } else if (tab_type.equals("stat_ln")) {
                temp_title = "A+B・lnX";
            } else if (tab_type.equals("stat_e")) {
                temp_title = "Ae^BX";
            } else if (tab_type.equals("stat_xpow")) {
                temp_title = "A・B^X";
            } else if (tab_type.equals("stat_bpow")) {
                temp_title = "A・X^B";
            } else if (tab_type.equals("stat_rec")) {
                temp_title = "A+B/X";
            } else temp_title = "";
            return temp_title;
        }else{
            // section of title
            if(str.length() > 10){
                temp_title = str.substring(0, 10) + "...";
            }else if(str.length() == 0){
                temp_title = "new";
            }else{
                temp_title = str;
            }
            return temp_title;
        }
    }

    /**
     * Listener per tab, bound to its tab_table _id; its fields cache the row as last loaded or
     * saved.
     */
    private class tabLis implements ActionBar.TabListener{
        String type = "", form = "", ans = "", x = "", y = "", temp_str;
        long id = 0;
        LinearLayout temp_lay;
        tabLis(String type, long id){
            this.type = type;
            this.id = id;
        }
        /**
         * Rebuilds the screen for this tab from its row. The row is read again on every selection,
         * so whatever onTabUnselected last saved is what appears; x and y are read only for stat
         * types.
         */
        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
            MyDB myDB = new MyDB(getApplicationContext());
            SQLiteDatabase db = null;
            try{
                db = myDB.getReadableDatabase();
                String[] cols = {"_id", "type", "form", "ans", "x", "y"};
                Cursor c = null;
                try{
                    c = db.query("tab_table", cols, "_id='" + id + "'", null, null, null, null, "1");
                    if (c.moveToFirst()) {
                        id = c.getLong(c.getColumnIndex("_id"));
                        type = c.getString(c.getColumnIndex("type"));
                        form = c.getString(c.getColumnIndex("form"));
                        ans = c.getString(c.getColumnIndex("ans"));
                        if(type.indexOf("stat") != -1) {
                            x = c.getString(c.getColumnIndex("x"));
                            y = c.getString(c.getColumnIndex("y"));
                        }
                    }
                }finally{
                    if (c != null) c.close();
                }
            }finally{
                if (db != null) {
                    db.close();
                }
            }

            temp_lay = (LinearLayout) findViewById(R.id.screen_root);
            // tab_type is set before setFormer because setForm accepts sta and mat segments only
            // when tab_type allows them.
            tab_type = type;
            setFormer(form, temp_lay, 0, 0);
            if (ans.length() > 0) {
                // A stored answer without '=' gets '<=>' prepended before it is drawn.
                if(ans.indexOf('=') == -1){
                    ans = "<=>" + ans;
                }
                setFormer(ans, (LinearLayout) findViewById(R.id.answer_screen), 0, 0);
            }
            temp_lay.getChildAt(0).requestFocus();
            // Stat tabs show the data panel with a new Stat built from x and y; the y column is
            // hidden for 1-Var.
            if(type.indexOf("stat") != -1){
                findViewById(R.id.stat).setVisibility(View.VISIBLE);
                stat = new Stat(x, y, Main.this);
                stat.setValues();

                if(type.equals("stat_x")){
                    findViewById(R.id.stat_y).setVisibility(View.INVISIBLE);
                }else{
                    findViewById(R.id.stat_y).setVisibility(View.VISIBLE);
                }
            }else{
                findViewById(R.id.stat).setVisibility(View.INVISIBLE);
            }
            Main.this.answer_flag = false;
        }

        /**
         * Saves the outgoing tab: statistics columns are cut back to their first child, screen and
         * answer are serialized, the type comes from tab_type because the Type dialog may have
         * changed it, and both screens are cleared. Only after that does tabChangeDisable stop the
         * database write.
         */
        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            temp_lay = (LinearLayout)findViewById(R.id.screen_root);
            if(type.indexOf("stat") != -1){
                LinearLayout stat_ll = (LinearLayout)findViewById(R.id.stat);
                LinearLayout stat_x_ll = (LinearLayout)stat_ll.findViewById(R.id.stat_x);
                LinearLayout stat_y_ll = (LinearLayout)stat_ll.findViewById(R.id.stat_y);
                if(stat_x_ll.getChildCount() > 1){
                    stat_x_ll.removeViews(1, stat_x_ll.getChildCount() - 1);
                    stat_y_ll.removeViews(1, stat_y_ll.getChildCount() - 1);
                }
            }
            form = getForm(temp_lay);
            ans = getForm((LinearLayout)findViewById(R.id.answer_screen));
            type = tab_type;// type may be change
            temp_str = getFormToString(temp_lay);
            temp_lay.removeAllViews();
            ((LinearLayout) findViewById(R.id.answer_screen)).removeAllViews();
            if(Main.this.tabChangeDisable){
                return;
            }
            // The tab shows the shortened title while the row's title column stores the full
            // readable string.
            tab.setText(getTitle(temp_str));
            MyDB myDB = new MyDB(getApplicationContext());
            ContentValues cv = new ContentValues();
            cv.put("type", type);
            cv.put("form", form);
            cv.put("ans", ans);
            cv.put("title", temp_str);
            SQLiteDatabase db = null;
            try{
                db = myDB.getWritableDatabase();
                db.update("tab_table", cv, "_id = '" + id + "'", null);
            }finally{
                if (db != null) {
                    db.close();
                }
            }
            // Every tab switch returns to the number keyboard.
            keyboard = 1;
            draw_button();
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            // nothing
        }
    }

    /**
     * Builds a 'pte' key from the tapped view's text with line breaks removed and sends it through
     * practice.
     */
    public void pte_click(View v) {
        practice("pte" + ((TextView) v).getText().toString().replace("\n", ""));
    }

    /**
     * findViewWithTag returns one tagged view at a time, so the loop untags and restores alpha
     * until no 'selected' view remains in screen_root; the views stay where they are.
     */
    public void unselected(){
        View v = findViewById(R.id.screen_root).findViewWithTag("selected");
        while(v != null){
            v.setAlpha(1);
            v.setTag(null);
            v = findViewById(R.id.screen_root).findViewWithTag("selected");
        }
    }

    /**
     * Merges each number field into the sibling just before it when that is also a field, scanning
     * left to right; j and count step back after each removal so a run of fields collapses into
     * one. ['1', '2', root, '3'] becomes ['12', root, '3'].
     */
    public static void combine(LinearLayout temp_lay){
        int count = temp_lay.getChildCount();
        boolean temp_flag = false;
        for(int j=0;j<count;j++){
            View v = temp_lay.getChildAt(j);
            if(v instanceof EditText){
                if (temp_flag) {
                    ((EditText)temp_lay.getChildAt(j-1)).setText(((EditText)temp_lay.getChildAt(j-1)).getText().toString() + ((EditText)temp_lay.getChildAt(j)).getText().toString());
                    temp_lay.removeViewAt(j);
                    j --;
                    count --;
                }
                temp_flag = true;
            }else{
                temp_flag = false;
            }
        }
    }

    /**
     * Sizes in raw pixels because callers pass getTextSize values, which are pixels; theme 1 turns
     * the text white.
     */
    static public TextView setting(TextView e, float size){
        e.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        if(setting_theme == 1){
            e.setTextColor(Color.WHITE);
        }
        return e;
    }

    /**
     * Also installs a tap handler: on release the cursor goes to the character nearest the tap,
     * all selections in the window are cleared, the answer display is emptied and the container
     * offset is reset shortly after. Returning true keeps the field's own touch handling from
     * running.
     */
    static public EditText setting(EditText e, float size){
        e.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        if(setting_theme == 1){
            e.setTextColor(Color.WHITE);
        }
        e.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_UP){
                EditText et_temp = (EditText) v;
                int length = et_temp.getText().toString().length();
                // Cursor index = x / width × length + 0.5, truncated and clamped to 0..length: a
                // 200 px field holding 4 characters tapped at x 120 gives 2.9, so 2.
                int div = (int) (event.getX()/v.getWidth()*length+0.5);
                v.requestFocus();
                if(et_temp.getText().toString().length() < div){
                    div = et_temp.getText().toString().length();
                }else if(div < 0){
                    div = 0;
                }
                et_temp.setSelection(div);

                final View root = v.getRootView();
                // selected to unselected
                View sel_view = root.findViewWithTag("selected");
                while(sel_view != null){
                    sel_view.setAlpha(1);
                    sel_view.setTag(null);
                    sel_view = root.findViewWithTag("selected");
                }
                // reset calculated
                LinearLayout temp_ll = (LinearLayout)root.findViewById(R.id.answer_screen);
                temp_ll.removeAllViews();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        View v = root.findViewById(R.id.screen_container);
                        v.setY(0);
                    }
                }, 1);
            }
            return true;
            }
        });
        return e;
    }

    /**
     * Walks up parents from child and returns the first ancestor with the given id, cast to
     * LinearLayout, or null on reaching screen_container or the top of the tree.
     */
    public static LinearLayout isIn(int id, View child){
        View v = (View)child.getParent();
        if (v != null) {
            if(v.getId() == id){
                return (LinearLayout)v;
            }else if(v.getId() == R.id.screen_container){
                return null;
            }else{
                return isIn(id, v);
            }
        }else{
            return null;
        }
    }

    /**
     * Posted to the UI thread because calc may call it from its worker thread.
     */
    public void error_toast(){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Main.this.getApplicationContext(), "Error: " + Calculator.error_message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Instance shortcut that passes this activity to setForm.
     */
    public void setFormer(String str, LinearLayout l, int fig, float size){
        setForm(str, l, fig, size, Main.this);
    }

    /**
     * Parses a getForm string and adds views to l starting at index fig, where -1 appends after
     * the existing children. Each segment from StringUtil.matchBrac becomes a number field, a
     * fraction, a bracket group or a named structure, built recursively at its own text size;
     * count advances after each addition so the order is kept.
     */
    static public void setForm(String str, LinearLayout l, int fig, float size, Activity a){
        // count
        if(fig == -1){
            fig = l.getChildCount();
        }

        LinearLayout temp_lay;
        LayoutInflater inflater = a.getLayoutInflater();
        String[] p_str;
        // Top-level screens always use the default number field size, whatever size was passed.
        if (l.getId() == R.id.answer_screen || l.getId() == R.id.screen_root) {
            size = ((EditText)inflater.inflate(R.layout.number, null)).getTextSize();
        }

        // count child
        int count = fig;
        p_str = StringUtil.matchBrac(str);
        for (String s : p_str) {
            temp_lay = null;
            int left_micro = 0, right_micro = 0, length = s.length();
            // top-level commas become '|'
            for (int i = 0; i < length; i++) {
                if(s.charAt(i) == '('){
                    left_micro ++;
                }else if(s.charAt(i) == ')'){
                    right_micro ++;
                }
                // A comma is replaced only when exactly one parenthesis is open, so argument
                // separators become '|' and nested commas stay: in 'pow(x,log(y,z))' only the
                // first comma changes.
                if(left_micro == right_micro + 1 && s.charAt(i) == ','){
                    s = s.substring(0, i) + "|" + s.substring(i+1);
                }
            }
            if (s.indexOf("(") != -1) {
                // A segment starting with '(' whose opening bracket does not close at the end is a
                // fraction, filled from matchBrac's first and second groups at 0.9 size; one
                // wrapped completely is a plain bracket group.
                if(s.charAt(0) == '(' && StringUtil.brac(s, 0) != s.length()-1){
                    String[] temp_str;
                    temp_str = StringUtil.matchBrac(s);
                    // create fraction
                    temp_lay = (LinearLayout) inflater.inflate(R.layout.frac, null);
                    setForm(temp_str[1], (LinearLayout) temp_lay.findViewById(R.id.denominator), 0, (float)(size * 0.9), a);
                    setForm(temp_str[0], (LinearLayout) temp_lay.findViewById(R.id.numerator), 0, (float)(size * 0.9), a);
                }else if(s.charAt(0) == '('){
                    temp_lay = (LinearLayout) inflater.inflate(R.layout.func, null);
                    setForm(s.substring(1, s.length()-1), (LinearLayout) temp_lay.findViewById(R.id.form), 0, size, a);
                }else if(s.substring(0,3).equals("sta")){
                    // Statistics and matrix segments are refused outside stat and mat tabs; the
                    // method returns there, so the rest of the string is not rebuilt.
                    if(tab_type.indexOf("sta") == -1){
                        Toast.makeText(a.getApplicationContext(), a.getText(R.string.error_invalid), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // One argument gives a plain label, as in stat; two give a function view whose
                    // content description is the raw key.
                    if(s.indexOf("|") == -1){
                        // 'arg' sta
                        TextView tv = (TextView) a.getLayoutInflater().inflate(R.layout.stat_view, null);
                        setting(tv, size);
                        String stat_name = s.substring(4, s.length() - 1);
                        tv.setContentDescription(stat_name);
                        // correspond
                        tv.setText(Html.fromHtml(stat_name.indexOf("psd") != -1 ? "<small><small>" + (stat_name.replace("psd_","")) + "</small></small>σ<small><small>n</small></small>"
                                : stat_name.indexOf("sd") != -1 ? "<small><small>" + (stat_name.replace("sd_","")) + "</small></small>σ<small><small>n-1</small></small>"
                                :stat_name.replace("sum_","Σ").replace("max_x","MaxX").replace("max_y","MaxY").replace("min_x","MinX").replace("min_y","MinY").replace("ave_x","AveX")
                                .replace("ave_y","AveY").replace("_","")));
                        temp_lay = null;
                        l.addView(tv, count);
                        count ++;
                    }else{
                        // Reassigning p_str here does not disturb the outer for-each loop, which
                        // keeps iterating over the array it started with.
                        p_str = s.substring(4, s.length() - 1).split("\\|");
                        temp_lay = (LinearLayout) inflater.inflate(R.layout.func, null);
                        setForm(p_str[1], (LinearLayout) temp_lay.findViewById(R.id.form), 0, size, a);
                        temp_lay.setId(R.id.stat_view);
                        temp_lay.setContentDescription(p_str[0]);

                        if(p_str[0].equals("t")){
                            TextView tv = new TextView(a);
                            tv.setText("▶t");
                            setting(tv, size);
                            tv.setId(R.id.stat_view);
                            ((LinearLayout)temp_lay.findViewById(R.id.form)).addView(tv);
                        }else{
                            TextView temp_TV = (TextView) temp_lay.getChildAt(0);
                            p_str[0] = p_str[0].replace("est_", "").replace("x1", "x<small><small>L</small></small>").replace("x2", "x<small><small>S</small></small>");
                            temp_TV.setText(Html.fromHtml(p_str[0]));
                            setting(temp_TV, size);
                        }
                    }
                }
                else if(s.substring(0,3).equals("mat")){
                    if(tab_type.indexOf("mat") == -1){
                        Toast.makeText(a.getApplicationContext(), a.getText(R.string.error_invalid), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String[] newStr;
                    // 'mat(' plus a three-letter code and a comma precede the cells, so the code
                    // is characters 4 to 7 and the cells start at 8. Rows split on ';' and cells
                    // on ':', each cell a padded LinearLayout rebuilt recursively; the first row
                    // sets the width.
                    newStr = s.substring(8,s.length()-1).split(";", -1);
                    temp_lay = (LinearLayout) inflater.inflate(R.layout.mat, null);
                    String fun_str = s.substring(4,7);
                    if(fun_str.equals("det")){
                        ((TextView)temp_lay.findViewById(R.id.mat_fun1)).setText("det");
                    }else if(fun_str.equals("inv")){
                        ((TextView)temp_lay.findViewById(R.id.mat_fun2)).setText("-1");
                    }else if(fun_str.equals("p_2")){
                        ((TextView)temp_lay.findViewById(R.id.mat_fun2)).setText("2");
                    }else if(fun_str.equals("p_3")){
                        ((TextView)temp_lay.findViewById(R.id.mat_fun2)).setText("3");
                    }else if(fun_str.equals("trn")){
                        ((TextView)temp_lay.findViewById(R.id.mat_fun2)).setText("t");
                    }

                    GridLayout gl = (GridLayout)temp_lay.findViewById(R.id.form);
                    int height = newStr.length;
                    int width = newStr[0].split(":", -1).length;
                    gl.setRowCount(height);
                    gl.setColumnCount(width);
                    for(int j=0;j<height;j++){
                        String[] l_str = newStr[j].split(":",-1);
                        for(int l_j=0;l_j<width;l_j++){
                            LinearLayout linLayout = new LinearLayout(a);
                            linLayout.setOrientation(LinearLayout.HORIZONTAL);
                            linLayout.setPadding(20,5,20,5);
                            setForm(l_str[l_j], linLayout, 0, size, a);
                            gl.addView(linLayout);
                        }
                    }
                }
                else if(s.substring(0,3).equals("sqr")){
                    // sqrt
                    temp_lay = (LinearLayout) inflater.inflate(R.layout.sqrt, null);
                    setting((TextView) temp_lay.getChildAt(0), size);
                    setForm(s.substring(4, s.length() - 1), (LinearLayout) temp_lay.findViewById(R.id.form), 0, size, a);
                }
                else if(s.substring(0,3).equals("cbr")){
                    // cbrt
                    temp_lay = (LinearLayout) inflater.inflate(R.layout.cbrt, null);
                    setting((TextView) temp_lay.getChildAt(0), size);
                    setForm(s.substring(4, s.length() - 1), (LinearLayout) temp_lay.findViewById(R.id.form), 0, size, a);
                }
                else if(s.substring(0,3).equals("pow")){
                    String[] temp_str = s.substring(4, s.length() - 1).split("\\|");
                    // nonbrac
                    if(l.getId() == R.id.answer_screen){
                        // In the answer display a power uses the no_brac_power layout; in the
                        // editor it uses the power layout with its dummy label at 1.5 size.
                        temp_lay = (LinearLayout) inflater.inflate(R.layout.no_brac_power, null);
                    }else {
                        // power
                        temp_lay = (LinearLayout) inflater.inflate(R.layout.power, null);
                        setting((TextView)temp_lay.findViewById(R.id.dummy), (float)(size*1.5));
                    }
                    setForm(temp_str[1], (LinearLayout) temp_lay.findViewById(R.id.pow), 0, (float)(size * 0.8), a);
                    setForm(temp_str[0], (LinearLayout) temp_lay.findViewById(R.id.form), 0, size, a);
                }
                else if(s.substring(0,3).equals("cmb")){
                    // The right operand is filled before the left; the centre letter set here
                    // decides how getForm writes it back.
                    String[] temp_str = s.substring(4, s.length() - 1).split("\\|");
                    temp_lay = (LinearLayout) inflater.inflate(R.layout.cp, null);
                    setForm(temp_str[1], (LinearLayout) temp_lay.findViewById(R.id.right), 0, (float)(size * 0.7), a);
                    setForm(temp_str[0], (LinearLayout) temp_lay.findViewById(R.id.left), 0, (float)(size * 0.7), a);
                    TextView t = (TextView)temp_lay.findViewById(R.id.center);
                    t.setText("C");
                    setting(t, size);
                }
                else if(s.substring(0,3).equals("pmt")){
                    String[] temp_str = s.substring(4, s.length() - 1).split("\\|");
                    temp_lay = (LinearLayout) inflater.inflate(R.layout.cp, null);
                    setForm(temp_str[1], (LinearLayout) temp_lay.findViewById(R.id.right), 0, (float)(size * 0.7), a);
                    setForm(temp_str[0], (LinearLayout) temp_lay.findViewById(R.id.left), 0, (float)(size * 0.7), a);
                    TextView t = (TextView)temp_lay.findViewById(R.id.center);
                    t.setText("P");
                    setting(t, size);
                    setting((TextView)temp_lay.findViewById(R.id.center), size);
                }
                else if(s.substring(0,3).equals("dif")){
                    p_str = s.substring(4, s.length() - 1).split("\\|");
                    // ddx
                    temp_lay = (LinearLayout) inflater.inflate(R.layout.ddx, null);
                    setForm(p_str[0], (LinearLayout) temp_lay.findViewById(R.id.form), 0, size, a);
                    // smaller text size
                    setForm(p_str[1], (LinearLayout) temp_lay.findViewById(R.id.xvalue), 0, (float)(size * 0.7), a);
                    // set text style
                    setting((TextView)temp_lay.findViewById(R.id.xequal), (float)(size * 0.7));
                    // smaller text size
                    setting((TextView)temp_lay.findViewById(R.id.ddx2), (float)(size * 0.9));
                    setting((TextView)temp_lay.findViewById(R.id.ddx1), (float)(size * 0.9));
                }
                else if(s.substring(0,3).equals("itg")){
                    p_str = s.substring(4, s.length() - 1).split("\\|");
                    temp_lay = (LinearLayout) inflater.inflate(R.layout.itg, null);
                    setForm(p_str[0], (LinearLayout) temp_lay.findViewById(R.id.form), 0, size, a);
                    // smaller text size
                    setForm(p_str[2], (LinearLayout) temp_lay.findViewById(R.id.bottom), 0, (float)(size * 0.5), a);
                    setForm(p_str[1], (LinearLayout) temp_lay.findViewById(R.id.top), 0, (float)(size * 0.5), a);
                    setting((TextView)temp_lay.findViewById(R.id.dummy), size);
                    setting((TextView)temp_lay.findViewById(R.id.dx), size);
                }
                else if(s.substring(0,3).equals("log")){
                    String[] temp_str = s.substring(4, s.length() - 1).split("\\|");
                    // in case of log
                    temp_lay = (LinearLayout) inflater.inflate(R.layout.log, null);
                    setForm(temp_str[1], (LinearLayout) temp_lay.findViewById(R.id.form), 0, size, a);
                    setForm(temp_str[0], (LinearLayout) temp_lay.findViewById(R.id.base), 0, (float)(size * 0.6), a);
                    setting((TextView)temp_lay.findViewById(R.id.log_text), size);
                }
                else if(s.substring(0,3).equals("sgm")){
                    p_str = s.substring(4, s.length() - 1).split("\\|");
                    temp_lay = (LinearLayout) inflater.inflate(R.layout.sgm, null);
                    setForm(p_str[0], (LinearLayout) temp_lay.findViewById(R.id.form), 0, size, a);
                    // smaller text size
                    setForm(p_str[1], (LinearLayout) temp_lay.findViewById(R.id.from), 0, (float)(size * 0.7), a);
                    setForm(p_str[2], (LinearLayout) temp_lay.findViewById(R.id.to), 0, (float)(size * 0.7), a);
                    setting((TextView)temp_lay.findViewById(R.id.xequal), (float)(size * 0.7));
                }
                else if(s.substring(0,5).equals("const")){
                    // 'const(label|value)': the value goes to the content description, and the
                    // label is shown with its second character as a small subscript unless it is
                    // AU or eV.
                    p_str = s.substring(6, s.length() - 1).split("\\|");

                    TextView tv = (TextView) a.getLayoutInflater().inflate(R.layout.const_view, null);

                    setting(tv, size);

                    // subscript the second letter except for AU and eV
                    if(!(p_str[0].equals("AU") || p_str[0].equals("eV"))){
                        if(p_str[0].length() > 1) {
                            p_str[0] = p_str[0].charAt(0) + "<sub><small><small>" + p_str[0].charAt(1) + "</small></small></sub>";
                        }
                    }
                    tv.setContentDescription(p_str[1]);
                    tv.setText(Html.fromHtml(p_str[0]));

                    temp_lay = null;
                    l.addView(tv, count);
                    count ++;
                }else{
                    // Any other name becomes a function view: the text before '(' is the label and
                    // the first bracket group is the argument.
                    temp_lay = (LinearLayout) inflater.inflate(R.layout.func, null);
                    setForm(StringUtil.matchBrac(s)[0], (LinearLayout) temp_lay.findViewById(R.id.form), 0, size, a);
                    TextView t = (TextView) temp_lay.getChildAt(0);
                    t.setText(StringUtil.match(s, "[^(]+")[0]);
                    setting(t, size);
                }
            } else {
                // Segments without a parenthesis are plain number text.
                EditText temp_e = setting((EditText)inflater.inflate(R.layout.number, null), size);
                temp_e.setText(s);
                l.addView(temp_e, count);
                count ++;
            }
            if(temp_lay != null){
                l.addView(temp_lay, count);
                count ++;
            }
        }

        // convert all editText attribute to textView
        if(l.getId() == R.id.answer_screen) {
            // Fields in the answer display are turned read-only.
            ETtoTV(l);
        }
    }

    /**
     * Makes every number field below l non-focusable, transparent and free of its touch listener,
     * descending into nested LinearLayouts and GridLayouts.
     */
    static public void ETtoTV(LinearLayout l){
        int count = l.getChildCount();
        for(int k=0;k<count;k++){
            if(l.getChildAt(k) instanceof LinearLayout){
                ETtoTV((LinearLayout)l.getChildAt(k));
            }else if(l.getChildAt(k) instanceof GridLayout){
                ETtoTV((GridLayout)l.getChildAt(k));
            }else if(l.getChildAt(k) instanceof EditText){
                EditText temp_et = (EditText) l.getChildAt(k);
                temp_et.setFocusable(false);
                temp_et.setBackgroundColor(Color.argb(0, 255, 255, 255));
                temp_et.setOnTouchListener(null);
            }
        }
    }

    /**
     * GridLayout counterpart of the overload above, reached through matrix grids.
     */
    static public void ETtoTV(GridLayout l){
        int count = l.getChildCount();
        for(int k=0;k<count;k++){
            if(l.getChildAt(k) instanceof LinearLayout){
                ETtoTV((LinearLayout)l.getChildAt(k));
            }else if(l.getChildAt(k) instanceof GridLayout){
                ETtoTV((GridLayout)l.getChildAt(k));
            }else if(l.getChildAt(k) instanceof EditText){
                EditText temp_et = (EditText) l.getChildAt(k);
                temp_et.setFocusable(false);
                temp_et.setBackgroundColor(Color.argb(0, 255, 255, 255));
                temp_et.setOnTouchListener(null);
            }
        }
    }

    /**
     * Turns getForm text into Calculator input: constants and numbers are rewritten, variables
     * bracketed, functions renamed to three-letter codes, all brackets dropped, and '*' inserted
     * for implicit multiplication. Returns an empty string when an error was already recorded.
     */
    public String cleanUp(String str) {
        if(Calculator.error_flag){// nothing to calculate after an error
            return "";
        }else{
            // Each const(label,value) becomes '*' plus the value, with '*10' written as 'E' and
            // '-' as 'm'.
            Matcher reg = Pattern.compile("const\\([^\\(]+?\\)").matcher(str);
            while (reg.find()) {
                String temp2_str = reg.group();
                str = str.replace(temp2_str, "*" + (temp2_str.substring(temp2_str.indexOf(",") + 1, temp2_str.length() - 1)).replace("*10","E").replace("-", "m"));
            }
            // direct to decimal
            String[] temp_strs = StringUtil.match(str, "<.*?>");
            // Inside every <...> field, runs of digits and dots become '[' +
            // Calculator.toRFrac(value) + ']', the letters A–F, x, M, r and n become '[letter]',
            // and other characters stay. '<2x>' becomes '<[R][x]>', where R is toRFrac(2.0).
            int length = temp_strs.length;
            String temp_str = str;
            for(int j=0;j<length;j++){
                String temp_num = temp_strs[j].substring(1, temp_strs[j].length()-1);
                String temp_result = "";
                while(!temp_num.equals("")){
                    String[] matcher = StringUtil.match(temp_num, "^[\\d\\.]+");// only decimal
                    if(matcher.length!=0){
                        temp_result += "[" + Calculator.toRFrac(Double.valueOf(matcher[0])) + "]";
                        if(temp_num.length() > matcher[0].length()){
                            temp_num = temp_num.substring(matcher[0].length());
                        }else{
                            break;
                        }
                    }else{
                        char temp_char = temp_num.charAt(0);
                        if(temp_char == 'A' || temp_char == 'B' || temp_char == 'C' || temp_char == 'D' || temp_char == 'E' || temp_char == 'F' || temp_char == 'x' || temp_char == 'M' || temp_char == 'r' || temp_char == 'n'){
                            temp_result += "[" + temp_char + "]";
                        }else{
                            temp_result += temp_char;
                        }
                        if(temp_num.length() != 1){
                            temp_num = temp_num.substring(1);
                        }else{
                            break;
                        }
                    }
                }
                temp_str = temp_str.replace(temp_strs[j], "<" + temp_result + ">");
            }
            // stat search
            if(tab_type.indexOf("stat") != -1){
                // On stat tabs n, r, A, B and C become statistics references; the quadratic model
                // uses A2, B2 and C2, other models except 1-Var use A1 and B1.
                temp_str = temp_str.replace("[n]","[sta(n)]");
                if(tab_type.equals("stat_2")){
                    temp_str = temp_str.replace("[r]","[sta(r)]").replace("[A]","[sta(A2)]").replace("[B]","[sta(B2)]").replace("[C]","[sta(C2)]");
                }else if(tab_type.equals("stat_x")){
                    // nothing
                }else{
                    temp_str = temp_str.replace("[r]","[sta(r)]").replace("[A]","[sta(A1)]").replace("[B]","[sta(B1)]");
                }
            }
            // Inside each field a '*' goes before variables and statistics references, so
            // '<[R][x]>' becomes '<[R]*[x]>'.
            Matcher mt = Pattern.compile("<.*?>").matcher(temp_str);
            while (mt.find()) {
                String temp2_str = mt.group();
                temp_str = temp_str.replace(temp2_str, temp2_str.replace("[x]", "*[x]").replace("[A]", "*[A]").replace("[B]", "*[B]").replace("[C]", "*[C]").replace("[D]", "*[D]").replace("[E]", "*[E]").replace("[F]", "*[F]").replace("[M]", "*[M]").replace("[sta", "*[sta"));
            }
            // alphabet
            Matcher alp_reg = Pattern.compile("<.*?>").matcher(temp_str);
            while (alp_reg.find()) {
                String temp2_str = alp_reg.group();
                // Inside fields 'e', and on the next line π anywhere, become multiplications by
                // fixed constants in Calculator's encoded number text.
                temp_str = temp_str.replace(temp2_str, temp2_str.replace("e", "*[1o1e1]"));
            }
            // Longer names are replaced before the shorter ones they contain, so 'arcsinh' becomes
            // 'ash' rather than being split by the 'arcsin' or 'sinh' rules.
            temp_str = temp_str.replace("π", "*[1o1p1]").replace("arcsinh", "ash").replace("arccosh", "ach").replace("arctanh", "ath").replace("arcsin", "asi").replace("arccos", "aco");
            temp_str = temp_str.replace("arctan", "ata").replace("sinh", "sih").replace("cosh", "coh").replace("tanh", "tah").replace("cosec", "csc").replace("ln", "ln_");
            // replace operator
            temp_str = temp_str.replace("÷", "/").replace("*-", "*m").replace("/-", "/m").replace("+-", "-").replace("--", "+");
            // delete all character later
            temp_str = temp_str.replace("[A]", "AA").replace("[B]", "BB").replace("[C]", "CC").replace("[D]", "DD").replace("[E]", "EE").replace("[F]", "FF").replace("[M]", "MM");
            // Variable brackets were turned into doubled letters just above so they survive this
            // strip, and the next line restores them.
            temp_str = temp_str.replace("[","").replace("]","").replace("<","").replace(">","");
            temp_str = temp_str.replace("AA","[A]").replace("BB","[B]").replace("CC","[C]").replace("DD","[D]").replace("EE","[E]").replace("FF","[F]").replace("MM","[M]");

            String[] func_symbol = {"sta", "sqr", "cbr", "pow", "log", "ln_", "abs", "lim", "dif", "itg", "sin", "cos", "tan", "asi", "aco", "ata", "sih", "coh", "tah", "ash", "ach", "ath", "csc", "cot", "sec", "sgm", "pmt", "cmb", "mat"};
            // Implicit multiplication: every '(' gets a '*' before it, then 'sin*(' style results
            // become '*sin(' so the star sits before the function name. '<[R2]>[sin(<[R3]>)]'
            // strips to 'R2sin(R3)', gains '*(' to become 'R2sin*(R3)', turns into 'R2*sin(R3)',
            // gains ')*' and finally loses the trailing star.
            temp_str = temp_str.replace("(","*(");
            for(String func : func_symbol){
                temp_str = temp_str.replace(func+"*","*"+func);
            }
            // Removes stars that ended up doubled or right after an operator, opening bracket or
            // separator.
            temp_str = temp_str.replace("**","*").replace("-*","-").replace("+*","+").replace("/*","/").replace("(*","(").replace("[*","[").replace(",*",",").replace(":*",":").replace(";*",";");
            // Drops a leading star, adds one after each ')' so a following group multiplies, and
            // removes it again before separators.
            temp_str = temp_str.replaceAll("^\\*","").replace("=*","=").replace(")",")*").replace("*,",",").replace("*:", ":").replace("*;",";");
            temp_str = temp_str.replace("*]","]").replace("*)",")").replace("*+","+").replace("*-", "-").replace("**","*").replace("*/","/");
            // A star left at the very end or before '=' is removed.
            temp_str = temp_str.replaceFirst("\\*$","");
            temp_str = temp_str.replace("*=","=");
            return temp_str;
        }
    }
}
