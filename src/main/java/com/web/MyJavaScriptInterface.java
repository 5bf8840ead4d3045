/*
 * Bridge object that the activities add to their WebView as HTMLOUT; page scripts call its
 * @JavascriptInterface methods to hand scraped text back to the owning activity through finish2.
 */
package com.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tools.MyToast;

/**
 * js回调接口类
 */
public class MyJavaScriptInterface {

    Context mContext;
    BrowserActivity browserActivity;
    /**
     * 实例化
     */
    public MyJavaScriptInterface(BrowserActivity activity) {
        // Holds the activity both as a Context for toasts and as the target of finish2; a
        // Browser2Activity passed here gets its own finish2 override.
        mContext = activity;
        browserActivity=activity;
    }

    /**
     * 官方文档 要写在导出类里面的方法上面
     */
    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void show(String toast) {
        MyToast.show(mContext, toast);
        System.out.print(toast);
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void AskAdd(String title,String content,String type,String labels) {

        title=title.trim();
        content=content.trim();
        type=type.trim();
        labels=labels.trim();

        Log.e("--", "html内容:" + title+"\n"+content+"\n"+type+"\n"+labels);
        // The four-argument finish2 does work only in Browser2Activity; the BrowserActivity
        // version is empty.
        browserActivity.finish2(title,content,type,labels);
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void processHTML(String html) {

        Log.e("--", "html内容:" + html);

        // Matches the quoted fields text, img_url, img_small_url, original_image_url and
        // original_page_url only when they are adjacent, in that order, and each value is
        // non-empty with no quote inside.
        String regex="(\"text\":\"[^\"]+\",\"img_url\":\"[^\"]+\",\"img_small_url\":\"[^\"]+\",\"original_image_url\":\"[^\"]+\",\"original_page_url\":\"[^\"]+\")";
        Matcher matcher=Pattern.compile(regex).matcher(html);
        int i=0;
        String res="[";
        while (matcher.find()){
            // Each match is wrapped in braces and joined with commas, so two matches give
            // "[{...},{...}]" and none give "[]".
            String item="{"+matcher.group()+"}";

            if(i==0){
                res+=item;
            }else{
                res+=","+item;
            }

            Log.e("--",item);
            i++;
        }
        res+="]";

        Log.e("--","一共"+i+"个");
        Log.e("--",res);

        // Page counters are only logged.
        regex="(\"page_count\":[0-9]+,\"cur_page_num\":[0-9]+,\"count\":[0-9]+,\"return_count\":[0-9]+)";
        matcher=Pattern.compile(regex).matcher(html);
        while (matcher.find()){
            String pageInfo=matcher.group();
            Log.e("--",pageInfo);
        }

        browserActivity.finish2(res);
    }
}
