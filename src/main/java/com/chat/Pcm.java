package com.chat;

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
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import tools.MyToast;

/**
 * Singleton that plays 16 kHz mono 16-bit PCM files. A file is first downloaded into the app's
 * external Downloads folder when it is not there yet.
 */
public class Pcm {


    private static Pcm instance;
    DownloadManager manager;
    DownloadCompleteReceiver receiver;
    Context context;
    String url = "";

    MediaPlayer music_player;



    public Pcm(Context context) {
        this.context = context;
    }

    public static Pcm getInstance(Context context) {

        // Later calls return the first instance and ignore the context passed in.
        if (instance == null) {                 //避免不必要的同步
            synchronized (Pcm.class) { //this 指类对象
                instance = new Pcm(context);
            }
        }
        return instance;
    }



    File file;
    protected int mMiniBufferSize;
    protected byte[] mBuffer;
    FileInputStream in;
    public AudioTrack mAudioTrack;

    public void init(File file) {
        try {

            this.in = new FileInputStream(file);
            // Files must hold 16 kHz mono 16-bit samples. PCMPlayer plays the same layout at 48
            // kHz.
            mMiniBufferSize = AudioTrack.getMinBufferSize(16000,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);// PCM
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 16000,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, mMiniBufferSize,
                    AudioTrack.MODE_STREAM);// MODE_STREAM

            mBuffer = new byte[mMiniBufferSize];

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Blocks the calling thread until the file ends or the shared track is cleared. start runs it
     * on a new thread.
     */
    public void play(File file){
        // Stopping and clearing the shared track lets a loop already running in another play call
        // see null and break out. The 500 ms sleep gives that loop time to notice before init
        // creates the new track.
        if(mAudioTrack != null){
            mAudioTrack.stop();
            mAudioTrack = null;
        }
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        init(file);
        AudioTrack track = mAudioTrack;
        mAudioTrack.play();
        try {
            int count = 0;
            while ((count = in.read(mBuffer)) != -1) {

                // Another play call has cleared the track, so stop writing this file.
                if(mAudioTrack == null){
                    break;
                }
                try {
                    mAudioTrack.write(mBuffer, 0, count);//播放PCM流
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Skipped when another play call has already stopped and cleared the track.
        if(mAudioTrack != null) {
            mAudioTrack.stop();
            mAudioTrack = null;
        }
        track.release();

        try {
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    //开始播放
    public void start(String url) {
        this.url = url;
        String path = "";

        // The local name is the URL's last path segment, the same name download() saves under, so
        // a finished download is found here on the next start.
        String filename = Uri.parse(url).getLastPathSegment();
        path = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath()+"/"+filename;

        MyToast.show(context,path);
        final File file1 = new File(path);

        // When the file is missing, download() fetches it and the completion receiver calls start
        // again with the same url.
        if(file1.exists()){
            new Thread(){
                @Override
                public void run() {
                    play(file1);
                }
            }.start();
        }else{
            MyToast.show(context,"开始下载");
            download();

        }


    }





    /**
     * Uses the url field set by start.
     */
    public void download(){
        manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        // A new receiver replaces the previous one on every call and acts only on the completion
        // of its own download.
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
        receiver = new DownloadCompleteReceiver();
        //创建下载请求
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);

        //设置允许使用的网络类型，这里是移动网络和wifi都可以
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE |
                DownloadManager.Request.NETWORK_WIFI);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);  //可见
        }
        //禁止显示
        request.setVisibleInDownloadsUi(false);
        String filename = uri.getLastPathSegment();
        //设置下载到手机的目录
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS,filename);

        //开始下载
        receiver.downloadId = manager.enqueue(request);

        //注册一个广播监听下载完成
        context.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /*
     * 获取文件真实路径
     */
    public String getRealFilePath(final Context context, final Uri uri) {
        // Returns the path for file URIs and for URIs with no scheme, and the DATA column for
        // content URIs. Returns null for other schemes or when the query gives no row.
        if (null == uri) return null;
        final String scheme = uri.getScheme();
        String data = null;
        if (scheme == null) data = uri.getPath();
        else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Files.FileColumns.DATA}, null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                    if (index > -1) {
                        data = cursor.getString(index);
                    }
                }
                cursor.close();
            }
        }
        return data;
    }



    class DownloadCompleteReceiver extends BroadcastReceiver {

        long downloadId = -1;

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)){
                //获取下载任务的id
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,-1);
                if (id != downloadId) {
                    return;
                }
                Pcm.this.context.unregisterReceiver(this);
                receiver = null;
                // The id is -1 when the extra is absent. Playback starts only when the manager
                // returns a file URI for that id.
                Uri downloadUri = manager.getUriForDownloadedFile(id);
                if(downloadUri != null){

                    MyToast.show(context,"下载成功:"+getRealFilePath(context,manager.getUriForDownloadedFile(id)));

                    // Plays the url field, which holds the URL of the most recent start call.
                    start(url);//自动开始播放
                }
            }
        }
    }



}
