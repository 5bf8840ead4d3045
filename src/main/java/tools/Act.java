/*
 * Reports app events and a device registration record to the server named by the server string
 * resource. Each report runs on a background thread, and its result is posted back through one
 * shared Handler. The constructor reads the stored UID and the package version. init asks the OAID
 * library for the advertising ID, stores it under the "oaid" cookie, and then reports an "active"
 * event through add. add and RegistGive write their raw replies into response and response2, and
 * the Handler's ADD and GIVE cases only log those fields after the thread has set them.
 */
package tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.github.gzuliyujiang.oaid.DeviceID;
import com.github.gzuliyujiang.oaid.DeviceIdentifier;
import com.github.gzuliyujiang.oaid.IGetter;
import com.set.Rom;
import com.jalvinor.qingsu.R;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class Act {

    /**
     * Lazily created singleton returned by getInstance.
     */
    private static Act instance = null;

    Context context;
    String oaid,version_name;
    int version_code = 0;
    String brand;
    User user;
    String uid;
    /**
     * Written by worker threads in add and RegistGive, then read by add2 and RegistGive2 once the
     * Handler message arrives.
     */
    String response,response2;

    /**
     * Message codes for the Handler; a reply of "error" posts -1 instead, which no case handles,
     * so it is dropped silently.
     */
    final static int ADD = 1;
    final static int GIVE = 2;

    public Act(Context context) {
        this.context = context;
        version_name = "";

        this.user = new User(context);
        // Snapshot taken at construction; add reads the UID again when it sends, and RegistGive
        // uses its own parameter.
        uid = user.getUID2();

        // If the package lookup fails, version_code stays 0 and version_name stays "".
        getVersion();
    }

    public void init(){
        try {

            DeviceID.supportedOAID(context);
            DeviceIdentifier.getOAID(context);
            // The callback stores the ID before calling add, because add reads oaid back from the
            // cookie rather than from the callback argument.
            DeviceID.getOAID(context, new IGetter() {
                @Override
                public void onOAIDGetComplete(String oaid) {
                    MyLog.show("oaid:"+oaid);

                    user.setCookie("oaid",oaid);
                    // The "active" event carries the stored "uid" cookie as its content.
                    add("active",user.getCookie2("uid"));
                }

                @Override
                public void onOAIDGetError(Exception e) {
                    MyLog.show("oaid:"+e.toString());

                }
            });
        }catch (Exception e){

        }
    }

    /**
     * Only the context from the first call is kept; later calls return the same instance whatever
     * context they pass.
     */
    public static Act getInstance(Context context) {
        if (instance == null) {
            synchronized (Act.class) {
                instance = new Act(context);
            }
        }
        return instance;
    }

    public void add(String act,final String content){
        // The ID is read from the cookie on every call, so an event sent before init's callback
        // completes carries whatever value was stored earlier.
        oaid=user.getCookie2("oaid");
        // Sub-brands are folded into a parent brand after lowercasing; for example, a BRAND of
        // "Redmi" becomes "redmi" and then "xiaomi". Any other brand passes through unchanged.
        brand = Build.BRAND.toLowerCase();
        if(brand.equals("honor")){
            brand="huawei";
        }
        if(brand.equals("redmi")){
            brand="xiaomi";
        }
        if(brand.equals("iqoo")){
            brand="vivo";
        }
        if(brand.equals("realme")){
            brand="oppo";
        }
        if(brand.equals("oneplus")){
            brand="oppo";
        }

        final String product = Build.PRODUCT;

        // The outer thread only builds the URL and starts an inner thread, which does the network
        // call.
        new Thread(){
            @Override
            public void run() {
                // Only content is URI-encoded; the other values are concatenated as they are.
                // Content is also sent again as a POST parameter below.
                final String url = context.getString(R.string.server)+"act/add.jsp?uid="+user.getUID2()+"&act="+act+"&content="+Uri.encode(content)+"&brand="+brand+"&aid="+user.getAid()+"&oaid="+oaid+"&version_code="+version_code+"&product="+product;
                MyLog.show(url);
                new Thread(){
                    @Override
                    public void run() {

                        Map<String,String> params = new HashMap<String, String>();
                        params.put("content",content);
                        response= myURL.post(url,params);
                        if(response.equals("error")){
                            handler.sendEmptyMessage(-1);
                        }else {
                            handler.sendEmptyMessage(ADD);
                        }
                    }
                }.start();
            }
        }.start();
    }

    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case ADD:
                    add2();
                    break;
                case GIVE:
                    RegistGive2();
                    break;
            }
        }
    };

    public void add2(){
        MyLog.show("res:"+response);
    }

    public void getVersion(){
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version_code=packageInfo.versionCode;
            version_name=packageInfo.versionName;
        }catch (Exception e){

        }
    }

    /**
     * Calls the hidden android.os.SystemProperties.get(String) by reflection; because get is
     * static, the receiver passed to invoke is ignored. An empty result or any Throwable yields
     * defaultValue, so a missing key returns the default.
     */
    private static String getProp(String key, String defaultValue) {
        String value = defaultValue;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getDeclaredMethod("get", String.class);
            value = (String) (get.invoke(c, key));
            if (TextUtils.isEmpty(value)) {
                value = defaultValue;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * Returns "0" when the property is absent or empty.
     */
    public static String getHarmonyVersion() {
        String HARMONY_VERSION_KEY = "hw_sc.build.platform.version";
        return getProp(HARMONY_VERSION_KEY, "0");
    }

    /**
     * The uid parameter shadows the field. brand here is the raw lowercased value, without add's
     * folding. oaid comes from the field, which only add assigns, so it holds the value from the
     * most recent add call.
     */
    public void RegistGive(final String uid){
        new Thread(){
            @Override
            public void run() {

                String brand = Build.BRAND.toLowerCase();

                Map<String,String> params = new HashMap<String, String>();
                params.put("uid",uid);
                params.put("appid",context.getPackageName());
                params.put("version_code",""+version_code);
                params.put("aid",user.getAid());
                params.put("oaid",oaid);
                params.put("fid",user.getFID());
                params.put("brand",brand);
                params.put("version", Build.VERSION.RELEASE);
                params.put("product", Build.PRODUCT);
                params.put("rom",new Rom().rom);
                params.put("agent",user.getAgent());
                params.put("harmony",getHarmonyVersion());
                params.put("display",Build.DISPLAY);
                params.put("battery",""+user.getBattery());
                params.put("volume",user.getVolume());

                // Unlike add, everything goes in the POST body and nothing goes in the query
                // string.
                String url = context.getString(R.string.server)+"regist/give.jsp";
                response2= myURL.post(url,params);
                Log.e("-","res:"+response2);

                MyLog.show(params.toString());

                if(response2.equals("error")){
                    handler.sendEmptyMessage(-1);
                }else {
                    handler.sendEmptyMessage(GIVE);
                }
            }
        }.start();
    }

    public void RegistGive2(){
        MyLog.show("give:"+response2);
    }
}
