/*
 * Collects image search results page by page and posts each result to the server. start builds a
 * search url from the keyword and the page number in c_num, then loads it. After the page loads,
 * injected JavaScript passes the text of its scripts to MyJavaScriptInterface.processHTML, which
 * extracts records and calls finish2 with a JSON array. add and add2 post the records one at a
 * time to pic/add.jsp, and next then advances the page and calls start again after two seconds.
 * stop sets c_num negative, which ends the loop at the next page boundary.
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
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.my.Load;
import com.my.MyActivity;
import com.my.MyEditText;
import com.jalvinor.qingsu.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Alert;
import tools.MyToast;
import tools.myURL;

public class BrowserActivity extends MyActivity implements IBrowserUi {

    private WebView webview;
    private Presenter mPresenter;
    WappParams params;
    public BrowserActivity() {
        super();
    }

    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser);
        webview = (WebView) findViewById(R.id.webview);

        context = this;

        c_word = (MyEditText) findViewById(R.id.c_word);
        c_num = (EditText) findViewById(R.id.c_num);

        // Default keyword; a non-null user.Request("word") replaces it.
        c_word.setText("美女");

        if(user.Request("word")!=null){
            c_word.setText(user.Request("word"));
        }
    }

    public void start() {
        Load.show(context);

        // Keyword and page are read from the fields on each call, so next advances the page just
        // by changing c_num.
        word = c_word.getText().toString();
        num = c_num.getText().toString();

        if (word.equals("")) {
            Alert.show(context, "关键词不能空");
            return;
        }

        try {
            // UTF-8 is a charset every Java platform supports, so the catch does not run.
            word = URLEncoder.encode(word,"UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        // page_num comes straight from c_num: keyword "cat" with c_num "2" puts keyword=cat and
        // page_num=2 in the query.
        String url = "https://so.toutiao.com/search?keyword="+word+"&pd=atlas&source=search_subtab_switch&dvpf=pc&aid=4916&page_num="+num;

        Log.e("--", url);

        params = new WappParams.Builder()
                .setType(0)
                .setTitle("     ")
                .setUrl(url)
                .build();

        mPresenter = new Presenter(this);

        mPresenter.doWappSupport(params.mType);
        mPresenter.setWebView(webview, params);
        mPresenter.onCreate(this);

        try {
            openUrl(params.mUrl);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * -100 makes next return before loading another page; records already queued for the current
     * page are still posted.
     */
    public void stop() {
        Load.close();
        c_num.setText("-100");
    }

    public void finish2(String title, String content, String type,String labels) {

    }

    /**
     * Called from processHTML on the JavaScript bridge thread. data keeps the raw text for next,
     * jsons holds the queue, and START moves the posting to the main thread. If parsing fails,
     * jsons keeps its previous value.
     */
    public void finish2(String data) {
        this.data = data;
        try {
            jsons = new JSONArray(data);
        } catch (JSONException e) {

        }

        handler.sendEmptyMessage(START);
    }

    static final int START = 1;

    /**
     * Posts only the first queued record; add2 removes it on success and calls add again, so
     * records go out one at a time in page order.
     */
    public void add() {

        if (c_word.getText().toString().equals("")) {
            Alert.show(context, "word不能空");
            return;
        }

        try {
            JSONObject json;

            // An empty page, such as data "[]", stops here; next is not called, so the loop ends.
            if(jsons.length()==0){
                MyToast.show(context,"没有数据");
                Load.close();
                return;
            }

            json = jsons.getJSONObject(0);

            // A missing key throws JSONException, which is caught silently, and the loop stops on
            // that record.
            final String text = json.getString("text");
            final String imageUrl = json.getString("img_url");
            final String originalImageUrl = json.getString("original_image_url");
            final String originalPageUrl = json.getString("original_page_url");

            new Thread() {
                @Override
                public void run() {

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("text", text);
                    params.put("url", imageUrl);
                    params.put("url2", originalImageUrl);
                    // Reads the text field, so the server gets the raw keyword, not the encoded
                    // one used in the url.
                    params.put("word", c_word.getText().toString());
                    params.put("page2", originalPageUrl);

                    String url = context.getString(R.string.server)+"pic/add.jsp";

                    response = myURL.post(url, params);

                    if (response.equals("error"))
                        handler.sendEmptyMessage(-1);//错误
                    else
                        handler.sendEmptyMessage(ADD);
                }
            }.start();

        } catch (JSONException e) {

        }
    }

    static final int ADD = 2;
    public void add2() {
        Log.e("--", "add:" + response);

        if (jsons == null) {
            next();
            return;
        }

        // Only an ok reply drops the record; any other reply leaves it first in the queue, so add
        // posts the same record again.
        if(response.equals("ok")){
            jsons.remove(0);
        }

        if (jsons.length() == 0) {
            next();
        } else {
            add();
        }
    }

    /**
     * Advances the page: c_num "3" becomes "4", and start runs 2000 ms later with page 4.
     */
    public void next() {
        Load.close();
        num = c_num.getText().toString();
        if (Integer.parseInt(num) < 0)
            return;

        c_num.setText((Integer.parseInt(num) + 1) + "");

        try {
            // Parses data again rather than using jsons, which add2 has emptied by now; a page
            // that yielded no records shows the end message and stops.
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

    String word, num;
    String data, response = "";
    JSONArray jsons;

    /**
     * Created as a field, so it runs on the main thread; a network failure (-1) ends the loop.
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

                case -1:
                    Load.close();
                    Alert.show(context, "网络错误");
                    break;
            }
        }
    };

    EditText c_num;
    MyEditText c_word;

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_stop:
                stop();
                break;

            // Hides the keyboard and restarts from page 0.
            case R.id.btn_start:
                InputClose();
                c_num.setText("0");
                start();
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
        if (url.startsWith("javascript:")) {
            webview.loadUrl(url);
            return;
        }

        if (mPresenter.interceptUrl(url)) {
            return;
        }
        if (Utils.isUrlValid(url)) {
            Uri uri = Uri.parse(url);
            String path = PreloadController.LOCAL_PATH + uri.getPath();
            File fLocal = new File(path);
            boolean isLocal = !Utils.isStrEmpty(uri.getPath()) && fLocal.exists();
            String finalUrl = (isLocal) ? "file://" + path : url;
            // Needed for the injected script and the HTMLOUT interface.
            webview.getSettings().setJavaScriptEnabled(true);// 如果访问的页面中要与Javascript交互，则webview必须设置支持Javascript
            webview.getSettings().setUserAgentString("mozilla/5.0 (macintosh; intel mac os x 10_15_7) applewebkit/537.36 (khtml, like gecko) chrome/94.0.4606.61 safari/537.36");

            webview.addJavascriptInterface(new MyJavaScriptInterface(BrowserActivity.this), "HTMLOUT");//// 注入
            webview.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // After each load, concatenates the text of every script element and hands it
                    // to HTMLOUT.processHTML, which pulls the result records out with regular
                    // expressions.
                    webview.loadUrl("javascript:function get(){ var res;  for(var i=0;i<document.scripts.length;i++) res+=document.scripts[i].text;  return res;};HTMLOUT.processHTML(get())");
                }
            });
            webview.loadUrl(finalUrl);
        } else {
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
