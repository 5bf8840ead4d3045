/*
 * Turns a list of answer records, each a JSON object, into rows that show a question's title and
 * text, the answerer's avatar, nick and reply, a voice-clip player, a play-rate badge and a score.
 * getView reads one record, inflates or reuses a row through the Cache holder, and attaches shared
 * listeners. Each listener finds its record or user through the row position or uid stored in the
 * view's tag or content description. Playback and expand state live in the records themselves
 * ("state", "rate", "full_state"), so setJsonByID, StopAllVoice and full_click change a record and
 * then call notifyDataSetChanged to redraw. The touch listener drives the YunPlayer singleton and
 * stops the enclosing list, nested scroll view and pager from scrolling while the loaded clip is
 * touched, turning scrolling back on at release or through UnLock.
 */
package com.jalvinor.qingsu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dialog.MsgDialog;
import com.list.MyAdapter;
import com.list.MyListView;
import com.list.MyNestedScrollView;
import com.list.MyViewPager;
import com.ralvatia.DisplayUtils;
import com.ralvatia.MsgActivity;
import com.ralvatia.MsgMenuView;
import com.ralvatia.VoiceBar;
import com.my.RoundImageView;
import com.player.PlayView;
import com.player.YunPlayer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.MyLog;
import tools.MyToast;
import tools.Say;
import tools.User;
import tools.myURL;

public class AnswerAdapter extends MyAdapter {
    public Context context;
    public LayoutInflater inflater;
    public User user;
    UserUtils userUtils;
    public JSONArray jsons;
    /**
     * Optional enclosing scroll containers. Any of them may stay null, and every use checks for
     * null before calling setScroll.
     */
    public MyViewPager MyViewPager;
    public MyNestedScrollView MyNestedScrollView;
    public MyListView myListView;
    public void setMyViewPager(MyViewPager myViewPager){
        this.MyViewPager = myViewPager;
    }
    public void setMyNestedScrollView(MyNestedScrollView myNestedScrollView){
        this.MyNestedScrollView = myNestedScrollView;
    }
    public void setMyListView(MyListView V){
        this.myListView = V;
    }

