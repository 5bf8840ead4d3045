/*
 * Test screen whose buttons start a service, time repeated GET requests, or run the empty f3. Each
 * tap first resets sum and i, and the handler maps the same codes to the same methods.
 */
package com.jalvinor.qingsu;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.like.im.ServiceUtils;
import com.my.Star;

import tools.MyLog;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class TempActivity extends Activity {
	
	Context context;	
	User user;
	Star star;
	
	/**
	 * currentTimeMillis is read once, when the activity is created, so every request that f2 sends
	 * carries the same t value.
	 */
	String url="http://api.app.example/api/talk/answer.jsp?sid=SID_PLACEHOLDER&talk_id=291&answer_id=null&myuid=1001&t="+System.currentTimeMillis();
	long t1,t2,sum;	
	int max=10,i=0;
	
	static final int f1=1;
	static final int f2=2;
	static final int f3=3;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.temp);
		context = this;
		user = new User(this);

		star = (Star)findViewById(R.id.star);
		ImageView image=findViewById(R.id.c_level);

		new UserUtils(context,"1002");
	}
	
	@Override
	protected void onDestroy() {
		MyToast.show(context,"onDestroy");
		super.onDestroy();
	}

	Handler handler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
				case -1://链接出错
					user.NetError();
					break;
				case f1:
					f1();
					break;
				case f2:
					f2();
					break;
				case f3:
					f3();
					break;
			}
		}
	};
	
	public void onClick(View view){	
		sum=0;
		i=0;
		switch (view.getId()){
			case R.id.btn_1:
				f1();
				break;
			case R.id.btn_2:
				f2();
				break;
			case R.id.btn_3:
				f3();
				break;
		}
	}

	public void f1(){
		ServiceUtils.getInstance(context).StartAngelService();
	}

	/**
	 * Sends max GETs one after another on a new thread and logs each reply. It then logs whole
	 * milliseconds per request using integer division: ten calls taking 2350 ms in total log 235.
	 */
	public void f2(){
		Thread thread=new Thread(){
			public void run(){
				long t1=System.currentTimeMillis();
				for(int j=0;j<max;j++){
					String json=myURL.get2(url);
					MyLog.show("test:"+json);
				}
				long t2=System.currentTimeMillis();
				MyLog.show("平均耗时:"+(t2-t1)/max);
			}
		};
		thread.start();
	}

	public void f3(){

	}

}
