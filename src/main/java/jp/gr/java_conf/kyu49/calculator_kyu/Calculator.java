package jp.gr.java_conf.kyu49.calculator_kyu;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All state and methods are static, so every instance shares the error flag, the stored Activity,
 * the rounding mode, the angle unit and the solver's x value.
 */
public class Calculator {
	final static boolean DEBUG=true;

	/**
	 * Used for every error string lookup and for opening MyDB; each new instance overwrites it, so
	 * the most recently constructed one is used.
	 */
	public static Activity act;
	
	/**
	 * Message from the most recent error() call; it is only meaningful while error_flag is true.
	 */
	static String error_message="";
	/**
	 * Once true, every helper returns empty text at its first check, so a failure deep in a
	 * recursive calc aborts the whole evaluation.
	 */
	static boolean error_flag=false;
	/**
	 * While set, a failure of the first solving method is reported at once instead of retrying
	 * with the second method.
	 */
	static boolean forced_error_flag=false;
	
	/**
	 * roundN recognises "normal" (Math.round) and "scientific" (round half to even); with any
	 * other value the scaled number is not rounded before it is formatted.
	 */
	static String rounding="normal";
	

	/**
	 * Significant digit count; most results are rounded to keta-1 = 15 digits, and the exact path
	 * in add pads numerators to keta digits.
	 */
	static final int keta=16;
	/**
	 * Exact fractions are given up when a non-integral result's numerator or denominator reaches
	 * this value.
	 */
	static final int frac_lim=10000;
	/**
	 * Limit on the exponents kept in exact form by mul and div.
	 */
	static final int e_lim=1000;
	/**
	 * Limit on the value left under the root in exact results from mul and div.
	 */
	static final int sqrt_lim=10000;
	/**
	 * Maximum number of iterations per method for the equation solver.
	 */
	static int imax=100;
	/**
	 * Angle unit used by the trigonometric functions: "rad", "deg" or "gra".
	 */
	static String angle="rad";
	
	String answer_f="";
	String answer_vf="";
	String answer_e="";
	String answer_ve="";
	boolean flag=true;
	
	/**
	 * x value that the equation solver iterates on; the solver puts back the starting value before
	 * it returns.
	 */
	static String eqn_x;

	static ArrayList<Double> stat_x=new ArrayList<Double>();
	static ArrayList<Double> stat_y=new ArrayList<Double>();
	
	/**
	 * Stores the Activity in the static field and clears the solver's x, so the last constructed
	 * instance decides where strings and the database come from.
	 */
	Calculator(Activity activity){
		act=activity;
		eqn_x="";
	}
	
