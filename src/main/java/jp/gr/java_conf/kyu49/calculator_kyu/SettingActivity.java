/*
 * Settings screen built from the R.xml.setting_activity layout. Each summary keeps its first line
 * for the current entry or text and its remaining lines for the description. That first line is
 * written once in onCreate, then again by a change listener that is active only between onResume
 * and onPause. Each key_N screen also carries a combined summary of its four direction choices,
 * which is rewritten piece by piece when one direction changes. Three reset entries ask for
 * confirmation, then clear or reset rows in the SQLite tables reached through MyDB.
 */
package jp.gr.java_conf.kyu49.calculator_kyu;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.widget.BaseAdapter;

public class SettingActivity extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setting_activity);
		//アクションバーに戻る、ボタンを表とボタンの左に矢印を表示
		ActionBar actionBar=this.getActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		//summaryに現在の設定を表示
		ListPreference pref;
		EditTextPreference	edtxt_pref;
		
		pref=(ListPreference)findPreference("angle");
		// "^.*?\\n" removes only the first line, because '.' does not match a newline, so the old
		// value is replaced and the description below stays. If the summary has no newline,
		// nothing is removed and the whole old text becomes the second line.
		pref.setSummary(pref.getEntry()+"\n"+pref.getSummary().toString().replaceAll("^.*?\\n",""));
		
		edtxt_pref=(EditTextPreference)findPreference("newton");
		// An EditTextPreference shows its stored text in place of a list entry.
		edtxt_pref.setSummary(edtxt_pref.getText()+"\n"+edtxt_pref.getSummary().toString().replaceAll("^.*?\\n",""));

		pref=(ListPreference)findPreference("rounding");
		pref.setSummary(pref.getEntry()+"\n"+pref.getSummary().toString().replaceAll("^.*?\\n",""));
		
		pref=(ListPreference)findPreference("sig_fig");
		pref.setSummary(pref.getEntry()+"\n"+pref.getSummary().toString().replaceAll("^.*?\\n",""));

		edtxt_pref=(EditTextPreference)findPreference("swipe_strength");
		edtxt_pref.setSummary(edtxt_pref.getText()+"\n"+edtxt_pref.getSummary().toString().replaceAll("^.*?\\n",""));

		pref=(ListPreference)findPreference("ad");
		pref.setSummary(pref.getEntry()+"\n"+pref.getSummary().toString().replaceAll("^.*?\\n",""));

		String key_string="";
		// Keys 1 to 9; a missing direction or screen is skipped, so key_string lists only the
		// directions that exist.
		for(int i=1;i<=9;i++){
			key_string="";
			pref=(ListPreference)findPreference(i+"_left");
			if(pref!=null){
				pref.setSummary(pref.getEntry()+"\n"+pref.getSummary().toString().replaceAll("^.*?\\n",""));
				// Segments read "←:entry,", "↑:entry," and "→:entry,", with a final "↓:entry" that
				// has no comma; the listener's regexes depend on this layout.
				key_string+="←:"+pref.getEntry()+",";
			}
			pref=(ListPreference)findPreference(i+"_up");
			if(pref!=null){
				pref.setSummary(pref.getEntry()+"\n"+pref.getSummary().toString().replaceAll("^.*?\\n",""));
				key_string+="↑:"+pref.getEntry()+",";
			}
			pref=(ListPreference)findPreference(i+"_right");
			if(pref!=null){
				pref.setSummary(pref.getEntry()+"\n"+pref.getSummary().toString().replaceAll("^.*?\\n",""));
				key_string+="→:"+pref.getEntry()+",";
			}
			pref=(ListPreference)findPreference(i+"_down");
			if(pref!=null){
				pref.setSummary(pref.getEntry()+"\n"+pref.getSummary().toString().replaceAll("^.*?\\n",""));
				key_string+="↓:"+pref.getEntry();
			}
			PreferenceScreen p_scrn=(PreferenceScreen)findPreference("key_"+i);
			if(p_scrn!=null){
				p_scrn.setSummary(key_string);
			}
		}

		// Each reset entry asks first, and Cancel does nothing.
		findPreference("format_copy").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				AlertDialog.Builder builder=new AlertDialog.Builder(SettingActivity.this);
				builder.setTitle(R.string.setting_certification);
				builder.setPositiveButton("OK",new AlertDialog.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						// A new MyDB helper each time; the database is closed right after its
						// single statement.
						MyDB myDb=new MyDB(getApplicationContext());
						SQLiteDatabase db=myDb.getWritableDatabase();
						// Deletes every copy_table row except the one with _id 1.
						db.delete("copy_table","_id!=1", null);
						db.close();
					}
				});
				builder.setNegativeButton("Cancel", new AlertDialog.OnClickListener(){
				    public void onClick(DialogInterface dialog, int which){}//nothing
				});
				builder.show();
				// Returning false leaves the click unconsumed, so the default preference handling
				// still runs.
				return false;
			}
		});
		findPreference("format_hist").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				AlertDialog.Builder builder=new AlertDialog.Builder(SettingActivity.this);
				builder.setTitle(R.string.setting_certification);
				builder.setPositiveButton("OK",new AlertDialog.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						MyDB myDb=new MyDB(getApplicationContext());
						SQLiteDatabase db=myDb.getWritableDatabase();
						// A null where clause deletes every history row.
						db.delete("hist_table",null,null);
						db.close();
					}
				});
				builder.setNegativeButton("Cancel", new AlertDialog.OnClickListener(){
				    public void onClick(DialogInterface dialog, int which){}//nothing
				});
				builder.show();
				return false;
			}
		});
		findPreference("format_variable").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				AlertDialog.Builder builder=new AlertDialog.Builder(SettingActivity.this);
				builder.setTitle(R.string.setting_certification);
				builder.setPositiveButton("OK",new AlertDialog.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						MyDB myDb=new MyDB(getApplicationContext());
						SQLiteDatabase db=myDb.getWritableDatabase();
						ContentValues values=new ContentValues();
						// "0o1" is the Number text form of zero, and the null where clause applies
						// it to every stored variable.
						values.put("value", "0o1");
						db.update("variable_table",values,null,null);
						db.close();
					}
				});
				builder.setNegativeButton("Cancel", new AlertDialog.OnClickListener(){
				    public void onClick(DialogInterface dialog, int which){}//nothing
				});
				builder.show();
				return false;
			}
		});
	}

	/**
	 * Refreshes the summary of the preference whose key changed; keys not tested here are ignored.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener onPreferenceChangeListener=new SharedPreferences.OnSharedPreferenceChangeListener(){
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			if(key.equals("swipe_strength")){
				EditTextPreference edp=(EditTextPreference)findPreference(key);
				edp.setSummary(edp.getText()+"\n"+edp.getSummary().toString().replaceAll("^.*?\\n",""));
			}else if(key.equals("newton")){
				EditTextPreference edp=(EditTextPreference)findPreference(key);
				edp.setSummary(edp.getText()+"\n"+edp.getSummary().toString().replaceAll("^.*?\\n",""));
			}else if(key.equals("rounding")){
				ListPreference p=(ListPreference)findPreference(key);
				p.setSummary(p.getEntry()+"\n"+p.getSummary().toString().replaceAll("^.*?\\n",""));
			}else if(key.equals("sig_fig")){
				ListPreference p=(ListPreference)findPreference(key);
				p.setSummary(p.getEntry()+"\n"+p.getSummary().toString().replaceAll("^.*?\\n",""));
			}else if(key.equals("angle")){
				ListPreference p=(ListPreference)findPreference(key);
				p.setSummary(p.getEntry()+"\n"+p.getSummary().toString().replaceAll("^.*?\\n",""));
			}else if(key.equals("ad")){
				ListPreference p=(ListPreference)findPreference(key);
				p.setSummary(p.getEntry()+"\n"+p.getSummary().toString().replaceAll("^.*?\\n",""));
			}else if(key.indexOf("_up")!=-1||key.indexOf("_down")!=-1||key.indexOf("_right")!=-1||key.indexOf("_left")!=-1){
				ListPreference p=(ListPreference)findPreference(key);
				p.setSummary(p.getEntry()+"\n"+p.getSummary().toString().replaceAll("^.*?\\n",""));
				// charAt(0) is the key number, which works because keys run only from 1 to 9.
				PreferenceScreen p_screen=(PreferenceScreen)findPreference("key_"+key.charAt(0));
				if(key.indexOf("_left")!=-1){
					// The non-greedy "←.*?\\," replaces only the left segment, up to and including
					// its comma.
					p_screen.setSummary(p_screen.getSummary().toString().replaceAll("←.*?\\,","←:"+p.getEntry()+","));
				}else if(key.indexOf("_up")!=-1){
					p_screen.setSummary(p_screen.getSummary().toString().replaceAll("↑.*?\\,","↑:"+p.getEntry()+","));
				}else if(key.indexOf("_right")!=-1){
					p_screen.setSummary(p_screen.getSummary().toString().replaceAll("→.*?\\,","→:"+p.getEntry()+","));
				}else if(key.indexOf("_down")!=-1){
					// The down segment comes last and has no comma, so it is matched to the end.
					p_screen.setSummary(p_screen.getSummary().toString().replaceAll("↓.*","↓:"+p.getEntry()));
				}
				((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// The listener is added here and removed in onPause, so it fires only while the screen is
		// visible.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(onPreferenceChangeListener);
	}

	@Override
	public void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(onPreferenceChangeListener);
	}

	//戻るボタンを押すと戻る
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home arrow triggers an action, yet true is returned for every item.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}
}
