/*
 * Plays raw 16 kHz mono 16-bit PCM audio from URLs and caches the files in the app's external
 * Downloads directory. start maps the URL to a cached file by its last path segment. If the file
 * exists, start plays it on a new thread; otherwise it calls download. download enqueues a
 * DownloadManager request and registers a receiver. When that download id completes, the receiver
 * unregisters and calls start again, which now finds the file. play streams the file chunk by
 * chunk into an AudioTrack in MODE_STREAM, and the shared mAudioTrack field lets stop or a later
 * play end the current one.
 */
package com.my;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class Pcm {
    public AudioTrack mAudioTrack;
    private static Pcm instance= null;
	Context context;
	String url="";File file;File file2;MediaPlayer music_player;
	DownloadCompleteReceiver receiver;
	DownloadManager manager;
	
	
	public Pcm(Context context) {
		this.context=context;
	}
	/**
	 * The first caller's context is kept; contexts passed on later calls are ignored.
	 */
	public static Pcm getInstance(Context context) {
		if(instance == null) {
		    synchronized (Pcm.class) {
		    	instance = new Pcm(context);
		    }
		}
		return instance;
	}
	
	public void Log(String st) {
		Log.e("-------------",st);
	}
	
	/**
	 * The buffer holds exactly AudioTrack's minimum buffer size for this format, so each read and
	 * write moves at most that many bytes.
	 */
	protected int mMiniBufferSize;
    protected byte[] mBuffer;
    FileInputStream in;
	public void init(File file){
        // Any exception is printed and swallowed here, so the caller cannot tell that setup
        // failed.
        try {
            //读取文件流
        	in = new FileInputStream(file);
			mMiniBufferSize = AudioTrack.getMinBufferSize(16000,
					AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 16000,
					AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, mMiniBufferSize,
					AudioTrack.MODE_STREAM);
			mBuffer = new byte[mMiniBufferSize];
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
	public void stop() {
		// Releasing the track and nulling the field makes a running play loop see mAudioTrack !=
		// track and exit.
		if(mAudioTrack!=null) {
			mAudioTrack.stop();
			mAudioTrack.release();
			mAudioTrack=null;
		}
	}
	public void play(File file){
    	// Releases the track of any earlier play. Nulling the field makes that play's loop stop at
    	// its next chunk.
    	if(mAudioTrack!=null) {
    		mAudioTrack.stop();
    		mAudioTrack.release();
    		mAudioTrack=null;
    	}
    	try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    	
        init(file);
        // This play keeps its own stream, buffer and track, since a later play() replaces the
        // fields.
        FileInputStream in = this.in;
        byte[] mBuffer = this.mBuffer;
        AudioTrack track = mAudioTrack;
        track.play();
        int len;
        try {
			// Rechecking mAudioTrack each chunk lets stop() or a later play() from another thread
			// end playback early.
			while ((len = in.read(mBuffer)) != -1 && mAudioTrack == track) {
			    try {
			        track.write(mBuffer, 0, len);
			    } catch (Exception e) {
			        e.printStackTrace();
			    }
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Only the play that still owns the field tears the track down. If stop ran or a newer
		// play replaced the track, that code owns the release.
		if (mAudioTrack == track) {
		    mAudioTrack.stop();
		    mAudioTrack.release();
		    mAudioTrack = null;
		}
    	try {
			// The stream is closed on every path that reaches this point, including early exit
			// from the loop.
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	//已下载则直接播放，否则先下载
	public void start(String inputstring) {
		url=inputstring;
		// The cache name is the last path segment of the url, e.g. ".../b.pcm" gives "b.pcm". It has to
		// match the name download() saves under, or the file is never found.
		String name=Uri.parse(url).getLastPathSegment();
		// For example, ".../audio/b.pcm" maps to the Download folder under the app's external
		// files directory, plus "/b.pcm".
		String path=context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath()+"/"+name;
    	file2=new File(path);
    	if(file2.exists()) {
    		Log("存在");
    		new Thread() {
        		public void run() {
		    		play(file2);
        		}
    		}.start();
    		
    	}else {
    		Log("不存在");
    		download();
    	}
		
	}
    
	public void download() {
		
		manager=(DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		receiver = new DownloadCompleteReceiver();//步骤一
		
		Uri uri=Uri.parse(url);
		DownloadManager.Request request =new DownloadManager.Request(uri);
		// Allows the download on both mobile data and Wi-Fi.
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE|DownloadManager.Request.NETWORK_WIFI);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ){
			request.setNotificationVisibility(
				DownloadManager.Request.VISIBILITY_VISIBLE);
		}
		
		request.setVisibleInDownloadsUi(false);
		String fileName=uri.getLastPathSegment();
		// Saves under the same last-segment name that start looks for.
		request.setDestinationInExternalFilesDir(context,Environment.DIRECTORY_DOWNLOADS, fileName);
		// The id is stored so the receiver can ignore completion broadcasts from other downloads.
		receiver.id=manager.enqueue(request);//步骤二
		context.registerReceiver(receiver,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

	}
	
	class DownloadCompleteReceiver extends BroadcastReceiver{
		long id=-1;

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)){
				long reference=intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				// A broadcast for a different download returns early and the receiver stays
				// registered.
				if(reference!=id){
					return;
				}
				Pcm.this.context.unregisterReceiver(this);
				// When the manager has no URI for the download, start is not called again. The
				// receiver has already been unregistered by this point.
				if(manager.getUriForDownloadedFile(reference)!=null){
					getRealFilePath(context, manager.getUriForDownloadedFile(reference));
					Log("下载完成");

		        	start(url);
				}
			}
		}
		
	}

		/**
		 * For a file URI or a URI without a scheme, returns the path. For a content URI, queries
		 * the DATA column and returns its first row. Any other scheme, or a query with no row,
		 * gives null.
		 */
		public String getRealFilePath( final Context context, final Uri uri ) {
	        if ( null == uri ){
	            return null;
	        }
	        final String scheme = uri.getScheme();
	        String data = null;
	        if ( scheme == null ){
	            data = uri.getPath();
	        }else if ( ContentResolver.SCHEME_FILE.equals( scheme ) ){
	            data = uri.getPath();
	        }else if ( ContentResolver.SCHEME_CONTENT.equals( scheme ) ){
	             Cursor cursor = context.getContentResolver().query( uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null );
	             if ( null != cursor ) {
	                 if ( cursor.moveToFirst() ){
	                    int index = cursor.getColumnIndex( MediaStore.Images.ImageColumns.DATA );
	                    if ( index > -1 ){
	                        data = cursor.getString( index );
	                    }
	                 }
	                cursor.close();
	             }
	        }
	        return data;
	    }


	
}
