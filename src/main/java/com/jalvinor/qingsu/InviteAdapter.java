/*
 * Binds JSON rows from the inherited array into list rows that show an avatar, a nickname and a
 * time, and opens UserActivity when a row is clicked. getView reuses recycled views through a tag
 * that holds their child views, so findViewById runs only when a row is first inflated.
 */
package com.jalvinor.qingsu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.list.MyAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteAdapter extends MyAdapter {
    public LayoutInflater inflater;
    public Context context;

    public InviteAdapter(Context context) {
        //为inflater赋值
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * The row's uid is passed as the "uid" extra. A bad index or a missing key is swallowed and
     * nothing opens. If context is not an Activity, the cast throws after the new screen has
     * started, so only the transition is lost.
     */
    public void Click(int index) {
        try {
            JSONObject json = array.get(index);
            String uid = json.getString("uid");
            Intent info = new Intent(context, UserActivity.class);
            Bundle bd = new Bundle();
            bd.putString("uid", uid);
            info.putExtras(bd);
            // 通过 context 来启动新的 activity
            context.startActivity(info);
            ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
        } catch (Exception e) {

        }
    }

    public View getView(int position, View v, ViewGroup parent) {
        java.lang.String uid = "";
        java.lang.String head = "";
        java.lang.String nick = "";
        java.lang.String time = "";
        try {
            // getString throws at the first missing key, so every later field keeps "". For
            // example, a row with no "head" key leaves nick and time empty too.
            JSONObject json = array.get(position);
            uid = json.getString("uid");
            head = json.getString("head");
            nick = json.getString("nick");
            time = json.getString("time");
        } catch (JSONException e) {
        }
        Cache cache = null;
        // A null v means there is no recycled row to reuse. Otherwise the holder stored in its tag
        // is reused, which assumes every recycled view was built by this method.
        if (v == null) {
            v = inflater.inflate(R.layout.visitor_item, parent, false);
            cache = new Cache();
            cache.head = v.findViewById(R.id.head);
            cache.nick = v.findViewById(R.id.nick);
            cache.time = v.findViewById(R.id.time);
            v.setTag(cache);
        } else {
            cache = (Cache) v.getTag();
        }
        Glide.with(context)
                .load(head)
                .placeholder(R.drawable.empty)
                .into(cache.head);
        cache.nick.setText(nick);
        cache.time.setText(time);
        return v;
    }

    private final class Cache {
        public ImageView head;
        public TextView nick;
        public TextView time;
    }
}
