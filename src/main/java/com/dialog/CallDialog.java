/*
 * Shows a call prompt for one target user and starts an outgoing call through the chat service. On
 * creation it renders any cached "ready" reply for that user at once, then fetches a fresh one on
 * a background thread. The reply comes back through HANDLE, which stores it in response before
 * showInfo fills the views and caches it. The phone button runs Call, which checks
 * ChatService.state, asks the server to check the call and hands that reply to Call2. On success
 * Call2 opens ChatActivity, starts ChatService with the reply's parameters and dismisses the
 * dialog; the voice button only calls the registered listener.
 */
package com.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.chat.ChatActivity;
import com.chat.ChatService;
import com.calnozo.Mqtt;
import com.like.im.ServiceUtils;
import com.my.Load;
import com.my.RoundImageView;
import com.jalvinor.qingsu.PayActivity;
import com.jalvinor.qingsu.R;
import com.jalvinor.qingsu.RegistPhoneActivity;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Cache;
import tools.MyLog;
import tools.MyToast;
import tools.Title;
import tools.User;
import tools.myURL;

/**
 * Views, cache and the caller's uid are set up in onCreate, so the methods that touch them only
 * work after the dialog has been created.
 */
public class CallDialog extends SafeDialog implements View.OnClickListener {

	Context context;
	Title title ;
	User user;

    /**
     * Called only by the voice button; when it is null that button does nothing.
     */
    public CallDialogListener listener ;
    

    /**
     * Bound in onCreate and null until then.
     */
    LinearLayout voice_div,phone_div,content,call_voice,call_phone ;
    TextView c_res,c_line,c_phone_text ;
    /**
     * response holds the latest server reply: the handler overwrites it for every message, and
     * getInfo seeds it from the cache. uid is the user being called.
     */
    String response = "" , uid = "" ;
    boolean first = true, POP = false ;
    
    /**
     * cache_key is "call:" plus the target uid, so each target has its own cached ready reply; a
     * null cache_value means nothing is cached yet.
     */
    Cache cache = null ;
    String cache_key = "" ,cache_value = "";

    
    String myuid = "",myid="" ,myname = "" ;
    /**
     * Filled by getVersion; stays 0 and "" if the package lookup fails, and is sent with the ready
     * request.
     */
    int version_code = 0 ;
    String version_name = "";
    
    static final int CONTACT = 0 ,GET = 1 ,CALL = 2 ;
    /**
     * Background threads post message codes here together with their reply, so the views are touched
     * on the thread that created the dialog. -1 is a network error, GET shows the ready info, CALL
     * handles the check reply.
     */
    Handler HANDLE = new Handler(){
		public void handleMessage(Message msg){
			// showInfo and Call2 read the field rather than msg.obj, so it must be assigned before
			// the switch runs.
			response = (String) msg.obj ;
			switch(msg.what){
				case -1:	Load.close();	user.NetError();	c_res.setText("网络连接失败");	break ;
				case GET:	showInfoTry();	first = false ;	break ;
				case CALL:	Call2() ;break ;
			}
		}
    } ;

    /**
     * Keys copied as strings from the check reply into the service bundle; each must be in the
     * reply, or getString throws and Call2 stops before starting anything.
     */
    String[] params = {"callid","seconds","nick","nick2","head","head2","comment_second","mqtt_server","room_server","room_server2","pcm","pcm2","pcm_server",
      "endpoint","bucket_record","pcm_fast_interal","pcm_fast_total","pcm_interal","pcm_total","pcm_data","always_record","pcm_mode","pcm_equal_interal","pcm_equal_minute_act",
      "audioJitterBufferMaxPackets","audioJitterBufferFastAccelerate","iceTransportsType","transport","BitRate","SimpleRate","SampleRate",
	  "mysdp","volume","volume2","useOpenSLES","disableBuildInAEC","disableBuildInAGC","disableBuildInNS"} ;

