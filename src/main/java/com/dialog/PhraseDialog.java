/*
 * Shows a sliding panel inside a dialog with a list of phrases loaded from the server, and reports
 * a picked phrase through PhraseListener, which is handed to the adapter. The constructor reads
 * the session and user ids. onCreate builds the list, opens the panel and wires the clicks.
 * close() plays the exit animation before dismissing. The list view is also stored in a static
 * field of PhraseActivity, so the screen opened by the add button works on the same list.
 */
package com.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.list.MyListView;
import com.ralvatia.MsgUtils;
import com.ralvatia.PhraseActivity;
import com.ralvatia.PhraseAdapter;
import com.jalvinor.qingsu.R;

import tools.User;

public class PhraseDialog extends SafeDialog implements View.OnClickListener{
    Context context;   User user;
	RelativeLayout root;
	View add;
	ImageView close;
	MyListView listview;
	public MsgUtils msgUtils;
	SwipeRefreshLayout refresh;
	PhraseAdapter adapter;
	String response = "";
	LinearLayout list;
	String sid;
    public String uid;
    public PhraseListener listener;
    /**
     * Callback handed to PhraseAdapter; the adapter, not this dialog, decides when Select is
     * called and with which id.
     */
    public interface PhraseListener{
        void Select(String id);
    }
    public String uid2;
    public PhraseDialog(Context context,PhraseListener listener) {
        super(context,R.style.Dialog);
        this.context = context;
        user = new User(context);
        sid = user.getSID2();
        uid = user.getUID2();
        this.listener = listener;
    }
	static final int SEND = 1;   
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_phrase);
        // list must be found before open() runs, because open() animates it.
        this.list = (LinearLayout)this.findViewById(R.id.list);
        open();
        this.root = (RelativeLayout)this.findViewById(R.id.root);
        root.setOnClickListener(this);
        this.close = (ImageView)this.findViewById(R.id.close);
        this.add = this.findViewById(R.id.add);
        add.setOnClickListener(this);
        close.setOnClickListener(this);
        this.listview = (MyListView)this.findViewById(R.id.listview);
        this.refresh = (SwipeRefreshLayout)this.findViewById(R.id.refresh);
        listview.setRefresh(refresh);
		String sid = user.getSID();		
		// The t parameter carries the current time in milliseconds, so two loads never request the
		// same URL string.
		String url = this.context.getString(R.string.server)+"msg/phrase.info.jsp?sid="+sid+"&t="+System.currentTimeMillis();
		Log.e("--","url:"+url);
		user = new User(context);	
        adapter = new PhraseAdapter(context);
        adapter.setListView(listview);
        adapter.phraseListener = listener;
        // The list receives the adapter and the URL together; swipe refresh below only calls
        // ReLoad on the list.
        listview.setData(adapter,url);
        // Publishes this list through a static field so PhraseActivity can reach it after the add
        // button opens it.
        PhraseActivity.listview = listview;
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				listview.ReLoad();
			}
		});	
        setStatusColor("black");		
    }
	public void open(){
		list.setVisibility(View.VISIBLE);
		Animation anim = AnimationUtils.loadAnimation(this.context,R.anim.open_up);
		// Fill-after keeps the panel at the animation's end position instead of snapping back.
		anim.setFillAfter(true);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		list.startAnimation(anim);
	}
	public void close(){
		list.setVisibility(View.VISIBLE);
		Animation anim = AnimationUtils.loadAnimation(this.context,R.anim.close_down);
		anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                // Dismissal waits for the close animation to end so the panel visibly slides out
                // first; calling dismiss directly would cut the animation off.
                PhraseDialog.this.dismiss();
            }
        });
		list.startAnimation(anim);
	}
	@Override public void onClick(View v) {
		switch (v.getId()) {
		case R.id.close:
            close();
            break;
		case R.id.add:
            // An empty bundle is attached, so PhraseActivity gets no extras from here.
            Intent intent = new Intent(this.context,PhraseActivity.class);
            Bundle bundle = new Bundle();
            intent.putExtras(bundle);
            this.context.startActivity(intent); 
			break;
		// Tapping the area outside the panel does the same as the close button.
		case R.id.root:
            close();
			break;
		}
    }
}
