/*
 * Adapter for the click-record list. Each row is a JSONObject from the inherited array; getView
 * shows its ip, address and time through a cached row holder, and Click opens UserActivity for the
 * row's "uid". The context must be an Activity, because both click paths cast it to one for the
 * transition animation.
 */
package com.jalvinor.qingsu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.list.MyAdapter;

import org.json.JSONException;
import org.json.JSONObject;

import tools.User;

public class ClickAdapter extends MyAdapter {

    int yellow = 0;
    int grey = 0;

    User user;
    public Context context;
    public LayoutInflater inflater;

    public ClickAdapter(Context context) {
        this.context = context;
        user = new User(context);

        inflater = LayoutInflater.from(context);

        yellow = context.getResources().getColor(R.color.yellow);
        grey = context.getResources().getColor(R.color.grey);

    }

    /**
     * Any failure, such as a missing "uid" key, is swallowed and nothing opens.
     */
    @Override
    public void Click(int position) {
        try {

            JSONObject obj = array.get(position);

            String share_uid = obj.getString("uid");

            Intent intent = new Intent(context,UserActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("uid",share_uid);
            intent.putExtras(bundle);

            context.startActivity(intent);
            ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);

        }catch (Exception ex){

        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        String ip = "";
        String address = "";
        String time = "";

        // A missing key stops reading, so later fields stay empty: a row without "address" shows
        // its ip, an empty time and "()".
        try {
            JSONObject obj = array.get(position);
            ip = obj.getString("ip");
            address = obj.getString("address");
            time = obj.getString("time");

        } catch (JSONException ex) {

        }

        // Rows are recycled: a new view stores its three TextViews in a Cache tag, and a reused
        // view reads them back instead of looking them up again.
        Cache cache = null;

        if (convertView == null) {

            cache = new Cache();
            convertView = inflater.inflate(R.layout.click_item, parent, false);

            cache.ip = convertView.findViewById(R.id.ip);
            cache.address = convertView.findViewById(R.id.address);
            cache.time = convertView.findViewById(R.id.time);

            convertView.setTag(cache);
        }else{
            cache = (Cache) convertView.getTag();
        }

        cache.time.setText(time);
        // The address is wrapped in parentheses, so "X" shows as "(X)".
        cache.address.setText("("+address+")");

        cache.ip.setText(ip);

        return convertView;
    }

    /**
     * Row holder kept as the view's tag.
     */
    private final class Cache {

        public TextView address;
        public TextView ip;
        public TextView time;

    }

    /**
     * 打开用户主页
     */
    private View.OnClickListener user_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The uid comes from the clicked view's content description, which must be a String
            // for this cast to succeed.
            String uid = (String) v.getContentDescription();

            Intent intent = new Intent(context, UserActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("uid", uid);
            intent.putExtras(bundle);
            context.startActivity(intent);
            ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);

        }
    };

}