	/**
	 * Stores only the context and target uid; views, cache and myuid are set up in onCreate.
	 */
	public CallDialog(Context context, String uid )
	{
		super(context,R.style.BgDialog);
		this.context = context;
		user = new User(context);
		this.uid = uid ;
	}

    
    /**
     * Errors are dropped, leaving the version fields at their defaults.
     */
    public void getVersion(){
		try{
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			version_code = info.versionCode;
			version_name = info.versionName;
		}catch(Exception e){
		}
	}
    
    /**
     * setFillAfter keeps the panel at the animation's last frame instead of snapping back.
     */
    public void show2(){
    	content.setVisibility(View.VISIBLE );
    	Animation animation = AnimationUtils.loadAnimation(context, R.anim.photo_down);
		animation.setFillAfter(true);
		content.startAnimation(animation);
    }
    
	/**
	 * The cache is read before getInfo because getInfo uses cache_value to choose between the
	 * loading spinner and an immediate render; getVersion runs first so the ready URL carries the
	 * version.
	 */
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_call);
		
		user = new User(context);
		myuid = user.getUID();
		cache = new Cache(context);
        cache_key = "call:"+uid ;
        cache_value = cache.get(cache_key);
        
        c_res = (TextView) findViewById(R.id.c_res);
		content = (LinearLayout) findViewById(R.id.content);

        voice_div = (LinearLayout) findViewById(R.id.voice_div);
        phone_div = (LinearLayout) findViewById(R.id.phone_div);
        c_phone_text = (TextView) findViewById(R.id.c_phone_text);
        call_voice = (LinearLayout) findViewById(R.id.call_voice);
        call_phone = (LinearLayout) findViewById(R.id.call_phone);
        
        getVersion() ;
		getInfo();
		initClick();
	}
    
    /**
     * Tapping the backdrop and tapping the close icon both dismiss, via onClick.
     */
    public void initClick(){
        ImageView call_close = (ImageView) findViewById(R.id.call_close);
        RelativeLayout root = (RelativeLayout) findViewById(R.id.root);

        call_close.setOnClickListener(this);
        root.setOnClickListener(this);
        
        call_voice.setOnClickListener(this);
        call_phone.setOnClickListener(this);
    }
    
	/**
	 * Adds 0.5 before truncating, so positive values round to the nearest pixel: 10dp at density
	 * 2.75 gives 27.5 + 0.5 = 28.
	 */
	public int dip2px(float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}


    /**
     * Returns early with no context; "ok" opens the payment screen and "cancel" only closes the
     * prompt.
     */
    public void Fail(String error){

		if(context==null)return ;

        MsgDialog msgDialog = new MsgDialog(context, "温馨提示", error, "取消","充值") ;
        msgDialog.listener = new MsgDialog.MsgDialogListener() {
            @Override
            public void Select(String val) {
                if(val.equals("ok")){
                    context.startActivity(new Intent(context,PayActivity.class));
                }
                if(val.equals("cancel")){
                }
            }
        };

        msgDialog.show();

    }

    /**
     * A new call is allowed only when ChatService.state is "init" or "finish"; any other state
     * opens the hang-up prompt instead. flag is sent as the voice parameter, and the phone button
     * passes false.
     */
    public void Call(boolean flag){
        if(!(ChatService.state.equals("init")||ChatService.state.equals("finish"))){
            Hangup() ;
            return ;
        }

		context.stopService(new Intent(context,ChatService.class));
		context.stopService(new Intent(context,ChatService.class));
		context.stopService(new Intent(context,ChatService.class));
		
    	String uid2 = uid;
    	// Calling your own uid is refused locally, before any request is made.
    	if(myuid.equals(uid2)){
    		MyToast.show(context, "不能跟自己通话");
    		return ;
    	}
    	String aid = user.getAid() ;

        c_res.setText("呼叫中 请稍后...");
        // The t timestamp makes every check URL different.
        final String url = context.getString(R.string.server)+"call/check.jsp?uid="+myuid+"&uid2="+uid2+"&voice="+flag+"&aid="+aid+"&t="+System.currentTimeMillis();
		Log.e("--", "call-url:"+url);
        new Thread() {
            @Override
            public void run() {
                final String reply = myURL.get(url);
                // The exact string "error" from myURL.get is treated as a network failure and
                // routed to the -1 case.
                if (reply.equals("error"))
					HANDLE.obtainMessage(-1, reply).sendToTarget();
                else
                    HANDLE.obtainMessage(CALL, reply).sendToTarget();
            }
        }.start();
    }

    /**
     * On "ok" it signals hangup and call-cancel if a call has got past "init", stops the service,
     * resets the state, then repeats the stop and reset after 2000 ms.
     */
    public void Hangup(){

        MyDialog dialog = new MyDialog(context, "温馨提示", ChatService.state+"您当前正在通话中，不能发起呼叫，可以先结束当前通话再尝试呼叫", "取消","挂断当前通话") ;
        dialog.listener = new MyDialog.MyDialogListener() {
            @Override
            public void Select(String val) {
                if(val.equals("cancel")){
                }
                if(val.equals("ok")){
					if(!ChatService.state.equals("init")){
                        SendSignal("hangup");
                        SendSignal("call-cancel");
                    }
                    context.stopService(new Intent(context,ChatService.class));
                    context.stopService(new Intent(context,ChatService.class));
                    context.stopService(new Intent(context,ChatService.class));
                    ChatService.state = "init";

                    // new Handler() binds to the calling thread's looper, which here is the thread
                    // running the dialog's click callback.
                    new Handler().postDelayed(new Runnable(){
						public void run(){
                            context.stopService(new Intent(context,ChatService.class));
                            ChatService.state = "init";
                            MyLog.show("稍后再结束一次");
						}
                    },2000);
                }
            }
        };
        dialog.show();
    }

    /**
     * Delivers a signal code to ChatService as a start command whose extras carry act=signal and
     * the code.
     */
    public void SendSignal(String code){
        Intent intent = new Intent(context, ChatService.class);
        Bundle bundle = new Bundle();
        bundle.putString("act", "signal");
        bundle.putString("code",code);

        intent.putExtras(bundle);
        context.startService(intent);
    }
    
    
    /**
     * Parses the check reply stored in response. A missing required key throws JSONException,
     * which is caught and shown as a toast, so nothing is started. Optional keys are read only
     * when has() finds them, otherwise volume and volume2 default to 20, strings to "" and ints to
     * 0.
     */
    public void Call2(){

		Log.e("--","call-res"+response);

    	try{
    		JSONObject jsonObject = new JSONObject(response);
    		String create = jsonObject.getString("create");
    		String res = jsonObject.getString("res");
    		String text = jsonObject.getString("text");
			String remark = jsonObject.getString("remark");
		    String voice = jsonObject.getString("voice");
    	    
    		String callid = jsonObject.getString("callid");
    		String seconds = jsonObject.getString("seconds");

    		String nick = jsonObject.getString("nick");
    		String nick2 = jsonObject.getString("nick2");

    		String head = jsonObject.getString("head");
    		String head2 = jsonObject.getString("head2");

    		int pcm = jsonObject.getInt("pcm");
    		int pcm2 = jsonObject.getInt("pcm2");

			String audioJitterBufferMaxPackets = "";
			if(jsonObject.has("audioJitterBufferMaxPackets"))
				audioJitterBufferMaxPackets = jsonObject.getString("audioJitterBufferMaxPackets");
			String audioJitterBufferFastAccelerate = "";
			if(jsonObject.has("audioJitterBufferFastAccelerate"))
				audioJitterBufferFastAccelerate = jsonObject.getString("audioJitterBufferFastAccelerate");
			String iceTransportsType = "";
			if(jsonObject.has("iceTransportsType"))
				iceTransportsType = jsonObject.getString("iceTransportsType");
			String transport = "";
			if(jsonObject.has("transport"))
				transport = jsonObject.getString("transport");
			int BitRate = 0 ;
			if(jsonObject.has("BitRate"))
				BitRate = jsonObject.getInt("BitRate");
			int SimpleRate = 0 ;
			if(jsonObject.has("SimpleRate"))
				SimpleRate = jsonObject.getInt("SimpleRate");
			String mysdp = "";
			if(jsonObject.has("mysdp"))
				mysdp = jsonObject.getString("mysdp");

			int volume = 20 ;
			if(jsonObject.has("volume"))
				volume = jsonObject.getInt("volume");
			int volume2 = 20 ;
			if(jsonObject.has("volume2"))
				volume2 = jsonObject.getInt("volume2");

			String pcm_server = jsonObject.getString("pcm_server");
			String room_server = jsonObject.getString("room_server");
			String room_server2 = jsonObject.getString("room_server2");
			String mqtt_server = jsonObject.getString("mqtt_server");
			
    		// The reply text is shown as is; if it contains "手机" the user is also asked to bind a
    		// phone number.
    		c_res.setText(text);
    		if(text.indexOf("手机")!=-1){
    			AskPhone() ;
    		}
    		
			// A "coin" result opens the top-up prompt.
			if(res.equals("coin")){
				Fail("对不起，您的余额不足通话一分钟") ;
			}
			
			// The call starts only when res and create are both "ok" and voice is the string
			// "true".
			if(res.equals("ok") && create.equals("ok")&& voice.equals("true")){

	        	Intent it = new Intent(context, ChatService.class);
	        	Bundle bu = new Bundle();
				bu.putString("act", "call") ;
				bu.putString("uid2", uid);
				bu.putString("role", "caller") ;

				for(int i = 0 ; i < params.length ; i++ ){
					String key = params[i] ;
					String val = jsonObject.getString(key);
					bu.putString(key,val);
				}

				// Every param is read before anything starts, so a missing key starts no calling notice.
				context.stopService(new Intent(context,ChatService.class));

				// The calling notice uses the reply's second nick and head.
				String head3 = jsonObject.getString("head2");
	        	String nick3 = jsonObject.getString("nick2");
	        	ServiceUtils.getInstance(context).StartChatTimeService(nick3,"正在呼叫",head3);
	        	ServiceUtils.getInstance(context).StartChatTimeService(nick3,"正在呼叫",head3);
	        	ServiceUtils.getInstance(context).StartChatTimeService(nick3,"正在呼叫",head3);

	        	MyLog.show("运行到这里=-----------");
	        	
				// Closing then starting restarts the Mqtt connection before the call begins.
				Mqtt.getInstance(context).close();
				Mqtt.getInstance(context).start();

				it.putExtras(bu);

        		Intent intent = new Intent(context, ChatActivity.class);
        		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		Bundle bundle = new Bundle();
        		bundle.putString("state", "call-check") ;
        		intent.putExtras(bundle);
        		// Setting the state before starting anything means a later Call sees a state other
        		// than "init" or "finish" and shows the hang-up prompt.
        		ChatService.state = "call-check";
        		context.startActivity(intent);
        		
				// The service is started after the activity is launched, and the dialog is
				// dismissed last.
				context.startService(it);
				dismiss();
			}
    	
    	}catch(JSONException e){
    		MyToast.show(context, e.toString());
    	}
    	
    }
    

    /**
     * "ok" opens the phone registration screen with act=phone.
     */
    public void AskPhone(){
        MsgDialog msgDialog = new MsgDialog(context, "温馨提示", "绑定手机号后才能使用专线电话聊天", "取消","绑定手机号") ;
        msgDialog.listener = new MsgDialog.MsgDialogListener() {
            @Override
            public void Select(String val) {
                if(val.equals("ok")){
                	Intent intent = new Intent(context,RegistPhoneActivity.class);
            		Bundle bundle = new Bundle();
            		bundle.putString("act", "phone") ;
            		intent.putExtras(bundle);
            		context.startActivity(intent);
                }
            }
        };

        msgDialog.show();

    }

    /**
     * Any exception other than JSONException thrown from showInfo is dropped, leaving the dialog
     * as it was.
     */
    public void showInfoTry(){
    	try{
    		showInfo() ;
    	}catch(Exception e){
    	}
    }

    public void showInfo(){

		Load.close();

    	ImageView c_head = (RoundImageView) findViewById(R.id.c_head);
		TextView c_nick = (TextView)findViewById(R.id.c_nick);
        TextView c_cost = (TextView)findViewById(R.id.c_cost_voice);
        TextView c_cost_phone = (TextView)findViewById(R.id.c_cost_phone);
		TextView call_remark = (TextView)findViewById(R.id.call_remark);
        TextView c_voice_text = (TextView)findViewById(R.id.c_voice_text);

        // The reply is cached before parsing, so whatever arrives is what the next open of this
        // dialog renders first.
        cache.set(cache_key,response);
    	
    	try{
    		JSONObject jsonObject = new JSONObject(response);
    		
    		String head = jsonObject.getString("head");
    		String online = jsonObject.getString("online");
			String remark = jsonObject.getString("remark");
			call_remark.setText(remark);
			// The HTML-rendered remark replaces the plain text set just above.
			call_remark.setText(Html.fromHtml(remark));
			if(remark.equals("")){
				call_remark.setVisibility(View.GONE);
			}

			String btn_voice_text = jsonObject.getString("btn_voice_text");
			String btn_voice_style = jsonObject.getString("btn_voice_style");
			String btn_phone_text = jsonObject.getString("btn_phone_text");

    		String nick = jsonObject.getString("nick");
    		String text = jsonObject.getString("text");
    		c_res.setText(text);

    		String price_voice = jsonObject.getString("price_voice");
			String price_phone = jsonObject.getString("price_phone");
    		
    		Glide.with(context.getApplicationContext()).load(head).placeholder(R.drawable.empty_circle).crossFade(10).into(c_head);
    		c_nick.setText(nick);
    		c_cost.setText(Html.fromHtml(price_voice));
			c_cost_phone.setText(Html.fromHtml(price_phone));

			// An empty button text hides that call option; any other text shows the option with
			// that label.
			if(btn_voice_text.equals("")){
				voice_div.setVisibility(View.GONE);
			}else{
				voice_div.setVisibility(View.VISIBLE);
				c_voice_text.setText(btn_voice_text);
			}
			
			// Only "blue" and "grey" change the voice button background; any other value keeps the
			// current one.
			if(btn_voice_style.equals("blue")){
				call_voice.setBackgroundResource(R.drawable.user_call_bg_blue);
			}
			if(btn_voice_style.equals("grey")){
				call_voice.setBackgroundResource(R.drawable.user_call_bg_grey);
			}

			if(btn_phone_text.equals("")){
				phone_div.setVisibility(View.GONE);
			}else{
				phone_div.setVisibility(View.VISIBLE);
				c_phone_text.setText(btn_phone_text);
			}
    		
    	}catch(JSONException e){
    		MyToast.show(context, e.toString());
    	}
    }

	/**
	 * With no cached reply a loading spinner shows until the request returns. With one, the cached
	 * info is drawn at once, and the fresh reply redraws it through the GET case.
	 */
	public void getInfo(){
		
    	if(cache_value == null ){
        	Load.show(context);
    	}else{
    		response = cache_value ;
    		showInfoTry() ;
    	}
    	
    	final String url = context.getString(R.string.server)+"call/ready.jsp?uid="+myuid+"&uid2="+uid+"&version_code="+version_code+"&version_name="+version_name;
        new Thread() {
	        public void run() {
	        	// The reply travels with its message, so the handler parses the reply that belongs
	        	// to that message.
	        	final String reply = myURL.get(url);
	        	if (reply.equals("error"))
	        		HANDLE.obtainMessage(-1, reply).sendToTarget();
	        	else
	        		HANDLE.obtainMessage(GET, reply).sendToTarget();
	        }
        }.start();

    }

    
    /**
     * Stores the listener that the voice button calls.
     */
    public void SetCallListener(CallDialogListener l){
        listener = l ;
    }
    
    public interface CallDialogListener{
    	public void call();
    }

    
	/**
	 * The backdrop and the close icon dismiss, the voice button calls the listener if one is set,
	 * and the phone button starts a non-voice call.
	 */
	public void onClick(View v) {
		
		switch(v.getId()){

        case R.id.root :
		case R.id.call_close :
			dismiss();
			break ;
        case R.id.call_voice:
		    if(listener!=null)
		        listener.call();
			break ;
        case R.id.call_phone:
        	Call(false);
        	break;
		}	
    }
	
	
}
