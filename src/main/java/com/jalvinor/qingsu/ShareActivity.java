/*
 * Runs a full-screen activity that fetches share content from the server, loads a thumbnail and
 * sends the share to QQ, Qzone or WeChat, chosen by the pf request value. onCreate starts
 * GetContent on a worker thread. The GET message then runs GetContent2, which parses the fields
 * and sets up the SDK clients before GetBMP loads the image. The BMP message stores it in bmp and
 * calls Share, which finishes the activity and calls the platform method. A success callback from
 * the QQ listener runs ShareAction.
 */
package com.jalvinor.qingsu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.TextView;

import com.image.FileUtils;
import com.my.MyActivity;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import tools.MD5;
import tools.Red;
import tools.Say;
import tools.User;
import tools.myURL;

public class ShareActivity extends MyActivity {
	
	Context context;Tencent mTencent;
	User user;Red red;
	TextView text;
	File cacheDir;
	FileUtils fileUtils;
	String response="",uid="",url="",title="",title_long="",content="",content2="",name="",target="",target2="",img="",t_lock="";
	/**
	 * GetContent2 overwrites these with the server's values when parsing succeeds.
	 */
	String appid_wx="YOUR_WX_APP_ID";String appid_qq="";String appkey_weibo="";
	private IWXAPI api;
    /**
     * Holds the thumbnail that the BMP message delivers. It is null if both the cache lookup and
     * the download fail.
     */
    Bitmap bmp=null;public static String action="";
    String pf="";String add="";
	
    Handler handler;
    static final int GET=1;
    static final int BMP=2;
    
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		context=this;
		user=new User(this);
		red=new Red(context);
		cacheDir=user.CacheDir();
		fileUtils=new FileUtils(context);
		
		uid=user.getUID2();
		// A uid of "0" is replaced by "1001" before the content request.
		if(uid.equals("0")){uid="1001";}
		
		// Chooses the platform in Share; a value matching none of the known names shares nothing.
		pf=user.Request("pf");
		
		handler=new Handler()
		{
		    public void handleMessage(Message msg)
		    {    
		    	switch(msg.what)
		    	{
		    	case -1:user.NetError();break;
		    	case GET:GetContent2();break;
		    	case BMP:
		    		{
		    			// The bitmap travels in the message Bundle as a Parcelable under the key
		    			// "bitmap".
		    			Bundle data = msg.getData();
		    			Bitmap bitmap = data.getParcelable("bitmap");
		    			bmp=bitmap;
		    			Share();
		    		}
		    		break;
		    	}
		    }
		};
		
