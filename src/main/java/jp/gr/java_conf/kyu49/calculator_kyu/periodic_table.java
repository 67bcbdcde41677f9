/*
 * Inflates the periodic table layout, and on each start re-parses the explanation view's text as
 * HTML so its markup is rendered.
 */
package jp.gr.java_conf.kyu49.calculator_kyu;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

//周期表フラグメント
public class periodic_table extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.periodic_table, container, false);
	}

	//LifeCycleメソッド・・・View生成後
	@Override
	public void onStart() {
		super.onStart();
		//View生成後に処理がされるようにする
		TextView explain = (TextView) getActivity().findViewById(R.id.pte_explain);
		// The view is found through the activity, so it must already be attached when onStart
		// runs.
		explain.setText(Html.fromHtml(explain.getText().toString()));
	}
}
