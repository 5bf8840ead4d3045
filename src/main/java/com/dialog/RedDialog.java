/*
 * Shows a modal card with a title, a content text and a number, each parsed through User.readHTML
 * with clickable links, plus one button that dismisses it. All views are bound and filled in the
 * constructor, so the card is ready before show(). backable and touch decide whether the back key
 * and taps on the surrounding root close it.
 */
package com.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvinor.qingsu.R;

import tools.User;

public class RedDialog extends SafeDialog implements View.OnClickListener{
    Context context = null;
    TextView title; TextView content; TextView num;
	TextView button;  public boolean backable = true;User user;
	public RedDialogListener listener;
	public interface RedDialogListener{
		public void Select(String id); 
	}	public void SetListener(RedDialogListener listener){this.listener = listener;}
	View center; RelativeLayout root;
	public RedDialog(Context context,String title, String content,String num,String button){
		super(context, R.style.Dialog);		
		this.context = context; user = new User(context);
        this.context = context; user = new User(context);
        setContentView(R.layout.dialog_red);
        this.title = (TextView)this.findViewById(R.id.title);
        this.content = (TextView)this.findViewById(R.id.content);
        this.num = (TextView)this.findViewById(R.id.num);

 		this.button = (TextView)this.findViewById(R.id.button);   
  		// The readHTML output goes into the TextView, and LinkMovementMethod makes any links in it
  		// respond to taps.
  		this.title.setText(user.readHTML(title)); this.title.setMovementMethod(LinkMovementMethod.getInstance());
 		this.content.setText(user.readHTML(content)); this.content.setMovementMethod(LinkMovementMethod.getInstance());
		this.num.setText(user.readHTML(num)); this.num.setMovementMethod(LinkMovementMethod.getInstance());
		root = (RelativeLayout)this.findViewById(R.id.root); root.setOnClickListener(this);
 		// The button label is set as plain text, unlike the three fields above.
 		this.button.setText(button);
        this.button.setOnClickListener(this);       
    }
    /**
     * When false, taps on the root background no longer dismiss the card; the button still does.
     */
    boolean touch = true; public void setTouch(boolean t){touch = t;}
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
    }
    public void setBackAble(boolean backable){
        this.backable = backable;
    }       
 	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
         // Back is always consumed here, so with backable false the key does nothing rather than
         // falling through to default handling.
         if (keyCode == KeyEvent.KEYCODE_BACK) { if(backable) this.dismiss(); return true; }
         return super.onKeyDown(keyCode, event);
    } 
	@Override public void onClick(View v) {
		switch (v.getId()){
		case R.id.button: this.dismiss(); break;
   		case R.id.root: if(touch) this.dismiss(); break;
 		}
	}
}
