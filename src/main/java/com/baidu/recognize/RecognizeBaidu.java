/*
 * Sends a recorded audio file to a speech-recognition HTTP endpoint and passes the text reply to a
 * listener. start stores the listener and runs run2 on a pool thread. run2 gets a token through
 * TokenHolder, then runRawPostMethod posts the raw file bytes. The reply returns through handler
 * message 1, so Listener.show runs on the handler's thread.
 */
package com.baidu.recognize;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;

import org.json.JSONException;

public class RecognizeBaidu {

    private final boolean METHOD_RAW = false;
    private final String APP_KEY = "YOUR_API_KEY";
    private final String SECRET_KEY = "YOUR_SECRET_KEY";
    String FILENAME = "/data/user/0/com.jalvinor.qingsu/cache/temp.wav";
    /**
     * Field initializers run before the constructor body, so FORMAT is the last three characters
     * of the default FILENAME ("wav") and does not follow the path passed to the constructor.
     */
    private final String FORMAT = FILENAME.substring(FILENAME.length() - 3);
    private String CUID = "1234567JAVA";
    private final int RATE = 16000; // 固定值
    private String URL = "http://vop.baidu.com/server_api";
    private int DEV_PID = 1537;
    private String SCOPE = "audio_voice_assistant_get";

    String path;
    Context context;
    public Listener listener;

    public interface Listener {
        void show(String res);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * listener.show runs there rather than on the pool thread; only what == 1 carries a result.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                listener.show(msg.obj.toString());
            }
        }
    };

    /**
     * The given path replaces FILENAME, which is the file runRawPostMethod posts.
     */
    public RecognizeBaidu(Context context, String path) {
        this.context = context;
        this.FILENAME = path;
    }

    public void start(Listener listener) {
        this.listener = listener;

        path = path;

        // Each call builds a new cached pool for one task; DemoException and IOException are
        // caught with no message sent, so on failure the listener is not called.
        Executors.newCachedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    long s = System.currentTimeMillis();
                    String res = run2();
                    System.out.println("识别结束：结果是：");
                    System.out.println(res);
                    Log.e("--", "res:" + res+"-耗时:"+(System.currentTimeMillis()-s));

                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = res;
                    handler.sendMessage(msg);
                } catch (DemoException e) {
                } catch (IOException e) {
                }
            }
        });

    }

    public String run2() throws IOException, DemoException {

        // A JSONException from resfresh is only printed, and getToken is still read afterwards.
        TokenHolder holder = new TokenHolder(APP_KEY, SECRET_KEY, SCOPE);
        try {
            holder.resfresh();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String token = holder.getToken();

        String res = runRawPostMethod(token);

        return res;
    }

    // 以原始数据方式提交：读取 FILENAME 对应的语音文件，post 请求，返回结果

    private String runRawPostMethod(String token) throws IOException, DemoException {

        // CUID is URL-encoded but the token is appended as given, e.g.
        // "?cuid=1234567JAVA&dev_pid=1537&token=" followed by the token.
        String url = this.URL + "?cuid=" + ConnUtil.urlEncode(CUID) + "&dev_pid="
                + DEV_PID + "&token=" + token;
        // With RATE 16000 and FORMAT "wav" this yields "audio/wav; rate=16000".
        String contentType = "audio/" + FORMAT + "; rate=" + RATE;
        byte[] content = getFileContent(FILENAME);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();

        conn.setConnectTimeout(5000);
        conn.setRequestProperty("Content-Type", contentType);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);

        // The raw file bytes form the whole request body; the stream is closed before
        // getResponseString reads the reply.
        OutputStream os = conn.getOutputStream();
        os.write(content);
        os.close();

        // token 不写入日志
        System.out.println("url is " + this.URL + "?cuid=" + ConnUtil.urlEncode(CUID) + "&dev_pid=" + DEV_PID);
        System.out.println("header is  Content-Type :" + contentType);

        String result = ConnUtil.getResponseString(conn);

        return result;
    }

    /**
     * Throws DemoException before opening anything when the file is missing or unreadable;
     * otherwise reads it fully and closes the stream in finally, printing rather than rethrowing a
     * close failure.
     */
    private byte[] getFileContent(String filename) throws DemoException,
            IOException {
        File file = new File(filename);
        if (!file.canRead()) {
            System.err.println("文件不存在或者不可读: " + file.getAbsolutePath());
            throw new DemoException("file cannot read: " + file.getAbsolutePath());
        }

        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            return ConnUtil.getInputStreamContent(inputStream);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    private String base64Encode(byte[] content) {
        char[] buf = Base64Util.encode(content);
        String result = new String(buf);
        return result;
    }
}
