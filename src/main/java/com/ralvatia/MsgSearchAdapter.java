/*
 * Binds search results, held as JSON objects in the inherited array, to list rows and opens the
 * matching conversation on tap. getView reads uid, nick, head, content and time from each object,
 * switches the avatar URL to its mid size, URL-decodes the content and renders it as HTML. It
 * reuses row views through a Cache holder. Click starts MsgActivity with the row's uid2 as "uid",
 * its id and the current search word.
 */
package com.ralvatia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.list.MyAdapter;
import com.jalvinor.qingsu.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

import tools.MyToast;

public class MsgSearchAdapter  extends MyAdapter {

    public Context context;
    public LayoutInflater inflater;
    int yellow=0;
    int grey=0;
    /**
     * Set by the search screen before each query; Click passes it on as "word".
     */
    public String word="";
    public MsgSearchAdapter(Context context) {
        this.context = context;
        yellow=context.getResources().getColor(R.color.yellow);
        grey=context.getResources().getColor(R.color.grey);
        inflater = LayoutInflater.from(context);

    }
    View.OnClickListener user_click=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MyToast.show(context,"345");
        }
    };

    @Override
    public void Click(int position) {
        // The context must be an Activity, because it is cast to one for the open animation. A row
        // missing id, uid or uid2 throws JSONException, and the tap then does nothing.
        JSONObject o=array.get(position);
        try {
            String id=o.getString("id");
            String uid=o.getString("uid");
            String uid2=o.getString("uid2");
            Intent intent = new Intent(context, MsgActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("uid", uid2);
            bundle.putString("id", id);
            bundle.putString("word", word);
            intent.putExtras(bundle);
            context.startActivity(intent);
            ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
        } catch (JSONException e) {
        }
    }

    @Override
    public void LongClick(int position) {
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every field starts empty, so a missing key leaves that field and every field read after
        // it empty; a JSONException also shows a toast.
        String time = "",id = "",nick = "",head = "",content = "";
        try {
            JSONObject o = array.get(position);
            id = o.getString("uid");
            nick = o.getString("nick");
            head = o.getString("head");
            // Replaces every "small" in the URL, so ".../small/a.jpg" becomes ".../mid/a.jpg".
            head = head.replace("small", "mid");
            content = o.getString("content");
            // Decoding turns "%2B" into "+" and a plain "+" into a space. A malformed escape
            // throws IllegalArgumentException, which leaves content undecoded and time empty.
            content = URLDecoder.decode(content,"UTF-8");
            time = o.getString("time");
        } catch (JSONException e) {
            MyToast.show(context,e.toString());
        } catch (UnsupportedEncodingException e) {

        } catch (IllegalArgumentException e) {
        }

        Cache cache;
        // A row is inflated only when no recycled view is passed in; recycled rows get their views
        // back from the tag and skip findViewById.
        if (convertView == null) {
            cache = new Cache();
            convertView = inflater.inflate(R.layout.msg_search_item,parent,false);
            cache.head = (ImageView) convertView.findViewById(R.id.head);
            cache.nick = (TextView) convertView.findViewById(R.id.nick);
            cache.content = (TextView) convertView.findViewById(R.id.content);
            cache.time = (TextView) convertView.findViewById(R.id.time);

            convertView.setTag(cache);
        } else {
            cache = (Cache)convertView.getTag();
        }

        cache.nick.setText(nick);
        // The placeholder shows until the avatar loads, and DiskCacheStrategy.ALL caches both the
        // source image and the resized image on disk.
        Glide.with(context).load(head)
                .placeholder(R.drawable.empty)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(cache.head);

        // Content is parsed as HTML, so tags in it format the text and entities such as &amp; are
        // decoded.
        cache.content.setText(Html.fromHtml(content));

        cache.time.setText(time);
        return convertView;
    }

    private final class Cache {
        public ImageView head;
        public TextView nick;
        public TextView time;
        public TextView content;
    }
}
