/*
 * A reusable settings-style row that inflates R.layout.menu into itself. It fills the title, icon
 * and tag from the android-namespace attributes title, contentDescription and tag given in XML.
 * Its setters later reveal and fill the tag, text and num views.
 */
package tools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvinor.qingsu.R;

public class Menu extends RelativeLayout{

	/**
	 * Finishes the hosting screen, which requires context to be an Activity.
	 */
	private View.OnClickListener back_click = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			((Activity) context).finish();
		}
	};

	public Context context;
	public TextView title, text, tag,num;
	public ImageView icon;
	
	/**
	 * Only the XML constructor inflates the layout; with this one the child view fields stay null.
	 */
	public Menu(Context context) {
		super(context);
		this.context=context;
	}

	public Menu(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
		LayoutInflater.from(context).inflate(R.layout.menu,this,true);

		icon=(ImageView) findViewById(R.id.icon);
		title = (TextView) findViewById(R.id.title);
		text = (TextView) findViewById(R.id.text);
		num = (TextView) findViewById(R.id.num);
		tag = (TextView) findViewById(R.id.tag);
		
        String s_title = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "title");
        // The contentDescription attribute holds a drawable name, which is resolved by name in the
        // app's own package.
        String s_icon = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "contentDescription");
		String s_tag = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "tag");


		title.setText(s_title);


		if (s_tag!=null){
            tag.setText(s_tag);
        }
		else{
		    tag.setVisibility(View.GONE);
        }
        
        if (s_icon!=null){
            String PACKAGE_NAME = context.getApplicationInfo().packageName;
            // getIdentifier returns 0 when no drawable has that name.
            int iconId=context.getResources().getIdentifier(s_icon,"drawable",PACKAGE_NAME);
            icon.setImageResource(iconId);
        }
		else{
		    icon.setVisibility(View.GONE);
        }
        

		setClickable(true);
	}


	/**
	 * Despite its name, this overload writes to the tag view and sets its color.
	 */
	public void setText(String s,int c){
		tag.setVisibility(VISIBLE);
		tag.setText(s);
		tag.setTextColor(c);
	}

	public void setTag(String s){
		tag.setVisibility(VISIBLE);
		tag.setText(s);
	}

	public void setText(String s){
		text.setVisibility(VISIBLE);
		text.setText(s);
	}
	
	/**
	 * A count of zero hides the badge. Types "red" and "grey" swap the background, and any other
	 * type keeps the layout's own.
	 */
	public void setNum(int n,String type){
		num.setVisibility(VISIBLE);
		num.setText(String.valueOf(n));
		if (n==0){
			num.setVisibility(GONE);
		}
		if (type.equals("red")){
			num.setBackgroundResource(R.drawable.menu_red);
		}
		if (type.equals("grey")){
			num.setBackgroundResource(R.drawable.menu_grey);
			num.setTextColor(Color.parseColor("#999999"));
		}
	}

}
