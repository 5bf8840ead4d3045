package com.jalvinor.qingsu;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.my.Load;

import tools.MyToast;
import tools.User;

public class ApplyNoteFragment extends Fragment {
    View btn_next;
    CheckBox c_agree;
    LinearLayout agree_div;
    TextView c_privacy;
    Context context;
    WebView webview;
    String uid;
    User user;
    /**
     * Package-private, static and assigned outside this class; only Next uses it.
     */
    static ApplyActivity applyActivity;

    View.OnClickListener click= new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Click(view);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v=inflater.inflate(R.layout.apply_note, container,false);

        //加载控件
        context=getContext();
        user=new User(context);
        uid=user.getUID2();

        webview=v.findViewById(R.id.webview);
        // Loading starts before the other views are looked up, because showPage uses only webview.
        showPage(getString(R.string.server)+"apply/note.jsp");

        agree_div=v.findViewById(R.id.agree_div);
        c_privacy=v.findViewById(R.id.privacy);
        btn_next=v.findViewById(R.id.btn_next);
        c_agree=v.findViewById(R.id.c_agree);

        //文字说明
        String ser=getString(R.string.server);
        String url1=ser+"apply/service.jsp";
        String url2=ser+"apply/promise.jsp";

        String info="同意<a href='yunqingsu://com.jalvinor.qingsu.Web?url="+url1+"'>《倾听者协议》</a>和<a href='yunqingsu://com.jalvinor.qingsu.Web?url="+url2+"'>《倾听者承诺书》</a>";
        c_privacy.setText(user.readHTML(info));
        //使链接可点击
        c_privacy.setMovementMethod(LinkMovementMethod.getInstance());

        //设置监听
        c_agree.setOnClickListener(click);
        // c_agree and c_privacy share the listener, but Click has a case only for btn_next, so
        // their taps change nothing here.
        c_privacy.setOnClickListener(click);
        btn_next.setOnClickListener(click);

        return v;
    }

    public void Click(View v){
        switch (v.getId()) {
            case R.id.btn_next:
                Next();
                break;
        }
    }

    public void Next(){
        // The checkbox is the only gate; nothing is sent to the server at this step.
        if(!c_agree.isChecked()){
            shake();
            return;
        }
        applyActivity.setSelect(1);
    }

    //同意协议验证
    public void shake(){
        MyToast.show(context,"请先勾选同意《倾听者协议》和《倾听者承诺书》");

        //关闭键盘
        InputMethodManager im = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The checkbox's window token is used, which hides any keyboard open in the same window.
        im.hideSoftInputFromWindow(c_agree.getWindowToken(), 0);

        // The new Handler binds to the calling thread, the main thread here since shake runs from
        // a click, so the animation runs on the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //加载动画
                agree_div.startAnimation(AnimationUtils.loadAnimation(context, R.anim.checkbox));
            }
        }, 300);
    }

    //显示链接
    public void showPage(String url){
        Load.show(context);

        webview.loadUrl(url);

        WebChromeClient webChromeClient = new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {//关闭进度条画面
                // The WebView is made visible and the loading indicator closed only at full
                // progress; earlier progress values leave both unchanged.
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
