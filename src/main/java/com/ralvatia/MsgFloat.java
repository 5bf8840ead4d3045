/*
 * Shows an in-app banner with avatar, title and emoji-rendered text over an activity's content
 * view, hides it after a delay, and reacts to touch. show hides any current banner and inflates a
 * fresh overlay into the given activity's window through init. It then fills the overlay and
 * schedules runnable_close on the shared handler. An upward drag closes the banner, while a tap or
 * a downward drag opens NoticeActivity for the stored uid and then closes it. One instance is kept
 * and reused across activities.
 */
package com.ralvatia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.jalvinor.qingsu.R;

import tools.MyLog;

public class MsgFloat{

    public static MsgFloat instance;
    Context context;

    View view;
    RelativeLayout root;
    View box;
    ImageView c_head;
    TextView c_title;
    TextView c_content;
    private float downY;
    long t1;

    Runnable runnable_close = new Runnable() {
        @Override
        public void run() {
            close();
        }
    };
    public static MsgFloat getInstance(Context context) {
        if(instance==null){
            instance = new MsgFloat(context);
        }
        return instance;
    }

    /**
     * context must be an Activity, since the cast and init need its window.
     */
    public MsgFloat(Context context){
        this.context = context;
        activity = (Activity)context;
        init();

    }
    Activity activity;
    /**
     * time is the auto-hide delay in milliseconds, and since Run cancels a pending close first,
     * each show restarts the countdown. The resting margin saved by init is reapplied here.
     */
    public void show(Context context,String uid,String head,String title,String content,int time){
        close();
        this.context = context;
        activity = (Activity)context;
        init();


        this.uid = uid;
        root.setVisibility(View.VISIBLE);

        Glide.with(context.getApplicationContext()).load(head).into(c_head); //头像

        c_title.setText(title);
        c_content.setText(SpanStringUtils.getEmotionContent(context,content));

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) box.getLayoutParams();
        params.topMargin = top;
        box.setLayoutParams(params);

        Run(runnable_close,time);

    }

    public void close(long time){
        Run(runnable_close,time);
    }

    /** 封装倒计时 */
    public void Run(Runnable run,long time){
        // Cancelling the pending Runnable first leaves a single scheduled close.
        if(this.handler2!=null){
            handler2.removeCallbacks(run);
        }
        Handler h = getHandler();
        h.postDelayed(run,time);
    }

    public Handler handler2;
    /** 获取主Handler */
    public Handler getHandler() {
        if (this.handler2 == null) {
            synchronized (Handler.class) {
                if (this.handler2 == null) {
                    this.handler2 = new Handler();
                }
            }
        }
        return this.handler2;
    }

    /**
     * Each call inflates msg_float, adds it to the window at full width and height, hides it, and
     * puts the touch listener on the box.
     */
    public void init(){
        Window window=this.activity.getWindow();
        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.msg_float, null,false);

        window.addContentView(view,new ViewGroup.LayoutParams(-1,-1));

        root = (RelativeLayout)view.findViewById(R.id.root);
        box = view.findViewById(R.id.box);

        c_head = (ImageView) view.findViewById(R.id.head);
        c_title = (TextView) view.findViewById(R.id.title);
        c_content = (TextView) view.findViewById(R.id.content);


        //手机屏幕坐标等；
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) box.getLayoutParams();
        String s = context.getClass().toString();
        int a = s.indexOf("MainPage");
        int b = s.indexOf("UserActivity");
        int statusBarHeight = 0;
        // Screens whose class name contains MainPage or UserActivity always add the status bar
        // height; others add it only below API 30. With a 72 px status bar at density 3, top is 72
        // plus 12, i.e. 84 px.
        if(a==-1&&b==-1) {
            if(Build.VERSION.SDK_INT<30) {
                //安卓11以后不计状态栏高度
                statusBarHeight = getStatusBarHeight();
            }
        }else{
            statusBarHeight = getStatusBarHeight();
        }

        // top keeps the resting margin so that show can restore it after a drag has moved the box.
        top =  statusBarHeight+  dip2px(4);
        params.topMargin = statusBarHeight + dip2px(4);
        box.setLayoutParams(params);


        root.setVisibility(View.INVISIBLE);
        box.setOnTouchListener(touchListener);
    }


    int top = 0;

    /**
     * Closes the banner and opens NoticeActivity with the current uid, the same result as a tap.
     */
    public View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            close();
            Intent intent = null;
            intent = new Intent(context, NoticeActivity.class);
            intent.putExtra("uid",uid);
            context.startActivity(intent);
        }

    };

    String uid;
    String act = "";
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch(event.getAction())
            {
                // act starts as open, so a touch released without movement counts as a tap;
                // lastTop and oldTop start at the current margin.
                case MotionEvent.ACTION_DOWN:
                    act = "open";
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) box.getLayoutParams();

                    lastTop = params.topMargin;
                    oldTop = lastTop;
                    t1 = System.currentTimeMillis();

                    downY = (int) event.getY();

                    break;
                case MotionEvent.ACTION_MOVE:

                    float y = event.getY();
                    // n is the finger's vertical offset from the press point. Beyond 5 dp up it
                    // selects close, beyond 5 dp down it selects open, and smaller moves keep the
                    // last choice. At density 2, -12 px gives close and calls move.
                    float n = y - downY;
                    MyLog.show("y="+y + " downY="+ downY+" n="+n+"  "+dip2px(5));
                    if(n<=-dip2px(5)){
                        act = "close";
                    }
                    if(n>=dip2px(5)) {
                        act = "open";
                    }
                    if(Math.abs(n)>dip2px(5)) {
                        move(n);
                    }

                    break;
                case MotionEvent.ACTION_UP:
                    if(act.equals("open")) {

                        Intent intent = null;
                        intent = new Intent(context, NoticeActivity.class);
                        intent.putExtra("uid",uid);
                        context.startActivity(intent);

                    }

                    // The banner hides on every release, whatever act holds.
                    close();

                    break;

            }

            // Returning false leaves the event unconsumed.
            return false;
        }
    };

    float oldTop=0;
    public void move(float n) {
        // Shifts the box by n from lastTop and ignores changes of 2 dp or less against the last
        // applied margin; both fields then track the new margin.
        float new_top = lastTop + n;


        if(Math.abs(new_top-oldTop)<=dip2px(2)){
            return;
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) box.getLayoutParams();
        params.topMargin = (int) new_top;
        box.setLayoutParams(params);

        lastTop = new_top;
        oldTop = new_top;
    }
    public float lastTop = 0;


    /**
     * Only hides the overlay; its view stays in the window.
     */
    public void close(){
        if(view!=null) {
            root.setVisibility(View.GONE);
        }
    }

    //dp到px的转换
    public int dip2px(float dpValue) {
        // For example, 5 dp at density 2.75 is 13.75, and adding 0.5 before truncation gives 14
        // px.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public int getStatusBarHeight() {
        Resources resources = context.getResources();
        // Reads the platform's status_bar_height dimension, in pixels.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = resources.getDimensionPixelSize(resourceId);
        return statusBarHeight;
    }

}
