/*
 * Lists blacklisted users with an avatar, nick and remove button, and lets the user remove an
 * entry after confirming. getView binds each entry and stores the row's uid and position on its
 * delete button. A click on the button opens a confirm dialog through Del. On confirmation, Del2
 * drops the entry from the local array at once and then sends the removal request to the server on
 * a background thread. Row clicks open the user's profile.
 */
package com.jalvinor.qingsu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dialog.MsgDialog;
import com.list.MyAdapter;
import com.my.RoundImageView;

import org.json.JSONException;
import org.json.JSONObject;

import tools.User;
import tools.myURL;

public class BlackAdapter extends MyAdapter {
    User user;
    public LayoutInflater inflater;
    public Context context;

    private final class Cache {
        public RoundImageView head;
        public TextView nick;
        Button btn_del;
    }

    public BlackAdapter(Context context) {
        this.context=context;
        this.user = new User(context);
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Only the delete button gets this listener in getView, so in the shown code the head and nick
     * cases are not reached.
     */
    private View.OnClickListener click=new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            String uid=(String) v.getContentDescription();
            switch (v.getId()) {
                case R.id.head:
                case R.id.nick:
                    SeeUser(uid);
                    // falls through
                case R.id.btn_del:
                    // The tag is the adapter position stored at bind time and is used as the array
                    // index to remove.
                    int position=(Integer) v.getTag();
                    Del(position,uid);
                    break;
            }
        }
    };


    @Override
    public void Click(int position){
        // Positions here are offset by one, so position 1 maps to array entry 0 and position 0
        // does nothing. Parse or start failures are swallowed.
        if(position<1) {return;}
        try{
            JSONObject map=array.get(position-1);
            String uid=map.getString("uid");
            Intent intent=new Intent(context,UserActivity.class);
            Bundle bundle=new Bundle();
            bundle.putString("uid",uid);
            intent.putExtras(bundle);
            context.startActivity(intent);
            ((Activity)context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
        }catch(Exception e){}
    }


    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Cache cache=null;

        String uid="";
        String head="";
        String nick="";
        try {
            // Missing keys leave the remaining strings empty, in key order.
            JSONObject map=array.get(position);
            uid=map.getString("uid");
            head=map.getString("head");
            nick=map.getString("nick");
        } catch (JSONException e) {
        }

        if (view == null) {
            view=inflater.inflate(R.layout.black_item, parent, false);
            cache = new Cache();

            cache.head=(RoundImageView) view.findViewById(R.id.head);
            cache.nick=(TextView) view.findViewById(R.id.nick);

            cache.btn_del=(Button)view.findViewById(R.id.btn_del);

            view.setTag(cache);
        } else {
            cache = (Cache) view.getTag();
        }
        Glide.with(context)
                .load(head)
                .placeholder(R.drawable.empty_circle)
                .into(cache.head);

        cache.nick.setText(nick);

        // The uid and position are rebound on every call, because a recycled button would
        // otherwise carry the previous row's values into Del.
        cache.btn_del.setContentDescription(uid);
        cache.btn_del.setTag(position);
        cache.btn_del.setOnClickListener(click);

        return view;
    }

    public void Del(final int index, final String uid2){
        // With no context no dialog can be built, so the removal is not offered.
        if(context==null) return ;
        MsgDialog myDialog = new MsgDialog(context,"黑名单","确定移除黑名单吗？","取消", "确定");
        myDialog.listener= new MsgDialog.MsgDialogListener() {
            @Override
            public void Select(String code) {
                // Only the "ok" code removes the entry, so cancelling or any other code leaves
                // both the list and the server untouched.
                if (code.equals("ok")) {
                    Del2(index,uid2);
                }
            }
        };
        myDialog.show();
    }


    public void Del2(int position,String uid2){
        // The local list updates before the server call, and the server's reply is ignored, so a
        // failed request still leaves the row gone until the next reload.
        array.remove(position);
        notifyDataSetChanged();

        String uid=user.getUID();
        // The endpoint carries the current user's uid and the removed user's uid2 as query
        // parameters.
        final String url=context.getString(R.string.server)+"home/black.del.jsp?uid="+uid+"&uid2="+uid2;
        new Thread(){
            @Override
            public void run(){
                myURL.get(url);
            }
        }.start();
    }


    public void SeeUser(String uid) {
        Intent intent=new Intent(context,UserActivity.class);
        Bundle bundle=new Bundle();
        bundle.putString("uid", uid);
        intent.putExtras(bundle);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
    }
}
