/*
 * Each method takes its matrix operands as strings and returns an empty string whatever the input;
 * the constructor only stores the Activity.
 */
package jp.gr.java_conf.kyu49.calculator_kyu;

import android.app.Activity;

public class Matrix {

	Activity act;
	
	/**
	 * Package-private, so instances can only be created from this package.
	 */
	Matrix(Activity a){
		act = a;
	}
	
	public String plus(String ma, String mb){
		return "";
	}
	
	public String minus(String ma, String mb){
		return "";
	}
	
	public String mul(String m1, String m2){
		return "";
	}
	
	public String trn(String matrix){
		return "";
	}
	
	public String sca(String scalar,String matrix){
		return "";
	}
	
	public String p_2(String matrix){
		return "";
	}
	
	public String p_3(String matrix){
		return "";
	}
	
	public String det(String matrix){
		return "";
	}
	
	public String inv(String matrix){
		return "";
	}
	
}
