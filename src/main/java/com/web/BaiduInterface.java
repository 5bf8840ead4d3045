/*
 * Exposes show to page scripts, forwarding each returned value to BaiduActivity.load2.
 */
package com.web;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class BaiduInterface 
{
	Context  context;
	BaiduActivity baiduActivity;
    /**
     * Only annotated methods are callable from page JavaScript.
     */
    @JavascriptInterface
    public void show(String value)
    {
    	baiduActivity.load2(value);
    }

    public BaiduInterface( Context context,BaiduActivity baiduActivity)
    {
    	this.context   	=context;
    	this.baiduActivity=baiduActivity;
    }
}
