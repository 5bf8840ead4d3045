/*
 * Wraps a Context to give screens shared helpers: session values such as uid and sid read from a
 * private SharedPreferences file and written through the Cookie singleton, redirects to
 * LoginActivity or a login/register dialog when no uid is stored, rendering of link and
 * bracket-emoticon markup into a SpannableString, query-string parsing, device identifiers, and
 * battery, volume and version readings. The constructor stores the context and then calls
 * getVersion, so getVersionCode can be used right after construction. IFLogin and login check for
 * a null context first, and Request(String) catches the failure, while the other methods
 * dereference context directly. Activities are started with FLAG_ACTIVITY_NEW_TASK so the helpers
 * also work from a non-Activity context.
 */
package tools;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.dialog.MsgDialog;
import com.my.MyURLSpan;
import com.jalvinor.qingsu.LoginActivity;
import com.jalvinor.qingsu.R;
import com.jalvinor.qingsu.RegistActivity;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class User {

    /**
     * Every helper reads from this context; Request(String) additionally needs it to be an
     * Activity.
     */
    Context context;
    public User(Context context){
        this.context=context;
        getVersion();
    }

    /**
     * Reads the "channel" entry of the application's manifest meta-data; when the meta-data bundle
     * is absent the exception is swallowed and "" is returned, but when only the key is missing
     * Bundle.getString yields null.
     */
    public  String getChannel(){
        ApplicationInfo appInfo = null;

        String result="";
        try {
            appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            String msg=appInfo.metaData.getString("channel");
            result=msg;
            Log.d("Tag", " app key : "+result);

        } catch (Exception e) {

        }


        return  result;
    }
    /**
     * Returns true when a uid is stored or when there is no context; when getUID2 reports "0" it
     * launches LoginActivity with an empty bundle and returns false, so callers should abandon
     * their action on false. A stored uid of "0" also counts as logged out.
     */
    public boolean IFLogin(){
        if(context==null)return true;
        if(getUID2().equals("0")){
            Intent intent=new Intent(context, LoginActivity.class);
            Bundle bundle = new Bundle();
            intent.putExtras(bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return false;
        }else{
            return  true;
        }
    }
    /**
     * Returns null for a missing key, unlike getCookie2 which returns ""; PhotoVIP, getAid,
     * getAndroidId, getFirst and getFID all test for that null to detect absence.
     */
    public  String getCookie(String key){

        SharedPreferences mode = context.getApplicationContext().getSharedPreferences("yunqingsu",Context.MODE_PRIVATE);
        String _return=  mode.getString(key,null);
        log("getCookie",key,_return);
        return  _return;
    }
    public  String getCookie2(String key){

        SharedPreferences mode = context.getApplicationContext().getSharedPreferences("yunqingsu",Context.MODE_PRIVATE);
        String _return=  mode.getString(key,"");
        log("getCookie2",key,_return);
        return  _return;
    }
    /**
     * Writes go through Cookie.getInstance on the application context rather than into
     * SharedPreferences here; this overload passes a null listener, the next one forwards the
     * caller's.
     */
    public  void setCookie(String key,String value){
        log("setCookie",key,value);
        Cookie.getInstance(this.context.getApplicationContext()).add(key,value,null);
    }
    public  void setCookie(String key,String value, Cookie.CookieListener listener){
        log("setCookie",key,value);
        Cookie.getInstance(this.context.getApplicationContext()).add(key,value,listener);
    }
    /**
     * Unlike getUID2, a missing uid starts LoginActivity yet still returns null, so callers must
     * handle null.
     */
    public  String getUID(){
        String _return="";

        SharedPreferences mode = context.getApplicationContext().getSharedPreferences("yunqingsu",Context.MODE_PRIVATE);
        _return=  mode.getString("uid",null);
        if(_return==null){
            Intent intent=new Intent(context, LoginActivity.class);
            Bundle bundle = new Bundle();
            intent.putExtras(bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        log("getUID","uid",_return);
        return  _return;
    }
    /**
     * Never returns null: a missing uid reads as "0", the value IFLogin and login treat as not
     * logged in.
     */
    public  String getUID2(){
        String _return="";

        SharedPreferences mode = context.getApplicationContext().getSharedPreferences("yunqingsu",Context.MODE_PRIVATE);
        _return=  mode.getString("uid","0");

        log("getUID2","uid",_return);
        return  _return;
    }
    /**
     * Same pattern as getUID: a missing sid starts LoginActivity and null is returned.
     */
    public  String getSID(){
        String _return="";

        SharedPreferences mode = context.getApplicationContext().getSharedPreferences("yunqingsu",Context.MODE_PRIVATE);
        _return=  mode.getString("sid",null);
        if(_return==null){
            Intent intent=new Intent(context, LoginActivity.class);
            Bundle bundle = new Bundle();
            intent.putExtras(bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        log("getSID","sid",_return);
        return  _return;
    }
    /**
     * Never returns null: a missing sid is mapped to "0" without starting any screen.
     */
    public  String getSID2(){
        String _return="";

        SharedPreferences mode = context.getApplicationContext().getSharedPreferences("yunqingsu",Context.MODE_PRIVATE);
        _return=  mode.getString("sid",null);
        if(_return==null){
            _return="0";
        }
        log("getSID2","sid",_return);
        return  _return;
    }
    /**
     * Reads a string extra from the Intent that started the hosting Activity; returns null when
     * the context is not an Activity (the cast failure is caught), when the intent has no extras,
     * or when the key is absent.
     */
    public String Request(String name){
        String _return = null;
        try {
            Activity activity = (Activity) context;
            Intent intent = activity.getIntent();
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                _return =bundle.getString(name);
            }
        } catch (Exception e) {

        }
        return _return;
    }
    public File CacheDir(){
        File dir2= Glide.getPhotoCacheDir(context);
        return dir2;
    }
    /**
     * Uses a folder under the external storage root when media is mounted, otherwise the app's
     * private cache directory, and creates it when missing before returning it.
     */
    public File TempDir(){
        File dir;
        //进行一个SD卡是否插入的判断
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            dir = new File(Environment.getExternalStorageDirectory(), "yunqingsu");

        }else{
            dir = context.getCacheDir();
        }
        if(!dir.exists())
            dir.mkdirs();
        return  dir;
    }
    public void log(String name,String tag,String value){

    }
    /**
     * Long-duration toast centered on screen; Toast2 below is the short-duration variant.
     */
    public void Toast(String message){
        Toast toast = Toast.makeText(this.context, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
    public void Toast2(String message){
        Toast toast = Toast.makeText(this.context, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
    /**
     * Writes at error level under the tag "log", so the message shows even with verbose logs
     * filtered.
     */
    public void Log(String message){
        android.util.Log.e("log",message);
    }
    /**
     * Dialog-based counterpart of IFLogin: the answer is returned at once as false while the
     * dialog stays up, and navigation happens later in the listener.
     */
    public boolean login(){
        boolean result=false;

        if(context==null)return false;

        if(getUID2().equals("0")){

            MsgDialog msgDialog=new MsgDialog(this.context,"用户登录","对不起，请您先登录","注册","登录");
            msgDialog.listener=new MsgDialog.MsgDialogListener() {
                @Override
                public void Select(String value) {

                    // "ok" opens LoginActivity and "cancel" opens RegistActivity; any other value
                    // closes the dialog with no navigation.
                    if(value.equals("ok")) {
                        Intent intent=new Intent(context, LoginActivity.class);
                        Bundle bundle = new Bundle();
                        // Only this path passes act=close to LoginActivity; IFLogin, getUID and
                        // getSID pass an empty bundle.
                        bundle.putString("act","close");
                        intent.putExtras(bundle);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }else if(value.equals("cancel")){
                        Intent intent=new Intent(context, RegistActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }

                }
            };
            msgDialog.show();

            result=false;
        }else{
            result=true;
        }
        return result;
    }

    /**
     * Defaults to "normal", which gives 30dp emoticons.
     */
    public SpannableString readHTML(String html){
        return readHTML(html,"normal");
    }
    /**
     * Makes three passes over the same text and only adds spans, never changing the characters, so
     * every match offset stays valid: click spans over anchor text, drawables over [name] tokens,
     * then zero-size images over the anchor tags so the tags render as nothing.
     */
    public SpannableString readHTML(String html,String ff){
        // Entities are unescaped first so escaped markup is matched; when "href" occurs every
        // double quote becomes a single quote, because the link patterns accept only href='...'.
        html=html.replaceAll("&lt;","<").replaceAll("&gt;",">");
        if(html.indexOf("href")!=-1){
            html=html.replaceAll("\"","'");
        }
        SpannableString spannableString = new SpannableString(html);
        // Group 1 captures the href value; the lazy .*? keeps each match to one anchor.
        Pattern pattern = Pattern.compile("<a\\s.*?href='([^']+)'[^>]*>(.*?)</a>",Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(html);
        while (matcher.find()) {
            //当找到超链接时提取出其URL
            String tag =matcher.group();
            // The link is the href group of the matched tag.
            String link=matcher.group(1);
            int start = matcher.start();
            int end = matcher.end();
            //给这个超链接设置点击事件
            spannableString.setSpan(new MyURLSpan(link), start+tag.indexOf(">")+1, end-4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Matches any bracketed token; tokens whose inner text is not a drawable name stay as
        // plain text.
        Pattern pattern2 = Pattern.compile("\\[[^\\]]+\\]",Pattern.CASE_INSENSITIVE);
        Matcher matcher2 = pattern2.matcher(html);
        while (matcher2.find()) {
            String value = matcher2.group();
            String name=value.replace("[","").replace("]","");
            Log.i("name", "name:" + name);
            int start = matcher2.start();
            int end = matcher2.end();
            String packageName=context.getApplicationInfo().packageName;
            // getIdentifier returns 0 when no drawable has that name, which the check below skips.
            int resId = context.getResources().getIdentifier(name, "drawable", packageName);
            if (resId==0){
                continue;
            } else {
                Drawable drawable = context.getResources().getDrawable(resId);
                // Bounds set the drawn size: 30dp normally, 15dp when ff is "small"; with density
                // 2.0 that is 60 or 30 pixels.
                drawable.setBounds(0, 0,dip2px(30),dip2px(30));
                if(ff.equals("small")){
                    drawable.setBounds(0, 0,dip2px(15),dip2px(15));
                }


                //显示图片
                ImageSpan span = new ImageSpan(drawable,ImageSpan.ALIGN_BASELINE);
                // Covering the whole token, brackets included, makes the image replace the text
                // visually.
                spannableString.setSpan(span, start, start+value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // Opening tags and closing tags match separately, so each is hidden on its own while the
        // anchor text between keeps its click span.
        Pattern p3 = Pattern.compile("<a\\s.*?href='([^']+)'[^>]*>|</a>",Pattern.CASE_INSENSITIVE);
        Matcher m3 = p3.matcher(html);
        while(m3.find()){
            String strLink = m3.group();
            int start=m3.start();
            Drawable drawable = context.getResources().getDrawable(R.drawable.ic_launcher);
            // Zero bounds make the image take no width, so the tag characters underneath are not
            // drawn.
            drawable.setBounds(0, 0,0,0);
            //用空白图片隐藏链接标签
            ImageSpan span = new ImageSpan(drawable,ImageSpan.ALIGN_BASELINE);
            spannableString.setSpan(span, start, start+strLink.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }
    /**
     * Converts dp to pixels, rounding to nearest: density 2.75 and 30dp give 82.5+0.5=83.0, cast
     * to 83.
     */
    public int dip2px(float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
    /**
     * Returns the value of the query parameter name, or "" when absent. Example:
     * "a.com/p?x=1&name=7" with "name" keeps "x=1&name=7&1=1", splits into pairs, and returns "7".
     * The first check is a substring test, so "xname=3" passes it but then fails the exact key
     * compare; with repeated keys the last one wins, and values are not URL-decoded.
     */
    public String Request(String url,String name){
        String result="";
        if(url.indexOf(name+"=")!=-1){
            if(url.indexOf("?")!=-1){
                url=url.substring(url.indexOf("?")+1);
            }
            url=url+"&1=1";
            String[] param= url.split("&");
            for(int i=0;i<param.length;i++){
                int x= param[i].indexOf("=");
                if(x==-1){
                    continue;
                }
                String key=param[i].substring(0,x);
                String value=param[i].substring(x+1);
                if(key.equals(name)){
                    result=value;
                }

            }
        }
        return  result;
    }

    /**
     * True when any of three holds: uid equals the stored uid, the t_lock value in seconds lies
     * after the current epoch second, or vip is "yes". A null uid with no stored uid compares "0"
     * to "0" and yields true; a non-numeric t_lock makes Integer.valueOf throw
     * NumberFormatException out of this method.
     */
    public  boolean PhotoVIP(String uid){
        boolean result=false;
        if(uid==null)uid="0";
        if(uid.equals(getUID2()))result=true;

        String lock=getCookie("t_lock");
        if(lock==null)lock="0";
        if(lock.equals(""))lock="0";
        long t=System.currentTimeMillis()/1000;
        if(Integer.valueOf(lock)>t){
            result=true;
        }
        String vip=getCookie("vip");
        if(vip==null)vip="no";
        if(vip.equals("yes")){
            result=true;
        }
        return result;
    }
    public void NetError(){
        MyToast.show(context,"网络无法连接");
    }
    /**
     * Returns the inner text of the first [voice:...] token, e.g. "hi [voice:a.mp3]" gives
     * "a.mp3", or "" when none matches.
     */
    public String getVoice(String data){
        String result="";
        Pattern pattern2 = Pattern.compile("\\[voice:[^\\[\\]]+\\]",Pattern.CASE_INSENSITIVE);
        Matcher matcher2 = pattern2.matcher(data);
        while (matcher2.find()) {
            result = matcher2.group();
            result =result.replaceAll("\\[voice:|\\]","");
            break;
        }
        return  result;
    }
    /**
     * Same as getVoice for the first [img:...] token.
     */
    public String getImg(String data){
        String result="";
        Pattern pattern2 = Pattern.compile("\\[img:[^\\[\\]]+\\]",Pattern.CASE_INSENSITIVE);
        Matcher matcher2 = pattern2.matcher(data);
        while (matcher2.find()) {
            result = matcher2.group();
            result =result.replaceAll("\\[img:|\\]","");
            break;
        }
        return  result;
    }
    /**
     * Removes every voice and img token; the replaceAll pattern has no case-insensitive flag,
     * unlike the finders above.
     */
    public String clearTag(String data){
        String result="";
        Pattern pattern2 = Pattern.compile("\\[(voice|img):[^\\[\\]]+\\]",Pattern.CASE_INSENSITIVE);
        Matcher matcher2 = pattern2.matcher(data);
        result=data.replaceAll("\\[(voice|img):[^\\[\\]]+\\]","");
        return  result;
    }
    /**
     * Returns an id only after "first" is stored: the first such call fetches the Android ID and
     * stores it as "aid", and later calls reuse the stored value. Without "first" it returns ""
     * even when an aid is stored.
     */
    public String getAid(){
        String aid=getCookie("aid");
        String first=getCookie("first");
        if(first!=null&&aid==null){
            aid=getAndroidId();
            setCookie("aid",aid);
        }
        if(first==null)aid="";
        return aid;
    }
    /**
     * Returns "" unless "first" is stored; otherwise reads ANDROID_ID, records the read time in
     * epoch seconds under "aid_second", and maps null or the text "null" to "".
     */
    public  String getAndroidId(){
        MyLog.show("获取aid函数-getAndroidId()");
        String aid="";
        String first=getCookie("first");
        if(first!=null){
            try {
                aid= Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }catch (Exception e){
                return  aid;
            }
            try {
                setCookie("aid_second", ""+System.currentTimeMillis()/1000);
                if(aid==null)aid="";
                if(aid.equals("null")){
                    return "";
                }
            }catch (Exception e){

            }
        }

        return  aid;
    }
    public boolean getFirst(){
        String first=getCookie("first");
        if(first!=null){
            return true;
        }else{
            return false;
        }
    }
    /**
     * Set by getVersion during construction; stays 0 when the package lookup fails.
     */
    int version_code;
    public int getVersionCode() {
        return version_code;
    }
    public void getVersion(){

        try{
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            version_code= info.versionCode;
        }catch (Exception e){

        }

    }
    /**
     * Returns the http.agent system property, which System.getProperty gives as null when unset.
     */
    public String getAgent(){
        String res="";
        try{
            res=System.getProperty("http.agent");;
        }catch (Exception e){

        }
        return  res;
    }
    /**
     * Returns the stored fid, else builds one and stores it: ten random digits, since
     * Math.random()*10+48 spans char codes '0' to '9' (0.73 gives 55.3, cast to '7'), joined with
     * the user agent and the millisecond time, passed through MD5.Encode.
     */
    public String getFID(){
        String fid=getCookie("fid");
        if(fid!=null)return fid;
        String mac="";
        for(int i=0;i<10;i++){
            mac+=(char)(Math.random()*10+48);
        }
        String s2="";
        try{
            s2=System.getProperty("http.agent");;
        }catch (Exception e){

        }
        fid=MD5.Encode(s2+"-"+mac+"-"+System.currentTimeMillis());
        setCookie("fid",fid);
        return  fid;
    }
    /**
     * Returns a battery percentage: API 21+ asks BatteryManager for capacity; older versions read
     * the sticky battery broadcast through a null receiver and compute level*100/scale, e.g.
     * 45*100/50=90.
     */
    public int getBattery(){
        int level=1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BatteryManager batteryManager = (BatteryManager)context.getSystemService(Context.BATTERY_SERVICE);
            level = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        }else{
            Intent intent = (new ContextWrapper(context.getApplicationContext())).registerReceiver((BroadcastReceiver)null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
            level = intent.getIntExtra("level", -1)*100/intent.getIntExtra("scale", -1);
        }
        return level;
    }
    /**
     * Builds text like "system:5-ring:5-call:3-music:8-alarm:6" from raw stream volume indices,
     * not percentages.
     */
    public String getVolume(){
        AudioManager audio = (AudioManager)context.getSystemService(context.AUDIO_SERVICE);


        String result="";
        result="system:"+audio.getStreamVolume(audio.STREAM_SYSTEM)+"-ring:"+audio.getStreamVolume(audio.STREAM_RING)+"-call:"+audio.getStreamVolume(audio.STREAM_VOICE_CALL)+"-music:"+audio.getStreamVolume(audio.STREAM_MUSIC)+"-alarm:"+audio.getStreamVolume(audio.STREAM_ALARM);
        return result;
    }

}
