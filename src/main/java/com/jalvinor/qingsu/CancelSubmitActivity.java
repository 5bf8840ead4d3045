/*
 * Guides the user through closing their account. It shows a server confirm page in a WebView,
 * requires the agreement box to be checked, and asks again in a dialog. Only then does it post the
 * session id to the server on a worker thread. That thread stores the reply in the shared response
 * field and signals handler, which either shows a network error or runs sumit2 and Exit. Exit
 * stops services, clears stored session values, closes the Mqtt connection, opens the login screen
 * and finishes the main screens with result 1; GiveUp returns RESULT_CANCELED instead.
 */
package com.jalvinor.qingsu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dialog.MsgDialog;
import com.calnozo.Mqtt;
import com.like.im.ServiceUtils;
import com.my.Load;
import com.my.MyActivity;
import com.my.Pop;

import java.util.HashMap;
import java.util.Map;

import tools.MyToast;
import tools.User;
import tools.myURL;

public class CancelSubmitActivity extends MyActivity {

    /**
     * Message code the worker thread sends when the server reply is anything other than "error";
     * -1 is the failure code.
     */
    static final int SUBMIT = 1;

    String uid = "";
    /**
     * Reply body of the last submit, written by the worker thread before it posts to handler.
     */
    String response = "";
    /**
     * Session id sent to the cancel endpoint, read once in onCreate from the stored user.
     */
    String sid = "";
    WebView webview;
    Context context;
    User user;
    LinearLayout agree_div;
    CheckBox c_agree;
    TextView c_privacy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cancel_submit);
        context=this;
        user=new User(this);
        uid=user.getUID();
        sid=user.getSID2();

        webview=(WebView)findViewById(R.id.webview);
        // The confirm page address is the configured server base URL plus a fixed path.
        showPage(getString(R.string.server)+"cancel/confirm.jsp");


        agree_div=(LinearLayout)findViewById(R.id.agree_div);

        c_privacy=(TextView)findViewById(R.id.privacy);
        c_agree=(CheckBox) findViewById(R.id.c_agree);

        String url=getString(R.string.server)+"cancel/notice.jsp";

        // The anchor uses a custom scheme that carries the notice page address as its url
        // parameter.
        String str="我已阅读并同意<a href='yunqingsu://com.jalvinor.qingsu.Web?url="+url+"'>《云倾诉注销须知》</a>";
        c_privacy.setText(user.readHTML(str));
        // LinkMovementMethod makes the anchor inside the HTML text respond to taps; without it the
        // link would render but do nothing.
        c_privacy.setMovementMethod(LinkMovementMethod.getInstance());
    }



    /**
     * Submitting is refused with a shake until the agreement box is checked, and only then does
     * the confirmation dialog appear.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit:{
                if(c_agree.isChecked()==false){
                    shake();
                    return;
                }
                AskCancel();
                break;
            }
            case R.id.btn_giveup:{
                GiveUp();
                break;
            }

        }
    }

    /**
     * Returns RESULT_CANCELED with an empty intent so the caller can tell the user backed out
     * rather than cancelled.
     */
    public void GiveUp(){


        Intent intent=new Intent();
        ((Activity)context).setResult(RESULT_CANCELED, intent);
        finish();
    }



    /**
     * Second confirmation: submit runs only when the dialog reports "ok"; any other choice just
     * dismisses it.
     */
    public void AskCancel(){
        MsgDialog dialog=new MsgDialog(context,"注销","注销将会删除您的所有信息，\n确定要注销此账号吗？","取消","确定注销");
        dialog.listener=new MsgDialog.MsgDialogListener() {
            @Override
            public void Select(String value) {
                if(value.equals("ok")){
                    submit();
                }
            }
        };
        dialog.show();
    }


    /**
     * Shows a loading pop-up, then posts sid on a background thread so the network call stays off
     * the UI thread; the outcome reaches the views only through handler.
     */
    public void submit(){
        Pop.show(context,"loading", "正在注销");

        new Thread() {
            @Override
            public void run() {

                Map<String, String> p=new HashMap<String, String>();
                p.put("sid",sid);

                String url = getString(R.string.server)+ "cancel/submit.jsp";

                response = myURL.post(url,p);
                // Only a reply equal to "error" takes the failure path; every other reply is
                // treated as a successful cancellation.
                if (response.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(SUBMIT);
                }
            }
        }.start();


    }

    /**
     * Success path, run on the main thread: closes the pop-up, shows a success toast and logs the
     * user out through Exit.
     */
    public void sumit2(){
        Pop.close();
        MyToast.showOK(context,"注销成功");
        Exit();
    }


    /**
     * Shows a loading indicator while the page loads; the WebView is made visible and the
     * indicator closed only once progress reaches 100.
     */
    public void showPage(String url) {
        Load.show(context);
        webview.loadUrl(url);
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if(newProgress==100){
                    webview.setVisibility(View.VISIBLE);
                    Load.close();
                }
            }
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);


            }
        });
    }

    /**
     * Toasts a hint and hides the keyboard, then plays the checkbox animation on the agreement row
     * after 300 ms.
     */
    public void shake(){
        MyToast.show(context,"请先阅读并且同意《云倾诉注销须知》");
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(c_agree.getWindowToken(), 0);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                agree_div.startAnimation(AnimationUtils.loadAnimation(context, R.anim.checkbox));
            }
        }, 300);
    }





    /**
     * Created on the main thread, so the worker's results can touch views here. SUBMIT leads to
     * sumit2; -1 closes the pop-up and shows a network error toast.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SUBMIT: {
                    sumit2();
                    break;
                }
                case -1: {
                    Pop.close();
                    MyToast.show(context,"网络错误，注销失败");
                    break;
                }
            }
        }
    };


    //退出设置
    public void Exit() {

        //关闭服务
        ServiceUtils utils = ServiceUtils.getInstance(context);
        // Stops the services managed through ServiceUtils before the session values are cleared.
        utils.ForceStopAllService();
        //清除用户
        user.setCookie("sid", null);
        user.setCookie("uid", null);
        user.setCookie("role", null);
        user.setCookie("gender", null);
        user.setCookie("new_letter",null);
        //关闭Mqtt
        Mqtt mqtt = Mqtt.getInstance(context);
        mqtt.close();

        user.setCookie("login_act", "MainActivity");

        Intent intent = new Intent(context, LoginActivity.class);
        Bundle bundle=new Bundle();
        bundle.putString("act","main");
        intent.putExtras(bundle);
        context.startActivity(intent);
        ((Activity) context).
                overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);

        //关闭主活动
        if(MainPage.MainPage!=null) MainPage.MainPage.finish();
        // Like MainPage just above, the static MainActivity instance is finished when non-null, so
        // neither main screen stays behind the login screen.
        if(MainActivity.MainActivity!=null) MainActivity.MainActivity.finish();

        // Result code 1 tells the caller the account was cancelled, distinct from RESULT_CANCELED
        // (0) in GiveUp.
        Intent intent_result = new Intent();
        ((Activity) context).setResult(1, intent_result);

        finish();
    }

}
