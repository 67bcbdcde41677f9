/*
 * Keeps two parallel lists of x and y sample values and mirrors them as two columns of buttons
 * inside the R.id.stat layout. Touching a button selects it and loads its value into an editor on
 * screen_root. setValue writes the result back to the selected button and the matching list slot.
 * Each list always ends with one extra placeholder entry that the statistics skip, so a new blank
 * row stays available. calculate builds a fresh StatCalc for every request, so its cached sums are
 * only reused within that one call.
 */
package jp.gr.java_conf.kyu49.calculator_kyu;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class Stat {
  /**
   * Host activity, used to find views and inflate layouts.
   */
  Activity act;
  /**
   * The R.id.stat container, whose R.id.stat_x and R.id.stat_y children are the button columns.
   */
  LinearLayout lay;
  /**
   * x values, kept index-aligned with stat_y; the last entry is the blank row and is not counted
   * by StatCalc.
   */
  ArrayList<Double> stat_x;
  ArrayList<Double> stat_y;
  /**
   * Shared by every data button. It returns false, so the touch still reaches the button's normal
   * handling after this runs.
   */
  private View.OnTouchListener touchListener = new View.OnTouchListener(){
    @Override
    public boolean onTouch(View v, MotionEvent ev) {
      // Acts only on finger release, so a press that is dragged or cancelled changes nothing.
      if(ev.getAction() == MotionEvent.ACTION_UP){
        // A null tag means this button is not the one being edited, so it becomes the selection;
        // tapping the selected button again takes the else branch and deselects it.
        if(v.getTag()==null){
          final String s;
          LinearLayout ls = (LinearLayout)v.getParent();
          LinearLayout lx = (LinearLayout)ls.getParent();
          // At most one button carries the "editting" tag across both columns, because the old one
          // is cleared here before the new one is tagged.
          View view = lx.findViewWithTag("editting");
          if(view!=null){
            view.setBackgroundResource(R.drawable.button_shape_stat);
            view.setTag(null);
          }
          // Example: a column with child 0 plus three buttons has childCount 4; tapping view index
          // 3 gives num 2, which equals 4-2, so add(3) appends a fresh blank row.
          int num = ls.indexOfChild(v)-1;
          if(num==ls.getChildCount() - 2)add(num+1);//最後の1つなら新規に追加
          v.setBackgroundResource(R.drawable.button_shape_selected_stat);
          v.setTag("editting");
          // The parent column's id decides which list supplies the value.
          if(ls.getId()==R.id.stat_x){
            s = Calculator.roundN(stat_x.get(num),Calculator.keta-1);
          }else{
            s = Calculator.roundN(stat_y.get(num),Calculator.keta-1);
          }
          
          // Both display areas are emptied before the editor for the selected value is built.
          LinearLayout screen_root = (LinearLayout)act.findViewById(R.id.screen_root);
          screen_root.removeAllViews();
          final LinearLayout answer_screen = (LinearLayout)act.findViewById(R.id.answer_screen);
          answer_screen.removeAllViews(); 
          EditText ed_ans = (EditText)act.getLayoutInflater().inflate(R.layout.number, null);
          // The literal "0o1" gives an empty field; any other text has its exponent part replaced
          // by "*" (for example "1.5E7" shows "1.5*").
          if(s.equals("0o1"))ed_ans.setText("");
          else ed_ans.setText(s.replaceAll("E.*","*"));
          Main.setting(ed_ans,ed_ans.getTextSize());
          ed_ans.requestFocus();
          screen_root.addView(ed_ans);
          // With an exponent, a power layout is added that holds base "10" and the text after "E",
          // with "m" turned into "-". The exponent is drawn at 0.8 of the normal text size, and a
          // final empty field is added and focused.
          if(s.indexOf("E")!=-1){
            LinearLayout ly = (LinearLayout)act.getLayoutInflater().inflate(R.layout.power, null);
            EditText ed = (EditText)act.getLayoutInflater().inflate(R.layout.number, null);
            ed.setText("10");
            Main.setting(ed,ed.getTextSize());
            LinearLayout sc_base = (LinearLayout)ly.findViewById(R.id.form);
            sc_base.addView(ed);
            EditText ed_ = (EditText)act.getLayoutInflater().inflate(R.layout.number, null);
            ed_.setText(s.substring(s.indexOf("E")+1).replace("m","-"));
            Main.setting(ed_,ed_.getTextSize()*0.8f);
            LinearLayout sc_pow = (LinearLayout)ly.findViewById(R.id.pow);
            sc_pow.addView(ed_);
            screen_root.addView(ly);
            EditText ed2 = (EditText)act.getLayoutInflater().inflate(R.layout.number, null);
            ed2.requestFocus();
            Main.setting(ed2,ed2.getTextSize());
            screen_root.addView(ed2);
          }
        }else{
          // Deselects without removing the value; the editor built earlier stays on screen.
          v.setBackgroundResource(R.drawable.button_shape_stat);
          v.setTag(null);
        }
      }
      return false;
    }
  };
  
  /**
   * Parses comma-separated strings into the two lists. The -1 limit keeps empty trailing fields,
   * which Double.valueOf rejects with NumberFormatException. Example: "1.0,2.5,0.0" gives [1.0,
   * 2.5, 0.0].
   */
  Stat(String s_x, String s_y, Activity activity){
    act = activity;
    lay = (LinearLayout)act.findViewById(R.id.stat);
    String[] str_x = s_x.split("\\,",-1);
    stat_x=new ArrayList<Double>(str_x.length);
    for(String s:str_x){
      stat_x.add(Double.valueOf(s));
    }
    String[] str_y = s_y.split("\\,",-1);
    stat_y=new ArrayList<Double>(str_y.length);
    for(String s:str_y){
      stat_y.add(Double.valueOf(s));
    }
  }
  
  /**
   * Resets each list to a lone 0 placeholder, which StatCalc counts as zero data points. The
   * button columns are not touched here; setValues rebuilds them from the lists.
   */
  public void initialize(){
    stat_x.clear();
    stat_y.clear();
    stat_x.add(0d);
    stat_y.add(0d);
  }
  
  /**
   * Removes from both lists so x and y stay paired by index. n is the view index, and child 0 of
   * each column is not a data button, so the list index is n-1.
   */
  public void remove(int n){
    stat_x.remove(n-1);
    stat_y.remove(n-1);
    LinearLayout lx = (LinearLayout)lay.findViewById(R.id.stat_x);
    lx.removeViewAt(n);
    LinearLayout ly = (LinearLayout)lay.findViewById(R.id.stat_y);
    ly.removeViewAt(n); 
  }
  /**
   * Inserts a 0 row at list index n in both lists and a "0.0" button at view index n+1 in both
   * columns, keeping the offset of the non-data child 0.
   */
  public void add(int n){
    stat_x.add(n,0d);
    stat_y.add(n,0d);
    Button bt = (Button)act.getLayoutInflater().inflate(R.layout.stat_button, null);
    bt.setText("0.0");
    bt.setOnTouchListener(touchListener);
    LinearLayout lx = (LinearLayout)lay.findViewById(R.id.stat_x);
    lx.addView(bt,n+1);
    Button bt_y = (Button)act.getLayoutInflater().inflate(R.layout.stat_button, null);
    bt_y.setText("0.0");
    bt_y.setOnTouchListener(touchListener);
    LinearLayout ly = (LinearLayout)lay.findViewById(R.id.stat_y);
    ly.addView(bt_y,n+1); 
  }
  
  /**
   * Each value gets a leading comma and substring(1) drops the first one, so [1.0, 0.0] becomes
   * "1.0,0.0". An empty list would make substring(1) throw, so at least the placeholder entry must
   * be present.
   */
  public String output_x(){
    String s =  "";
    for(double d:stat_x) s += ",".concat(String.valueOf(d));
    return s.substring(1);
  }
  public String output_y(){
    String s =  "";
    for(double d:stat_y) s += ",".concat(String.valueOf(d));
    return s.substring(1);
  }
    
  //buttonに数字を反映。各buttonにタッチで動作を
  public void setValue(double n){
    // Requires a selected button; the target is whichever button carries the "editting" tag.
    final Button bt = (Button)lay.findViewWithTag("editting");
    String s = Double.toString(n);
    // Example: 3.14159265 shows as "3.1415..." while the list keeps the full double.
    final String s_length6 = (s.length()>6)? s.substring(0,6)+"..." : s;
    // The text change goes through Main.mHandler, but the list update below happens at once on the
    // calling thread.
    Main.mHandler.post( new Runnable() {
      @Override
      public void run() {    
        bt.setText(s_length6);
      }
    });
    LinearLayout ls = (LinearLayout)bt.getParent();
    // Same child-0 offset as in the touch handler.
    int num = ls.indexOfChild(bt)-1;
    if(ls.getId()==R.id.stat_x)stat_x.set(num,n);
    else stat_y.set(num,n);
  }
  /**
   * Rebuilds both columns from the lists, keeping child 0 and creating one button per entry,
   * placeholder included. Labels are cut to 5 characters plus "..." here, for example "3.141...",
   * which is one character shorter than in setValue.
   */
  public void setValues(){
    LinearLayout ls_x = (LinearLayout)lay.findViewById(R.id.stat_x);
    ls_x.removeViews(1, ls_x.getChildCount()-1);
    int list_size = stat_x.size();
    for(int i = 0;i<list_size;i++){
      Button bt = (Button)act.getLayoutInflater().inflate(R.layout.stat_button, null);
      String s = Double.toString(stat_x.get(i));
      if(s.length()>5) s = s.substring(0,5)+"...";
      bt.setText(s);
      bt.setOnTouchListener(touchListener);
      ls_x.addView(bt);
    }
    LinearLayout ls_y = (LinearLayout)lay.findViewById(R.id.stat_y);
    ls_y.removeViews(1, ls_y.getChildCount()-1);
    list_size = stat_y.size();
    for(int i = 0;i<list_size;i++){
      Button bt = (Button)act.getLayoutInflater().inflate(R.layout.stat_button, null);
      String s = Double.toString(stat_y.get(i));
      if(s.length()>5) s = s.substring(0,5)+"...";
      bt.setText(s);
      bt.setOnTouchListener(touchListener);
      ls_y.addView(bt);
    } 
  }
  
  /**
   * name picks the StatCalc method; type picks the regression model and value is the user input
   * for t, P, Q, R and the estimates. An unmatched name formats the default 0 through toRFrac.
   */
  public String calculate(String name, String type, String value){
    double d = 0;
    StatCalc sc = new StatCalc(name, type, value); //コンストラクタ呼び出し
    String s = Calculator.toRFrac((name.equals("sum_x2"))? sc.sum_x2() :
                     (name.equals("sum_x"))? sc.sum_x() :
                     (name.equals("sum_1ox"))? sc.sum_1ox() :
                     (name.equals("sum_1ox2"))? sc.sum_1ox2() :
                     (name.equals("sum_1ox_y"))? sc.sum_1ox_y() :
                     (name.equals("sum_y2"))? sc.sum_y2() :
                     (name.equals("sum_y"))? sc.sum_y() : 
                     (name.equals("sum_x_y"))? sc.sum_x_y() :
                     (name.equals("sum_x3"))? sc.sum_x3() :
                     (name.equals("sum_x4"))? sc.sum_x4() : 
                     (name.equals("sum_lnx"))? sc.sum_lnx() :
                     (name.equals("sum_lnx2"))? sc.sum_lnx2() : 
                     (name.equals("sum_x2_y"))? sc.sum_x2_y() :
                     (name.equals("sum_lny"))? sc.sum_lny() : 
                     (name.equals("sum_lny2"))? sc.sum_lny2() :
                     (name.equals("sum_x_lny"))? sc.sum_x_lny() :
                     (name.equals("sum_lnx_y"))? sc.sum_lnx_y() :
                     (name.equals("sum_lnx_lny"))? sc.sum_lnx_lny() :
                     (name.equals("n"))? sc.n() :
                     (name.equals("ave_x"))? sc.ave_x() : 
                     (name.equals("ave_y"))? sc.ave_y() :
                     (name.equals("psd_x"))? sc.psd_x() : 
                     (name.equals("sd_x"))? sc.sd_x() : 
                     (name.equals("psd_y"))? sc.psd_y() : 
                     (name.equals("sd_y"))? sc.sd_y() : 
                     (name.equals("max_x"))? sc.max_x() : 
                     (name.equals("min_x"))? sc.min_x() :
                     (name.equals("max_y"))? sc.max_y() : 
                     (name.equals("min_y"))? sc.min_y() : 
                     (name.equals("t"))? sc.t() :
                     (name.equals("A1"))? sc.A1() :
                     (name.equals("B1"))? sc.B1() :
                     (name.equals("A2"))? sc.A2() :
                     (name.equals("B2"))? sc.B2() :
                     (name.equals("C2"))? sc.C2() : 
                     (name.equals("r"))? sc.r() : 
                     (name.equals("est_x"))? sc.est_x() :
                     (name.equals("est_y"))? sc.est_y() :
                     (name.equals("est_x1"))? sc.est_x1() :
                     (name.equals("est_x2"))? sc.est_x2() : d);
    // P, Q and R yield strings, so they replace the formatted number computed above.
    if(name.equals("P")) s = sc.P();
    else if(name.equals("Q")) s = sc.Q();
    else if(name.equals("R")) s = sc.R();
    return s;
  }
  
  /**
   * Each sum is computed lazily over all entries except the trailing placeholder, then cached. The
   * sum flags start true to mean "still to compute", while the B1/A2/B2/C2 flags start false to
   * mean "not yet cached".
   */
  private class StatCalc{
    String name, type, value;
    StatCalc(String n, String t, String v){
      name=n;
      type=t;
      value=v;
    }
    double sum_x2, sum_x, sum_1ox, sum_1ox2,sum_1ox_y, sum_y2, sum_y, sum_x_y, sum_x3, sum_x4;
    double sum_lnx, sum_lnx2, sum_x2_y, sum_lny, sum_lny2, sum_x_lny, sum_lnx_y, sum_lnx_lny;
    boolean sum_x2_flag=true, sum_x_flag=true,sum_1ox_flag=true, sum_1ox2_flag=true,sum_1ox_y_flag=true, 
      sum_y2_flag=true, sum_y_flag=true, sum_x_y_flag=true, sum_x3_flag=true, sum_x4_flag=true;
    boolean sum_lnx_flag=true, sum_lnx2_flag=true, sum_x2_y_flag=true, sum_lny_flag=true, sum_lny2_flag=true,
      sum_x_lny_flag=true, sum_lnx_y_flag=true, sum_lnx_lny_flag=true;
    
    /**
     * Example: stat_x [1, 2, 0] sums only 1 and 2, giving 5.
     */
    double sum_x2(){
      double d;
      if(sum_x2_flag){
        d=0;
        int length_1 = stat_x.size()-1;
        for(int i=0;i<length_1;i++){
          d+=Math.pow(stat_x.get(i),2);
        }
        sum_x2 = d;
        sum_x2_flag=false;
      }
      else d = sum_x2;
      return d;
    }
    double sum_x(){
      double d;
      if(sum_x_flag){
        d=0;
        int length_1 = stat_x.size()-1;
        for(int i=0;i<length_1;i++){
          d+=stat_x.get(i);
        }
        sum_x = d;
        sum_x_flag=false;
      }
      else d = sum_x;
      return d;
    }
    /**
     * A zero x value makes 1/x infinite, and the reciprocal sums inherit that.
     */
    double sum_1ox(){
      double d;
      if(sum_1ox_flag){
        d=0;
        int length_1 = stat_x.size()-1;
        for(int i=0;i<length_1;i++){
          d+=1/stat_x.get(i);
        }
        sum_1ox = d;
        sum_1ox_flag=false;
      }
      else d = sum_1ox;
      return d;
    }
    double sum_1ox2(){
      double d;
      if(sum_1ox2_flag){
        d=0;
        int length_1 = stat_x.size()-1;
        for(int i=0;i<length_1;i++){
          d+=Math.pow(1/stat_x.get(i),2);
        }
        sum_1ox2 = d;
        sum_1ox2_flag=false;
      }
      else d = sum_1ox2;
      return d;
    }
    double sum_1ox_y(){
      double d;
      if(sum_1ox_y_flag){
        d=0;
        int length_1 = stat_x.size()-1;
        for(int i=0;i<length_1;i++){
          d+=1/stat_x.get(i)*stat_y.get(i);
        }
        sum_1ox_y = d;
        sum_1ox_y_flag=false;
      }
      else d = sum_1ox_y;
      return d;
    }
    double sum_y2(){
      double d;
      if(sum_y2_flag){
        d=0;
        int length_1 = stat_y.size()-1;
        for(int i=0;i<length_1;i++){
          d+=Math.pow(stat_y.get(i),2);
        }
        sum_y2 = d;
        sum_y2_flag=false;
      }
      else d = sum_y2;
      return d;
    }
    double sum_y(){
      double d;
      if(sum_y_flag){
        d=0;
        int length_1 = stat_y.size()-1;
        for(int i=0;i<length_1;i++){
          d+=stat_y.get(i);
        }
        sum_y = d;
        sum_y_flag=false;
      }
      else d = sum_y;
      return d;
    }
    double sum_x_y(){
      double d;
      if(sum_x_y_flag){
        d=0;
        int length_1 = stat_x.size()-1;
        for(int i=0;i<length_1;i++){
          d+=stat_x.get(i)*stat_y.get(i);
        }
        sum_x_y = d;
        sum_x_y_flag=false;
      }
      else d = sum_x_y;
      return d;
    } 
    double sum_x3(){
      double d;
      if(sum_x3_flag){
        d=0;
        int length_1 = stat_x.size()-1;
        for(int i=0;i<length_1;i++){
          d+=Math.pow(stat_x.get(i),3);
        }
        sum_x3 = d;
        sum_x3_flag=false;
      }
      else d = sum_x3;
      return d;
    }
    double sum_x4(){
      double d;
      if(sum_x4_flag){
        d=0;
        int length_1 = stat_x.size()-1;
        for(int i=0;i<length_1;i++){
          d+=Math.pow(stat_x.get(i),4);
        }
        sum_x4 = d;
        sum_x4_flag=false;
      }
      else d = sum_x4;
      return d;
    }
    
    /**
     * Math.log gives NaN for negative values and -Infinity for zero, so the log-based sums need
     * positive data.
     */
    double sum_lnx(){
      double d;
      if(sum_lnx_flag){
        d=0;
        int length_1 = stat_x.size()-1;
        for(int i=0;i<length_1;i++){
          d+=Math.log(stat_x.get(i));
        }
        sum_lnx = d;
        sum_lnx_flag=false;
      }
      else d = sum_lnx;
      return d;
    }
    double sum_lnx2(){
      double d;
      if(sum_lnx2_flag){
        d=0;
        int length_1 = stat_x.size()-1;
        for(int i=0;i<length_1;i++){
          d+=Math.pow(Math.log(stat_x.get(i)),2);
        }
        sum_lnx2 = d;
        sum_lnx2_flag=false;
      }
      else d = sum_lnx2;
      return d;
    }
    double sum_x2_y(){
      double d;
      if(sum_lnx2_flag){
        d=0;
        int length_1 = stat_x.size()-1;
        for(int i=0;i<length_1;i++){
          d+=Math.pow(stat_x.get(i),2)*stat_y.get(i);
        }
        sum_x2_y = d;
        sum_x2_y_flag=false;
      }
      else d = sum_x2_y;
      return d;
    }
    double sum_lny(){
      double d;
      if(sum_lny_flag){
        d=0;
        int length_1 = stat_y.size()-1;
        for(int i=0;i<length_1;i++){
          d+=Math.log(stat_y.get(i));
        }
        sum_lny = d;
        sum_lny_flag=false;
      }
      else d = sum_lny;
      return d;
    }
    double sum_lny2(){
      double d;
      if(sum_lny2_flag){
        d=0;
        int length_1 = stat_y.size()-1;
        for(int i=0;i<length_1;i++){
          d+=Math.pow(Math.log(stat_y.get(i)),2);
        }
        sum_lny2 = d;
        sum_lny2_flag=false;
      }
      else d = sum_lny2;
      return d;
    }
    double sum_x_lny(){
      double d;
      if(sum_x_lny_flag){
        d=0;
        int length_1 = stat_x.size()-1;
        for(int i=0;i<length_1;i++){
          d+=stat_x.get(i)*Math.log(stat_y.get(i));
        }
        sum_x_lny = d;
        sum_x_lny_flag=false;
      }
      else d = sum_x_lny;
      return d;
    }
    double sum_lnx_y(){
      double d;
      if(sum_lnx_y_flag){
        d=0;
        int length_1 = stat_x.size()-1;
        for(int i=0;i<length_1;i++){
          d+=Math.log(stat_x.get(i))*stat_y.get(i);
        }
        sum_lnx_y = d;
        sum_lnx_y_flag=false;
      }
      else d = sum_lnx_y;
      return d;
    }    
    double sum_lnx_lny(){
      double d;
      if(sum_lnx_lny_flag){
        d=0;
        int length_1 = stat_x.size()-1;
        for(int i=0;i<length_1;i++){
          d+=Math.log(stat_x.get(i))*Math.log(stat_y.get(i));
        }
        sum_lnx_lny = d;
        sum_lnx_lny_flag=false;
      }
      else d = sum_lnx_lny;
      return d;
    }
    
    /**
     * Data-point count: list size minus the placeholder. With only the placeholder it is 0, and
     * the averages divide by zero.
     */
    int n(){
      return stat_x.size()-1;
    }
    
    double ave_x(){
      return sum_x()/n();
    }
    double ave_y(){
      return sum_y()/n();
    }
    /**
     * Population standard deviation, dividing by n; sd_x below divides by n-1. Example: x = [2, 4]
     * gives mean 3, squared deviations 2, psd 1 and sd √2 ≈ 1.414.
     */
    double psd_x(){
      double a = ave_x(), d=0;
      int length_1 = stat_x.size()-1;
      for(int i=0;i<length_1;i++){
        d+=Math.pow(stat_x.get(i)-a,2);
      }
      return Math.sqrt(d/n()); 
    }
    double sd_x(){
      double a = ave_x(), d=0;
      int length_1 = stat_x.size()-1;
      for(int i=0;i<length_1;i++){
        d+=Math.pow(stat_x.get(i)-a,2);
      }
      return Math.sqrt(d/(n()-1)); 
    }
    double psd_y(){
      double a = ave_y(), d=0;
      int length_1 = stat_y.size()-1;
      for(int i=0;i<length_1;i++){
        d+=Math.pow(stat_y.get(i)-a,2);
      }
      return Math.sqrt(d/n()); 
    }
    double sd_y(){
      double a = ave_y(), d=0;
      int length_1 = stat_y.size()-1;
      for(int i=0;i<length_1;i++){
        d+=Math.pow(stat_y.get(i)-a,2);
      }
      return Math.sqrt(d/(n()-1)); 
    }
    
    /**
     * Starts from index 0 and scans to size-2. With no data it returns the placeholder value
     * itself.
     */
    double max_x(){
      double d=stat_x.get(0);
      int length_1 = stat_x.size()-1;
      for(int i=1;i<length_1;i++){
        if(d<stat_x.get(i))d=stat_x.get(i);
      }
      return d;
    }
    double min_x(){
      double d=stat_x.get(0);
      int length_1 = stat_x.size()-1;
      for(int i=1;i<length_1;i++){
        if(d>stat_x.get(i))d=stat_x.get(i);
      }
      return d;
    }
    double max_y(){
      double d=stat_y.get(0);
      int length_1 = stat_y.size()-1;
      for(int i=1;i<length_1;i++){
        if(d<stat_y.get(i))d=stat_y.get(i);
      }
      return d;
    }
    double min_y(){
      double d=stat_y.get(0);
      int length_1 = stat_y.size()-1;
      for(int i=1;i<length_1;i++){
        if(d>stat_y.get(i))d=stat_y.get(i);
      }
      return d;
    }
    
    /**
     * Integrates the fixed expression over x between a fixed literal lower bound and value using
     * Calculator.itg, then removes a leading "m" from the result string. Q and R use the same
     * expression with other bounds.
     */
    String P(){
      String s = Calculator.itg("1o1/sqr(2o1p1)*pow(1o1e1,-pow(x,2)/2)","-10o1",value);
      return (s.charAt(0)=='m')? s.substring(1):s;
    }
    String Q(){
      String s = Calculator.itg("1o1/sqr(2o1p1)*pow(1o1e1,-pow(x,2)/2)","0o1",value);
      return (s.charAt(0)=='m')? s.substring(1):s;
    }
    String R(){
      String s = Calculator.itg("1o1/sqr(2o1p1)*pow(1o1e1,-pow(x,2)/2)",value,"10o1");
      return (s.charAt(0)=='m')? s.substring(1):s;
    }
    /**
     * Standardizes value against the x data using the population deviation.
     */
    double t(){
      Number v = new Number(value);
      return (v.toDouble() - ave_x())/psd_x();
    }
    
    /**
     * Intercept for the model chosen by substring tests on type, which are applied in order. "rec"
     * contains "e", so it must be tested before the final "e" branch. xpow takes exp of the mean
     * of ln y minus ln(B1)·x, because B1 already holds the exponentiated slope.
     */
    double A1(){
      return (type.indexOf("1")!=-1)? (sum_y()-B1()*sum_x())/n() :
             (type.indexOf("2")!=-1)? A2() :
             (type.indexOf("ln")!=-1)? (sum_y()-B1()*sum_lnx())/n() :
             (type.indexOf("xpow")!=-1)? Math.exp((sum_lny()-Math.log(B1())*sum_x())/n()):
             (type.indexOf("bpow")!=-1)? Math.exp((sum_lny()-B1()*sum_lnx())/n()) :
             (type.indexOf("rec")!=-1)? (sum_y()-B1()*sum_1ox())/n() : 
             (type.indexOf("e")!=-1)? Math.exp((sum_lny()-B1()*sum_x())/n()) :
             0;
    }
    double B1, A2, B2, C2;
    boolean B1_flag=false, A2_flag=false, B2_flag=false, C2_flag=false;
    /**
     * Slope from least squares on transformed data: y on x ("1"), y on ln x ("ln"), ln y on x
     * ("xpow", "e"), ln y on ln x ("bpow") and y on 1/x ("rec"). Example for "1" with points (1,2)
     * and (2,4): (10−3·6/2)/(5−9/2) = 1/0.5 = 2, and A1 then gives (6−2·3)/2 = 0.
     */
    double B1(){
      double d;
      if(B1_flag)d = B1;
      else d = (type.indexOf("1")!=-1)? (sum_x_y() - sum_x()*sum_y()/n())/(sum_x2() - Math.pow(sum_x(), 2)/n()) :
             (type.indexOf("2")!=-1)? B2() :
             (type.indexOf("ln")!=-1)? (sum_lnx_y() - sum_lnx()*sum_y()/n())/(sum_lnx2() - Math.pow(sum_lnx(), 2)/n()) :
             (type.indexOf("xpow")!=-1)? Math.exp((sum_x_lny() - sum_x()*sum_lny()/n())/(sum_x2() - Math.pow(sum_x(), 2)/n())) :
             (type.indexOf("bpow")!=-1)? (sum_lnx_lny() - sum_lnx()*sum_lny()/n())/(sum_lnx2() - Math.pow(sum_lnx(), 2)/n()) :
             (type.indexOf("rec")!=-1)? (sum_1ox_y() - sum_1ox()*sum_y()/n())/(sum_1ox2() - Math.pow(sum_1ox(), 2)/n()) :  
             (type.indexOf("e")!=-1)? (sum_x_lny() - sum_x()*sum_lny()/n())/(sum_x2() - Math.pow(sum_x(), 2)/n()) :
             0;
      // Stores the result on every call so later A1, r and estimate calls in the same StatCalc
      // reuse it.
      B1 = d; B1_flag=true; 
      return d;
    }
    /**
     * Intercept of the quadratic y = A2 + B2·x + C2·x², found after B2 and C2 from the means.
     */
    double A2(){
      double d;
      if(A2_flag)d = A2;
      else{
        d = (sum_y()-B2()*sum_x()-C2()*sum_x2())/n();
        A2 = d;
        A2_flag=true;
      }
      return d;
    }
    /**
     * B2 and C2 solve the 2×2 normal equations in centred sums by Cramer's rule and share the same
     * denominator. That denominator is zero when the x values are too few or too alike to fix a
     * parabola.
     */
    double B2(){
      double d;
      if(B2_flag)d = B2;
      else{
        d = ((sum_x_y()-sum_x()*sum_y()/n())*(sum_x4()-sum_x2()*sum_x2()/n())-(sum_x2_y()-sum_x2()*sum_y()/n())*(sum_x3()-sum_x()*sum_x2()/n()))/
          ((sum_x2()-sum_x()*sum_x()/n())*(sum_x4()-sum_x2()*sum_x2()/n())-Math.pow(sum_x3()-sum_x()*sum_x2()/n(),2));
        B2 = d;
        B2_flag=true;
      }
      return d;
    }
    double C2(){
      double d;
      if(C2_flag)d = C2;
      else{
        d = ((sum_x2_y()-sum_x2()*sum_y()/n())*(sum_x2()-sum_x()*sum_x()/n())-(sum_x_y()-sum_x()*sum_y()/n())*(sum_x3()-sum_x()*sum_x2()/n()))/
          ((sum_x2()-sum_x()*sum_x()/n())*(sum_x4()-sum_x2()*sum_x2()/n())-Math.pow(sum_x3()-sum_x()*sum_x2()/n(),2));
        C2 = d;
        C2_flag=true;
      }
      return d;
    }
    
    /**
     * Correlation coefficient on the same transformed variables as B1. No branch tests "2", so a
     * type containing only that gives 0.
     */
    double r(){
      return (type.indexOf("1")!=-1)? (n()*sum_x_y()-sum_x()*sum_y())/Math.sqrt((n()*sum_x2()-Math.pow(sum_x(),2))*(n()*sum_y2()-Math.pow(sum_y(),2))) :
              (type.indexOf("ln")!=-1)? (n()*sum_lnx_y()-sum_lnx()*sum_y())/Math.sqrt((n()*sum_lnx2()-Math.pow(sum_lnx(),2))*(n()*sum_y2()-Math.pow(sum_y(),2))) :
              (type.indexOf("xpow")!=-1)? (n()*sum_x_lny()-sum_x()*sum_lny())/Math.sqrt((n()*sum_x2()-Math.pow(sum_x(),2))*(n()*sum_lny2()-Math.pow(sum_lny(),2))) :
              (type.indexOf("bpow")!=-1)? (n()*sum_lnx_lny()-sum_lnx()*sum_lny())/Math.sqrt((n()*sum_lnx2()-Math.pow(sum_lnx(),2))*(n()*sum_lny2()-Math.pow(sum_lny(),2))) :
              (type.indexOf("rec")!=-1)? (n()*sum_1ox_y()-sum_1ox()*sum_y())/Math.sqrt((n()*sum_1ox2()-Math.pow(sum_1ox(),2))*(n()*sum_y2()-Math.pow(sum_y(),2))) :
              (type.indexOf("e")!=-1)? (n()*sum_x_lny()-sum_x()*sum_lny())/Math.sqrt((n()*sum_x2()-Math.pow(sum_x(),2))*(n()*sum_lny2()-Math.pow(sum_lny(),2))) :
              0;
    }
    
    /**
     * Inverts each fitted model to find the x for which the model gives value. The quadratic model
     * has no branch here and uses est_x1 and est_x2 instead.
     */
    double est_x(){
      Number v = new Number(value);
      return (type.indexOf("1")!=-1)? (v.toDouble()-A1())/B1() :
             (type.indexOf("ln")!=-1)? Math.exp((v.toDouble()-A1())/B1()) :
             (type.indexOf("xpow")!=-1)? Math.log(v.toDouble()/A1())/Math.log(B1()) :
             (type.indexOf("bpow")!=-1)? Math.exp(Math.log(v.toDouble()/A1())/B1()) :
             (type.indexOf("rec")!=-1)? B1()/(v.toDouble()-A1()) :  
             (type.indexOf("e")!=-1)? Math.log((v.toDouble()/A1()))/B1() :
             0;
    }
    /**
     * Evaluates the fitted curve at x = value. Example for "1" with A1 0 and B1 2: value 3 gives
     * 6.
     */
    double est_y(){
      Number v = new Number(value);
      return (type.indexOf("1")!=-1)? A1()+B1()*v.toDouble() :
             (type.indexOf("2")!=-1)? A2()+B2()*v.toDouble()+C2()*Math.pow(v.toDouble(), 2) :
             (type.indexOf("ln")!=-1)? A1()+B1()*Math.log(v.toDouble()) :
             (type.indexOf("xpow")!=-1)? A1()*Math.pow(B1(), v.toDouble()) :
             (type.indexOf("bpow")!=-1)? A1()*Math.pow(v.toDouble(), B1()) :
             (type.indexOf("rec")!=-1)? A1()+B1()/v.toDouble() :  
             (type.indexOf("e")!=-1)? A1()*Math.exp(B1()*v.toDouble()) :
             0;
    }
    /**
     * Roots of C2·x² + B2·x + (A2 − value) = 0 from the quadratic formula: the "+" root here and
     * the "−" root in est_x2. A negative discriminant gives NaN, and C2 of 0 divides by zero.
     */
    double est_x1(){
      Number v = new Number(value);
      return (-B2()+ Math.sqrt(Math.pow(B2(),2)-4*C2()*(A2()-v.toDouble())))/2/C2();
    }
    double est_x2(){
      Number v = new Number(value);
      return (-B2()- Math.sqrt(Math.pow(B2(),2)-4*C2()*(A2()-v.toDouble())))/2/C2();
    }
  
  }
}
