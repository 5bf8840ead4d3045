/*
 * Lets the user pick one of four text sizes, previews it on c_content, and saves it both as a
 * cookie and through FileUpdateOne. onCreate builds one SizeMenu per size and checks the one equal
 * to the saved size. The shared click listener moves the check mark and keeps the chosen menu in
 * cur.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.my.FlowLayout;
import com.my.MyActivity;
import com.my.SizeMenu;

import java.util.ArrayList;
import java.util.List;

import tools.FileUpdateOne;
import tools.User;

public class TextSizeActivity extends MyActivity {

	FlowLayout flow_size;

	Context context;
	User user;
	 
	TextView c_content;
    String sid;

	FileUpdateOne one;

	public SizeMenu cur=null;
	
	@Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.text_size);
        context = this;
        user = new User(this);
        
        c_content = (TextView) findViewById(R.id.c_content);
        flow_size = (FlowLayout) findViewById(R.id.flow_size);
        flow_size.removeAllViews();
        
        sid = user.getSID2();
        one=new FileUpdateOne(context,sid);

        // 15 is used when no cookie exists; a saved "20.0" parses back to 20.0 and matches the 20
        // option exactly. Non-numeric text throws NumberFormatException.
        float cur_size = 15;
        String text_size = user.getCookie("text_size");
		if(text_size != null) {
			cur_size = Float.parseFloat(text_size);
		}

		List<Size> arr=new ArrayList<Size>();
		arr.add(new Size("标准",15));
		arr.add(new Size("大",20));
		arr.add(new Size("特大",25));
		arr.add(new Size("超大",30));

        for(int i=0;i<arr.size();i++){

        	SizeMenu child = new SizeMenu(context);

			Size temp=arr.get(i);

        	child.setText(temp.text,temp.size);
			flow_size.addView(child);		
			child.setOnClickListener(click_size);			
			child.setChecked(false);

            // A saved size that is not one of the four leaves every option unchecked and cur null,
            // which the click handler allows for.
            if(temp.size==cur_size) {
                child.setChecked(true);
                cur=child;
            }			
        }
    }

    View.OnClickListener click_size=new View.OnClickListener(){
		@Override
		public void onClick(View v){
			
			if(cur!=null) {
				cur.setChecked(false);
			}
				
			SizeMenu temp;
			temp=(SizeMenu)v;
	
			cur=temp;
			cur.setChecked(true);
		
			float size=cur.getSize();

			c_content.setTextSize(size);

			// 15 is stored as null, so onCreate falls back to its 15 default when getCookie then
			// returns null. Other sizes are stored as float text such as "25.0", and the same text
			// is passed to one.Do.
			if(size==15) {
				user.setCookie("text_size", null);
			}else{
				user.setCookie("text_size", size+"");
			}

            one.Do("text_size",size+"");
	    }
	};
    
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg){
			switch(msg.what){
				case -1://链接出错				
					user.NetError();
					break;
			}
		}
	};
	
	public void onClick(View v) {
		switch (v.getId()) {
		    case R.id.title_button:
		        Intent intent = new Intent(context, CertAddActivity.class);
			    Bundle b = new Bundle();
			    b.putString("type","school");
			    intent.putExtras(b);		
			    context.startActivity(intent);
			    overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
		        break;
		}
	}

	public class Size{
		
		String text;
		float size;

		public Size(String text,float size){
			this.text=text;
			this.size=size;
		}	

	}
	
}