	/**
	 * Returns the value of eqn as text, usually one bracketed token such as "[1o2]", or an empty
	 * string after calling error(). It recurses into itself for arguments, matrix elements, solver
	 * steps and the dif, itg and sgm bodies.
	 */
	static String calc(String eqn){
		Log.d("CalcKYU_calculating",eqn);	

		// An earlier failure in this evaluation chain stops the work at once.
		if(error_flag)return"";
		
		if(eqn==null||eqn.length()==0){
			error(act.getString(R.string.error_unfilled));
			return"";
		}else{
			// exp(y) is rewritten as pow(1o1e1,y), so the pow branch below evaluates it.
			eqn=eqn.replace("exp(","pow(1o1e1,");

			// Matrix and statistics syntax is rejected unless the active tab type names that mode.
			if(eqn.indexOf("mat")!=-1&&Main.tab_type.indexOf("mat")==-1){
				error(act.getString(R.string.error_mat));
				return"";
			}
			if(eqn.indexOf("sta(")!=-1){
				if(Main.tab_type.indexOf("stat")==-1){
					error(act.getString(R.string.error_stat));
					return"";
				}
				String[]statMode={"sum_x2","sum_x","n","ave_x","psd_x","sd_x","max_x","min_x","sum_y2","sum_y","sum_x_y","sum_x3","sum_x4","sum_x2_y","r","ave_x","ave_y","psd_x","sd_x","psd_y","sd_y","max_y","min_y","A1","B1","A2","B2","C2"};
				// Each statistic name is replaced in the form sta(name) by the text
				// Main.stat.calculate returns for it; names without the sta( prefix are left
				// alone.
				for(String str:statMode){if(eqn.indexOf(str)!=-1)eqn=eqn.replace("sta("+str+")",Main.stat.calculate(str,Main.tab_type,""));}
			}

			// substitute the stored variables M and A-F
			MyDB db=new MyDB(act);
			SQLiteDatabase dbr=null;
			try{
				dbr=db.getReadableDatabase();
				Cursor c = null;
				// Each query reads at most one row (limit "1"); a missing variable leaves its
				// [M]-style placeholder in the text, and the finally block closes the cursor even
				// if the replacement throws.
				try{c = dbr.query("variable_table", new String[] { "name", "value"}, "name = 'M'", null, null, null, null, "1");if (c.moveToFirst()) eqn=eqn.replace("[M]",c.getString(c.getColumnIndex("value")));
				}finally{if (c != null) {c.close();}}
				try{c = dbr.query("variable_table", new String[] { "name", "value"}, "name = 'A'", null, null, null, null, "1");if (c.moveToFirst()) eqn=eqn.replace("[A]",c.getString(c.getColumnIndex("value")));
				}finally{if (c != null) {c.close();}}
				try{c = dbr.query("variable_table", new String[] { "name", "value"}, "name = 'B'", null, null, null, null, "1");if (c.moveToFirst()) eqn=eqn.replace("[B]",c.getString(c.getColumnIndex("value")));
				}finally{if (c != null) {c.close();}}
				try{c = dbr.query("variable_table", new String[] { "name", "value"}, "name = 'C'", null, null, null, null, "1");if (c.moveToFirst()) eqn=eqn.replace("[C]",c.getString(c.getColumnIndex("value")));
				}finally{if (c != null) {c.close();}}
				try{c = dbr.query("variable_table", new String[] { "name", "value"}, "name = 'D'", null, null, null, null, "1");if (c.moveToFirst()) eqn=eqn.replace("[D]",c.getString(c.getColumnIndex("value")));
				}finally{if (c != null) {c.close();}}
				try{c = dbr.query("variable_table", new String[] { "name", "value"}, "name = 'E'", null, null, null, null, "1");if (c.moveToFirst()) eqn=eqn.replace("[E]",c.getString(c.getColumnIndex("value")));
				}finally{if (c != null) {c.close();}}
				try{c = dbr.query("variable_table", new String[] { "name", "value"}, "name = 'F'", null, null, null, null, "1");if (c.moveToFirst()) eqn=eqn.replace("[F]",c.getString(c.getColumnIndex("value")));
				}finally{if (c != null) {c.close();}}
			}finally{if(dbr!=null)dbr.close();}
			
			// Minus signs that belong to a number (after E, p, e or an opening bracket) become m,
			// so that later splits at '-' only see subtraction; for example "1E-3" turns into
			// "1Em3".
			eqn=eqn.replace("+-","-").replace("E-","Em").replace("p-","pm").replace("e-","em").replace("[-","[m");
			
			// equation: solve left-(right)=0 by Newton's method, then by Steffensen's method
			if(eqn.indexOf("=")!=-1){
				// The solver stops when two successive x values differ by less than 1e-11.
				double eps=Math.pow(10,-11);
				// 0 selects Newton's method and 1 selects Steffensen's method.
				int mode=0;

				long start=System.currentTimeMillis();
				String leq=eqn.substring(0,eqn.indexOf("="));
				String req=eqn.substring(eqn.indexOf("=")+1);

				// The equation is moved to the form f(x)=0; "x*x=2" becomes "x*x-(2)".
				String eq=leq+"-("+req+")";
				// The symbolic derivative is built once and reused for every Newton step.
				String diff=differential(eq);

				// Starting guess, kept so it can be restored on success, on failure and when
				// switching methods.
				String tmp=eqn_x;

				for(int k=0;k<imax;k++){
					if(error_flag){
						return"";
					}

					double tmp_prev=new Number(eqn_x).toDouble();

					// Newton step x - f(x)/f'(x), built as text with every x replaced by the
					// current value and then evaluated by calc.
					if(mode==0)eqn_x=calc(eqn_x+"-("+eq.replace("x",eqn_x)+")/("+diff.replace("x", eqn_x)+")");
					else if(mode==1)eqn_x=calc(eqn_x+"-pow("+eq.replace("x",eqn_x)+",2)/("+eq.replace("x","("+eqn_x+"+"+eq.replace("x",eqn_x)+")")+"-"+eq.replace("x",eqn_x)+")");
					
					// If Newton's method errors or runs out of iterations, the error is cleared
					// and the loop restarts from the saved guess with Steffensen's method, unless
					// forced_error_flag forbids the retry.
					if((error_flag||k==imax-1)&&mode<1&&!forced_error_flag){
						error_flag=false;mode++;eqn_x=tmp;start=System.currentTimeMillis();k=0;
					}else if(error_flag){
						error(act.getString(R.string.error_convergence));
						eqn_x=tmp;
						return"";
					}else if(Math.abs(new Number(eqn_x).toDouble()-tmp_prev)<eps){
						String result=toRFrac(new Number(eqn_x).toDouble());
						eqn_x=tmp;
						return result;
					}
				}
				eqn_x=tmp;
				error(act.getString(R.string.error_convergence));
				return"";
			}
			
			// loop caps the number of reduction passes and cnt caps the number of operator steps;
			// cnt is not reset between passes.
			int loop=0;
			int cnt=0;
			// reduce until the whole expression is a single bracketed value
			while(eqn.indexOf("]")!=eqn.length()-1||eqn.lastIndexOf("[")!=0){
				if(error_flag)return"";

				// Guards against text that no rule can reduce.
				if(loop++>10000){
					error(act.getString(R.string.error_unknown));
					return"";
				}
				
				// Finds the first parenthesised group that holds no nested '(' and no x, except
				// for x inside "est_x"; groups with a free x are left to the dif/itg/sgm branch
				// below.
				Matcher m=Pattern.compile("\\(([^(x]|est_x)*?\\)").matcher(eqn);
				if(m.find()){
					// Every parenthesis in the group text is removed, leaving the bare argument
					// list.
					String sin=m.group().replace("(","").replace(")","");
					String fun="";
					
					// The three characters before the group name the function; a group at the very
					// start of the text has no name.
					if(m.start()-3>=0)fun=eqn.substring(m.start()-3,m.start());
					
					if(sin.indexOf(":")!=-1||sin.indexOf(";")!=-1){
						// matrix contents are passed on unevaluated
					}else if(sin.indexOf(",")!=-1){
						// Each comma-separated argument is evaluated on its own and bracketed,
						// except the first argument of sta, which is a statistic name; the parts
						// are joined back with a trailing comma, so indexes 0 to 2 still address
						// the arguments.
						String[]sins=sin.split("\\,",-1);
						for(int i=0,n=sins.length;i<n;i++){
							if(!(fun.equals("sta")&&i==0)){
								sins[i]="["+calc(sins[i])+"]";
								if(error_flag)return"";
							}
						}
						sin="";
						for(int i=0,n=sins.length;i<n;i++){
							sin+=sins[i]+",";
						}
					}else{
						// A single argument is evaluated recursively before the function is
						// applied to it.
						sin=calc(sin);
						if(error_flag)return"";
					}
					
					boolean replaceOK=true;
					// The function name picks the helper, each of which receives already evaluated
					// arguments.
					if(fun.equals("sqr"))sin=sqr(sin);
					else if(fun.equals("cbr"))sin=cbr(sin);
					else if(fun.equals("exp"))sin=pow(Double.toString(Math.E),sin);
					else if(fun.equals("pow"))sin=pow(sin.split("\\,",-1)[0],sin.split("\\,",-1)[1]);
					else if(fun.equals("log"))sin=log(sin.split("\\,",-1)[0],sin.split("\\,",-1)[1]);
					else if(fun.equals("ln_"))sin=ln_(sin);
					else if(fun.equals("abs"))sin=abs(sin);
					else if(fun.equals("sin"))sin=sin(sin);
					else if(fun.equals("cos"))sin=cos(sin);
					else if(fun.equals("tan"))sin=tan(sin);
					else if(fun.equals("asi"))sin=asi(sin);
					else if(fun.equals("aco"))sin=aco(sin);
					else if(fun.equals("ata"))sin=ata(sin);
					else if(fun.equals("sih"))sin=sih(sin);
					else if(fun.equals("coh"))sin=coh(sin);
					else if(fun.equals("tah"))sin=tah(sin);
					else if(fun.equals("ash"))sin=ash(sin);
					else if(fun.equals("ach"))sin=ach(sin);
					else if(fun.equals("ath"))sin=ath(sin);
					else if(fun.equals("csc"))sin=csc(sin);
					else if(fun.equals("sec"))sin=sec(sin);
					else if(fun.equals("cot"))sin=cot(sin);
					else if(fun.equals("pmt"))sin=pmt(sin.split("\\,",-1)[0],sin.split("\\,",-1)[1]);
					else if(fun.equals("cmb"))sin=cmb(sin.split("\\,",-1)[0],sin.split("\\,",-1)[1]);
					else if(fun.equals("itg"))sin=itg(sin.split("\\,",-1)[0],sin.split("\\,",-1)[1],sin.split("\\,",-1)[2]);
					else if(fun.equals("sgm"))sin=sgm(sin.split("\\,",-1)[0],sin.split("\\,",-1)[1],sin.split("\\,",-1)[2]);
					else if(fun.equals("dif"))sin=dif(sin.split("\\,",-1)[0],sin.split("\\,",-1)[1]);
					else if(fun.equals("sta"))sin=Main.stat.calculate(sin.split("\\,",-1)[0],Main.tab_type,sin.split("\\,",-1)[1]);
					else if(fun.equals("mat"))sin=mat(sin.substring(0, 3),sin.substring(4));
					else{
						// No known name: the group is plain parentheses, so only "(...)" is
						// replaced by its value and the three characters before it stay in the
						// text.
						eqn=eqn.replaceFirst(Pattern.quote(eqn.substring(m.start(),m.end())),sin);
						replaceOK=false;
					}
					
					// The name and the group are replaced together by the bracketed result.
					if(replaceOK)eqn=eqn.replaceFirst(Pattern.quote(eqn.substring(m.start()-3,m.end())),"["+sin+"]");
					
				}else if(eqn.indexOf("(")==-1){
					// With no parentheses left, any x remaining is outside dif, itg and sgm and
					// cannot be evaluated.
					if(eqn.indexOf("x")!=-1){
						error(act.getString(R.string.error_x));
						return"";
					}else{
						// A leading minus becomes a subtraction from zero, as in "-3+1" to
						// "0-3+1".
						if(eqn.substring(0,1).equals("-"))eqn="0"+eqn;
						
						// A negative operand after * or / becomes a multiplication by minus one:
						// "2*-3" turns into "2*[m1o1]*3", and so does the bare sign m that a minus
						// before a bracket leaves, as in "2*m*[3o1]". Doubled signs are merged
						// before the text is split at operators.
						eqn=eqn.replace("*m*","*[m1o1]*").replace("/m*","/[m1o1]/").replace("*-","*[m1o1]*").replace("/-","/[m1o1]/").replace("+-","-").replace("--","+");
						
						String[]v;
						
						// Each pass replaces one binary operation with its bracketed result until
						// no operator is left.
						while(eqn.indexOf("+")!=-1||eqn.indexOf("-")!=-1||eqn.indexOf("*")!=-1||eqn.indexOf("/")!=-1){
							if(cnt++>100){
								error(act.getString(R.string.error_unknown));
								return"";
							}else if(
									(v=StringUtil.match(eqn,"[^\\+\\-\\*/]+[\\*/][^\\+\\-\\*/]+")).length!=0){
								String vv=v[0];
								if(vv.indexOf("*")!=-1){String[]vvv=vv.split("\\*",-1);eqn=eqn.replaceFirst(Pattern.quote(vv),"["+mul(vvv[0],vvv[1])+"]");}
								else{String[]vvv=vv.split("/",-1);eqn=eqn.replaceFirst(Pattern.quote(vv),"["+div(vvv[0],vvv[1])+"]");}
							}else if(
									(v=StringUtil.match(eqn,"[^\\+\\-\\*/]+[\\+\\-][^\\+\\-\\*/]+")).length!=0){
								String vv=v[0];
								if(vv.indexOf("+")!=-1){String[]vvv=vv.split("\\+",-1);eqn=eqn.replaceFirst(Pattern.quote(vv),"["+add(vvv[0],vvv[1])+"]");}
								else{String[]vvv=vv.split("\\-",-1);eqn=eqn.replaceFirst(Pattern.quote(vv),"["+sub(vvv[0],vvv[1])+"]");}
							}
						}
						// A lone number without operators still has to be bracketed so that the
						// outer loop can end.
						if(eqn.charAt(0)!='[')eqn="["+eqn+"]";
					}
				}else{
					// Parentheses remain but all contain x, so they can only belong to dif, itg or
					// sgm, which keep x in their bodies.
					int dif;
					boolean replaceOK=true;
					
					if((dif=eqn.indexOf("dif"))!=-1){
						// sub is the text from after "dif(" up to the position StringUtil.brac
						// returns for this call.
						String sub=eqn.substring(dif+4,StringUtil.brac(eqn,dif));
						// A nested dif, itg or sgm inside the body is rejected.
						if(StringUtil.match(sub,"dif|itg|sgm").length!=0){error(act.getString(R.string.error_pile));return"";}
						else{
							// split at the first top-level comma only
							String sep=sub;
							// s and t count opening and closing parentheses, so s==t means the
							// comma is at the top level of the argument text.
							for(int i=0,n=sep.length(),s=0,t=0;i<n;i++){
								if(sep.charAt(i)=='(')s++;
								if(sep.charAt(i)==')')t++;
								if(s==t&&sep.charAt(i)==','){
									sep=sep.substring(0, i)+"|"+sep.substring(i+1);
									break;
								}
							}
							String[]subs=sep.split("\\|",-1);
							// Only the point is evaluated; the expression stays symbolic for dif.
							subs[1]="["+calc(subs[1])+"]";
							if(error_flag)return"";
							eqn=eqn.replace("dif("+sub+")",dif(subs[0],subs[1]));
						}
						
						// Keeps the error at the end of this branch from firing once a function
						// was handled.
						replaceOK=false;
					}
					if((dif=eqn.indexOf("itg"))!=-1){
						String sub=eqn.substring(dif+4,StringUtil.brac(eqn,dif));
						if(StringUtil.match(sub,"dif|itg|sgm").length!=0){error(act.getString(R.string.error_pile));return"";}
						else{
							String sep=sub;
							// Unlike dif, every top-level comma is turned into '|', giving the
							// expression and the two limits.
							for(int i=0,n=sep.length(),s=0,t=0;i<n;i++){
								if(sep.charAt(i)=='(')s++;
								if(sep.charAt(i)==')')t++;
								if(s==t&&sep.charAt(i)==','){
									sep=sep.substring(0, i)+"|"+sep.substring(i+1);
								}
							}
							// subs[0] is the integrand; subs[1] and subs[2] are the limits passed
							// on in that order.
							String[]subs=sep.split("\\|",-1);
							subs[1]="["+calc(subs[1])+"]";
							if(error_flag)return"";
							subs[2]="["+calc(subs[2])+"]";
							if(error_flag)return"";
							eqn=eqn.replace("itg("+sub+")",itg(subs[0],subs[1],subs[2]));
						}
						
						replaceOK=false;
					}
					if((dif=eqn.indexOf("sgm"))!=-1){
						String sub=eqn.substring(dif+4,StringUtil.brac(eqn,dif));
						if(StringUtil.match(sub,"dif|itg|sgm").length!=0){error(act.getString(R.string.error_pile));return"";}
						else{
							String sep=sub;
							for(int i=0,n=sep.length(),s=0,t=0;i<n;i++){
								if(sep.charAt(i)=='(')s++;
								if(sep.charAt(i)==')')t++;
								if(s==t&&sep.charAt(i)==','){
									sep=sep.substring(0, i)+"|"+sep.substring(i+1);
								}
							}
							String[]subs=sep.split("\\|",-1);
							subs[1]="["+calc(subs[1])+"]";
							if(error_flag)return"";
							subs[2]="["+calc(subs[2])+"]";
							if(error_flag)return"";
							eqn=eqn.replace("sgm("+sub+")",sgm(subs[0],subs[1],subs[2]));
						}
						
						replaceOK=false;
					}
					
					// None of dif, itg or sgm was found, so the x has no meaning here.
					if(replaceOK){error(act.getString(R.string.error_x));return"";}
				}
				// An empty result after a pass means the input had nothing to evaluate.
				if((eqn.equals("")||eqn.equals("[]"))&&!error_flag){error(act.getString(R.string.error_unfilled));return"";}
				// Double signs left by substitution are merged: "/mm" or "*m-" drop both signs,
				// "m[m" cancels into "[", and "m[" moves the sign inside the bracket as "[m".
				eqn=eqn.replaceAll("/[m\\-][m\\-]","/").replaceAll("\\*[m\\-][m\\-]","*").replaceAll("\\+[m\\-][m\\-]","+").replaceAll("\\-[m\\-][m\\-]","-").replace("m[m","[").replace("m[","[m");
			}
			
			// Any fraction whose numerator is zero is normalised to "[0o1]", whatever its
			// denominator or suffix.
			if(eqn.length()>3&&eqn.substring(0,3).equals("[0o")&&!eqn.matches(".*[:;].*"))eqn="[0o1]";
			
			Log.d("CalcKYU_calculated",""+eqn+" ");	
			
			// Text without 'o' is a plain decimal from a double fallback, so it is converted to
			// fraction form when possible; fraction tokens and matrices are returned as they are.
			if(eqn.indexOf("o")==-1&&!eqn.matches(".*[:;].*"))return"["+toRFrac(new Number(eqn).toDouble())+"]";
			else return eqn;
		}
	}
	/**
	 * Only records the failure; callers must return themselves, and each helper checks the flag at
	 * its start.
	 */
	static void error(String message){
		error_flag=true;
		error_message=message;
	}
	/**
	 * Adds two values given as text. Two matrices are added element by element through calc; two
	 * scalars are added exactly when both are fractions with the same suffix, otherwise as
	 * doubles. Returns the sum with '-' written as m.
	 */
	static String add(String expr1,String expr2){
		if(error_flag)return"";
		
		// An empty operand sets the error and falls through to the final empty return.
		if(expr1.length()==0||expr2.length()==0)error(act.getString(R.string.error_unfilled));
		else{
			String result="";
			if(expr1.indexOf(";")!=-1||expr1.indexOf(":")!=-1||expr2.indexOf(";")!=-1||expr2.indexOf(":")!=-1){
				// Mixing a matrix with a scalar is rejected unless the scalar is exactly "0",
				// which is then expanded to a zero matrix of the other operand's shape.
				if(!((expr1.indexOf(";")!=-1||expr1.indexOf(":")!=-1)&&(expr2.indexOf(";")!=-1||expr2.indexOf(":")!=-1))&&!expr1.equals("0")&&!expr2.equals("0")){
					error(act.getString(R.string.error_matrix));
					return"";
				}
				// Rows are the ';'-separated parts and columns are all entries divided by rows;
				// "1:2;3:4" gives 2 rows and 4/2 = 2 columns.
				int mm=expr1.split(";").length;int nn=expr1.split("[:;]").length/mm;
				int pp=expr2.split(";").length;int qq=expr2.split("[:;]").length/pp;
				
				String[]expr1s=null;
				String[]expr2s=null;
				
				if(expr1.equals("0")){
					expr1s=new String[pp*qq];
					for(int i=0,n=expr1s.length;i<n;i++)expr1s[i]="0";
					mm=pp;nn=qq;
				}else expr1s=expr1.replace("[","").replace("]","").split("[;:]",-1);
				if(expr2.equals("0")){
					expr2s=new String[mm*nn];
					for(int i=0,n=expr2s.length;i<n;i++)expr2s[i]="0";
					pp=mm;qq=nn;
				}else expr2s=expr2.replace("[","").replace("]","").split("[;:]",-1);
				
				if(mm!=pp||nn!=qq)error(act.getString(R.string.error_matrix));
				else{
					// Element-wise addition by handing each pair back to calc, so each element
					// keeps exact form where it can.
					for(int i=0;i<expr1s.length;i++)expr1s[i]=calc(expr1s[i]+"+"+expr2s[i]);

					// Rebuilds the matrix text, with ':' after each element except the last in a
					// row and ';' after each row except the last.
					for(int i=0;i<mm;i++){
						for(int j=0;j<nn;j++){
								result+=expr1s[i*nn+j];
							if(i!=mm-1||j!=nn-1)if(j==nn-1)result+=";";
								else result+=":";
						}
					}
					result=result.replace("[","").replace("]","");
				}
			}else{
				
				Number o1=new Number(expr1);
				Number o2=new Number(expr2);
				
				// Exact addition is attempted only if both operands are fractions with the same
				// per suffix; otherwise the double path below is used.
				boolean fc=true;
				if(!o1.fracable||!o2.fracable)fc=false;
				else if(!o1.per.equals(o2.per))fc=false;
				
				
				if(fc){
					
					long dc;
					
					// Brings both to a common denominator: for 1/4 + 1/6, gcd 2 makes the
					// numerators 1*3 = 3 and 1*2 = 2 over 12.
					if((dc=gcd(o1.d,o2.d))!=0){
						o1.n=o1.n*(o2.d/dc);o2.n=o2.n*(o1.d/dc);
						o1.d=o1.d*(o2.d/dc);o2.d=o1.d;
					}
					
					// align both numerators to keta digits at a common exponent
					if(o1.E+Long.toString(Math.abs(o1.n)).length()>o2.E+Long.toString(Math.abs(o2.n)).length()){
						o1.E-=keta-Long.toString(Math.abs(o1.n)).length();
						o1.n=Long.valueOf(o1.n+StringUtil.mul("0",keta-Long.toString(Math.abs(o1.n)).length()));
						if(o1.E>o2.E){o2.n=Math.round(o2.n/Math.pow(10,o1.E-o2.E));o2.E=o1.E;}
						else if(o1.E<o2.E){o2.n=Long.valueOf(o2.n+StringUtil.mul("0",(o2.E-o1.E)));o2.E=o1.E;}
					}else if(o1.E+Long.toString(Math.abs(o1.n)).length()<o2.E+Long.toString(Math.abs(o2.n)).length()){
						o2.E-=keta-Long.toString(Math.abs(o2.n)).length();
						o2.n=Long.valueOf(o2.n+StringUtil.mul("0",keta-Long.toString(Math.abs(o2.n)).length()));
						if(o1.E<o2.E){o1.n=Math.round(o1.n/Math.pow(10,o2.E-o1.E));o1.E=o2.E;}
						else if(o1.E>o2.E){o1.n=Long.valueOf(o1.n+StringUtil.mul("0",(o1.E-o2.E)));o1.E=o2.E;}
					}else{
						o1.E-=keta-Long.toString(Math.abs(o1.n)).length();o2.E=o1.E;
						o1.n=Long.valueOf(o1.n+StringUtil.mul("0",keta-Long.toString(Math.abs(o1.n)).length()));
						o2.n=Long.valueOf(o2.n+StringUtil.mul("0",keta-Long.toString(Math.abs(o2.n)).length()));
					}
					// With equal exponents the numerators can now be added directly.
					o1.n=o1.n+o2.n;
					
					// The sum is cut back to keta-1 significant digits; 5000000000000000 becomes
					// "5E15".
					String str=roundN(o1.n,keta-1).replaceAll("o\\d*","");
					o1.n=Long.valueOf(str.replaceAll("E.*","").replace(".", ""));
					str=str.replace(".","");
					// The exponent is corrected by the rounded string's exponent minus the digits
					// kept after the first, so "5E15" restores E to -15+15 = 0 and the sum is
					// 5/12.
					o1.E+=Integer.parseInt(str.substring(str.indexOf("E")+1))-(str.replace("-","").replaceAll("E.*","").length()-1);
					
					// Trailing zeros of the numerator are moved into the exponent.
					if(o1.n!=0){
						Matcher m=Pattern.compile("0+$").matcher(Long.toString(o1.n));
						if(m.find()){
							o1.E+=m.group().length();
							o1.n=Long.valueOf(Long.toString(o1.n).replaceAll("0+$",""));
						}
					}
					// The gcd of numerator and denominator is divided out of both, so the result
					// is in lowest terms.
					if((dc=gcd(o1.n,o1.d))>1){
						o1.n=o1.n/dc;o1.d=o1.d/dc;
					}
					// A non-integral fraction whose numerator or denominator reaches frac_lim, or
					// a numerator beyond 10^keta, is given up in favour of the double sum.
					if((o1.n>=frac_lim||o1.d>=frac_lim)&&o1.d!=1||Math.abs(o1.n)>Math.pow(10,keta))fc=false;
					

					
					// Text form is numerator, 'o', denominator, the shared suffix and the
					// exponent; an exponent of zero is removed.
					result=o1.n+"o"+o1.d;
					result=result+o1.per;
					result=result+"E"+o1.E;
					result=result.replace("E0","");
				}
				// The operands are parsed afresh because the exact path above has changed their
				// fields.
				if(!fc){
					o1=new Number(expr1);
					o2=new Number(expr2);
					double ans=o1.toDouble()+o2.toDouble();
					result=roundN(ans,keta-1);
				}
				
				
			}
			return result.replace("-","m");
		}
		return"";
	}
	/**
	 * Subtracts by negating the second operand and calling add. For a scalar, "m2" becomes "-2"
	 * then "--2" and finally "2"; for a matrix, a minus is also inserted after each ':' and ';' so
	 * every element is negated, and "--" pairs cancel.
	 */
	static String sub(String expr1,String expr2){
		if(error_flag)return"";
		
		if(expr1.length()==0||expr2.length()==0)error(act.getString(R.string.error_unfilled));
		else{
			expr1=expr1.replace("m","-");expr1=expr1.replaceAll("[\\[\\]]","");
			expr2=expr2.replace("m","-");expr2=expr2.replaceAll("[\\[\\]]","");
	
			expr2="-"+expr2;
			
			if(expr2.indexOf(":")!=-1||expr2.indexOf(";")!=-1){
				expr2=expr2.replace(":",":-").replace(";",";-");
			}
			expr2=expr2.replace("--","");
			
			return add(expr1,expr2);

			
		}
		return"";
	}
	/**
	 * Multiplies two values given as text. Two scalars use an exact product of their parts,
	 * falling back to doubles when limits are passed; a matrix with a scalar scales each element,
	 * and two matrices use the row-by-column product. Returns text with m for minus.
	 */
	static String mul(String expr1,String expr2){
		if(error_flag)return"";
		
		if(expr1.length()==0||expr2.length()==0)error(act.getString(R.string.error_unfilled));
		else{
			String result="";
			
			// The scalar path runs only when neither operand contains ':' or ';'.
			if(!((expr1.indexOf(";")!=-1||expr1.indexOf(":")!=-1)||(expr2.indexOf(";")!=-1||expr2.indexOf(":")!=-1))){
				
				Number o1=new Number(expr1);
				Number o2=new Number(expr2);
				Number o3=new Number();
				
				boolean fc=true;
				if(!o1.fracable||!o2.fracable)fc=false;
				
				long dc;
				
				if(fc){
					// The p and e counts of the factors are added and each must stay within e_lim
					// for the exact form to be kept.
					o3.p=o1.p+o2.p;
					fc&=(o3.p<=e_lim);
					
					o3.e=o1.e+o2.e;
					fc&=(o3.e<=e_lim);
					
					// The r values multiply and de_root moves the largest square factor into n; r
					// values 6 and 2 give 12 = 2^2 * 3, so n starts at 2 and r becomes 3.
					o3.r=o1.r*o2.r;
					o3.n=(int)de_root(o1.r*o2.r);
					o3.r=o3.r/o3.n/o3.n;
					fc&=(o3.r<sqrt_lim);
					
					// An exponent sum beyond e_lim is reported as overflow instead of falling back
					// to doubles.
					if(Math.abs(o1.E+o2.E+o3.n)<e_lim)o3.E=o1.E+o2.E;
					else{
						error(act.getString(R.string.error_over));
						return"";
					}
					
					// Each factor is first reduced to lowest terms; gcd returns 0 only when both
					// inputs are 0, hence the check.
					if((dc=gcd(o1.n,o1.d))!=0){
						o1.n=o1.n/dc;o1.d=o1.d/dc;
					}
					if((dc=gcd(o2.n,o2.d))!=0){
						o2.n=o2.n/dc;o2.d=o2.d/dc;
					}
					
					// Cross-cancelling keeps products small: for 2/3 times 9/4, gcd(2,4) = 2 adds
					// 1 to the numerator and 2 to the denominator, and gcd(9,3) = 3 adds 3 and 1,
					// giving the fraction part 3/2.
					if((dc=gcd(o1.n,o2.d))!=0){
						o3.n=o3.n*(o1.n/dc);
						o3.d=o3.d*(o2.d/dc);
					}
					
					if((dc=gcd(o2.n,o1.d))!=0){
						o3.n=o3.n*(o2.n/dc);
						o3.d=o3.d*(o1.d/dc);
					}
					// Same size limits as in add; if they are exceeded the exact result is
					// discarded and the double product is used.
					fc&=!((o3.n>=frac_lim||o3.d>=frac_lim)&&o3.d!=1||Math.abs(o3.n)>Math.pow(10,keta));

					
					// Powers of ten in the numerator are moved into E, and below, those in the
					// denominator are taken out of it, so that n and d stay short.
					while(true){
						if(o3.n%10==0&&o3.n!=0){
							o3.n=o3.n/10;
							o3.E++;
						}else break;
					}
					while(true){
						if(o3.d%10==0&&o3.d!=0){
							o3.d=o3.d/10;
							o3.E--;
						}else break;
					}
					
					result=o3.toStr();
				}
				if(!fc){
					o1=new Number(expr1);
					o2=new Number(expr2);
					double ans=o1.toDouble()*o2.toDouble();
					result=roundN(ans,keta-1);
				}
				
				
				result=result.replace("-","m");
			}else{
				
				int mm=expr1.split(";").length;int nn=expr1.split("[:;]").length/mm;
				int pp=expr2.split(";").length;int qq=expr2.split("[:;]").length/pp;
				
				// Matrix times scalar: each element is multiplied by the scalar through calc.
				if((expr1.indexOf(":")!=-1||expr1.indexOf(";")!=-1)&&!(expr2.indexOf(":")!=-1||expr2.indexOf(";")!=-1)){
					String[]expr1s=expr1.replace("[","").replace("]","").split("[;:]",-1);
					for(int i=0,n=expr1s.length;i<n;i++)expr1s[i]=calc(expr1s[i]+"*"+expr2);
					
					for(int i=0;i<mm;i++){
						for(int j=0;j<nn;j++){
								result+=expr1s[i*nn+j];
							if(i!=mm-1||j!=nn-1)if(j==nn-1)result+=";";
								else result+=":";
						}
					}
				}else if(!(expr1.indexOf(":")!=-1||expr1.indexOf(";")!=-1)&&(expr2.indexOf(":")!=-1||expr2.indexOf(";")!=-1)){
					// Scalar times matrix, handled the same way with the matrix on the right.
					String[]expr2s=expr2.replace("[","").replace("]","").split("[;:]",-1);
					for(int i=0,n=expr2s.length;i<n;i++)expr2s[i]=calc(expr2s[i]+"*"+expr1);
					
					for(int i=0;i<pp;i++){
						for(int j=0;j<qq;j++){
								result+=expr2s[i*qq+j];
							if(i!=pp-1||j!=qq-1)if(j==qq-1)result+=";";
								else result+=":";
						}
					}
				}else{
					
					// Matrix product; the first operand's column count must equal the second's row
					// count.
					String[]expr1s=expr1.replace("[","").replace("]","").split("[;:]",-1);
					String[]expr2s=expr2.replace("[","").replace("]","").split("[;:]",-1);
					
					if(nn!=pp)error(act.getString(R.string.error_matrix));
					else{
						// The result has the first operand's rows and the second operand's
						// columns; entry (i,j) is built as the text "a_i0*b_0j+a_i1*b_1j+..." and
						// evaluated by calc.
						String[]results=new String[mm*qq];
						for(int i=0;i<mm;i++){
							for(int j=0;j<qq;j++){
								String tmp="";
								for(int k=0;k<nn;k++){
									tmp+=expr1s[i*nn+k]+"*"+expr2s[k*qq+j]+"+";
								}
								// Removes the '+' left after the last product.
								tmp=tmp.substring(0, tmp.length()-1);
								results[i*qq+j]=calc(tmp);
							}
						}
						
						for(int i=0;i<mm;i++){
							for(int j=0;j<qq;j++){
									result+=results[i*qq+j];
								if(i!=mm-1||j!=qq-1)if(j==qq-1)result+=";";
									else result+=":";
							}
						}
					}
					
				}
				result=result.replace("[","").replace("]","");
			}
			return result;
		}
		// Reached only after an empty operand; the error is set again and nothing is returned.
		error(act.getString(R.string.error_unfilled));
		return"";
	}
	/**
	 * Divides two scalars, exactly when both are fractions within the limits, otherwise as
	 * doubles; any matrix operand is rejected.
	 */
	static String div(String expr1,String expr2){
		if(error_flag)return"";
		
		if(expr1.length()==0||expr2.length()==0)error(act.getString(R.string.error_unfilled));
		else{
			if(expr1.indexOf(":")!=-1||expr1.indexOf(";")!=-1||expr2.indexOf(":")!=-1||expr2.indexOf(";")!=-1)error(act.getString(R.string.error_matrix));
			else{
				
				String result="";
				

				Number o1=new Number(expr1);
				Number o2=new Number(expr2);
				Number o3=new Number();
				
				// Division by zero is checked in both representations: n for fractions and the num
				// text otherwise.
				if(o2.fracable&&o2.n==0||!o2.fracable&&Double.valueOf(o2.num)==0){
					error(act.getString(R.string.error_divisionByZero));
					return"";
				}
					
				boolean fc=true;
				if(!o1.fracable||!o2.fracable)fc=false;
				
				long dc;
				
				// The p and e counts of the divisor are subtracted from the dividend's.
				if(fc){
					o3.p=o1.p-o2.p;
					fc&=(o3.p<=e_lim);
					
					o3.e=o1.e-o2.e;
					fc&=(o3.e<=e_lim);
					
					o3.r=o1.r*o2.r;
					o3.n=(int)de_root(o1.r*o2.r);
					o3.r=o3.r/o3.n/o3.n;
					o3.d=o2.r;
					fc&=(o3.r<sqrt_lim);
					
					if(Math.abs(o1.E+o2.E+o3.n)<e_lim)o3.E=o1.E-o2.E;
					else{
						error(act.getString(R.string.error_over));
						return"";
					}
					
					if((dc=gcd(o1.n,o1.d))!=0){
						o1.n=o1.n/dc;o1.d=o1.d/dc;
					}
					if((dc=gcd(o2.n,o2.d))!=0){
						o2.n=o2.n/dc;o2.d=o2.d/dc;
					}
					
					// Cross-cancelling for division: the numerator takes o1.n*o2.d and the
					// denominator o2.n*o1.d, each pair divided by its gcd first.
					if((dc=gcd(o1.n,o2.n))!=0){
						o3.n=o3.n*(o1.n/dc);
						o3.d=o3.d*(o2.n/dc);
					}

					if((dc=gcd(o2.d,o1.d))!=0){
						o3.n=o3.n*(o2.d/dc);
						o3.d=o3.d*(o1.d/dc);
					}
					// Same size limits as in mul decide between the exact result and the double
					// quotient.
					fc&=!((o3.n>=frac_lim||o3.d>=frac_lim)&&o3.d!=1||Math.abs(o3.n)>Math.pow(10,keta));
					
					while(true){
						if(o3.n%10==0&&o3.n!=0){
							o3.n=o3.n/10;
							o3.E++;
						}else break;
					}
					while(true){
						if(o3.d%10==0&&o3.d!=0){
							o3.d=o3.d/10;
							o3.E--;
						}else break;
					}
					
					result=o3.toStr();
				}
				if(!fc){
					o1=new Number(expr1);
					o2=new Number(expr2);
					double ans=o1.toDouble()/o2.toDouble();
					result=roundN(ans,keta-1);
				}
	
				result=result.replace("-","m");
			
				return result;
				
			}
		}
		return"";
	}
	/**
	 * Formats value with n significant digits as a mantissa and a decimal exponent, with "E0"
	 * removed; zero gives "0o1" and infinity is an error. For value 1234.5678 and n 3, ex is 3,
	 * the value is scaled to 123.45678 and rounded to 123, and the result is "1.23E3".
	 */
	static String roundN(double value,int n){
		if(error_flag)return"";
		
		if(Double.isInfinite(value)){
			error(act.getString(R.string.error_inf));
			return"";
		}else if(value==0){
			return"0o1";
		}
		
		// Decimal exponent of the leading digit; 3 for 1234.5678.
		int ex=(int)Math.floor(Math.log10(Math.abs(value)));
		// Scales the value so that n digits lie before the decimal point, which is where rounding
		// happens.
		value*=Math.pow(10,-ex-1+n);
		if(rounding.equals("normal"))
			value=Math.round(value);
		else if(rounding.equals("scientific")){
			// round half to even
			String value2=Double.toString(value).replace(".","").replace("-","");
			// Half to even: if the digit after the first n is 5, the value goes down when digit
			// n-1 is even and up when it is odd; other values use Math.round.
			if(value2.length()>n&&value2.charAt(n)=='5'){
				if(Integer.parseInt(""+value2.charAt(n-1))%2==0)value=Math.floor(value);
				else value=Math.ceil(value);
			}else
				value=Math.round(value);
		}
		
		String str=Double.toString(value);
		// Double.toString writes moderate values without an exponent, so they are rewritten as one
		// digit, a point and an exponent; a negative value keeps its sign in front of the first
		// digit.
		if(str.indexOf("E")==-1){
			int s=str.indexOf(".");
			if(value<0){
				str=str.substring(0,2)+"."+str.substring(2).replace(".","")+"E"+(s-2);
			}else{
				str=str.substring(0,1)+"."+str.substring(1).replace(".","")+"E"+(s-1);
			}
		}
		
		// Exponent of the rewritten double, to be added to the scaling removed above.
		int e=Integer.parseInt(str.replaceAll("[^E]+E",""));

		// Trailing zeros of the mantissa and the old exponent are removed before the true exponent
		// ex+1-n+e is attached.
		String result=str.replaceAll("\\.0+E","E").replaceAll("0+E","E").replaceAll("E.*","");
		result+="E"+(ex+1-n+e);
	
		// For fewer than 10 digits the mantissa is padded with zeros until it shows n significant
		// digits.
		if(n<10){
			for(int i=0;;i++){
				if(result.replace("-","").replaceAll("E.+","").replace(".", "").length()>=n)break;
				if(result.indexOf(".")!=-1){
					result=result.replace("E","0E");
				}else{
					result=result.replace("E",".0E");
				}
			}
		}
			
		return result.replace("E0","");
	}
	/**
	 * Finds a compact exact-looking form for a double by trying, in order, a plain fraction, the
	 * square root of a fraction, a fraction times pi, and the square root of a fraction times pi.
	 * The first attempt for which toFrac returns text containing 'o' wins; otherwise toFrac's
	 * rounded decimal is returned. NaN and infinities become errors, and minus is written as m.
	 */
	static String toRFrac(double result){
		if(error_flag)return"";
		
		if(Double.isNaN(result)){
			error(act.getString(R.string.error_form));
			return"";
		}
		
		if((""+result).indexOf("nfinity")!=-1){
			error(act.getString(R.string.error_inf));
			return"";
		}

		// The sign is removed here and put back on whichever form is returned, so the attempts
		// only see positive values.
		boolean minus=false;
		if(result<0){
			minus=true;
			result=-result;
		}
		
		// For 0.375 this first attempt already gives "3o8".
		String sed=toFrac(result);
		if(sed.indexOf("o")!=-1)return (!minus?sed:"-"+sed).replace("-","m");
		

		// try a square root
		double result2=result*result;
		
		if((""+result2).indexOf("nfinity")!=-1){
			error(act.getString(R.string.error_inf));
			return"";
		}
		
		// If the square is a fraction, the result is its square root: n*d goes to r, de_root takes
		// the square factor out into n, and fix() is left to put the parts in order.
		sed=toFrac(result2);
		if(sed.indexOf("o")!=-1){
			Number ob=new Number(sed);
			// An odd exponent cannot be halved, so one power of ten moves into n: n 4 with E 3
			// becomes n 40 with E 2, then E 1.
			if(ob.E%2==1||-ob.E%2==1){
				ob.E-=1;ob.n*=10;
			}
			ob.E/=2;
			ob.r=ob.n;ob.r*=ob.d;
			ob.n=de_root(ob.r);
			ob.r=ob.r/ob.n/ob.n;
			ob.fix();
			sed=ob.toStr();
			return (!minus?sed:"-"+sed).replace("-","m");
		}
			
		
		// try a multiple of pi
		result2=result/Math.PI;
		// A fraction of pi is written with the suffix "p1", placed before any exponent part.
		sed=toFrac(result2);
		if(sed.indexOf("o")!=-1){
			if(minus)sed="-"+sed;
			if(sed.indexOf("E")!=-1)sed=sed.replace("E","p1E");
			else sed+="p1";
			return sed.replace("-","m");
		}
			
		
		// try a square root times pi
		result2=Math.pow(result2,2);
		// result2 is already result/pi, so this squares the pi quotient and handles it like the
		// square root case, with p set to 1.
		sed=toFrac(result2);
		if(sed.indexOf("o")!=-1){
			Number ob=new Number(sed);
			if(ob.E%2==1||-ob.E%2==1){
				ob.E-=1;ob.n*=10;
			}
			ob.E/=2;
			ob.r=ob.n;ob.r*=ob.d;
			ob.n=de_root(ob.r);
			ob.r=ob.r/ob.n/ob.n;
			ob.p=1;
			ob.fix();
			sed=ob.toStr();
			return (!minus?sed:"-"+sed).replace("-","m");
		}
			

		sed=toFrac(result);
		if(sed.indexOf("o")!=-1)return (!minus?sed:"-"+sed).replace("-","m");
		
		
		return (!minus?sed:"-"+sed).replace("-","m");
	}
	
