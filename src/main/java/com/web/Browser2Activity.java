/*
 * Runs an unattended loop that asks the server for one record, opens its url in a WebView, pulls
 * the title, body, type and labels out of the loaded page with injected JavaScript, and posts them
 * back to the server before asking for the next record. Network calls run on plain threads and
 * store their reply in the shared response field. Each call then posts a message code to handler,
 * which runs the next step on the main thread, so the order is One, One2, start, page load,
 * finish2, add, add2, then One again. A one-second timer counts in c_second and reloads the
 * current url once the count passes 30. run decides whether a saved record leads to the next
 * fetch.
 */
package com.web;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.calnozo.Play;
import com.my.Load;
import com.jalvinor.qingsu.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Alert;
import tools.MyToast;
import tools.myURL;

/**
 * Extends BrowserActivity so MyJavaScriptInterface, which takes a BrowserActivity, can call back
 * into it. Its private webview and mPresenter and its handler shadow the parent's fields of the
 * same names.
 */
public class Browser2Activity extends BrowserActivity implements IBrowserUi {

    private WebView webview;
    private Presenter mPresenter;
    WappParams params;
    public Browser2Activity() {
        super();
    }
    String title, content, type,labels;
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = this.getWindow();
        // Lets the loop stay visible and running on a locked or idle device: the window shows over
        // the lock screen, dismisses the keyguard, turns the screen on and keeps it on.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Replaces the layout set by the parent's onCreate, so c_second and c_text below come from
        // this layout.
        setContentView(R.layout.browser2);
        webview = (WebView) findViewById(R.id.webview);

        context = this;
        c_second = (EditText) findViewById(R.id.c_second);
        c_text = (EditText) findViewById(R.id.c_text);

