/*
 * Lets the user search messages by keyword and an optional date range, and shows the matches in a
 * paged, pull-to-refresh list. A row of chips fills both date fields with preset ranges, and the
 * date pickers fill them one at a time. search checks the keyword and stores it in content and in
 * the adapter. initURL then builds the query URL from the keyword and the current dates and hands
 * it to the list. Changing the dates alone does not reload the list; new dates take effect at the
 * next search.
 */
package com.ralvatia;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dialog.DateDialog;
import com.list.MyListView;
import com.my.FlowLayout;
import com.my.MyActivity;
import com.my.TopicView;
import com.jalvinor.qingsu.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import tools.MyToast;
import tools.User;

public class MsgSearchActivity extends MyActivity {

    Context context;
    TextView cancel,search;
    ImageView clear;
    User user;
    EditText c_key,c_date1,c_date2;
    MsgSearchAdapter adapter;
    MyListView listview;
    FlowLayout flow;
    SwipeRefreshLayout refresh;
    InputMethodManager mInputManager;
    public LayoutInflater inflater;
    String url="";int pageSize=20;
    String response="";

    /**
     * The chip currently checked. onClick unchecks it before checking the tapped chip, so at most
     * one chip shows as checked.
     */
    public TopicView cur=null;
    View.OnClickListener clickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(cur!=null){cur.setChecked(false);}
            cur=(TopicView) v;
            cur.setChecked(true);
            // The tag holds the day count parsed from the chip string; -1 means no date limit and
            // clears both fields.
            int day=Integer.parseInt(v.getTag().toString());
            if(day==-1){
                c_date1.setText("");
                c_date2.setText("");
            }else{
                // Dates are written as yyyy-MM-dd. Tag 3 gives date1 three calendar days before
                // today and date2 today; tag 0 puts today in both fields, giving a one-day range.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Calendar calendar = Calendar.getInstance();
                Date date = calendar.getTime();
                String to = sdf.format(date);
                c_date2.setText(to);

                // day days ago
                calendar.add(Calendar.DATE, -1*day);
                date = calendar.getTime();

                String before = sdf.format(date);
                c_date1.setText(before);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msg_search);
        context = this;
        mInputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        user=new User(context);

        c_key=(EditText)findViewById(R.id.c_key);

        cancel = (TextView)findViewById(R.id.cancel);
        search = (TextView)findViewById(R.id.search);
        clear= (ImageView)findViewById(R.id.clear);

        c_date1=(EditText)findViewById(R.id.c_date1);
        c_date2=(EditText)findViewById(R.id.c_date2);

        c_key.requestFocus();
        c_key.addTextChangedListener(new EditChangedListener());

        c_key.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                }
                // Returning false lets the default editor action run after the search.
                return false;
            }
        });

        user=new User(context);
        listview = (MyListView)findViewById(R.id.listview);
        adapter = new MsgSearchAdapter(context);
        adapter.setListView(listview);
        refresh=(SwipeRefreshLayout)findViewById(R.id.refresh);
        listview.setRefresh(refresh);
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                listview.ReLoad();
            }
        });

        flow=(FlowLayout)findViewById(R.id.flow);

        // Each "label,days" pair between the "|" separators becomes a chip. The first, "全部" with
        // -1, starts checked, which matches the empty date fields.
        String[] arr="全部,-1|今天,0|近3天,3|近1周,7|近一月,30".split("\\|");
        for(int i=0;i<arr.length;i++){
            String[] arr2=arr[i].split(",");
            TopicView topic = new TopicView(context,"my",arr2[0]);
            topic.setTag(arr2[1]);
            flow.addView(topic);
            topic.setOnClickListener(clickListener);
            if(i==0){
                cur = topic;
                topic.setChecked(true);
            }
        }
    }

    //显示/隐藏日期范围
    public void PickDate(){
        // Toggles the date-range block between VISIBLE and GONE. The date fields keep their values
        // while hidden, so a hidden range still filters the next search.
        View view=findViewById(R.id.date_div);
        if(view.getVisibility()==View.VISIBLE){view.setVisibility(View.GONE);}
        else{view.setVisibility(View.VISIBLE);}
    }

    //日期
    public void showDatePicker(final EditText edit){
        DateDialog dateDialog=new DateDialog(context,"选择日期","取消","确定");
        dateDialog.SetListener(new DateDialog.DateDialogListener() {
            @Override
            public void Select(String date) {
                edit.setText(date);
            }
        });
        dateDialog.show();
    }

    /**
     * Relies on content having been set by search; the date fields are read at the time of the
     * call.
     */
    public void initURL(){
        String sid=user.getSID2();
        String uid=user.Request("uid");

        // The search word is URL-encoded and the dates are joined into the URL as they are.
        // Dates are yyyy-MM-dd or empty. The list loads pageSize rows per page.
        url=getString(R.string.server) + "msg/search.jsp?sid="+ sid +"&uid2=" +uid +"&word="+Uri.encode(content)
                +"&date1="+c_date1.getText().toString()
                +"&date2="+c_date2.getText().toString();
        Log.e("--",url);
        listview.setData(adapter,url,pageSize);
    }

    String type="",content="";
    /**
     * Handles only the listed view ids; clicks from any other id do nothing.
     */
    public void onClick(View v){
        switch(v.getId()){
            case R.id.title_back:finish();break;
            case R.id.clear:c_key.setText("");break;
            case R.id.search:search();break;
            case R.id.date_picker:PickDate();break;
            case R.id.date_picker1:showDatePicker(c_date1);break;
            case R.id.date_picker2:showDatePicker(c_date2);break;
        }
    }

    /**
     * A blank keyword shows a toast and leaves the list as it is, so dates alone never start a
     * search. content and adapter.word are set before initURL because the URL encodes content and
     * the adapter passes word on when a row is opened.
     */
    public void search(){
        String key=c_key.getText().toString();
        if(key.equals("")){
            MyToast.show(context,"请输入搜索内容");
            return;
        }
        hideSoftInput();
        content=key;
        adapter.word=key;
        initURL();
    }

    public void finish(){
        super.finish();
        // Passing 0 for both animations closes the screen without a transition.
        overridePendingTransition(0,0);
    }

    //隐藏输入法
    public void hideSoftInput() {
        mInputManager.hideSoftInputFromWindow(c_key.getWindowToken(), 0);
    }

    class EditChangedListener implements TextWatcher {
        public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before,int count) {}
        @Override
        public void afterTextChanged(Editable s) {
            // INVISIBLE rather than GONE keeps the clear button's space, so the field doesn't
            // shift as text appears or disappears.
            String key=c_key.getText().toString();
            if(key.equals("")){
                clear.setVisibility(View.INVISIBLE);
            }else{
                clear.setVisibility(View.VISIBLE);
            }
        }
    }
}
