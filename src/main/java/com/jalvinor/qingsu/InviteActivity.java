/*
 * Shows an invite screen with a note fetched from the server on a background thread and a
 * swipe-to-refresh list of entries that MyListView loads from invite/info.jsp using the session
 * id. getNote stores the raw reply in the shared response field and posts a message. The handler
 * then decodes that field into c_note, so response is only read after the NOTE message arrives.
 * The title button opens the invite document page in Web.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.list.MyListView;
import com.my.MyActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import tools.User;
import tools.myURL;

public class InviteActivity extends MyActivity {
    Context context;
    User user;
    String url = "", url2 = "";
    public LayoutInflater inflater;
    int pageSize = 20;
    String uid = "";
    TextView c_note;
    String content = "", response;
    static final int NOTE = 1;
    EditText c_content;
    InviteAdapter adapter;
    MyListView listview;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite);
        context = this;
        c_note = findViewById(R.id.c_note);
        user = new User(context);
        String sid = user.getSID();
        url = getString(R.string.server) + "invite/info.jsp?sid=" + sid;
        // uid must be set before getNote starts, because the worker thread builds its request from
        // this field.
        uid = user.getUID();
        getNote();
        listview = findViewById(R.id.listview);
        c_content = findViewById(R.id.c_content);
        adapter = new InviteAdapter(context);
        adapter.setListView(listview);
        listview.setData(adapter, url);
        SwipeRefreshLayout refresh = findViewById(R.id.refresh);
        listview.setRefresh(refresh);
        // Pulling down reloads the list from the address that was passed to setData.
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //执行刷新操作
                listview.ReLoad();
            }
        });
    }

    /**
     * The request runs off the main thread. A reply of exactly "error" is posted as message -1,
     * and anything else as NOTE.
     */
    public void getNote() {
        new Thread() {
            public void run() {
                url2 = getString(R.string.server) + "invite/note.jsp?uid=" + uid;
                response = myURL.get(url2);
                if (response.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(NOTE);
                }
            }
        }.start();
    }

    public void getNote2() {
        try {
            // The note arrives URL-encoded, so "a%20b" or "a+b" becomes "a b". UTF-8 is always
            // supported, so the catch is not expected to run.
            String note = URLDecoder.decode(response, "UTF-8");
            c_note.setText(note);
        } catch (UnsupportedEncodingException e) {
        }
    }

    /**
     * Visibility is only ever turned on. A blank or whitespace-only message sets the text but
     * leaves the view's visibility as it was.
     */
    public void setText(TextView text, String msg) {
        text.setText(msg);
        if (!msg.trim().equals("")) {
            text.setVisibility(View.VISIBLE);
        }
    }

    public void onClick(View v) {
        if (v.getId() == R.id.title_button) {
            String url = getString(R.string.server) + "doc/invite.jsp";
            Intent info = new Intent(context, Web.class);
            Bundle bd = new Bundle();
            bd.putString("url", url);
            info.putExtras(bd);
            context.startActivity(info);
            overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
        }
    }

    /**
     * Built with the no-argument constructor, this handler is bound to the looper of the thread
     * that constructs the activity, so handleMessage runs there and may touch views.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1:
                    user.NetError();
                    break;
                case NOTE:
                    getNote2();
                    break;
            }
        }
    };
}
