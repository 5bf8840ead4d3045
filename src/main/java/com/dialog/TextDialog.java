/*
 * Prompt dialog with a title, an input field and two buttons, all labelled from the constructor
 * arguments; confirming sends the typed text to TextDialogListener and dismisses.
 */
package com.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvinor.qingsu.R;

import tools.User;

public class TextDialog extends SafeDialog implements View.OnClickListener{
    Context context = null; public TextDialogListener listener;
    User user; EditText edit; TextView cancel;TextView title;TextView ok;    
    public void SetListener(TextDialogListener listener){this.listener = listener;} 
	public TextDialog(Context context,String title, String hint, String cancel, String ok){
		super(context, R.style.BgDialog);
		this.context = context;
        setContentView(R.layout.dialog_text);
        this.context = context;
        user = new User(context);
 		this.title = (TextView)this.findViewById(R.id.title); 
 		this.edit = (EditText)this.findViewById(R.id.edit);
        this.title.setText(title); this.ok = (TextView)this.findViewById(R.id.ok);
        this.cancel = (TextView)this.findViewById(R.id.cancel);
        edit.setHint(hint); this.cancel.setText(cancel); this.ok.setText(ok);
  	    this.cancel.setOnClickListener(this);   this.ok.setOnClickListener(this);
  	 }
    
	/**
	 * Prefills the field and puts the cursor after the last character.
	 */
	public void setEdit(String title){this.edit.setText(title); this.edit.setSelection(title.length());}
  
	public interface TextDialogListener{
 		void Select(String id); 
	}	
       @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	// Resize makes the window's layout shrink when the keyboard opens.
    	this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
	@Override public void onClick(View v) {
 		switch (v.getId()) {
 		case R.id.cancel: this.dismiss(); break;
		case R.id.ok: 
			// The listener must be set through SetListener first, since it is called without a
			// null check; an empty field passes "".
			this.listener.Select(edit.getText().toString()); this.dismiss();
 			break;
 		}
 	}
}
