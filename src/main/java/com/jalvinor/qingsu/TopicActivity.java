/*
 * Lets the user choose topics: it downloads the user's selection and the full catalogue, shows
 * both as tag views, and uploads the selection after every change. The mytopics list is the shared
 * state. showInfo fills it, the tag listener and onActivityResult change it, getMyTopic turns its
 * checked entries into the comma list that save posts, and getNum reads it to number the tags.
 * Network calls run on background threads and post to the handler, which does the view work on the
 * main thread.
 */
package com.jalvinor.qingsu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.my.FlowLayout;
import com.my.Load;
import com.my.MyActivity;
import com.my.Pop;
import com.my.TopicView;
import com.my.TopicViewList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.User;
import tools.myURL;

public class TopicActivity extends MyActivity {
    
    Context context;
    FlowLayout myflow;
    LinearLayout c_content;
    String response;
    ScrollView scrollView;
    
    String sid,uid;
    
    String url="";
    
    User user;
    
    SwipeRefreshLayout refresh;
    
    /**
     * Ordered selection; deselected topics stay in the list with checked false, so the order of
     * the others is kept.
     */
    ArrayList<Topic> mytopics=new ArrayList<Topic>();
    
    /**
     * Last upload thread started; each new save waits for it, so uploads reach the server in call
     * order.
     */
    Thread saveThread;
    
    public static interface TagListener{
        public void add(String content);
        public void del(String content);
    }
    
    /**
     * Shared by every TopicView and TopicViewList; each tap updates the list, uploads it and
     * renumbers the tags.
     */
    TagListener listener=new TagListener(){
        public void add(String content){
            ListAdd(content);
            save();
            initNum();
        }
        public void del(String content){
            ListDel(content);
            save();
            initNum();
        }

    };
    
    /**
     * Appends without looking for an existing entry, so adding a topic twice leaves two entries.
     */
    public void ListAdd(String text){
        mytopics.add(new Topic(text,true));
    }
    
