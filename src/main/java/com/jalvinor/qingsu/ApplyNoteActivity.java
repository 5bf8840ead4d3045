/*
 * Shows the listener-application notice page in a WebView and lets the user go on only after
 * ticking an agreement checkbox. onCreate loads the notice page and fills the checkbox label with
 * links to two agreement pages. A btn_next click goes through Next, which opens ApplyFileActivity
 * when the box is ticked and otherwise calls shake to prompt the user.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.View;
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

public class ApplyNoteActivity extends MyActivity {

	Context context;
	LinearLayout agree_div;
	CheckBox c_agree;
	TextView c_privacy;
	WebView webview;

	User user;
	String uid="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.apply_note);
		context=this;
        user = new User(context);
        uid = user.getUID();

		webview = (WebView)findViewById(R.id.webview);
		showPage(getString(R.string.server)+"apply/note.jsp");

        agree_div = (LinearLayout)findViewById(R.id.agree_div);
        c_privacy = (TextView) findViewById(R.id.privacy);
        c_agree = (CheckBox) findViewById(R.id.c_agree);

        String service = getString(R.string.server)+"apply/service.jsp";
        String promise = getString(R.string.server)+"apply/promise.jsp";
        StringBuffer html = new StringBuffer();
        // Each link uses the app's yunqingsu scheme and carries the full page address in its url
        // query parameter. Without the LinkMovementMethod set below, the anchors would show but
        // would not respond to taps.
        html.append("同意").append("<a href='yunqingsu://com.jalvinor.qingsu.Web?url="+service+"'>《倾听者协议》</a>");
        html.append("和").append("<a href='yunqingsu://com.jalvinor.qingsu.Web?url="+promise+"'>《倾听者承诺书》</a>");
        c_privacy.setText(user.readHTML(html.toString()));
        c_privacy.setMovementMethod(LinkMovementMethod.getInstance());

	}

	public void onClick(View v){
		if (v.getId()==R.id.btn_next){
			Next();
		}
	}

	public void Next(){
        // An unchecked box stops here, so ApplyFileActivity is reached only after the user agrees.
        if (!c_agree.isChecked()){
            shake();
            return;
        }
        Intent it=new Intent(context, ApplyFileActivity.class);
        context.startActivity(it);
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
    }

    public void shake(){
        //播放动画
		MyToast.show(context,"请先勾选同意《倾听者协议》和《倾听者承诺书》");
		//隐藏输入法
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(c_agree.getWindowToken(), 0);

		// The row animation is posted with a 300 ms delay on a Handler bound to the calling UI
		// thread, after the toast and the keyboard-hide call.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				agree_div.startAnimation(AnimationUtils.loadAnimation(context, R.anim.checkbox));
			}
		},300);
    }

	public void showPage(String url){
		// The loading indicator opened here is closed only by the chrome client below, when
		// progress reaches 100. That is also when the WebView is made visible.
		Load.show(context);
		webview.loadUrl(url);
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
			}
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress==100){
					webview.setVisibility(View.VISIBLE);
					Load.close();
				}
			}
		});
	}
}
