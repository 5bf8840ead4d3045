/*
 * Uploads local files asynchronously to an Alibaba Cloud OSS bucket. init builds the OSS client
 * with a signer that asks the app server to sign each request. init must run before upload,
 * because upload uses the client and bucket name that init stores. upload sends a PutObjectRequest
 * and routes the SDK's completion callback through handler, so the listener's success (with the
 * object key) or fail runs on the looper thread that created this instance. Only one listener is
 * held, so each upload or setListener call replaces the target for every result still pending.
 */
package oss;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCustomSignerCredentialProvider;
import com.alibaba.sdk.android.oss.common.utils.IOUtils;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.jalvinor.qingsu.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.MyLog;

public class YunUpload {
    /**
     * Set to true at the end of init; nothing in this class reads it.
     */
    public boolean ready = false;
    String bucket_name;

    static final int SUCCESS = 1;
    static final int FAIL = 2;
    public Listener listener;

    /**
     * The no-argument constructor binds this handler to the looper of the constructing thread,
     * which moves SDK callbacks off the SDK's thread before they reach the listener.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SUCCESS:
                    // msg.obj holds the object key that onSuccess puts in the message.
                    listener.success(msg.obj.toString());
                    break;
                case FAIL:
                    listener.fail();
                    break;
            }
        }
    };

    Context context;
    OSS oss;


    private static YunUpload instance;

    public YunUpload(Context context) {
        // The application context is stored, so the static singleton does not hold on to an
        // Activity.
        this.context = context.getApplicationContext();
    }

    public static YunUpload getInstance(Context context) {
        if (instance == null) {
            synchronized (YunUpload.class) {
                instance = new YunUpload(context);
            }
        }
        return instance;
    }

    public void init(String endpoint, String bucket_name) {
        this.bucket_name = bucket_name;
        // The SDK calls signContent with the string to sign, and the value of the "signature"
        // field in the server's JSON reply is returned as the request signature.
        OSSCustomSignerCredentialProvider c = new OSSCustomSignerCredentialProvider() {
            @Override
            public String signContent(String content) {
                //返回签名服务器返回的签名字串。
                String signature="";
                HttpURLConnection conn=null;
                InputStream in=null;
                try{
                    // The content is URL-encoded as UTF-8 and passed as a query parameter to
                    // oss/sig.jsp under the server base URL from resources.
                    conn=(HttpURLConnection)new URL(context.getString(R.string.server)+"oss/sig.jsp?content="+URLEncoder.encode(content,"utf-8")).openConnection();
                    in=conn.getInputStream();
                    String s= IOUtils.readStreamAsString(in,"utf-8");
                    JSONObject json = new JSONObject(s);
                    signature=json.getString("signature");
                }
                catch(IOException e){}
                catch(JSONException e){}
                finally{
                    // The stream and the connection are released in finally, whether or not
                    // reading succeeded.
                    if(in!=null){
                        try{
                            in.close();
                        }
                        catch(IOException e){}
                    }
                    if(conn!=null){
                        conn.disconnect();
                    }
                }

                return signature;
            }
        };
        oss = new OSSClient(context, endpoint, c);
        ready = true;//初始化完成
    }

    //异步上传
    public void upload(String put_name, String filePath, final Listener listener) {
        this.listener = listener;

        // put_name is the object key inside the bucket set by init, and filePath is the local file
        // to upload.
        PutObjectRequest put = new PutObjectRequest(bucket_name, put_name, filePath);
        Map<String, String> callbackParam = new HashMap<>();
        // The object key is also attached as the callbackBody callback variable.
        callbackParam.put("callbackBody", put_name);
        put.setCallbackVars(callbackParam);

        // 异步上传时可以设置进度回调
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
            }
        });

        oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {

                Log.e("upload-PutObject", "UploadSuccess");
                Log.e("upload-ETag", result.getETag());
                Log.e("upload-123", "upload-123:" + request.getObjectKey());

                Message msg = new Message();
                msg.what = SUCCESS;
                // The key from the request is passed back, so the listener learns which object
                // finished.
                msg.obj = request.getObjectKey();
                handler.sendMessage(msg);
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                // 请求异常。
                handler.sendEmptyMessage(FAIL);
                // 本地异常如网络异常等。
                // 服务异常。
                MyLog.show(String.valueOf(clientExcepion) + serviceException);
            }
        });
    }

    public void setListener(Listener listener) {
        // This listener is replaced again by the next upload call.
        this.listener =  listener;
    }
    public interface Listener {
        void success(String objectKey);

        void fail();
    }
}
