/*
 * Lists up to 100 recent answers from hist_table and, when one is tapped, inserts its stored value
 * into the focused formula row at the cursor. The list shows the ans_v column; getCopy then looks
 * the tapped text up again to fetch the ans column. After the insert, Main.combine runs over the
 * row and the fragment pops itself off the back stack.
 */
package jp.gr.java_conf.kyu49.calculator_kyu;

import android.app.ListFragment;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ans_list extends ListFragment {
	@Override
	// Activityのメソッドが終わってからフラグメントのメソッドを呼び出す
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		String[] results = getResults();
		setListAdapter(new ArrayAdapter<String>(getActivity(),R.layout.list_view_item,results));
	}
	public void onListItemClick (ListView l, View view, int position, long id){
		super.onListItemClick(l, view, position, id);
		// The focused view must be an EditText whose parent is a LinearLayout, or these casts
		// throw; posi is its index in that row.
		EditText in = (EditText)getActivity().getCurrentFocus();
		LinearLayout body = (LinearLayout)in.getParent();
		int posi=body.indexOfChild(in);
		String ansStr=getCopy(((TextView)view).getText().toString());
		EditText formula=(EditText)getActivity().getLayoutInflater().inflate(R.layout.number, null);//setContentView()の代わり
		formula=Main.setting(formula,formula.getTextSize());
		// Cursor at end: an empty field is added after in, and setForm gets that same index, e.g.
		// in at 2 gives index 3.
		if(in.getSelectionEnd()==in.getText().toString().length()){
			body.addView(formula,++posi);
			Main.setForm(ansStr,body,posi,in.getTextSize(),getActivity());//テキストを挿入
		}
		else if(in.getSelectionEnd()==0){
			// Cursor at start: setForm runs at in's index first, and the empty field is then
			// inserted at that index.
			Main.setForm(ansStr,body,posi,in.getTextSize(),getActivity());//テキストを挿入
			body.addView(formula,posi);
		}
		else{
			// Middle split, e.g. "12+34" with the cursor at 3: the new field gets "34" and in
			// keeps "12+".
			formula.setText(in.getText().toString().substring(in.getSelectionEnd()));//カーソルより後を移動
			in.setText(in.getText().toString().substring(0,in.getSelectionEnd()));//カーソルより前を分ける
			body.addView(formula,++posi);
			Main.setForm(ansStr,body,posi,in.getTextSize(),getActivity());//テキストを挿入
		}
		Main.combine(body);
		getFragmentManager().popBackStack();
	}
	//DBからFormulaを取得し、配列にする
	private String[] getResults(){
		SQLiteDatabase db = new MyDB(getActivity()).getReadableDatabase();
		List<String>results=new ArrayList<String>();
		String view="";
		//100件まで
		Cursor mCursor=db.query("hist_table",new String[]{"_id","ans","ans_v"},"ans!='<>'",null, null, null, "_id desc", "100");
		if(mCursor.moveToFirst()) {
			do {
				view=mCursor.getString(mCursor.getColumnIndex("ans_v"));
				results.add(view);
			}while(mCursor.moveToNext());
		}
		mCursor.close();
		db.close();
		return results.toArray(new String[results.size()]);
	}
	//念のためviewではなくcopyを取得する
	private String getCopy(String str){
		SQLiteDatabase db = new MyDB(getActivity()).getReadableDatabase();
		String copy=null;
		// Returns null when no ans_v matches; with duplicate texts, LIMIT 1 keeps only one row.
		Cursor mCursor=db.query("hist_table",new String[]{"_id","ans","ans_v"},"ans_v=?",new String[]{str}, null, null, null, "1");
		if(mCursor.moveToFirst()) copy=mCursor.getString(mCursor.getColumnIndex("ans"));
		mCursor.close();
		db.close();
		return copy;
	}
}