	/**
	 * Converts a double to a fraction by continued fraction expansion of its mantissa, folding the
	 * decimal exponent into the fraction where factors of ten allow, and returns text such as
	 * "3o8" or "7o4E2". Values whose expansion grows past frac_lim come back as roundN text
	 * without 'o'.
	 */
	static String toFrac(double result){
		if(error_flag)return"";
		
		boolean minus=false;
		
		// The value is reduced to a mantissa between 1 and 10 so that the fraction search does not
		// depend on magnitude.
		int ex=(int)Math.floor(Math.log10(Math.abs(result)));
		double value=Math.pow(10,-ex)*result;
		if(value<0){
			minus=true;
			value=-value;
			result=value;
		}

		if(value==0)return"0o1";
		
		// continued fraction expansion; n/d is the current convergent, n_2/d_1 the previous one
		long n_2=0,n_1=1,d_2=1,d_1=0,n=0,d=0;
		// n/d is the current convergent and n_1/d_1 the previous one, with n_2 and d_2 one step
		// further back, following the standard recurrence.
		String s="";
		
		while(true){
			// Standard recurrence for the next convergent: each new term multiplies the last
			// convergent and adds the one before it.
			n=(long)Math.floor(value)*n_1+n_2;
			d=(long)Math.floor(value)*d_1+d_2;
			

			// Remainder for the next term; an exact convergent leaves a tiny or zero fractional
			// part, so this becomes very large or infinite.
			value=1/(value-(long)Math.floor(value));

			// n_2 now holds the previous numerator, so the first branch below reads the previous
			// convergent as n_2/d_1.
			n_2=n_1;
			

			// When the product of two consecutive denominators passes 1e12, the previous
			// convergent is already within about 1e-12 of the mantissa, so it is used.
			if((double)d_1*d>Math.pow(10,12)){
				// Powers of ten are moved between the exponent and the fraction while the
				// denominator still shares a factor with 10 and the exponent is positive, and the
				// reverse while the numerator shares one and the exponent is negative, reducing
				// after each step.
				while(gcd(d_1,10)!=1&&ex>0){
					n_2*=10;
					
					int dd;
					if((dd=(int)gcd(n_2,d_1))!=0){
						n_2/=dd;d_1/=dd;
					}
					ex--;
				}
				while(gcd(n_2,10)!=1&&ex<0){
					d_1*=10;
					
					int nn;
					if((nn=(int)gcd(n_2,d_1))!=0){
						n_2/=nn;d_1/=nn;
					}
					ex++;
				}
				s=n_2+"o"+d_1+"E"+ex;	
				break;
			}else if(value>Math.pow(10,15)){
				// A remainder past 1e15 means the current convergent is exact. For 0.375 the
				// mantissa 3.75 expands to 15/4 with exponent -1; since 15 shares the factor 5
				// with 10, d becomes 40, 15/40 reduces to 3/8, and the exponent becomes 0, giving
				// "3o8".
				while(gcd(d,10)!=1&&ex>0){
					n*=10;
					
					int dd;
					if((dd=(int)gcd(n,d))!=0){
						n/=dd;d/=dd;
					}
					ex--;
				}
				while(gcd(n,10)!=1&&ex<0){
					d*=10;
					
					int nn;
					if((nn=(int)gcd(n,d))!=0){
						n/=nn;d/=nn;
					}
					ex++;
				}
	
				s=n+"o"+d+"E"+ex;
				break;
			}else if(d>frac_lim||n>frac_lim||value>Long.MAX_VALUE){
				s=roundN(result,keta-1);
				break;
			}
			// Shifts the convergents for the next round; n_2 was already shifted above the tests.
			d_2=d_1;
			n_1=n;
			d_1=d;
		}
		// A negative exponent is written with m and a zero exponent is removed.
		s=s.replace("E-","Em").replace("E0","");
		return !minus?s:"-"+s;
	}
	/**
	 * Square root. Exact when the value is a fraction with even p and e counts and r equal to 1:
	 * those counts and E are halved, n*d goes under the root and fix() orders the parts. Otherwise
	 * the double root is rounded to keta-1 digits.
	 */
	static String sqr(String expr){
		if(error_flag)return"";
		
		if(expr.length()==0)error(act.getString(R.string.error_unfilled));
		else{
			String result="";
			Number o=new Number(expr);
			
			if(o.fracable&&o.n<0||!o.fracable&&Double.valueOf(o.num)<0)error(act.getString(R.string.error_negativeRoot));
			
			if(o.fracable&&Math.abs(o.p)%2==0&&Math.abs(o.e)%2==0&&o.r==1){
				// As in toRFrac, an odd exponent is made even by moving a factor of ten into n.
				if(Math.abs(o.E)%2!=0){
					o.E-=1;o.n*=10;
				}
				o.p/=2;
				o.e/=2;
				o.E/=2;
				o.r=o.n*o.d;
				o.n=1;
				o.fix();
				result=o.toStr();
			}else{
				double ans=Math.sqrt(o.toDouble());
				result=roundN(ans,keta-1);
			}

			return result.replace("-","m");
		}
		return"";
	}
	/**
	 * Cube root through doubles, converted back by toRFrac, so exact roots such as that of 8 come
	 * back as fractions.
	 */
	static String cbr(String expr){
		if(error_flag)return"";
		
		if(expr.length()==0)error(act.getString(R.string.error_unfilled));
		else{
			String result="";
			Number o=new Number(expr);
			
			double ans=Math.cbrt(o.toDouble());
			result=toRFrac(ans);

			return result.replace("-","m");
		}
		return"";
	}
	/**
	 * Raises expr1 to the power expr2 through Math.pow; exp() reaches here with base 1o1e1. The
	 * result goes through toRFrac.
	 */
	static String pow(String expr1,String expr2){
		if(error_flag)return"";
		
		if(expr1.length()==0||expr2.length()==0)error(act.getString(R.string.error_unfilled));
		else{
			String result="";
			

			Number o1=new Number(expr1);
			Number o2=new Number(expr2);
			
			double ans=Math.pow(o1.toDouble(),o2.toDouble());
			result=toRFrac(ans);
			
			return result;
			
		}
		return"";
	}
	/**
	 * Logarithm with the base as the first argument and the value as the second, computed as
	 * ln(value)/ln(base); a base of zero or less or equal to 1, or a value of zero or less, sets
	 * an error.
	 */
	static String log(String expr1,String expr2){
		if(error_flag)return"";
		
		if(expr1.length()==0||expr2.length()==0)error(act.getString(R.string.error_unfilled));
		else{
			String result="";
			

			Number o1=new Number(expr1);
			Number o2=new Number(expr2);
			
			if(o1.toDouble()<=0||o1.toDouble()==1)error(act.getString(R.string.error_base));
			else if(o2.toDouble()<=0)error(act.getString(R.string.error_trueValue));
			else{
				double ans=Math.log(o2.toDouble())/Math.log(o1.toDouble());
				result=toRFrac(ans);
				
				return result.replace("-","m");
			}
			
		}
		return"";
	}
	/**
	 * Natural logarithm; arguments of zero or less set an error.
	 */
	static String ln_(String expr){
		if(error_flag)return"";
		
		if(expr.length()==0){
			error(act.getString(R.string.error_unfilled));return"";
		}else{
			String result="";
			Number o=new Number(expr);
			if(o.toDouble()<=0){error(act.getString(R.string.error_trueValue));return"";}
			double ans=Math.log(o.toDouble());
			result=toRFrac(ans);
			return result;
		}
	}

