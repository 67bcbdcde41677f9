/*
 * Text helpers used in parsing: regex matching, bracket extraction and matching, repetition and
 * in-place replacement.
 */
package jp.gr.java_conf.kyu49.calculator_kyu;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil{
	/**
	 * Returns every non-overlapping match of the regex str in text, in order; the array is empty
	 * when nothing matches.
	 */
	public static String[] match(String text, String str){
		List<String> list=new ArrayList<String>();
		//文字列をパターンにマッチさせ、マッチした部分文字列を取得
		Pattern pattern=Pattern.compile(str); //正規表現
		for(Matcher matcher=pattern.matcher(text);matcher.find();){
			list.add(matcher.group(0));
		}
		return list.toArray(new String[list.size()]);
	}
	/**
	 * Returns the contents of each outermost group opened by <, [, ( or { and closed by any
	 * closing bracket at the same depth, so "<1>[2(3)]" gives "1" and "2(3)". An unclosed group
	 * ends the scan.
	 */
	public static String[] matchBrac(String str){
		List<String> list=new ArrayList<String>();
		int str_len=str.length();
			int j = 0;
			for(int i=0;i<str_len;i++){
			if(str.charAt(i)=='<' || str.charAt(i)=='[' || str.charAt(i)=='(' || str.charAt(i)=='{'){
				int j2=str_len;
				char te=str.charAt(i);
				if(te=='<'){te='>';}
				if(te=='['){te=']';}

				j=i+1;
				short s=1;
				short m=0;
				//対応する閉じ括弧までの中身を取り出す
				for(;j<str_len;j++){
					if((str.charAt(j)=='<' || str.charAt(j)=='[' || str.charAt(j)=='(' || str.charAt(j)=='{')){
						s++;
					}
					if((str.charAt(j)=='>' || str.charAt(j)==']' || str.charAt(j)==')' || str.charAt(j)=='}')){
						m++;
						if(s==m){
							j2=j;
							list.add(str.substring(i+1,j2));
							break;
						}
					}
				}
				i=j2;
			}
		}
		return list.toArray(new String[list.size()]);
	}

	/**
	 * Index of the ')' that closes the first '(' at or after table; a ')' before any '(' is
	 * ignored, and -1 means no closing ')' was found. For example, brac("a(b(c))",0) returns 6.
	 */
	public static int brac(String text,int table){
		int s_brac=0;
		int m_brac=0;
		for(;table<text.length();table++){
			if(text.charAt(table)=='('){
				s_brac++;
			}else if(text.charAt(table)==')'&&s_brac!=0){
				m_brac++;
			}
			if(s_brac==m_brac&&s_brac!=0){
				return table;
			}
		}
		return -1;
	}

	/**
	 * Returns str repeated i times; i of zero or less gives "".
	 */
	public static String mul(String str,long i){
		String ans="";
		for(int j=0;j<i;j++){
			ans+=str;
		}
		return ans;
	}

	/**
	 * Replaces every occurrence in place and returns the same builder. The search resumes after
	 * the inserted text, so a replacement that contains before is not scanned again.
	 */
	public static StringBuilder replace(StringBuilder text,String before,String then){
		int n=before.length();
		int m=then.length();
		int table=0;
		for(;;){
			if(text.indexOf(before,table)==-1){
				break;
			}
			table=text.indexOf(before,table);
			text.replace(table, table+n,then);
			table+=m;
		}
		return text;
	}
}
