/*
 * Collects device details once at construction, reports them to the server's click/get.jsp when
 * the stored UID is "0", and saves an inviter ID taken from the reply. Get runs the request on a
 * worker thread, which stores the raw reply in response and posts GET; the Handler then calls
 * Get2, which parses that reply as JSON. Because of the singleton, initInfo's snapshot, battery
 * level included, is taken only when the first instance is built.
 */
package tools;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.jalvinor.qingsu.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Click {

    private static Click instance = null;

    Context context;
    User user;
    String os="";
    String brand="";
    String model="";
    String release="";
    String battery="";
    int api;
    String uid;
    String response;
    final static int GET = 1;

    public Click(Context context) {
        this.context = context;
        user = new User(context);

        initInfo();
    }

    /**
     * On API 21 and above, reads the capacity property directly. Older devices use the sticky
     * battery intent, scaling level by scale, so 45 of 50 gives 45*100/50 = 90.
     */
    private int getBatteryLevel() {
        int batteryLevel = 0;
        if (Build.VERSION.SDK_INT >= 21) {
            BatteryManager batteryManager = (BatteryManager)context. getSystemService(Context.BATTERY_SERVICE);
            batteryLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        } else {
            Intent intent = new ContextWrapper(context.getApplicationContext()). registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            batteryLevel = (intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100) / intent. getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        }
        return batteryLevel;
    }

    public void initInfo(){
        battery = ""+getBatteryLevel();
        os = "android";
        brand = Build.BRAND.toLowerCase();
        model = Build.MODEL.toLowerCase();
        release = Build.VERSION.RELEASE;
        api = Build.VERSION.SDK_INT;
    }

    public static Click getInstance(Context context) {
        if (instance == null) {
            synchronized (Click.class) {
                instance = new Click(context);
            }
        }
        return instance;
    }

    //上报设备信息
    public void Get(){
        uid = user.getUID2();
        // Reports only when the stored UID is exactly "0"; any other UID returns without a
        // request.
        if(!uid.equals("0")){
            return;
        }

        final String aid = user.getAid();

        // Brand, release and model are URI-encoded; t adds the current time in milliseconds, so
        // every request URL differs.
        final String url = context.getString(R.string.server)+"click/get.jsp?brand="+Uri.encode(brand)+"&version="+Uri.encode(release)+"&api="+api+"&model="+Uri.encode(model)+"&os="+os+"&battery="+battery+"&t="+System.currentTimeMillis()+"&uid="+uid+"&aid="+aid;
        MyLog.show(url);
        new Thread(){
            @Override
            public void run() {
                response = myURL.get(url);

                if(response.equals("error")){
                    handler.sendEmptyMessage(-1);
                }else {
                    handler.sendEmptyMessage(GET);
                }
            }
        }.start();
    }

    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case GET:
                    Get2();
                    break;
            }
        }
    };

    public void Get2(){
        try {
            JSONObject object = new JSONObject(response);
            String uid = object.getString("uid");
            if(uid==null){
                uid="0";
            }

            // A single space or the literal text "null" is treated the same as "0".
            if(uid.equals(" ")||uid.equals("null")){
                uid="0";
            }

            user.getCookie("inviter");
            // Only a non-zero ID overwrites "inviter", so a reply of "0" leaves any earlier
            // inviter in place.
            if(!uid.equals("0")){
                user.setCookie("inviter",uid);
            }

        }catch (JSONException e){

        }
    }
}
