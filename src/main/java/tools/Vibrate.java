/*
 * Drives the device vibrator through one shared instance and a three-value state: "start", "stop"
 * and "force-stop". Start plays a long alarm-usage pattern unless a vibration is already marked as
 * running or a force-stop is in effect; Stop cancels and resets to "stop". ForceStop called while
 * the state is "start" also cancels but blocks Start for 60 seconds, after which a delayed task
 * resets to "stop" if nothing changed the state meanwhile. msg plays a short pattern without
 * reading or changing the state.
 */
package tools;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;

public class Vibrate {

    private Vibrator vibrator;
    public static volatile Vibrate instance=null;
    /**
     * Double-checked locking on the volatile field builds one instance; the context of the first
     * caller is kept and later contexts are ignored.
     */
    public static Vibrate getInstance(Context context){
        if(instance == null){
            synchronized (Vibrate.class){
                if(instance == null){
                    instance = new Vibrate(context);
                }
            }
        }
        return instance;
    }

    Context context;

    public Vibrate(Context context) {
        this.context=context;
        vibrator = (Vibrator) this.context.getSystemService(this.context.VIBRATOR_SERVICE);
    }

    /**
     * State persists after a pattern ends on its own: it stays "start" until Stop or ForceStop
     * runs, so further Start calls are ignored until then.
     */
    String state="stop";//force-stop,start.stop
    public void Stop(){

        if(vibrator!=null){
            vibrator.cancel();
        }
        state="stop";
    }
    /**
     * Outside "start" it only cancels; from "start" it enters "force-stop" and schedules the
     * return to "stop".
     */
    public void ForceStop(){
        if(state.equals("stop")||state.equals("force-stop")){
            if(vibrator!=null){
                vibrator.cancel();
            }
        }else {
            MyLog.show("用户执行强制停止震动");
            if(vibrator!=null){
                vibrator.cancel();
            }
            state="force-stop";
            // new Handler() binds to the calling thread's Looper, so ForceStop must run on a
            // Looper thread such as the main thread.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if(state.equals("force-stop")){
                        state="stop";
                    }
                }
            }, 60*1000);
        }

    }
    public void Start(){
        // The hasVibrator test lets devices without a vibrator pass this guard.
        if(state.equals("start")&&vibrator.hasVibrator()){
            MyLog.show("已经震动了，现在拦截");
            return;
        }
        if(state.equals("force-stop")){
            MyLog.show("用户停止震动");
            return;
        }


        MyLog.show("开始震动了");

        // In Vibrator patterns even indices are off times and odd indices on times, so this
        // alternates one second off and one second on; the -1 below plays it once without
        // repeating.
        long pattern[] = {1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,1000};
        if (Build.VERSION.SDK_INT >= 21) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM).build();
            // Alarm usage lets the vibration run under settings that would mute ordinary
            // notification vibration.
            vibrator.vibrate(pattern,-1, audioAttributes);
        } else {
            vibrator.vibrate(pattern,-1);
        }


        state="start";
    }
    /**
     * Two short pulses: 200 ms wait, 200 ms on, 300 ms off, 200 ms on.
     */
    public void msg(){
        long pattern[] = {200,200,300,200};


        if (Build.VERSION.SDK_INT >= 21) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM).build();
            vibrator.vibrate(pattern,-1, audioAttributes);
        } else {
            vibrator.vibrate(pattern,-1);
        }
    }


}
