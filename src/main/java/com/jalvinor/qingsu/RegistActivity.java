/*
 * First registration step: collects a nickname and gender and requires the service and privacy
 * agreement checkbox. It then passes nick, gender, act "regist" and invitor to
 * RegistPhoneActivity. The same checkbox also gates the WeChat login button. A static field
 * exposes the live instance while it exists.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dialog.ListDialog;
import com.my.MyActivity;
import com.my.MyEditText;
import com.jalvinor.qingsu.wxapi.WXLogin;

import tools.MyToast;
import tools.User;

public class RegistActivity extends MyActivity {
    static final int IP = 1, ADD = 1;
    /**
     * Points at the most recently created instance. onDestroy clears it only if it still points at
     * the instance being destroyed, so an older instance closing does not erase a newer one.
     */
    public static RegistActivity RegistActivity;
    Context context;
    String nick = "", gender = "";
    String response = "";
    String uid;
    String invitor = "0";
    String url = "";
    String rom = "";
    ListDialog dialog;
    User user;
    TextView remark, c_privacy;
    ScrollView scrollview;
    CheckBox c_agree;
    LinearLayout agree_div;
    ImageView c_wx;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.regist);
        context = this;
        RegistActivity = this;
        user = new User(this);
        agree_div = (LinearLayout) findViewById(R.id.agree_div);
        remark = (TextView) findViewById(R.id.remark);
        initRadio();
        scrollview = (ScrollView) findViewById(R.id.scrollview);
        c_privacy = (TextView) findViewById(R.id.privacy);
        c_agree = (CheckBox) findViewById(R.id.c_agree);
        // Both links use the yunqingsu scheme with the Web class as host and the document page as
        // the url parameter; LinkMovementMethod makes them tappable.
        c_privacy.setText(user.readHTML("同意<a href='yunqingsu://com.jalvinor.qingsu.Web?url="+getString(R.string.server)+"doc/service.jsp'>《用户服务协议》</a>和<a href='yunqingsu://com.jalvinor.qingsu.Web?url="+getString(R.string.server)+"doc/privacy.jsp'>《隐私协议》</a>"));
        c_privacy.setMovementMethod(LinkMovementMethod.getInstance());

        c_wx = (ImageView) findViewById(R.id.c_wx);
        WXLogin.getInstance(context).check(c_wx, c_agree);
    }

    @Override
    public void onDestroy() {
        if (RegistActivity == this)
            RegistActivity = null;
        super.onDestroy();
    }

    /**
     * Checks run in the order agreement, nickname, gender, and the first failure stops with
     * feedback. This screen is not finished here, so it stays behind the phone step.
     */
    public void submit() {
        boolean agree = c_agree.isChecked();
        if (!agree) {
            shake();
            return;
        }
        nick = ((MyEditText) findViewById(R.id.c_nick)).getText().toString();
        if (nick.equals("")) {
            MyToast.show(context, "请输入昵称");
            return;
        } else if (nick.length() >= 8)
            nick = nick.substring(0, 7);
        if (gender.equals("")) {
            MyToast.show(context, "请选择性别");
            return;
        }
        Intent intent = new Intent(context, RegistPhoneActivity.class);
        Bundle bundle = new Bundle();//该类用作携带数据
        bundle.putString("nick", nick);
        bundle.putString("gender", gender);
        bundle.putString("act", "regist");
        // invitor is never changed in this class, so it is always "0" here.
        bundle.putString("invitor", invitor);
        intent.putExtras(bundle);
        context.startActivity(intent);
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
    }

    public void shake() {
        MyToast.show(context, "请先勾选同意《用户服务协议》和《隐私协议》");
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(c_agree.getWindowToken(), 0);//强制隐藏键盘
        // Shakes the agreement row using the checkbox animation resource to draw the user's
        // attention to it.
        Animation shake = AnimationUtils.loadAnimation(this, R.anim.checkbox);
        agree_div.startAnimation(shake);
    }

    public void onClick(View v) {
        boolean agree;
        switch (v.getId()) {
            case R.id.title_button:
            case R.id.submit:
                submit();
                break;
            // Tapping the row or the agreement text toggles the checkbox, which enlarges its touch
            // target.
            case R.id.agree_div:
            case R.id.privacy:
                agree = c_agree.isChecked();
                if (agree)
                    c_agree.setChecked(false);
                else
                    c_agree.setChecked(true);
                break;
            // WeChat login also requires agreement first.
            case R.id.c_wx:
                agree = c_agree.isChecked();
                if (!agree) {
                    shake();
                    return;
                }
                WXLogin.getInstance(context).start("login");
                break;
        }
    }

    /**
     * 监听性别选择，记录所选RadioButton的描述
     */
    public void initRadio() {
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The gender value is the selected RadioButton's content description, so the
                // layout's descriptions decide what is passed on.
                RadioButton rb = (RadioButton) findViewById(radioGroup.getCheckedRadioButtonId());
                gender = (String) rb.getContentDescription();
            }
        });
    }
}
