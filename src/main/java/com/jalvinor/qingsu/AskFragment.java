/*
 * Hosts the question list: it builds the list URL from the user id, item and type, and hands it
 * with the AskAdapter to MyListView for paged loading. Pull-to-refresh stops any playing voice and
 * reloads. When the list is past its first page, Refresh asks the server about posts newer than
 * the top row on a worker thread, and a Handler shows the returned text in the c_new banner on the
 * thread that created the fragment. Tapping the banner clears the list and reloads it. setType and
 * scrollToTop use the list view, so they need onCreateView to have run first.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.list.MyListView;
import com.ralvatia.VoicePlayer;

import org.json.JSONException;
import org.json.JSONObject;

import tools.MyLog;
import tools.User;
import tools.myURL;

public class AskFragment extends Fragment {

	public LayoutInflater inflater;
	
	
	String uid;
	User user;
	MyListView listview;
	Context context;
    AskAdapter adapter;
    String url="";
    /**
     * Rows per page requested by MyListView.
     */
    int pageSize=10;
    String feed="";
    public String item="";
    String type="0";
    ImageView btn_add;
    SwipeRefreshLayout refresh;
    
    RadioButton my,talk;
    @Override
    public View onCreateView(LayoutInflater _inflater,
            ViewGroup container, Bundle savedInstanceState) {
        
     	 View view = _inflater.inflate(R.layout.fragment_ask, container,false);
     	 context=getContext();
     	 user=new User(context);
     	 uid=user.getUID2();
     	 listview=(MyListView)view.findViewById(R.id.listview);
     	 c_new=(TextView)view.findViewById(R.id.c_new);
     	 c_new.setOnClickListener(click);
     	 
     	 adapter=new AskAdapter(context);      	
     	 refresh=(SwipeRefreshLayout)view.findViewById(R.id.refresh); 
     	
     	 listview.setRefresh(refresh);
     	 refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
	 			@Override
				public void onRefresh() { 
	 				StopVoice();
	 				listview.ReLoad();
				}
	 		});
     	 
     	 initURL();
     	 
     	 return view;
     }

    public void scrollToTop(){    	
    	listview.ReLoad();
        listview.setSelection(0);
    }
    
    /**
     * Only stores the value; it reaches the server on the next initURL.
     */
    public void setItem(String _item ) {
    	item=_item;
    }
    
    /**
     * Clears the list first, then maps null, "null", "", and "my" to "0" before reloading with the
     * new type.
     */
    public void setType(String _type) {    	
    		listview.Clear();
    	    type=_type; 
    	    if (type==null)
    	    	type="0";
    	    if (type.equals("null")||type.equals("")||type.equals("my"))
      	    	type="0";
    	    
    	
    	initURL();
    }	
    
    public void initURL() { 
		// Built from the uid read in onCreateView and the current item and type; setData receives
		// it with the page size.
		url =getString(R.string.server)+"talk/list.jsp?uid="+uid+"&item="+item+"&type="+type;
    	MyLog.show(url);
		listview.setData(adapter, url,pageSize);
    }
  
    /**
     * Resets the shared player, with cur set to "-1" and playing false, then clears the adapter's
     * play flags so no row still shows as playing.
     */
    public void StopVoice(){     	  
   	 VoicePlayer.getInstance(context).stop(); 
   	 VoicePlayer.getInstance(context).cur="-1";
		  	  VoicePlayer.getInstance(context).playing=false; 
		  	 if (adapter!=null){  
		  		adapter.StopAllVoice();
		  		 if (adapter.voiceBar!=null)
		  			 adapter.voiceBar.stop();
		  	 }		     	 
    }
    
    /**
     * On page 1 the list simply reloads; past page 1 it keeps its place and only checks for newer
     * posts using the top row's id.
     */
    public void Refresh() {	
    	if (listview==null)
    		return;
    	if (listview.page==1)
    	  listview.ReLoad();    
    	if (adapter==null||adapter.array==null||adapter.array.size()<=0)
    		return;
    	JSONObject json=adapter.array.get(0);
    	String id="";
    	try {
    		id=json.getString("id");
    	}catch(JSONException e){} 
    	if (listview.page>1)
    		New(id);
    	
    }
    
    String response="";
    static final int NEW=1;
    TextView c_new;
    public void New(String id)  { 
    	String url=context.getString(R.string.server)+"talk/new.ask.jsp?id="+id;
	  	 MyLog.show(url);
    	new Thread() { 
	        public void run() {     	        
	        	// Stored in a field because the handler reads it later on another thread; NEW
	        	// tells the handler to parse it.
	        	response = myURL.get(url);
	        	handler.sendEmptyMessage(NEW);    	  	       		
	        }
		}.start();
    }
    
    View.OnClickListener  click =new View.OnClickListener() {
  		 public void onClick(View v) {
  			 switch (v.getId()) {   				
  				case R.id.c_new:
  			 		listview.Clear();
  			 		listview.ReLoad();  			 		  					 		
  			 		c_new.setVisibility(View.GONE);  			 		  			 		
  				 	break;
  			 }//switch
  		 }
  	 };
  	 
  	 Handler handler=new Handler() {
  		 public void handleMessage(Message msg) { 
  			 switch (msg.what) {    				
  				case NEW:
  			 		New2();   			 		  					 		
  			 	break;	
  			 }//switch
  		 }
  	 };
  	 
  	 /**
  	  * An empty "text" hides the banner and any other value is shown as the banner text; malformed
  	  * JSON leaves the banner unchanged.
  	  */
  	 public void New2() {
  		 	try {
  		 		JSONObject	json=new JSONObject(response);
  		 		String text=json.getString("text");
  		 		if (text.equals("")) {
  		 			c_new.setVisibility(View.GONE);  	 			
  		 		} else {
  		 			c_new.setVisibility(View.VISIBLE); 
  		 			c_new.setText(text);  		 			
  		 		}
  		 	}catch(JSONException e){}
  	 }//New2
  	 
  	
  	 
   
        
 }//fragment
