/*
 * A Wave view that runs one speech-recognition session per start() and types the recognised text
 * into the EditText at its caret. start() first releases any earlier EventManager, then creates
 * one, registers an adapter around listener2 and sends "asr.start" with the parameters as JSON.
 * listener2.speak passes each result to showSpeak, and listener2.volume drives the level display
 * and ends the session through SpeakStop. The static isInited flag allows one engine of this class
 * at a time, and stop() and cancel() throw once release() has cleared it.
 */
package com.belvelor;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.baidu.recog.AutoCheck;
import com.baidu.recog.MessageStatusRecogListener;
import com.baidu.recog.RecogEventAdapter;
import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.MyToast;

public class SpeakBaidu extends Wave
{
	Context context;
	Wave c_wave;

	public SpeakBaidu(Context context)
	{
		super(context);
		this.context=context;
	}
	
	public SpeakBaidu(Context context,AttributeSet attrs)
	{
		super(context,attrs);
		this.context=context;
	}
	
	public void setEditText(EditText edit)
	{
		c_content=edit;
	}
	
	@Override
	public void init(View b,EditText edit)
	{
		super.init(b,edit);
		setMax(600);
	}
	
	
	private static final String TAG="MyRecognizer";
	private static boolean isOfflineEngineLoaded;
	private static volatile boolean isInited;

	private EventManager asr;
	private EventListener eventListener;

