/*
 * Shows a rating dialog where the user picks a score from grade labels fetched from the server,
 * optionally writes a remark and marks it anonymous, then posts the rating and may send a
 * notification through Notify. Each network call runs on a plain thread that stores the raw reply
 * in the shared response field and posts a message code to handler. handler then runs the matching
 * second stage on the thread that created the dialog, giving the chains Conf to Conf2, and on
 * submit Add to Add2, Notify and Notify2. setData must be called before the dialog is created,
 * because onCreate reads item and anon.
 */
package com.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvatia.Notify;
import com.my.CommentMenu;
import com.my.FlowLayout;
import com.my.Load;
import com.my.Pop;
import com.jalvinor.qingsu.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.MyLog;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class CommentDialog extends SafeDialog implements View.OnClickListener {
	Context context = null;


	String grade;
	RelativeLayout root;
	View submit;
	String item="";
	String uid2;
	ImageView close;
	String talk_id;
	String answer_id;
	FlowLayout flow_grade;
	TextView c_title;
	EditText c_remark;
	/**
	 * Its content description holds the anonymity flag as "yes" or "no"; Add and Notify2 read it
	 * from here, not from the anon field.
	 */
	View c_anon;
	ImageView c_anon_icon;
	LinearLayout list;
	String data = "";
	String[] gs;
	JSONObject json;
	public String duration = "";
	/**
	 * Sent as the role query parameter when Conf fetches grade tags; since Conf runs in onCreate,
	 * change it before the dialog is shown.
	 */
	public String role="angel";
	/**
	 * Initial anonymity choice, applied once in onCreate; later toggles only change c_anon's
	 * content description.
	 */
	public String anon="no";
	String callid="";

	/**
	 * Raw reply of the latest request, written on a worker thread and read by Conf2 or Notify2
	 * after the handler message; each new request overwrites it.
	 */
	String response="";

	public void SetListener(CommentDialogListener listener){
		this.listener=listener;
	}
	public CommentDialogListener listener;
	public interface CommentDialogListener{
		/**
		 * Called once after a successful submit, with the score rendered like "3分" and the remark
		 * text.
		 */
		public void success(String s,String remark);
	}

	/**
	 * Variant for rating an answer: talk_id and answer_id go into the add.talk.jsp query.
	 */
	public void setData(String item, String uid, String uid2, String talk_id, String answer_id,String anon){
		this.item = item;
		this.uid=uid;
		this.uid2=uid2;
		this.talk_id=talk_id;
		this.answer_id=answer_id;
		this.anon = anon;
	}
	/**
	 * Variant for rating a call: anonymity starts as "no", and only callid is used by the chat
	 * URL.
	 */
	public void setData(String item, String uid, String uid2, String callid){
		this.item = item;
		this.uid=uid;
		this.uid2=uid2;
		this.callid=callid;
		this.anon="no";
	}
	User user;
	String title = "";
	String uid;

	public CommentDialog(Context context) {
		super(context, R.style.Dialog);
		this.context = context;
		user=new User(context);
		// Default uid from User; either setData overwrites it.
		uid=user.getUID2();
		this.title = title;
		this.data = data;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_comment);
		// Resizes the window when the keyboard opens and keeps the keyboard hidden when the dialog
		// first appears.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		submit=findViewById(R.id.submit);
		root = findViewById(R.id.root);
		list = findViewById(R.id.list);
		root.setOnClickListener(this);
		submit.setOnClickListener(this);
		close = findViewById(R.id.close);
		c_title= findViewById(R.id.title);
		c_remark = findViewById(R.id.remark);
		c_anon = findViewById(R.id.c_anon);
		c_anon_icon =findViewById(R.id.c_anon_icon);

		// Titles are set only for "talk" and "chat"; any other item keeps the layout's title.
		if (item.equals("talk")) {
			c_title.setText("对此回答评分");
		}
		if (item.equals("chat")) {
			c_title.setText("对此咨询评分");
		}
		close.setOnClickListener(this);
		c_anon.setOnClickListener(this);

		// Pre-checks the anonymous box when setData asked for it.
		if(anon.equals("yes")){
			c_anon.setContentDescription("yes");
			c_anon_icon.setImageResource(R.drawable.msg_check_true);
		}

		flow_grade = findViewById(R.id.flow_grade);
		// Cleared so that Conf2 adds the only grade buttons.
		flow_grade.removeAllViews();
		open();
		Conf();
	}

	/**
	 * Fetches grade labels for this item and role, with a timestamp parameter that makes each URL
	 * distinct. A reply of "error" goes to handler's -1 branch; anything else goes to Conf2.
	 */
	public void Conf(){
		new Thread() {
			public void run() {
				String url = context.getString(R.string.server)+"/comment/tag.jsp?t="+System.currentTimeMillis()+"&item="+item+"&role="+role;
				MyLog.show(url);
				response = myURL.get(url);
				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(CONF);
				}
			}
		}.start();
	}

	/**
	 * Expects a JSON object whose grade field is a comma-separated list. The button at index i
	 * gets tag i + 1, so "a,b,c" yields buttons scored 1, 2 and 3. A malformed reply only shows
	 * the exception text in a toast and leaves no buttons.
	 */
	public void Conf2(){
		Load.close();
		try {
			json=new JSONObject(response);
			grade=json.getString("grade");
			gs=grade.split(",");

			for (int i=0;i<gs.length;i++ ) {
				CommentMenu bt = new CommentMenu(context);
				bt.setText(gs[i],(i + 1)+"分");
				flow_grade.addView(bt);
				bt.setTag(i + 1);
				bt.setOnClickListener(click_price);
				bt.setChecked(false);
			} 
		}catch (JSONException e) {
			MyToast.show(context,e.toString());
		}
	}


	/**
	 * Selected score, set by click_price from the tapped button's tag; 0 means nothing has been
	 * chosen, and Add refuses to submit.
	 */
	int score=0;
	public void Add(){
		if(score==0){
			MyToast.show(context,"请选择评分");
			return;
		}
		// Stored in the field so that the worker thread and the later success callback use the
		// same text.
		remark=c_remark.getText().toString();

		Pop.show(context,"loading","正在发布");
		new Thread() {
			public void run() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("item", item);
				map.put("score", score+"");
				map.put("remark", remark);
				map.put("anon", c_anon.getContentDescription().toString());

				// Score, remark and anon travel in the POST body. The URL defaults to the talk
				// endpoint; "chat" switches to the call endpoint keyed by callid.
				String url = context.getString(R.string.server)+"comment/add.talk.jsp?uid="+uid+"&uid2="+uid2+"&talk_id="+talk_id+"&answer_id="+answer_id;
				MyLog.show("score:"+score+"");
				if(item.equals("chat")){
					url = context.getString(R.string.server)+"comment/add.chat.jsp?uid="+uid+"&uid2="+uid2+"&callid="+callid;
				}
				response=myURL.post(url,map);
				MyLog.show(url);
				MyLog.show(map.toString());
				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(ADD);
				}
			}
		}.start();
	}
	String remark="";
	/**
	 * Runs after a successful post. The listener hears of the rating only after the notify lookup
	 * also succeeds; if the lookup fails, handler's -1 branch runs instead.
	 */
	public void Add2(){
		Notify();
	}

	public void Notify(){
		new Thread() {
			public void run() {
				String url = context.getString(R.string.server)+"comment/notify.info.jsp?item=talk&uid="+uid+"&uid2="+uid2+"&t="+System.currentTimeMillis();
				MyLog.show(url);
				response = myURL.get(url);
				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(NOTIFY);
				}
			}
		}.start();
	}

	/**
	 * Fields are parsed in order; if a JSONException occurs, the fields after the failing one keep
	 * the defaults above, so a missing notify field counts as "yes".
	 */
	public void Notify2(){
		String title="评价了您";
		if(item.equals("talk")){
			title="评价了您"+"的回答";
		}
		String name="";
		String uid="";
		String uid2="";
		String head="";
		String notify="yes";
		try {
			JSONObject json=new JSONObject(response);
			uid=json.getString("uid");
			uid2=json.getString("uid2");
			name = json.getString("nick");
			head = json.getString("head");
			notify = json.getString("notify");
			// A head without "http" is treated as relative to the image server, so "a.png" becomes
			// server_img + "a.png".
			if(head.indexOf("http")==-1){
				head = context.getString(R.string.server_img)+head;
			}
		} catch (JSONException e) {
			// fields missing from the response keep their defaults
		}

		String time=System.currentTimeMillis()+"";
		String anon=c_anon.getContentDescription().toString();
		// A push goes out only when the recipient allows notifications and the rating is not
		// anonymous; the payload names the activity to open, with the item as a query parameter.
		if(notify.equals("yes")&&anon.equals("no")){
			String payload="com.jalvinor.qingsu.UserCommentActivity?item="+item;
			if(item.equals("talk")){
				Notify.getInstance(context).send(uid,uid2,name,head,"chat",title,payload,time);
			}
			if(item.equals("chat")){
				Notify.getInstance(context).send(uid,uid2,name,head,"chat",title,payload,time);
			}
		}
		// Closes the loading popup opened by Add, reports success, then dismisses without the
		// close animation.
		Pop.close();
		if(listener!=null){
			listener.success(score+"分",remark);
		}
		MyToast.showOK(context,"评价成功");
		this.dismiss();
	}

	/**
	 * Toggles the flag in c_anon's content description and swaps the check icon to match; any
	 * value other than "no" becomes "no".
	 */
	public void AnonClick(){
		String anon=c_anon.getContentDescription().toString();
		if(anon.equals("no")){
			c_anon.setContentDescription("yes");
			c_anon_icon.setImageResource(R.drawable.msg_check_true);
		}else{
			c_anon.setContentDescription("no");
			c_anon_icon.setImageResource(R.drawable.msg_check_false);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.close:
				close();
				break;
			case R.id.submit:
				Add();
				break;
			case R.id.c_anon:
				AnonClick();
				break;
		}
	}


	/**
	 * Message codes posted by the worker threads; -1 is the shared network-error code.
	 */
	static final int CONF=1;
	static final int ADD=2;
	static final int NOTIFY=3;
	/**
	 * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
	 * that constructs the dialog, and every second stage runs there.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case -1:
					// Closes any loading popup and lets User report the error; the dialog stays
					// open, so the user can submit again.
					Pop.close();
					user.NetError();
					break;
				case CONF:
					Conf2();
					break;
				case ADD:
					Add2();
					break;
				case NOTIFY:
					Notify2();
					break;
			}
		};
	};


	public CommentMenu cur = null;
	/**
	 * Keeps a single selection: it unchecks the button held in cur, checks the tapped one and
	 * takes that button's integer tag as the score.
	 */
	View.OnClickListener click_price = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (cur != null) {
				cur.setChecked(false);
			}
			CommentMenu bt = (CommentMenu) v;
			cur = bt;
			bt.setChecked(true);
			int s = Integer.parseInt(bt.getTag().toString());
			score = s;
		}
	};

	/**
	 * fillAfter keeps the panel at its final animated position after it slides in.
	 */
	public void open() {
		list.setVisibility(View.VISIBLE);
		Animation anim = AnimationUtils.loadAnimation(context, R.anim.open_up);
		anim.setFillAfter(true);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
			}
		});
		list.startAnimation(anim);
	}

	/**
	 * Dismisses only in onAnimationEnd, so the dialog stays up until the closing animation
	 * finishes.
	 */
	public void close() {
		list.setVisibility(View.VISIBLE);
		Animation anim = AnimationUtils.loadAnimation(context, R.anim.close_down);
		anim.setFillAfter(true);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				dismiss();
			}
		});
		list.startAnimation(anim);
	}
}
