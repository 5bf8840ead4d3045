/*
 * Lets the user pick a daily message limit from seven preset chips. onCreate builds the chips and
 * calls getInfo, which fetches the stored value on a worker thread into the response field and
 * signals the main-thread handler; getInfo2 then checks the matching chip. The title button runs
 * save, and its success path reports result code 9 to the caller and reloads.
 */
package com.ralvatia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.my.FlowLayout;
import com.my.Load;
import com.my.MyActivity;
import com.my.Pop;
import com.my.ReportTextView;
import com.jalvinor.qingsu.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import tools.MyLog;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class MsgDayActivity extends MyActivity {

    String sid = "";
    String uid ="";
    Context context;
    User user;
    FlowLayout flow;
    /**
     * Holds the number parsed from the selected chip. It starts at 6, which matches no chip, until
     * a click or the server value replaces it.
     */
    int msg_day_max = 6;
    String response="";
    String url="";
public  ReportTextView cur = null;
    public ReportTextView cur2 = null;
    /**
     * Keeps a single chip checked: the previous one is unchecked, the clicked one is checked, and
     * its number is parsed into msg_day_max.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
           if(cur!=null) { cur.setChecked(false); }
            ReportTextView r =(ReportTextView) v;
            cur = r;

            cur.setChecked(true);
            String s= r.getText();
            msg_day_max =  getInt(s);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msg_day);
        context = this;
        user = new User(this);
        uid = user.getUID();
        sid = user.getSID2();

        flow = (FlowLayout)findViewById(R.id.flow);

        String[] menu_str={"5条/每天","10条/每天","20条/每天","30条/每天","50条/每天","100条/每天","200条/每天"};

        LayoutInflater inflater = getLayoutInflater();
        int l = menu_str.length;
        for (int i = 0; i < l; i++) {

            ReportTextView tv = (ReportTextView) inflater.inflate(R.layout.report_text_one, null);

            tv.setText(menu_str[i]);
            flow.addView(tv);
            tv.setTag(i);
            tv.setOnClickListener(clickListener);
            // The first chip starts checked, but msg_day_max is left unchanged by this.
            if(i==0){
                 tv.setChecked(true);
                cur = tv;
            }
        }

        getInfo();
    }
    static final int INFO = 1;
    static final int SAVE = 2;
    Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            // Every result closes any Pop dialog first; -1 is the code both worker threads send
            // when myURL.get returns error.
            Pop.close();
            switch (msg.what) {
                case -1:
                    Load.close();
                    user.NetError();
                    break;
                case INFO:
                    getInfo2();
                    break;
                case SAVE:
                    save2();
                    break;

            }
        };
    };

    /**
     * Clicking the chip whose number equals msg_day_max moves the check mark to it. With no match,
     * the earlier check stays while msg_day_max keeps the server value, and a missing key leaves
     * everything unchanged.
     */
    public void getInfo2(){
        Load.close();


        TextView t1 = (TextView) findViewById( R.id.role_text);

        try {
            JSONObject json = new JSONObject(response); //消息结构
            msg_day_max = json.getInt("msg_day_max");

            int p = flow.getChildCount();
            for(int i=0;i<p;i++){
                ReportTextView v = (ReportTextView) flow.getChildAt(i);
                int c = getInt( v.getText());
                if(msg_day_max==c){
                    v.callOnClick();
                 }
            }

        } catch (JSONException e) {
        }

    }

    /**
     * Deletes every non-digit character, so 20条/每天 gives 20; 6 is returned when the text contains
     * no non-digit character at all.
     */
    public int getInt(String s){
        String regEx="[^0-9]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(s);
        if(m.find()){
            return Integer.parseInt(m.replaceAll("").trim());
        }
        return 6;
    }

    public void getInfo(){
        Load.show(context);
        new Thread() {
            public void run() {

                url = context.getString(R.string.server) + "file/state.jsp?uid="+uid;
                        // response is written here and read by getInfo2 on the main thread once
                        // the INFO message arrives.
                        response = myURL.get(url);
                        if (response.equals("error")) {
                            handler.sendEmptyMessage(-1);
                        } else {
                            handler.sendEmptyMessage(INFO);
                        }

            }
        }.start();
    }

    public void save(){
        Load.show(context);
        new Thread() {
            public void run() {

                // colum names the field to update, and content carries the chosen number.
                String u = context.getString(R.string.server) + "file/update.one.jsp?sid="+sid+"&colum=msg_day_max&content="+msg_day_max;
                response = myURL.get(u);
                MyLog.show(u.replace("sid=" + sid, "sid=***"));
                if (response.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(SAVE);
                }

            }
        }.start();
    }

    public void save2(){
        Load.close();

        //返回结果给调用它的Activity
        Intent intent = getIntent();
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        // Result code 9 with an empty bundle tells the caller the limit changed; getInfo then
        // reloads the saved value.
        setResult(9,intent);

        getInfo();

        MyToast.show(context,"保存成功");
    }

    public void onClick(View v){
        // Only the title button is handled; other ids fall through.
        switch(v.getId()) {
            case R.id.title_button:
                save();
                break;
        }
    }


}
