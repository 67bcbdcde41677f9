/*
 * Holds one calculator value as (n/d)·π^p·e^e·√r·10^E, or as a decimal string num times 10^E once
 * the fraction form is dropped. It converts that value to and from a compact text form such as
 * "1o2p1r3", where 'o' separates numerator from denominator and 'm' stands for minus. put parses
 * the text, and fix reduces the fields and may switch them to decimal form. toStr runs fix and
 * writes the text back, while toFView and toEView build the angle-bracket markup used for display.
 * Most methods return at once while Calculator.error_flag is set.
 */
package jp.gr.java_conf.kyu49.calculator_kyu;

public class Number {
	//data
	long n;//numerator　　分子
	long d;//denominator　分母
	long p;//円周率の指数
	long e;//ネイピア数の指数
	long r;//平方根　ルート
	long E;//10の指数
	String num;//分数で表せないときの小数表記
		  /**
		   * Tail of the normalized text from the first p, e, r or E to the end, or from E onward
		   * in decimal form; empty when there is none.
		   */
		  String all;
	String per;//p,e,rの部分
	boolean fracable;//分数で表せるか
	public int eng_counter=0;
	String str;//正規化した文字列

	Number(String str) {
		put(str);
	}

	/**
	 * Zero; toStr on these fields yields "0o1".
	 */
	Number() {
		n = 0;
		d = 1;
		p = 0;
		e = 0;
		r = 1;
		E = 0;
		num = "0";
		all = "0o1p0e0r1E0";
		per = "p0e0r1E0";
		fracable=true;
		str=toStr();
	}

	void put(String str) {
		if (Calculator.error_flag) {
			return;
		}
		// More than one 'o' or 'E', or any "NaN", raises the calculator error and leaves every
		// field unchanged.
		if (str.indexOf("o") != str.lastIndexOf("o") || str.indexOf("E") != str.lastIndexOf("E") || str.indexOf("NaN")!=-1) {
			Calculator.error("式が不正");
			return;
		}
		str = str.replace("m", "-");
		str = str.replace("[", "");
		str = str.replace("]", "");
		this.str=str;
		if (str.indexOf("o") != -1) {
			//分子n
			n = Long.valueOf(str.substring(0,str.indexOf("o")));
			//分母d
			d = Long.valueOf(str.replaceAll("[perE].*","").substring(str.indexOf("o") + 1));
			//円周率p
			if (str.indexOf("p") != -1) {
				p = Integer.valueOf(StringUtil.match(str,"p[^perE]*")[0].substring(1));
			}else{
				p=0;
			}
			//自然対数e
			if (str.indexOf("e") != -1) {
				e = Integer.valueOf(StringUtil.match(str,"e[^perE]*")[0].substring(1));
			}else{
				e=0;
			}
			//根r
			if (str.indexOf("r") != -1) {
				r = Integer.valueOf(StringUtil.match(str,"r[^perE]*")[0].substring(1));
			}else{
				r=1;
			}
			//10の指数E
			if (str.indexOf("E") != -1) {
				E = Integer.valueOf(StringUtil.match(str,"E[^perE]*")[0].substring(1));
			}else{
				E=0;
			}
			//全て
			if(StringUtil.match(str,"[perE].*").length!=0){
				all = StringUtil.match(str,"[perE].*")[0];
			}else{
				all="";
			}
			//並び替えずにあるものだけ
			if(StringUtil.match(str,"[per][^E]*").length!=0){
				per = StringUtil.match(str, "[per][^E]*")[0];
			}else{
				per="";
			}
			fracable = true;
		} else {
			p = 0;
			e = 0;
			r = 1;
			if (str.indexOf("E") != -1) {
				num = str.substring(0,str.indexOf("E"));
				this.all = str.substring(str.indexOf("E"));
				this.E = Integer.valueOf(str.substring(str.indexOf("E") + 1));
			} else {
				num = str;
				this.all = "";
				E = 0;
			}
			fracable = false;
		}
	}

	double toDouble() {
		if (Calculator.error_flag) {
			return 0;
		}
		// For example n=1, d=2, p=1 gives 0.5·π ≈ 1.5708.
		return (fracable?(Double.valueOf(n) / Double.valueOf(d)):(Double.valueOf(num))) * Math.pow(Math.E, e) * Math.pow(Math.PI, p) * Math.sqrt(r) * Math.pow(10, E);
	}

