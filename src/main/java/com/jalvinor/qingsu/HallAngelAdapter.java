/*
 * Binds a list of user JSON records to hall list rows, plus one footer row at the end, and keeps
 * each row's voice-clip playback flag inside its record. convert reads the record's fields into
 * strings and fills the row's name, gender and age, avatar, tag flow, price, status icons and
 * VoiceBar. Playback changes come back through voice_listener, which writes "play" into the record
 * with that uid via setJsonByID and redraws the list, so the next bind starts or stops each bar
 * from that flag. StopAllVoice clears every flag, and Click opens the tapped user's profile.
 */
package com.jalvinor.qingsu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ralvatia.VoiceBar;
import com.ralvatia.VoicePlayer;
import com.my.FlowLayout;
import com.my.GenderView;
import com.my.RoundImageView;
import com.syrerix.BaseAdapter;
import com.syrerix.BaseHolder;
import com.syrerix.MyRecyclerView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

import tools.MyToast;
import tools.User;

public class HallAngelAdapter extends BaseAdapter<String> {
    Context context;

    /**
     * Colors are resolved once in the constructor so convert can set text colors without a
     * resource lookup per row; yellow marks a user in a call, and dark is the normal price color.
     */
    int yellow = 0;
    int grey = 0;
    int dark;

    public MyRecyclerView listview;

    public HallAngelAdapter(final Context context, MyRecyclerView _listview) {
        super(context);
        Resources resources = context.getResources();

        yellow = resources.getColor(R.color.yellow);
        grey = resources.getColor(R.color.grey);
        dark = resources.getColor(R.color.dark);

        this.context = context;

        user = new User(context);

        listview = _listview;
    }

    User user;

    public ClickListener click_listener;

    public void SetListener(ClickListener listener){
        click_listener = listener;
    }

    //点击事件接口
    public interface ClickListener {
        void Click(String uid);
    }

    @Override
    public int getItemCount() {
        // One position past the records holds the footer, so 20 records report 21 items and
        // position 20 is the footer.
        return array.size()+1;
    }

