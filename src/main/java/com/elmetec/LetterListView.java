/*
 * A chat-style ListView that shows a conversation loaded from a URL page by page, and prepends
 * older pages when the user releases or stops scrolling at the very top. setData stores the
 * adapter, URL and page size and calls FirstLoad. PageLoad fetches a page on a background thread,
 * and the handler calls PageLoaded on the main thread to insert the rows into the shared array.
 * Sending text or voice adds a row to array at once, posts it in the background, and on success
 * rewrites the last row's time through UpdateTime. The lock, full and page fields hold the paging
 * state across these calls.
 */
package com.elmetec;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvinor.qingsu.LetterAdapter;
import com.jalvinor.qingsu.R;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Alert;
import tools.User;
import tools.myURL;

@SuppressLint({ "HandlerLeak", "ResourceAsColor", "DrawAllocation", "WrongCall" })
public class LetterListView extends ListView implements AbsListView.OnScrollListener {
	public final String half_text = "下拉刷新";
	public final String full_text = "松开刷新";
	int index;
	int pageSize;
	public TextView nick2;
	public String voice_url;
	public Head head;
	public String uid2,sid,uid;
	public String remark,item,id;
	public int second;
	// Rows from the first visible position to the end, saved by save() so PageLoaded can keep the
	// same row in view after older rows are inserted above it.
	int rowsFromEnd;
	int head_height=60;
	public String state="ready";
	public ImageView loading;
	public LayoutInflater inflater;
	public Context context;
	public String pull="half";
	public int firstY;
	int top;
	public String head1="";
	LetterAdapter adapter;
	ArrayList array = new ArrayList();
	JSONArray jsons = new JSONArray();
	JSONArray jsons2 = null;
	boolean firstLoad=true;
	int page=0;
	String url="";
	String response="";
	// Starts true, so NextCheck does nothing until the first page has arrived.
	boolean lock=true;
	// True when the last page held at least pageSize rows, so an older page may still exist.
	boolean full=false;
	public LetterListView(Context context) {
		this(context, null);
		this.context=context;
	}
	public LetterListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
		head=new Head(context,attrs);
		addHeaderView(head);
		this.setOnScrollListener(this);
		user=new User(context);
		// soundFile is static, so every instance takes its recordings from the file set by the
		// last two-argument constructor.
		cacheDir=user.CacheDir();
		soundFile=new File(cacheDir,"local_record.amr");
	}
	//更新最后一个对话的时间
	public void UpdateTime(String time){
		try {
			// Rebuilds the last row with the server time as "t" and role "out", keeping its uid
			// and content. An empty array makes get(-1) throw, and the catch ignores it.
			JSONObject object=(JSONObject) array.get(array.size()-1);
			String uid=object.getString("uid");
			String content=object.getString("content");
			String data="{'uid': '"+uid+"','role':'out', 'head': '"+head1+"','content':'"+content+"','time':'null','t':'"+time+".0'}";
			JSONObject new_object=new JSONObject(data);
			array.remove(array.size()-1);
			array.add(new_object);
			adapter.setArray(array);
			setSelection(getCount()-1);
		} catch (Exception e) {
		}
	}
	public void setData(LetterAdapter adapter,String url,int pageSize){
		this.url=url;
		this.pageSize=pageSize;
		this.adapter=adapter;
		this.setAdapter(adapter);
		FirstLoad();
	}
	public void setNick(TextView nick2){
		this.nick2=nick2;
	}
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int y = (int) ev.getRawY();// get touch position
		int action = ev.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
			// Releasing a touch may start loading the next older page.
			ActionUp();
			break;
		}
		return super.onTouchEvent(ev);
	}
	public void ActionUp(){
		NextCheck();
	}
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		NextCheck();
	}
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Zero is SCROLL_STATE_IDLE, so a page can also load when a fling stops at the top.
		if(scrollState==0)NextCheck();
	}
	//首次加载
	public void FirstLoad(){
		showLoading();
		// Clears all rows and paging state; PageLoad raises page to 1 before the first request.
		jsons = new JSONArray();
		array = new ArrayList();
		firstLoad=true;
		page=0;
		PageLoad();
	}
	//检查是否需要下一页加载
	public boolean NextCheck(){
		// lock is set by PageLoad and cleared when the page request finishes, so touch and
		// scroll callbacks cannot start a second request while one is running.
		if(lock)return false;
		if(!full)return false;
		// Loads only when the list sits fully at the top: the first position is visible and its
		// top edge is at 0.
		if(!ScrollTop())return false;
		Log("new---------------page");
		// save runs before PageLoad because PageLoad sets lock, and save returns early while lock
		// is set.
		save();
		PageLoad();
		return true;
	}
	//保存当前状态
	public void save(){
		if(lock)return;
		int first=getFirstVisiblePosition();
		int count=getCount();
		// For example, with count 21 and first visible 0, rowsFromEnd is 21; after 20 older rows
		// arrive, count is 41 and PageLoaded selects 41 - 21 + 1 = 21.
		rowsFromEnd = count -first;
		getChildCount();
		View v=getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		Log("first:"+first+"count:"+count+"n:"+rowsFromEnd+"top:"+top);
	}
	//分页加载
	public void PageLoad(){
		setEnabled(false);
		showLoading();
		// page rises before the request so the first call asks for page=1; a failed request lowers
		// it again, so the next try asks for the same page.
		page++;
		lock=true;
		new Thread(){
			public void run(){
				// The reply is handed to the handler, which stores it in response on the main
				// thread.
				String res=myURL.get(url+"&page="+page);
				Log("res:"+res);
				if(res.equals("error")){
					// arg1 set to PageLoad tells the error case to roll back page and release
					// lock; other failures only report the error.
					handler.sendMessage(handler.obtainMessage(-1, PageLoad, 0));
				}else{
					handler.sendMessage(handler.obtainMessage(PageLoad, res));
				}
			}
		}.start();
	}
	User user;
	File cacheDir;
	public void setItems(String item,String id,String remark){
		this.item=item;
		this.id=id;
		this.remark=remark;	
	}
	
	public void VoiceAdd(final String sid,final String uid,final String uid2,final int second){
		this.sid=sid;
		this.uid=uid;
		this.uid2=uid2;
		this.second=second;
		this.voice_url="null";
		// The row shows url "null" until the upload returns the real address.
		String voice="{\"url\":\""+voice_url+"\",\"second\":\""+second+"\"}";
		Log.i("1", voice);
		String data="{'uid': '"+uid+"','role':'out', 'head': '"+head1+"','content':'"+voice+"','time':'null'}";
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(data);
		} catch (JSONException e) {}
		int index=array.size();
		// The new row's index goes to the adapter's setCur; the LetterAdd reply later passes -1.
		adapter.setCur(index);
		array.add(jsonObject);
		adapter.setArray(array);
		adapter.notifyDataSetChanged();
		setSelection(getCount()-1);
		final JSONObject row=jsonObject;
		// The recording is moved to a file of its own, since the next recording rewrites soundFile.
		final File file=new File(cacheDir,UUID.randomUUID()+".amr");
		soundFile.renameTo(file);
		new Thread(){
			public void run(){
				// uploadFile returns the body on HTTP 200, which becomes voice_url, otherwise "error".
				final String res=uploadFile(context.getString(R.string.server_voice)+"tools/upload.amr.jsp?uid="+uid,file);
				file.delete();
				voice_url=res;
				if(res.equals("error"))handler.sendEmptyMessage(-1);
				else
					// This recording's own values and row go with it, since another recording may
					// be sent before this upload ends.
					handler.post(new Runnable(){
						public void run(){
							LetterAddVoice(sid,uid,uid2,res,second,row);
						}
					});
			}
		}.start();
	}
	public void LetterAddVoice(String sid,String uid,String uid2,String voice_url,int second,JSONObject row){
		String voice="{\"url\":\""+voice_url+"\",\"second\":\""+second+"\"}";
		LetterAdd(sid,uid,uid2,voice,"voice",row);
	}
	public void LetterAdd(final String sid,final String uid,final String uid2,final String content2,String type,JSONObject row){
		String content="",gbk="UTF-8";
		try {
			// The local row shows the URL-encoded text, while the POST below sends content2 as
			// given.
			content = URLEncoder.encode(content2, gbk);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		String data="{'uid': '"+uid+"','role':'out', 'head': '"+head1+"','content':'"+content+"','time':'null'}";
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(data);
		} catch (JSONException e) {}
		// Text is appended at the end; for voice, index is one past the placeholder, so index-1 is
		// the placeholder's position.
		int index=type.equals("text")?array.size():array.indexOf(row)+1;
		adapter.setCur(type.equals("text")?index:index-1);
		if(type.equals("text"))array.add(jsonObject);
		else{
			// For voice, this replaces, in its place, the placeholder row that VoiceAdd appended
			// for this recording.
			array.remove(index-1);
			array.add(index-1,jsonObject);
		}
		adapter.setArray(array);
		adapter.notifyDataSetChanged();
		setSelection(getCount()-1);
		new Thread(){
			public void run(){
				Map<String, String> parmas = new HashMap<String, String>();
				parmas.put("sid", sid);
				parmas.put("uid2", uid2);
				parmas.put("content", content2);
				user.Log(content2);
				// item, id and remark come from setItems; until it is called they are null.
				parmas.put("item", item);
				parmas.put("id", id);
				parmas.put("remark", remark);
				String path=context.getString(R.string.server)+"letter/send.jsp";
				String res=myURL.post(path, parmas);
				if(res.equals("error"))handler.sendEmptyMessage(-1);
				else
					handler.sendMessage(handler.obtainMessage(LetterAdd, res));
			}
		}.start();
	}
	
	public void PageLoaded(){
		setEnabled(true);
		try {
			// response was stored by the handler from the message just before this call; the reply
			// must hold head1, nick and data.
			JSONObject object=new JSONObject(response);
			head1=object.getString("head1");
			if(!object.getString("nick").equals("null"))nick2.setText(object.getString("nick"));
			Log(object.getString("data"));
			jsons2=null;
			jsons2 = new JSONArray(object.getString("data"));
			full=true;
			// A short page means no older rows remain; with pageSize 20 and 7 rows, full becomes
			// false and the header is hidden.
			if(jsons2.length()<pageSize){
				full=false;
				hideLoading();
			}
			JSONObject jsonObject;
			for (int i = 0; i < jsons2.length(); i++) {
				jsonObject = jsons2.getJSONObject(i);
				// Each row is inserted at index 0, so the server's order is reversed: the last
				// element of data ends at the top.
				array.add(0,jsonObject);
			}
			adapter.setArray(array);
			adapter.notifyDataSetChanged();
			lock=false;
			// The first page scrolls to the newest row at the bottom; later pages keep the
			// previously visible row in place.
			if(firstLoad){
				setSelection(getCount()-1);
				state="loaded";
				firstLoad=false;
			}
			else{
				setSelectionFromTop(getCount()-rowsFromEnd + 1, head_height);
			}
		} catch (Exception e) {
			Log("error:"+e.toString());
			// On a parse error only lock is released; full keeps its old value, and the list was
			// already re-enabled above.
			lock=false;
		}
	}
	private final int PageLoad=1;
	private final int LetterAdd=3;
	
	Handler handler=new Handler(){
		public void handleMessage(Message msg){
			// Any message with an object overwrites response before the switch reads it.
			if(msg.obj!=null)response=(String)msg.obj;
			switch(msg.what){
			case -1:
				user.NetError();
				hideLoading();
				if(msg.arg1==PageLoad){
					page--;
					lock=false;
					setEnabled(true);
				}
			break;
			case PageLoad:
				PageLoaded();
			break;
			case LetterAdd:
				adapter.setCur(-1);
				adapter.notifyDataSetChanged();
				
				// "black" and "ban" are rejection replies; any other reply is taken as the send
				// time and written into the last row.
				if(response.equals("black"))Alert.show(context, "发送失败，对方已经把你拉黑");
				else if(response.equals("ban"))Alert.show(context, "发送失败，内容中含有违禁词");
				else UpdateTime(response);
			break;
			}
		}
	};
	public void showLoading(){
		head.setVisibility(View.VISIBLE);
		// The header is made visible again because hideLoading sets it to GONE.
		head.showHead();
	}
	public void hideLoading(){
		head.setVisibility(View.GONE);
	}
	
	public void Log(String text){
		Log.i("log", text);
	}
	public boolean ScrollTop(){
		if (getFirstVisiblePosition() != 0)return false;
		View v = getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		Log("ScrollTop()---------------"+top);
		if(top!=0)return false;
		return true;
	}
	static File soundFile;
	// Sends the file as a multipart POST with a single part named "amr", with 10-second connect
	// and read timeouts. It returns the response body on HTTP 200, and "error" on any other code
	// or on any exception.
	public static String uploadFile(String req_url,File soundFile) {
		String end = "\r\n";
		String twoHyphens = "--";
		// A random boundary keeps the file's bytes from being mistaken for a part separator.
		String boundary = UUID.randomUUID().toString();
		String result = null;
		HttpURLConnection con = null;
		InputStream is = null;
		try {
			URL url = new URL(req_url);
			con = (HttpURLConnection) url.openConnection();
			con.setReadTimeout(10000);// milliseconds
			con.setConnectTimeout(10000);// milliseconds
			con.setDoInput(true); // 允许输入流
			con.setDoOutput(true); // 允许输出流
			con.setUseCaches(false); // 不允许使用缓存
			con.setRequestMethod("POST"); // 请求方式
			con.setRequestProperty("Charset", "utf-8"); // 设置编码
			con.setRequestProperty("connection", "keep-alive");
			con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
			DataOutputStream ds = new DataOutputStream(con.getOutputStream());
			ds.write(new StringBuffer()
					.append(twoHyphens)
					.append(boundary)
					.append(end)
					.append("Content-Disposition: form-data; name=\"amr\"; filename=\"local_record.amr\""+end)
					.append("Content-Type: application/octet-stream; charset=utf-8"+end)
					.append(end)
					.toString().getBytes());
			new FileInputStream(soundFile).close();
			is = new FileInputStream(soundFile);
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = is.read(buffer)) != -1) 
				ds.write(buffer, 0, len);
			is.close();
			// The line break ends the file part, then the boundary with two trailing hyphens
			// closes the body.
			ds.write(end.getBytes());
			ds.write((twoHyphens + boundary + twoHyphens + end).getBytes());
			ds.flush();
			int res = con.getResponseCode();
			result = "error";
			if (res == 200) {
				InputStream input = con.getInputStream();
				StringBuffer sb1 = new StringBuffer();
				int ss;
				while ((ss = input.read()) != -1) {
					// Each byte becomes one char, so a multi-byte UTF-8 reply is not decoded as
					// text.
					sb1.append((char) ss);
				}
				input.close();
				result = sb1.toString();
			}
			con.disconnect();
		} catch (Exception e) {
			result = "error";
			e.printStackTrace();
		} finally {
			try {
				if (is != null) is.close();
			} catch (Exception e) {
			}
			// The connection is also closed here, so it closes when an exception skips the
			// disconnect in the try block.
			if (con != null) con.disconnect();
		}
		return result;
	}
}
