/*
 * Composes a feed post made of text, optional photos and an anonymous flag. Photos are picked in
 * PhotosActivity after a permission check. The returned album is kept and shown as tiles in the
 * grid. On submit, each photo is uploaded one at a time, with cur as the index: the progress
 * handler updates the tile's text, upload2 records each successful URL in list, and next moves on.
 * After the last photo, add posts the text, images and anon flag to feed/add.jsp, and the reply
 * reaches add2 through handler.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.ralvatia.MsgTools;
import com.my.MyActivity;
import com.my.Pop;
import com.bramerel.Album;
import com.bramerel.Photo;
import com.bramerel.PhotoPermission;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Alert;
import tools.MyLog;
import tools.MyToast;
import tools.Upload;
import tools.User;
import tools.myURL;

public class SayActivity extends MyActivity {

	Context context;
	String uid="";
	
	User user;
	String sid;
	
	EditText c_content;
	GridView listview;
	SayAdapter adapter;
	View c_anon;

	PhotoPermission photoPermission;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.say);

		context=this;
		user=new User(context);
		uid=user.getUID();
		sid=user.getSID();

		c_content=(EditText)findViewById(R.id.c_content);
		listview=(GridView)findViewById(R.id.listview);
		adapter=new SayAdapter(context);
		listview.setAdapter(adapter);
		c_anon=findViewById(R.id.c_anon);
		
		photoPermission=new PhotoPermission(context);
		PhotoPermission.PermitListener listener1=new PhotoPermission.PermitListener(){
			public void Permit(){
				// The picker opens 30 ms after permission is granted, through the main-thread
				// handler.
				handler.postDelayed(new Runnable(){
					public void run() {
						Intent intent = new Intent(context, PhotosActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("act", "msg");
						bundle.putString("type", "head");
						intent.putExtras(bundle);
						// Request code 102 is matched in onActivityResult, together with result
						// code 9.
						startActivityForResult(intent, 102);
					}
				}, 30);
			}
		};
		photoPermission.setPermitListener(listener1);
		
	}

	public void submit(){
		if(c_content.getText().toString().equals("")){
			MyToast.show(context, "发布内容不能空");
			return;
		}
		// Resets the collected URLs and the photo index so a repeated submit starts over.
		KeyClose();
		list.clear();
		cur=0;
		if(album==null || album.size()==0){
			add();
		}else{
			upload();
		}
	}
	
	//-------------------------
	
	static final int ADD =1;
	Album album;
	int cur;
	
	/**
	 * Message codes from Upload: -2 means the upload failed, with the reason in obj, and moves to
	 * the next photo; -1 means done, with the server's JSON in obj; 0 and above are the percent
	 * uploaded.
	 */
	Handler handler_upload =new Handler() {
		public void handleMessage(Message msg) {

			if(msg.what==-2){
				showText(cur,"上传失败");
				Alert.show(context,msg.obj.toString());
				next();
			}
			if(msg.what==-1){
				String s=msg.obj.toString();
				upload2(s);
			}
			if(msg.what>=0){
				showText(cur,"正在上传 "+msg.what+"%");
			}
		}
	};
	
	public void upload(){

		// Only the photo at cur is sent; next() calls this again for the following one.
		Photo p=album.get(cur);
		final String img_path=p.getPath();
		final double ratio=p.ratio;
		
		new Thread() {
			public void run() {
				String url=context.getString(R.string.server_img)+"yun.do/photo.jsp?check_do=yes&ratio="+ratio+"&id="+MsgTools.getInstance(context).getMsgID()+"&type=feed&app=yun";
				MyLog.show(url);
				Upload.upload_img(img_path, url, handler_upload);
			}
		}.start();
	}

	public void showText(int cur,String text){
		// Skips the update when there is no tile for this index.
		if(cur>=adapter.array.size())return;
		JSONObject obj=adapter.array.get(cur);
		try {
			obj.put("text",text);
		} catch (JSONException e) {
		}
		adapter.notifyDataSetChanged();
	}
	
	ArrayList<String> list=new ArrayList();
	/**
	 * A photo counts only when check is "ok". Otherwise the decoded reason, with any "error:"
	 * prefix removed, is shown on its tile. Unreadable JSON or encoding shows the upload-failed
	 * text. Either way the chain moves on, so a failed photo is left out of the post.
	 */
	public void upload2(String r) {
		showText(cur,"");
		String str = MsgTools.getInstance(context).getMsgID();
		//{"url":"photo/uid- 20190124/msg/15486534351.jpg","check":"ok","ratio":"1"}
		String check="";
		String url="";
		String ratio="";
		try {
			JSONObject obj = new JSONObject(r);
			check = obj.getString("check");
			check=URLDecoder.decode(check,"UTF-8");
			check=check.replaceAll("error:","");
			url = obj.getString("url");
			ratio = obj.getString("ratio");
		} catch (JSONException | UnsupportedEncodingException e) {
			check="上传失败";
		}
		MyLog.show("ok:"+check+"-"+r);
		if(!check.equals("ok")){
			showText(cur,check);
			next();
		}
		if(check.equals("ok")){
			list.add(url+"?ratio="+ratio);
			MyLog.show("ok:"+url+"?ratio="+ratio);
			next();
		}
	}

	String content="";
	String item="text";
	String remark="";
	
	public void add(){
		content=c_content.getText().toString();
		Pop.show(context, "loading", "正在发布");

		item="text";
		// No photo: plain text. One photo: its URL is appended to the text as [img:url]. Two or
		// more: item becomes photo and remark holds the URLs joined by commas; for example, a list
		// [a?ratio=1, b?ratio=1] becomes a?ratio=1,b?ratio=1.
		if(list.size()==0){
			item="text";
			remark="";
		}else if(list.size()==1){
			item="text";
			content=content+"[img:"+list.get(0)+"]";
		}else{
			item="photo";
			remark=list.toString();
			MyLog.show("photos:"+remark);
			remark=remark.replaceAll("\\[|\\]| ","");
			MyLog.show(remark);
		}
		
		new Thread(){
			public void run(){
				long time=System.currentTimeMillis()/1000;
				Map<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				params.put("item", item);
				params.put("title", "");
				params.put("content",content);
				params.put("remark",remark);
				// The anon flag is the toggle view's content description, "yes" or "no", as set by
				// AnonClick.
				params.put("anon",c_anon.getContentDescription().toString());
				String url = getString(R.string.server)+"feed/add.jsp";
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
	/**
	 * -1 reports a network error through User; ADD checks the reply in add2.
	 */
	Handler handler=new Handler(){
	    public void handleMessage(Message msg){
	    	switch(msg.what){
	    	case -1:
	    		user.NetError();
	    		break;
	    	case ADD:
	    		add2();
	    		break;
	    	}
	    }
	};
	
	public void add2(){
		// Any reply other than ok tells why the post was not kept.
		if(!response.equals("ok")){
			Pop.close();
			Alert.show(context,response);
			return;
		}
		Pop.show(context, "ok2", "发布成功");
	}

	public void next(){
		// Example: with 3 photos, uploads run for cur 0, 1 and 2, and the call after the third
		// sets cur to 3 and posts the feed.
		cur++;
		if(cur<album.size()){
			upload();
		}else{
			add();
		}
	}
	
	//-------------------------
	
	public void init(){
		// Fills the grid with nine empty tiles, each with blank img and text.
		ArrayList<JSONObject> array=new ArrayList();
		listview.setVisibility(View.VISIBLE);
		for(int i=0;i<9;i++){
			try {
				JSONObject obj = new JSONObject();
				obj.put("img","");
				obj.put("text","");
				array.add(obj);
			} catch (JSONException e) {
				break;
			}
		}
		adapter.setArray(array);
		adapter.notifyDataSetChanged();
	}
	
	public void showAlbum(Album album){
		// One tile per album photo, in album order, so showText(cur, …) marks the tile of the
		// photo being uploaded.
		ArrayList<JSONObject> array=new ArrayList();
		try {
			for(int i=0;i<album.size();i++){
				Photo p=album.getPhotos().get(i);
				JSONObject obj = new JSONObject();
				obj.put("img",p.getPath());
				obj.put("text","");
				array.add(obj);
			}
			listview.setVisibility(View.VISIBLE);
		} catch (JSONException e) {
		}
		adapter.setArray(array);
		adapter.notifyDataSetChanged();
	}
	
	//-------------------------
	
	/**
	 * 按钮事件
	 * 
	 * @param view
	 */
	public void onClick(View view){
		if(view.getId()==R.id.title_button){
			submit();
		}
		if(view.getId()==R.id.c_anon){
			AnonClick();
		}
		if(view.getId()==R.id.upload){
			photoPermission.checkPermissions();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 2 is passed on to PhotoPermission.
		if(requestCode==2)photoPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		//requestCode 请求码
		//resultCode 结果码
		//回传的数据是data
	    if (requestCode== 102 && resultCode== 9) {
			// The chosen album arrives under "album". It is shown and kept so that submit uploads
			// it.
			Bundle b=data.getExtras();
			Album album = (Album) b.get("album");
			showAlbum(album);
			this.album=album;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	//-------------------------
	
	public void KeyClose(){
		// Hides the soft keyboard from the content field before the upload or post starts.
		InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        m.hideSoftInputFromWindow(c_content.getWindowToken(),0);
	}

	//-------------------------
	
	public void AnonClick(){
		ImageView c_anon_icon=(ImageView)findViewById(R.id.c_anon_icon);
		// Toggles between "no" and "yes" and swaps the check icon to match; add sends the value as
		// anon.
		if(c_anon.getContentDescription().toString().equals("no")){
			c_anon.setContentDescription("yes");
			c_anon_icon.setImageResource(R.drawable.msg_check_true);
		}else{
			c_anon.setContentDescription("no");
			c_anon_icon.setImageResource(R.drawable.msg_check_false);
		}
	}
	

}
