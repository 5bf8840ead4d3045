/*
 * Writes per-call records as appended text files in the cache "bill" folder and uploads them one
 * per pass, oldest modified first. upload posts a file's content on a new thread, then the handler
 * runs upload2, which deletes the file on an "ok" reply and calls upload again 5 seconds later.
 * The loop ends when the folder is empty or ChatService.state is neither "init" nor "finish". The
 * response and path fields pass results from the worker thread to the handler.
 */
package com.chat;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jalvinor.qingsu.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import tools.myURL;

public class ChatBill {

    private static ChatBill instance;
    Context context;
    String folder = "";
    String response = "";
    String path = "";

    static final int UPLOAD = 1;
    /**
     * Bound to the Looper of the constructing thread; UPLOAD is sent by the upload worker after
     * each post so upload2 runs there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == UPLOAD) {
                upload2();
            }

        }
    };


    public ChatBill(Context context) {
        this.context = context;
        // The trailing slash lets log and upload append file names directly.
        folder = context.getCacheDir().getAbsolutePath()+"/bill/";
        File file = new File(folder);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * Once an instance exists, later context arguments are ignored.
     */
    public static ChatBill getInstance(Context context) {
        if (instance == null)
            synchronized (ChatBill.class) {
                instance = new ChatBill(context);
            }
        return instance;
    }


    /**
     * Each call appends three lines: content=epoch seconds, time=formatted date, and a blank line;
     * e.g. 1234567 ms gives "=1234".
     */
    public void log(String fileName,String content){
        Log.e("--","bill:"+fileName+"-"+content);
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        String time = (System.currentTimeMillis()/1000)+"";
        String path = folder + fileName + ".txt";
        try {
            // Append mode adds to an existing file of the same name; any failure is ignored so
            // logging never interrupts the caller.
            try (FileWriter writer = new FileWriter(path,true)) {
                writer.write(content+"="+time+"\r\n");
                writer.write("time="+date+"\r\n");
                writer.write("\r\n");
            }
        } catch (Exception ignored) {}
    }


    public void upload() {

        File folder2 = new File(folder);
        File[] files = folder2.listFiles();
        // A missing or empty folder ends the loop without scheduling another pass.
        if(files==null)return;
        if(files.length==0)return;
        if (!ChatService.state.equals("init") && !ChatService.state.equals("finish")) {
            return;
        }


        // Linear scan for the smallest lastModified, ties keeping the earlier index; e.g. times
        // 30, 10, 20 pick index 1.
        long oldTimeStamp = files[0].lastModified(); //获取当前文件最后修改时间

        int oldIndex = 0;
        for (int i = 0; i < files.length; i++) {
            long newTimeStamp = files[i].lastModified();
            if(newTimeStamp < oldTimeStamp){
               oldTimeStamp = newTimeStamp;//更新文件修改时间
               oldIndex = i;
            }
        }
        File file2 = files[oldIndex];

        String name = file2.getName();
        // Remembered so upload2 can delete the file once the reply arrives; overwritten on each
        // pass.
        path = file2.getPath();

        try {
            String content = Read(file2.getPath());

            String url = context.getString(R.string.server) + "call_voice/bill.jsp?name=" + name;

            new Thread() {
                public void run() {
                    Map<String, String> data = new HashMap<>();
                    data.put("content", content);

                    // Written on the worker thread and read in upload2 on the handler thread.
                    response = myURL.post(url, data);


                    //文件上传成功：ok 继续   error:上传时中断---》5秒后再试
                    //文件上传失败：error:完全不行---》5秒后再试

                    handler.sendEmptyMessage(UPLOAD);

                }

            }.start();
        } catch (Exception e) {
        }
    }

    /**
     * Any reply other than "ok" keeps the file, so the next pass retries the same oldest file.
     */
    public void upload2() {

        // 上传成功 删除本地该文件
        if (response.equals("ok")) {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        }

        //5秒后 继续递归

        new Handler().postDelayed(new Runnable() {
            public void run() {
                upload();
            }
        }, 5000);

    }

    /**
     * Reads the whole file with one read call as UTF-8; returns "" on any exception.
     */
    public String Read(String path) {

        String result = "";
        try {
            File file = new File(path);
            int l = (int) file.length();
            byte[] buff = new byte[l];
            try (FileInputStream in = new FileInputStream(file)) {
                in.read(buff);
            }

            result = new String(buff, "UTF-8");
        } catch (Exception e) {
        }
        return result;
    }

}
