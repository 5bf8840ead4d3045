/*
 * Shows one of four server document pages in a WebView, with a radio group for switching between
 * them. The "page" request value picks the first page, and "des" is used when it is missing. Each
 * get method checks its radio button and loads its URL through showPage, which adds user query
 * parameters and shows a loader until loading finishes.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.my.Load;
import com.my.MyActivity;

import tools.Title;
import tools.User;

public class HelpActivity extends MyActivity {

	User user;
	Context context;

	String uid = "";

	WebView webview;
	Title title;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);

		context = this;
		user = new User(this);
		uid = user.getUID();
		webview = (WebView) findViewById(R.id.webview);

		// The listener must be registered before a page is chosen; otherwise the checks made by
		// the get methods would not reach it.
		initRadio();

		String page = user.Request("page");
		// A value matching none of the four names loads no page and leaves every radio unchecked.
		if(page == null) page = "des";
		if(page.equals("des")) getDes();
		if(page.equals("rule")) getRule();
		if(page.equals("help")) getHelp();
		if(page.equals("contact")) getContact();

	}

	public void onClick(View v) {

	}

	public void showPage(String url){
		// Adds the user's uid, gender and role cookies as query parameters on every page URL.
		url = url + "?uid=" + user.getUID2() + "&gender=" + user.getCookie("gender") + "&role=" + user.getCookie("role");
		Load.show(context);
		webview.loadUrl(url);

		// A new client is set on every call and replaces the previous one; it closes the loader
		// when progress reaches 100.
		webview.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				if (progress == 100) {
					Load.close();
				}
			}

			@Override
			public void onReceivedTitle(WebView view, String getTitle) {
				super.onReceivedTitle(view, getTitle);
			}
		});

	}

	public void getDes(){
		((RadioButton)findViewById(R.id.radio_des)).setChecked(true);
		showPage(getString(R.string.server)+"doc/note.jsp");
	}

	public void getRule(){
		((RadioButton)findViewById(R.id.radio_rule)).setChecked(true);
		showPage(getString(R.string.server)+"doc/rule.jsp");
	}

	public void getHelp(){
		((RadioButton)findViewById(R.id.radio_help)).setChecked(true);
		showPage(getString(R.string.server)+"doc/help.jsp");
	}

	public void getContact(){
		((RadioButton)findViewById(R.id.radio_contact)).setChecked(true);
		showPage(getString(R.string.server)+"doc/contact.jsp");
	}

	public void initRadio(){
		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// If the group is cleared, the checked id is -1, findViewById returns null and
				// radio.getId() throws NullPointerException.
				RadioButton radio = (RadioButton) findViewById(radioGroup.getCheckedRadioButtonId());
				switch (radio.getId()) {
					case R.id.radio_des:
						getDes();
						break;
					case R.id.radio_rule:
						getRule();
						break;
					case R.id.radio_help:
						getHelp();
						break;
					case R.id.radio_contact:
						getContact();
						break;
					default:
						break;
				}
			}
		});
	}

}