	/**
	 * Absolute value without conversion: the numerator is made positive, or the minus is removed
	 * from the decimal text.
	 */
	static String abs(String expr){
		if(error_flag)return"";
		
		if(expr.length()==0)error(act.getString(R.string.error_unfilled));
		else{
			String result="";
			
			Number o=new Number(expr);
			if(o.fracable)o.n=Math.abs(o.n);
			else o.num=o.num.replace("-","");
			result=o.toStr();
			return result;
		}
		return"";
	}

	
	static String lim(String expr,String value){
		if(error_flag)return"";
		
		if(expr.length()==0||value.length()==0)error(act.getString(R.string.error_unfilled));
		else{
			String result="";
			
			
			return result;
		}
		return"";
	}

	/**
	 * Evaluates the derivative of expr at value by substituting the bare value for every x in the
	 * symbolic derivative and calling calc.
	 */
	static String dif(String expr,String value){
		if(error_flag)return"";
		
		if(expr.length()==0||value.length()==0)error(act.getString(R.string.error_unfilled));
		else{
			String result="";
			
			result=calc(differential(expr).replace("x",value.replace("[","").replace("]","")));
			if(error_flag)return"";
			
			return result;
		}
		return"";
	}
	
	// symbolic derivative of eq with respect to x
	static String differential(String eq){
		// Returns the derivative of eq with respect to x as unevaluated expression text, using the
		// sum rule over top-level terms, the product and quotient rules over top-level factors,
		// and the chain rule for the known functions; it calls itself on inner expressions.
		if(error_flag)return"";
		
		String result="";
		
		if(eq.length()==0){
			error(act.getString(R.string.error_unfilled));
			return"";
		}
		
		// rewrite log(a,b) as ln_(b)/ln_(a)
		do
		{
			int log=eq.indexOf("log");
			if(log!=-1){
				// log(a,b) has no rule of its own, so each one is turned into ln_ quotients before
				// differentiating; the loop runs until no "log" is left.
				String lo=eq.substring(eq.indexOf("log(")+4,StringUtil.brac(eq, eq.indexOf("log")));
				eq=eq.replace("log("+lo+")","(ln_("+lo.split("\\,",-1)[1]+")/ln_("+lo.split("\\,",-1)[0]+"))");
			}
		}while(eq.indexOf("log")!=-1);
	

		int s=0,t=0;
		
		// split into top-level terms
		String eqdiv="";
		// Splits eq at top-level '+' and '-' into terms joined by '|', with each term after the
		// first keeping its leading sign; "x*x-(2)" becomes "x*x" and "-(2)".
		int first=0;
		for(int i=0,n=eq.length();i<n;i++){
			if(eq.charAt(i)=='(')s++;
			if(eq.charAt(i)==')')t++;
			if((eq.charAt(i)=='+'||eq.charAt(i)=='-')&&s==t){
				if(first!=0)eqdiv+="|";
				eqdiv+=eq.substring(first,i);
				first=i;
			}
			if(i==n-1){
				if(first!=0)eqdiv+="|";
				eqdiv+=eq.substring(first);
			}
		}

		String div[]=eqdiv.split("\\|",-1);
		
		for(int i=0,n=div.length;i<n;i++){
			String div2="";
			if(i!=0){
				// The term's sign is copied to the result and removed from the term.
				result+=div[i].substring(0,1);
				div[i]=div[i].substring(1);
			}
			// split the term into top-level factors
			first=0;s=0;t=0;
			// Splits the term the same way at top-level '*' and '/', each factor after the first
			// keeping its operator; "x*x" gives "x" and "*x".
			for(int j=0,m=div[i].length();j<m;j++){
				if(div[i].charAt(j)=='(')s++;
				if(div[i].charAt(j)==')')t++;
				if((div[i].charAt(j)=='*'||div[i].charAt(j)=='/')&&s==t){
					if(first!=0)div2+="|";
					div2+=div[i].substring(first,j);
					first=j;
				}
				if(j==m-1){
					if(first!=0)div2+="|";
					div2+=div[i].substring(first);
				}
			}

			String[] dif;
			dif=div2.split("\\|",-1);
			if(i!=0)result+="(";
			else result+="(";
			
			// product rule: derivative of one factor times the remaining factors
			for(int j=0,m=dif.length;j<m;j++){
				// For factor j the derivative of that factor is followed by all other factors in
				// their order, and these products are joined with '+'.
				if(error_flag)return"";

				String rem="";
				for(int k=0;k<m;k++){
					if(k!=j){
						// When the first factor is among the others it has no operator of its own,
						// so '*' is added in front of it.
						if(k==0)rem+="*";
						rem+=dif[k];
					}
				}
				
				String parse=rem;
				
				

				if(dif[j].indexOf("(")!=-1){
					// Text up to the first '(' gives the function name; a leading '*' or '/' is
					// removed from it.
					String last=StringUtil.match(dif[j], "^.*?\\(")[0];
					char lastChar;
					if((lastChar=last.charAt(0))=='/'){

						last=last.substring(1);
						// A divided factor /g is handled by the quotient rule: the derivative is
						// followed by "/m g / g", which divides by -g twice.
						parse="/m"+dif[j].substring(1)+"/"+dif[j].substring(1)+parse;
					}else if(lastChar=='*'){
						last=last.substring(1);
					}
					// Argument text between the function's opening parenthesis and the factor's
					// final character.
					String br=dif[j].substring(dif[j].indexOf("(")+1,dif[j].length()-1);
					// Plain parentheses: the derivative of the contents.
					if(last.equals("(")){
						parse="("+differential(br)+")"+parse;
					}else if(last.equals("sqr(")){
						// Square root rule (1/2)*u^(-1/2)*u', written with pow and the bracketed
						// exponent m1o2.
						parse="1o2*pow("+br+",[m1o2])*("+differential(br)+")"+parse;
					}else if(last.equals("cbr(")){
						parse="1o3*pow("+br+",[m2o3])*("+differential(br)+")"+parse;
					}else if(last.equals("pow(")){
						// hide inner brackets so that the argument separator can be found
						ArrayList<String>pars=new ArrayList<String>();
						// Inner parenthesised groups are replaced by "from<i>to" markers so that
						// the comma found next is pow's own argument separator; the markers are
						// replaced by the saved groups right after.
						int index=0;
						while(br.indexOf("(")!=-1){
							pars.add(StringUtil.match(br,"\\([^\\(]*?\\)")[0]);
							br=br.replaceFirst("\\([^\\(]*?\\)","from"+index+"to");
							index++;
						}
						String fun1 = "(" + br.substring(0, br.indexOf(",")) + ")";
						String fun2 = "(" + br.substring(br.indexOf(",") + 1) + ")";
						for(int k=0,size=pars.size();k<size;k++){
							br=br.replace("from"+k+"to",pars.get(k));
							fun1=fun1.replace("from"+k+"to",pars.get(k));
							fun2=fun2.replace("from"+k+"to",pars.get(k));
						}
						// Four cases by where x occurs: in both base and exponent pow*(f'*g/f + ln
						// f * g'), only in the base f'*g*pow(f,g-1), only in the exponent pow*ln f
						// * g', and in neither zero.
						if(fun1.indexOf("x")!=-1){
							if(fun2.indexOf("x")!=-1){
								parse="("+last+br+")*("+differential(fun1)+"*"+fun2+"/"+fun1+"+ln_("+fun1+")*"+differential(fun2)+"))"+parse;
							}else{
								parse="("+differential(fun1)+"*"+fun2+"*pow("+fun1+","+fun2+"-1o1))"+parse;
							}
						}else{
							if(fun2.indexOf("x")!=-1){
								parse="("+last+br+")*ln_("+fun1+")*("+differential(fun2)+"))"+parse;
							}else{
								parse="[0o1]"+parse;
							}
						}
					}else if(last.equals("log(")){
					}else if(last.equals("ln_(")){
						// Chain rule for each known function: the inner derivative times or over
						// the outer derivative, with m as a minus sign as in "msin".
						parse="("+differential(br)+")/("+br+")"+parse;
					}else if(last.equals("sin(")){
						parse="("+differential(br)+")*cos("+br+")"+parse;
					}else if(last.equals("cos(")){
						parse="("+differential(br)+")*msin("+br+")"+parse;
					}else if(last.equals("tan(")){
						parse="("+differential(br)+")*pow(sec("+br+"),2)"+parse;
					}else if(last.equals("asi(")){
						parse="("+differential(br)+")/sqr(1o1-pow("+br+",2))"+parse;
					}else if(last.equals("aco(")){
						parse="m("+differential(br)+")/sqr(1o1-pow("+br+",2))"+parse;
					}else if(last.equals("ata(")){
						parse="("+differential(br)+")/(1o1+pow("+br+",2))"+parse;
					}else if(last.equals("sih(")){
						parse="("+differential(br)+")*coh("+br+")"+parse;
					}else if(last.equals("coh(")){
						parse="("+differential(br)+")*sih("+br+")"+parse;
					}else if(last.equals("tah(")){
						parse="("+differential(br)+")/pow(coh("+br+"),2)"+parse;
					}else if(last.equals("ash(")){
						parse="("+differential(br)+")/sqr(1o1+pow("+br+",2))"+parse;
					}else if(last.equals("ach(")){
						parse="("+differential(br)+")/sqr(pow("+br+",2)-1o1)"+parse;
					}else if(last.equals("ath(")){
						parse="("+differential(br)+")/(1o1-pow("+br+",2))"+parse;
					}else if(last.equals("csc(")){
						parse="("+differential(br)+")*mcsc("+br+")*cot("+br+")"+parse;
					}else if(last.equals("sec(")){
						parse="("+differential(br)+")*sec("+br+")*tan("+br+")"+parse;
					}else if(last.equals("cot(")){
						parse="("+differential(br)+")*mpow(csc("+br+"),2)"+parse;
					}else if(last.equals("cmb(")||last.equals("pmt(")){
						// Permutations, combinations and absolute value have no derivative rule
						// here and end the derivation with an error.
						error(act.getString(R.string.error_cpDif));
						return"";
					}else if(last.equals("abs(")){
						error(act.getString(R.string.error_absDif));
						return"";
					}

				}else{
					// A factor without parentheses is x itself (derivative 1, or -1/x^2 when it is
					// divided) or a constant; a constant factor sets parse to 0o1 alone, dropping
					// the other factors, because the whole product's derivative contribution is
					// zero.
					if(dif[j].indexOf("x")!=-1){
						if(dif[j].charAt(0)=='/'){
							parse="m1o1/pow(x,2)"+parse;
						}else{
							parse="1o1"+parse;
						}
					}else parse="0o1";
				}
				
				// For "x" and "*x" the two product terms are 1o1*x and 1o1*x, and the finished
				// term is "(1o1*x+1o1*x)".
				result+=parse;
				
				if(j!=m-1)result+="+";
			}
			
			result+=")";
		}
		
		// Removes empty groups and the operator in front of them and merges doubled signs, with m
		// counting as minus, repeating until no "()" remains.
		do{result=result.replaceAll("[\\+\\-\\*/]\\(\\)","").replaceAll("\\(\\)","").replaceAll("\\-\\-","+").replaceAll("\\-\\+","-").replaceAll("\\+\\-","-").replaceAll("\\+\\+","+").replaceAll("\\-m","+").replaceAll("m\\-","+").replace("mm","+");
		}while(result.indexOf("()")!=-1);
		// One pair of brackets around the whole result is removed.
		if(result.length()>0&&result.charAt(0)=='('&&StringUtil.brac(result, 0)==result.length()-1)result=result.substring(1,result.length()-1);
		
		return result;
	}
	