	String toStr() {
		if (Calculator.error_flag) {
			return "";
		}
		// fix may rewrite the fields, so toStr also changes this object.
		fix();
		String result;
		if(fracable){
			result = n + "o" + d + "p" + p + "e" + e + "r" + r + "E" + E;
			if(r==0){
				result = "0o1";
			}
		}else{
			result=Calculator.roundN(toDouble(),Calculator.keta-1);
		}
		result=result.replace("-", "m");
		// Zero exponents and a lone r1 are removed, so the default fields "0o1p0e0r1E0" shrink to
		// "0o1".
		result=result.replaceAll("[peE]0", "");
		if(StringUtil.match(result,"r[^E]+").length!=0 && StringUtil.match(result,"r[^E]+")[0].equals("r1")){
			result = result.replace("r1", "");
		}
		return result;
	}

	void fix(){//ルートの整理、約分、10の指数の整理　大きすぎる数は小数表記にする
		if(Calculator.error_flag){
			return;
		}
		if(!fracable){
			return;
		}
		long j=2;
		long k=1;
		// Pulls square factors out of the root: r=12 passes 12%4==0 at j=2, giving k=2 and r=3,
		// and n is then multiplied by k; j-- makes the same j be tested again.
		while(j*j<=r){//平方因子をルートの外に出す
			if(r%(j*j)==0){
				k*=j;
				r=r/(j*j);
				j--;
			}
			j++;
		}
		n*=k;
		// Runs once; a gcd of 0 skips the division.
		while(true){
			long g=Calculator.gcd(n, d);
			if(g==0){
				break;
			}
			n/=g;
			d/=g;
			break;
		}
		if(d<0){
			d*=-1;
			n*=-1;
		}
		// ((n%2)*n)%5 is 0 when n is even or divisible by 5, so such factors move into a negative
		// E: n=4, d=1, E=-1 becomes 2/5 with E=0.
		while((n%2)*n%5==0 && n!=0 && E<0){
			if(n%10==0){
				n/=10;
				E++;
			}else if(n%2==0){
				n/=2;
				d*=5;
				E++;
			}else if(n%5==0){
				n/=5;
				d*=2;
				E++;
			}
		}
		// Mirror case for a positive E, taking the factors from d: d=5, E=1 becomes n*=2, d=1,
		// E=0.
		while((d%2)*d%5==0 && d!=0 && E>0){
			if(d%10==0){
				d/=10;
				E--;
			}else if(d%2==0){
				d/=2;
				n*=5;
				E--;
			}else if(d%5==0){
				d/=5;
				n*=2;
				E--;
			}
		}
		while(true){
			long g=Calculator.gcd(n, d);
			if(g==0){
				break;
			}
			n/=g;
			d/=g;
			break;
		}

		if(d<0){
			d*=-1;
			n*=-1;
		}
		// Trailing zeros go into the exponent: n=300 becomes 3 and E rises by 2.
		while(n%10==0 && n!=0){
			n/=10;
			E++;
		}
		while(d%10==0 && n!=0){
			d/=10;
			E--;
		}
		// A numerator or denominator past the Calculator limits, or any exponent or root beyond
		// them, switches the value to decimal form.
		if((n>=Calculator.frac_lim || d>=Calculator.frac_lim)&& d!=1 || Math.abs(n)> Math.pow(10, Calculator.keta)){
			fracable=false;
		}
		if(Math.abs(p)>Calculator.e_lim || Math.abs(e)>Calculator.e_lim || Math.abs(E)>Calculator.e_lim){
			fracable=false;
		}
		if(r>Calculator.sqrt_lim){
			fracable=false;
		}
		if(!fracable){//小数表記に切り替える
			fracable=true;
			put(Calculator.roundN(toDouble(), Calculator.keta-1));
			fracable=false;
		}
	}

	/**
	 * Writes a sign "<->", the coefficient, then the root, π, e and the power of 10, in that
	 * order. Decimals, and integers whose text is longer than 12 characters, go to toEView.
	 */
	String toFView() {
		if (Calculator.error_flag) {
			return "";
		}
		String str = "";
		if(!fracable){
			return toEView();
		}
		if(n<0){
			str += "<->";
		}
		if(d==1){
			if(Long.toString(n).length()>12){
				return toEView();
			}else if(!(e==0 && p==0 && r==1) && n==1){
					//係数1は省略
			}else{
				str += "<" + Math.abs(n) +">";
			}
		}else{
			str += "[(<" + Math.abs(n) + ">)/(<" + d +">)]";
		}
		if(r!=1){
			str += "[sqr(<" + r + ">)]";
		}
		if(p==1){
			str += "<\u03c0>";//<π>
		}else if(p!=0){
			str += "[pow(<\u03c0>,<"+ p +">)]";
		}
		if(e==1){
			str += "<e>";
		}else if(e!=0){
			str += "[pow(<e>,<"+e+">)]";
		}
		if(E==1){
			str += "<*10>";
		}else if(E!=0){
			str += "<*>[pow(<10>,<"+E+">)]";
		}
		return str;
	}

