/*
 * Shows the answering step of the application. On each resume it fetches the user's answer status
 * on a worker thread and passes the reply to the main thread through a Handler. check2 then parses
 * num, num2 and text from that reply and loads a page built from them into the WebView. Next acts
 * on the parsed state: it moves the host ApplyActivity to step 3, shows text, or reports a network
 * error. applyActivity is static and must be assigned before any button is pressed.
 */
package com.jalvinor.qingsu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.my.Load;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Alert;
import tools.User;
import tools.myURL;

public class ApplyAnswerFragment extends Fragment {
    View btn_pre, btn_next, btn_answer;
    WebView webview;
    Context context;
    /**
     * Static, so every instance shares it; it is assigned outside this class, and Click and Next
     * call setSelect on it.
     */
    public static ApplyActivity applyActivity;
    User user;
    String uid = "";
    /**
     * Written by the worker thread in check and read on the main thread by check2 once the CHECK
     * message arrives.
     */
    String response = "";

    View.OnClickListener click= new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Click(view);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v=inflater.inflate(R.layout.apply_answer, container,false);

        //加载控件
        context=getContext();
        user=new User(context);
        uid=user.getUID2();
        webview=v.findViewById(R.id.webview);
        btn_pre=v.findViewById(R.id.btn_pre);
        btn_next=v.findViewById(R.id.btn_next);
        btn_answer=v.findViewById(R.id.btn_answer);

        //设置监听
        btn_next.setOnClickListener(click);
        btn_pre.setOnClickListener(click);
        btn_answer.setOnClickListener(click);

        return v;
    }

    public void Click(View v){
        switch (v.getId()) {
            case R.id.btn_pre:
                // Goes back to step 1, the index ApplyNoteFragment's Next selects and
                // ApplyFileFragment's Next leaves from.
                applyActivity.setSelect(1);
                break;
            case R.id.btn_answer:
                Intent intent = new Intent(context, ApplyAskActivity.class);
                startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
                break;
            case R.id.btn_next:
                Next();
                break;
        }
    }

    static final int CHECK=1;
    static final int SUBMIT=2;

    /**
     * num, num2 and text hold the last parsed status and keep old values when a parse fails;
     * checked tells Next whether the latest parse succeeded.
     */
    int num=0;
    int num2=0;
    String text="";
    boolean checked=false;

    /**
     * The no-argument Handler posts to the looper of the thread that builds the fragment. CHECK
     * runs check2, and -1 reports a network error.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CHECK:  //得到答题情况
                    check2();
                    break;
                case -1:        //连接失败
                    user.NetError();
                    break;
            }
        }
    };

    public void check(){
        Load.show(context);
        Thread thread=new Thread(){
            @Override
            public void run(){
                // The t parameter changes with every call, so each status request has a different
                // URL.
                String url=getString(R.string.server)+"apply/answer.check.jsp?uid="+uid+"&t="+System.currentTimeMillis();
                response=myURL.get(url);

                //失败
                if(response.equals("error")) handler.sendEmptyMessage(-1);
                    //成功
                else handler.sendEmptyMessage(CHECK);
            } //run()
        };//Thread()

        thread.start();
    }

    public void check2(){
        Load.close();
        // checked is cleared first so that a failed parse makes Next report a network error
        // instead of acting on stale values.
        checked=false;
        try {
            JSONObject j = new JSONObject(response);
            num=j.getInt("num");
            num2=j.getInt("num2");
            text=j.getString("text");
            // Example: the reply {"num":3,"num2":5,"text":""} loads
            // answer.page.jsp?num=3&num2=5&uid=..., and Next then selects step 3.
            checked=true;
        } catch (JSONException e) {
            user.NetError();
        }
        // The page loads even when parsing failed, using whatever num and num2 last held (0 and 0
        // before any success).
        String url=context.getString(R.string.server)+"apply/answer.page.jsp?num="+num+"&num2="+num2+"&uid="+uid;
        showPage(url);
    }

    @Override
    public void onResume(){
        // The status is re-checked every time the fragment comes back into view, including after
        // ApplyAskActivity closes.
        super.onResume();
        //检测答题情况
        check();

    }


    public void Answer(){
    }


    public void Next(){
        // Empty text means the server set no blocking message, so the flow advances; any other
        // text is shown instead.
        if(!checked) user.NetError();
        else if(text.equals(""))applyActivity.setSelect(3);
        else Alert.show(context,text);
    }

    public void showPage(String url) {
        // This opens a second loading indicator after check2 closed the first; it stays open until
        // progress reaches 100.
        Load.show(context);
        webview.loadUrl(url);

        WebChromeClient webChromeClient = new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {//关闭进度条画面
                if (progress == 100) {
                    webview.setVisibility(View.VISIBLE);
                    Load.close();
                }
            }

            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        };

        webview.setWebChromeClient(webChromeClient);
    }

}
