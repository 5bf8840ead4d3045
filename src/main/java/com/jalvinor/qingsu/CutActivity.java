/*
 * Crops an image chosen by path and uploads the result. onCreate reads the path and crop type from
 * the request and calls start, which launches the system crop activity and points the uri field at
 * a new output file. When the crop activity returns, onActivityResult calls Upload, which reads
 * that file, re-encodes it into the cache directory and sends it to the server on a background
 * thread. handler_upload receives the upload outcome on the main thread, and Upload2 parses the
 * server's JSON reply and shows it in an alert.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;

import com.my.MyActivity;
import com.my.Pop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Alert;
import tools.MyToast;
import tools.Upload;
import tools.User;

public class CutActivity extends MyActivity
{
	Context context;
	String response="";
	
	String sid="";
	String type="";
	
	public static final int CUT = 1;
	public static final int UPLOAD = 2;
	public static final int HEAD = 3;
	/**
	 * These crop parameters stay 0 unless type is "head", which sets a 1:1 aspect ratio and a
	 * 240x240 output.
	 */
	int x;
	int y;
	int w;
	int h;
	public static File cacheDir;
	
	private String dir;							//外部存储根目录
    private static final String CROP_IMAGE_FILE_NAME = "yun_crop.jpg";//保存裁剪结果的文件名称
    private Uri uri;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        context=this;
        setContentView(R.layout.cut);
        user=new User(context);
        sid=user.getSID2();
        cacheDir=user.CacheDir();
        
        type=user.Request("type");
        if(type.equals("head"))
        {
	        x=1;y=1;
	        w=240;h=240;
        }
        
		if (Build.VERSION.SDK_INT >= 24) 
		{
	         StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
	         StrictMode.setVmPolicy(builder.build());
		}
		 
        dir=Environment.getExternalStorageDirectory().toString();	//外部存储根目录
        String path = user.Request("path");
        Uri imageUri2 = Uri.fromFile(new File(path));
        uri=imageUri2;
        start(imageUri2);
	}
	
	public void start(Uri imageUri2)		//开始裁剪
	{
        Intent intent1= new Intent("com.android.camera.action.CROP");
        intent1.setDataAndType(imageUri2,"image/*");
        intent1.putExtra("crop","true");
        intent1.putExtra("aspectX", x);		//宽高比（宽）
        intent1.putExtra("aspectY", y);		//宽高比（高）
        intent1.putExtra("outputX", w);  
        intent1.putExtra("outputY", h);
        intent1.putExtra("return-data",true);	//启用返回数据
        
        // Prefixing a millisecond timestamp gives each crop its own output file in the external
        // storage root, for example "<millis>yun_crop.jpg".
        String temp=System.currentTimeMillis()+CROP_IMAGE_FILE_NAME;
        uri=Uri.parse("file://"+new File(dir, temp).getAbsolutePath());
        intent1.putExtra(MediaStore.EXTRA_OUTPUT,uri);		//输出路径
        intent1.putExtra("outputFormat",Bitmap.CompressFormat.JPEG.toString());		//输出格式
        // Intent extras are keyed by name, so this replaces the earlier "return-data" value of
        // true; the cropped image comes back only through the EXTRA_OUTPUT file.
        intent1.putExtra("return-data", false);        //是否返回剪切图片的数据
		startActivityForResult(intent1, CUT);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data2) 
	{
	    // A cancelled or RESULT_FIRST_USER result closes the screen without uploading; any other
	    // result for the CUT request goes to Upload.
	    if ((resultCode == RESULT_CANCELED || (resultCode == RESULT_FIRST_USER))) 
	    {
	    	finish();
	    }
	    if (resultCode == RESULT_CANCELED || resultCode == RESULT_FIRST_USER)			//取消了选择
	    {
	    } 
	    else 		//上传图片
	    {
	        switch (requestCode) 
	        {
	            case CUT:
		            Upload();
	                break;
	        }
	    }
	    super.onActivityResult(requestCode, resultCode, data2);
	}
	
	private void Upload()
	{
    	try 
    	{
    		// uri is the crop output set in start(), not the source path, so start must have run
    		// before this.
    		InputStream is = getContentResolver().openInputStream(uri);
    		Bitmap bitmap;
    		try
    		{
    			bitmap = BitmapFactory.decodeStream(is);
    		}
    		finally
    		{
    			is.close();
    		}
	        // The fixed name head.jpg means each upload replaces the previous cached copy; it is
	        // written as JPEG at quality 90.
	        File file2 = new File(cacheDir, "head.jpg");
	        if(file2.exists()){file2.delete();}
	        FileOutputStream fos2 = new FileOutputStream(file2);
	        try
	        {
	        	bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos2);
	        	fos2.flush();
	        }
	        finally
	        {
	        	fos2.close();
	        }
	
			 Pop.show(context, "loading","正在上传");
			 // sid and type are appended as query parameters so the server gets the session and
			 // crop kind with the image.
			 String url=context.getString(R.string.server_img)+"yun.do/cut.jsp?sid="+sid+"&type="+type;
			 // The network upload runs on a new thread, and upload_img reports back through
			 // handler_upload.
			 new Thread() 
			 {
				 @Override
				 public void run() 
				 {
					 Upload.upload_img(file2.getPath(), url, handler_upload);
				 }
			 }.start();
    	} 
    	catch (Exception e) 
    	{
    		// Any failure here, such as an unreadable file or a null bitmap from decodeStream
    		// making compress throw, ends up as a toast.
    		user.Toast(e.toString());
		}
	}
	
	/**
	 * Created on the main thread, so its messages run there: -2 means failure with a message in
	 * obj, -1 means done with the server reply in obj, and 0 or above does nothing.
	 */
	Handler handler_upload = new Handler() 
	{ 
		 public void handleMessage(Message msg) 
		 {
		 	if(msg.what==-2)
		 	{
		 		Pop.close();
		 		finish();
		 		Alert.show(context, "上传失败："+msg.obj.toString());
		 	}
			if(msg.what==-1)
			{
				finish();
				String response=msg.obj.toString();
				Upload2(response);
			}
			if(msg.what>=0)
			{
				int f=msg.what;
			}
		 }
	};
	
	/**
	 * If the JSON cannot be parsed, check stays "" and the else branch shows an empty alert.
	 */
	public void Upload2(String response)			//上传完成
	{
		Pop.close();
		String url="";
		String check="";
		try
		{
			JSONObject json=new JSONObject(response);
			url=json.getString("url");
			check=json.getString("check");
			check=URLDecoder.decode(check, "UTF-8");
		}
		catch (JSONException | UnsupportedEncodingException e)
		{
		}
		if(check.equals("ok"))
		{
			Alert.show(context, url);
		}
		else
		{
			// Removes the "error:" prefix before display, so "error:too big" is shown as "too
			// big".
			check=check.replaceAll("error:", "");
			Alert.show(context, check);
		}
		
		
	}
    
    /**
     * On what == -1 it shows a network error, closes the loading popup and finishes.
     */
    Handler handler=new Handler() 
	{ 
		 public void handleMessage(Message msg) 
		 {
			if(msg.what==-1)
			{
				 MyToast.show(context, "网络无法连接");
				 Pop.close();
				 finish();
			}
		 }
	};
}
