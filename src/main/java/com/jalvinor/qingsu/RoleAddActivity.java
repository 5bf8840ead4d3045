/*
 * Form that creates a new role from a nickname and a gender. The radio group listener sets gender,
 * and Add checks both fields and shortens the nickname. Add then posts sid, nick and gender to
 * role/add.jsp on a worker thread. The reply goes through the response field and the handler to
 * Add2 on the main thread.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.my.MyActivity;
import com.my.MyEditText;
import com.my.Pop;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Alert;
import tools.Say;
import tools.User;
import tools.myURL;

/**
 * 添加角色
 */
public class RoleAddActivity extends MyActivity {

	String uid;
	String sid;
	Context context;
	User user;
	String nick;
	/**
	 * Empty until a radio button is picked; Add refuses to submit while it is empty.
	 */
	String gender="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.role_add);
		
		context = this;

		user = new User(this);
		sid = user.getSID();

		initRadio();
	}
	
	public void onClick(View view){
		if(view.getId()==R.id.submit){
			Add();
		}
	}

	//-------------------------

	public void Add(){
		MyEditText c_nick=(MyEditText) findViewById(R.id.c_nick);
		nick=c_nick.getText().toString();
		if(nick.equals("")){
			Say.show(context, "info", "请输入昵称");
			return;
		}
		// Names of 8 or more characters are cut to their first 7; for example, an 8-character name
		// loses its last character. Names of 7 characters or fewer are sent as typed.
		if(nick.length()>=8){
			nick=nick.substring(0,7);
		}
		if(gender.equals("")){
			Say.show(context, "info", "请选择性别");
			return;
		}
		Pop.show(context, "loading", "正在创建");
		new Thread(){
			public void run(){
				Map<String, String> params = new HashMap<String, String>();
				params.put("sid", sid);
				params.put("nick", nick);
				params.put("gender", gender);
				String url = getString(R.string.server)+"role/add.jsp";
				// Stored in a field for Add2; the literal "error" marks a failed request.
				response = myURL.post(url,params);
				if(response.equals("error")){
					handler.sendEmptyMessage(-1);
				}else{
					handler.sendEmptyMessage(ADD);
				}
			}
		}.start();
	}

	String response;
	//请求状态代码
	static final int ADD =1;
	/**
	 * Created on the main thread, so Add2 can update the pop and alerts.
	 */
	Handler handler=new Handler(){
	    public void handleMessage(Message msg){
	    	if(msg.what==ADD){
	    		Add2();
	    	}else if(msg.what==-1){
	    		Pop.close();
	    		Say.show(context, "info", "创建失败");
	    	}
	    }
	};
	
	public void Add2(){
		try{
			JSONObject object = new JSONObject(response);
			// remark is read before uid, so a reply without remark goes to the failure branch even
			// if it has a uid.
			String remark = object.getString("remark");
			int uid;
			uid = object.getInt("uid");
			// A uid above 0 means the role was created; otherwise the server's remark is shown. A
			// reply that is not valid JSON closes the loading pop and shows a failure notice.
			if(uid>0){
				Pop.show(context, "ok2", "添加成功");
			}else{
				Pop.close();
				Alert.show(context,remark);
			}
		}catch(JSONException e) {
			Pop.close();
			Say.show(context, "info", "创建失败");
		}
	}	

	//-------------------------
	
	public void initRadio(){
		RadioGroup rg=(RadioGroup) findViewById(R.id.radioGroup);
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {   
			public void onCheckedChanged(RadioGroup group, int checkedId) { 
				RadioButton rb=(RadioButton) findViewById(rg.getCheckedRadioButtonId());
				// The gender value sent to the server is the checked button's content description,
				// not its label.
				gender=(String) rb.getContentDescription();
			}
		});
	}

}
