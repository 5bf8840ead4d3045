/*
 * Renders each JSON record from the inherited list as one row showing name, remark, balance,
 * signed amount, time and a refund button, reusing row views through a view holder kept in the
 * view's tag. The refund button is hidden when the record's refund field is "-1". Otherwise one
 * shared click listener reads the trade id stored in the button's content description and opens
 * RefundActivity with it under the "trade" extra.
 */
package com.jalvinor.qingsu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.list.MyAdapter;

import org.json.JSONException;
import org.json.JSONObject;

import tools.User;

public class RecordAdapter extends MyAdapter {
    public LayoutInflater inflater;
    public Context context;
    User user;

    /**
     * The context must be an Activity, because the refund click casts it to one to set the
     * transition animation.
     */
    public RecordAdapter(Context context) {
        this.context = context;
        user = new User(context);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Cache cache = null;
        String name = "", remark = "", sum = "", num = "", time = "", refund = "", trade = "";
        // Inflation and the findViewById lookups run only for a new row. A recycled row gets its
        // TextViews back from the tag, so the Cache must be set as the tag here.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.record_item, parent, false);
            cache = new Cache();
            cache.name = (TextView) convertView.findViewById(R.id.home_record_name);
            cache.remark = (TextView) convertView.findViewById(R.id.home_record_remark);
            cache.sum = (TextView) convertView.findViewById(R.id.home_record_sum);
            cache.num = (TextView) convertView.findViewById(R.id.home_record_num);
            cache.time = (TextView) convertView.findViewById(R.id.home_record_time);
            cache.refund = (TextView) convertView.findViewById(R.id.refund);
            convertView.setTag(cache);
        } else {
            cache = (Cache) convertView.getTag();
        }

        // 缺少的字段及其后的字段保持为空
        try {
            JSONObject map = array.get(position);
            name = map.getString("name");
            remark = map.getString("remark");
            sum = map.getString("sum");
            num = map.getString("num");
            time = map.getString("time");
            refund = map.getString("refund");
            trade = map.getString("trade");
        } catch (JSONException e) {
        }

        // Name and remark are rendered as HTML through readHTML, and LinkMovementMethod makes
        // their links tappable. Setting the movement method makes the TextView focusable, so focus
        // is turned off again right after.
        cache.name.setText(user.readHTML(name));
        cache.name.setMovementMethod(LinkMovementMethod.getInstance());
        cache.name.setFocusable(false);

        cache.remark.setText(user.readHTML(remark));
        cache.remark.setMovementMethod(LinkMovementMethod.getInstance());
        cache.remark.setFocusable(false);

        cache.sum.setText("余额:" + sum);
        // A num that is empty or not a number leaves n at 0, so it shows orange with no sign. For
        // example, "5" shows as green "+5", while "-3" and "0" stay orange and unchanged.
        double n = 0;
        try {
            n = Double.parseDouble(num);
        } catch (NumberFormatException e) {
        }
        if (n > 0) {
            cache.num.setTextColor(Color.parseColor("#53A000"));
            num = "+" + num;
        } else
            cache.num.setTextColor(Color.parseColor("#F37800"));
        cache.num.setText(num);
        cache.time.setText(time);
        if (refund.equals("-1"))
            cache.refund.setVisibility(View.GONE);
        else
            cache.refund.setVisibility(View.VISIBLE);
        // Every row shares the same listener. The trade id is written per row into the content
        // description so the listener knows which record was tapped, and it is overwritten
        // whenever a row is recycled.
        cache.refund.setOnClickListener(refund_click);
        cache.refund.setContentDescription(trade);
        return convertView;
    }

    public View.OnClickListener refund_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String trade = v.getContentDescription().toString();
            Intent intent = new Intent(context, RefundActivity.class);
            Bundle bundle = new Bundle();//该类用作携带数据
            bundle.putString("trade", trade);
            Log.e("--", "trade:" + trade);
            intent.putExtras(bundle);
            context.startActivity(intent);
            ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
        }
    };

    private final class Cache {
        public TextView name, remark, sum, num, time, refund;
    }
}
