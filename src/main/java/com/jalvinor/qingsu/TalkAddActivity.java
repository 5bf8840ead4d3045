/*
 * Lets the user write a post with a title and body and choose a display identity (nickname,
 * gender, age, region, avatar) in a side drawer. On start it restores the saved draft and identity
 * from the User cookie store, then fetches identity options from the server on a worker thread.
 * The handler passes the reply to getNick2 on the main thread, which builds the nickname chips,
 * fills the pickers and labels, and loads the avatar. The draft is saved on every content edit and
 * the identity on pause and stop. next checks the title and content and sets anon.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.drawerlayout.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.my.FlowLayout;
import com.my.Load;
import com.my.MyActivity;
import com.my.MyEditText;
import com.my.MyNumberPicker;
import com.my.ReportTextView;
import com.my.RoundImageView;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Alert;
import tools.User;
import tools.myURL;

public class TalkAddActivity extends MyActivity {
    User user;
    String uid = "";
    String anon = "no";
    String rand_nick = "";
    /**
     * Written by the worker thread in getNick and read by getNick2 only after the NICK message
     * reaches the main thread.
     */
    String response = "";
    String nick="";
    String gender="";
    String head="";
    String head_boy="";
    String head_girl="";
    int age=0;
    String address="";
    String tempValue = "";

    FlowLayout mLayout;
    MyNumberPicker PickerAge;
    MyNumberPicker PickerAddress;
    Context context;
    RadioButton boy,girl;

    TextView c_nick;
    TextView c_age;
    TextView c_address;
    RoundImageView c_head;

    MyEditText c_title;
    EditText c_content;
    String title = "";
    String content = "";

    public DrawerLayout drawerLayout;
    private LinearLayout left;
    static final int NICK=1;

    /**
     * The nickname chip that is checked now; the click listener unchecks it before checking
     * another, so at most one chip is checked.
     */
    public ReportTextView cur = null;
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(cur!=null){
                cur.setChecked(false);
            }
            ReportTextView tv = (ReportTextView) view;
            cur = tv;
            tv.setChecked(true);
            // The chosen nickname is only held here; PickerSelect later copies it into c_nick.
            rand_nick = tv.getText();
            Integer.parseInt(tv.getTag().toString());
            mLayout.getChildCount();
        }
    };

    /**
     * Moves the result of the background request onto the main thread: NICK builds the UI from
     * response, and -1 reports a network failure through user.NetError.
     */
    Handler handler=new Handler(){
        public void handleMessage(Message msg) {
            switch(msg.what){
                case NICK:
                    getNick2();
                    break;
                case -1:
                    user.NetError();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.talk_add);
        context = this;
        user = new User(this);
        uid = user.getUID2();

        c_nick = (TextView)findViewById(R.id.nick);
        c_age = (TextView)findViewById(R.id.age);
        c_head = (RoundImageView)findViewById(R.id.head);
        c_address = (TextView)findViewById(R.id.address);

        c_title = (MyEditText)findViewById(R.id.talk_title);
        c_content = (EditText)findViewById(R.id.talk_content);

        drawerLayout = (DrawerLayout)findViewById(R.id.main_drawer_layout);
        drawerLayout.setScrimColor(Color.TRANSPARENT);
        left = (LinearLayout) findViewById(R.id.left);
        boy = (RadioButton) findViewById(R.id.boy);
        girl = (RadioButton) findViewById(R.id.girl);
        PickerAge = (MyNumberPicker) findViewById(R.id.picker_age);
        PickerAddress = (MyNumberPicker) findViewById(R.id.picker_address);

        initEvent();
        mLayout = (FlowLayout)findViewById(R.id.layout);
        c_content.addTextChangedListener(new EditChangedListener());
        c_content.getRootView().setBackgroundColor(Color.WHITE);

        // Saved values appear before the request returns; getNick2 calls showCookie again after
        // writing the server defaults, so saved values win over them.
        showCookie();
        getNick();
    }

    public void showCookie(){
        title = user.getCookie("title");
        if(title==null){
            title = "";
        }

        content = user.getCookie("content");
        if(content==null){
            content = "";
        }

        // After the null defaults above, both checks always pass.
        if(title!=null){
            c_title.setText(title);
        }

        if(content!=null){
            c_content.setText(content);
        }

        tempValue = user.getCookie("nick2");
        if(tempValue!=null){
            c_nick.setText(tempValue);
        }

        tempValue = user.getCookie("gender2");
        if(tempValue!=null){
            gender = tempValue;
        }
        tempValue = user.getCookie("age2");
        if(tempValue!=null){
            // An age of "0" counts as unset and leaves the label unchanged.
            if(!tempValue.equals("0")){
                c_age.setText(tempValue);
            }
        }

        tempValue = user.getCookie("address2");
        if(tempValue!=null){
            c_address.setText(tempValue);
        }

        tempValue = user.getCookie("head2");
        if(tempValue!=null){
            setHead(tempValue);
        }
    }

    public void getNick2(){
        String nicks = "";
        String temp[];
        String ads = "";
        String serverGender = "";

        // A missing key throws and ends parsing there, so later fields keep their previous values;
        // if "nicks" is missing, nicks stays "" and the split below yields one empty chip.
        try {
            JSONObject obj = new JSONObject(response);
            nicks = obj.getString("nicks");
            nick = obj.getString("nick");
            ads = obj.getString("ads");
            obj.getString("genders");
            age = obj.getInt("age");
            serverGender = obj.getString("gender");
            address = obj.getString("address");
            head = obj.getString("head");
            head_boy = obj.getString("head_boy");
            head_girl = obj.getString("head_girl");
        } catch (JSONException e) {
        }

        Load.close();
        mLayout.removeAllViews();
        // For example "A,B,C" gives three chips tagged 0, 1 and 2, with the first one checked and
        // rand_nick set to "A".
        temp = nicks.split(",");
        rand_nick = temp[0];
        LayoutInflater inflate = getLayoutInflater();
        for(int i=0;i<temp.length;i++) {
            ReportTextView tv = (ReportTextView) inflate.inflate(R.layout.report_text_one, null);
            tv.setText(temp[i]);
            mLayout.addView(tv);
            tv.setTag(i);
            tv.setOnClickListener(clickListener);
            if(i==0){
                tv.setChecked(true);
                cur = tv;
            }
        }
        // The pickers are filled only on the first reply. On later refreshes from the rand button
        // the method returns here, so only the nickname chips change and the labels, avatar and
        // showCookie below are skipped.
        if(PickerAddress.getDisplayedValues()!=null){
            return;
        }

        temp = ads.split(",");
        PickerAddress.setDisplayedValues(temp);
        PickerAddress.setMinValue(0);
        PickerAddress.setMaxValue(temp.length-1);
        // The region picker starts on the second entry, not the first.
        PickerAddress.setValue(1);
        // The list holds one leading entry, then ages 18 to 68 at indexes 1 to 51, so index = age
        // - 17; for example age 25 selects index 8, "25岁".
        String all="保密";
        for(int i=18;i<=68;i++){
            all += ","+i+"岁";
        }
        temp = all.split(",");
        PickerAge.setDisplayedValues(temp);
        PickerAge.setMinValue(0);
        PickerAge.setMaxValue(temp.length-1);
        PickerAge.setValue(age-17);

        // A gender restored from cookies takes priority over the one from the server.
        if(gender==null || gender.equals("")){
            gender = serverGender;
        }
        c_age.setText(age+"");
        c_nick.setText(nick);
        c_address.setText(address);
        setHead(head);
        showCookie();
    }

    /**
     * Copies the drawer's current choices into the visible labels. The age label drops the "岁"
     * suffix, so "25岁" shows as "25".
     */
    public void PickerSelect(){
        c_nick.setText(rand_nick);

        if(girl.isChecked()){
            gender = "girl";
        }else{
            gender = "boy";
        }

        tempValue = PickerAge.getDisplayedValues()[PickerAge.getValue()];
        tempValue = tempValue .replaceAll("岁","");
        c_age.setText(tempValue);

        tempValue = PickerAddress.getDisplayedValues()[PickerAddress.getValue()];
        c_address.setText(tempValue);

        // The account's own nickname keeps its own avatar; any other nickname switches to the
        // default avatar for the chosen gender.
        if(rand_nick.equals(nick)){
            setHead(head);
            return;
        }
        if(gender.equals("boy")){
            setHead(head_boy);
        }
        if(gender.equals("girl")){
            setHead(head_girl);
        }
    }

    /**
     * The rand button requests new nickname options for the gender that is checked at that moment.
     */
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.title_button:
                next();
                break;
            case R.id.role:
                OpenLeft();
                break;
            case R.id.btn_cancel:
                CloseDrawer();
                break;
            case R.id.rand:
                getNick();
                break;
        }
    }

    /**
     * The identity is saved before validation, so it persists even when the method returns early
     * and moves focus to the first empty field.
     */
    public void next(){
        saveCookie();
        title = c_title.getText().toString();
        content = c_content.getText().toString();
        if(title.equals("")){
            c_title.requestFocus();
            Alert.show(context,"请填写标题");
            return;
        }
        if(content.equals("")){
            c_content.requestFocus();
            Alert.show(context,"请填写详情内容");
            return;
        }
        saveContent();

        // anon becomes "yes" whenever the shown nickname differs from the account nickname
        // returned by the server.
        tempValue = c_nick.getText().toString();
        anon = "no";
        if(!nick.equals(tempValue)){
            anon = "yes";
        }
    }

    /**
     * Shows the loading indicator, which getNick2 closes. The gender comes from the radio buttons,
     * and the field is used only when the girl button was not found.
     */
    public void getNick(){
        Load.show(context);
        if(girl!=null){
            if(girl.isChecked()){
                tempValue = "girl";
            }else{
                tempValue = "boy";
            }
        }else{
            tempValue = gender;
        }

        final String reqGender = tempValue;
        // The network call runs off the main thread; myURL.get returning "error" routes to the
        // failure message, and any other text is parsed as JSON.
        new Thread() {
            public void run() {
                String url = getString(R.string.server);
                url += "/talk/user.info.jsp?uid="+uid+"&gender="+reqGender;
                response = myURL.get(url);
                if(response.equals("error")){
                    handler.sendEmptyMessage(-1);
                }else{
                    handler.sendEmptyMessage(NICK);
                }
            }
        }.start();
    }

    @Override
    protected void onStop() {
        saveCookie();
        super.onStop();
    }

    @Override
    protected void onPause() {
        saveCookie();
        super.onPause();
    }

    public void CloseDrawer(){
        if (drawerLayout.isDrawerOpen(left)){
            drawerLayout.closeDrawer(left);
        }
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(left)){
            drawerLayout.closeDrawer(left);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Empty values and an age of "0" are skipped, so a blank label never overwrites a stored
     * value.
     */
    public void saveCookie(){
        tempValue = c_nick.getText().toString();
        if(!tempValue.equals("")){
            user.setCookie("nick2",tempValue);
        }

        if(gender!=null){
            if(!gender.equals("")){
                user.setCookie("gender2",gender);
            }
        }

        tempValue = c_age.getText().toString();
        if(!tempValue.equals("")){
            if(!tempValue.equals("0")) {
                user.setCookie("age2", tempValue);
            }
        }

        tempValue = c_address.getText().toString();
        if(!tempValue.equals("")){
            user.setCookie("address2",tempValue);
        }

        // The content description holds the path that setHead loaded last. It is stored only when
        // the server's own head path is longer than 10 characters.
        tempValue = c_head.getContentDescription().toString();
        if(head.length()>10){
            user.setCookie("head2",tempValue);
        }
    }

    public void saveContent(){
        title = c_title.getText().toString();
        content = c_content.getText().toString();
        user.setCookie("title",title);
        user.setCookie("content",content);
    }

    /**
     * Toggles the drawer: closes it if it is open, otherwise opens it.
     */
    public void OpenLeft(){
        if (drawerLayout.isDrawerOpen(left)){
            drawerLayout.closeDrawer(left);
            return;
        }
        drawerLayout.openDrawer(left);
    }

    private void initEvent(){
        DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            // While the drawer is open, the title and content fields are disabled so typing cannot
            // reach them, and the radio buttons are set to match the current gender.
            @Override
            public void onDrawerOpened(View drawerView) {
                c_title.setEnabled(false);
                c_title.setClickable(false);
                c_title.setFocusable(false);
                c_content.setEnabled(false);

                if(gender!=null){
                    if(gender.equals("boy")){
                        boy.setChecked(true);
                    }
                    if(gender.equals("girl")){
                        girl.setChecked(true);
                    }
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                c_title.setClickable(true);
                c_title.setEnabled(true);
                c_title.setFocusable(true);
                c_content.setEnabled(true);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        };
        drawerLayout.setDrawerListener(drawerListener);
    }

    /**
     * The image URL is the base string from resources plus the path. The path is kept as the
     * view's content description so saveCookie can read back which avatar is shown.
     */
    public void setHead(String path){
        String img = getString(R.string.img);
        Glide.with(context).load(img+path).crossFade(10).into(c_head);
        c_head.setContentDescription(path);
    }

    class EditChangedListener implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The listener is attached only to the content field, so each change there saves both
            // title and content.
            saveContent();
        }
    }
}