        // The timer and run are set before the first fetch, so the reload guard is active from the
        // start.
        StartTime();
        run = true;
        One();
    }

    public void log(String text) {
        c_text.setText(text);
    }

    /**
     * Fetches the next record on a background thread; the reply goes to the shared response field,
     * and the ONE message makes One2 read it on the main thread.
     */
    public void One() {
        new Thread() {
            @Override
            public void run() {

                Map<String, String> params = new HashMap<String, String>();

                String url = context.getString(R.string.server)+"ask/one.jsp";
                // Appends the current time in milliseconds so each request URL differs.
                url=url+"?t="+System.currentTimeMillis();
                response = myURL.get(url);

                // myURL.get signals failure with the literal string "error", which goes to the
                // network-error case in handler.
                if (response.equals("error"))
                    handler.sendEmptyMessage(-1);//错误
                else
                    handler.sendEmptyMessage(ONE);

            }
        }.start();
    }

    public void One2() {
        log(response);
        try {
            JSONObject json = new JSONObject(response);
            id = json.getString("id");
            url = json.getString("url");

            start();
        } catch (JSONException e) {
            Alert.show(context, "数据错误：" + response);
        }
    }

    /**
     * The loading overlay shown here stays until add2, a network error or stop closes it.
     */
    public void start() {
        Load.show(context);

        Log.e("--", url);

        params = new WappParams.Builder()
                .setType(0)
                .setTitle("     ")
                .setUrl(url)
                .build();

        // A new Presenter is built on every call and wired to this activity and the WebView before
        // openUrl asks it to intercept the url.
        mPresenter = new Presenter(this);

        mPresenter.doWappSupport(params.mType);
        mPresenter.setWebView(webview, params);
        mPresenter.onCreate(this);

        try {
            // openUrl throws for an invalid url; the error is only printed, and the loop then
            // waits for the timer reload.
            openUrl(params.mUrl);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Cancels the timer and clears run, so a save still in flight ends in add2's alert branch
     * instead of fetching again.
     */
    public void stop() {
        StopTime();
        Load.close();
        run = false;
    }

    static final int ADD = 2;
    /**
     * Called by MyJavaScriptInterface.AskAdd on the WebView's JavaScript bridge thread, not the
     * main thread. The fields are set first, and START then runs add on the main thread through
     * handler.
     */
    public void finish2(String title, String content, String type,String labels) {

        this.title = title.trim();
        this.content = content.trim();
        this.type = type.trim();
        this.labels = labels;

        handler.sendEmptyMessage(START);
    }

    static final int START = 1;
    static final int ONE = 3;
    static final int TIME = 4;

    public void add() {

        // Fewer than 10 characters of content is treated as an empty page: nothing is saved and
        // the loop waits for the timer reload.
        if (content.length() < 10) {
            MyToast.show(context, "没有数据");
            Alert.show(context, "数据错误");
            Load.close();
            return;
        }

        new Thread() {
            @Override
            public void run() {

                Map<String, String> params = new HashMap<String, String>();
                // id is the value One2 took from the server, which links the scraped page to its
                // record.
                params.put("id", id);
                params.put("title", title);
                params.put("content", content);
                params.put("type", type);
                params.put("labels", labels);

                String url = context.getString(R.string.server)+"ask/save.jsp";

                response = myURL.post(url, params);

                if (response.equals("error"))
                    handler.sendEmptyMessage(-1);//错误
                else
                    handler.sendEmptyMessage(ADD);
            }
        }.start();
    }

    /**
     * Only the exact reply "ok", with run still true, moves on. It fetches the next record, plays
     * the success sound and zeroes the reload counter so the new page gets the full time.
     */
    public void add2() {
        Load.close();
        log("添加结果：" + response);
        if (response.equals("ok") && run) {
            One();

            Play.getInstance(context).play(R.raw.success);

            c_second.setText("0");
        } else {
            // Any other reply, or a stop, shows the id and reply and plays the failure sound. No
            // new fetch is made, so only the timer reload or the start button resumes the loop.
            Alert.show(context, "添加结果："+id+"-" + response);
            log("添加结果："+id+"-" + response);
            Play.getInstance(context).play(R.raw.fail);
        }
    }

    public void next() {
        Load.close();
        num = c_num.getText().toString();
        if (Integer.parseInt(num) < 0)
            return;

        c_num.setText((Integer.parseInt(num) + 1) + "");

        try {
            JSONArray jsons = new JSONArray(data);
            if (jsons.length() == 0) {
                MyToast.show(context, "结束");
            } else {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        start();
                    }
                }, 2000);
            }

        } catch (JSONException e) {
        }
    }

    String id="";
    String url = "";
    String word, num;
    String data, response = "";
    JSONArray jsons;

    /**
     * Created as a field, so it is bound to the main thread's looper. Codes are START 1, ADD 2,
     * ONE 3, TIME 4, and -1 for a network failure.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case START:
                    add();
                    break;
                case ADD:
                    add2();
                    break;
                case ONE:
                    One2();
                    break;
                case TIME:
                    Time();
                    break;
                // Network failure from One or add: closes the overlay and logs the id involved.
                case -1:
                    Load.close();
                    Alert.show(context, "网络错误");
                    log("网络错误：" + id);
                    break;
            }
        }
    };

    Timer timer;
    TimerTask task;
    EditText c_second, c_text;
    int second = 0;
    boolean run = true;

    /**
     * StopTime runs first, so timer and task are both null here and fresh ones are made; a
     * cancelled Timer or TimerTask cannot be scheduled again.
     */
    public void StartTime() {

        StopTime();
        second = 0;
        if (timer == null) {
            timer = new Timer();
        }
        if (task == null) {
            task = new TimerTask() {
                @Override
                public void run() {
                    // The TimerTask runs on the Timer's own thread, so it only posts TIME and
                    // leaves the view work to handler.
                    handler.sendEmptyMessage(TIME);
                }
            };
        }
        if (timer == null || task == null) {
            return;
        }
        // First tick after 10 ms, then one every 1000 ms.
        timer.schedule(task, 10, 1000);

    }

    public void StopTime() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /**
     * The count lives in the c_second text, not in a field, so that text must hold an integer.
     */
    public void Time() {
        int second = Integer.parseInt(c_second.getText().toString());

        c_second.setText((second + 1) + "");

        // Compares the value read before incrementing: reading 30 writes 31, then resets the text
        // to 0 and reloads the current url, so a page gets about 31 ticks to be saved.
        if (second >= 30 ) {
            MyToast.show(context, "重新开始");
            c_second.setText("0");

            start();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_stop:
                stop();
                break;

            // Restarts the timer before fetching, so the reload guard runs again after a stop.
            case R.id.btn_start:
                StartTime();
                run=true;
                One();
                break;
        }
    }

    public void InputClose() {
        InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(c_num.getWindowToken(), 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mPresenter.onResult(requestCode, resultCode, data);
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Cancels the timer so its thread stops posting TIME after the activity is gone.
        StopTime();
        super.onDestroy();
    }

    public void close() {
        finish();
    }

    public void updateProgress(int progress) {
    }

    public void setTitle(String title) {
    }

    public void showErrorView(boolean shouldShow) {
    }

    public void openUrl(String url) throws Throwable {

        // javascript: urls run in the current page with no further checks.
        if (url.startsWith("javascript:")) {
            webview.loadUrl(url);
            return;
        }

        // The presenter may consume the url itself, in which case nothing is loaded here.
        if (mPresenter.interceptUrl(url)) {
            return;
        }
        if (Utils.isUrlValid(url)) {
            Uri uri = Uri.parse(url);
            String path = PreloadController.LOCAL_PATH + uri.getPath();
            File fLocal = new File(path);
            boolean isLocal = !Utils.isStrEmpty(uri.getPath()) && fLocal.exists();
            String finalUrl = (isLocal) ? "file://" + path : url;
            webview.getSettings().setJavaScriptEnabled(true);// 如果访问的页面中要与Javascript交互，则webview必须设置支持Javascript
            webview.getSettings().setUserAgentString("mozilla/5.0 (macintosh; intel mac os x 10_15_7) applewebkit/537.36 (khtml, like gecko) chrome/94.0.4606.61 safari/537.36");

            // Exposes MyJavaScriptInterface to page scripts as HTMLOUT; the script injected below
            // calls its AskAdd.
            webview.addJavascriptInterface(new MyJavaScriptInterface(Browser2Activity.this), "HTMLOUT");//// 注入
            webview.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {

                    // After each load, defines get(), which joins the innerText of the
                    // .label.detail-tag li items from the second one on with commas (items A, B, C
                    // give "B,C"). The script then passes the h1 title HTML, the .content .text
                    // HTML, the visit link text and that list to HTMLOUT.AskAdd. If a selector
                    // finds nothing, the script throws and AskAdd is not called.
                    webview.loadUrl("javascript:function get(){ " +
                            "var i;" +
                            "var res='';" +
                            "var ss=document.querySelectorAll('.label.detail-tag li');" +
                            "var n=ss.length; " +
                            "for(i=1;i<n;i++){if(i>=2){res+=',';} res+=ss[i].innerText;} " +
                            " return res;}" +
                            "HTMLOUT.AskAdd(document.querySelector('.title h1').innerHTML,document.querySelector('.content .text').innerHTML,document.querySelector('.label.detail-tag .visit .common-a').innerText,get())");
                }
            });
            webview.loadUrl(finalUrl);
        } else {
            // start() catches and prints this.
            throw new Throwable(String.format("The url: %s is illegal!", url));
        }
    }

    public void goBack() {
        if (webview.canGoBack()) {
            webview.goBack();
        } else {
            close();
        }
    }

    public Context getContext() {
        return this;
    }
}