	// numerical integration of eq from value2 to value1 by Gaussian quadrature
	static String itg(String eq,String value1,String value2){
		// Maps the interval between the limits onto [-1,1] with x = width*t + middle and sums
		// weight times function value over symmetric nodes; the total is multiplied by width. Each
		// function value is a separate calc call.
		if(error_flag)return"";
		
		if(eq.length()==0||value1.length()==0||value2.length()==0)error(act.getString(R.string.error_unfilled));
		else{
			Number o1=new Number(value1);
			Number o2=new Number(value2);
	
			// width is (value1-value2)/2 and middle (value1+value2)/2; for limits 3 and 1 these
			// are 1 and 2, so t from -1 to 1 covers 1 to 3.
			String width=roundN((o1.toDouble()-o2.toDouble())/2,keta-1).replace("-","m");
			String middle=roundN((o1.toDouble()+o2.toDouble())/2,keta-1).replace("-","m");
			
			double[] w,t;
			// The table is chosen by a setting: 13 node and weight pairs or 26, and since node 0
			// is used once and the others at +t and -t, this means 25 or 51 evaluations.
			if(!Main.setting_itg){
				t=new double[]{0.0,0.1252334085114689,0.2485057483204693,0.3678314989981802,0.48133945047815707,0.5873179542866175,0.6840598954700559,0.7699026741943047,0.8435581241611533,0.9041172563704749,0.9505377959431213,0.9815606342467192,0.9969339225295955};
				w=new double[]{0.12555689390547434,0.12458416453615608,0.12162630352394838,0.11671205350175683,0.11002260497764407,0.10164973227906028,0.09154946829504922,0.0799202753336017,0.06725090705083994,0.05369701760775624,0.03891523046929948,0.02303608403898223,0.0082577114331684};
			}else{
				t=new double[]{0.0,0.061544483005685,0.12286469261071,0.183718939421048,0.243866883720988,0.303089538931107,0.361172305809387,0.417885382193037,0.473002731445714,0.526325284334719,0.577662930241222,0.626810099010317,0.673566368473468,0.717766406813084,0.759259263037357,0.7978737979985,0.833442628760834,0.865847065293275,0.894991997878275,0.920747115281701,0.942974571228974,0.961614986425842,0.976663921459517,0.988035794534077,0.995556969790498,0.999262104992609};
				w=new double[]{0.0615808180678329,0.0614711898714253,0.061128509717053,0.0605394553760458,0.059720340324174,0.0586896800223942,0.0574371163615678,0.0559508112204123,0.0542511298885454,0.0523628858064074,0.0502776790807156,0.0479825371388367,0.0455029130499217,0.04287284502017,0.0400838255040323,0.0371162714834155,0.0340021302743293,0.0307923001673874,0.0274753175878517,0.0240099456069532,0.0204353711458828,0.0168478177091283,0.0132362291955716,0.0094739733861742,0.0055619321353567,0.0019873838923303};
			}
			
			// map [-1,1] onto the integration range
			String eq_ok=eq.replace("x","("+width+"*x+"+middle+")");
			// Node t[0] is 0, so it is counted once.
			double sum=new Number(calc(Double.toString(w[0]).replace("-","m")+"*("+eq_ok.replace("x",Double.toString(t[0]).replace("-","m"))+")")).toDouble();
			if(error_flag)return"";
			for(int i=1;i<t.length;i++){
				sum+=new Number(calc(Double.toString(w[i]).replace("-","m")+"*("+eq_ok.replace("x",Double.toString(t[i]).replace("-","m"))+")")).toDouble();
				if(error_flag)return"";
				
				// Each positive node has a matching negative node with the same weight, written
				// with the m prefix.
				sum+=new Number(calc(Double.toString(w[i]).replace("-","m")+"*("+eq_ok.replace("x","m"+Double.toString(t[i]).replace("-","m"))+")")).toDouble();
				if(error_flag)return"";				
			}	
			// The sum covers [-1,1], so it is multiplied by width to give the integral over the
			// real interval.
			return toRFrac(sum*new Number(width).toDouble());
		}
		return"";
	}
	// converts an angle in the current unit to radians
	static double pi(String eq){
		// Converts an angle in the current unit to radians. In radian mode, a fraction whose p is
		// 1, with e 0, r 1 and a small exponent is read as (n/d)*pi: E is folded into n or d and n
		// is reduced modulo 2d, so 7/2 gives 3/2 and the angle 3*pi/2; this keeps exact multiples
		// of pi exact before Math.sin and the others.
		Number num=new Number(eq);
		if(num.fracable&&angle.equals("rad")&&num.e==0&&num.r==1&&num.p==1&&(num.E==0||Integer.toString(sqrt_lim).length()-1+Math.abs(num.E)<=keta)){
			if(num.E>0)num.n=(long)(num.n*Math.pow(10,num.E));
			else if(num.E<0)num.d=(long)(num.d*Math.pow(10,-num.E));
			
			num.n=num.n%(2*num.d);
			return Math.PI*num.n/num.d;
		}
			
		
		// Every other value goes through doubles; degrees are multiplied by pi/180 and gradians by
		// pi/200.
		double value=num.toDouble();
		if(angle.equals("deg"))value=value*Math.PI/180;
		if(angle.equals("gra"))value=value*Math.PI/200;
		return value;
	}
	static String sin(String eq){
		if(error_flag)return"";
		
		if(eq.length()==0)error(act.getString(R.string.error_unfilled));
		else{
			// Brackets and the m sign are turned back into plain numeric text before the angle is
			// read.
			eq=eq.replace("m","-");eq=eq.replaceAll("[\\[\\]]","");
			String result=toRFrac(Math.sin(pi(eq))).replace("-","m");
			
			// Results below 1e-15 in magnitude become exactly zero, so sin(pi), which is about
			// 1.2e-16 in doubles, gives 0o1.
			if(Math.abs(new Number(result).toDouble())<1/Math.pow(10,keta-1))result="0o1";
			
			result=result.replace("-","m");
	
			return result;
		}
		return"";
	}
	static String cos(String eq){
		if(error_flag)return"";
		
		if(eq.length()==0)error(act.getString(R.string.error_unfilled));
		else{
			eq=eq.replace("m","-");eq=eq.replaceAll("[\\[\\]]","");
			String result=toRFrac(Math.cos(pi(eq))).replace("-","m");
			
			if(Math.abs(new Number(result).toDouble())<1/Math.pow(10,keta-1))result="0o1";
			
			result=result.replace("-","m");
	
			return result;
		}
		return"";
	}
	static String tan(String eq){
		if(error_flag)return"";
		
		if(eq.length()==0)error(act.getString(R.string.error_unfilled));
		else{
			eq=eq.replace("m","-");eq=eq.replaceAll("[\\[\\]]","");
			double pi=pi(eq);
			// Poles are detected by comparing |x|, rounded to keta-1 digits, with pi/2 and 3*pi/2.
			if(roundN(Math.abs(pi),keta-1).equals(roundN(Math.PI/2,keta-1))||roundN(Math.abs(pi),keta-1).equals(roundN(3*Math.PI/2,keta-1))){
				error(act.getString(R.string.error_tan));
				return"";
			}
			String result=toRFrac(Math.tan(pi)).replace("-","m");
			
			if(Math.abs(new Number(result).toDouble())<1/Math.pow(10,keta-1))result="0o1";
			
			result=result.replace("-","m");
	
			return result;
		}
		return"";
	}
	static String asi(String eq){
		if(error_flag)return"";
		
		if(eq.length()==0)error(act.getString(R.string.error_unfilled));
		else{
			// Inverse functions compute in radians and convert the result back to degrees or
			// gradians when the unit asks for it.
			double result=Math.asin(new Number(eq).toDouble());
			if(angle.equals("deg"))result=result/Math.PI*180;
			if(angle.equals("gra"))result=result/Math.PI*200;
			return toRFrac(result).replace("-","m");
		}
		return"";
	}
	static String aco(String eq){
		if(error_flag)return"";
		
		if(eq.length()==0)error(act.getString(R.string.error_unfilled));
		else{
			double result=Math.acos(new Number(eq).toDouble());
			if(angle.equals("deg"))result=result/Math.PI*180;
			if(angle.equals("gra"))result=result/Math.PI*200;
			return toRFrac(result).replace("-","m");
		}
		return"";
	}
	static String ata(String eq){
		if(error_flag)return"";
		
		if(eq.length()==0)error(act.getString(R.string.error_unfilled));
		else{
			double result=Math.atan(new Number(eq).toDouble());
			if(angle.equals("deg"))result=result/Math.PI*180;
			if(angle.equals("gra"))result=result/Math.PI*200;
			return toRFrac(result).replace("-","m");
		}
		return"";
	}
	/**
	 * Hyperbolic functions return rounded decimals through roundN, not toRFrac.
	 */
	static String sih(String eq){
		if(error_flag)return"";
		
		if(eq.length()==0)error(act.getString(R.string.error_unfilled));
		else
			return roundN(Math.sinh(new Number(eq).toDouble()),keta-1).replace("-","m");
		
		return"";
	}

