/*
 * Lets the user choose a tip amount from five preset chips and confirm it through
 * RewardDialogListener. onCreate fills a FlowLayout with the chips, checks the first and animates
 * the panel in. The chip listener keeps one chip checked and keeps price in step with it. Confirm
 * hands the price and the ids given to the constructor to the listener and dismisses at once,
 * while cancel plays the close animation first.
 */
package com.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.my.FlowLayout;
import com.my.ReportTextView;
import com.jalvinor.qingsu.R;

import tools.User;

public class RewardDialog extends SafeDialog implements View.OnClickListener{
    /**
     * Only the six-argument Select is called in this class.
     */
    Context context = null; public interface RewardDialogListener{void Select(String id);void Select(int p, String master, String talk_id, String msg_id, String price,String way);}
    public String master = "";
    public RewardDialogListener listener;
    LinearLayout gift;    TextView cancel;  TextView ok;   
    TextView title;   FlowLayout mLayout;   
    /**
     * Starts at "1" to match the first chip, which onCreate checks by default.
     */
    String[] as; String price = "1";
    String uid;User user;  public String talk_id;public String msg_id;
    String id;int p; public String way;
    int max_price;
    public String style = "";
    public void SetListener(RewardDialogListener listener){this.listener = listener;}
	public RewardDialog(Context context,int p , String master, String id,String talk_id,String msg_id,int max_price){
		super(context, R.style.Dialog); this.context = context;
        user = new User(context); uid = user.getUID2();
        this.id = id; this.master = master; this.p = p;
        this.talk_id = talk_id; this.msg_id = msg_id;
        this.max_price = max_price;
    }	
    /**
     * This constructor sets only the style; p stays 0 and id, talk_id and msg_id stay null, so
     * confirming passes those defaults.
     */
    public RewardDialog(Context context,  String style ){
        super(context, R.style.Dialog);this.context = context;
        user = new User(context); uid = user.getUID2();
        this.style = style;
    }
    public ReportTextView cur = null;
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_reward);
        // Resize lets the window shrink when a keyboard opens, and the hidden state keeps the
        // keyboard closed when the dialog opens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        gift = (LinearLayout)this.findViewById(R.id.gift);
        cancel = (TextView)this.findViewById(R.id.cancel);
        ok = (TextView)this.findViewById(R.id.ok);
        title = (TextView)this.findViewById(R.id.title);
        this.mLayout = (FlowLayout)this.findViewById(R.id.layout);
        // Clears the layout before adding chips, so it holds just the five built here.
        mLayout.removeAllViews();
        String ass[] = {"1元","2元","5元","10元","20元"};
        LayoutInflater minflater = this.getLayoutInflater();
        ReportTextView temp;
        for( int i = 0; i < 5; i ++ ){
            temp = (ReportTextView) minflater.inflate(R.layout.report_text_one, null);
            temp.setText(ass[i]); mLayout.addView( temp );
            // The tag holds the chip's index, 0 to 4.
            temp.setTag( i );
            temp.setOnClickListener(clickListener);
            // Checking chip 0 and storing it in cur keeps the selection consistent with the
            // initial value of price.
            if( i == 0 ) { temp.setChecked( true ); cur = temp ; }
        }
        cancel.setOnClickListener(this); ok.setOnClickListener(this);
        // way is set to "guest" each time the dialog is created, so every confirm passes that
        // value.
        mLayout.setVisibility(View.VISIBLE); way = "guest"; 
        open();
    }
    public void open(){
        this.gift.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(this.context,R.anim.open_down);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
        this.gift.startAnimation(anim);
    }public void close(){
        this.gift.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(this.context,R.anim.close_down);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                RewardDialog.this.dismiss();
            }
        });
        this.gift.startAnimation(anim);
    }
    View.OnClickListener clickListener=new View.OnClickListener() {
        @Override public void onClick(View v) {
            // Unchecking the previous chip first keeps exactly one chip checked.
            if(RewardDialog.this.cur!=null) RewardDialog.this.cur.setChecked(false);
            ReportTextView temp = (ReportTextView) v;
            RewardDialog.this.cur = temp; temp.setChecked(true);
            // Strips the currency suffix, so tapping "20元" sets price to "20".
            String tt = temp.getText().replaceAll("元","");
                RewardDialog.this.price = tt;
            }
        };
	@Override public void onClick(View v) {
        switch(v.getId()){
            case R.id.cancel: this.close(); break;
            // listener must be set through SetListener before confirm, since it is called without
            // a null check; this.id is passed in the master position.
            case R.id.ok: this.listener.Select(p,this.id,talk_id,msg_id,price,way);  this.dismiss(); break;
        }
	}
}
