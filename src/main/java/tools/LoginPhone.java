/*
 * Drives one-tap phone-number login through the QuickLogin SDK, and falls back to the SMS code
 * screen (LoginActivity) when the token request, the server call or the reply parsing fails. The
 * constructor starts a worker thread that fetches a config holding the business id. The handler
 * turns that into a CONF message on the handler's thread, which initialises the SDK, builds the
 * authorization page and prefetches the number. show() then asks for a token, login() posts it to
 * the server on another worker thread, and login2() parses the reply and stores the sid, uid and
 * role cookies. A one-second Timer, started when the login button is tapped, gives up after six
 * ticks if no uid has been stored.
 */
package tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.my.Pop;
import com.netease.nis.quicklogin.QuickLogin;
import com.netease.nis.quicklogin.helper.UnifyUiConfig;
import com.netease.nis.quicklogin.listener.ClickEventListener;
import com.netease.nis.quicklogin.listener.LoginListener;
import com.netease.nis.quicklogin.listener.QuickLoginPreMobileListener;
import com.netease.nis.quicklogin.listener.QuickLoginTokenListener;
import com.jalvinor.qingsu.LoginActivity;
import com.jalvinor.qingsu.MainPage;
import com.jalvinor.qingsu.R;
import com.jalvinor.qingsu.RegistFileActivity;
import com.jalvinor.qingsu.wxapi.WXLogin;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginPhone {

    /**
     * Static flag that is reset to false each time the login button is tapped with the box
     * checked.
     */
    public static boolean login_success = false;

    String accessToken;
    Context context;


    User user;

    String name="";
    /**
     * Mirrors the privacy checkbox, as reported by the click listener at position 2; the WXLogin
     * button is blocked while it is false.
     */
    boolean agree=false;
    /**
     * Becomes true only after the number prefetch succeeds; show() reads it to choose between the
     * one-tap flow and SMS login.
     */
    boolean ready=false;
    /**
     * Shared between worker threads and the handler. It first holds the config JSON from conf()
     * and is later overwritten by the server's login reply from login(). Each thread writes it
     * before sending its message, so conf2() and login2() parse whichever reply came last.
     */
    String response="";

    /**
     * Filled by conf2() from the config reply and sent back to the server in login(); it stays
     * empty if the config could not be parsed.
     */
    String businessId="";

    /**
     * Message codes for handler; login() also uses -1 to signal a failed server call.
     */
    static final int LOGIN = 1;
    static final int CONF = 2;
    static final int TIME = 3;

    /**
     * Created with the default constructor, so it is bound to the Looper of the thread that builds
     * LoginPhone, and every case runs on that thread. Code -1 closes the SDK page and opens SMS
     * login. The other codes hand worker or timer results over to conf2(), login2() and
     * showTime().
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1:
                    QuickLogin.getInstance().quitActivity();
                    LoginCode();
                    return;
                case LOGIN:
                    login2();
                    return;
                case CONF:
                    conf2();
                    return;
                case TIME:
                    showTime();
                    return;
            }
        }
    };

    String token;

    /**
     * conf() is called right away, so SDK setup begins as soon as the object exists. A show() call
     * made before the prefetch finishes takes the SMS path, because ready is still false.
     */
    public LoginPhone(Context context){
        this.context=context;
        user=new User(context);
        conf();
    }

    /**
     * The millisecond timestamp in the query gives each request a distinct URL. A reply equal to
     * exactly "error" is treated as a failed request.
     */
    public void conf(){
        new Thread(){
            public void run(){
                String url=context.getString(R.string.server)+"login/phone.conf.jsp?t="+System.currentTimeMillis();
                response=myURL.get(url);
                if(response.equals("error")){
                    handler.sendEmptyMessage(-9);
                }else{
                    handler.sendEmptyMessage(CONF);
                }
            }
        }.start();
    }

    /**
     * A malformed or incomplete config is swallowed here, and init() still runs, with businessId
     * possibly left empty and the SDK not initialised.
     */
    public void conf2(){
        try {
            JSONObject data=new JSONObject(response);
            businessId=data.getString("businessId");
            QuickLogin.getInstance().init(context,businessId);//设置中初始化sdk.
            QuickLogin.getInstance().setDebugMode(false);//关闭日志打印
        } catch (JSONException e) {
        }
        init();
    }

    /**
     * Builds the custom extra buttons, the full authorization-page UI config and then the number
     * prefetch. Any exception is swallowed, so a failure leaves ready false and show() later falls
     * back to SMS login.
     */
    @SuppressLint("WrongConstant")
    public void init() {
        try {

            String f1 = context.getString(R.string.server)+"doc/service.jsp";
            String f2 = context.getString(R.string.server)+"doc/privacy.jsp";

            // Screen width in dp, passed to setDialogMode so the dialog spans the full width.
            final int mScreenDpWidth = getScreenDpWidth(context); // 屏幕dp宽度

            RelativeLayout otherLoginRel = (RelativeLayout) LayoutInflater
                    .from(context)
                    .inflate(R.layout.login_other, null);
            RelativeLayout.LayoutParams mDialogParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            // The top margin is converted from dp to pixels; at density 3.0, 200 dp becomes 600
            // px.
            mDialogParams.setMargins(0, dip2px(200), 0, 0);
            mDialogParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            mDialogParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            otherLoginRel.setLayoutParams(mDialogParams);

            View c_wx=otherLoginRel.findViewById(R.id.c_wx);
            c_wx.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without consent only the warning toast is shown; shake(null) skips the
                    // checkbox animation.
                    if (!agree){
                        shake(null);
                        return;
                    }
                    QuickLogin.getInstance().quitActivity();
                    WXLogin.getInstance(context).start("login");
                }
            });
            // INVISIBLE keeps the button's space and listener but hides it from the user.
            c_wx.setVisibility(View.INVISIBLE);

            // This button opens SMS login directly and does not check the consent state.
            otherLoginRel.findViewById(R.id.c_phone2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LoginCode();
                }
            });

            UnifyUiConfig unifyUiConfig = new UnifyUiConfig.Builder()
                    // 是否状态栏暗色
                    .setStatusBarDarkColor(true)

                    .setBackgroundImage("login_phone")

                    //********************************↓导航栏↓********************************

                    // 状态栏颜色
                    .setStatusBarColor(Color.parseColor("#ffffff"))

                    // 状态栏是否暗色
                    .setStatusBarDarkColor(true)

                    // 设置自定义导航栏高度
                    .setNavigationHeight(50)

                    // 设置自定义导航栏标题
                    .setNavigationTitle("账号登录")

                    .setNavigationIcon("record_volume_close")

                    // 导航栏返回按钮靠右
                    .setNavigationIconGravity(Gravity.RIGHT)

                    // 设置标题是否粗体
                    .setNavTitleBold(true)

                    // 设置导航栏返回按钮边距
                    .setNavigationIconMargin(11)

                    //********************************↓logo↓**********************************

                    // 隐藏logo图标
                    .setHideLogo(true)



                    //********************************↓号码栏↓********************************

                    // 设置自定义手机号码字体颜色
                    .setMaskNumberColor(Color.BLACK)

                    // 设置自定义手机号码字体大小
                    .setMaskNumberSize(20)

                    // 设置自定义手机号码字体
                    .setMaskNumberTypeface(Typeface.SERIF)

                    // 设置自定义手机号码头部偏移
                    .setMaskNumberTopYOffset(2)



                    //********************************↓slogan↓********************************

                    // 设置自定义的slogan文字大小
                    .setSloganSize(11)

                    // 设置自定义的slogan文字颜色
                    .setSloganColor(Color.parseColor("#9A9A9A"))

                    // 设置自定义的slogan文字头部偏移
                    .setSloganTopYOffset(106)

                    //********************************↓登录按钮↓*******************************

                    // 设置自定义登录按钮文字
                    .setLoginBtnText("手机号一键登录")

                    // 设置自定义登录按钮文字颜色
                    .setLoginBtnTextColor(Color.WHITE)

                    // 设置自定义登录按钮背景
                    .setLoginBtnBackgroundRes("button_bg")

                    // 设置自定义登录按钮宽度
                    .setLoginBtnWidth(260)

                    // 设置自定义按钮高度
                    .setLoginBtnHeight(50)

                    // 设置自定义登录按钮文字大小
                    .setLoginBtnTextSize(15)

                    // 设置登录按钮相对手机号码栏下边沿偏移
                    .setLoginBtnTopYOffset(50)



                    // 设置协议明文提示文字
                    .setPrivacyTextStart("我已阅读并同意")

                    // 设置协议名称及超链接
                    .setProtocolText("《用户服务协议》")
                    .setProtocolLink(f1)


                    // 设置协议名称及超链接
                    .setProtocol2Text("《隐私协议》")
                    .setProtocol2Link(f2)


                    // 设置协议明文提示文字末尾结束提示
                    .setPrivacyTextEnd("")

                    // 设置协议明文文字颜色
                    .setPrivacyTextColor(Color.parseColor("#292929"))

                    // 设置协议颜色
                    .setPrivacyProtocolColor(Color.parseColor("#3F51B5"))

                    // 设置协议明文文字大小
                    .setPrivacySize(11)

                    // 设置隐私栏到底部距离
                    .setPrivacyBottomYOffset(10)

                    // 设置协议到左边距离
                    .setPrivacyMarginLeft(40)

                    // 设置协议到右边距离
                    .setPrivacyMarginRight(40)

                    // 设置协议明文文字距离左偏移
                    .setPrivacyTextMarginLeft(8)

                    // 设置协议明文文字居中显示
                    .setPrivacyTextGravityCenter(true)

                    .setPrivacyTextLayoutGravity(Gravity.CENTER)

                    // 设置checkBox的宽
                    .setPrivacyCheckBoxWidth(23)

                    // 设置checkBox的高
                    .setPrivacyCheckBoxHeight(23)

                    // 是否隐藏协议单选框
                    .setHidePrivacySmh(false)

                    // 设置勾选框打勾处图片
                    .setCheckedImageName("phone_check_true")

                    // 设置勾选框未打勾处图片
                    .setUnCheckedImageName("phone_check_false")

                    // 设置授权页自定义协议页面导航栏标题
                    .setProtocolPageNavTitle("移动服务及隐私协议", "联通服务及隐私协议", "电信服务及隐私协议")

                    // 设置授权页自定义协议页面导航栏标题颜色
                    .setProtocolPageNavColor(Color.parseColor("#FFFFFF"))

                    //********************************↓弹窗模式↓********************************


                    // 设置弹窗模式
                    .setDialogMode(true, mScreenDpWidth, 440, 0, 0, true)

                    //********************************↓协议弹窗模式↓********************************

                    // 设置协议页是否弹窗模式
                    .setProtocolDialogMode(false)

                    //********************************↓其他↓********************************


                    // 设置勾选隐私栏弹出框
                    .setPrivacyDialogAuto(true)

                    // 设置一键登录按钮加载状态是否显示
                    .setLoadingVisible(false)

                    // 设置页面整体动画(进入动画资源，退出动画资源)
                    .setActivityTranslateAnimation("page_up","page_down")

                    // 未勾选隐私协议时点击登录的监听
                    .setLoginListener(new LoginListener() {
                        // Called when login is tapped with the box unchecked; it shakes the
                        // privacy text view that the SDK passes in.
                        @Override
                        public boolean onDisagreePrivacy(TextView privacyTextView, Button loginButton) {
                            shake(privacyTextView);
                            return true;
                        }
                    })

                    // 添加自定义控件
                    .addCustomView(otherLoginRel, "relative", 2, null)


                    // 设置点击协议／"登录"按钮事件监听，可获取当前页面checkbox勾选状态
                    .setClickEventListener(new ClickEventListener() {
                        @Override
                        public void onClick(int position, int state) {

                            // checkBox状态点击事件
                            if (position == 2) {
                                // State 0 means unchecked and state 1 means checked; any other
                                // state leaves agree as it was.
                                if (state == 0) {
                                    agree=false;
                                }
                                if (state == 1) {
                                    agree=true;
                                }
                            }

                            // "登录"按钮且已勾选
                            if (position==4 && state==1){
                                // The SDK page closes and a loading popup appears. The token
                                // itself arrives through the onePass listener registered in
                                // show(). StartTime() bounds the wait at about six seconds before
                                // showTime() switches to SMS login.
                                login_success=false;
                                QuickLogin.getInstance().quitActivity();

                                // Uses the inflated view's context to host the loading popup.
                                Pop.show(otherLoginRel.getContext(),"loading","正在登录...");
                                StartTime();
                            }

                        }
                    })

                    .setPrivacyState(false)

                    // 创建UnifyUiConfig对象
                    .build(context);


            // 设置自定义UI配置
            QuickLogin.getInstance().setUnifyUiConfig(unifyUiConfig);

            // 预取号
            QuickLogin.getInstance().prefetchMobileNumber(new QuickLoginPreMobileListener() {
                // Marks the flow ready and stores a carrier name for the consent message in
                // shake(). Codes 1 to 3 select the name; any other code leaves name as it was,
                // initially empty.
                @Override
                public void onGetMobileNumberSuccess(String YDToken, String mobileNumber) {
                    ready=true;
                    QuickLogin.getInstance().checkNetWork(context);
                    //运营商类型 根据运营商类型显示对应协议名字
                    int yunyingshang = QuickLogin.getInstance().checkNetWork(context);
                    switch (yunyingshang) {
                        case 1:
                            name = "中国电信";
                            break;
                        case 2:
                            name = "中国移动";
                            break;
                        case 3:
                            name = "中国联通";
                            break;
                    }
                }

                @Override
                public void onGetMobileNumberError(String YDToken, String msg) {
                    // Prefetch failure is only logged; keeping ready false routes a later show()
                    // to SMS login.
                    Log.e("--",msg);

                    ready=false;
                }
            });

        } catch (Exception e) {
        }
    }

    /**
     * Shows the consent warning immediately. After 300 ms it plays the checkbox animation on the
     * given view, and a null view gets only the toast. The Handler is bound to the calling
     * thread's Looper.
     */
    public void shake(View view){
        MyToast.show(context,"请先勾选同意《"+name+"认证服务条款》《用户服务协议》和《隐私政策》");
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        new Handler().postDelayed(new Runnable() {
                 public void run() {
                     if (view!=null){
                         view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.checkbox));
                     }
                 }
         }, 300);
    }

    /**
     * Without a successful prefetch it goes straight to SMS login. Otherwise onePass opens the SDK
     * page, and both callbacks close that page before either logging in or falling back.
     */
    public void show(){
        if (!ready){
            LoginCode();
            return;
        }

        QuickLogin.getInstance().onePass(new QuickLoginTokenListener() {
            @Override
            public void onGetTokenSuccess(String accessCode, String response) {
                QuickLogin.getInstance().quitActivity();
                login(accessCode,response);
            }

            @Override
            public void onGetTokenError(String accessCode, String response) {
                QuickLogin.getInstance().quitActivity();
                LoginCode();
            }
        });
    }


    /**
     * The first argument is sent as "token" and the second as "accessToken"; show() passes the
     * SDK's accessCode and response in that order. The ""+ prefix turns a null token into the text
     * "null".
     */
    public void login(String token,String accessToken){

        new Thread(){
            public void run() {
                Map map = new HashMap();
                map.put("token",""+token);
                map.put("accessToken",accessToken);
                map.put("businessId",businessId);

                String server=context.getString(R.string.server);
                String url=server+"login/login.phone.jsp";
                Log.e("--",user.getAid());

                // Overwrites the shared response field; handler then parses it in login2() or
                // takes the -1 path when the call returned "error".
                response=myURL.post(url,map);
                Log.e("-","res:"+response);
                if (response.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(LOGIN);
                }
            }
        }.start();
    }

    /**
     * Stops the timeout timer and removes any pending runnable_login first, so a late timeout
     * cannot open SMS login after the reply is handled.
     */
    public void login2() {
        StopTime();
        getHandler().removeCallbacks(runnable_login);
        try {
            JSONObject res = new JSONObject(response);

            // Every field is read with getString, so a missing key throws JSONException and the
            // rest is skipped for SMS code login.
            String code = res.getString("code");
            //登录成功则本地记录cookie，否则转手机验证码登录

            if (code.equals("ok")) {
                    String uid = res.getString("uid");
                    String sid = res.getString("sid");
                    String msg = res.getString("msg");
                    String role = res.getString("role");
                    String act = res.getString("act");
                    String nick = res.getString("nick");

                    // A uid of 1 or more counts as a logged-in user; otherwise the server's msg is
                    // shown in an Alert and the user stays on the current screen.
                    if (Integer.valueOf(uid) >= 1) {
                        Pop.close();
                        user.setCookie("sid", sid);
                        user.setCookie("uid", uid);
                        // The role cookie is written last, and its completion listener carries on
                        // the flow. It refreshes MainPage if one exists, then opens
                        // RegistFileActivity with the nick when act is "regist", and otherwise
                        // shows a success toast.
                        user.setCookie("role", role, new Cookie.CookieListener() {
                            @Override
                            public void complete() {
                                if (MainPage.MainPage != null) {
                                    MainPage.MainPage.init();
                                }
                                if (act.equals("regist")) {

                                    // Clears the stored login action before the new user fills in
                                    // the registration details.
                                    user.setCookie("login_act", "");
                                    Intent intent = new Intent(context, RegistFileActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("nick", nick);
                                    intent.putExtras(bundle);

                                    context.startActivity(intent);
                                    ((Activity) context).overridePendingTransition(0, 0);
                                } else {
                                    MyToast.show(context,"登录成功");
                                }
                            }
                        });

                    } else {
                        Alert.show(context,msg);
                        Pop.close();
                    }
            }
            else{
                // Any code other than "ok" switches to SMS login.
                Pop.close();
                LoginCode();
            }
        } catch (JSONException e) {
            LoginCode();
        }
    }

    // 像素转换成dp
    public static float px2dip(Context context, float pxValue) {
        // The 0.5 is added here and the callers' int cast truncates the result, which rounds to
        // the nearest dp. For example, 1080 px at density 2.75 gives 392.7 + 0.5 = 393.2, which
        // becomes 393.
        float scale = context.getResources().getDisplayMetrics().density;
        return (pxValue / scale + 0.5f);
    }

    // 获取屏幕宽度（像素）
    public static int getScreenPxWidth(Context context) {
        // Reads the metrics of the default display through WindowManager.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;

    }

    // 获取屏幕宽度（dp）
    public static int getScreenDpWidth(Context context) {
        // Truncating the float from px2dip, which already includes the 0.5, rounds to the nearest
        // dp.
        return (int) px2dip(context, getScreenPxWidth(context));
    }

    // 获取屏幕高度（像素）
    public static int getScreenPxHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    // 获取屏幕高度（dp）
    public static int getScreenDpHeight(Context context) {
        // Same rounding as getScreenDpWidth, applied to the height.
        return (int) px2dip(context, getScreenPxHeight(context));
    }

    /**
     * Rounds to the nearest pixel; 200 dp at density 2.75 gives 550 + 0.5, which truncates to 550.
     */
    public int dip2px(float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Common fallback for every failed step. It stops the timer, closes the loading popup, clears
     * login_act, opens LoginActivity and closes the SDK page. The cast means context must be an
     * Activity.
     */
    public void LoginCode() {
        StopTime();
        Pop.close();
        user.setCookie("login_act","");
        Intent intent = new Intent(context, LoginActivity.class);
        context.startActivity(intent);
        ((Activity)context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
        QuickLogin.getInstance().quitActivity();
    }

    public Handler handler2;

    /**
     * Removes any earlier posting of the same runnable before posting it again, so repeated calls
     * restart the delay rather than queue several runs.
     */
    public void Run(Runnable runnable, long times) {
        if (handler2!=null){
            handler2.removeCallbacks(runnable);
        }
        getHandler().postDelayed(runnable, times);
    }

    /**
     * Lazily creates handler2 on the first caller's thread and binds it to that thread's Looper.
     */
    public Handler getHandler() {
        if (handler2 == null) {
            synchronized (Handler.class) {
                handler2 = new Handler();
            }
        }
        return handler2;
    }

    /**
     * Same timeout check as showTime(): a UID2 of "0" means no login was stored, so the flow
     * switches to SMS login.
     */
    Runnable runnable_login=new Runnable() {
        @Override
        public void run() {
            if (user.getUID2().equals("0")){
                QuickLogin.getInstance().quitActivity();
                Pop.close();
                MyToast.show(context,"使用手机验证码登录");

                LoginCode();
            }
        }
    };

    /**
     * Number of timer ticks since StartTime(); showTime() gives up once it reaches 6.
     */
    int second=0;
    TimerTask task;
    Timer timer;

    /**
     * Runs on handler's thread through the TIME message. The first tick comes after 10 ms and the
     * rest follow every second, so the count reaches 6 at about 5 s.
     */
    public void showTime() {
        second++;
        if (second>=6){
            StopTime();
            if (user.getUID2().equals("0")){
                QuickLogin.getInstance().quitActivity();
                Pop.close();
                MyToast.show(context,"使用手机验证码登录");

                LoginCode();
            }
        }

    }

    /**
     * StopTime() nulls both fields first, so a fresh Timer and TimerTask are always created here.
     * This matters because a cancelled Timer or TimerTask cannot be scheduled again.
     */
    public void StartTime(){
        second=0;
        StopTime();
        if (timer==null){
            timer = new Timer();
        }
        if (task==null){
            task = new TimerTask() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(TIME);
                }
            };
        }
        if (timer!=null && task!=null){
            timer.schedule(task,10,1000);
        }
    }

    /**
     * Cancels and clears the timer and task; calling it when nothing is running does nothing.
     */
    public void StopTime(){
        if (timer!=null){
            timer.cancel();
            timer=null;
        }
        if (task!=null){
            task.cancel();
            task=null;
        }
    }
}