	static String coh(String eq){
		if(error_flag)return"";
		
		if(eq.length()==0)error(act.getString(R.string.error_unfilled));
		else
			return roundN(Math.cosh(new Number(eq).toDouble()),keta-1).replace("-","m");
		
		return"";
	}

	static String tah(String eq){
		if(error_flag)return"";
		
		if(eq.length()==0)error(act.getString(R.string.error_unfilled));
		else
			return roundN(Math.tanh(new Number(eq).toDouble()),keta-1).replace("-","m");
		
		return"";
	}

	static String ash(String eq){
		if(error_flag)return"";
		
		if(eq.length()==0)error(act.getString(R.string.error_unfilled));
		else{
			double result=new Number(eq).toDouble();
			// Inverse hyperbolic sine from ln(x + sqrt(x^2+1)).
			result=Math.log(result+Math.sqrt(result*result+1));
			return roundN(result,keta-1).replace("-","m");
		}
		return"";
	}

	static String ach(String eq){
		if(error_flag)return"";
		
		if(eq.length()==0)error(act.getString(R.string.error_unfilled));
		else{
			double result=new Number(eq).toDouble();
			// Inverse hyperbolic cosine from ln(x + sqrt(x^2-1)).
			result=Math.log(result+Math.sqrt(result*result-1));
			return roundN(result,keta-1).replace("-","m");
		}
		return"";
	}