		GetContent();//获取内容
	}
	
	public void Success()
	{
		new ShareAction().Do();
	}
	
	public void GetContent()//获取内容
	{
		// The loading indicator is closed in Share, in the listener callbacks and in onStop.
		Say.show(context, "loading","请稍后");
		final String url=getString(R.string.server)+"share/get.jsp?uid="+uid;
		
		new Thread()
        {
            public void run()
            {            
            	response=myURL.get(url);
            	
            	if(response.equals("error")){handler.sendEmptyMessage(-1);}
            	else{handler.sendEmptyMessage(GET);}
            }
        }.start();

	}
	
	public void GetContent2()//获取内容
	{		
		try 
	    {
			JSONObject  jsonObj = new JSONObject(response);
			title=jsonObj.getString("title");
			title_long=jsonObj.getString("title_long");
			// title_long, content and content2 arrive URL-encoded as UTF-8; the other fields are
			// used as received.
			title_long = URLDecoder.decode(title_long,"UTF-8");//需要解码
			content=jsonObj.getString("content");
			content = URLDecoder.decode(content,"UTF-8");
			content2=jsonObj.getString("content2");
			content2 = URLDecoder.decode(content2,"UTF-8");
			name=jsonObj.getString("name");
			target=jsonObj.getString("target");
			target2=jsonObj.getString("target2");
			img=jsonObj.getString("img");
			appid_qq=jsonObj.getString("appid_qq");
			appid_wx=jsonObj.getString("appid_wx");
			appkey_weibo=jsonObj.getString("appkey_weibo");
			
			user.setCookie("appid", appid_wx);//保存
			t_lock=jsonObj.getString("t_lock");
		}
		catch (JSONException e){user.Toast(e.toString());} 
		catch (UnsupportedEncodingException e) {user.Toast(e.toString());}
		
		// Handed to ShareAction through its static field for use after the share.
		ShareAction.t_lock=t_lock;//下个页面
		
		mTencent = Tencent.createInstance(appid_qq, getApplicationContext());//WebQQ
		
		// The true flag turns on signature checking; registerApp must follow before sendReq is
		// used.
		api = WXAPIFactory.createWXAPI(this, appid_wx, true);//WebWX
    	api.registerApp(appid_wx);
		
		GetBMP(img);
	}

	public void Share()
	{
		Say.close();

		try{
			// The activity finishes before dispatch. finish is overridden to drop the exit
			// animation, and the SDK calls still use this as their activity.
			finish();//关闭
			
			if(pf.equals("qzone")){Qzone();}
			if(pf.equals("qq")){QQ();}
			if(pf.equals("pyq")){Weixin(SendMessageToWX.Req.WXSceneTimeline);}
			if(pf.equals("weixin")){Weixin(SendMessageToWX.Req.WXSceneSession);}
			if(pf.equals("weibo")){Weibo();}
		}
		catch(Exception e){user.Toast(e.toString());}
	}
	
	public void GetBMP(final String url)
	{
		// The MD5 of the URL is the cache key; DownLoad uses the same key, so a downloaded image
		// is found here next time.
		final String tag=MD5.Encode(url);
		
		new Thread()
        {
            public void run()
            {            
            	// Tries the disk cache first and downloads only on a miss.
            	Bitmap bitmap=fileUtils.getBitmapFromFile(tag);
            	
            	if(bitmap!=null){}
            	else{bitmap=DownLoad(url);}
            	
    			Message msg = new Message();
    	        Bundle data = new Bundle();
    	        data.putParcelable("bitmap", bitmap);
    	        msg.setData(data);
    	        msg.what=BMP;
    	        handler.sendMessage(msg);
            }
        }.start();
	}
	
	public Bitmap DownLoad(String url2)
	{		
		Bitmap bitmap=null;
		String tag=MD5.Encode(url2);
		
		final String url=url2;
		
		try
		{
			URL url3=new URL(url);
			HttpURLConnection connection=(HttpURLConnection) url3.openConnection();
			// Connect and read timeouts are 30 seconds each.
			connection.setConnectTimeout(30*1000);
			connection.setReadTimeout(30*1000);
			connection.setInstanceFollowRedirects(true);//可重定向
			
			InputStream inputStream=connection.getInputStream();

			// The stream is written to the cache file first and then decoded from it. Any
			// exception along the way makes the method return null.
			fileUtils.AddToFile(inputStream, tag);//缓存图片
		
			bitmap=fileUtils.getBitmapFromFile(tag);
		}
		catch(Exception e){return null;}
		
		return bitmap;
	}

	public void Qzone()
	{
		// Qzone takes a list of image URLs and uses target and content, while QQ and WeChat use
		// target2 and content2.
		ArrayList<String> img_url=new ArrayList<String>();
    	img_url.add(img);
    	
        final Bundle params = new Bundle();//分享内容
        params.putString("title", title);
        params.putString("targetUrl", target);
        params.putString("summary", content);
        params.putString("appName", name);
        params.putStringArrayList("imageUrl", img_url);
        mTencent.shareToQzone(this, params, new BaseUiListener());
	}
	
	public void QQ()
	{
		final Bundle params = new Bundle();
        params.putString("title", title);
        params.putString("imageUrl", img);
        params.putString("targetUrl", target2);
        params.putString("summary", content2);
        params.putString("appName", name);
        mTencent.shareToQQ(this, params, new BaseUiListener());
	}
	
	private void Weixin(int type)
	{
		//判断手机设备是否安装了微信客户端
        if(!api.isWXAppInstalled()) 
        {
        	user.Toast2("您还未安装微信客户端");return;  
        }
        
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = target2; //分享的链接
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title; //分享的标题

        if(type==SendMessageToWX.Req.WXSceneTimeline) 
        {
        	// Timeline shares replace the short title with title_long.
        	msg.title = title_long;//分享到朋友圈时发送长标题
        }
        
        
        msg.description = content2;//分享的标题下的内容
        msg.setThumbImage(bmp);//设置缩略图
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the request's transaction id.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // Any scene other than session is sent to the timeline.
        req.scene = type==SendMessageToWX.Req.WXSceneSession? SendMessageToWX.Req.WXSceneSession:SendMessageToWX.Req.WXSceneTimeline; //发送到好友或朋友圈
        
        api.sendReq(req);
	}
	
	public void Weibo()
	{
		finish();
	}

    
    /**
     * Overridden so that every finish, including those in Share and the listener, closes without a
     * transition animation.
     */
    @Override
	public void finish() 
    {
		super.finish();
		((Activity) context).overridePendingTransition(0, 0); //就这一句
	}
	//---------------------------------------------------------
	protected void onStop()
	{
		// Closes the loading indicator if the activity stops before a callback does.
		try{Say.close();}catch(Exception e){user.Toast(e.toString());}
		super.onStop();
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    
	    // Forwards results to the Tencent SDK so BaseUiListener receives them, but only once
	    // GetContent2 has created mTencent.
	    if (mTencent!= null) 
	    {
	        mTencent.onActivityResult(requestCode, resultCode, data);
	    }
	}
	
	/**
	 * On completion it finishes and runs Success, which calls ShareAction.Do. An error only closes
	 * the indicator and shows a toast, and a cancel finishes without a reward.
	 */
	private class BaseUiListener implements IUiListener
	{
	    @Override
	    public void onComplete(Object response) 
	    {
	    	finish();Say.close();
	    	Success();
	    }

	    @Override
	    public void onError(UiError e) 
	    {
	         Say.close();user.Toast2("发送错误:"+e.toString());
	    }
	    
	    @Override
	    public void onCancel() 
	    {
	         finish();Say.close();
	    }
	}
}