    /**
     * Screen width less 52dp, computed once in the constructor and passed to PlayView.setData as
     * the widest the waveform may be.
     */
    int max_width;
    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. For example, 52dp at density
     * 2.625 is 136.5, plus 0.5 gives 137.
     */
    public int dip2px(float dpValue) {
        final float scale = this.context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
    final int text = 0,gift = 1,photo = 2;
    public VoiceBar user_voice;
    VoiceBar voiceBar;
    MsgMenuView menuView;

    /**
     * The context must be an Activity, because it is cast here for the screen width and in the
     * click handlers for transition animations. The sid and myuid are read once here, while
     * msg_click asks user for the uid again on each click.
     */
    public AnswerAdapter(Context context){
        inflater = LayoutInflater.from(context);
        this.context = context;
        user = new User(context);
        sid = user.getSID2();
        this.myuid = user.getUID2();
        this.max_width = DisplayUtils.getScreenWidthPixels((Activity) context) - dip2px(52);
        menuView = new MsgMenuView(context);
        userUtils = new UserUtils(context,"");
        // Registers this adapter with the player singleton, so every row shares one player.
        YunPlayer.getInstance(context).setAdapter(this);
    }

    /**
     * View holder stored as the row's tag, so findViewById runs only when a row is first inflated
     * and not when it is reused.
     */
    class Cache{
        RoundImageView head2;
        TextView nick2;
        PlayView play_view;
        TextView content2;
        TextView title;
        TextView address;
        TextView time;
        TextView content;
        TextView score;
        TextView full;
        TextView play_rate;
        View answer_div;
        View root;
        View msg;
    }
    String myuid;
    String sid = "";
    /**
     * These fields are shared by all rows and hold the one gesture in progress. ACTION_DOWN sets
     * them, and ACTION_MOVE and ACTION_UP read them.
     */
    boolean move = false;
    float down_x;
    /**
     * Handles press, drag and release on a clip's waveform, looking up the record through the row
     * position that getView stores in the view's tag.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            PlayView self = (PlayView)view;
            int play_id = (int)view.getTag();
            int id = play_id;
            JSONObject json = array.get(id);
            String mode = "",content_private = "",voice = "";
            // Reading stops at the first missing key, and the later fields keep their empty
            // defaults. A record without "voice" therefore also leaves mode empty and is never
            // treated as private.
            try {
                voice = json.getString("voice");
                mode = json.getString("mode");
                content_private = json.getString("content_private");
            }catch (JSONException e){

            }
            // The code treats -1 as no clip chosen yet, and any other value as the row position of
            // the clip loaded in the player.
            int now_play_id = YunPlayer.getInstance(context).play_id;
            switch (event.getAction()){
                // While the clip being dragged is the loaded one, the containers stop scrolling,
                // so the finger seeks instead of moving the list.
                case MotionEvent.ACTION_MOVE:
                    if(id == now_play_id){
                        if(myListView!=null){
                            myListView.setScroll(false);
                        }
                        if(MyNestedScrollView!=null){
                            MyNestedScrollView.setScroll(false);
                        }
                        if(MyViewPager!=null){
                            MyViewPager.setScroll(false);
                        }
                    }
                    float move_x = event.getX();
                    // A move within 2 pixels of the press still counts as a tap, so a small jitter
                    // does not cancel the play toggle on release.
                    if(Math.abs(move_x - down_x) <= 2) {
                            move = false;
                    }else {
                        move = true;
                        int duration = YunPlayer.getInstance(context).getDuration();
                        int left = self.width_icon;
                        int width = self.width_wavs;
                        // Maps the finger's x across the waveform onto the clip. It measures from
                        // the waveform's left edge, which comes after the icon, and scales by
                        // duration over waveform width. For example, with left 100, width 400,
                        // duration 20000 and x 300, it gives 200 * 20000 / 400 = 10000, the middle
                        // of the clip.
                        int x1 = (int)((move_x - left)*duration/width);
                        if(id == now_play_id) {
                            YunPlayer.getInstance(context).seekTo(x1);
                        }
                    }
                    break;
                // Release always turns scrolling back on, whether or not this row is the loaded
                // clip.
                case MotionEvent.ACTION_UP:
                    if(myListView!=null){
                        myListView.setScroll(true);
                    }
                    if(MyNestedScrollView!=null){
                        MyNestedScrollView.setScroll(true);
                    }
                    if(MyViewPager!=null){
                        MyViewPager.setScroll(true);
                    }
                    // Only a tap starts or toggles playback; a drag has already sought. Private
                    // rows show their private text as a toast instead of playing.
                    if(!move) {
                        if(mode.equals("private")){
                            MyToast.show(context,content_private);
                            return false;
                        }
                        // With no clip chosen, or with another row's clip loaded, this row becomes
                        // the player's play_id and its voice starts. A tap on the loaded clip is
                        // passed to the player's Click.
                        if(now_play_id == -1){
                            YunPlayer.getInstance(context).setPlayId(id);
                            YunPlayer.getInstance(context).setAnswerId("0");
                            YunPlayer.getInstance(context).Play(voice);
                        }else if(id == now_play_id){
                            YunPlayer.getInstance(context).Click();
                        }else{
                            YunPlayer.getInstance(context).setPlayId(id);
                            YunPlayer.getInstance(context).setAnswerId("0");
                            YunPlayer.getInstance(context).Play(voice);
                        }
                    }
                    break;
                // A press resets the move flag and records the start x. Scrolling stops only when
                // this row's clip is the loaded one.
                case MotionEvent.ACTION_DOWN:
                    if(id == now_play_id){
                        if(myListView!=null){
                            myListView.setScroll(false);
                        }
                        if(MyNestedScrollView!=null){
                            MyNestedScrollView.setScroll(false);
                        }
                        if(MyViewPager!=null){
                            MyViewPager.setScroll(false);
                        }
                    }
                    move = false;
                    down_x = event.getX();
                    break;
            }
            // Returning true claims the gesture, so the view keeps receiving the MOVE and UP
            // events that follow the DOWN.
            return true;
        }
    };

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The defaults let a row still draw when parsing fails part way through.
        Cache cache;
        JSONObject json;
        String talk_id = "", answer_id = "", uid2 = "", title = "", content = "";
        String time = "",mode = "",score = "";
        String content_private = "";
        String nick2 = "",head2 = "";
        String voice_content = "";
        String full_state = "close";
        int length = 0;
        String voice = "",voice_db = "";
        int second = 0;
        String state = "";
        float rate = 0;
        String play_rate_text = "";
        String play_rate_style = "";
        // Parsing stops at the first missing key or bad value. The fields after it keep their
        // defaults, and content is replaced by the exception text.
        try{
            json = array.get(position);
            talk_id = json.getString("talk_id");
            answer_id = json.getString("answer_id");
            // these fields are only required to be present
            json.getString("uid");
            uid2 = json.getString("uid2");
            json.getString("nick");
            json.getString("head");
            title = json.getString("title");
            content = json.getString("content");
            // content and content2 arrive URL-encoded and are decoded as UTF-8, so "+" becomes a
            // space and %XX sequences become characters.
            content = URLDecoder.decode(content,"UTF-8");
            time = json.getString("time");
            json.getInt("play_rate");
            mode = json.getString("mode");
            content_private = json.getString("content_private");

            nick2 = json.getString("nick2");
            head2 = json.getString("head2");
            String content2 = json.getString("content2");
            content2 = URLDecoder.decode(content2,"UTF-8");
            String voice_url = getVoice(content2);
            // The reply text with every [voice:...] and [img:...] tag removed. It is shown for
            // rows that are not private.
            voice_content = clearTag(content2);
            boolean play = false;
            // full_state, play, state and rate are optional, so they are checked with has() and a
            // missing one does not abort parsing.
            if(json.has("full_state")){
                full_state = json.getString("full_state");
            }
            if(json.has("play")){
                 play = json.getBoolean("play");
            }
            voice = json.getString("voice");
            voice_db = json.getString("voice_db");
            second = json.getInt("second");

            state = "stop";
            if(json.has("state")){
                state = json.getString("state");
            }
            if(json.has("rate")){
                // rate is stored as a string; StopAllVoice, for example, writes "0".
                rate = Float.parseFloat(json.getString("rate"));
            }
            play_rate_text = json.getString("play_rate_text");
            play_rate_style = json.getString("play_rate_style");
            score = json.getString("score");
        }catch (JSONException e){
            // the error text is shown in place of the content
            content = e.toString();
        }catch (UnsupportedEncodingException e){
            content = e.toString();
        }
        // Taken after decoding, or after an error text replaced the content, so the 60-character
        // limit below counts the characters shown.
        length = content.length();
        // A new row is inflated only when the list has no recycled view to hand back; otherwise
        // the holder is taken from the view's tag.
        if(convertView==null){
            cache = new Cache();
            convertView = inflater.inflate(R.layout.answer_item, parent, false);
            cache.time = (TextView)convertView.findViewById(R.id.time);
            cache.title = (TextView)convertView.findViewById(R.id.title);
            cache.content = (TextView)convertView.findViewById(R.id.content);
            cache.head2 = (RoundImageView)convertView.findViewById(R.id.head2);
            cache.nick2 = (TextView)convertView.findViewById(R.id.nick2);
            cache.content2 = (TextView)convertView.findViewById(R.id.content2);
            cache.play_view = (PlayView)convertView.findViewById(R.id.play_view);
            cache.full = (TextView)convertView.findViewById(R.id.full);
            cache.answer_div = convertView.findViewById(R.id.answer_div);
            cache.root = convertView.findViewById(R.id.root);
            cache.msg = convertView.findViewById(R.id.msg);
            cache.score = (TextView)convertView.findViewById(R.id.score);
            cache.play_rate = (TextView)convertView.findViewById(R.id.play_rate);
            convertView.setTag(cache);
        }else{
            cache = (Cache)convertView.getTag();
        }
        // Glide loads the avatar through the application context and shows the placeholder until
        // the image arrives.
        Glide.with(context.getApplicationContext())
                .load(head2)
                .placeholder(R.drawable.empty_circle)
                .into(cache.head2);
        cache.title.setText(title);
        cache.content.setText(content);
        cache.time.setText(time);
        // Private rows show the record's content_private text, and other rows show the
        // tag-stripped reply.
        if(mode.equals("private")){
            cache.content2.setTextColor(context.getResources().getColor(R.color.grey));
        }else{
            cache.content2.setTextColor(context.getResources().getColor(R.color.grey));
            content_private = voice_content;
        }
        cache.nick2.setText(nick2);
        // The answerer's uid rides in the content description of the nick and avatar, where
        // user_click reads it.
        cache.nick2.setOnClickListener(user_click);
        cache.nick2.setContentDescription(uid2);
        cache.head2.setOnClickListener(user_click);
        cache.head2.setContentDescription(uid2);
        cache.content2.setText(content_private);
        // The reply line is hidden when the chosen text is empty.
        if(content_private.equals("")){
            cache.content2.setVisibility(View.GONE);
        }else{
            cache.content2.setVisibility(View.VISIBLE);
        }
        // Content longer than 60 characters gets the expand button. While closed it shows the
        // first 59 characters plus "...", so an 80-character text shows 59 characters and the
        // ellipsis. The button's label is what full_click compares to decide the next state.
        if(length>60){
            cache.full.setVisibility(View.VISIBLE);
            if(full_state.equals("close")) {
                MyLog.show(content + "-" + content.length());
                cache.content.setText(content.substring(0, 59)+"...");
                cache.full.setText("全文");
            }else{
                cache.content.setText(content);
                cache.full.setText("收起");
            }
            // The row position rides in the button's content description so full_click can find
            // the record.
            cache.full.setContentDescription(""+position);
            cache.full.setOnClickListener(full_click);
        }else{
            cache.full.setVisibility(View.GONE);
        }

        // The same bundle of talk_id and answer_id is the tag of both the answer area and the
        // whole row, and answer_click passes it to TalkActivity.
        Bundle data = new Bundle();
        data.putString("talk_id",talk_id);
        data.putString("answer_id",answer_id);
        cache.answer_div.setTag(data);
        cache.answer_div.setOnClickListener(answer_click);
        cache.root.setTag(data);
        cache.root.setOnClickListener(answer_click);


        cache.msg.setOnClickListener(msg_click);
        cache.msg.setContentDescription(uid2);

        // The position tag is how touchListener finds this row's record.
        cache.play_view.setTag(position);
        // An empty level list becomes "1", so a clip with no levels still draws one bar.
        if(voice_db.equals("")){
            voice_db = "1";
        }
        // voice_db is a comma-separated list of integers. For example, "3,7,2" gives [3, 7, 2].
        // Every entry must parse as an integer, or Integer.valueOf throws.
        final ArrayList<Integer> db = new ArrayList<Integer>();
        if(!voice.equals("")){
            String db_str[] = voice_db.split(",");
            for(String str:db_str){
                db.add(Integer.valueOf(str));
            }
            cache.play_view.setVisibility(View.VISIBLE);
            cache.play_view.setData(voice, second, db, max_width);
            cache.play_view.setOnTouchListener(touchListener);
            // The record's state picks the player's look. Loading shows no progress, play and
            // pause restore the saved rate, and stop and init reset the progress to 0.
            if (state.equals("loading")) {
                cache.play_view.ViewLoading();
            }
            if (state.equals("play")) {
                cache.play_view.ViewPlay();
                cache.play_view.setRate(rate);
            }
            if (state.equals("pause")) {
                cache.play_view.ViewPause();
                cache.play_view.setRate(rate);
            }
            if (state.equals("stop") || state.equals("init")) {
                cache.play_view.ViewStop();
                cache.play_view.setRate(0f);
            }
        }else{
            cache.play_view.setVisibility(View.GONE);
        }
        // Private rows lock the player view, and other rows unlock it. This runs even when the
        // player is hidden, so a reused row never keeps the previous lock.
        if(mode.equals("private")){
            cache.play_view.Lock();
        }else{
            cache.play_view.UnLock();
        }
        // Touching either text turns scrolling back on, and returns false so the text still
        // handles the touch.
        cache.content.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                UnLock();
                return false;
            }
        });
        cache.content2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                UnLock();
                return false;
            }
        });
        // The play-rate badge starts hidden and appears only for the styles init, play and finish,
        // each with its own background.
        cache.play_rate.setText(play_rate_text+"");
        cache.play_rate.setVisibility(View.GONE);
        if(play_rate_style.equals("init")){
            cache.play_rate.setBackgroundResource(R.drawable.play_init);
            cache.play_rate.setVisibility(View.VISIBLE);
        }
        if(play_rate_style.equals("play")){
            cache.play_rate.setVisibility(View.VISIBLE);
            cache.play_rate.setBackgroundResource(R.drawable.play_play);
        }
        if(play_rate_style.equals("finish")){
            cache.play_rate.setVisibility(View.VISIBLE);
            cache.play_rate.setBackgroundResource(R.drawable.play_finish);
        }
        // A score of "0", or a missing score, hides the score view.
        if(score.equals("0")|| score.equals("")){
            cache.score.setVisibility(View.GONE);
        }else{
            cache.score.setVisibility(View.VISIBLE);
            cache.score.setText(score);
        }
        return convertView;
    }


    /**
     * Turns scrolling back on in whichever containers were set.
     */
    public void UnLock(){
        if(myListView!=null){
            myListView.setScroll(true);
        }
        if(MyNestedScrollView!=null){
            MyNestedScrollView.setScroll(true);
        }
        if(MyViewPager!=null){
            MyViewPager.setScroll(true);
        }
    }

    /**
     * Returns the inner text of the first [voice:...] tag, whose body may not contain brackets, or
     * an empty string when there is none. For example, "hi [voice:a.mp3]" gives "a.mp3".
     */
    public String getVoice(String text){
        String img = "";
        Pattern pattern = Pattern.compile("\\[voice:[^\\[\\]]+\\]", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(text);
        if(matcher.find()) {
            String word = matcher.group();
            img = word.replaceAll("\\[voice:|\\]","");
        }
        return img;
    }
    /**
     * Works like getVoice but for [img:...] tags. For example, "x [img:p_large.jpg]" gives
     * "p_large.jpg".
     */
    public String getImg(String text){
        String img = "";
        Pattern pattern = Pattern.compile("\\[img:[^\\[\\]]+\\]", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(text);
        if(matcher.find()) {
            String word = matcher.group();
            img = word.replaceAll("\\[img:|\\]","");
        }
        return img;
    }
    /**
     * Removes every voice and img tag and keeps the surrounding text. For example, "hi [img:p.jpg]
     * there" gives "hi  there", with two spaces.
     */
    public String clearTag(String text){
        Pattern pattern = Pattern.compile("\\[(voice|img):[^\\[\\]]+\\]", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(text);
        return matcher.replaceAll("");
    }


    /**
     * Opens ReportActivity for the record's author, with the decoded content after a fixed prefix
     * as the remark. If reading fails, uid and content stay null, or content stays undecoded when
     * only the decoding fails.
     */
    public void Report(int position){
        String uid = null,content = null;
        try {
            JSONObject json = array.get(position);
            uid = json.getString("uid");
            content = json.getString("content");
            content = URLDecoder.decode(content,"UTF-8");
        }catch(Exception e){

        }
        Intent intent = new Intent(context,ReportActivity.class);
        Bundle data = new Bundle();
        data.putString("uid",uid);
        data.putString("remark","feed-----------"+content);
        intent.putExtras(data);
        context.startActivity(intent);
        ((Activity)context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
    }

    /**
     * Toggles a long row between collapsed and expanded. The label "全文" means it is collapsed now,
     * so the new state is open. The state is stored in the record, and the redraw lets getView
     * choose the text.
     */
    View.OnClickListener full_click = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            int id = Integer.parseInt(view.getContentDescription().toString());
            JSONObject json = array.get(id);
            TextView textView = (TextView)view;
            String content = textView.getText().toString();
            String full_state;
            if(content.equals("全文")){
                full_state = "open";
            }else{
                full_state = "close";
            }
            try {
                json.put("full_state", full_state);
            }catch (JSONException e){

            }
            AnswerAdapter.this.notifyDataSetChanged();
        }
    };
    /**
     * Opens TalkActivity with the talk_id and answer_id bundle that getView stored as the tag.
     */
    View.OnClickListener answer_click = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(context,TalkActivity.class);
            Bundle data = (Bundle)view.getTag();
            intent.putExtras(data);
            context.startActivity(intent);
            ((Activity)context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
        }
    };
    /**
     * Negative uids are ignored. Uid "0" shows an anonymous notice instead of opening the profile,
     * but the transition animation is still applied.
     */
    View.OnClickListener user_click = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            String uid = (String)view.getContentDescription();
            if(Integer.parseInt(uid)<0){
                return;
            }
            Intent intent = new Intent(context,UserActivity.class);
            Bundle data = new Bundle();
            data.putString("uid", uid);
            intent.putExtras(data);
            if(uid.equals("0")){
                Say.show(context, "info", "匿名");
            }else{
                context.startActivity(intent);
            }
            ((Activity)context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
        }
    };
    /**
     * Works like user_click, but first sends a user whose own uid is "0" to login before any
     * message screen opens.
     */
    View.OnClickListener msg_click = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            String uid = (String)view.getContentDescription();
            if(Integer.parseInt(uid)<0){
                return;
            }
            if(user.getUID2().equals("0")){
                userUtils.Login();
                return;
            }
            Intent intent = new Intent(context,MsgActivity.class);
            Bundle data = new Bundle();
            data.putString("uid", uid);
            intent.putExtras(data);
            if(uid.equals("0")){
                Say.show(context, "info", "匿名");
            }else{
                context.startActivity(intent);
            }
            ((Activity)context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
        }
    };

