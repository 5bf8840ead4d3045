/*
 * Renders a list of posts held as JSON objects into reusable row views, and reacts to taps on
 * rows, on authors and on voice bars. getView reads each object's fields and fills a cached row,
 * while the click listeners open profile or detail screens. Act, setJsonByID, StopAllVoice,
 * full_click and the voice listener change fields in those same objects and then call
 * notifyDataSetChanged, so the next getView pass draws the new state. Act also reports the change
 * to the server on a background thread. getVoice, getImg and clearTag pull inline [voice:…] and
 * [img:…] tags out of text.
 */
package com.jalvinor.qingsu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dialog.MsgDialog;
import com.list.MyAdapter;
import com.ralvatia.VoiceBar;
import com.ralvatia.VoicePlayer;
import com.my.RoundImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.MyLog;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class CopyAdapter extends MyAdapter {
    public LayoutInflater inflater;
    public Context context;
    public JSONArray jsons;
    public VoiceBar user_voice;

    String uid="", sid="", myuid = "0";
    User user;
    int max_width=0;

    boolean hide=false;

    /**
     * Reads the signed-in user's uid and sid once, so every later server call from this adapter
     * uses the identity that was current when the adapter was built.
     */
    public CopyAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        user = new User(context);
        uid = user.getUID2();
        myuid=uid;
        sid = user.getSID2();
    }


    /**
     * The row's author uid is passed through the tapped view's content description, which getView
     * sets. The uid must parse as an integer, and a negative value means an anonymous post, so a
     * toast is shown instead of opening the profile.
     */
    private View.OnClickListener user_click = new View.OnClickListener() {
        public void onClick(View v) {
            String uid = (String)v.getContentDescription();
            Intent intent = new Intent(context, UserActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("uid", uid);
            intent.putExtras(bundle);
            if (Integer.parseInt(uid)<0){
                MyToast.show(context,"对方匿名发布");
            }
            else context.startActivity(intent);
            ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
        }
    };
    /**
     * The post id comes from the row view's content description, which getView sets, and is handed
     * to the detail screen under the key "id".
     */
    private View.OnClickListener click = new View.OnClickListener() {
        public void onClick(View v) {
            String id = (String)v.getContentDescription();
            Intent intent = new Intent(context, CopyActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("id", id);
            intent.putExtras(bundle);
            context.startActivity(intent);
            ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
        }
    };
    /**
     * Fields are read in order inside a single try block, so a missing key stops the reads there.
     * Every field after it keeps its default: empty text, time "123" and answer_num 0.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        Cache cache = null;
        int answer_num = 0;
        String nick="",head="",time="123",title="",content="",id="",state="",state_text="",uid="";
        try {
            JSONObject json = array.get(position);
            nick = json.getString("nick");
            head = json.getString("head");
            time = json.getString("time");
            content = json.getString("content");
            // The content arrives URL-encoded. For example, "a%20b" is decoded to "a b".
            content= URLDecoder.decode(content,"UTF-8");
            title = json.getString("title");
            id = json.getString("id");
            state = json.getString("state");
            state_text = json.getString("state_text");
            answer_num = json.getInt("answer_num");
            uid = json.getString("uid");
        } catch (JSONException e) {
            MyLog.show(e.toString());
            System.out.println("error:"+e.toString());
        } catch (UnsupportedEncodingException e) {
            MyLog.show(e.toString());
        }
        // Row views are recycled: a new row is inflated only when there is none to reuse, and its
        // child views are looked up once and kept in a Cache stored as the tag.
        if (convertView == null) {
            cache = new Cache();
            convertView = inflater.inflate(R.layout.copy_item, parent,false);
            cache.nick = (TextView) convertView.findViewById(R.id.nick);
            cache.head = (RoundImageView)convertView.findViewById(R.id.head);
            cache.title = (TextView) convertView.findViewById(R.id.title);
            cache.content = (TextView) convertView.findViewById(R.id.content);
            cache.answerNum = (TextView) convertView.findViewById(R.id.answer_num);
            cache.time = (TextView) convertView.findViewById(R.id.time);
            cache.root=convertView.findViewById(R.id.root);
            cache.state=(TextView)convertView.findViewById(R.id.state);
            convertView.setTag(cache);
        } else {
            cache = (Cache) convertView.getTag();
        }
        // The view is hidden rather than removed, so the row keeps its layout space. For example,
        // 3 answers show as "3个回答".
        if (answer_num == 0){
            cache.answerNum.setText("");
            cache.answerNum.setVisibility(View.INVISIBLE);
        }
        else{
            cache.answerNum.setText(answer_num + "个回答");
            cache.answerNum.setVisibility(View.VISIBLE);
        }
        cache.nick.setText(nick);
        cache.nick.setContentDescription(uid);
        cache.head.setContentDescription(uid);
        cache.nick.setOnClickListener(user_click);
        cache.head.setOnClickListener(user_click);

        convertView.setContentDescription(id);
        convertView.setOnClickListener(click);

        cache.time.setText(time);

        Glide.with(context.getApplicationContext()).load(head).placeholder(R.drawable.empty_circle).into(cache.head);

        cache.title.setText(title);
        cache.content.setText(content);
        cache.state.setText(state_text);

        // Only the exact state "start" gets the green style. Any other value, including an empty
        // one left by a failed read, gets the grey style.
        if (state.equals("start")){
            cache.state.setBackgroundResource(R.drawable.talk_green);
            cache.state.setTextColor(context.getResources().getColor(R.color.white));
        }
        else{
            cache.state.setBackgroundResource(R.drawable.talk_grey);
            cache.state.setTextColor(context.getResources().getColor(R.color.grey));
        }
        return convertView;
    }
    /**
     * Holds the child views of one row, so recycled rows skip repeated findViewById calls.
     */
    private final class Cache {
        public RoundImageView head;
        public TextView nick;
        public TextView title;
        public TextView content;
        public TextView time;
        View root;
        TextView answerNum;
        TextView state;
    }
    /**
     * The row is removed from the list only when the dialog reports "ok". Cancelling leaves the
     * data unchanged.
     */
    public void AskDel(final int position, String msg){
        final MsgDialog dialog = new MsgDialog(context,"温馨提示","确定删除吗？","","取消","确定");
        dialog.listener = new MsgDialog.MsgDialogListener() {
            @Override
            public void Select(String result) {
                if (result.equals("ok")) {
                    array.remove(position);
                    notifyDataSetChanged();
                }
            }
        };
        dialog.show();
    }
    String id="";
    /**
     * The local state is updated and redrawn first, so the UI changes without waiting for the
     * network, and the server request runs afterwards on its own thread. If the id cannot be read,
     * act_id stays empty and the request is still sent.
     */
    public void Act(final int position, final String act){
        id="";
        try {
            JSONObject json = array.get(position);
            id=json.getString("id");
            json.put("state", act);
            notifyDataSetChanged();
        } catch (JSONException e) {
            MyToast.show(context, e.toString());
        }
        // Copied into a final local because the thread needs a captured value, and the shared id
        // field is reset by the next Act call.
        final String act_id = id;

        new Thread(){
            @Override
            public void run() {
                String url = context.getString(R.string.server)+ "talk/act.jsp";
                url += "?uid=" + uid + "&id=" + act_id + "&act="+act;
                myURL.get(url);
                Log.e("123", "myurl:" + url);
            }
        }.start();
    }
    /**
     * The tapped TextView carries its row position in its content description. Its current label
     * picks the new state: "全文" stores "open" under full_state, and any other label stores
     * "close".
     */
    View.OnClickListener full_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String pos_str = v.getContentDescription().toString();
            int pos = Integer.parseInt(pos_str);
            JSONObject json = array.get(pos);
            TextView state = (TextView) v;

            String state_str = state.getText().toString();
            if (state_str.equals("全文"))
                state_str = "open";
            else
                state_str = "close";
            try {
                json.put("full_state", state_str);
            } catch (JSONException e) {
            }
            notifyDataSetChanged();
        }
    };
    /**
     * Stops the bar that user_voice points at, and the shared player, before passing the tap to
     * the clicked bar, which is then remembered in voiceBar.
     */
    private View.OnClickListener voice_click = new View.OnClickListener() {
        public void onClick(View v) {
            if (user_voice != null) {
                user_voice.stop();
                VoicePlayer.getInstance(context).voice_stop();
            }
            voiceBar = (VoiceBar) v;
            voiceBar.click();
        }
    };

    /**
     * Mirrors player start and stop into the matching row's "play" field. Callbacks with an empty
     * id are ignored.
     */
    public VoicePlayer.Listener voice_listener = new VoicePlayer.Listener() {
        public void start(String id) {
            if (id.equals(""))
                return;
            setJsonByID(id, "play", "true");
        }

        public void stop(String id) {
            if (id.equals(""))
                return;
            setJsonByID(id, "play", "false");
        }
    };
    VoiceBar voiceBar;

    /**
     * Returns the payload of the first [voice:…] tag only, or "" when there is none. For example,
     * "hi[voice:a.mp3]" gives "a.mp3".
     */
    public String getVoice(String c) {
        String voice = "";
        String ret = "";
        Pattern p = Pattern.compile("\\[voice:[^\\[\\]]+\\]", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(c);
        if (m.find())
            voice = m.group();
        else
            return "";
        ret = voice.replaceAll("\\[voice:|\\]", "");
        return ret;
    }

    /**
     * Same as getVoice, but for the first [img:…] tag. For example, "x[img:p.png]" gives "p.png".
     */
    public String getImg(String c) {
        String img = "";
        String ret = "";
        Pattern p = Pattern.compile("\\[img:[^\\[\\]]+\\]", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(c);
        if (m.find())
            img = m.group();
        else
            return "";

        ret = img.replaceAll("\\[img:|\\]", "");
        return ret;
    }

    /**
     * Removes every voice and image tag and leaves the rest of the text. For example,
     * "a[img:b.png]c" gives "ac".
     */
    public String clearTag(String c) {
        String ret = "";
        Pattern p = Pattern.compile("\\[(voice|img):[^\\[\\]]+\\]", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(c);
        ret = c.replaceAll("\\[(voice|img):[^\\[\\]]+\\]", "");
        return ret;
    }

    /**
     * Scans from the end and stops at the first match, so when ids repeat, only the last entry
     * with that id changes. The list is redrawn even when no entry matches.
     */
    public void setJsonByID(String id, String item, String value) {
        try {
            for (int i = array.size() - 1; i >= 0; i--) {
                JSONObject json = array.get(i);
                String temp = json.getString("id");
                if (temp.equals(id)) {
                    json.put(item, value);
                    break;
                }
            }
        } catch (JSONException e) {
            MyToast.show(context, e.toString());
        }
        notifyDataSetChanged();
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel. For example, 10dp at density 1.5
     * gives 15.5, which becomes 15.
     */
    public int dip2px(float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Clears the "play" flag on every entry, so no row still draws as playing. A null list returns
     * before any redraw.
     */
    public void StopAllVoice() {
        try {
            if (array == null)
                return;
            for (int i = array.size() - 1; i >= 0; i--) {
                JSONObject json = array.get(i);
                json.put("play", "false");
            }
        } catch (JSONException e) {
            MyToast.show(context, e.toString());
        }
        notifyDataSetChanged();
    }


}
