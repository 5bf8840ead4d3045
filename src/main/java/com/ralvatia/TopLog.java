/*
 * Shows a floating notice bar over the activity's content: text plus an optional action button.
 * The constructor inflates the layout and adds it on top of the window content. It then places the
 * bar 45dp below the status bar, or 45dp from the top on API 30 and above, and hides it. show()
 * fills and reveals the bar, close() hides it, and clicks on the button go to the listener passed
 * to setListener.
 */
package com.ralvatia;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalvinor.qingsu.R;

public class TopLog {

    public String state = "";
    public int left;
    public int top;
    public int view_width;
    public int view_height;

    Context context;
    Activity activity;
    View view;
    TextView c_text;
    TextView c_btn;

    /**
     * The context must be an Activity, because it is cast and its window receives the view.
     */
    public TopLog(Context ctx){
        context=ctx;
        activity = (Activity) ctx;
        view=LayoutInflater.from(ctx).inflate(R.layout.msg_top_log,null,false);
        activity.getWindow().addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        c_text=(TextView) view.findViewById(R.id.c_text);
        c_btn=(TextView) view.findViewById(R.id.c_btn);
        c_btn.setClickable(true);
        //设置坐标
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        params.leftMargin=0;
        int top=0;
        int top2=getStatusBarHeight(ctx);
        // Example: status bar 72px and density 3 give a top margin of 72 + 135 = 207px below API
        // 30, and 135px on API 30 and above.
        if(Build.VERSION.SDK_INT>=30){
            top=0;
        }else{
            top=top2;
        }
        params.topMargin=top+dip2px(45);
        view.setLayoutParams(params);
        // The bar stays hidden until show() is called with non-empty content.
        view.setVisibility(View.INVISIBLE);

    }

    public void setListener(View.OnClickListener listener){
        c_btn.setOnClickListener(listener);
    }
    /**
     * getLocationOnScreen fills {x, y}, and only the y value is stored, into top.
     */
    public void setTop(View v2){
        int[] p2=new int[2];
        v2.getLocationOnScreen(p2);
        left=left;
        top=p2[1];
        view_width=view_width;
        view_height=view_height;
    }
    /**
     * 设置类型和显示信息
     * 如果type有值，要显示对于的信息，
     * 包括文字类型和提示动作
     * @param content 提示文字内容
     * @param type 提示动作类型
     */
    public void show(String content,String type){
        // When content is empty but type is not, the bar stays hidden, so the button cannot be
        // seen either.
        if(content.equals("") && type.equals("")){
            view.setVisibility(View.INVISIBLE);
            return;
        }
        //显示内容
        if(content.equals("")){
            view.setVisibility(View.INVISIBLE);
            c_text.setText(content);
        }else{
            view.setVisibility(View.VISIBLE);
            c_text.setText(content);
        }
        if(type.equals("")){
            c_btn.setVisibility(View.INVISIBLE);
        }else{
            c_btn.setVisibility(View.VISIBLE);
            // type must hold "label,description": the label becomes the button text and the
            // description its content description. Example: "Open,open_page" gives the button text
            // "Open".
            String[] temp=type.split(",");
            c_btn.setText(temp[0]);
            c_btn.setContentDescription(temp[1]);
        }
    }
    public void close(){
        view.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Reads the platform dimen named status_bar_height by looking up its resource id at run time.
     */
    public int getStatusBarHeight(Context context) {
        int result = 0;
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen",  "android");
        result =resources.getDimensionPixelSize(resourceId);
        return result;
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public int dip2px( float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }


}
