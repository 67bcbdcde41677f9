/*
 * Inflates the layout for formula input and result display; it is built on the support library
 * Fragment class.
 */
package jp.gr.java_conf.kyu49.calculator_kyu;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

//数式入力・結果表示画面 java
public class screen extends Fragment{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.screen, container, false);
	}
}