	static String ath(String eq){
		if(error_flag)return"";
		
		if(eq.length()==0)error(act.getString(R.string.error_unfilled));
		else{
			double result=new Number(eq).toDouble();
			// Inverse hyperbolic tangent from 0.5*ln((1+x)/(1-x)).
			result=0.5*Math.log((1+result)/(1-result));
			return roundN(result,keta-1).replace("-","m");
		}
		return"";
	}

	static String csc(String eq){
		if(error_flag)return"";
		
		if(eq.length()==0)error(act.getString(R.string.error_unfilled));
		else{
			// Reciprocal trigonometric functions use the same angle conversion as sin, cos and tan
			// and pass the reciprocal to toRFrac.
			return toRFrac(1/Math.sin(pi(eq.replace("m","-").replaceAll("[\\[\\]]","")))).replace("-","m");
		}
		return"";
	}
	static String sec(String eq){
		if(error_flag)return"";
		
		if(eq.length()==0)error(act.getString(R.string.error_unfilled));
		else{
			return toRFrac(1/Math.cos(pi(eq.replace("m","-").replaceAll("[\\[\\]]","")))).replace("-","m");
		}
		return"";
	}
	static String cot(String eq){
		if(error_flag)return"";
		
		if(eq.length()==0)error(act.getString(R.string.error_unfilled));
		else{
			return toRFrac(1/Math.tan(pi(eq.replace("m","-").replaceAll("[\\[\\]]","")))).replace("-","m");
		}
		return"";
	}
	/**
	 * Sums eq over every integer x from value1 to value2, both inclusive, substituting each as the
	 * fraction "i o1" and evaluating it with calc; non-integer limits set an error. sgm(x,1,3)
	 * gives 1+2+3 = 6.
	 */
	static String sgm(String eq,String value1,String value2){
		if(error_flag)return"";
		
		if(eq.length()==0||value1.length()==0||value2.length()==0)error(act.getString(R.string.error_unfilled));
		else{
			String result="";
			double ans=0;
			
			Number o1=new Number(value1);
			Number o2=new Number(value2);

			if(o1.isInt()&&o2.isInt()){
				// The integer value is rebuilt from n times 10^E.
				long first=o1.n*(long)(Math.pow(10,o1.E));
				long last=o2.n*(long)(Math.pow(10,o2.E));
				for(long i=first;i<=last;i++){
					ans+=new Number(calc(eq.replace("x",i+"o1"))).toDouble();
					if(error_flag)return"";
				}
				result=toRFrac(ans);
				
				return result.replace("-","m");
			}else error(act.getString(R.string.error_sgm));
		}
		return"";
	}
	/**
	 * Number of ordered selections n!/(n-r)!, as the product of r falling factors; pmt(5,2) = 5*4
	 * = 20. Both arguments must be plain non-negative integers with the first at least the second.
	 */
	static String pmt(String expr1,String expr2){
		if(error_flag)return"";
		
		if(expr1.length()==0||expr2.length()==0)error(act.getString(R.string.error_unfilled));
		else{
			double result=1;
			
			Number o1=new Number(expr1);
			Number o2=new Number(expr2);
			
			if(!o1.fracable||!o2.fracable||o1.d!=1||o1.p!=0||o1.e!=0||o1.r!=1||o1.E<0||o2.d!=1||o2.p!=0||o2.e!=0||o2.r!=1||o2.E<0||o1.toDouble()<o2.toDouble()){
				error(act.getString(R.string.error_p));
				return"";
			}	
			
			for(int i=0;i<o2.toDouble();i++){
				result*=(o1.toDouble()-i);
			}
			
			// 1e-7 is added before truncation so that a product just under an integer through
			// rounding is not cut down by one; values of 10^16 or more are returned as rounded
			// decimals.
			if(result<Math.pow(10,keta))return(long)(result+10e-8)+"o1";
			else return roundN(result,keta-1);
		}
		return"";
	}
	/**
	 * Number of combinations, with the same argument rules as pmt.
	 */
	static String cmb(String expr1,String expr2){
		if(error_flag)return"";
		
		if(expr1.length()==0||expr2.length()==0)error(act.getString(R.string.error_unfilled));
		else{
			double result=1;
			

			Number o1=new Number(expr1);
			Number o2=new Number(expr2);
			
			if(!o1.fracable||!o2.fracable||o1.d!=1||o1.p!=0||o1.e!=0||o1.r!=1||o1.E<0||o2.d!=1||o2.p!=0||o2.e!=0||o2.r!=1||o2.E<0||o1.toDouble()<o2.toDouble()){
				error(act.getString(R.string.error_c));
				return"";
			}	

			for(int i=0;i<o2.toDouble();i++){
				// Multiplying before dividing keeps each intermediate a whole binomial
				// coefficient; cmb(5,2) runs 1*5/1 = 5, then 5*4/2 = 10.
				result=result*(o1.toDouble()-i)/(i+1);
			}

			if(result<Math.pow(10,keta))return(long)(result+10e-8)+"o1";
			else return roundN(result,keta-1);
			
		}
		return"";
	}

	/**
	 * Matrix operations; op is the first three characters of the mat argument and expr the matrix
	 * text after the character that follows them. Each element is evaluated with calc, kept as
	 * text in items and as a double in ele, both in row-major order.
	 */
	static String mat(String op,String expr){
		String result="";

		String[]items=expr.split("[;:]",-1);
		double[]ele=new double[items.length];
		for(int i=0,n=items.length;i<n;i++){
			items[i]=calc(items[i]).replace("[","").replace("]","");
			ele[i]=new Number(items[i]).toDouble();
			if(error_flag)return"";
		}
		// Rows and columns are counted as in add.
		int mm=expr.split(";").length;
		int nn=expr.split("[:;]").length/mm;
		
		if(op.equals("det")){
			if(error_flag)return"";
			
			if(mm!=nn){
				error(act.getString(R.string.error_matrix));
				return"";
			}

			// Gaussian elimination, tracking the sign of row swaps
			boolean plus=true;
			// Column operations: for each row i, column j is reduced by ele[i][j]/ele[i][i] times
			// column i, which zeroes row i to the right of the diagonal and leaves the determinant
			// unchanged; a zero pivot first triggers a row swap. For [[1,2],[3,4]], column 1 minus
			// 2 times column 0 gives the diagonal 1 and -2, so the determinant is -2.
			for(int i=0;i<nn;i++){
				for(int j=0;j<nn;j++){
					if(i<j){
						// A zero pivot is swapped with a row that has a non-zero entry in that
						// column. Each swap flips plus.
						if(ele[i*nn+i]==0){
							for(int k=0;k<nn;k++){
								if(ele[k*nn+i]!=0){
									for(int l=0;l<nn;l++){
										double tmp=ele[i*nn+l];
										ele[i*nn+l]=ele[k*nn+l];
										ele[k*nn+l]=tmp;
									}
									if(plus)plus=false;
									else plus=true;
									break;
								}
							}
							// No row has a non-zero entry in this column, so the matrix is
							// singular and the determinant is 0.
							if(ele[i*nn+i]==0)return"0o1";
						}
						
						double tmp=ele[i*nn+j]/ele[i*nn+i];
						for(int k=0;k<nn;k++){
							ele[k*nn+j]-=ele[k*nn+i]*tmp;
						}
					}
				}
			}
	
			double det=1;
			for(int i=0;i<nn;i++){
				det*=ele[i*nn+i];
			}
			// An odd number of row swaps changes the determinant's sign.
			if(!plus)det*=-1;
			result=roundN(det,keta-1);
			
			
		}else if(op.equals("trn")){
			
			// Transpose: items are read column by column and written out row by row, so an m by n
			// matrix becomes n by m.
			for(int i=0;i<nn;i++){
				for(int j=0;j<mm;j++){
						result+=items[j*nn+i];
					if(j!=mm-1||i!=nn-1)if(j==mm-1)result+=";";
						else result+=":";
				}
			}
			
		}else if(op.equals("inv")){
			if(error_flag)return"";
			
			if(mm!=nn){
				error(act.getString(R.string.error_matrix));
				return"";
			}
			// Gauss-Jordan elimination alongside the identity matrix
			double []b=new double[mm*nn];
			// b starts as the identity matrix; every column operation applied to ele is applied to
			// b as well, so when ele becomes the identity, b has become the inverse.
			for(int i=0;i<mm;i++){
				for(int j=0;j<nn;j++){
					if(j==i)b[i*nn+j]=1;
					else b[i*nn+j]=0;
				}
			}
			for(int i=0;i<nn;i++){
				// A zero pivot is replaced by swapping column i with a later column that has a
				// non-zero entry in row i.
				if(ele[i*nn+i]==0){
					loop:
					for(int j=i+1;j<nn;j++){
						if(ele[i*nn+j]!=0){
							for(int k=0;k<nn;k++){
								double tmp=ele[k*nn+j];
								ele[k*nn+j]=ele[k*nn+i];
								ele[k*nn+i]=tmp;
								
								tmp=b[k*nn+j];
								b[k*nn+j]=b[k*nn+i];
								b[k*nn+i]=tmp;
							}
							break loop;
						}
					}
				}
				
				// The pivot column is scaled so the pivot becomes 1; a pivot that is still zero
				// means the matrix has no inverse.
				if(ele[i*nn+i]!=0){
					double tmp=1/ele[i*nn+i];
					for(int j=0;j<nn;j++){
						ele[j*nn+i]*=tmp;
						b[j*nn+i]*=tmp;
					}
				}else{
					error(act.getString(R.string.error_inv));
					return"";
				}
				
				// Every other column is cleared in row i by subtracting a multiple of the pivot
				// column.
				for(int j=0;j<nn;j++){
					if(i!=j){
						double tmp=ele[i*nn+j];
						for(int k=0;k<nn;k++){
							ele[k*nn+j]=ele[k*nn+j]-ele[k*nn+i]*tmp;
							b[k*nn+j]=b[k*nn+j]-b[k*nn+i]*tmp;
						}
					}
				}
			}
			
			
			// The inverse is written with each element rounded to keta-1 digits.
			for(int i=0;i<mm;i++){
				for(int j=0;j<nn;j++){
						result+=roundN(b[i*nn+j],keta-1);
					if(i!=mm-1||j!=nn-1)if(j==nn-1)result+=";";
						else result+=":";
				}
			}
	
		}else if(op.equals("p_2")){
			
			for(int i=0;i<mm;i++){
				for(int j=0;j<nn;j++){
						result+=items[i*nn+j];
					if(i!=mm-1||j!=nn-1)if(j==nn-1)result+=";";
						else result+=":";
				}
			}
			// Square and cube are computed by calc as matrix products of the evaluated matrix with
			// itself.
			result=calc("["+result+"]*["+result+"]");
	
		}else if(op.equals("p_3")){
			
			for(int i=0;i<mm;i++){
				for(int j=0;j<nn;j++){
						result+=items[i*nn+j];
					if(i!=mm-1||j!=nn-1)if(j==nn-1)result+=";";
						else result+=":";
				}
			}
			result=calc("["+result+"]*["+result+"]*["+result+"]");

		}else{
			
			// Any other op returns the matrix with its elements evaluated.
			for(int i=0;i<mm;i++){
				for(int j=0;j<nn;j++){
						result+=items[i*nn+j];
					if(i!=mm-1||j!=nn-1)if(j==nn-1)result+=";";
						else result+=":";
				}
			}

		}
		
		// Brackets are removed from the result, which is spliced back into the caller's text, and
		// minus is written as m.
		return result.replace("[","").replace("]","").replace("-","m");
	}
	
