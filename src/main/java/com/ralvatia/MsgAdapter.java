/*
 * Renders a chat conversation in which each row is a JSONObject from the inherited array and one
 * of twelve layouts is picked from the row's item_view_type. getView sends each row to a
 * per-layout builder. Every builder except the system one calls the shared helpers showPublic,
 * showFeed and showRefer in some combination, with view holders kept in the view tag. Per-row
 * state such as play, read, check, state, score and text2 lives in the JSON and is redrawn through
 * notifyDataSetChanged. Long-press menu actions and multi-select start background threads that
 * report back through messageHandler or mainHandler. check_mode redirects most taps into toggling
 * selection.
 */
package com.ralvatia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dialog.CommentDialog;
import com.dialog.MsgDialog;
import com.calnozo.Mqtt;
import com.list.MyAdapter;
import com.my.Pop;
import com.my.RoundImageView;
import com.bramerel.Pic;
import com.jalvinor.qingsu.FeedActivity;
import com.jalvinor.qingsu.PhotoViewActivity;
import com.jalvinor.qingsu.R;
import com.jalvinor.qingsu.TalkActivity;
import com.jalvinor.qingsu.UserActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Alert;
import tools.MyLog;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class MsgAdapter extends MyAdapter {
    /**
     * Also cast to Activity in the constructor, so the adapter must be built with an Activity
     * context or construction throws ClassCastException.
     */
    public Context context;

    /**
     * Assigned from outside; ReSend calls it directly, so it must be set before the resend menu
     * item can be chosen.
     */
    public MsgUtils msgUtils;
    /**
     * Assigned from outside; root_click closes it on any row tap outside check mode, so it must be
     * set before rows can be tapped.
     */
    public KeyBox keyBox;
    /**
     * One popup serves both the long-press menu and the multi-select bottom bar; the image, chat
     * and voice click handlers return early while it is visible.
     */
    MsgMenuView menuView;

    /**
     * Prefix for voice content that holds no "http", used in getViewVoice and ToText; for example
     * a content of "v1.wav" becomes domain_msg + "v1.wav".
     */
    public String domain_msg="";

    User user;
    /**
     * Id of the voice message the player last reported as started; StopPlay uses it to clear that
     * row's play flag.
     */
    String cur_id;
    Activity activity;

    /**
     * what codes sent to messageHandler by the background request threads; -1 is used separately
     * for a network error reply.
     */
    final static int DEL=1,BACK=2,REPORT=3,DOWNLOAD=4;
    /**
     * Layout type ids returned by getItemViewType; they must stay within 0..11 because
     * getViewTypeCount reports 12 and the list recycles views per type.
     */
    final static int text_in=0,text_out=1,voice_in=2,voice_out=3,image_out=4,image_in=5,gift_out=6,gift_in=7,chat_out=8,chat_in=9,sys=10,bill=11;

    public LayoutInflater inflater;

    /**
     * Set from outside; used by chat_click to start a call and by ReferShow to show a quoted
     * message.
     */
    public MsgActivity msgActivity;
    MsgListView listview;
    /**
     * Anchor for the multi-select bottom bar; CheckOpen and CheckClose both need it set first.
     */
    View input_div;

    /**
     * Filled in the constructor: max_width caps bubble width at screen width minus 120dp,
     * max_image is a third of the screen width, min_image is 60dp in pixels.
     */
    int yellow=0,grey=0,max_width=0,max_image,min_image;
    /**
     * Holds the reply of the most recent Report, Del or Back request; Back2 parses whatever was
     * stored here last.
     */
    String response="";
    /**
     * Multi-select mode; while true, taps toggle the row's check value instead of doing their
     * normal action, and long-press does nothing.
     */
    boolean check_mode=false;

    String myuid="";
    /**
     * Text size in sp for text bubbles and quote labels; kept in step with the text_size cookie by
     * RefreshSize.
     */
    float text_size=15;

    /**
     * Reads the current user's uid, colours and size limits once; the limits depend on the screen
     * width at construction time and are not recomputed later.
     */
    public MsgAdapter(Context mContext) {
        context = mContext;
        activity=(Activity)mContext;
        user=new User(context);
        myuid=user.getUID2();
        inflater = LayoutInflater.from(context);
        yellow=context.getResources().getColor(R.color.yellow);
        grey=context.getResources().getColor(R.color.grey);
        menuView=new MsgMenuView(context);
        max_width=DisplayUtils.getScreenWidthPixels(activity)-DisplayUtils.dp2px(context,120);
        max_image=DisplayUtils.getScreenWidthPixels(activity)/3;
        min_image=dip2px(60f);

        // Runs last so a stored text size different from the default 15 is applied before the
        // first draw.
        RefreshSize();

    }

    /**
     * Uses the text_size cookie when present, falling back to 15, and redraws only when the value
     * changed; a cookie of "18" turns 15 into 18 and redraws once, and a second call with the same
     * cookie does nothing. A cookie that is not a number makes Float.parseFloat throw.
     */
    public void RefreshSize(){
        float size=15;
        if(user.getCookie("text_size")!=null){size=Float.parseFloat(user.getCookie("text_size"));}
        if(text_size!=size){
            text_size=size;
            notifyDataSetChanged();
        }
    }

    /**
     * Builds an image row; content is a URL-encoded image address whose query carries ratio and
     * scale. The reads are in one try, so a missing content key skips the later reads and leaves
     * image_state and refer empty, which hides the progress overlay and the quote.
     */
    public View getViewImage(final int position, View convertView, ViewGroup parent, int res) {
        JSONObject data = null;
        String content = "";
        String image_state="";
        String refer="";
        try {
            data = array.get(position);
            content = data.getString("content");
            content= URLDecoder.decode(content, "UTF-8");
            image_state=data.has("image_state")?data.getString("image_state"):"";
            refer= data.getString("refer");
            refer=URLDecoder.decode(refer, "UTF-8");

        } catch (UnsupportedEncodingException | JSONException e) {
        }

        CacheImage cache=null;
        // View holder pattern: lookups run once per inflated view and are stored in its tag; a
        // recycled view always carries a CacheImage because getItemViewType keeps image layouts
        // apart from the others.
        if (convertView == null) {
            cache=new CacheImage();

            convertView = inflater.inflate(res, parent, false);
            cache.image=(ImageView) convertView.findViewById(R.id.image);
            cache.image_state=(ImageState) convertView.findViewById(R.id.image_state);
            cache.head = (RoundImageView) convertView.findViewById(R.id.head);
            cache.time = (TextView) convertView.findViewById(R.id.time);
            cache.state = (ImageView) convertView.findViewById(R.id.state);
            cache.check = (ImageView) convertView.findViewById(R.id.check);

            cache.feed=convertView.findViewById(R.id.c_feed);
            cache.feed_img=(ImageView)convertView.findViewById(R.id.c_feed_img);
            cache.feed_text=(TextView)convertView.findViewById(R.id.c_feed_text);
            cache.refer_div=convertView.findViewById(R.id.refer_div);
            cache.refer_nick=(TextView)convertView.findViewById(R.id.refer_nick);
            cache.refer_img=(ImageView)convertView.findViewById(R.id.refer_img);
            cache.refer_text=(TextView)convertView.findViewById(R.id.refer_text);

            convertView.setTag(cache);
        }else{
            cache=(CacheImage) convertView.getTag();
        }

        // Feed card, common header and quote are bound before the image itself, so a bad feed or
        // quote entry only affects its own part of the row.
        showFeed(cache,position);
        showPublic(convertView,cache,data,position);
        showRefer(cache,refer);

        showImage(cache.image,cache.image_state,content);

        // The adapter position is stored as the content description; image_click and
        // longClickListener parse it back with Integer.parseInt to find the row.
        cache.image.setContentDescription(position+"");
        cache.image.setOnLongClickListener(longClickListener);

        // image_state drives the overlay: "" or "ok" hides it and stops its animation, "loading"
        // shows the spinner with no text, and "loading-42" shows the spinner with the text "42%".
        if(image_state.equals("") || image_state.equals("ok")){
            cache.image_state.stop();
            cache.image_state.setVisibility(View.GONE);
        }else{
            if(image_state.indexOf("loading")!=-1){
                if(image_state.indexOf("-")==-1){
                    cache.image_state.setVisibility(View.VISIBLE);
                    cache.image_state.start();
                    cache.image_state.setText("");
                }else{
                    cache.image_state.setVisibility(View.VISIBLE);
                    cache.image_state.start();
                    String progress=image_state.replace("loading-","") + "%";
                    cache.image_state.setText(progress);
                }
            }
        }
        cache.image.setOnClickListener(image_click);

        return convertView;
    }

    /**
     * Sizes both the image and its overlay from the ratio and scale query values, then loads the
     * image with Glide; for example content "a_large.jpg?ratio=0.5&scale=0" gives url
     * "a_large.jpg", ratio 0.5 and scale 0.
     */
    public void showImage(final ImageView image,final ImageState image_state,String content){
        log(content);
        // The part before "?" is the image address; content without "?" leaves url empty.
        int len=content.indexOf("?");
        String url="";
        if(len!=-1){
            url=content.substring(0,len);
        }

        // Request returns "0" for a missing parameter, so an absent ratio sends the code down the
        // portrait branch below with a width of 0 that is raised to min_image.
        String ratio_s=Request(content,"ratio");
        String scale_s=Request(content,"scale");

        double ratio=Double.valueOf(ratio_s);
        float scale=Float.parseFloat(scale_s);

        int width=0;
        int height=0;
        // Wide image: width is max_image and height follows the ratio, with a floor of min_image.
        // With max_image 360 and ratio 1.5 the height is 240; with ratio 10 it would be 36 and is
        // raised to min_image.
        if(ratio>=1){
            width=max_image;
            double h=width/ratio;
            height=new Double(h).intValue();
            if(height<min_image){height=min_image;}
        }else{
            DecimalFormat df=new DecimalFormat("#.000");
            height=max_image;
            width=new Double(height*ratio).intValue();
            if(width<min_image){
                width=min_image;
            }
        }

        log("width:"+width+"-height:"+height+"-ratio:"+ratio);

        ViewGroup.LayoutParams lp=image.getLayoutParams();
        lp.width=width;
        lp.height=height;
        image.setLayoutParams(lp);

        // The overlay gets the same size so the progress display covers the image exactly.
        ViewGroup.LayoutParams lp2=image_state.getLayoutParams();
        lp2.width=width;
        lp2.height=height;
        image_state.setLayoutParams(lp2);


        // Scale 0 loads the "_mid" variant of the address with Glide's full disk caching; any
        // other scale loads the address as given with Glide's default caching.
        if(scale==0){
            String image_mid=url.replaceAll("_large","_mid");
            Glide.with(context)
                    .load(image_mid)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .dontAnimate()
                    .into(image);
        }else {
            Glide.with(context.getApplicationContext())
                    .load(url)
                    .dontAnimate()
                    .into(image);
        }
    }

    /**
     * Maps item_view_type to a layout id; "auto_in" and "auto_out" reuse the text layouts, and a
     * missing key or an unknown value falls back to text_out.
     */
    @Override
    public int getItemViewType(int position) {
        int type=text_out;
        try {
            JSONObject json=array.get(position);
            String item_view_type=json.getString("item_view_type");
            if(item_view_type.equals("text_in")){type=text_in;}
            if(item_view_type.equals("text_out")){type=text_out;}
            if(item_view_type.equals("voice_in")){type=voice_in;}
            if(item_view_type.equals("voice_out")){type=voice_out;}
            if(item_view_type.equals("image_out")){type=image_out;}
            if(item_view_type.equals("image_in")){type=image_in;}
            if(item_view_type.equals("gift_out")){type=gift_out;}
            if(item_view_type.equals("gift_in")){type=gift_in;}
            if(item_view_type.equals("chat_out")){type=chat_out;}
            if(item_view_type.equals("chat_in")){type=chat_in;}
            if(item_view_type.equals("auto_in")){type=text_in;}
            if(item_view_type.equals("auto_out")){type=text_out;}
            if(item_view_type.equals("sys")){type=sys;}
            if(item_view_type.equals("bill")){type=bill;}
        } catch (JSONException e) {
        }

        return type;
    }

    /**
     * System notices show only decoded content; showPublic is not called, so these rows get no
     * avatar, time, send state, check mark or click handlers.
     */
    public View getViewSys(final int position, View convertView, ViewGroup parent, int res) {
        String content="";
        try {
            JSONObject data = array.get(position);
            content=data.getString("content");
            content= URLDecoder.decode(content, "UTF-8");
        } catch (UnsupportedEncodingException | JSONException e) {
        }

        CacheText cache=null;
        if (convertView == null) {
            cache=new CacheText();

            convertView = inflater.inflate(res, parent, false);
            cache.content = (TextView) convertView.findViewById(R.id.content);
            convertView.setTag(cache);
        }else{
            cache=(CacheText) convertView.getTag();
        }
        cache.content.setText(SpanStringUtils.getEmotionContent(context, cache.content , content));

        return convertView;
    }

    /**
     * Call and session rows: content is "code,detail", for example "voice-ok,05:12" from role
     * "out" becomes the call label, "05:12" and the white call icon token, which
     * SpanStringUtils.getEmotionContent receives with the text.
     */
    public View getViewChat(final int position, View convertView, ViewGroup parent, int res) {
        JSONObject data = null;
        String content="",role="";

        try {
            data = array.get(position);
            content=data.getString("content");
            content= URLDecoder.decode(content, "UTF-8");
            role=data.getString("role");
        } catch (UnsupportedEncodingException | JSONException e) {
        }

        CacheText cache=null;

        if (convertView == null) {
            cache=new CacheText();
            convertView = inflater.inflate(res, parent, false);
            cache.content = (TextView) convertView.findViewById(R.id.content);
            cache.head = (RoundImageView) convertView.findViewById(R.id.head);
            cache.time = (TextView) convertView.findViewById(R.id.time);
            cache.state = (ImageView) convertView.findViewById(R.id.state);
            cache.check = (ImageView) convertView.findViewById(R.id.check);
            convertView.setTag(cache);
        }else{
            cache=(CacheText) convertView.getTag();
        }
        showPublic(convertView,cache,data,position);

        cache.content.setMaxWidth(max_width);
        // Codes that read c[1] need a comma in content; voice-called, msg-cancel and msg-refuse
        // set their own text and do not read it.
        String c[]=content.split(",");
        String icon="";
        String voice_txt="";
        String text="";

        // Both voice and voice2 variants of ok and less share one label; only the icon differs by
        // role.
        if(c[0].equals("voice-ok") || c[0].equals("voice2-ok") || c[0].equals("voice-less") || c[0].equals("voice2-less")){
            voice_txt="语音通话";
            text=c[1];
            icon=role.equals("out")?"[d_msgvoiceokwhite]":"[d_msgvoiceok]";
        }

        if(c[0].equals("voice-called")){
            voice_txt="语音通话";
            text="未接通";
            icon="[d_msgvoicecalled]";
        }

        if(c[0].equals("msg-start")){
            voice_txt="对话开始";
            text=c[1];
            icon="[d_msgstart]";
        }

        if(c[0].equals("msg-ok")){
            voice_txt="对话结束";
            text=c[1];
        }

        if(c[0].equals("msg-cancel")){
            voice_txt="对话取消";
            text="";
            icon="[d_msgerror]";
        }

        if(c[0].equals("msg-refuse")){
            voice_txt="对话拒绝";
            text="";
            icon="[d_msgerror]";
        }

        // Unknown codes leave all three parts empty, so the row shows just the two separating
        // spaces.
        String msg=voice_txt+" "+text+" "+icon;

        cache.content.setText(SpanStringUtils.getEmotionContent(context,  cache.content , msg));
        cache.content.setContentDescription(position+"");
        cache.content.setOnLongClickListener(longClickListener);
        // chat_click starts a new call when the shown text contains the voice call label.
        cache.content.setOnClickListener(chat_click);

        return convertView;
    }

    /**
     * Bill rows carry a title, a content body and an optional rating button whose label comes from
     * btn_comment; score is optional and its presence disables the button.
     */
    public View getViewBill(final int position, View convertView, ViewGroup parent, int res) {

        JSONObject data = null;
        String title="",content="",btn_comment="",score="";

        try {
            data = array.get(position);
            title = data.getString("title");
            content=data.getString("content");
            content= URLDecoder.decode(content, "UTF-8");
            btn_comment=data.getString("btn_comment");
            if(data.has("score")){score=data.getString("score");}
        } catch (UnsupportedEncodingException | JSONException e) {
        }

        CacheBill cache=null;

        if (convertView == null) {
            cache=new CacheBill();
            convertView = inflater.inflate(res, parent, false);
            cache.title = (TextView) convertView.findViewById(R.id.title);
            cache.content = (TextView) convertView.findViewById(R.id.content);
            cache.head = (RoundImageView) convertView.findViewById(R.id.head);
            cache.time = (TextView) convertView.findViewById(R.id.time);
            cache.state = (ImageView) convertView.findViewById(R.id.state);
            cache.check = (ImageView) convertView.findViewById(R.id.check);
            cache.btn_comment=(Button) convertView.findViewById(R.id.btn_comment);
            convertView.setTag(cache);
        }else{
            cache=(CacheBill) convertView.getTag();
        }

        showPublic(convertView,cache,data,position);

        cache.title.setText(title);

        content=clearTag(content);
        cache.content.setText(SpanStringUtils.getContent(context, cache.content, content));
        cache.content.setMovementMethod(LinkMovementMethod.getInstance());
        cache.content.setContentDescription(position+"");
        cache.content.setOnLongClickListener(longClickListener);
        cache.content.setOnClickListener(text_click);

        // The position is stored as the tag because comment_click reads it with view.getTag()
        // rather than the content description.
        cache.btn_comment.setTag(position);
        cache.btn_comment.setOnClickListener(comment_click);
        // An empty label hides the button; after a rating, comment_click stores for example the
        // rated label with score "4" and score "4", so the next redraw shows that label disabled.
        if(btn_comment.equals("")){
            cache.btn_comment.setVisibility(View.GONE);
        }else{
            cache.btn_comment.setVisibility(View.VISIBLE);
            cache.btn_comment.setText(btn_comment);
            if(score.equals("")){
                cache.btn_comment.setEnabled(true);
            }else{
                cache.btn_comment.setEnabled(false);
            }
        }

        return convertView;
    }

    /**
     * Gift content is URL-encoded JSON with file, name, msg and price; price "10" becomes the
     * value label with 10, and name gets a sent or received prefix from role. A missing key leaves
     * it and the keys read after it empty.
     */
    public View getViewGift(final int position, View convertView, ViewGroup parent, int res) {
        JSONObject data = null;
        String content = "",role = "";
        String file="",price="",name="",msg="";
        try {
            data = array.get(position);
            role=data.getString("role");
            content=data.getString("content");
            content= URLDecoder.decode(content, "UTF-8");

            JSONObject json=new JSONObject(content);
            file=json.getString("file");
            name=json.getString("name");
            msg=json.getString("msg");
            price=json.getString("price");
            price="价值"+price+"元";
            name=role.equals("out")?"送出"+name:"送你"+name;

        } catch (UnsupportedEncodingException | JSONException e) {
        }

        CacheGift cache=null;
        if (convertView == null) {
            cache=new CacheGift();
            convertView = inflater.inflate(res, parent, false);
            cache.gift=(GiftView) convertView.findViewById(R.id.gift);
            cache.head = (RoundImageView) convertView.findViewById(R.id.head);
            cache.time = (TextView) convertView.findViewById(R.id.time);
            cache.state = (ImageView) convertView.findViewById(R.id.state);
            cache.check = (ImageView) convertView.findViewById(R.id.check);
            convertView.setTag(cache);

            cache.feed=convertView.findViewById(R.id.c_feed);
            cache.feed_img=(ImageView)convertView.findViewById(R.id.c_feed_img);
            cache.feed_text=(TextView)convertView.findViewById(R.id.c_feed_text);

        }else{
            cache=(CacheGift) convertView.getTag();
        }

        showFeed(cache,position);
        showPublic(convertView,cache,data,position);

        cache.gift.setMaxWidth(max_width);
        cache.gift.setData(file,name,msg,price);
        cache.gift.setContentDescription(position+"");

        cache.gift.setOnLongClickListener(longClickListener);
        // Tapping a gift only matters in check mode, where text_click toggles selection.
        cache.gift.setOnClickListener(text_click);

        return convertView;
    }

    /**
     * Plain and auto text rows. IllegalArgumentException is caught here because URLDecoder throws
     * it for a malformed percent sequence; a missing refer leaves the quote hidden.
     */
    public View getViewText(int position, View convertView, ViewGroup parent, int res) {
            JSONObject data = null;

            String content = "";
            String refer="";

            try {
                data = array.get(position);
                content = data.getString("content");
                content = URLDecoder.decode(content, "UTF-8");
                refer= data.getString("refer");
                refer=URLDecoder.decode(refer, "UTF-8");
                MyLog.show("refer:"+refer);
            } catch (UnsupportedEncodingException e) {
            } catch (JSONException e) {
                MyLog.show("error:"+e.toString());
            } catch (IllegalArgumentException e) {
            }

            CacheText cache = null;
            if (convertView == null) {
                cache = new CacheText();
                convertView = inflater.inflate(res, parent, false);
                cache.content = (TextView) convertView.findViewById(R.id.content);
                cache.head = (RoundImageView) convertView.findViewById(R.id.head);
                cache.time = (TextView) convertView.findViewById(R.id.time);
                cache.state = (ImageView) convertView.findViewById(R.id.state);
                cache.check = (ImageView) convertView.findViewById(R.id.check);

                cache.feed=convertView.findViewById(R.id.c_feed);
                cache.feed_img=(ImageView)convertView.findViewById(R.id.c_feed_img);
                cache.feed_text=(TextView)convertView.findViewById(R.id.c_feed_text);

                cache.refer_div=convertView.findViewById(R.id.refer_div);
                cache.refer_nick=(TextView)convertView.findViewById(R.id.refer_nick);
                cache.refer_img=(ImageView)convertView.findViewById(R.id.refer_img);
                cache.refer_text=(TextView)convertView.findViewById(R.id.refer_text);

                convertView.setTag(cache);
            } else {
                cache = (CacheText) convertView.getTag();
            }

            showFeed(cache,position);
            showRefer(cache,refer);
            showPublic(convertView, cache, data, position);

            cache.content.setMaxWidth(max_width);
            // Embedded voice and image tokens are removed before the text is turned into spans, so
            // they never show as raw text.
            content=clearTag(content);
            cache.content.setText(SpanStringUtils.getContent(context, cache.content, content));
            // LinkMovementMethod makes links inside the spans clickable while the row's own click
            // still goes to text_click.
            cache.content.setMovementMethod(LinkMovementMethod.getInstance());
            cache.content.setContentDescription(position+"");
            cache.content.setOnLongClickListener(longClickListener);
            cache.content.setOnClickListener(text_click);

            // Applied on every bind, so a change made by RefreshSize reaches recycled views.
            setTextSize(cache.content);

            return convertView;
    }

    /**
     * Sets the size in sp, which is TextView's default unit for setTextSize(float).
     */
    public void setTextSize(TextView content){
        content.setTextSize(text_size);
    }

    /**
     * Removes tokens such as "[voice:a.wav]" or "[IMG:b.png]" in any letter case; "hi[img:b.png]!"
     * becomes "hi!". A token whose body holds another square bracket is left alone.
     */
    public String clearTag(String content){
        Pattern p = Pattern.compile("\\[(voice|img):[^\\[\\]]+\\]", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(content);
        content=m.replaceAll("");
        return content;
    }

    /**
     * Voice rows: content is the audio address, play says whether it is playing now, and text2 is
     * an optional transcription shown under the bar.
     */
    public View getViewVoice(final int position, View convertView, ViewGroup parent, int res) {
        JSONObject data = null;
        String content = "",id="",refer="";
        boolean play=false;
        String text2="";

        try {
            data = array.get(position);
            id=data.getString("id");
            content=data.getString("content");
            content= URLDecoder.decode(content, "UTF-8");
            refer=data.getString("refer");
            refer=URLDecoder.decode(refer, "UTF-8");
            if(data.has("play")){play=data.getBoolean("play");}
            if(data.has("text2")){text2=data.getString("text2");}

        } catch (UnsupportedEncodingException | JSONException e) {
        }

        CacheVoice cache=null;
        if (convertView == null) {
            cache=new CacheVoice();
            convertView = inflater.inflate(res, parent, false);
            cache.voice_bar=(VoiceBar) convertView.findViewById(R.id.voice_bar);
            cache.head = (RoundImageView) convertView.findViewById(R.id.head);
            cache.time = (TextView) convertView.findViewById(R.id.time);
            cache.state = (ImageView) convertView.findViewById(R.id.state);
            cache.check = (ImageView) convertView.findViewById(R.id.check);
            cache.text2=(TextView) convertView.findViewById(R.id.text2);

            cache.feed=convertView.findViewById(R.id.c_feed);
            cache.feed_img=(ImageView)convertView.findViewById(R.id.c_feed_img);
            cache.feed_text=(TextView)convertView.findViewById(R.id.c_feed_text);

            cache.refer_div=convertView.findViewById(R.id.refer_div);
            cache.refer_nick=(TextView)convertView.findViewById(R.id.refer_nick);
            cache.refer_img=(ImageView)convertView.findViewById(R.id.refer_img);
            cache.refer_text=(TextView)convertView.findViewById(R.id.refer_text);

            convertView.setTag(cache);
        }else{
            cache=(CacheVoice) convertView.getTag();
        }

        showFeed(cache,position);
        showPublic(convertView,cache,data,position);
        showRefer(cache,refer);

        cache.voice_bar.setListener(voice_listener);
        // Relative addresses get domain_msg in front, the same rule ToText uses before
        // downloading.
        if(content.indexOf("http")==-1){content=domain_msg+content;}
        cache.voice_bar.setData(content);
        cache.voice_bar.setMaxWidth(max_width);
        cache.voice_bar.setContentDescription(position+"");
        cache.voice_bar.id=id;

        cache.voice_bar.setOnLongClickListener(longClickListener);
        // The transcription shares the long-press handler; longClickListener sees a TextView and
        // offers only copy for it.
        cache.text2.setOnLongClickListener(longClickListener);
        cache.text2.setContentDescription(position+"");

        // Playback state is reapplied on every bind because a recycled bar may still be animating
        // for another row.
        if(!play){cache.voice_bar.stop();}
        if(play){cache.voice_bar.start();}
        cache.voice_bar.setOnClickListener(voice_click);

        if(text2.equals("")){
            cache.text2.setVisibility(View.GONE) ;
        }else{
            cache.text2.setVisibility(View.VISIBLE) ;
            cache.text2.setText(text2);
            cache.text2.setMaxWidth(max_width);
        }

        return convertView;
    }


    /**
     * Clears the play flag on cur_id before stopping the player, so the row stops animating even
     * if the player reports no stop.
     */
    public void StopPlay(){
        setJsonByID(cur_id,"play","false");
        VoicePlayer.getInstance(context).stop();
    }

    /**
     * While the player is playing, posts a listening event through EventBus and schedules itself
     * again after 2 seconds; removing pending callbacks first keeps at most one scheduled run, and
     * the chain ends once playing is false.
     */
    public void showListening(){
        if(VoicePlayer.getInstance(context).playing){
            String content="";
            content="{'type':'listening',";
            content+="'act':'listening'";
            content+="}";
            EventBus.getDefault().post(content);

            listeningHandler.removeCallbacks(listeningTask);
            listeningHandler.postDelayed(listeningTask,2000);
        }
    }

    /**
     * Shows the row's optional feed card; reading id first makes a feed without id throw into the
     * catch before any view change, leaving the card as the recycled view had it.
     */
    public void showFeed(Cache cache,int position){

            JSONObject data=array.get(position);

            try{
                if(data.has("feed")){
                    data=data.getJSONObject("feed");
                    data.getString("id");
                    String img=data.getString("img");
                    String type=data.getString("type");
                    cache.feed.setVisibility(View.VISIBLE);
                    cache.feed_text.setText(data.getString("text"));
                    // A talk feed ignores img and shows the home_ask drawable in the image slot
                    // instead of a downloaded picture.
                    if(img.equals("") || type.equals("talk")){
                        cache.feed_img.setVisibility(View.GONE);
                    }else{
                        cache.feed_img.setVisibility(View.VISIBLE);
                        Glide.with(context.getApplicationContext())
                                .load(img)
                                .dontAnimate()
                                .into(cache.feed_img);
                    }

                    if(type.equals("talk")){
                        cache.feed_img.setVisibility(View.VISIBLE);
                        cache.feed_img.setImageResource(R.drawable.home_ask);
                    }

                }else{
                    cache.feed.setVisibility(View.GONE);
                }
                // With no feed, the tag is the row JSON itself, but the card is hidden then, so
                // feed_click cannot be triggered on it.
                cache.feed.setTag(data);
                cache.feed.setOnClickListener(feed_click);
            } catch (JSONException e) {
                MyLog.show(e.toString());
            }
    }

    /**
     * refer is JSON with type, nick, content and id; image shows a thumbnail, text shows the
     * quoted text, and voice shows a voice icon with the length, so "a.wav?12" is shown as 12
     * followed by two single quotes.
     */
    public void showRefer(Cache cache,String refer){
        MyLog.show("refer:"+refer);
        if(refer.equals("")){
            cache.refer_div.setVisibility(View.GONE);
        }else{
            cache.refer_div.setVisibility(View.VISIBLE );
            try {
                JSONObject json=new JSONObject(refer);
                String type=json.getString("type");
                String nick=json.getString("nick");
                String content=json.getString("content");
                String id=json.getString("id");
                cache.refer_nick.setText(nick+":");

                if(type.equals("image")){
                    cache.refer_img.setVisibility(View.VISIBLE );
                    cache.refer_text.setVisibility(View.GONE );
                    // Every "large" in the address becomes "small" so the quote loads the smaller
                    // stored copy.
                    content=content.replaceAll("large","small");
                    Glide.with(context.getApplicationContext())
                            .load(content)
                            .dontAnimate()
                            .into(cache.refer_img);
                }

                if(type.equals("text")){
                    cache.refer_img.setVisibility(View.GONE );
                    cache.refer_text.setVisibility(View.VISIBLE );

                    cache.refer_text.setText(SpanStringUtils.getEmotionContent(context, cache.refer_text , content));

                }

                if(type.equals("voice")){
                    cache.refer_img.setVisibility(View.VISIBLE );
                    cache.refer_text.setVisibility(View.VISIBLE );
                    int len=content.indexOf("?");
                    String time="0";
                    if(len!=-1){
                        // No "?" in a voice quote leaves the length at "0".
                        time=content.substring(len+1);
                    }
                    cache.refer_img.setImageResource(R.drawable.msg_refer_voice);
                    cache.refer_text.setText(time+"''");
                }

                // refer_click reads this id from the tag to scroll to the quoted message.
                cache.refer_div.setTag(id);
                cache.refer_div.setOnClickListener(refer_click);
                setTextSize(cache.refer_nick);
                setTextSize(cache.refer_text);

                // The icon grows with the text size: at density 3, dip2px(16) is 48, and with
                // text_size 15 the size is 48*15/12 = 60 pixels; multiplying before dividing keeps
                // the integer result from losing the fraction early.
                LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams)cache.refer_img.getLayoutParams();
                int size=dip2px(16);
                lp.width=size*(int)text_size/12;
                lp.height=size*(int)text_size/12;
                cache.refer_img.setLayoutParams(lp);

            }catch (JSONException e){
                MyLog.show("error："+e.toString());
            }
        }

    }

    /**
     * Binds avatar, time, send state and check mark shared by most layouts. The keys are read in
     * order in one try, so a missing key leaves it and every later key empty; for example a
     * missing state also leaves check, read, role and type empty.
     */
    public void showPublic(View convertView,Cache cache,JSONObject data,int position){
        String i="",uid="",uid2="",msg_id="",head="",time="",state="",check="",read="",role="",type="";

        try {
            i=data.getString("i");
            uid= data.getString("uid");
            uid2= data.getString("uid2");
            msg_id= data.getString("id");
            head = data.getString("head");

            time= data.getString("time");
            data.getString("time2");
            state=data.getString("state");
            check=data.getString("check");

            // Outside check mode every check mark is forced hidden; inside it, a hidden mark is
            // shown unticked, so rows added after CheckOpen still get a check box.
            if(check_mode && check.equals("hide")){check="show";}
            if(!check_mode){check="hide";}

            read=data.getString("read");
            role=data.getString("role");
            type=data.getString("type");

        } catch (JSONException e) {
            MyLog.show("myhead9:"+e.toString());
        }

        Glide.with(context.getApplicationContext())
                .load(head)
                .placeholder(R.drawable.empty_circle)
                .into(cache.head);

        if(time.equals("")){
            cache.time.setVisibility(View.GONE);
        }else{
            cache.time.setVisibility(View.VISIBLE);
            cache.time.setText(time);
        }

        // Sent rows clear the spinner, then show the unread mark for outgoing messages the peer
        // has not read and for incoming voice not yet played.
        if(state.equals("ok")){
            cache.state.setVisibility(View.INVISIBLE);
            cache.state.clearAnimation();

            if(read.equals("no") && role.equals("out")){
                cache.state.setVisibility(View.VISIBLE);
                cache.state.setImageResource(R.drawable.msg_unread);
            }

            if(read.equals("no") && role.equals("in") && type.equals("voice")){
                cache.state.setVisibility(View.VISIBLE);
                cache.state.setImageResource(R.drawable.msg_unread);
            }
        }

        // Sending rows show a rotating list_load image; the linear interpolator keeps the spin at
        // a steady speed.
        if(state.equals("loading")){
            cache.state.setVisibility(View.VISIBLE);
            cache.state.setImageResource(R.drawable.list_load);
            Animation animation= AnimationUtils.loadAnimation(context,R.anim.round_loading);
            animation.setInterpolator(new LinearInterpolator());
            cache.state.startAnimation(animation);
            animation.startNow();
        }

        // A limit state shows the send-limit image; ReSend refuses rows in this state.
        if(state.equals("limit")){
            cache.state.setVisibility(View.VISIBLE);
            cache.state.clearAnimation();
            cache.state.setImageResource(R.drawable.msg_send_limit);
        }

        if(check.equals("hide")){
            cache.check.setVisibility(View.GONE);
            cache.check.setImageResource(R.drawable.msg_check_false);
        }
        if(check.equals("show")){
            cache.check.setVisibility(View.VISIBLE);
            cache.check.setImageResource(R.drawable.msg_check_false);
        }
        if(check.equals("true")){
            cache.check.setVisibility(View.VISIBLE);
            cache.check.setImageResource(R.drawable.msg_check_true);
        }
        if(check.equals("false")){
            cache.check.setVisibility(View.VISIBLE);
            cache.check.setImageResource(R.drawable.msg_check_false);
        }

        cache.head.setContentDescription(position+"");
        cache.head.setOnClickListener(user_click);

        convertView.setContentDescription(position+"");
        convertView.setOnClickListener(root_click);

        // Clears any background a recycled view may carry.
        convertView.setBackgroundColor(0);

        //未读变已读
        if(read.equals("no") && role.equals("in") && ! type.equals("voice")){
            // Incoming non-voice messages count as read once displayed; writing "yes" into the row
            // first means later binds do not queue the same read report again. Incoming voice is
            // marked read in voice_click or Download instead.
            try{data.put("read","yes");}catch(JSONException e){}
            MsgRead.getInstance(context).add(uid, uid2, i, msg_id, "");
            MyLog.show("myread:"+i+"-"+read);
        }

        MyLog.show("myhead3:"+head);
    }

    /**
     * Opens the rating dialog for a bill row using the id, uid, uid2 and callid keys; id is a
     * field of the listener so the success callback can use it, and success writes the new label
     * and score through setJsonByID.
     */
    public View.OnClickListener comment_click=new View.OnClickListener() {
        String id="";
        @Override
        public void onClick(View view) {
            int position=(int)view.getTag();
            JSONObject data=array.get(position);
            String uid="";
            String uid2="",callid="";
            try {
                id = data.getString("id");
                uid=data.getString("uid");
                uid2=data.getString("uid2");
                callid=data.getString("callid");
            } catch (JSONException e) {

            }

            CommentDialog dialog=new CommentDialog(context);
            dialog.SetListener(new CommentDialog.CommentDialogListener() {
                @Override
                public void success(String score, String remark) {
                    setJsonByID(id,"btn_comment","已评价 "+score);
                    setJsonByID(id,"score",score);
                }
            });
            dialog.setData("chat",uid,uid2,callid);
            dialog.show();
        }
    };

    //点击图片显示大图
    private View.OnClickListener image_click = new View.OnClickListener() {
        // Opens the photo viewer with every image row in the list, starting at the tapped one.
        @Override
        public void onClick(View view) {
            // In check mode the tap toggles selection; the viewer opens only while menuView is not
            // visible.
            if(check_mode){Check(view);}
            if(menuView.isVisible()){ return;}

            String position_s=view.getContentDescription().toString();
            int position=Integer.parseInt(position_s);
            List<Pic> pics=new ArrayList<>();
            int cur=0;
            try {
                // Collects all image rows in list order and finds the tapped one among them; with
                // rows text, image, text, image and a tap on position 3, pics has two entries and
                // cur is 1.
                for(int i=0;i<array.size();i++){
                    JSONObject data = array.get(i);
                    String type=data.getString("type");
                    String content = data.getString("content");
                    content= URLDecoder.decode(content, "UTF-8");
                    if(type.equals("image")){
                        int len=content.indexOf("?");
                        if(len!=-1){
                            content=content.substring(0,len);
                        }
                        log(content);
                        Pic pic=new Pic(content);
                        pics.add(pic);

                        if(i==position){
                            cur=pics.size()-1;
                        }
                    }
                }
            } catch (JSONException e) {
            } catch (UnsupportedEncodingException e) {
            }

            Intent intent=new Intent(context, PhotoViewActivity.class);
            Bundle bundle=new Bundle();
            bundle.putSerializable("pics", (Serializable)pics);
            bundle.putString("cur",cur+"");
            intent.putExtras(bundle);
            context.startActivity(intent);

            ((Activity)context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
        }
    };

    private View.OnClickListener chat_click = new View.OnClickListener() {
        // A tap on a call row whose text contains the voice label starts a new call through
        // msgActivity.
        @Override
        public void onClick(View view) {
            if(check_mode){Check(view);}
            if(menuView.isVisible()){ return;}
            String text=((TextView)view).getText().toString();
            if(text.indexOf("语音")!=-1 || text.indexOf("voice")!=-1){
                msgActivity.MenuCall();
            }
        }
    };


    private View.OnClickListener voice_click = new View.OnClickListener() {
        // Plays or stops the tapped bar; for incoming messages it also records the read, marks the
        // row read and starts the repeating listening events.
        @Override
        public void onClick(View view) {
            if(check_mode){Check(view);}
            if(menuView.isVisible()){ return;}
            VoiceBar voice_bar=(VoiceBar) view;
            voice_bar.click();

            String position=view.getContentDescription().toString();
            try {
                JSONObject data=array.get(Integer.parseInt(position));
                String msg_id=data.getString("id");
                String uid=data.getString("uid");
                String uid2=data.getString("uid2");
                String role=data.getString("role");
                String i=data.getString("i");
                if(role.equals("in")){
                    MsgRead.getInstance(context).add(uid, uid2,  i, msg_id, "");
                    setJsonByID(msg_id,"read","yes");
                    showListening();
                }
            } catch (JSONException e) {

            }

        }
    };

    //语音播放状态
    public VoicePlayer.Listener voice_listener=new VoicePlayer.Listener() {
        // Player callbacks keep each row's play flag in step with playback; an empty id is
        // ignored, and start also remembers the id for StopPlay.
        @Override
        public void start(String id) {
            if(id.equals("")){return;}
            setJsonByID(id,"play","true");
            cur_id=id;
        }

        @Override
        public void stop(String id) {
            if(id.equals("")){return;}
            setJsonByID(id,"play","false");
        }
    };

    /**
     * Returns a query parameter's value or "0"; "a.jpg?ratio=1.5&scale=0" with name "ratio" gives
     * "1.5". Text without "?" is parsed whole as a query, and the first matching name wins.
     */
    public  String Request(String url,String name) {
        int a = url.indexOf("?");
        if(a!=-1){
            url=url.substring(a+1);
        }
        String[] arr = url.split("&");
        for (int i=0;i<arr.length;i++) {
            String[] str = arr[i].split("=");
            if (str[0].equals(name)) {
                return str[1];
            }
        }
        return "0";
    }

    /**
     * Created with the looper of the thread that builds the adapter; carries the 2-second
     * listening repeat.
     */
    Handler listeningHandler=new Handler();
    Runnable listeningTask=new Runnable() {
        @Override
        public void run() {
            showListening();
        }
    };

    //引用
    View.OnClickListener refer_click=new View.OnClickListener() {
        // Scrolls the list to the quoted message whose id showRefer stored in the tag.
        @Override
        public void onClick(View view) {
            String id=view.getTag().toString();
            listview.showSelect(id);
        }
    };

    View.OnClickListener feed_click=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Opens the feed screen for type feed, or the talk screen with talk_id and answer_id
            // for type talk; answer_id is optional and sent as "" when absent, and other types do
            // nothing.
            JSONObject json=(JSONObject) view.getTag();
            String type="";
            String id="",sid="";
            try {
                type=json.getString("type");
                id=json.getString("id");
                if(json.has("answer_id")){sid=json.getString("answer_id");}
            } catch (JSONException e) {
            }

            if(type.equals("feed")){
                Intent intent=new Intent(context, FeedActivity.class);
                Bundle bundle=new Bundle();
                bundle.putString("id",id);
                intent.putExtras(bundle);
                context.startActivity(intent);

                ((Activity)context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
            }

            if(type.equals("talk")){
                Intent intent=new Intent(context, TalkActivity.class);
                Bundle bundle=new Bundle();
                bundle.putString("talk_id",id);
                bundle.putString("answer_id", sid);
                intent.putExtras(bundle);
                context.startActivity(intent);

                ((Activity)context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
            }

        }
    };

    //长按菜单事件
    public  View.OnLongClickListener longClickListener =new View.OnLongClickListener() {
        // Shows the context menu for a row. Items are "icon,label" pairs joined by "|", and
        // menuClick matches the label read from the tapped item's content description. It returns
        // false even after showing the menu.
        @Override
        public boolean onLongClick(View view) {
            // Long-press is disabled in check mode so the multi-select bar stays the only menu.
            if(check_mode ){return false;}

            String position_s=view.getContentDescription().toString();
            final int position=Integer.parseInt(position_s);

            JSONObject data=null;
            String role="",type="";
            try {
                data=array.get(position);
                role=data.getString("role");
                type=data.getString("type");
            } catch (JSONException e) {
            }

            //点击Menu菜单事件
            View.OnClickListener menuClick = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The menu closes before the action runs, so actions that show their own
                    // dialog or bottom bar start with it dismissed.
                    String selected=view.getContentDescription().toString();
                    menuView.close();

                    if( selected.equals("举报") ){Report(position);}
                    if( selected.equals("删除") ){Del(position);}
                    if( selected.equals("复制") ){Copy(position);}
                    if( selected.equals("撤回") ){Back(position);}
                    if( selected.equals("多选") ){CheckOpen();}
                    if( selected.equals("重发") ){ReSend(position);}
                    if( selected.equals("转文字") ){ToText(position);}
                    if( selected.equals("引用") ){ReferShow(position);}
                }
            };

            String menu="";
            menuView.setView(listview,view);

            String item_send="msg_menu_del,删除"+"|"+"msg_menu_resend,重发"+"|"+"msg_menu_back,撤回"+"|"+"msg_menu_check,多选";
            String item_send_gift="msg_menu_del,删除"+"|"+"msg_menu_check,多选";
            String item_receiver="msg_menu_del,删除"+"|"+"msg_menu_report,举报"+"|"+"msg_menu_check,多选";

            // The base list is chosen by type, then replaced for incoming messages: an outgoing
            // gift gets delete and multi-select, other outgoing rows add resend and recall, and
            // incoming rows get delete, report and multi-select.
            String item_gift=item_send_gift;
            if(!type.equals("gift")){item_gift=item_send;}
            if(role.equals("in")){item_gift=item_receiver;}

            // Text rows add copy at the front and quote at the end; an outgoing text becomes copy,
            // delete, resend, recall, multi-select, quote.
            if( type.equals("text") || type.equals("auto") ){
                item_gift="msg_menu_copy,复制|"+item_gift+"|"+"msg_menu_refer,引用";
            }
            // Call, bill and transcription cases replace the list outright, so role and type
            // choices made above do not apply to them.
            if( type.equals("chat") ){
                item_gift="msg_menu_del,删除"+"|"+"msg_menu_check,多选";
            }

            if( type.equals("voice") ){
                item_gift=item_gift+"|"+"msg_menu_text,转文字"+"|"+"msg_menu_refer,引用";
            }

            // A long press on the transcription TextView of a voice row offers only copy, which
            // Copy serves from text2.
            if( type.equals("voice") && view.getClass().toString().indexOf("TextView")!=-1 ){
                item_gift="msg_menu_copy,复制";
            }

            if( type.equals("bill") ){
                item_gift="msg_menu_del,删除"+"|"+"msg_menu_check,多选";
            }

            if( type.equals("image") ){
                item_gift=item_gift+"|"+"msg_menu_refer,引用";
            }

            menu=item_gift;

            menuView.show(menu,menuClick);

            return false;
        }
    };


    //Main Thread
    Handler mainHandler=new Handler(Looper.getMainLooper());

    //点击头像
    private View.OnClickListener user_click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String position_s=view.getContentDescription().toString();
            int position=Integer.parseInt(position_s);

            if(check_mode){Check(view);return;}

            String uid=null;
            // A row without sender sends a null uid to the profile screen.
            try {uid=array.get(position).getString("sender");} catch (Exception e1) {}

            Intent intent= new Intent(context, UserActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("uid",uid);
            intent.putExtras(bundle);
            context.startActivity(intent);

            ((Activity)context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
        }
    };

    //点击空白区域关闭键盘
    public View.OnClickListener root_click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(check_mode){
                Check(view);
            }else {
                keyBox.Close();
            }
        }
    };

    public View.OnClickListener text_click = new View.OnClickListener() {
        // Text, bill and gift taps only act in check mode; Check returns at once otherwise, so
        // link taps are left to LinkMovementMethod.
        @Override
        public void onClick(View view) {
            Check(view);
        }
    };

    /**
     * Holder fields shared by every layout; showPublic, showFeed and showRefer take this base type
     * so one routine serves all subclasses.
     */
    public class Cache{
        public TextView nick,time;
        public ImageView check,state,head;

        public View refer_div;
        public TextView refer_nick,refer_text;
        public ImageView refer_img;

        public View feed;
        public ImageView feed_img;
        public TextView feed_text;
    }
    public class CacheImage extends Cache{
        public ImageView image;
        public ImageState image_state;
    }
    public class CacheText extends Cache{
        public TextView content;
    }
    public class CacheVoice extends Cache{
        public VoiceBar voice_bar;
        public TextView text2;
    }
    public class CacheGift extends Cache{
        public GiftView gift;
    }

    public class CacheBill extends Cache{
        public TextView title,content;
        public Button btn_comment;
    }

    /**
     * Peer id set by Back from the row and read inside its request thread to build the URL.
     */
    String uid2="";

    /**
     * Created with the looper of the thread that builds the adapter. DEL in check mode calls
     * DelMore again, so a multi-delete removes one checked row per server reply until none
     * remains.
     */
    Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1:
                    Pop.close();
                    user.NetError();
                    break;
                case DEL:
                    if(check_mode){DelMore();}
                    break;

                case BACK:
                    Back2();
                    break;

                case REPORT:Alert.show(context,"举报成功");break;
                case DOWNLOAD:Download();break;
            };
        };
    };

    /**
     * Must be called before long-press, quote taps or multi-select, which all call into the list
     * view.
     */
    public void setListView(MsgListView listview){
        this.listview=listview;
    }

    public void log(String msg){
        Log.e("--","msg-"+msg);
    }

    /**
     * Searches from the newest row backwards and updates only the first row with that id. The
     * redraw is posted to the main looper, so this may be called from background threads such as
     * the recognition listener.
     */
    public void setJsonByID(String id,String key,String value){
        try {
            JSONObject data=null;
            for(int i=array.size()-1;i>=0;i--){
                data=array.get(i);
                if(data.getString("id").equals(id)){
                    data.put(key,value);
                    break;
                }
            }
        } catch (JSONException e) {
            MyToast.show(context,e.toString());
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Sends the message to the report endpoint on a new thread; uid and uid2 are swapped in the
     * form, and content is sent as "id:<id>-" followed by the decoded text.
     */
    public void Report(int position){
        new Thread() {
            @Override
            public void run() {
                try{
                JSONObject data=array.get(position);
                String uid2=data.getString("uid2");
                String uid=data.getString("uid");
                String id=data.getString("id");
                String content=data.getString("content");
                    content="id:"+id+"-"+URLDecoder.decode(content, "UTF-8");
                Map<String,String> map=new HashMap<>();
                map.put("uid",uid2);
                map.put("uid2",uid);
                map.put("content",content);
                map.put("id",id);
                String server_url=context.getString(R.string.server)+"msg/report.jsp";
                response=myURL.post(server_url,map);
                // An "error" reply closes the popup and shows the network error; any other reply
                // shows the report confirmation.
                if(response.equals("error")){ messageHandler.sendEmptyMessage(-1); }else{ messageHandler.sendEmptyMessage(REPORT); }
                } catch (JSONException | UnsupportedEncodingException e ) { }
            }
        }.start();
    }

    //多选
    public void CheckOpen(){
        // Enters multi-select: every row gets check "show", then after 100 ms the bottom bar is
        // shown above input_div with delete, select all and cancel.
        check_mode=true;
        for(int i=0;i<array.size();i++){
            listview.setJson(i,"check","show");
        }
        notifyDataSetChanged();

        View.OnClickListener ck = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String selected=view.getContentDescription().toString();
                //关闭
                if(selected.equals("取消")) {
                    menuView.close();
                    input_div.setVisibility(View.VISIBLE);
                    CheckClose();
                }

                if(selected.equals("删除")){ DelMoreAsk(); }

                if(selected.equals("全选")){ CheckAll("true"); }
            }
        };

        // The delay gives the long-press menu time to close before the same menuView is anchored
        // elsewhere.
        input_div.postDelayed(new Runnable() {
            @Override
            public void run() {
                menuView.setView(input_div);
                String item="msg_menu_del,删除"+"|"+"msg_menu_all,全选"+"|"+"msg_menu_back,取消";
                menuView.showBottom(item,ck);
            }
        }, 100);
    }

    /**
     * Flips the tapped row between "true" and "false"; any other value, such as "show", becomes
     * "true". Outside check mode it does nothing.
     */
    public void Check(View view){
        if(!check_mode){return;}
        String position_s=view.getContentDescription().toString();
        int position=Integer.parseInt(position_s);

        String check=null;
        try {check=array.get(position).getString("check");} catch (Exception e) {}

        if(check.equals("true")){
            listview.setJson(position,"check","false");
        }else{
            listview.setJson(position,"check","true");
        }

        notifyDataSetChanged();
    }

    /**
     * Leaves multi-select: every row goes back to "hide" and the input area is shown again.
     */
    public void CheckClose(){
        input_div.setVisibility(View.VISIBLE);
        check_mode=false;
        for(int i=0;i<array.size();i++){
            listview.setJson(i,"check","hide");
        }
        notifyDataSetChanged();
    }

    /**
     * Writes the value straight into each row; a row that rejects the write stops the loop,
     * leaving later rows unchanged.
     */
    public void CheckAll(String t){
        try {
            for(int i=0;i<array.size();i++){
                array.get(i).put("check",t);
            }
        } catch (JSONException e) {
        }

        notifyDataSetChanged();
    }

    /**
     * Deletes only when the dialog reports "ok"; the bottom bar is closed first so DelMore runs
     * without it.
     */
    public void DelMoreAsk(){
        MsgDialog dialog=new MsgDialog(context,"","确定删除吗","取消","确定");
        dialog.listener=new MsgDialog.MsgDialogListener() {
            @Override
            public void Select(String text) {
                if(text.equals("ok")){
                    menuView.close();
                    DelMore();
                }
            }
        };
        dialog.show();
    }

    /**
     * Deletes the last checked non-system row and stops; the DEL reply repeats this until no
     * checked row is left, then check mode closes and the list view's NextCheck is called.
     */
    public void DelMore(){

        try {
            boolean exist=false;
            for(int i=array.size()-1;i>=0;i--){
                JSONObject data=array.get(i);
                String check=data.getString("check");
                String type=data.getString("type");
                if( check.equals("true") && !type.equals("sys")){
                    exist=true;
                    Del(i);
                    break;
                }
            }
            if(!exist){CheckClose();listview.NextCheck();}
        } catch (JSONException e) {
            MyToast.show(context,e.toString());
        }
    }
    //删除
    public void Del(int position){
        // The uid, uid2 and id reads throw for an incomplete row before anything is removed, so
        // such a row stays in the list.
        try {
            JSONObject data=array.get(position);
            Log.e("--","del:"+data.toString());
            data.getString("uid");
            data.getString("uid2");
            data.getString("id");
            String msgNo=data.getString("i");

           // The row leaves the list at once; the server request only carries its i value, and a
           // failed reply shows the network error without putting the row back.
           array.remove(position);
           notifyDataSetChanged();

            new Thread() {
                @Override
                public void run() {
                    String server_url=context.getString(R.string.server) + "msg/del.jsp?i="+msgNo;
                    Log.e("--","del:"+server_url);
                    response=myURL.get(server_url);
                    if(response.equals("error")){ messageHandler.sendEmptyMessage(-1); }else{ messageHandler.sendEmptyMessage(DEL); }
                }
            }.start();
        } catch (JSONException  e) {
            Log.e("--","del:"+e.toString());
        } catch (Exception e) {
            Log.e("--","del:"+e.toString());
        }

    }

    //撤回消息
    public void Back(int position){
        // The loading popup stays open until Back2 closes it, or the network error path or an
        // unreadable row does.
        Pop.show(context,"loading","正在撤回");
        // Any failure reading the row closes the loading popup at once; a successful read sends
        // the recall request on a new thread, and the reply reaches Back2 through BACK.
        try {
            JSONObject data=array.get(position);
            final String uid=data.getString("uid");
            uid2=data.getString("uid2");
            final String id=data.getString("id");
            final String msg_no=data.getString("i");

            notifyDataSetChanged();

            new Thread() {
                @Override
                public void run() {
                    String server_url=context.getString(R.string.server) + "msg/back.jsp?uid="+uid+"&id="+id + "&uid2="+uid2+"&i=" + msg_no;
                    Log.e("--","url:"+server_url);
                    response=myURL.get(server_url);
                    if(response.equals("error")){ messageHandler.sendEmptyMessage(-1); }else{ messageHandler.sendEmptyMessage(BACK); }
                }
            }.start();
        } catch (Exception e) {Pop.close();}

    }

    /**
     * Parses the recall reply kept in response: "fail" shows the server remark, "ok" removes the
     * message locally and publishes a back notice with the id to uid2 over Mqtt so the peer can
     * remove it too.
     */
    public void Back2(){
        Pop.close();
        try {
            JSONObject json=new JSONObject(response);
            String res=json.getString("res");
            String id=json.getString("id");
            String remark=json.getString("remark");
            String uid=json.getString("uid");
            String uid2=json.getString("uid2");

            if( res.equals("fail") ){
                Alert.show(context,remark);
            }

            if( res.equals("ok") ){
                DelByID(id);
                String msg="";
                msg="{'sender':'"+uid+"',";
                msg+="'type':'msg',";
                msg+="'act':'back',";
                msg+="'id':'"+id+"'";
                msg+="}";
                Mqtt.getInstance(context).publish(uid2,msg);
            }
        } catch (JSONException e) {
            MyToast.show(context,response+"--"+e.toString());
        }
    }

    /**
     * Removes the first row with the id, searching from the oldest, and redraws; an unknown id
     * changes nothing.
     */
    public void DelByID(String id){
        try {
            JSONObject data=null;
            for(int i=0;i<array.size();i++){
                data=array.get(i);
                if(data.getString("id").equals(id)) {
                    array.remove(i);
                    notifyDataSetChanged();
                    break;
                }
            }
        } catch (JSONException e) {
            MyToast.show(context,e.toString());
        }
    }

    /**
     * Puts the decoded content on the clipboard, preferring a non-empty transcription in text2,
     * which is what the copy item on a voice transcription copies.
     */
    public void Copy(int position){
        String content=null;
        try {
            JSONObject data=array.get(position);
            content=data.getString("content");
            content=URLDecoder.decode(content, "UTF-8");
            if(data.has("text2") && !data.getString("text2").equals("")){
                content=data.getString("text2");
            }
        } catch (Exception e) {
            MyToast.show(context,e.toString());
        }

        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setText(content);
    }

    //转文字
    File file=null;
    /**
     * content and json remember the row being transcribed so the download thread and Download's
     * listener work on the same message; starting a second transcription replaces them.
     */
    String content="";
    JSONObject json=null;
    /**
     * Voice to text: marks the row loading, downloads the audio to temp.wav in the cache directory
     * on a pool thread, then sends DOWNLOAD to run recognition; an IOException puts the row back
     * to "ok".
     */
    public void ToText(int position){
        try {
            json=array.get(position);
            content=json.getString("content");
            content=URLDecoder.decode(content, "UTF-8");
            if(content.indexOf("http")==-1){content=domain_msg+content;}
            json.put("state","loading");
            notifyDataSetChanged();
        } catch (JSONException | UnsupportedEncodingException e) { }

        ExecutorService executorService= Executors.newCachedThreadPool();

        executorService.execute(new Runnable() {
            @Override
            public void run() {
                Response response=null;
                FileOutputStream fos=null;
                try {
                    OkHttpClient client=new OkHttpClient.Builder().build();
                    final Request req=new Request.Builder().url(content).get().build();
                    Call call=client.newCall(req);
                    response=call.execute();
                    ResponseBody body=response.body();

                    InputStream is=body.byteStream();
                    // contentLength is -1 when the server sends no length, which only affects the
                    // logged progress ratio.
                    long total=body.contentLength();

                    int sum=0;
                    int len=0;

                    System.out.println("文件大小"+total);
                    String root=context.getCacheDir().getAbsolutePath()+"/";
                    file=new File(root+"temp.wav");
                    fos=new FileOutputStream(file);

                    byte[] buf=new byte[1024];

                    while((len=is.read(buf)) != -1){
                        fos.write(buf,0,len);
                        sum+=len;
                        Log.e("--","下载进度"+sum*1.0f/total);
                    }

                    fos.flush();
                    is.close();
                    fos.close();

                    // Sent only after both streams are closed, so Download reads a complete file.
                    messageHandler.sendEmptyMessage(DOWNLOAD);

                } catch (IOException e) {
                    Log.e("--",e.toString());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try{json.put("state","ok");}catch(JSONException ex){}
                            notifyDataSetChanged();
                        }
                    });
                } finally {
                    // Closing in finally also releases the file and the response when the copy
                    // fails partway.
                    if(fos!=null){try{fos.close();}catch(IOException e){}}
                    if(response!=null){response.close();}
                }
            }
        });

    }

    /**
     * Final transcription, copied from the row in finish and sent to the server.
     */
    String text2="";
    /**
     * Runs recognition on temp.wav on a new thread. show stores each partial result in text2 and
     * redraws; finish marks the row ok and read, records it with MsgRead, and posts the text to
     * the server on another thread.
     */
    public void Download(){

        final Recognize.Listener listener=new Recognize.Listener() {
            @Override
            public void show(String text) {
                try{
                    json.put("text2",text);
                    notifyDataSetChanged();
                }catch (JSONException e){

                }
            }

            @Override
            public void finish() {
                try {
                    if(json.has("text2")){text2=json.getString("text2");}
                    json.put("state","ok");
                    String id=json.getString("id");
                    String uid=json.getString("uid2");
                    String i=json.getString("i");
                    MsgRead.getInstance(context).add(myuid, uid,  i, id, text2);
                    setJsonByID(id,"read","yes");
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            notifyDataSetChanged();
                        }
                    });

                    new Thread(){
                        @Override
                        public void run() {
                            Map<String,String> map=new HashMap<>();
                            map.put("uid",myuid);
                            map.put("text2",text2);
                            map.put("id",id);
                            String server_url=context.getString(R.string.server)+"msg/text2.jsp";
                            Log.e("--",server_url);
                            String response=myURL.post(server_url,map);
                            Log.e("--","totext:"+myuid+"-"+id+"-"+text2);
                            Log.e("--","totext:"+response);
                        }
                    }.start();

                } catch (JSONException e) {
                    MyToast.show(context,e.toString());
                }

            }

            @Override
            public void error(String msg) {
                MyToast.show(context,msg);
            }
        };

        new Thread(){
            @Override
            public void run() {
                Recognize rec=new Recognize(context,listener);
                rec.Recognize(file.getPath());
                Log.e("--","test:"+file.getPath());
            }
        }.start();
    }

    //引用显示
    public void ReferShow(int position){
        // Passes the whole row to the activity to show it as the quote for the next message.
        JSONObject data=array.get(position);
        msgActivity.showRefer(data);
    }

    /**
     * Resends a failed message as a new one with a new id; content2, when present, is used instead
     * of content. A row in the limit state shows a failure toast with its time instead.
     */
    public void ReSend(int position){
        String time="";
        String content=null;
        String type="";
        String state="";
        try {
            JSONObject data=array.get(position);
            content=data.getString("content");
            content=URLDecoder.decode(content, "UTF-8");
            time=data.getString("time");

            if(data.has("content2")){
                content=data.getString("content2");
                content=URLDecoder.decode(content, "UTF-8");
            }

            state=data.getString("state");
            type=data.getString("type");
        } catch (Exception e) { }

        if(state.equals("limit")){
            MyToast.show(context,"发送失败 "+time);
        }else{
            msgUtils.CreateMsgId();
            msgUtils.AddToListView(type,content);
            msgUtils.send(type,content);
        }

    }
    //dp转px
    public  int dip2px(float dpValue) {
        // Rounds to the nearest pixel; 60dp at density 2.75 is 165 + 0.5 = 165.5, truncated to
        // 165.
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        switch (getItemViewType(position)) {
            case text_in: return getViewText(position, convertView, parent, R.layout.msg_text_in);
            case voice_in: return getViewVoice(position, convertView, parent, R.layout.msg_voice_in);
            case voice_out: return getViewVoice(position, convertView, parent, R.layout.msg_voice_out);
            case image_in: return getViewImage(position, convertView, parent, R.layout.msg_image_in);
            case image_out: return getViewImage(position, convertView, parent, R.layout.msg_image_out);
            case gift_in: return getViewGift(position, convertView, parent, R.layout.msg_gift_in);
            case gift_out: return getViewGift(position, convertView, parent, R.layout.msg_gift_out);
            case chat_in: return getViewChat(position, convertView, parent, R.layout.msg_chat_in);
            case chat_out: return getViewChat(position, convertView, parent, R.layout.msg_chat_out);
            case sys: return getViewSys(position, convertView, parent, R.layout.msg_sys);
            case bill: return getViewBill(position, convertView, parent, R.layout.msg_bill);
            default: return getViewText(position, convertView, parent, R.layout.msg_text_out);
        }
    }

    @Override
    public int getViewTypeCount() {
        return 12;
    }

}