    /**
     * Unchecks every entry with this exact content instead of removing it.
     */
    public void ListDel(String text){

        for(int i=0;i<mytopics.size();i++){
            if(mytopics.get(i).content.equals(text)){
                mytopics.get(i).checked=false;
            }
        }
        
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.topic);
        context=this;
        refresh = (SwipeRefreshLayout)findViewById(R.id.refresh);
        c_content=(LinearLayout)findViewById(R.id.c_content);
        user=new User(context);
        sid=user.getSID();
        uid=user.getUID();
        scrollView=(ScrollView)findViewById(R.id.scrollview);
        myflow=(FlowLayout)findViewById(R.id.myflow);
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {  
            @Override  
            public void onRefresh() {
                //在这里去获取列表数据
                getInfo();
                
            }  
        });
        // The timestamp is taken once here, so pull-to-refresh repeats the same URL.
        url=getString(R.string.server)+"file/topic.jsp?uid="+uid+"&t="+System.currentTimeMillis();
        getInfo();
    }
    String mytopic="";
    String topics="";
    
    public void getInfo(){

        new Thread(){
            public void run(){
                response=myURL.get(url);
                if(response.equals("error")){
                    handler.sendEmptyMessage(-1);
                }else{
                    handler.sendEmptyMessage(GET);
                }
            }
        }.start();
    }
    
    static final int GET=1;
    static final int SAVE=2;
    
    Handler handler=new Handler(){
        public void handleMessage(Message msg) {
            // Every message closes the popup first; only SAVE and -1 close the loading indicator
            // that save shows.
            Pop.close();
            switch(msg.what){
                case GET:
                    showInfo();
                    break;
                case SAVE:
                    Load.close();
                    break;
                case -1:
                    Load.close();
                    user.NetError();
                    break;
            }
        }  
    };
    
    /**
     * Rebuilds the list from scratch and skips blank pieces, so "a, ,b" gives a and b. A JSON
     * error or a missing key stops the refresh and reports a network error.
     */
    public void showInfo(){
        mytopics.clear();
        try{
            JSONObject obj=new JSONObject(response);
            mytopic=obj.getString("topic");
            topics=obj.getString("topics");
            String[] ts=mytopic.split(",");
            for(int i=0;i<ts.length;i++){
                String t=ts[i].trim();
                if(t.equals("")) continue;
                mytopics.add(new Topic(t,true));
            }
            
            initMyTopic();
            
            initTags();
            initNum();
            refresh.setRefreshing(false);
        }catch(JSONException e){
            refresh.setRefreshing(false);
            user.NetError();
        }
    }
    
    public void initMyTopic(){
        myflow.removeAllViews();
        for(int i=0;i<mytopics.size();i++){
            String content=mytopics.get(i).content;
            // Topics found in the catalogue are left out, so this flow shows only the user's own
            // additions.
            if(contain(content))continue;
            TopicView tv=new TopicView(context,"my",content);
            tv.setListener(listener);
            tv.setChecked(mytopics.get(i).checked);
            myflow.addView(tv);
        }
    }
    
    /**
     * Turns the catalogue into a comma list wrapped in commas and matches whole entries. For
     * "a|b,c" it searches ",a,b,c,", so "b" matches but "ab" does not.
     */
    public boolean contain(String myTopic){
        String ts=topics.replaceAll("\\|", ",");
        ts="," + ts;
        ts=ts + ",";
        return ts.contains("," + myTopic + ",");
    }
    
    public void initTags(){
        c_content.removeAllViews();
        String[] tags=topics.split("\\|");
        for(int i=0;i<tags.length;i++){
            TopicViewList list=new TopicViewList(context);
            list.setMyTopic(mytopic);
            list.setListener(listener);
            list.setData(tags[i]);
            c_content.addView(list);
        }

    }
    
    public void onClick(View v){
        switch(v.getId()){
            case R.id.title_button2:
                Intent intent = new Intent(context,InputActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("item", "topic");
                intent.putExtras(bundle);
                // Request code 9; onActivityResult matches the reply by its result code instead.
                startActivityForResult(intent,9);
                ((Activity)context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit); 
                break;
            case R.id.title_button:
                save();
                break;
        }
    }
    
    /**
     * Starts from a four-letter prefix that substring(4) then drops. With x and y checked,
     * "temp,x,y" becomes ",x,y" and then "x,y"; with none checked the result is empty.
     */
    public String getMyTopic(){

        String mytop="temp";
        for(int i=0;i<mytopics.size();i++){

            if(mytopics.get(i).checked){
                mytop+=","+mytopics.get(i).content;
            }
        }
        mytop=mytop.substring(4);
        if(mytop.startsWith(",")) mytop=mytop.substring(1);
        return mytop;
    }
    public void save(){
        // The selection is read now on the main thread; the background thread only posts it.
        final String str=getMyTopic();
        final Thread prev=saveThread;
        Load.show(context);
        saveThread=new Thread(){
            public void run(){
                if(prev!=null){
                    try{
                        prev.join();
                    }catch(InterruptedException e){
                    }
                }
                Map<String,String> map=new HashMap<String,String>();
                map.put("uid",uid);
                map.put("topic",str);
                String jsp=getString(R.string.server)+"file/topic.save.jsp";
                String res=myURL.post(jsp,map);
                if(res.equals("error")){
                    handler.sendEmptyMessage(-1);
                }else{
                    handler.sendEmptyMessage(SAVE);
                }
            }
        };
        saveThread.start();
    }
    /**
     * Rounds to the nearest pixel: at density 2.0, 10.3dp gives 20.6 + 0.5 = 21.1, so 21.
     */
    public int dip2px(float dpValue){

        final float scale=context.getResources().getDisplayMetrics().density;
        return (int)(dpValue*scale + 0.5f);
    }
    
    protected void onActivityResult(int requestCode,int resultCode,Intent data){
        // Only the result code is checked, so the input screen must return 9 with a content extra.
        // The catalogue groups are not rebuilt here.
        if(resultCode==9){
            Bundle bundle=data.getExtras();
            String content=bundle.getString("content");
            ListAdd(content);
            save();
            initMyTopic();
            initNum();
        }
        super.onActivityResult(requestCode,resultCode,data);
    }
    
    /**
     * Counts checked entries up to the first checked one whose stripped text matches, and returns
     * that count, or -1 if none matches. With a checked, b unchecked and c checked, c gives 2 and
     * b gives -1.
     */
    public int getNum(String text){
        int num=0;
        for(int i=0;i<mytopics.size();i++){
            Topic t=mytopics.get(i);
            if(t.checked){
                num++;
            }
            if(t.text.equals(text)){
                if(t.checked){
                    return num;
                }
            }
        }
        return -1;
    }
    
    /**
     * Every child must be a TopicView; each shows its position in the selection, or -1 when not
     * selected.
     */
    public void showFlowNum(FlowLayout flow){
        
        for(int i=0;i<flow.getChildCount();i++){
            TopicView tv=(TopicView)flow.getChildAt(i);
            tv.setNum(getNum(tv.text)); 
        }
        
    }
    
    /**
     * Renumbers the user's own flow and the flow inside every catalogue group, so it must run
     * after any change to mytopics.
     */
    public void initNum(){
        showFlowNum(myflow);
        for(int i=0;i<c_content.getChildCount();i++){
            TopicViewList list=(TopicViewList)c_content.getChildAt(i);
            FlowLayout flow=(FlowLayout)list.findViewById(R.id.flow);
            showFlowNum(flow);
        }
    }
    
    
}