	/**
	 * Euclid's algorithm by recursion; gcd(a,0) is a and gcd(0,0) is 0, which is why callers check
	 * for zero before dividing. The sign follows Java's remainder, so gcd(4,-6) is -2, and
	 * dividing n and d by it flips both signs together.
	 */
	static long gcd(long a,long b){
		// Returns 1 once an error is set, so divisions by the result still run safely while the
		// evaluation unwinds.
		if(error_flag)return 1;
		return b==0?a:gcd(b,a%b);
	}
	
	// largest k such that k*k divides n
	static long de_root(long n){
		// For 72 the loop removes 2^2 (72 to 18) and then 3^2 (18 to 2), returning 6, since 72 =
		// 6^2 * 2; values below 4 return 1.
		long result=1;
		loop:for(long i=2;i*i<=n;i++){
			if(n%(i*i)==0){
				result*=i;
				n/=i*i;
				// i is stepped back so that the next pass tests the same square again, catching
				// repeated factors such as 2^2 twice in 16.
				i--;
				continue loop;
			}
		}
		return result;
	}
	
	// fast floating point evaluation of an expression
	static double rapid(String eqt){
		
		// Evaluates expression text quickly with doubles only: the pi and e tokens "1o1p1" and
		// "1o1e1" become their double values first. The trigonometric cases call Math directly,
		// without any angle unit conversion.
		eqt=eqt.replace("1o1p1",""+Math.PI).replace("1o1e1",""+Math.E);
		if(eqt.indexOf("o")!=-1){
			// Each fraction token is replaced by its rounded decimal, with "0o1" written as 0,
			// until none is left.
			for(Matcher m=Pattern.compile("[\\d\\.\\-]+o\\d+(p[m\\d]+){0,1}(e[m\\d]+){0,1}(r[m\\d]+){0,1}(E[m\\d]+){0,1}").matcher(eqt);m.find(0);m=Pattern.compile("[\\d\\.\\-]+o\\d+(p[m\\d]+){0,1}(e[m\\d]+){0,1}(r[m\\d]+){0,1}(E[m\\d]+){0,1}").matcher(eqt)){
				String sin=m.group();
				eqt=eqt.replace(sin,roundN(new Number(sin).toDouble(),keta-1).replace("0o1","0").replace("E-", "Em"));
			}
		}

		// The innermost parenthesised group is evaluated recursively and replaced by its bracketed
		// decimal until no parentheses remain.
		for(Matcher m1=Pattern.compile("\\([^\\(]*?\\)").matcher(eqt);m1.find(0);m1=Pattern.compile("\\([^\\(]*?\\)").matcher(eqt)){
			String sin=m1.group();
			eqt=eqt.replace(sin,"["+roundN(rapid(sin.substring(1, sin.length()-1)),keta-1).replace("0o1","0")+"]");
		}
	
		// Finds each bracketed value preceded by an operator or a three-letter function name; an
		// operator just drops the brackets, and a function name is replaced by the function's
		// double value.
		String[]all=StringUtil.match(eqt,"([^\\+\\-\\*/]{3,3}|[\\+\\-\\*/])\\[.*?\\]");
		for(int i=0,n=all.length;i<n;i++){
			all[i]=all[i].replace("m","-");
			if(all[i].charAt(0)=='+')eqt=eqt.replace(all[i],"+"+all[i].subSequence(2, all[i].length()-1));
			else if(all[i].charAt(0)=='-')eqt=eqt.replace(all[i],"-"+all[i].subSequence(2, all[i].length()-1));
			else if(all[i].charAt(0)=='*')eqt=eqt.replace(all[i],"*"+all[i].subSequence(2, all[i].length()-1));
			else if(all[i].charAt(0)=='/')eqt=eqt.replace(all[i],"/"+all[i].subSequence(2, all[i].length()-1));
			else if(all[i].substring(0, 3).equals("sqr"))eqt=eqt.replace(all[i],""+Math.sqrt(Double.valueOf(all[i].substring(4,all[i].length()-1))));
			else if(all[i].substring(0, 3).equals("cbr"))eqt=eqt.replace(all[i],""+Math.cbrt(Double.valueOf(all[i].substring(4,all[i].length()-1))));
			else if(all[i].substring(0, 3).equals("pow"))eqt=eqt.replace(all[i],""+Math.pow(Double.valueOf(all[i].substring(4,all[i].length()-1).split("\\,",-1)[0]),Double.valueOf(all[i].substring(3,all[i].length()-1).split("\\,",-1)[1])));
			else if(all[i].substring(0, 3).equals("log"))eqt=eqt.replace(all[i],""+Math.log(Double.valueOf(all[i].substring(4,all[i].length()-1).split("\\,",-1)[1]))/Math.log(Double.valueOf(all[i].substring(4,all[i].length()-1).split("\\,",-1)[0])));
			else if(all[i].substring(0, 3).equals("ln_"))eqt=eqt.replace(all[i],""+Math.log(Double.valueOf(all[i].substring(4,all[i].length()-1))));
			else if(all[i].substring(0, 3).equals("abs"))eqt=eqt.replace(all[i],""+Math.abs(Double.valueOf(all[i].substring(4,all[i].length()-1))));
			else if(all[i].substring(0, 3).equals("sin"))eqt=eqt.replace(all[i],""+Math.sin(Double.valueOf(all[i].substring(4,all[i].length()-1))));
			else if(all[i].substring(0, 3).equals("cos"))eqt=eqt.replace(all[i],""+Math.cos(Double.valueOf(all[i].substring(4,all[i].length()-1))));
			else if(all[i].substring(0, 3).equals("tan"))eqt=eqt.replace(all[i],""+Math.tan(Double.valueOf(all[i].substring(4,all[i].length()-1))));
			else if(all[i].substring(0, 3).equals("asi"))eqt=eqt.replace(all[i],""+Math.asin(Double.valueOf(all[i].substring(4,all[i].length()-1))));
			else if(all[i].substring(0, 3).equals("sih"))eqt=eqt.replace(all[i],""+Math.sinh(Double.valueOf(all[i].substring(4,all[i].length()-1))));
			else if(all[i].substring(0, 3).equals("coh"))eqt=eqt.replace(all[i],""+Math.cosh(Double.valueOf(all[i].substring(4,all[i].length()-1))));
			else if(all[i].substring(0, 3).equals("tah"))eqt=eqt.replace(all[i],""+Math.tanh(Double.valueOf(all[i].substring(4,all[i].length()-1))));
			else if(all[i].substring(0, 3).equals("csc"))eqt=eqt.replace(all[i],""+(1/Math.sin(Double.valueOf(all[i].substring(4,all[i].length()-1)))));
			else if(all[i].substring(0, 3).equals("sec"))eqt=eqt.replace(all[i],""+(1/Math.cos(Double.valueOf(all[i].substring(4,all[i].length()-1)))));
			else if(all[i].substring(0, 3).equals("cot"))eqt=eqt.replace(all[i],""+(1/Math.tan(Double.valueOf(all[i].substring(4,all[i].length()-1)))));
			
		}
		eqt=eqt.replace("[","").replace("]","");
		// Adjacent signs are merged, and a minus after * or / becomes m so that it stays attached
		// to the following number.
		eqt=eqt.replace("+-","-").replace("-+","-").replace("++","+").replace("--","+").replace("*+","*").replace("/+","/").replace("*-","*m").replace("/-","/m");
		eqt=eqt.replace("E-","Em");
		String[]tmp;
		tmp=eqt.split("\\,",-1);
		
		for(int j=0,n2=tmp.length;j<n2;j++){
			// Multiplication and division are applied first, leftmost match first, with m turned
			// into '-' for parsing and back afterwards; addition and subtraction follow in the
			// next loop.
			for(Matcher m2=Pattern.compile("[m\\d\\.]+(E[m\\d]+){0,1}[\\*/][m\\d\\.]+(E[m\\d]+){0,1}").matcher(eqt);m2.find(0);m2=Pattern.compile("[m\\d\\.]+(E[m\\d]+){0,1}[\\*/][m\\d\\.]+(E[m\\d]+){0,1}").matcher(eqt)){
				String sin=m2.group();
				if(sin.indexOf("*")!=-1)eqt=eqt.replace(sin,(""+Double.valueOf(sin.split("\\*",-1)[0].replace("m","-"))*Double.valueOf(sin.split("\\*",-1)[1].replace("m","-"))).replace("-","m"));
				else eqt=eqt.replace(sin,(""+Double.valueOf(sin.split("/",-1)[0].replace("m","-"))/Double.valueOf(sin.split("/",-1)[1].replace("m","-"))).replace("-","m"));
			}
			
			for(Matcher m3=Pattern.compile("[m\\d\\.]+(E[m\\d]+){0,1}[\\+\\-][m\\d\\.]+(E[m\\d]+){0,1}").matcher(eqt);m3.find(0);m3=Pattern.compile("[m\\d\\.]+(E[m\\d]+){0,1}[\\+\\-][m\\d\\.]+(E[m\\d]+){0,1}").matcher(eqt)){
				String sin=m3.group();
				if(sin.indexOf("+")!=-1)eqt=eqt.replace(sin,(""+(Double.valueOf(sin.split("\\+",-1)[0].replace("m","-"))+Double.valueOf(sin.split("\\+",-1)[1].replace("m","-")))).replace("-","m"));
				else eqt=eqt.replace(sin,(""+(Double.valueOf(sin.split("\\-",-1)[0].replace("m","-"))-Double.valueOf(sin.split("\\-",-1)[1].replace("m","-")))).replace("-","m"));
			}
			
		}
		// After every operator has been applied, only one number is left, with any remaining minus
		// written as m.
		return Double.valueOf(eqt);
	}
}