	public void start()
	{
		release();
		MessageStatusRecogListener listener=new MessageStatusRecogListener(listener2);
		
		new RecogEventAdapter(listener);
		 
		// isInited is static, so after release() it can still be true here only if another
		// SpeakBaidu instance holds an engine.
		if (isInited) 
		{
			Log.e(TAG, "还未调用release()，请勿新建一个新类");
			throw new RuntimeException("还未调用release()，请勿新建一个新类");
		}
		
		isInited = true;
		
		eventListener = new RecogEventAdapter(listener);
		asr = EventManagerFactory.create(context, "asr");	
		asr.registerListener(eventListener);
		
		// Session start in whole seconds, used by volume() for the 59-second limit.
		start_second=System.currentTimeMillis()/1000;
		Vibrate();
		speak=false;
		start_button.setVisibility(View.INVISIBLE);
		setVisibility(View.VISIBLE);
		setText("请讲话");
		
		Map<String, Object> params = new HashMap<String, Object>();
		
		params.put("enable.long.speech",false);
		
		params.put("accept-audio-volume",true);
			
		params.put("vad.endpoint-timeout", 30000);
		
		params.put("vad", "touch");
		
		log("设置的start输入参数：" + params);
		// AutoCheck reports back on message 100, and its text is only logged.
		new AutoCheck(context.getApplicationContext(), new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if (msg.what == 100) 
				{
					AutoCheck autoCheck = (AutoCheck) msg.obj;
					synchronized (autoCheck) 
					{
						String message = autoCheck.obtainErrorMessage();
						log(message + "\n");
					}
				}
			}
		}, false).checkAsr(params);
		if (!isInited)
		{
			throw new RuntimeException("release() was called");
		}
		String json = null;
		json = new JSONObject(params).toString();
		log(".Debug识别参数（反馈请带上此行日志）" + json);
		asr.send("asr.start", json, null, 0, 0);
	}
	
	
	
	/**
	 * Set by the first result of a session, so a start with no speech never triggers the pause
	 * stop.
	 */
	boolean speak=false;
	long start_second=0;
	
	
	
	String base_content="";
	/**
	 * Splits the field at the caret: "abcd" with the caret at 2 gives content_a "ab" and content_b
	 * "cd".
	 */
	public void initContent()
	{
		base_content=c_content.getText().toString();
		int cur=c_content.getSelectionStart();
		
		String content=c_content.getText().toString();
		
		content_a=content.substring(0,cur);
		content_b=content.substring(cur);
	}
	
	String content_a="";
	String content_b;
	int start=0;
	String cur_id="";
	
	long speak_time=0;

	/**
	 * Results with the same corpus_no belong to one utterance. Each partial result replaces the
	 * text between content_a and content_b rather than adding to it, so partials "he" and then
	 * "hello" leave "abhellocd" with the caret at 2+5=7. A final result keeps the text and splits
	 * again at the new caret, so the next utterance goes after it.
	 */
	public void showSpeak(String json)
	{	
		
		// Time of the latest result in seconds. volume() measures silence from it, and it is
		// updated even when the JSON fails to parse.
		speak_time=System.currentTimeMillis()/1000;
		
		try 
		{
			JSONObject json_content=new JSONObject(json);
			String result_type=json_content.getString("result_type");
			String content=json_content.getString("best_result");
			String id=json_content.getJSONObject("origin_result").getString("corpus_no");
			
			if(!id.equals(cur_id))
			{
				initContent();
				start=c_content.getSelectionStart();
				cur_id=id;
			}
			
			log("start:"+start);
			
			 c_content.requestFocus();

			
		if(result_type.equals("partial_result"))
		{
			c_content.setText(content_a+content+content_b);				
			c_content.setSelection(start+content.length());
		}
			
		if(result_type.equals("final_result"))
		{
			c_content.setText(content_a+content+content_b);	
			c_content.setSelection(start+content.length());
			initContent();
			start=c_content.getSelectionStart();	
		}
				
		} 
		catch (JSONException e) 
		{
			MyToast.show(context, e.toString());
		}
		
		
	}
	
	
	MessageStatusRecogListener.Listener listener2=new MessageStatusRecogListener.Listener() 
	{
        @Override
        public void speak(String params)
        {
        	speak=true;
        	log(params);
        	
        	showSpeak(params);
        	
        }

        @Override
        public void volume(int v)
       {
        	// The level is scaled by 1.3, so 50 is shown as 65.
        	setNum((int)(1.3*v));
        	
        	long cur_second=System.currentTimeMillis()/1000;
        	// With speak_time at 100 and now at 104, n is 4, and the session stops if speech was
        	// heard.
        	long n=cur_second-speak_time;
        	
        	log("n="+n);
        	// Stop after a pause in speech or when the session nears one minute
        	if((n>=4 && speak)||(cur_second-start_second)>=59)
        	{
        		SpeakStop();
        	}
        	
      
        }

        @Override
        public void error(String code)
        {
        }

        @Override
        public void finish(String content)
        {
        }

        @Override
        public void state(String state)
        {
        }
    };
	
	public void stop()
	{
		Log.e(TAG, "停止录音");
		if (!isInited) 
		{
			throw new RuntimeException("release() was called");
		}
		asr.send("asr.stop", "{}", null, 0, 0);
	}
	
	
	 public void cancel()
	 {
		 Log.e(TAG, "取消识别");
	        if (!isInited) 
	        {
	            throw new RuntimeException("release() was called");
	        }
	        asr.send("asr.cancel", "{}", null, 0, 0);
	 }
	 
	 /**
	  * Does nothing without an engine. Otherwise it cancels, unregisters the listener and clears
	  * isInited, so the next start() may create a new engine.
	  */
	 public void release() 
	 {
	        if (asr == null) 
	        {
	            return;
	        }
	        cancel();
	        if (isOfflineEngineLoaded) 
	        {
	            asr.send("asr.kws.unload", null, null, 0, 0);
	            isOfflineEngineLoaded = false;
	        }
	        asr.unregisterListener(eventListener);
	        asr = null;
	        isInited = false;
	    }

	
	@Override
	public void close()
	{
		Vibrate();
		setVisibility(View.INVISIBLE);
		start_button.setVisibility(View.VISIBLE);
		setText("请讲话");
		stop();
	}
	
	
	/**
	 * Same as close() without the vibration; the engine stays registered until the next start()
	 * releases it.
	 */
	public void SpeakStop()
	{
		setVisibility(View.INVISIBLE);
		start_button.setVisibility(View.VISIBLE);
		setText("请讲话");
		stop();
	}
}
