/*
 * Shows a chat message list as a ListView of JSON objects fetched page by page from url, and hands
 * the list array to a MyAdapter. Each fetch runs on a new thread through myURL.get and posts its
 * text to handler. The handler stores the text in response, then calls Page2 for code 1 (older
 * page, prepended), Refresh2 for code 2 (newer items, appended) or PageBottom2 for code 3 (search
 * mode, appended). setData must come first, since it sets url and adapter and starts page 1. When
 * scrolling stops at the top, NextCheck loads the next page, unless lock is set or the head has
 * been removed. The head and foot ListHead views show loading.
 */
package com.ralvatia;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.list.MyAdapter;
import com.my.MoreView;
import com.jalvinor.qingsu.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.MyLog;
import tools.MyToast;
import tools.User;
import tools.myURL;

public  class MsgListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * Rows in display order: Page2 inserts each page in front, and Refresh2, PageBottom2 and
     * addJson append at the end.
     */
    ArrayList<JSONObject> array = new ArrayList<JSONObject>();
    /**
     * Raised before each Page request; 0 means no page has been requested, and NextCheck will not
     * page then.
     */
    int page = 0;
    int pageSize = 20;
    String url = "";
    String response = "";
    /**
     * Starts true, so NextCheck ignores scrolling until the first page result clears it; the
     * result handlers set it false.
     */
    boolean lock = true;
    /**
     * Set once the header is removed; from then on list positions no longer count a header row,
     * hence the n versus n+1 child lookups.
     */
    boolean hide = false;
    boolean hide2 = false;

    public ListHead head, foot;
    SwipeRefreshLayout refresh;
    JSONArray jsons;
    Context context;
    User user;
    MyAdapter adapter;
    /**
     * Ids already loaded (values unused); Refresh2 skips any row whose id is here.
     */
    Map<String, String> map = new HashMap<String, String>();
    //状态
    boolean first=true;


    /**
     * Set when any loaded row has type "auto"; after that Page2 stops calling listener.finish.
     */
    public boolean auto = false;

    /**
     * Only "normal" and "search" are checked by the code.
     */
    public String mode = "normal";
    //搜索
    public String search_id = "";
    /**
     * Highlighted in the matching row after a search load.
     */
    public String search_word = "";
    String id = "";
    String last_time = "0";
    /**
     * Counts down for PageBottom: Page2 in search mode sets -2, so one request for page -3 follows
     * and then the guard stops it.
     */
    int page_bottom = 0;
    int select = 0;
    int select_top = 0;

    int num = 0;
    int sum = 0;
    /**
     * Row count of the last parsed response, reused by Page2 to restore the scroll position.
     */
    int n = 0;

    int color = 0;
    int search_position = 0;
    /**
     * Index in array found by showSelect, or -1 when none matched.
     */
    int pos = -1;

    public ListListener listener;

    public MsgListView(Context context) {
        super(context);
        this.context = context;

    }

    public MsgListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        user = new User(context);
        setOnScrollListener(this);
        head = new ListHead(context, attrs);
        addHeaderView(head);

        foot = new ListHead(context, attrs);
        addFooterView(foot);
        foot.setVisibility(View.GONE);
        showHead();
    }


    /**
     * Walks from the newest row back and returns the first non-empty time2; a row missing the key
     * gives "" through the caught exception and is skipped, and "0" is returned if none is found.
     */
    public String getLastTime() {
        if(array==null)return "0";
        if(array.size()>0){
            for (int i = array.size()-1; i >=0 ; i--) {
                JSONObject s = array.get(i);
                String t = "";
                try{
                    t = s.getString("time2");
                }catch (JSONException e){
                }
                if(t.equals("")){
                    continue;
                }else {
                    return t ;
                }
            }
        }
        return "0";
    }
    /**
     * Does nothing until a first page has arrived, since Page2 and PageBottom2 clear first; it
     * asks for rows after the newest known time2.
     */
    public void Refresh(){
        if(first)return;
        last_time = getLastTime();
        lock = true;
        final String url2 = url +"&time="+last_time + "&top=5" +"&version_code="+
                user.getVersionCode();
        new Thread() {
            @Override
            public void run() {
                // The result goes with message 2, which makes the handler run Refresh2 on the
                // main thread.
                String r = myURL.get(url2);
                if (r.equals("error")) {
                    handler.sendEmptyMessage(-1);
                    return;
                } else {
                    handler.obtainMessage(2, r).sendToTarget();
                    return;
                }
            }
        }.start();
    }
    /**
     * Runs on the main thread with response already set by the handler.
     */
    public void Refresh2(){

        lock = false;

        // A reply shorter than 10 characters is treated as empty.
        if(response.length()<10){
            MyToast.show(context, "没有数据");
            return;
        }

        String out = "";
        String type = "";
        String role = "";
        JSONObject json;
        // This local counts the new rows added here; it hides the timing field of the same name.
        int num = 0;
        try {
            jsons = null;
            jsons = new JSONArray(response);
            n = jsons.length();
            // An empty array returns at once, so Read and the MoreView check are skipped.
            if(n==0)return;
            json = jsons.getJSONObject(0);
            for (int i = 0; i <   n ; i++) {
                json = jsons.getJSONObject(i);
                //排重
                id = json.getString("id");
                out += "," + json.getString("content");
                role = json.getString("role");
                type = json.getString("type");
                if (map.containsKey(id)) continue;
                // A row is kept if role is "in" or type is "chat" or "bill"; it is skipped only
                // when none of these holds.
                if (!role.equals("in")&&!type.equals("chat")&&!type.equals("bill"))continue;
                num++;
                array.add(json);
                map.put(id, "ok");
            }
            adapter.setArray(array);
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            String error = "Refresh2():"+e.toString()+"-role:"+role+"-id:"+id;
            MyToast.show(context, error);
            MyLog.show(error);
        }
        //this time read
        Read();

        // Calls MoreView only when new rows arrived and the last visible position is short of the
        // end of array.
        if(num>0 && getLastVisiblePosition()<array.size()){
            MoreView.getInstance(context).show();
        }
    }
    public void Clear(){
        // Also removes the header for good, because hideHead sets hide.
        array.clear();
        hideHead();
        adapter.notifyDataSetChanged();
    }
    //加载第一页
    public void setData(MyAdapter adapter1, String url1) {
        // array is replaced but map keeps its ids; page is reset so Page requests page 1.
        url = url1;
        adapter = adapter1;
        setAdapter(adapter);
        array = new ArrayList<JSONObject>();
        page = 0;
        Page();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Checks only when scrolling comes to rest, not on every scroll step.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            NextCheck();
        }
    }


    public void log(String msg) {
        String tag = "--";
        Log.e(tag, "msg-" + msg);
    }

    /**
     * True when the last visible position is the last list item; the count includes header and
     * footer views. The child top is read only for the log.
     */
    public boolean ScrollBottom() {
        int last = this.getLastVisiblePosition();
        int count = this.getCount();
        int count2 = this.getChildCount();
        if (last < count - 1) return false;
        int height = getChildAt(count2 - 1).getTop();
        MyLog.show("last:"+last+" count:"+count+" count2:"+count2+" bottom:"+height );
        return true;
    }
    //CHECK to see if near bottom
    public void NextCheckBottom() {
        if (!ScrollBottom()) return;
        PageBottom();
    }

    public void PageBottom() {
        // Stops once page_bottom is below -2, so starting from 0 it requests -1, -2 and -3 and
        // then nothing more.
        if (page_bottom <-2) return;
        showFoot();
        lock = true;
        page_bottom--;
        new Thread() {
            @Override
            public void run() {
                long start_time =System.currentTimeMillis();
                String r = myURL.get(url + "&page=" + page_bottom);
                log(url + "&page=" + page_bottom);
                if (r.equals("error")) {
                    handler.sendEmptyMessage(-1);
                    return;
                } else {
                    handler.obtainMessage(3, r).sendToTarget();
                    return;
                }
            }
        }.start();
    }

    /**
     * Saves the first visible position and its pixel offset before appending, then restores them
     * one post later so new rows below do not move the view.
     */
    public void PageBottom2(){
        first = false;
        stopFoot();
        lock = false;
        select = getFirstVisiblePosition();
        View v = getChildAt(0);
        select_top = (v == null) ? 0 : v.getTop();
        if(response.length()<10){
            hideFoot();
            return;
        }

        JSONObject json;

        try {
            jsons = null;
            jsons = new JSONArray(response);
            n = jsons.length();
            for (int i = 0; i <= n - 1; i++) {
                json = jsons.getJSONObject(i);
                // Unlike Refresh2, every row is added with no duplicate check against map.
                map.put(json.getString("id"), "ok");
                if(json.getString("type").equals("auto")){
                    auto = true;
                }
                array.add( json);
            }
            adapter.setArray(array);
            //恢复原来的滚动位置
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    setSelectionFromTop(select, select_top);
                }
            }, 1);
        } catch (JSONException e) {
            MyToast.show(context, "MsgListView:" + e.toString());
        }
        hideFoot();
        Read();
    }

    /**
     * Search mode looks at the bottom first, whatever lock holds; the later checks gate only the
     * upward paging.
     */
    public void NextCheck() {
        Read();
        if (mode.equals("search")) NextCheckBottom();
        if (hide) return;
        if (lock) return;
        if (page == 0) return;
        if (!ScrollTop()) return;
        save();
        showHead();
        Page();
    }
    public void Read(){

    }


    public void save() {
        // Child 1 is the first row below the header; Page2 uses its offset in
        // setSelectionFromTop(n + 1, top).
        View v = getChildAt(1);
        top = (v == null) ? 0 : v.getTop();
    }

    int top = 0;

    /**
     * True only when position 0 is first and its view sits flush with the top edge.
     */
    public boolean ScrollTop() {
        if (getFirstVisiblePosition() != 0) return false;
        View v = getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        if (top != 0) return false;
        showHead();
        return true;
    }

    public void Page() {
        lock = true;
        // Raised before the thread starts, so the request and the log read the new value.
        page++;
        new Thread() {
            @Override
            public void run() {
                long start_time =System.currentTimeMillis();
                String r = myURL.get(url + "&page=" + page);
                if (r.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.obtainMessage(1, r).sendToTarget();
                }
                long cost = System.currentTimeMillis() - start_time;
                Log.e("--", "page-" + page + "-get耗时:" + cost + "毫秒");
                // Running total and count of request times, used for the average in the log.
                sum = (int) (sum + cost);
                num++;
                Log.e("--", "page-平均耗时:" + sum / num + "毫秒");
            }
        }.start();
    }

    public void showHead() {
        if (head != null) {
            head.setVisibility(View.VISIBLE);
            head.Start();
        }
    }
    public void hideHead() {
        // Runs once: the header view is removed and hide is set, and later calls return at once.
        if (hide) return;
        if (head != null) {
            head.setVisibility(View.GONE);
            head.Stop();
            removeHeaderView(head);
        }
        hide = true;
    }
    public void stopHead(){
        if (head != null) {
            head.Stop();
        }
    }
    public void showFoot() {
        if (foot != null) {
            foot.setVisibility(View.VISIBLE);
            foot.Start();
        }
    }
    public void hideFoot() {
        if (hide2) return;
        if (foot != null) {
            foot.setVisibility(View.GONE);
            foot.Stop();
            removeHeaderView(foot);
        }
        hide2 = true;
    }

    public void stopFoot(){
        if (foot != null) {
            foot.Stop();
        }
    }
    /**
     * Handles a page of older rows; stopping the head spinner and clearing lock come before any
     * parsing so an empty reply also ends the load.
     */
    public void Page2() {
        first = false;
        stopHead();
        lock = false;
        //pagesize=20
        if(response.length()<10) {
            // A short reply means no older pages remain, so the header goes and the listener still
            // gets finish.
            hideHead();
            if(listener!=null)listener.finish(page);
            return;
        }

        try {
            jsons = null;
            jsons = new JSONArray(response);
            n = jsons.length();
            // Inserting at 0 while walking backward keeps server order: [a, b, c] placed before
            // [d] becomes [a, b, c, d].
            for (int i = n - 1; i >= 0; i--) {
                JSONObject json = jsons.getJSONObject(i);
                map.put(json.getString("id"), "ok");
                if(json.getString("type").equals("auto")){
                    auto = true;
                }
                array.add(0, json);
            }
            adapter.setArray(array);
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            MyToast.show(context, "MsgListView:" + e.toString());
        }
        // A page shorter than pageSize (20) is taken as the last one.
        if(n<pageSize)hideHead();
        // For 20 new rows the former top row is at list position 21 (20 plus header), which is n +
        // 1; with the header gone it is 20, so n drops to 19.
        if(hide)n--;
        // In search mode, page 1 jumps to the matching row at 1 ms, highlights search_word at 200
        // ms and removes the highlight at 2000 ms.
        if (page == 1) {
            if(mode.equals("normal"))selectLast();
            if(mode.equals("search")){
                page = 2;
                page_bottom = -2;
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        SelectSearchID();
                    }
                }, 1);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        int scrollpos = getFirstVisiblePosition();
                        // Turns an adapter index into a child index by subtracting the first
                        // visible position, plus one while the header is still shown.
                        int n = search_position - scrollpos;
                        View view_search = getChildAt(n+1);
                        if(hide)view_search = getChildAt(n);
                        if(view_search!=null){
                            TextView tv_content = (TextView) view_search.findViewById(R.id.content);
                            if(tv_content!=null){
                                color = tv_content.getCurrentTextColor();
                                String txt = tv_content.getText().toString();
                                int start = txt.indexOf(search_word);
                                int stop = start+search_word.length();
                                SpannableString ss1 = new SpannableString(txt);
                                // Highlights only when the word is found and is not empty.
                                if(start!=-1 && !search_word.equals("")){
                                    ss1.setSpan(new BackgroundColorSpan(Color.parseColor("#66ff0000")),
                                            start,stop, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    tv_content.setText(ss1);
                                }
                            }
                        }
                    }
                }, 200);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        int scrollpos = getFirstVisiblePosition();
                        int n = search_position - scrollpos;
                        View view_search = getChildAt(n+1);
                        if(hide)view_search = getChildAt(n);
                        if(view_search!=null){
                            TextView tv_content = (TextView) view_search.findViewById(R.id.content);
                            if(tv_content!=null){
                                color = tv_content.getCurrentTextColor();
                                String txt = tv_content.getText().toString();
                                // A new span built from plain text carries no background span,
                                // which clears the highlight.
                                SpannableString ss1 = new SpannableString(txt);
                                tv_content.setText(ss1);
                            }
                        }
                    }
                }, 2000);
            }
        } else {
            setSelectionFromTop(n + 1, top);
        }
        Read();
        // Once auto is set, finish is no longer reported.
        if(listener!=null && !auto)listener.finish(page);
    }
    /**
     * Looks for search_id only in jsons, the last parsed page; with no match, search_position
     * keeps its old value and the list still scrolls to it with a 200 px offset.
     */
    public void SelectSearchID(){
        try {
            for (int i=0; i <= jsons.length(); i++) {
                JSONObject json1 = jsons.getJSONObject(i);
                if(json1.getString("id").equals(search_id)){
                    search_position = i;
                    break;
                }
            }
            setSelectionFromTop(search_position, 200);
        } catch (JSONException e) {
        }

    }

    /**
     * Finds id1 in array and jumps to it, tints the row at 500 ms and clears it at 1500 ms.
     */
    public void showSelect(String id1){
        pos = -1;
        try {
            for (int i = 0; i < array.size(); i++) {
                JSONObject json1 = array.get(i);
                if(json1.getString("id").equals(id1)){
                    pos = i;
                    break;
                }
            }
            if(pos != -1)setSelection(pos);
        }catch (JSONException e){

        }
        new Handler().postDelayed(new Runnable() {
            public void run() {
                int scrollpos = getFirstVisiblePosition();
                int n = pos - scrollpos;
                View view1 = getChildAt(n+1);
                if(hide)view1 = getChildAt(n);
                if(view1!=null && pos != -1){
                    view1.setBackgroundColor(Color.parseColor("#110879E6"));
                }
            }
        }, 500);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                int scrollpos = getFirstVisiblePosition();
                int n = pos - scrollpos;
                View view1 = getChildAt(n+1);
                if(hide)view1 = getChildAt(n);
                if(view1!=null){
                    view1.setBackgroundColor(Color.TRANSPARENT);
                }
                // Runs the usual load checks after the jump, so a page load can follow if the list
                // now sits at the top.
                NextCheck();

            }
        }, 1500);
    }
    public void SetListListener(ListListener listener_){
        listener = listener_;
    }

    public interface ListListener {
        public void finish(int type);
    }


    /**
     * Created on the thread that builds the view, so the parse methods run there; obj goes into
     * response before dispatch because they read that field.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.obj != null) response = (String) msg.obj;
            switch (msg.what) {
                case -1:
                    user.NetError();
                    if (refresh != null) {
                        refresh.setRefreshing(false);
                    }
                    break;
                case 1:
                    Page2();
                    break;
                case 2:
                    Refresh2();
                    break;
                case 3:
                    PageBottom2();
                    break;
            }
        }
    };
    /**
     * Appends one row and scrolls to the last item; its id is not added to map, and bad JSON is
     * ignored.
     */
    public void addJson(String data){
        MyLog.show("myhead6" + data);
        try {
            JSONObject a = new JSONObject(data);
            array.add(a);
            adapter.setArray(array);
            adapter.notifyDataSetChanged();
            setSelection(getCount() - 1);
        }catch (JSONException e){

        }
    }
    /**
     * pos indexes array, not the list position that counts the header.
     */
    public void delJson(int pos){
        array.remove(pos);
        adapter.setArray(array);
        adapter.notifyDataSetChanged();
    }
    public void setJson(int pos, String key, String value) {
        try {
            // Changes the row in place without notifying the adapter.
            JSONObject a = array.get(pos);
            a.put(key, value);
        } catch (JSONException e) {
        }
    }
    /**
     * Searches newest first; returns "" when no row matches, and a row with no id or key shows a
     * toast.
     */
    public String getJsonByID(String id,String key) {
        String os = "";
        try {
            for (int i = array.size() - 1; i >= 0; i--) {
                JSONObject a = array.get(i);
                String id1 = a.getString("id");
                if (id1.equals(id)) {
                    String s = a.getString(key);
                    return s;
                }
            }
        } catch (JSONException e) {
            MyToast.show(context,e.toString());
        }
        return os;
    }

    public void setJsonByID(String id,String key, String value) {
        // "black" and "forbid" are both stored as "ok".
        if(value.equals("black"))value = "ok";
        if(value.equals("forbid"))value = "ok";
        try {
            for (int i = array.size() - 1; i >= 0 ; i--) {
                JSONObject a = array.get(i);
                String id1 = a.getString("id");
                if (id1.equals(id)) {
                    a.put(key, value);
                    break;
                }
            }
        } catch (JSONException e) {
            MyToast.show(context,e.toString());
        }
        adapter.notifyDataSetChanged();
    }
    public void delJsonByID(String id) {
        try {
            for (int i = array.size() - 1; i >= 0; i--) {
                JSONObject a = array.get(i);
                String id1 = a.getString("id");
                if (id1.equals(id)) {
                    array.remove(i);
                    break;
                }
            }
        } catch (JSONException e) {
            MyToast.show(context,e.toString());
        }
        adapter.notifyDataSetChanged();
    }

    public int dip2px(float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to nearest: 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px.
        return (int) (dpValue * scale + 0.5f);
    }

    public void selectLast(){
        setSelection(getCount() + 1);
    }
    public void showComment() {
        // Checks at most the last five children, bottom up, and clicks the first visible
        // btn_comment found.
        int count = this.getChildCount();
        for (int i = count-1; i >=count-5 && i >= 0; i--) {
            View v = this.getChildAt(i);
            Button btn_comment = (Button)v.findViewById(R.id.btn_comment);
            if(btn_comment!=null){
                int vis = btn_comment.getVisibility();
                if(vis==View.VISIBLE){
                    btn_comment.performClick();
                    break;
                }
            }
        }
    }

}