    String id = "";
    /**
     * The id is read before removal. The row is dropped locally at once, and the server delete
     * runs on a background thread with the id taken when Del was called.
     */
    public void Del(int position){
        try {
            id = array.get(position).getString("id");
        }catch (JSONException e){
            MyToast.show(context,e.toString());
        }
        array.remove(position);
        notifyDataSetChanged();
        // Copied into a final local, so the thread sends this call's id even if a later Del
        // reassigns the field first.
        final String delId = id;
        new Thread(){
            @Override
            public void run() {
                // The request runs off the main thread, and its response is not read, so the row
                // is already gone whether or not the server delete succeeds.
                myURL.get(context.getString(R.string.server) + "feed/del.jsp?sid="+sid+"&id="+delId);
            }
        }.start();
    }

    /**
     * Asks for confirmation and, on "ok", deletes the row whose position is stored in the clicked
     * view's content description.
     */
    View.OnClickListener del_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MsgDialog msgDialog = new MsgDialog(context,"询问","确定删除吗","取消","确定");
            msgDialog.listener = new MsgDialog.MsgDialogListener() {
                @Override
                public void Select(String id) {
                    if(id.equals("ok")){
                        String p = v.getContentDescription().toString();
                        Del(Integer.parseInt(p));
                    }
                }
            };
            msgDialog.show();
        }
    };

    /**
     * Searches from the end, so with duplicate answer_ids only the last match is updated. A record
     * without answer_id ends the search with a toast. The list redraws even when nothing matched.
     */
    public void setJsonByID(String id,String key,String value){
        try{
            for(int i=array.size()-1;i>=0;i--){
                JSONObject json = array.get(i);
                String v = json.getString("answer_id");
                if(v.equals(id)){
                    json.put(key,value);
                    break;
                }
            }
        }catch (JSONException e){
            MyToast.show(context,e.toString());
        }
        this.notifyDataSetChanged();
    }

    /**
     * Resets every record to stopped with rate "0", so every player draws stopped after the
     * redraw. A null list is left alone.
     */
    public void StopAllVoice(){
        if(array==null){
            return;
        }
        try {
            for (int i = array.size() - 1; i >= 0; i--) {
                JSONObject json = array.get(i);
                json.put("state", "stop");
                json.put("rate", "0");
            }
        }catch (JSONException e){
            MyToast.show(context,e.toString());
        }
        this.notifyDataSetChanged();
    }

    /**
     * Builds a preview of the clicked record and opens the message screen to its author. The
     * record's position is stored in the view's content description.
     */
    View.OnClickListener reply_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String id = (String)v.getContentDescription();
            JSONObject json = array.get(Integer.parseInt(id));
            String uid = "0",content="",item="text",remark="",feed_id="",feed_img="",feed_text="";
            try{
                feed_id = json.getString("id");
                uid = json.getString("uid");
                item = json.getString("item");
                content = json.getString("content");
                content = URLDecoder.decode(content,"UTF-8");
                remark = json.getString("remark");

                // For text items, the first img tag becomes a full URL with "large" changed to
                // "small", and the text loses its tags. Without an img tag, feed_img stays empty.
                if(item.equals("text")){
                    String img = getImg(content);
                    if(!img.equals("")){
                        img = "http://img.voiceapp.example/"+img;
                    }
                    img = img.replaceAll("large","small");
                    feed_img = img;
                    feed_text = clearTag(content);
                }
                // For gift items, content is itself JSON with "name" and "file". The image URL has
                // "large" and "mid" both changed to "small".
                if(item.equals("gift")){
                    JSONObject json2 = new JSONObject(content);
                    String gift_name = json2.getString("name");
                    feed_text = "礼物"+gift_name;
                    String gift_img = "http://img.voiceapp.example/gift/"+json2.getString("file");
                    gift_img = gift_img.replaceAll("large","small");
                    gift_img = gift_img.replaceAll("mid","small");
                    feed_img = gift_img;
                }
                if(item.equals("photo")){
                    String filenames[] = remark.split(",");
                    String filename = filenames[0];
                    String img = "http://img.voiceapp.example/"+filename;
                    img = img.replaceAll("large","small");
                    img = img.replaceAll("mid","small");
                    feed_img = img;
                    feed_text = content;
                }
            }catch (JSONException e){}
            catch (UnsupportedEncodingException e){}
            // A negative uid shows an anonymous toast instead of opening the message screen. If
            // parsing failed before the uid was read, uid stays "0" and the screen opens.
            if(Integer.parseInt(uid)<0){
                MyToast.show(context,"匿名");
                return;
            }
            Intent intent = new Intent(context,MsgActivity.class);
            Bundle data = new Bundle();
            data.putString("uid", uid);
            data.putString("feed_id", feed_id);
            data.putString("feed_img", feed_img);
            data.putString("feed_text", feed_text);
            intent.putExtras(data);
            context.startActivity(intent);
            ((Activity)context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
        }
    };
}
