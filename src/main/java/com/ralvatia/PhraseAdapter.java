/*
 * Lists saved phrases from the inherited JSON array, each stored URL-encoded and decoded as UTF-8.
 * Tapping a row passes the decoded text to phraseListener. The delete icon asks for confirmation,
 * removes the row locally at once, then calls phrase.del.jsp with the uid and phrase id on a
 * background thread. Row views are reused through a Cache holder kept in the view tag.
 */
package com.ralvatia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dialog.MsgDialog;
import com.dialog.PhraseDialog;
import com.list.MyAdapter;
import com.jalvinor.qingsu.R;
import com.jalvinor.qingsu.UserActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;

import tools.User;
import tools.myURL;

public class PhraseAdapter extends MyAdapter {

    public Context context;
    public PhraseDialog.PhraseListener phraseListener;
    public LayoutInflater inflater;
    User user;
    String uid;

    int yellow = 0;
    int grey = 0;

    public PhraseAdapter(Context cxt) {
        context = cxt;
        user = new User(context);
        uid = user.getUID2();
        inflater = LayoutInflater.from(context);

        yellow = context.getResources().getColor(R.color.yellow);
        grey = context.getResources().getColor(R.color.grey);
    }

    /**
     * Any failure, such as a missing content field, bad encoding or an unset phraseListener, is
     * swallowed, so the tap then does nothing.
     */
    @Override
    public void Click(int pos) {
        try {
            String content = array.get(pos).getString("content");
            content = URLDecoder.decode(content,"UTF-8");
            phraseListener.Select(content);
        } catch (Exception e) {}
    }

    public View.OnClickListener del_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The position is the Integer tag getView set on the icon, parsed back through its
            // string form.
            int pos = Integer.parseInt(v.getTag().toString());
            DelAsk(pos);
        }
    };

    public void DelAsk(final int p) {
        MsgDialog dialog = new MsgDialog(context, "", "确定删除吗？", "取消","确定");
        dialog.listener = new MsgDialog.MsgDialogListener() {
            @Override
            public void Select(String a) {
                if (a.equals("ok")) {
                    Del(p);
                }
            }
        };
        dialog.show();
    }

    /**
     * The id is read before remove shifts later entries down. The list updates at once, and the
     * server's reply is never read.
     */
    public void Del(final int p) {
        try {
            final String id = array.get(p).getString("id");
            array.remove(p);
            notifyDataSetChanged();
            new Thread() {
                @Override
                public void run() {

                    String u = context.getString(R.string.server) + "msg/phrase.del.jsp?uid="+uid+"&id=" + id;
                    Log.e("-", "url:" + u);
                    myURL.get(u);
                    user.Log(u);
                }
            }.start();
        } catch (Exception e) {}
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Cache cache = null;

        String content = "";
        // A missing field leaves the text empty. An encoding failure after the read leaves the
        // text undecoded.
        try{
            content = array.get(position).getString("content");
            content = URLDecoder.decode(content,"UTF-8");
        }catch(JSONException|UnsupportedEncodingException e){}

        if (convertView == null) {
            cache = new Cache();
            convertView = inflater.inflate(R.layout.phrase_item, parent, false);

            cache.content = (TextView) convertView.findViewById(R.id.content);
            cache.del = (ImageView) convertView.findViewById(R.id.del);

            convertView.setTag(cache);
        } else {
            cache = (Cache) convertView.getTag();
        }

        cache.content.setText(content);

        // The position is re-tagged on every bind because a recycled view may have shown another
        // row, so del_click deletes the row now shown.
        cache.del.setTag(position);
        cache.del.setOnClickListener(del_click);

        return convertView;
    }

    /**
     * Keeps the row's child views so findViewById runs once per inflated view, not on every bind.
     */
    private final class Cache {
        public TextView content;
        public ImageView del;
    }

    private View.OnClickListener user_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String uid = (String) v.getContentDescription();
            Intent intent = new Intent(context, UserActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("uid",uid);
            intent.putExtras(bundle);
            context.startActivity(intent);
            ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
        }
    };

}