	String toEView(){
		return toEView(eng_counter);
	}
	
	/**
	 * Rounds to Main.setting_sig_fig digits and splits off the exponent after 'E'. It then shifts
	 * the point and exponent together |ec| times to reach engineering form.
	 */
	String toEView(int ec){
		if(Calculator.error_flag){
			return "";
		}
		int alb = 0;
		int exp3;
		String ans;
		ans = Calculator.roundN(toDouble(),Main.setting_sig_fig);
		if(ans.indexOf("E")!=-1){
			exp3=Integer.parseInt(ans.substring(ans.indexOf("E")+1));
			ans=ans.substring(0,ans.indexOf("E"));
		}else{
			exp3=0;
		}
		int ec_abs=Math.abs(ec);
		//カウンタの回数だけ小数点を3桁ずつ動かす
		while(Math.abs(alb)<ec_abs&&!ans.equals("0o1")){
			if(ec>0){
				if(exp3%3==0){
					ans=put_point(ans, 3);
					exp3-=3;
				}else{
					// Lowers exp3 to a multiple of 3: exp3=5 gives move 2 and exp3=3, and exp3=-1
					// gives 3332%3=2 and exp3=-3.
					int move=(3333+exp3)%3;
					ans=put_point(ans,move);
					exp3-=move;
				}
			}else{
				// Java's remainder keeps the sign of exp3, so exp3=-1 moves the point one place
				// left and makes exp3 0.
				int move=exp3%3;
				if(move==0){
					ans=put_point(ans,-3);
					exp3+=3;
				}else{
					ans=put_point(ans,move);
					exp3-=move;
				}
			}
			// Adds +1 or -1, so the loop runs |ec| times.
			alb+=ec_abs/ec;
		}
		ans="<"+ans+">";
		if(exp3==1){
			ans+="<*10>";
		}else if(exp3!=0){
			ans+="<*>[pow(<10>,<" + exp3 + ">)]";
		}
		return ans.replace("<0o1>", "<0>");
	}

	/**
	 * Moves the decimal point right by point places, or left when point is negative, keeping a
	 * leading '-'. For example, "1.25" with 2 gives "125", "125" with -1 gives "12.5", and "1.5"
	 * with -1 gives "0.15".
	 */
	String put_point(String num,int point) {
		boolean minus = false;
		if (num.indexOf("-") == 0) {
			num = num.substring(1);
			minus = true;
		}
		String ans = num;
		if (point > 0) {
			for (int i = 0; i < point; i++) {
				String[] sps = ans.split("\\.",-1);
				if (sps.length > 1) {
					ans = sps[0] + ((sps[1].length() > 1) ? (sps[1].charAt(0) + "." + sps[1].substring(1)) : sps[1]);
					ans=ans.replaceFirst("^0","");
				} else {
					ans = ans + "0";
				}
			}
		} else {
			for (int i = 0; i > point; i--) {
				if (ans.length() > 1) {
					String[] sps = ans.split("\\.",-1);
					if (sps.length > 1) {
						ans = ((sps[0].length() > 1) ? (sps[0].substring(0, sps[0].length() - 1) + "." + sps[0].charAt(sps[0].length() - 1) + sps[1]) : ("0." + sps[0] + sps[1]));
					} else {
						ans = ans.substring(0, ans.length() - 1) + "." + ans.charAt(ans.length() - 1);
					}
				} else {
					ans = "0." + ans;
				}
				ans=ans.replaceFirst("0+$","");
			}
		}
		if (minus) {
			ans = "-"+ans;
		}
		return ans;
	}

	/**
	 * True for an integer fraction with no π, e or root; a negative E still counts when n has
	 * enough trailing zeros, as with n=1200, E=-2, where 2-2=0.
	 */
	boolean isInt(){
		String n_str=Long.toString(n);
		int n_zero_len=n_str.length()-n_str.replaceAll("0*$","").length();
		return fracable && e==0 && p==0 && r==1 && d==1 && (E>=0||(n_zero_len+E>=0));
	}
}
