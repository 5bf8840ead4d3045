/*
 * Turns a TextView into a hold-to-record button. setVoiceButton passes the button to a VoiceView
 * and installs a touch listener. A press changes the button look, reports "start", and shows the
 * VoiceView when microphone permission is held, or always below API 23; otherwise it requests the
 * permission with an explanation popup. Moves are forwarded while the view is shown, and release
 * or cancel restores the button and closes the view. setListener must come before the first press,
 * since the press calls listener.Act.
 */
package com.ralvatia;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.jalvinor.qingsu.PermissionsChecker;
import com.jalvinor.qingsu.R;

import tools.PermitFloat;

public class VoiceUtils {
    Context context;
    VoiceView voiceView;
    public PermissionsChecker mPermissionsChecker; // 权限检测器
    static final String[] PERMISSIONS = new String[]{
            Manifest.permission.RECORD_AUDIO
    };

    TextView voice_btn;

    public interface Listener{
        void Act(String state);
        void Finish(String file,int length);
    }
    public Listener listener;
    /**
     * The same listener also goes to the VoiceView.
     */
    public void setListener(Listener l){
        listener=l;
        voiceView.setListener(l);
    }

    public VoiceUtils(Context ctx){
        context=ctx;
        //初始化权限检测
        mPermissionsChecker = new PermissionsChecker(context);
        // The VoiceView is created here, so setListener and setVoiceButton can be called in either
        // order afterwards.
        voiceView=new VoiceView(context);
    }
    public void setVoiceButton(TextView btn){
        voice_btn=btn;
        voiceView.setVoiceBtn(btn);
        initTouchListener();
    }
    public void initTouchListener() {
        voice_btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Raw screen coordinates are passed to move, so the position does not depend on
                // where the button sits.
                int x = (int) motionEvent.getRawX();
                int y = (int) motionEvent.getRawY();
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        listener.Act("start");
                        start();
                        // Below API 23 the permission is granted at install time, so recording
                        // starts straight away.
                        if (Build.VERSION.SDK_INT < 23) {
                            StartRecord();
                        } else if (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            // The context must be an Activity. Recording does not start on this
                            // press, so after granting the user has to press again.
                            ActivityCompat.requestPermissions((Activity)context, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
                            PermitFloat.getInstance(context).show(context,"麦克风权限说明", "用于语音通话，录制语音回答，语音提问，录制语音介绍等录音或通讯场景");
                        } else {
                            StartRecord();
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Moves are ignored while the VoiceView is not shown, for example when
                        // permission was still missing.
                        if(voiceView.show) {
                            voiceView.move(x,y);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        stop();
                        Log.e("--","--mouseup");
                        break;
                }
                // Consuming every event keeps MOVE and UP coming to this listener. ACTION_CANCEL
                // closes the view like a release.
                return true;
            }
        });
    }

    /**
     * Shows the pressed look with the label "release to send".
     */
    public void start(){
        voice_btn.setText("松开发送");
        voice_btn.setBackgroundResource(R.drawable.msg_voice_button_press);
    }
    /**
     * Restores the "hold to record" label and closes the VoiceView, even when it was never shown.
     */
    public void stop(){
        voice_btn.setText("按住录音");
        voice_btn.setBackgroundResource(R.drawable.msg_voice_button);
        voiceView.close();
    }

    public void StartRecord(){
        voiceView.show();
    }
}
