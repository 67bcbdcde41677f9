/*
 * Inflates the keyboard layout and, on each start, calls the host activity's draw_button, so the
 * host must be Main or the cast throws.
 */
package jp.gr.java_conf.kyu49.calculator_kyu;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

//数値・記号・その他入力 java
public class keyboard extends Fragment{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.keyboard, container, false);
	}
	//View生成後に呼ばれる
	@Override
	public void onStart() {
		super.onStart();
		//Viewに対して処理を行う
		((Main)getActivity()).draw_button();
	}
}
