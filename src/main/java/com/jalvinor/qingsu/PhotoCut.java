/*
 * Drives an image-change flow for its host Activity, taking crop settings from the request type,
 * which is 'head' unless set, or 'cover'. start launches the system crop action into a temp file,
 * and Upload sends a file to the image server on a worker thread. The reply reaches handler_upload
 * and is parsed by Upload2. An 'ok' check saves the returned URL through HeadUpdate or
 * CoverUpdate, and their replies reach handler, which sets result code 9 with the local path and
 * finishes the Activity.
 */
package com.jalvinor.qingsu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.my.Pop;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Alert;
import tools.MyToast;
import tools.Upload;
import tools.User;
import tools.myURL;

public class PhotoCut {

	Context context;
	User user;
	String type = ""; //类型
	String response="", sid="", uid = "";

	private Uri uri;
	File file_temp;
	int x,y,w,h;

	/**
	 * context must be an Activity, because the cover branch, start and the result methods all cast
	 * it.
	 */
	public PhotoCut(Context context) {
		this.context = context;
		user = new User(context);
		uid = user.getUID2();	
		sid = user.getSID2();
		cacheDir = user.CacheDir();
		type = user.Request("type");
		if (type == null) type = "head";
		if (type.equals("head")) {
			// Head crops are square, 1:1, and come out at 240 by 240 pixels.
			x = 1; y = 1; 
			w = 240; h = 240;
		}
		if (type.equals("cover")) {
			x = 1000; y = 618;
			
			WindowManager wm = ((Activity)context).getWindowManager();
			DisplayMetrics dm = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(dm);
			w = dm.widthPixels; // 屏幕宽度（像素）
			// Cover crops keep a 1000:618 frame at screen width; on a 1080-pixel screen h is 1080
			// * 618 / 1000 = 667, the integer division dropping the .44.
			h = w * 618/1000;
		}
		
		//Android 7.0
		if (Build.VERSION.SDK_INT >= 24) {  
			StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
			StrictMode.setVmPolicy(builder.build());
		}
		
		dir = Environment.getExternalStorageDirectory().toString();
		// The crop writes to temp.jpg at the external storage root, and that path is the default
		// value returned to the caller.
		file_temp = new File(dir, "temp.jpg");
        return_url = file_temp.getPath();
        
	}
	
	public void start(String filePath){
		uri = Uri.fromFile(new File(filePath)); 
    	if (file_temp.exists()) file_temp.delete();

		Intent i = new Intent("com.android.camera.action.CROP");
		i.setDataAndType(uri, "image/*");
		i.putExtra("crop", "true");
		i.putExtra("aspectX", x); //裁剪框比例
		i.putExtra("aspectY", y);
		i.putExtra("outputX", w); //输出图片大小
		i.putExtra("outputY", h);
		
		// uri now names the output file; it is passed as EXTRA_OUTPUT only below API 30.
		uri = Uri.parse("file://" + file_temp.getAbsolutePath());
		if (Build.VERSION.SDK_INT < 30){
			i.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		}
		i.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		i.putExtra("return-data", false);
		// The host Activity gets the crop result back under request code 101.
		i.putExtra("path", file_temp.getPath());
		
		((Activity)context).startActivityForResult(i, 101);
	}
	
	public void Upload(){
        try{
			Pop.show(context, "loading", "正在上传");
			String url = context.getString(R.string.server_img) + 
					"do/photo.jsp?uid=" + uid + "&type=" + type + "&app=like";
			new Thread() {
				public void run() {
					Upload.upload_img(file_temp.getPath(), url, handler_upload);
				}
			}.start();
		}
		catch (Exception e){
			user.Toast(e.toString());
		}
	}
	
	public void Upload(String filePath){
		// The caller later receives this path back instead of the temp file's.
		return_url = filePath;
        try{
			Pop.show(context, "loading", "正在上传");
			String url = context.getString(R.string.server_img) + 
					"do/photo.jsp?uid=" + uid + "&type=" + type + "&app=like";
			new Thread() {
				public void run() {
					Upload.upload_img(filePath, url, handler_upload);
				}
			}.start();
		}
		catch (Exception e){
			user.Toast(e.toString());
		}
	}

	Handler handler_upload = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// -2 means the image was rejected; -1 carries the server's reply in obj, which Upload2
			// parses.
			if (msg.what == -2){
				Pop.close();
				Alert.show(context, "上传失败：图片不合格");
		 	}
			if (msg.what == -1){
	        	String result = msg.obj.toString();
	        	Upload2(result);
	        	return;
		 	}
			if (msg.what >= 0){
				int rate = msg.what;
		 	}
		}
	};
	

	/**
	 * Reads url and check from the JSON reply; on a parse error both stay empty, so the error
	 * branch runs and shows the default message.
	 */
	public void Upload2(String result){
		Pop.close();
    	String url = "", check = "";
    	try {
			JSONObject root = new JSONObject(result);

			url = root.getString("url");
			check = root.getString("check");
			check = URLDecoder.decode(check, "UTF-8");
    	}
		catch (JSONException | UnsupportedEncodingException e) { } 
		
		if (check.equals("ok")){
			if (type.equals("head")) HeadUpdate(url);
			if (type.equals("cover")) CoverUpdate(url);
		}
		else{
			// A check of error:abc shows abc, while a bare error: becomes empty and shows the
			// default text.
			check = check.replaceAll("error:", "");
			if (check.equals("")) check = "图片不合格";
	    	Alert.show(context, check);
		}
	}
	
	/**
	 * Saves the uploaded URL against the session id; any reply other than error counts as success
	 * and posts HEAD.
	 */
	public void HeadUpdate(String pic){
		Pop.show(context, "loading", "保存中");
		String url = context.getString(R.string.server) + "home/head.update.jsp?sid=" + sid + "&url=" + pic;
		new Thread() {
			public void run() {
				response = myURL.get(url);	
				if (response.equals("error")){
					handler.sendEmptyMessage(-1);
					return;
				}
				else{
					handler.sendEmptyMessage(HEAD);
					return;
				}
			}
		}.start();
	}
	
	public void CoverUpdate(String pic){
		Pop.show(context, "loading", "保存中");
		// Works like HeadUpdate but for the cover, posting COVER on success.
		String url = context.getString(R.string.server) + "home/cover.update.jsp?sid=" + sid + "&url=" + pic;
		new Thread() {
			public void run() {
				response = myURL.get(url);	
				if (response.equals("error")){
					handler.sendEmptyMessage(-1);
					return;
				}
				else{
					handler.sendEmptyMessage(COVER);
					return;
				}
			}
		}.start();
	}
	
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A network failure only toasts and closes the popup, leaving the Activity open.
			switch (msg.what) {
				case -1:
					MyToast.show(context, "网络无法连接"); 
					Pop.close();
					break;
				case HEAD:
					Head2();
					break;
				case COVER:
					Cover2();
					break;
			}
		}
	};
	
	public void Head2(){
		Pop.close();
		Intent i = new Intent();
		// Result code 9 carries the local image path as pic, not the server URL, and then the host
		// Activity finishes.
		i.putExtra("pic", return_url);
		((Activity)context).setResult(9, i); 
		((Activity)context).finish();
	}
	
	public void Cover2(){
		Pop.close();
		Intent i = new Intent();
		i.putExtra("pic", return_url);
		((Activity)context).setResult(9, i); 
		((Activity)context).finish();
	}
	
    
	public static final int CUT = 1;
	public static final int UPLOAD = 2;
	public static final int HEAD = 3;
	public static final int COVER = 4;
	
	public static File cacheDir;
	private String dir;
	public String return_url = "";
}
