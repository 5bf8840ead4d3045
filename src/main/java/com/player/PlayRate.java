/*
 * Collects playback progress per answer id and, once an answer's progress has stopped changing for
 * 3 seconds, sends it to the server. add(answer_id, play_second) creates or updates an entry in
 * the static map and restarts a one-second timer. Each timer tick posts TIME to the handler, and
 * Time() moves stale entries into the upload queue. The queue is sent one request at a time: add()
 * runs an HTTP GET for the head of the queue on a worker thread, and the handler then calls
 * add2(), which removes the head only on an "ok" reply and then sends the next entry. The run flag
 * marks that such a chain is already in progress.
 */
package com.player;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.jalvinor.qingsu.R;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import tools.MyLog;
import tools.User;
import tools.myURL;

// 音频播放进度上报

public class PlayRate {
	/**
	 * One pending report: the answer id, the highest second reached so far, and the wall-clock
	 * time of the last update in seconds.
	 */
	public class Play{
		public String answer_id;
		public int play_second;
		public long second;
		public Play(String answer_id,int play_second)
		{
			this.answer_id = answer_id;
			this.play_second = play_second;
			this.second = System.currentTimeMillis()/1000;
		}
	} 
	static PlayRate instance; // 单例模式
	/**
	 * Shared by every instance and keyed by answer id, so there is at most one pending entry per
	 * answer.
	 */
	public static Map<String, Play> map = new ConcurrentHashMap<String, Play>(); 
	 
	public Context context;
	public PlayRate(Context context)
	{
		this.context = context; 
		user = new User(context);
	}
	
	
	/**
	 * Upload queue; index 0 is the entry whose request is in flight.
	 */
	ArrayList<Play> array = new ArrayList<Play>();
	public void addArray(Play p) 
	{
		 
		array.add(p);
		// A new chain starts only when none is running; otherwise add2 reaches the new entry after
		// the current head is done.
		if(run==false)add();
	}
	
	User user;
	public void add()
	{
		if(array==null || array.size()==0)
		{
			MyLog.show("没有数据");
			run = false; 
			return;
		}
		run = true;
		 
		Play p = array.get(0);
		// The current milliseconds are appended as t, so every request URL is different.
		String url = context.getString(R.string.server)+"talk/play_rate.add.jsp?answer_id="+p.answer_id+"&play_second="+p.play_second+"&t="+System.currentTimeMillis();
		MyLog.show(url);
		
		new Thread(){
			public void run() {  
				// The response is written on the worker thread and read by add2 only after the ADD
				// message arrives on the handler.
				response = myURL.get(url);
				
				handler.sendEmptyMessage(ADD);
				 
			} 
		}.start(); 
		
		
	}
	
	boolean run = false;
	String response = "";
 
	
	final static int ADD = 0x002;
	final static int TIME = 0x001;
	Handler handler = new Handler() { 
		public void handleMessage(Message msg) {  
			 
			switch (msg.what)
			{
			case TIME:
				Time();
				break;
			case ADD:
				add2();
				break;
			} 
		}
	};
	public void add2()
	{
		MyLog.show("play_rate.add.jsp:res:"+response);
		// Any reply other than "ok" leaves the head in place, so the add() call below sends the
		// same entry again.
		if(response.equals("ok"))
		{
			array.remove(0);
		}
		if(array==null || array.size()==0)
		{
			run = false; 
			MyLog.show("mqttlog:没有数据");
			return;
		}
		
		add();
	}
	public void Time()
	{
		long now = System.currentTimeMillis()/1000;
		long n = 0;
		
		 
		String answer_id=  "";
		MyLog.show("answer_id:::");
		for (final String key : map.keySet()) 
		{
			Play p = map.get(key); 
			answer_id = key;
			n = now-p.second;
			MyLog.show("answer_id:"+answer_id+" play_second:"+p.play_second+" second:"+p.second+" now:"+now+" n:"+n); 
			
			// For example, an entry last updated at second 100 and checked at second 103 gives n =
			// 3, so it is queued and removed from the map.
			if(now-p.second>=3)//已经3秒没动
			{
				addArray(p); //需要上传服务器
				map.remove(key); 
			}
			
			// Checked inside the loop, so the timer is cancelled as soon as the last entry leaves
			// the map.
			if(map.size()==0)StopTime();
		} 
		 
		 
		
	}
	
	
	public void add(String answer_id,int play_second)
	{
		if(map==null)map = new ConcurrentHashMap<String, Play>();
		//如果不存在，直接添加
		if(!map.containsKey(answer_id))
		{
			// A first report starts the three-second idle clock from now.
			Play p = new Play(answer_id,play_second);
			p.second = System.currentTimeMillis()/1000; 
			map.put(answer_id, p);
			
			StartTime();
		}else
		{
			//如果有，判断某些条件
			Play p = map.get(answer_id);
			
			//1.只能增加，不能减去
			if(play_second>=p.play_second)
			{
				p.play_second = play_second;
				p.second = System.currentTimeMillis()/1000; 
			} 
			// Each report cancels and reschedules the timer, so ticks restart 10 ms after the
			// latest report.
			StartTime();
		}
	}
	
	
	public static PlayRate getInstance(Context context) {
		
		// The first caller's context is kept; contexts passed on later calls are ignored.
		if (instance == null) {
			synchronized (PlayRate.class) {
				instance = new PlayRate(context);
			}
		}
		return instance;
	}
	
	Timer timer;
	TimerTask task;
	public void StartTime()//注册倒计时
	{  
		// StopTime cancels the old task and clears both fields, so a new TimerTask is always built
		// below.
		StopTime();
		
		if(timer==null)timer = new Timer();
		
		if(task==null){  
			task = new TimerTask(){  
				public void run() {
		
					handler.sendEmptyMessage(TIME);
				}  
			};  
		}  
		if(timer != null && task != null)
		{
			// The first tick comes after 10 ms, then one every 1000 ms.
			timer.schedule(task, 10, 1000);
		}
	 
	}

	public void StopTime(){  
		if (timer != null){  
			timer.cancel();  
			timer = null; 
		}  
		
		if (task != null) { 
			task.cancel();  
			task = null;
		}  
	}  


	 
	
	
	/**
	 * Drops a pending entry without uploading it.
	 */
	public void remove(String answer_id)
	{
		map.remove(answer_id);
	}

	 
}
