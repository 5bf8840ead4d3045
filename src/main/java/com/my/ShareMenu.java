/*
 * A clickable share option inflated from a layout and set up from the XML attributes title, text
 * and tag; the tag also names the drawable used as the icon. A click derives a platform key from
 * the tag and stores it in the static ShareAction.pf. It also dismisses the dialog when the action
 * is "unlock", and copies an amount taken from the content description when that description's
 * action is "income" or "coin". Finally it starts ShareActivity with the key in its extras.
 */
package com.my;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dialog.ShareDialog;
import com.jalvinor.qingsu.R;
import com.jalvinor.qingsu.ShareAction;
import com.jalvinor.qingsu.ShareActivity;

import tools.Say;
import tools.User;

public class ShareMenu extends RelativeLayout implements View.OnClickListener{
	public ShareDialog dlg;
	String tag = "";
	public TextView title,text;
	public ImageView icon;
    public Context context;
    User user;
    
    /**
     * This form inflates nothing, so title, text, icon and user stay null; onClick and the setters
     * rely on the attribute form.
     */
    public ShareMenu(Context context){
    	super(context);
    	this.context = context;
    }
    
    public ShareMenu(Context context, AttributeSet attrs) {
    	super(context,attrs);  
    	this.context = context;
    	user = new User(context);
    	
        LayoutInflater.from(context).inflate(R.layout.share_menu, this, true);

        icon = (ImageView)findViewById(R.id.icon);
        title = (TextView)findViewById(R.id.title);
        text = (TextView)findViewById(R.id.text);
        
        setOnClickListener(this);
        
    	String _title = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "title");
    	String _tag = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "tag");
    	String _text = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
    	
    	tag = _tag;
    	
        title.setText(_title);
        text.setText(_text);
        
        // The drawable is looked up by name in this app's package: tag "share_x" loads drawable
        // share_x, and an unknown name yields id 0.
        if(tag != null){
            String packageName = context.getApplicationInfo().packageName;
            int id = context.getResources().getIdentifier(_tag, "drawable",packageName);
    		icon.setImageResource(id);
        }else{
        	// Without a tag, the icon takes up no space.
        	icon.setVisibility(GONE);
        }
		
		setClickable(true);
    }
    
    public void setDialog(ShareDialog dlg){
    	this.dlg = dlg;
    }
    
    public int dip2px(float dpValue){
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int)(dpValue*scale+0.5f);
	}
    
    public void setTitle(String atitle){
		title.setText(atitle);
    }
    
    /**
     * Makes the text visible again in case it was hidden; color is a colour value, not a resource
     * id.
     */
    public void setText(String atext,int color){
    	text.setVisibility(View.VISIBLE);
		text.setText(atext);
		text.setTextColor(color);
    }
    
    public void setText(String atext){
    	text.setVisibility(View.VISIBLE);
		text.setText(atext);
    }
    
	@Override
	public void onClick(View v) {
		// Underscores are removed first, then "share": tag "share_x" becomes "x", and a null tag
		// becomes an empty string.
		String pf = tag == null ? "" : tag.replace("_","").replace("share", "");
		ShareAction.pf = pf;
		
		// ShareAction.pf has already been stored when this check fails, so only the message is
		// shown and no activity starts.
		if(ShareAction.action == null){
			Say.show(context, "info","分享错误 请重新尝试");
			return;
		}
		
		// For the "unlock" action, dlg must have been set with setDialog before the click.
		if(ShareAction.action.equals("unlock")){
			dlg.dismiss();
		}
		
		// The description is passed to user.Request twice, for "action" and "amount";
		// ShareAction.amount changes only when the action is income or coin.
		if(getContentDescription() != null){
			String desc = getContentDescription().toString();
			
			String action = user.Request(desc,"action");
			String amount = user.Request(desc,"amount");
			
			if(action.equals("income") || action.equals("coin")){
	  			ShareAction.amount = amount;
			}
		}
		
		Intent intent = new Intent(context,ShareActivity.class);
		
		Bundle bundle = new Bundle();
		// The key travels both in the static ShareAction.pf and in this bundle under "pf".
		bundle.putString("pf",pf);
		
		intent.putExtras(bundle);
		context.startActivity(intent);
	}
}
