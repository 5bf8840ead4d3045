/*
 * First step of account cancellation: shows the server's note page in a WebView and requires the
 * agreement box to be ticked before going on. Next opens CancelSubmitActivity for a result with
 * request code 1. onActivityResult closes this screen when that step is cancelled, and when it
 * returns 1 it passes result 1 on to this activity's caller before closing. The agreement text
 * links to the notice page through a yunqingsu scheme URL, made clickable by LinkMovementMethod.
 */
package com.jalvinor.qingsu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.my.Load;
import com.my.MyActivity;

import tools.MyToast;
import tools.User;

/**
 * 注销账号
 */

public class CancelActivity extends MyActivity {
	// 定义变量
	Context context;
	User user;
	String uid = "";
	WebView webview;
	LinearLayout agree_div;
	TextView c_privacy;
	CheckBox c_agree;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cancel);
		context = this;

		user = new User(context);
		uid = user.getUID();

		webview = findViewById(R.id.webview);
		// note.jsp is shown inline, while notice.jsp below is only linked.
		String url = getString(R.string.server) + "cancel/note.jsp";
		showPage(url);

		agree_div = findViewById(R.id.agree_div);
		c_privacy = findViewById(R.id.privacy);
		c_agree = findViewById(R.id.c_agree);
		url = getString(R.string.server) + "cancel/notice.jsp";
		// The notice URL is placed unencoded as the url query of the app-scheme link.
		String txt = "我已阅读并同意<a href='yunqingsu://com.jalvinor.qingsu.Web?url=" + url
				+ "'>《云倾诉注销须知》</a>";
		c_privacy.setText(user.readHTML(txt));

		// 超链接處理
		c_privacy.setMovementMethod(LinkMovementMethod.getInstance());

	}// end oncreate

	// 下一步
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_next:
			Next();
			break;
		}
	}

	/**
	 * Without the tick, this only warns and shakes; nothing is started.
	 */
	public void Next() {
		boolean is_agree = c_agree.isChecked();
		if (!is_agree) {
			shake();
			return;
		}

		Intent intent = new Intent(context, CancelSubmitActivity.class);
		startActivityForResult(intent, 1);
		overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
	}
	
	//返回值處理
    protected void onActivityResult(int requestCode,int resultCode,Intent data){
        //requestCode是请求码，对应startactivityForResult()方法中的第二个参数
        //根据请求码来区分是从哪个activity返回的数据
        if (requestCode == 1) {
            //resultCode是结果码，对应setResult()方法中的第一个参数
        	if (resultCode == RESULT_CANCELED) {
        		// Backing out of the submit screen also closes this one.
        		finish();
        	} 
        	// Result 1 is passed to this activity's caller with an empty intent, and then this
        	// screen closes too.
        	if (resultCode == 1 ){
        		Intent intent = new Intent();
                ((Activity) context).setResult(1, intent);
        		finish();
        	}
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Shows the warning, hides the keyboard, then starts the shake 300 ms later.
	 */
	public void shake() {
		MyToast.show(context, "请先阅读并且同意《云倾诉注销须知》");
		// 關閉鍵盤
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// 隐藏软键盘
		imm.hideSoftInputFromWindow(c_agree.getWindowToken(), 0);
		// 抖动效果
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Animation shake = AnimationUtils.loadAnimation(context, R.anim.checkbox);// 加载动画资源文件
				agree_div.startAnimation(shake); // 给组件播放动画效果
			}
		}, 300);
	}

	/**
	 * The loading overlay closes and the WebView appears only once progress reaches 100; if the
	 * page never finishes, the overlay stays shown.
	 */
	public void showPage(String url) {
		Load.show(context);
		webview.loadUrl(url);
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress == 100) {
					webview.setVisibility(View.VISIBLE);
					Load.close();
				}
			}
			@Override
			public void onReceivedTitle(WebView view, String _title) {
				super.onReceivedTitle(view, _title);
			}
		});

	}

}
