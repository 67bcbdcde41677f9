/*
 * Shows the list from the cons string resource, rendered as HTML, and a tap inserts the chosen
 * entry into the focused row as a label view followed by a new empty input field. The label text
 * is the part before the first colon, with its tail set in subscript, and its content description
 * is the text after the first newline up to a '['.
 */
package jp.gr.java_conf.kyu49.calculator_kyu;

import android.app.ListFragment;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class list_view extends ListFragment {
	@Override
	// Activityのメソッドが終わってからフラグメントのメソッドを呼び出す
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// "<apt>" becomes an apostrophe before splitting on commas, so entries cannot contain
		// literal commas.
		final String[] arr = getString(R.string.cons).replace("<apt>","'").split("\\,"); // リソースから文字列配列を取得
		setListAdapter(new ArrayAdapter<CharSequence>(getActivity(), R.layout.list_view_item, arr) {
			@Override
			public CharSequence getItem(int i) {
				// Each item is parsed as HTML on every getItem call.
				return Html.fromHtml(arr[i]);
			}
		});
	}
	// リスト項目をクリックしたときの処理
	@Override
	public void onListItemClick (ListView l, View view, int position, long id){
		super.onListItemClick(l, view, position, id);
		EditText in = (EditText) getActivity().getCurrentFocus();
		LinearLayout body = (LinearLayout) in.getParent();
		int posi=body.indexOfChild(in);
		EditText formula=(EditText)getActivity().getLayoutInflater().inflate(R.layout.number, null);//setContentView()の代わり
		Main.setting(formula,in.getTextSize());
		formula.requestFocus();
		//View
		TextView const_view=(TextView)getActivity().getLayoutInflater().inflate(R.layout.const_view, null);
		Main.setting(const_view,in.getTextSize());
		//contentDescription
		String ann=((TextView) view).getText().toString();
		String key=StringUtil.match(ann,"^[^:]+")[0];
		String des=StringUtil.match(ann,"\\n[^\\[]+")[0].substring(1);
		// AU and eV are kept as plain text; every other key has its first character normal and the
		// rest in subscript.
		if(key.equals("AU")|| key.equals("eV"))key=""+key;
		else key=""+key.substring(0,1)+"<sub><small><small>"+key.substring(1)+"</small></small></sub>";

		const_view.setContentDescription(des);
		const_view.setText(Html.fromHtml(key));
		if(in.getSelectionEnd()==in.getText().toString().length()){
			body.addView(const_view,posi+1);
			body.addView(formula,posi+2);
		}
		else if(in.getSelectionEnd()==0){
			// Both views are added at posi, so the field ends before the label, which ends before
			// in; e.g. in at 0 gives field 0, label 1, in 2.
			body.addView(const_view,posi);
			body.addView(formula,posi);
		}
		else{
			// The tail is read before in is truncated to the text before the cursor.
			formula.setText(in.getText().toString().substring(in.getSelectionEnd()));//カーソルより後を移動
			in.setText(in.getText().toString().substring(0,in.getSelectionEnd()));
			body.addView(const_view,posi+1);
			body.addView(formula,posi+2);
		}
		getFragmentManager().popBackStack();
	}
}
