/*
 * Draws a drag-selection rectangle on a transparent surface layered above the calculator's screen
 * and, on release, marks the child views the rectangle covers. onTouchEvent stores the start and
 * end corners in content coordinates, which are the touch position plus the scroll of the scrollX
 * and scrollY views. While the finger moves it auto-scrolls those views near the edges and calls
 * draw to repaint the rectangle. On ACTION_UP, select orders the corners and records the screen
 * view's on-screen position in screen_location; wraped then descends from screen_root by largest
 * overlap to a layout with a fully enclosed child, and mark flags that layout's covered children.
 * scroll_x, scroll_y and screen_location are shared by these methods, so select has to run before
 * the corners and scroll values are reset, after which the view hides itself.
 */
package jp.gr.java_conf.kyu49.calculator_kyu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

/**
 * Requires a Context that is an Activity, since every lookup casts getContext() to Activity and
 * reads ids such as scrollX, scrollY, screen_frame, screen_container and screen_root.
 */
public class MySurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Holder from getHolder(), kept so draw can lock and post the canvas.
     */
    private SurfaceHolder holder;

    /**
     * On-screen position of the screen view, filled by select and read by wraped and mark to turn
     * view positions into the selection's coordinate space.
     */
    private int[] screen_location = new int[2];
    /**
     * Scroll offsets of the scrollX and scrollY views captured at the last DOWN or MOVE; added to
     * touch positions to get content coordinates and subtracted again in draw.
     */
    private float scroll_x;
    private float scroll_y;
    /**
     * Start corner in content coordinates; all four corners at zero is the idle state in which
     * draw paints nothing.
     */
    private float x_s;
    private float y_s;
    /**
     * End corner, updated on every MOVE.
     */
    private float x_e;
    private float y_e;
    /**
     * Surface size from surfaceChanged; until it runs both are zero and draw clamps every corner
     * to 0.
     */
    private int screen_width, screen_height;

    /**
     * All three constructors end in init, so the surface is set up however the view is created or
     * inflated.
     */
    public MySurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public MySurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MySurfaceView(Context context) {
        super(context);
        init();
    }

    /**
     * Registers this view for surface callbacks and makes the surface transparent and topmost, so
     * only the rectangle painted in draw shows over the views below.
     */
    public void init(){
        holder=getHolder();
        holder.addCallback(this);
        //透明にする。
        holder.setFormat(PixelFormat.TRANSPARENT);
        //サーフェイスを最前面に
        setZOrderOnTop(true);
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // サーフェイスが変更された際の処理を記述
        screen_width = width;
        screen_height = height;
    }

    /**
     * Clearing both corners makes the first draw after the surface appears paint nothing.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // サーフェイス生成された際の処理を記述
        x_s = 0;
        y_s = 0;
        x_e = 0;
        y_e = 0;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // サーフェイス破棄された際の処理を記述
    }

    /**
     * Always returns true, which consumes ACTION_DOWN so the rest of the gesture is delivered
     * here. The four layout views are looked up again on every event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        FrameLayout screen_frame = (FrameLayout)((Activity)getContext()).findViewById(R.id.screen_frame);
        HorizontalScrollView horizontal_scroll_view = (HorizontalScrollView)((Activity)getContext()).findViewById(R.id.scrollX);
        ScrollView vertical_scroll_view = (ScrollView) ((Activity)getContext()).findViewById(R.id.scrollY);
        LinearLayout screen_container = (LinearLayout)((Activity)getContext()).findViewById(R.id.screen_container);

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:

                // Example: a touch at (30, 40) while scrollX is at 100 and scrollY at 0 stores a
                // start of (130, 40).
                x_s = event.getX();
                y_s = event.getY();

                scroll_x =((Activity)getContext()).findViewById(R.id.scrollX).getScrollX();
                scroll_y =((Activity)getContext()).findViewById(R.id.scrollY).getScrollY();

                //選択開始位置はスクロール位置を加味してカウントするのでここで足しておく
                x_s += scroll_x;
                y_s += scroll_y;
                // A tap with no move ends where it starts, so it selects nothing.
                x_e = x_s;
                y_e = y_s;

                break;

            case MotionEvent.ACTION_UP:

                // select runs before the reset below because it, wraped and mark read scroll_x and
                // scroll_y to convert view positions; resetting first would drop the scroll offset
                // from every comparison.
                select(x_s, x_e, y_s, y_e);

                // Zeroing all corners returns to the idle state, so the draw call below only
                // clears the surface.
                x_s = 0;
                y_s = 0;
                x_e = 0;
                y_e = 0;
                scroll_x = 0;
                scroll_y = 0;
                draw();

                //できるだけ他のビューも操作できるように下層にまわす
                //最前面にあるとすべてのイベントをこいつが食ってしまう
                findViewById(R.id.MySurfaceView).setVisibility(View.INVISIBLE);

                break;

            // Before the end point is read, the scroll views are nudged when the finger is near an
            // edge: inside the outer twentieth by 20 px, otherwise inside the outer tenth by 10
            // px. Bounds use integer division, so a 410 px wide view gives left limits 20 and 41
            // and right limits 380 and 369.
            case MotionEvent.ACTION_MOVE:

                //左右スクロール領域特定
                if( event.getX() < horizontal_scroll_view.getWidth()/20 && horizontal_scroll_view.getScrollX()>20){
                    // Scrolling left only when the offset exceeds the step keeps it from going
                    // below 0; an offset of 15 skips the 20 px step but takes the 10 px one.
                    horizontal_scroll_view.setScrollX(horizontal_scroll_view.getScrollX()-20);
                }else if ( event.getX() < horizontal_scroll_view.getWidth()/10 && horizontal_scroll_view.getScrollX()>10) {
                    horizontal_scroll_view.setScrollX(horizontal_scroll_view.getScrollX()-10);
                }
                if( event.getX() > horizontal_scroll_view.getWidth()/20*19
                        && screen_container.getWidth() - screen_frame.getWidth() - horizontal_scroll_view.getScrollX() > 20 ){
                    // Room left to scroll right is container width minus frame width minus current
                    // offset; with 1000, 400 and 590 the room is 10, so neither step is taken.
                    horizontal_scroll_view.setScrollX(horizontal_scroll_view.getScrollX()+20);
                }else if ( event.getX() > horizontal_scroll_view.getWidth()/10*9
                        && screen_container.getWidth() - screen_frame.getWidth() - horizontal_scroll_view.getScrollX() > 10 ){
                    horizontal_scroll_view.setScrollX(horizontal_scroll_view.getScrollX()+10);
                }

                //上下スクロール領域特定
                if( event.getY() < vertical_scroll_view.getHeight()/20
                        && vertical_scroll_view.getScrollY()>20 ){
                    // Vertical scrolling uses the same bands and step rules, with the container
                    // and frame heights bounding downward movement.
                    vertical_scroll_view.setScrollY(vertical_scroll_view.getScrollY()-20);
                }else if ( event.getY() < vertical_scroll_view.getHeight()/10
                        && vertical_scroll_view.getScrollY()>10 ){
                    vertical_scroll_view.setScrollY(vertical_scroll_view.getScrollY()-10);
                }
                if( event.getY() > vertical_scroll_view.getHeight()/20*19
                        && screen_container.getHeight() - screen_frame.getHeight() - vertical_scroll_view.getScrollY() > 20 ){
                    vertical_scroll_view.setScrollY(vertical_scroll_view.getScrollY()+20);
                }else if ( event.getY() > vertical_scroll_view.getHeight()/10*9
                        && screen_container.getHeight() - screen_frame.getHeight() - vertical_scroll_view.getScrollY() > 10 ){
                    vertical_scroll_view.setScrollY(vertical_scroll_view.getScrollY()+10);
                }

                // The end corner is read after any scrolling above and combined with the updated
                // offsets, so the rectangle follows content that moved under the finger.
                x_e = event.getX();
                y_e = event.getY();

                scroll_x =((Activity)getContext()).findViewById(R.id.scrollX).getScrollX();
                scroll_y =((Activity)getContext()).findViewById(R.id.scrollY).getScrollY();

                //選択終了位置はスクロール位置を加味してカウントするのでここで足しておく
                x_e += scroll_x;
                y_e += scroll_y;

                // draw subtracts these same offsets from both corners, so the start corner stays
                // pinned to the content while the view scrolls.
                draw();

                break;
        }
        return true;
    }

    /**
     * Clears the whole surface on each call, then paints a 1 px red outline unless all four
     * corners are zero. Corners go back to view coordinates with the latest scroll offsets and are
     * clamped to the range 0 to the surface size, so a corner scrolled out of view is drawn on the
     * edge.
     */
    public void draw(){

        Canvas canvas=holder.lockCanvas();
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        if(x_s != 0 ||y_s != 0 ||x_e != 0 ||y_e != 0 ){

            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.rgb(204,0,0));
            paint.setStrokeWidth(1);

            // Example: start x 130 with scroll_x now 150 gives -20 and is drawn at 0; an end x of
            // 700 on a 600 px wide surface with scroll 0 is drawn at 600.
            float draw_x_s = x_s - scroll_x > 0 ? x_s - scroll_x: 0;
            float draw_y_s = y_s - scroll_y > 0 ? y_s - scroll_y: 0;
            float draw_x_e = x_e - scroll_x > 0 ? x_e - scroll_x: 0;
            float draw_y_e = y_e - scroll_y > 0 ? y_e - scroll_y: 0;

            draw_x_s = draw_x_s < screen_width ? draw_x_s:screen_width;
            draw_x_e = draw_x_e < screen_width ? draw_x_e:screen_width;
            draw_y_s = draw_y_s < screen_height? draw_y_s:screen_height;
            draw_y_e = draw_y_e < screen_height? draw_y_e:screen_height;

            canvas.drawRect( draw_x_s , draw_y_s , draw_x_e , draw_y_e , paint);
        }
        // Posting shows the cleared or new frame and releases the lock taken at the start of draw.
        holder.unlockCanvasAndPost(canvas);
    }

    /**
     * Arguments are in content space and come in the order x_s, x_e, y_s, y_e. screen_location
     * must be filled before wraped and mark, which subtract it from every view position they
     * compare.
     */
    public void select(float x_s, float x_e, float y_s, float y_e){

        // The swaps below touch only the parameters, so a right-to-left drag from x 300 to 120
        // becomes 120 to 300 here while the fields keep their values.
        Activity activity = (Activity) getContext();

        //選択範囲の大小関係を直す
        if (x_s > x_e){ float temp = x_e; x_e = x_s; x_s = temp;}
        if (y_s > y_e){ float temp = y_e; y_e = y_s; y_s = temp;}

        //スクリーンの画面上の位置を取得
        View screen = activity.findViewById(R.id.screen);
        screen.getLocationOnScreen(screen_location);

        //screen_rootを再帰的に走査，選択範囲をすべて含むLinearLayoutの中でも一番深いものを探す
        LinearLayout rootV = (LinearLayout)activity.findViewById(R.id.screen_root);
        // A null from wraped makes mark return at once, so such a selection marks nothing.
        LinearLayout container_screen_rootV = wraped(rootV, x_s, x_e, y_s, y_e);
        mark(container_screen_rootV, x_s, x_e, y_s, y_e);

    }

    /**
     * Returns rootV when one of its children lies strictly inside the selection; otherwise
     * recurses into the candidate sub-layout with the largest overlap. A level with no overlapping
     * candidate returns null, and that null becomes the final result from any depth.
     */
    public LinearLayout wraped(LinearLayout rootV, float x_s, float x_e, float y_s, float y_e){

        if (rootV ==null){ return null;}

        // Positions land in int arrays; the compound additions below add the float scroll and
        // truncate back to int.
        int[] rootV_loc = new int[2];
        int[] V_loc = new int[2];

        //rootVの子ビューが選択範囲をすべて含むならそのLinearLayoutを返し，再帰終了．
        int child_count = rootV.getChildCount();
        for(int i=0; i < child_count; i++){
            View V = rootV.getChildAt(i);
            V.getLocationOnScreen(V_loc);
            // Touch corners come from this view's local coordinates while child positions are
            // measured from the screen view's on-screen origin, so both origins are treated as the
            // same point. Example: a child at screen x 250 with the screen at 50 and scroll_x 100
            // lands at 300.
            V_loc[0] += -screen_location[0] + scroll_x;
            V_loc[1] += -screen_location[1] + scroll_y;
            // Containment is strict on all four edges, so a child touching a selection edge does
            // not count.
            if( x_s < V_loc[0] && V_loc[0] + V.getWidth() < x_e && y_s < V_loc[1] && V_loc[1] + V.getHeight() < y_e) {
                return rootV;
            }
        }

        //rootVの子ビューのうちこの再帰で最も選択範囲とオーバーラップするViewをrootVとする．
        ArrayList<View> V_like = new ArrayList<View>();
        // The two lists stay parallel: entry i of V_like_area is the overlap area of entry i of
        // V_like.
        ArrayList<Integer>V_like_area = new ArrayList<Integer>();
        child_count = rootV.getChildCount();
        for(int i=0; i < child_count; i++){
            View V = rootV.getChildAt(i);
            // Only LinearLayout children are considered, and the id picks inner layouts as
            // candidates instead of the child itself: cp and frac use children 0 and 2, ddx uses
            // form and xvalue, itg uses form inside child 1 plus top and bottom, log uses form
            // inside child 2 plus base, power uses form plus pow inside child 1, sgm uses form
            // inside child 1 plus from and to, mat uses every grid cell, any other id uses form.
            if(V instanceof LinearLayout){
                LinearLayout LV = (LinearLayout)V;
                if(V.getId() == R.id.cp) {
                    // Children 0 and 2 are cast to LinearLayout, so another type at those indexes
                    // throws ClassCastException.
                    LinearLayout LV0 = (LinearLayout) LV.getChildAt(0);
                    LV0.getLocationOnScreen(rootV_loc);
                    rootV_loc[0] += -screen_location[0] + scroll_x;
                    rootV_loc[1] += -screen_location[1] + scroll_y;
                    int x_s1 = rootV_loc[0];
                    int x_e1 = rootV_loc[0] + LV0.getWidth();
                    int y_s1 = rootV_loc[1];
                    int y_e1 = rootV_loc[1] + LV0.getHeight();
                    int area = rect_area(x_s, x_e, y_s, y_e, x_s1, x_e1, y_s1, y_e1);
                    // A candidate is kept only with a positive overlap; rect_area truncates to
                    // int, so an overlap below one square pixel counts as none.
                    if (area > 0) {
                        V_like.add(LV0);
                        V_like_area.add(area);
                    }
                    LinearLayout LV2 = (LinearLayout) LV.getChildAt(2);
                    LV2.getLocationOnScreen(rootV_loc);
                    rootV_loc[0] += -screen_location[0] + scroll_x;
                    rootV_loc[1] += -screen_location[1] + scroll_y;
                    x_s1 = rootV_loc[0];
                    x_e1 = rootV_loc[0] + LV2.getWidth();
                    y_s1 = rootV_loc[1];
                    y_e1 = rootV_loc[1] + LV2.getHeight();
                    area = rect_area(x_s, x_e, y_s, y_e, x_s1, x_e1, y_s1, y_e1);
                    if (area > 0) {
                        V_like.add(LV2);
                        V_like_area.add(area);
                    }
                }else if(V.getId() == R.id.ddx) {
                    // These ids are looked up within LV's subtree, not only among its direct
                    // children.
                    LinearLayout formV = (LinearLayout)LV.findViewById(R.id.form);
                    formV.getLocationOnScreen(rootV_loc);
                    rootV_loc[0] += -screen_location[0] + scroll_x;
                    rootV_loc[1] += -screen_location[1] + scroll_y;
                    int x_s1 = rootV_loc[0];
                    int x_e1 = rootV_loc[0] + formV.getWidth();
                    int y_s1 = rootV_loc[1];
                    int y_e1 = rootV_loc[1] + formV.getHeight();
                    int area = rect_area(x_s, x_e, y_s, y_e, x_s1, x_e1, y_s1, y_e1);
                    if (area > 0) {
                        V_like.add(formV);
                        V_like_area.add(area);
                    }
                    LinearLayout xvalueV = (LinearLayout)LV.findViewById(R.id.xvalue);
                    xvalueV.getLocationOnScreen(rootV_loc);
                    rootV_loc[0] += -screen_location[0] + scroll_x;
                    rootV_loc[1] += -screen_location[1] + scroll_y;
                    x_s1 = rootV_loc[0];
                    x_e1 = rootV_loc[0] + xvalueV.getWidth();
                    y_s1 = rootV_loc[1];
                    y_e1 = rootV_loc[1] + xvalueV.getHeight();
                    area = rect_area(x_s, x_e, y_s, y_e, x_s1, x_e1, y_s1, y_e1);
                    if (area > 0) {
                        V_like.add(xvalueV);
                        V_like_area.add(area);
                    }
                }else if(V.getId() == R.id.frac) {
                    LinearLayout LV0 = (LinearLayout) LV.getChildAt(0);
                    LV0.getLocationOnScreen(rootV_loc);
                    rootV_loc[0] += -screen_location[0] + scroll_x;
                    rootV_loc[1] += -screen_location[1] + scroll_y;
                    int x_s1 = rootV_loc[0];
                    int x_e1 = rootV_loc[0] + LV0.getWidth();
                    int y_s1 = rootV_loc[1];
                    int y_e1 = rootV_loc[1] + LV0.getHeight();
                    int area = rect_area(x_s, x_e, y_s, y_e, x_s1, x_e1, y_s1, y_e1);
                    if (area > 0) {
                        V_like.add(LV0);
                        V_like_area.add(area);
                    }
                    LinearLayout LV2 = (LinearLayout) LV.getChildAt(2);
                    LV2.getLocationOnScreen(rootV_loc);
                    rootV_loc[0] += -screen_location[0] + scroll_x;
                    rootV_loc[1] += -screen_location[1] + scroll_y;
                    x_s1 = rootV_loc[0];
                    x_e1 = rootV_loc[0] + LV2.getWidth();
                    y_s1 = rootV_loc[1];
                    y_e1 = rootV_loc[1] + LV2.getHeight();
                    area = rect_area(x_s, x_e, y_s, y_e, x_s1, x_e1, y_s1, y_e1);
                    if (area > 0) {
                        V_like.add(LV2);
                        V_like_area.add(area);
                    }
                }else if(V.getId() == R.id.itg) {
                    View LV1 = LV.getChildAt(1);
                    // form is searched inside child 1, while top and bottom below are searched
                    // from LV itself.
                    LinearLayout formV = (LinearLayout)LV1.findViewById(R.id.form);
                    formV.getLocationOnScreen(rootV_loc);
                    rootV_loc[0] += -screen_location[0] + scroll_x;
                    rootV_loc[1] += -screen_location[1] + scroll_y;
                    int x_s1 = rootV_loc[0];
                    int x_e1 = rootV_loc[0] + formV.getWidth();
                    int y_s1 = rootV_loc[1];
                    int y_e1 = rootV_loc[1] + formV.getHeight();
                    int area = rect_area(x_s, x_e, y_s, y_e, x_s1, x_e1, y_s1, y_e1);
                    if (area > 0) {
                        V_like.add(formV);
                        V_like_area.add(area);
                    }
                    LinearLayout topV = (LinearLayout)LV.findViewById(R.id.top);
                    topV.getLocationOnScreen(rootV_loc);
                    rootV_loc[0] += -screen_location[0] + scroll_x;
                    rootV_loc[1] += -screen_location[1] + scroll_y;
                    x_s1 = rootV_loc[0];
                    x_e1 = rootV_loc[0] + topV.getWidth();
                    y_s1 = rootV_loc[1];
                    y_e1 = rootV_loc[1] + topV.getHeight();
                    area = rect_area(x_s, x_e, y_s, y_e, x_s1, x_e1, y_s1, y_e1);
                    if (area > 0) {
                        V_like.add(topV);
                        V_like_area.add(area);
                    }
                    LinearLayout bottomV = (LinearLayout)LV.findViewById(R.id.bottom);
                    bottomV.getLocationOnScreen(rootV_loc);
                    rootV_loc[0] += -screen_location[0] + scroll_x;
                    rootV_loc[1] += -screen_location[1] + scroll_y;
                    x_s1 = rootV_loc[0];
                    x_e1 = rootV_loc[0] + bottomV.getWidth();
                    y_s1 = rootV_loc[1];
                    y_e1 = rootV_loc[1] + bottomV.getHeight();
                    area = rect_area(x_s, x_e, y_s, y_e, x_s1, x_e1, y_s1, y_e1);
                    if (area > 0) {
                        V_like.add(bottomV);
                        V_like_area.add(area);
                    }
                }else if(V.getId() == R.id.log) {
                    View LV2 = LV.getChildAt(2);
                    // form is searched inside child 2, while base is searched from LV.
                    LinearLayout formV = (LinearLayout)LV2.findViewById(R.id.form);
                    formV.getLocationOnScreen(rootV_loc);
                    rootV_loc[0] += -screen_location[0] + scroll_x;
                    rootV_loc[1] += -screen_location[1] + scroll_y;
                    int x_s1 = rootV_loc[0];
                    int x_e1 = rootV_loc[0] + formV.getWidth();
                    int y_s1 = rootV_loc[1];
                    int y_e1 = rootV_loc[1] + formV.getHeight();
                    int area = rect_area(x_s, x_e, y_s, y_e, x_s1, x_e1, y_s1, y_e1);
                    if (area > 0) {
                        V_like.add(formV);
                        V_like_area.add(area);
                    }
                    LinearLayout baseV = (LinearLayout)LV.findViewById(R.id.base);
                    baseV.getLocationOnScreen(rootV_loc);
                    rootV_loc[0] += -screen_location[0] + scroll_x;
                    rootV_loc[1] += -screen_location[1] + scroll_y;
                    x_s1 = rootV_loc[0];
                    x_e1 = rootV_loc[0] + baseV.getWidth();
                    y_s1 = rootV_loc[1];
                    y_e1 = rootV_loc[1] + baseV.getHeight();
                    area = rect_area(x_s, x_e, y_s, y_e, x_s1, x_e1, y_s1, y_e1);
                    if (area > 0) {
                        V_like.add(baseV);
                        V_like_area.add(area);
                    }
                }else if(V.getId() == R.id.power) {
                    LinearLayout formV = (LinearLayout)LV.findViewById(R.id.form);
                    formV.getLocationOnScreen(rootV_loc);
                    rootV_loc[0] += -screen_location[0] + scroll_x;
                    rootV_loc[1] += -screen_location[1] + scroll_y;
                    int x_s1 = rootV_loc[0];
                    int x_e1 = rootV_loc[0] + formV.getWidth();
                    int y_s1 = rootV_loc[1];
                    int y_e1 = rootV_loc[1] + formV.getHeight();
                    int area = rect_area(x_s, x_e, y_s, y_e, x_s1, x_e1, y_s1, y_e1);
                    if (area > 0) {
                        V_like.add(formV);
                        V_like_area.add(area);
                    }
                    View LV1 = LV.getChildAt(1);
                    // pow is searched inside child 1, while form above was searched from LV.
                    LinearLayout powV = (LinearLayout)LV1.findViewById(R.id.pow);
                    powV.getLocationOnScreen(rootV_loc);
                    rootV_loc[0] += -screen_location[0] + scroll_x;
                    rootV_loc[1] += -screen_location[1] + scroll_y;
                    x_s1 = rootV_loc[0];
                    x_e1 = rootV_loc[0] + powV.getWidth();
                    y_s1 = rootV_loc[1];
                    y_e1 = rootV_loc[1] + powV.getHeight();
                    area = rect_area(x_s, x_e, y_s, y_e, x_s1, x_e1, y_s1, y_e1);
                    if (area > 0) {
                        V_like.add(powV);
                        V_like_area.add(area);
                    }
                }else if(V.getId() == R.id.sgm) {
                    View LV1 = LV.getChildAt(1);
                    LinearLayout formV = (LinearLayout)LV1.findViewById(R.id.form);
                    formV.getLocationOnScreen(rootV_loc);
                    rootV_loc[0] += -screen_location[0] + scroll_x;
                    rootV_loc[1] += -screen_location[1] + scroll_y;
                    int x_s1 = rootV_loc[0];
                    int x_e1 = rootV_loc[0] + formV.getWidth();
                    int y_s1 = rootV_loc[1];
                    int y_e1 = rootV_loc[1] + formV.getHeight();
                    int area = rect_area(x_s, x_e, y_s, y_e, x_s1, x_e1, y_s1, y_e1);
                    if (area > 0) {
                        V_like.add(formV);
                        V_like_area.add(area);
                    }
                    // from and to are searched from LV, while form above came from inside child 1.
                    LinearLayout fromV = (LinearLayout)LV.findViewById(R.id.from);
                    fromV.getLocationOnScreen(rootV_loc);
                    rootV_loc[0] += -screen_location[0] + scroll_x;
                    rootV_loc[1] += -screen_location[1] + scroll_y;
                    x_s1 = rootV_loc[0];
                    x_e1 = rootV_loc[0] + fromV.getWidth();
                    y_s1 = rootV_loc[1];
                    y_e1 = rootV_loc[1] + fromV.getHeight();
                    area = rect_area(x_s, x_e, y_s, y_e, x_s1, x_e1, y_s1, y_e1);
                    if (area > 0) {
                        V_like.add(fromV);
                        V_like_area.add(area);
                    }
                    LinearLayout toV = (LinearLayout)LV.findViewById(R.id.to);
                    toV.getLocationOnScreen(rootV_loc);
                    rootV_loc[0] += -screen_location[0] + scroll_x;
                    rootV_loc[1] += -screen_location[1] + scroll_y;
                    x_s1 = rootV_loc[0];
                    x_e1 = rootV_loc[0] + toV.getWidth();
                    y_s1 = rootV_loc[1];
                    y_e1 = rootV_loc[1] + toV.getHeight();
                    area = rect_area(x_s, x_e, y_s, y_e, x_s1, x_e1, y_s1, y_e1);
                    if (area > 0) {
                        V_like.add(toV);
                        V_like_area.add(area);
                    }
                }else if(V.getId() == R.id.mat){
                    // The mat form is a GridLayout; each cell is cast to LinearLayout and becomes
                    // its own candidate, so the selection can descend into a single entry.
                    GridLayout gridV = (GridLayout)LV.findViewById(R.id.form);
                    int grid_child_count = gridV.getChildCount();
                    for(int ii=0; ii < grid_child_count; ii++) {
                        LinearLayout LV_grid = (LinearLayout) gridV.getChildAt(ii);
                        LV_grid.getLocationOnScreen(rootV_loc);
                        rootV_loc[0] += -screen_location[0] + scroll_x;
                        rootV_loc[1] += -screen_location[1] + scroll_y;
                        int x_s1 = rootV_loc[0];
                        int x_e1 = rootV_loc[0] + LV_grid.getWidth();
                        int y_s1 = rootV_loc[1];
                        int y_e1 = rootV_loc[1] + LV_grid.getHeight();
                        int area = rect_area(x_s, x_e, y_s, y_e, x_s1, x_e1, y_s1, y_e1);
                        if (area > 0) {
                            V_like.add(LV_grid);
                            V_like_area.add(area);
                        }

                    }
                }else{
                    // Any other LinearLayout child contributes only its form layout.
                    LinearLayout formV = (LinearLayout)LV.findViewById(R.id.form);
                    formV.getLocationOnScreen(rootV_loc);
                    rootV_loc[0] += -screen_location[0] + scroll_x;
                    rootV_loc[1] += -screen_location[1] + scroll_y;
                    int x_s1 = rootV_loc[0];
                    int x_e1 = rootV_loc[0] + formV.getWidth();
                    int y_s1 = rootV_loc[1];
                    int y_e1 = rootV_loc[1] + formV.getHeight();
                    int area = rect_area(x_s, x_e, y_s, y_e, x_s1, x_e1, y_s1, y_e1);
                    if (area > 0) {
                        V_like.add(formV);
                        V_like_area.add(area);
                    }
                }
            }
        }
        if (V_like.size() == 0) return null; //オーバーラップするViewがなければnullを返す

        //選択範囲とオーバーラップするViewの中から，オーバーラップ面積が最大のViewを選択する．
        int M = 0;
        int jM = 0;
        for(int i = 0; i < V_like.size(); i ++){
            if(V_like_area.get(i) > M){
                M  = V_like_area.get(i);
                jM = i;
            }
        }
        //選択したView内でさらに再帰処理を行う．
        return wraped((LinearLayout)V_like.get(jM), x_s, x_e, y_s, y_e);
    }

    /**
     * Marks the children of V whose left and right edges both fall strictly between x_s and x_e;
     * the vertical position is not checked. Positions are converted to the selection's space as in
     * wraped.
     */
    public void mark(LinearLayout V, float x_s, float x_e, float y_s, float y_e){

        // Scanning stops at the first unmarked child that follows a marked non-EditText child; a
        // marked EditText clears the flag, so the scan goes on past it and past later unmarked
        // children.
        if (V==null){ return;}

        //圏内に入ったらマークし，圏内のまま出るかどうかマークするかどうかのフラグ
        //同じレベルのLinearLayout内で選択範囲が繋がっていると仮定
        boolean flag = false;
        // Only the x coordinate is converted; V_loc[1] keeps its raw screen value and is never
        // read.
        int[] V_loc = new int[2];
        int child_count = V.getChildCount();
        for(int i=0; i < child_count; i++) {
            View VV = V.getChildAt(i);
            (V.getChildAt(i)).getLocationOnScreen(V_loc);
            V_loc[0] += -screen_location[0] + scroll_x;
            if (x_s < V_loc[0] && V_loc[0] + V.getChildAt(i).getWidth() < x_e) {
                // The tag string replaces any tag the child had and alpha 0.4 dims it; this method
                // never clears marks left by earlier selections.
                VV.setTag("selected");
                VV.setAlpha(0.4f);
                if (VV instanceof EditText) {
                    // A marked EditText gets focus with the cursor after its last character.
                    VV.requestFocus();
                    ((EditText)VV).setSelection(((EditText)VV).getText().toString().length());
                    flag = false;
                } else {
                    flag = true;
                }
            }else if(flag){
                //選択範囲から外れた後再び選択範囲に入るとエラー
                //選択範囲に二つのEditTextが含まれるように選択したときのみ思い付かぎりではこの現象が起こりうる．
                if(VV instanceof EditText) {
                    // The first EditText just past a run of marked non-EditText children gets
                    // focus with the cursor before its first character.
                    VV.requestFocus();
                    ((EditText) VV).setSelection(0);
                }
                return;
            }
        }
    }

    /**
     * Returns the overlap area of the selection (first four arguments) and a view's box (last
     * four), each axis solved by cases on where the first interval starts. Both intervals need
     * start not above end, which select's swap and position-plus-size give here. Example: x 10 to
     * 50 against 30 to 80 gives 20, y 0 to 100 against 40 to 60 gives 20, area 400.
     */
    public int rect_area(float x1_s, float x1_e, float y1_s, float y1_e, float x2_s, float x2_e, float y2_s, float y2_e){
        //二つの矩形のオーバーラップ部分の面積を計算
        float x_area = 0;
        float y_area = 0;

        // First interval starts before the second: overlap is zero, runs into the second, or
        // covers it wholly.
        if(x1_s < x2_s){
            if(x1_e < x2_s){
                x_area = 0;
            }else if(x1_e < x2_e){
                x_area = x1_e - x2_s;
            }else{
                x_area = x2_e - x2_s;
            }
        }else if(x1_s < x2_e){
            if(x1_e < x2_e){
                x_area = x1_e - x1_s;
            }else{
                x_area = x2_e - x1_s;
            }
        }else{
            // First interval starts at or after the second ends.
            x_area = 0;
        }

        if(y1_s < y2_s){
            if(y1_e < y2_s){
                y_area = 0;
            }else if(y1_e < y2_e){
                y_area = y1_e - y2_s;
            }else{
                y_area = y2_e - y2_s;
            }
        }else if(y1_s < y2_e){
            if(y1_e < y2_e){
                y_area = y1_e - y1_s;
            }else{
                y_area = y2_e - y1_s;
            }
        }else{
            y_area = 0;
        }
        // The cast truncates toward zero, so the fraction of an overlap from float corners is
        // dropped.
        return (int)(x_area * y_area);
    }

}
