/*
 * Compound view for one voice message bubble. The XML android:tag value selects the layout and the
 * idle and playing icons: "out" by default, or "in", "voice_user", "voice_hall" or "talk_voice".
 * init or setData store the audio URL and duration, and click hands the URL, id and listener to
 * the shared VoicePlayer. The player calls the listener back, and start/stop here swap the icon.
 * setMaxWidth scales the bubble width with the duration.
 */
package com.ralvatia;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvinor.qingsu.R;

import tools.MyLog;
import tools.MyToast;

public class VoiceBar extends RelativeLayout{
    public Context context;

    public ImageView icon;
    public TextView text;
    public RelativeLayout body;
    public RelativeLayout outer;
    ImageView lock;

    public String id;
    public boolean playing=false;
    String url="";
    int length=0;
    int index=0;
    int icon_on=0;
    int icon_off=0;
    int second;
    public int minWidth = 80;
    public int maxSecond = 60;
    String mode = "public";
    VoicePlayer.Listener listener;
    public String content_private;
    int layout_id;
    String type;
    /**
     * This constructor inflates nothing, so body, icon, text and lock stay unset; the methods that
     * use them need the attribute constructor.
     */
    public VoiceBar(Context ctx) {
        super(ctx);
        context=ctx;
    }

    public VoiceBar(Context ctx, AttributeSet attrs){
        super(ctx, attrs);
        context=ctx;
        // A tag that is missing, or that matches none of the checks below, keeps the "out" layout
        // and icons.
        type=attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "tag");
        if(type==null){type="out";}
        layout_id = R.layout.msg_voice_bar_out;
        icon_on = R.drawable.voice_play_out;
        icon_off = R.drawable.voice_out_3;
        if(type.equals("in")){
            layout_id = R.layout.msg_voice_bar_in;
            icon_on = R.drawable.voice_play_in;
            icon_off = R.drawable.voice_in_3;
        }
        if(type.equals("voice_user")){
            layout_id = R.layout.voice_user;
            icon_on = R.drawable.voice_talk;
            icon_off = R.drawable.voice_talk_3;
        }
        if(type.equals("voice_hall")){
            layout_id = R.layout.voice_hall;
            icon_on = R.drawable.voice_blue;
            icon_off = R.drawable.voice_blue_3;
        }
        if(type.equals("talk_voice")){
            layout_id = R.layout.talk_voice;
            icon_on = R.drawable.voice_talk;
            icon_off = R.drawable.voice_talk_3;
        }
        MyLog.show("type:" + type);
        LayoutInflater.from(context).inflate(layout_id, this, true);
        body = (RelativeLayout) findViewById(R.id.body);
        icon = (ImageView) findViewById(R.id.icon);
        icon.setImageResource(icon_off);
        text = (TextView) findViewById(R.id.text);
        setClickable(true);
        // Only the talk_voice layout has a lock icon, so lock is set only for that type.
        if(type.equals("talk_voice")){
            lock = (ImageView) findViewById(R.id.lock);
        }

    }
    /**
     * "public" hides the lock and "private" shows it; any other value leaves it unchanged. This
     * relies on lock, which exists only for talk_voice.
     */
    public void SetMode(String m){
        mode = m;
        if(mode.equals("public")){
            lock.setVisibility(GONE);
        }
        if(mode.equals("private")){
            lock.setVisibility(VISIBLE);
        }
    }
    /**
     * While the lock is visible, the tap shows content_private instead of playing the clip.
     */
    public void click(){
        if(lock != null && lock.getVisibility() == VISIBLE){
            MyToast.show(context,content_private);
        }else {
            VoicePlayer.getInstance(context).click(url, id, listener);
        }
    }
    public void setListener(VoicePlayer.Listener listener){
        this.listener=listener;
    }
    /**
     * The length is shown in the label with two quote marks, so 12 displays as 12''.
     */
    public void init(String u,int length){
        this.url=u;
        this.length=length;
        text.setText(length+"''");
    }
    /**
     * data has the form "url?seconds". Example: "a.amr?12" gives url "a.amr", second 12 and the
     * label 12''. A parse failure is ignored and keeps the earlier values.
     */
    public void setData(String data){
        try {
            String[] temp = data.split("\\?");
            url=temp[0];
            second = Integer.parseInt(temp[1]);
            text.setText(second + "''");
        }catch (Exception e){

        }
    }
    /**
     * The width grows with the duration: max * second / 60, clamped between 70dp and max. Example:
     * max 600px and density 3 give a minimum of 210. 15s gives 150, raised to 210, and 90s gives
     * 900, capped at 600. This method overwrites minWidth each time.
     */
    public void setMaxWidth(int max){
        minWidth =dip2px(70);
        int mem = (max * second) /60;
        if(mem < minWidth){
            mem = minWidth;
        }
        if(mem > max){
            mem = max;
        }
        body.getLayoutParams().width = mem;
    }
    /**
     * icon_on must be an AnimationDrawable, because the drawable is cast and started.
     */
    public void start(){
        icon.setImageResource(icon_on);
        ((AnimationDrawable) icon.getDrawable()).start();
    }
    public void stop(){
        icon.clearAnimation();
        // Setting the idle icon replaces the animated drawable, so the frames stop showing.
        icon.setImageResource(icon_off);
    }
    public int dip2px( float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