    @Override
    public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Type -1 comes from getItemViewType for the footer position and inflates the footer
        // layout; any other type gets a full hall row.
        if(viewType==-1){
            View view = LayoutInflater.from(this.context).inflate(R.layout.list_foot, parent, false);
            BaseHolder holder = new BaseHolder(view);
            return holder;
        }else{
            View view = LayoutInflater.from(this.context).inflate(R.layout.hall_item, parent, false);
            BaseHolder holder = new BaseHolder(view);
            return holder;
        }
    }

    @Override
    public int getItemViewType(int position) {

        // Positions at or past the record count are the footer, and so is the only position when
        // the list is empty; with 3 records, positions 0 to 2 are rows and 3 is the footer.
        if(array.size()==0)return -1;
        if(position>=array.size())return -1;

        return 1;
    }

    @Override
    public void convert(final BaseHolder holder, int pos) {

        // Every field starts empty so a row with missing keys still binds, showing blanks.
        String uid = "";
        String head = "";
        String say = "";
        String cert = "";
        String gender = "";
        String age = "";
        String topic = "";
        String nick = "";
        String price = "";
        String state = "";
        String online = "";
        String chat = "";
        String record = "";
        String address = "";
        String voice = "";
        boolean play = false;
        try {
            JSONObject json = array.get(pos);
            String temp = "";

            // Keys are read in order with getString, which throws on a missing key; the throw
            // skips every later read, so a record lacking "cert" also leaves topic, head, price
            // and the rest at their empty defaults.
            uid = json.getString("uid");
            gender = json.getString("gender");
            age = json.getString("age");
            say = json.getString("say");
            // The greeting arrives URL-encoded; decoding turns percent escapes back into UTF-8
            // characters and each '+' into a space.
            say = URLDecoder.decode(say, "UTF-8");
            nick = json.getString("nick");
            cert = json.getString("cert");
            topic = json.getString("topic");
            head = json.getString("head");
            // Every "small" in the avatar URL becomes "mid", so ".../small/1.jpg" loads as
            // ".../mid/1.jpg".
            head = head.replace("small","mid");
            price = json.getString("price");
            state = json.getString("state");
            online = json.getString("online");
            chat = json.getString("chat");
            // These values go into a scratch variable, but each getString still throws when its
            // key is absent, which leaves record, address, voice and play at their defaults.
            temp = json.getString("level");
            temp = json.getString("rank");
            record = json.getString("record");
            address = json.getString("address");
            voice = json.getString("voice");
            // "play" is optional and defaults to false; setJsonByID stores it as the string "true"
            // or "false", which org.json's getBoolean accepts as well as a real boolean.
            play = json.has("play")?json.getBoolean("play"):false;
        } catch (JSONException e) {
            //未读取到的字段保持为空
        } catch (UnsupportedEncodingException e) {
            //未读取到的字段保持为空
        }

        //昵称
        TextView nick_tv = holder.getView(R.id.nick);
        nick_tv.setText(nick);
        //性别年龄
        GenderView gender_tv = holder.getView(R.id.age);
        gender_tv.setText(gender, age);
        //设置头像
        RoundImageView head_img = holder.getView(R.id.head);
        Glide.with(context).load(head).placeholder(R.drawable.empty_circle).into(head_img);

        FlowLayout flow = holder.getView(R.id.flow);
        // An empty topic hides the tag area with INVISIBLE, which keeps its space in the row;
        // otherwise the area is cleared first because recycled holders still carry tags from an
        // earlier record.
        if(topic.equals("")){
            flow.setVisibility(View.INVISIBLE);
        }else{
            flow.setVisibility(View.VISIBLE);
            flow.removeAllViews();

            //添加认证内容
            flow.addCert(cert);
            // Inside this branch topic is already non-empty, so the divider is added only when a
            // certification comes before the tags.
            if(!cert.equals("") && !topic.equals("")){
                flow.addLine();
            }

            //添加分类
            flow.addTags(topic);
        }
        TextView price_tv = holder.getView(R.id.price);
        // A user in a call shows the in-call text in yellow instead of the price; both branches
        // set the color so a recycled row never keeps the other state's color.
        if(chat.equals("yes")){
            price_tv.setText("正在通话");
            price_tv.setTextColor(yellow);
        }else{
            price_tv.setText(price);
            price_tv.setTextColor(dark);
        }
        TextView say_tv = holder.getView(R.id.say);
        View line = holder.getView(R.id.line);
        // The divider line and the greeting are hidden or shown together.
        if(say.equals("")){
            line.setVisibility(View.GONE);
            say_tv.setVisibility(View.GONE);
        }else{
            line.setVisibility(View.VISIBLE);
            say_tv.setVisibility(View.VISIBLE);
            say_tv.setText(say);
        }
        //战绩
        TextView record_tv = holder.getView(R.id.record);
        // The record text is parsed as HTML, so markup in it renders as styled text.
        record_tv.setText(Html.fromHtml(record));
        //所在地
        TextView address_tv = holder.getView(R.id.address);
        address_tv.setText(address);
        //在线
        View online_tv = holder.getView(R.id.online);
        if(online.equals("yes")){
            online_tv.setVisibility(View.VISIBLE);
        }else{
            online_tv.setVisibility(View.GONE);
        }
        //闪图
        ImageView state_tv = holder.getView(R.id.state);
        // The icon is hidden first and then shown only for "flash" or "super-flash", each with its
        // own image; any other state leaves it hidden, including on recycled rows.
        state_tv.setVisibility(View.GONE);
        if(state.equals("flash")){
            state_tv.setImageResource(R.drawable.state_flash);
            state_tv.setVisibility(View.VISIBLE);
        }
        //超级闪图
        if(state.equals("super-flash")){
            state_tv.setImageResource(R.drawable.home_rocket);
            state_tv.setVisibility(View.VISIBLE);
        }

        View star = holder.getView(R.id.star);
        star.setVisibility(View.GONE);

        VoiceBar voice_bar = holder.getView(R.id.voice_bar);
        // The bar is shown and given data only when the record has a voice clip.
        if(voice.equals("")){
            voice_bar.setVisibility(View.GONE);
        }else{
            voice_bar.setVisibility(View.VISIBLE);
            voice_bar.setData(voice);
        }
        // The uid stored on the bar below is what voice_listener's callbacks use to look records
        // up through setJsonByID.
        voice_bar.setListener(voice_listener);
        voice_bar.setContentDescription(""+pos);
        voice_bar.id = uid;

        // Both states are applied on every bind because holders are recycled: a bar reused from a
        // playing row is stopped unless this record's flag says it is playing.
        if(!play){
            voice_bar.stop();
        }
        if(play){
            voice_bar.start();
        }

        voice_bar.setOnClickListener(voice_click);
    }

    /**
     * Last bar the user tapped, kept so the fragment can stop it directly when stopping all
     * playback.
     */
    VoiceBar voiceBar;

    /**
     * Records the tapped bar before passing the tap on to it.
     */
    private View.OnClickListener voice_click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            VoiceBar voice = (VoiceBar)view;
            voiceBar = voice;
            voice.click();
        }
    };

    /**
     * Scans from the end and updates only the first match found there, which is the last record
     * with that uid; the value is stored as a string. The list is redrawn even when nothing
     * matched or a read failed.
     */
    public void setJsonByID(String id, String key, String value) {
        try {
            int size = array.size();
            for(int i=size-1;i>=0;i--){
                JSONObject obj = array.get(i);

                String id2 = obj.getString("uid");
                if(id2.equals(id)){
                    Log.e("--", "id:" + id2 + "-id2:" + id);
                    obj.put(key, value);
                    break;
                }
            }
        } catch (JSONException e) {
            MyToast.show(context, e.toString());
        }

        notifyDataSetChanged();
    }

    //播放设置
    public VoicePlayer.Listener voice_listener = new VoicePlayer.Listener() {
        @Override
        public void start(String id) {
            Log.e("----", "id:" + id);

            // An empty id is ignored, so no record is updated and the list is not redrawn.
            if(id.equals(""))return;

            // Marking the record lets the next convert call start that row's bar; for example, a
            // start for uid "42" sets that record's play to "true" and the redraw calls start() on
            // its bar.
            setJsonByID(id, "play", "true");
        }

        @Override
        public void stop(String id) {

            if(id.equals(""))return;

            setJsonByID(id, "play", "false");
        }
    };

    //停止所有语音
    public void StopAllVoice(){

        // A null list means nothing was loaded, so there is nothing to clear or redraw.
        if(array==null)return;

        try {
            for (int i = 0; i < array.size(); i++) {
                JSONObject obj = array.get(i);
                // Every record is marked stopped, so after the redraw each visible bar's bind
                // calls stop().
                obj.put("play", "false");
            }
        } catch (JSONException e) {
            MyToast.show(context, e.toString());
        }
        notifyDataSetChanged();
    }

    @Override
    public void Click(View view, int pos) {
        try {
            // Opens the tapped record's profile; context must be an Activity for the transition
            // call, and a record without "uid" makes the tap do nothing.
            String uid = array.get(pos).getString("uid");
            Intent intent = new Intent(context, UserActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("uid", uid);
            intent.putExtras(bundle);
            context.startActivity(intent);
            ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
        } catch (JSONException e) {

        }
    }

    @Override
    public void LongClick(View view, int pos) {

    }

    public View.OnClickListener user_click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Expects the tapped view's content description to hold the user id string, unlike the
            // voice bars, whose description holds the row position.
            String uid = (String) view.getContentDescription();

            Intent intent = new Intent(context, UserActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("uid", uid);
            intent.putExtras(bundle);
            context.startActivity(intent);
            ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
        }
    };

    public String music_url;
}
