/*
 * Shows a list of user entries held as JSON objects, each row with avatar, level badge, nick,
 * remark, time and result text, and opens the user's profile screen when a row is clicked. getView
 * reads one entry from the inherited array and binds it into a row view, reusing each row's child
 * views through a holder stored in the view's tag. Images load through Glide, and the profile
 * screen gets the entry's uid in its intent extras.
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

import tools.User;

public class BadAdapter extends MyAdapter{
    public Context context;
    User user;
    public LayoutInflater inflater;

    public BadAdapter(Context context) {
        this.context = context;
        user = new User(context);
        this.inflater = LayoutInflater.from(context);
    }
    int yellow=0;
    int grey=0;

    /**
     * Holds a row's child views after one findViewById lookup, so recycled rows skip the lookups.
     */
    private final class Cache{
        public ImageView head;
        public ImageView level_img;
        public TextView nick;
        public TextView remark;
        public TextView time;
        public TextView res;
    }

    /**
     * Reads the uid from the clicked view's content description rather than from the array.
     */
    private View.OnClickListener user_click=new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            String uid=(String) v.getContentDescription();
            Intent intent=new Intent(context,UserActivity.class);
            Bundle bundle=new Bundle();
            bundle.putString("uid", uid);
            intent.putExtras(bundle);
            context.startActivity(intent);
            ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
        }
    };

    @Override
    public void Click(int position) {
        try {
            // Uses the position unchanged as the array index. Any failure, such as an out-of-range
            // index, a missing uid key or a non-Activity context, is swallowed and nothing opens.
            JSONObject map=array.get(position);
            String uid=map.getString("uid");
            Intent intent=new Intent(context,UserActivity.class);
            Bundle bundle=new Bundle();
            bundle.putString("uid", uid);
            intent.putExtras(bundle);
            context.startActivity(intent);
            ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
        } catch (Exception e) { }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Cache cache=null;

        // Empty defaults keep each row bindable when the entry is incomplete.
        String uid="";
        String nick="";
        String head="";
        String level_img="";
        String time="";
        String res="";
        String remark="";
        try {
            JSONObject map=array.get(position);
            // getString throws on the first missing key and ends the chain. For example, if "time"
            // is missing, uid, nick, head and level_img are set while time, res and remark stay
            // empty.
            uid=map.getString("uid");
            nick=map.getString("nick");
            // The suffix is appended to every head URL, so Glide loads and caches the avatar under
            // that longer string.
            head=map.getString("head") +"?t=1";
            level_img=map.getString("level_img");
            time=map.getString("time");
            res=map.getString("res");
            remark=map.getString("remark");
        } catch (JSONException e) { }

        // A fresh row is inflated only when no recycled view is offered, and its holder travels
        // with it in the tag.
        if (view == null) {
            cache = new Cache();
            view=inflater.inflate(R.layout.bad_item, parent, false);

            cache.head=(ImageView) view.findViewById(R.id.head);
            cache.level_img=(ImageView) view.findViewById(R.id.level_img);
            cache.nick=(TextView) view.findViewById(R.id.nick);
            cache.remark=(TextView) view.findViewById(R.id.remark);
            cache.time=(TextView) view.findViewById(R.id.time);
            cache.res=(TextView) view.findViewById(R.id.res);

            view.setTag(cache);
        } else {
            cache = (Cache) view.getTag();
        }
        // Every field is set on every bind, because a recycled row still shows the previous
        // entry's values.
        cache.nick.setText(nick);
        cache.remark.setText(remark);
        cache.time.setText(time);
        cache.res.setText(res);
        // The placeholder fills the image until the load finishes, so a recycled row does not keep
        // showing the old avatar.
        Glide.with(context)
                .load(head)
                .placeholder(R.drawable.empty_circle)
                .into(cache.head);

        Glide.with(context)
                .load(level_img)
                .placeholder(R.drawable.empty)
                .into(cache.level_img);
        return view;
    }

}
