/*
 * Lets the user view and edit the withdrawal account: either an Alipay account plus real name, or
 * a WeChat identity (openid, nickname, avatar) plus real name. On creation, getInfo fetches the
 * stored account on a worker thread, the handler stores the reply in response, and showInfo fills
 * the form and records old_data. submit validates the form for the current pay method. It then
 * saves directly when the key fields still match old_data, or first asks the server through check,
 * whose reply check2 turns into a save or an alert. A successful save reloads the data through
 * getInfo, while the static WX flag and cookies carry WeChat login results into initWXData on
 * resume.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.bumptech.glide.Glide;
import com.dialog.MsgDialog;
import com.my.Load;
import com.my.MyActivity;
import com.my.MyEditText;
import com.my.Pop;
import com.jalvinor.qingsu.wxapi.WXRedirectActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Alert;
import tools.Menu;
import tools.MyLog;
import tools.MyToast;
import tools.Title;
import tools.User;
import tools.myURL;

public class AccountActivity extends MyActivity {
	
	
	/**
	 * Static handle to the live instance, set in onCreate.
	 */
	public static AccountActivity AccountActivity_2;
	
	/**
	 * old_data holds the key fields as loaded from the server, concatenated, so submit can tell
	 * whether they changed.
	 */
	String url="",response,sid,old_data="";
	User user;
	Title title;
    Menu file_price;
    Context context;
    MyEditText c_account,c_name,c_openid,c_nick;
    ImageView c_head;
    RadioButton radio1,radio2; 
    /**
     * Current payment method, compared against the literal labels "支付宝" and "微信"; being static, it
     * outlives a single instance.
     */
    public static String pay="支付宝";
    /**
     * While true, onResume pulls WeChat login data from cookies into the form.
     */
    public static boolean WX;
    
    String account="",name="",openid="",wx_nick="",wx_head="";
    
    /**
     * Message codes for handler; -1 is used for network errors.
     */
    static final int GET=1;   
    static final int SAVE=2;
    static final int CHECK=3;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account);
			
        context=this;
        AccountActivity_2=this;
        user=new User(this);
        sid=user.getSID();
        
        /*
         * 控件
         */
        c_account=(MyEditText)findViewById(R.id.c_account);
        c_name=(MyEditText)findViewById(R.id.c_name);
        c_openid=(MyEditText)findViewById(R.id.c_openid);
        c_nick=(MyEditText)findViewById(R.id.c_nick);
        c_head=(ImageView)findViewById(R.id.head);
        radio1=(RadioButton)findViewById(R.id.radio1);        
        radio2=(RadioButton)findViewById(R.id.radio2);
        
        // Clicks on the WeChat fields open the login prompt through AskLogin.
        c_openid.setClick(onClickListener);
        c_nick.setClick(onClickListener);
        
        /*
         * 初始化
         */
        radio2.setChecked(true);
       
        getInfo(); 
        // Installed after radio2 is checked, so that initial default does not fire the listener
        // and its login prompt.
        initRadio();      
	}
	
	@Override
	public void onResume() {
		if(WX==true){initWXData();}		
		super.onResume();
	}
	
	View.OnClickListener onClickListener = new View.OnClickListener() {	        
        public void onClick(View v) {
        	AskLogin();
        }
    };
    
    public void initWXData(){
		SelectWX();
		
    	c_openid.setText(user.getCookie2("wx_openid"));
		c_nick.setText(user.getCookie2("wx_nick"));
		
		wx_head=user.getCookie2("wx_head");
		// A head URL of 10 characters or fewer counts as absent and leaves the avatar hidden.
		if(wx_head.length()>10){
			
			c_head.setVisibility(View.VISIBLE);
			Glide.with(context)
				 .load(wx_head)
				 .placeholder(R.drawable.empty_pic)
				 .into(c_head);
			
			// The URL is kept as the view's content description so SelectWX can later decide
			// whether to show the avatar.
			c_head.setContentDescription(wx_head);
		}
	}
      
    
    public void submit(){ 

    	String data="";
    	
    	name=c_name.getText();     
        account=c_account.getText();
        openid=c_openid.getText();
        wx_nick=c_nick.getText();
                   
        
	    if(pay.equals("支付宝")){
	    	
	    	if(account.equals("")){
	    		Alert.show(context,"请填写提现账号");
	    		return;
	    	}

	    	if(name.equals("")){
	    		Alert.show(context,"请填写真实姓名");
	    		return;
	    	}  

	    	account=account.trim();
	    	if(account.length()!=11){
		        if(account.indexOf("@")==-1){
		        	Alert.show(context,"请输入正确支付宝账号");
		        	return;
		        }
	        }
	      
	        data=account+name;	    	
	    }
	      
	    if(pay.equals("微信")){    	
	    	if(name.equals("")){
	    		Alert.show(context,"请填写真实姓名");
	    		return;
	    	}
	    	
	    	// An empty openid means no WeChat login yet, so the user is prompted instead of
	    	// submitting.
	    	if(openid.equals("")){
	    		AskLogin();
	    		return;
	    	}
	    	
	    	data=openid+name;
	    }
	    
	    // An unchanged key saves directly; any change goes through the server check first.
	    if(old_data.equals(data)){
	    	save();
	    }else{
	    	check(pay);
	    }	    
	}
	
    //检测是否绑定过，账号是否已存在
	public void check(final String pay){
    	
    	final String android_id=user.getAid();
    	
   	    // The form is copied into fields that the worker thread reads when building params.
   	    name=c_name.getText();     
        account=c_account.getText();
        openid=c_openid.getText();
        wx_nick=c_nick.getText();      
	      
    	Pop.show(context,"loading","检测中");  	

    	//提交数据给服务器		
		new Thread(){
			@Override public void run() {
				Map<String,String> params=new HashMap<String,String>();
				
			    params.put("sid",sid);
			    params.put("pay",pay);
			    params.put("account",account);
			    params.put("name",name);			    
			    params.put("openid",openid);
			    params.put("wx_nick",wx_nick);
			    params.put("wx_head",wx_head);
			    params.put("android_id",android_id);
			    
			    String url=getString(R.string.server)+"withdraw/account.check.jsp";
			    String response=myURL.post(url,params);
				// A reply equal to "error" goes out as code -1; any other reply reaches check2 via
				// CHECK.
				if(response.equals("error")){
					handler.sendEmptyMessage(-1);
				}else{
					handler.obtainMessage(CHECK,response).sendToTarget();
				}
			}
		}.start();
	    
	}
	
	public void check2(){
		String res="",remark="";
    	Pop.close();    	
    	MyLog.show(response);
    	try {
			// If parsing fails, a toast shows the exception and whichever of res or remark was not
			// read stays empty.
			JSONObject json=new JSONObject(response);
			res=json.getString("res");
			remark=json.getString("remark");
		} catch (JSONException e) {
			MyToast.show(context,e.toString());
		}
    	
    	// "success" saves and shows the server's remark, and "save" saves silently; any other res,
    	// including empty, only shows remark and saves nothing.
    	if(res.equals("success")){save();Alert.show(context,remark);return;}
    	if(res.equals("save")){save();return;}
        Alert.show(context,remark);    
	}

    /**
     * Copies the form into the fields, posts them to account.set.jsp on a worker thread, and hands
     * the reply back as SAVE.
     */
    public void save(){      

	   	name=c_name.getText();     
	    account=c_account.getText();
	    openid=c_openid.getText();
	    wx_nick=c_nick.getText();    
	      
	    Pop.show(context, "loading", "保存中"); 

    	//提交数据给服务器		
		new Thread(){
			@Override public void run() {
				Map<String,String> params=new HashMap<String,String>();
				
			    params.put("sid",sid);			    
			    params.put("pay",pay);			    		    
				params.put("account",account);			    		    
			    params.put("name",name);			    
			    params.put("openid",openid);
			    params.put("wx_nick",wx_nick);
			    params.put("wx_head",wx_head);
			    
			    // Unlike check, no android_id is sent here.
			    String url=getString(R.string.server)+"file/account.set.jsp";
			    String response=myURL.post(url,params);
				if(response.equals("error")){
					handler.sendEmptyMessage(-1);
				}else{
					handler.obtainMessage(SAVE,response).sendToTarget();
				}
			}
		}.start();		
	}     
    
	/**
	 * Both the submit and title buttons submit, the test button opens the WeChat redirect
	 * directly, and the WeChat fields switch the form to WeChat mode.
	 */
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.submit:submit(); break;
			case R.id.title_button:
				submit(); 
				break;
			case R.id.test:
				Intent in=new Intent(context,WXRedirectActivity.class);
				startActivity(in);	
				break;
			case R.id.c_openid:
			case R.id.c_nick:
				SelectWX();
			break;
		}
	}
	
	public void getInfo() {
		// The loading indicator is closed in showInfo once the GET reply arrives.
		Load.show(context);

		new Thread(){
			@Override public void run() {
				String url=getString(R.string.server)+"file/account.get.jsp?sid="+ sid;
				String response=myURL.get(url);

				Log.e("--",getString(R.string.server)+"file/account.get.jsp");

				if(response.equals("error")){
					handler.sendEmptyMessage(-1);
				}else{
					handler.obtainMessage(GET,response).sendToTarget();
				}
			}
		}.start();
	}
	
	public void showInfo(){
		Load.close();
	    
		try {
			// A missing key throws JSONException, which is swallowed, so fields read before it
			// keep their new values and the rest keep their old ones.
			JSONObject jo=new JSONObject(response);
			pay=jo.getString("pay");
			account=jo.getString("account");
			name=jo.getString("name");
			openid=jo.getString("openid");
			wx_nick=jo.getString("wx_nick");				
			wx_head=jo.getString("wx_head");
			
			c_account.setText(account);
			c_name.setText(name);
			c_openid.setText(openid);
			c_nick.setText(wx_nick);	
			if(wx_head.length()>10){
				c_head.setVisibility(View.VISIBLE);
				Glide.with(context)
						.load(wx_head)
						.placeholder(R.drawable.empty_pic)
						.into(c_head);
				
				c_head.setContentDescription(wx_head);
			}
			
		} catch (JSONException e) {
			e.toString();
		}
		//只用于验证表单值是否改变
		if(pay.equals("支付宝")){
			old_data=account+name;
			radio1.setChecked(true);
			SelectAlipay();
		}else{
			old_data=openid+name;
			radio2.setChecked(true);
			SelectWX();
		}			
	}

	/**
	 * Shows only the Alipay account field and hides every WeChat view.
	 */
	public void SelectAlipay(){
		pay="支付宝";
		radio1.setChecked(true);
	    c_account.setVisibility(View.VISIBLE);
		c_openid.setVisibility(View.GONE);
		c_nick.setVisibility(View.GONE);
		c_head.setVisibility(View.GONE);
	};
	
	public void SelectWX(){
		pay="微信";
		radio2.setChecked(true);	 
		
		// The avatar is shown only if a head URL longer than 10 characters was recorded; otherwise
		// its visibility is left unchanged.
		String _wx_head=(c_head.getContentDescription()!=null)?
				c_head.getContentDescription().toString():"";
		if(_wx_head==null)_wx_head="";
			
		if(_wx_head.length()>10){
			c_head.setVisibility(View.VISIBLE);
		}
		
		c_account.setVisibility(View.GONE);
    	c_openid.setVisibility(View.VISIBLE);
		c_nick.setVisibility(View.VISIBLE);

	};
	
	public void AskLogin(){
		// Only the "ok" result opens the WeChat redirect; cancelling does nothing.
		MsgDialog dialog=new MsgDialog(context,"","需要使用微信登录自动获取提现账户","","取消","微信登录");
		dialog.listener=new MsgDialog.MsgDialogListener() {
			public void Select(String str) {
				if(str.equals("ok")){
					Intent in=new Intent(context,WXRedirectActivity.class);
					startActivity(in);	
				}
			};
		};
		dialog.show();
	}
	
	public void initRadio(){
		
		final RadioGroup radioGroup=(RadioGroup)findViewById(R.id.radioGroup);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				//拿到选中值
				pay=(String)((RadioButton)findViewById(radioGroup.getCheckedRadioButtonId())).getContentDescription();
				
				if(pay.equals("支付宝")){
					SelectAlipay();
				}else{
					SelectWX();
					AskLogin();
				}
				
			}
		});
	}
	
	/**
	 * Worker threads post a code here with their reply attached. The reply is stored in response
	 * on the thread that created this handler before each case reads it.
	 */
	Handler handler =new Handler() {
		@Override public void handleMessage(Message msg) {
			// Only String payloads update response; code -1 carries none.
			if(msg.obj instanceof String){response=(String)msg.obj;}
			switch(msg.what){
				case -1:user.NetError();break;
				case GET:showInfo();break;
				// Reloading after a save makes old_data match the newly saved values.
				case SAVE:Pop.show(context,"ok","保存成功");getInfo();break;
				case CHECK:check2();break;
				default:break;
			}
		}
    };

	@Override
	protected void onDestroy() {
		super.onDestroy();

		//微信登录标志置0。
		WX=false;
		// Cleared only while it still refers to this instance, so a newer instance keeps its
		// handle.
		if(AccountActivity_2==this){AccountActivity_2=null;}
	}
}
