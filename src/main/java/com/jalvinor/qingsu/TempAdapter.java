/*
 * Binds picker rows from JSON objects. Each row's text is drawn in sky blue when its select value
 * is the string "true", and in grey otherwise. A callback passed to SetListener is kept in
 * click_listener.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.widget.TextView;

import com.syrerix.BaseHolder;
import com.syrerix.PickerAdapter;
import com.list.PickerView;

import org.json.JSONException;
import org.json.JSONObject;

import tools.User;

public class TempAdapter extends PickerAdapter<String> {

    public PickerView listview;

    public String music_url;

    Context context;
    User user;

    public ClickListener click_listener;

    public interface ClickListener {
        void Click(String own);
    }

    public void SetListener(ClickListener listener) {
        click_listener = listener;
    }

    public TempAdapter(Context context, int start, PickerView lv) {
        super(context, start);
        this.context = context;
        user=new User(context);
        listview = lv;
    }

    public void convert(BaseHolder holder, int position) {

        String text = "";
        String select = "";

        try {

            // getString throws when a key is missing; text is read first, so a row that lacks only
            // select still shows its text but stays grey.
            JSONObject json = array.get(position);

            text = json.getString("text");
            select = json.getString("select");
        } catch (JSONException e) {
        }

        TextView header = holder.getView(R.id.c_text);

        header.setText("" + text);

        if (select.equals("true")) {
            header.setTextColor(context.getResources().getColor(R.color.sky_blue));
        } else {
            header.setTextColor(context.getResources().getColor(R.color.grey));
        }

    }

}
