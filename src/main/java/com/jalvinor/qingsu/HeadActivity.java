/*
 * Lets the user pick an image, crop it to a square and upload it as a head image, then hands the
 * server's reply back to the caller. onCreate opens the album picker at once (request 10); its
 * returned path goes to start(), which asks the system crop activity to write a 240x240 JPEG to a
 * file whose URI is kept in mUriPath. The CUT result makes CutDone re-encode that file into
 * cacheDir/head.jpg and upload it as multipart form data on a background thread. handler then
 * receives the thread's message, reads the shared response field, closes the pop-up and returns
 * the reply as the "cover" extra with result code 9.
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

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import tools.MyLog;
import tools.MyToast;
import tools.User;

public class HeadActivity extends MyActivity {

    /**
     * Request codes for startActivityForResult; UPLOAD is also reused as the handler's success
     * message code.
     */
    static final int LOCAL = 1;
    static final int PHOTO = 2;
    static final int CUT = 3;
    static final int UPLOAD = 4;

    /**
     * Static, set in onCreate from User.CacheDir(); head.jpg is written here before upload.
     */
    public static File cacheDir;

    User user;
    Context context;

    private String mExtStorDir;
    /**
     * Set only by start() and read by CutDone, so a CUT result is decoded from whatever file
     * start() last chose.
     */
    private Uri mUriPath;

    /**
     * Written by the upload thread and read by handler on the main thread after the message
     * arrives.
     */
    String response = "";

    String sid = "";
    String uid = "";
    String filename = "";

    /**
     * Passed to the upload URL as a query parameter; a missing request value becomes "".
     */
    String from = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.avatar);

        context = this;

        user = new User(this);
        sid = user.getSID();
        uid = user.getUID();
        cacheDir = user.CacheDir();
        mExtStorDir = Environment.getExternalStorageDirectory().toString();

        FromLocal();

        from = user.Request("from");
        if(from==null) from = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // finish() does not return, so for code 1 the switch below still runs.
        if (resultCode == RESULT_CANCELED) finish();

        if (resultCode == 1) finish();

        // Result code 1 also reaches the switch, because finish() only marks the activity for
        // closing.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                case LOCAL:
                    Uri uri = data.getData();
                    startPhotoZoom(uri);
                    break;
                case PHOTO:
                    // Rebuilds the camera photo path from the temp directory and the filename
                    // field.
                    String pathme = user.TempDir().getAbsolutePath()+File.separator+filename;
                    Uri photo = Uri.fromFile(new File(pathme));
                    startPhotoZoom(photo);
                    break;
                case CUT:
                    MyToast.show(context,"cut");
                    // CutDone does not read data; the cropped image is taken from the file at
                    // mUriPath.
                    CutDone(data);
                    break;
                // Request 10 is the album picker. It returns a file path in the "path" extra,
                // which is wrapped as a file URI and sent to cropping.
                case 10:
                    Bundle bundle = data.getExtras();
                    String path = bundle.getString("path");
                    MyLog.show(path);
                    Uri imgUri = Uri.fromFile(new File(path));
                    start(imgUri);
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens AddAlbumActivity with act=cut under request code 10, so its result is handled by case
     * 10 in onActivityResult.
     */
    public void FromLocal() {
        Intent photo = new Intent(context,AddAlbumActivity.class);
        Bundle data = new Bundle();
        data.putString("act","cut");
        photo.putExtras(data);
        startActivityForResult(photo, 10);
        overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
    }

    /**
     * Requests a 1:1 crop scaled to 240x240, written as JPEG to a file in the external storage
     * root named <millis>bala_crop.jpg.
     */
    public void start(Uri uri) {

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");

        intent.putExtra("crop", "true");

        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        intent.putExtra("outputX", 240);
        intent.putExtra("outputY", 240);

        intent.putExtra("return-data", true);

        // temp path, URI
        String photoName = System.currentTimeMillis() + CROP_IMAGE_FILE_NAME;
        // Kept in a field so CutDone can open the same file once the crop activity returns.
        mUriPath = Uri.parse("file://" + new File(mExtStorDir, photoName).getAbsolutePath());
        // output file
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mUriPath);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());// 转为
        // JPEG

        intent.putExtra("return-data", false);

        startActivityForResult(intent, CUT);
    }

    /**
     * The same square crop as start(), but the bitmap is asked for inline through return-data and
     * no output file or mUriPath is set.
     */
    public void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // crop为true是设置在开启的intent中设置显示的view可以剪裁
        intent.putExtra("crop", "true");

        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 240);
        intent.putExtra("outputY", 240);

        intent.putExtra("return-data", true);
        startActivityForResult(intent, CUT);

        overridePendingTransition(R.anim.activity_open_enter,
                R.anim.activity_open_exit);

    }

    /**
     * Decodes the cropped file, re-encodes it as JPEG at quality 90 into cacheDir/head.jpg, shows
     * a saving pop-up and uploads on a new thread. Any exception before the thread starts is shown
     * as a toast instead.
     */
    private void CutDone(Intent data) {
        try {
            InputStream in = getContentResolver().openInputStream(mUriPath);
            Bitmap bitmap;
            try {
                // decodeStream returns null for undecodable data; compress then throws
                // NullPointerException, which the outer catch turns into a toast.
                bitmap = BitmapFactory
                        .decodeStream(in);
            } finally {
                if (in != null) in.close();
            }

            File file = new File(cacheDir, "head.jpg"); // 随便指定图片路径就可以了
            // Any earlier head.jpg is removed first so the new image starts from an empty file.
            if (file.exists()) file.delete();
            FileOutputStream fOut = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
                fOut.flush();
            } finally {
                fOut.close();
            }

            Pop.show(context, "loading", "正在保存");

            new Thread() {
                public void run() {
                    String url = context.getString(R.string.server_img)+"tools/upload.head.jsp?sid="+sid+"&from="+from;
                    response = uploadFile(file,url);
                    // uploadFile returns "error" only when an exception occurs. A non-200 status
                    // comes back as its code text, for example "500", so it takes the UPLOAD
                    // branch and is returned as the cover.
                    if(response.equals("error")){
                        handler.sendEmptyMessage(-1);
                    }else{
                        handler.sendEmptyMessage(UPLOAD);
                    }

                }
            }.start();


        } catch (Exception e) {
            user.Toast(e.toString());
        }
    }

    /**
     * -1 means the upload failed and UPLOAD means success. Both paths close the loading pop-up and
     * finish.
     */
    Handler handler = new Handler(){
        public void handleMessage(Message msg){
            if (msg.what == -1){
                user.Toast("网络无法连接");
                Pop.close();
                finish();
            }
            if (msg.what == UPLOAD){
                Pop.close();
                // The launching Intent is reused to carry the server reply back to the caller
                // under result code 9.
                Intent i = getIntent();
                Bundle b = new Bundle();
                b.putString("cover", response);
                i.putExtras(b);
                setResult(9, i);
                finish();
            }
        }
    };


    private static final String CROP_IMAGE_FILE_NAME = "bala_crop.jpg";
    /**
     * Sends one file as a hand-built multipart/form-data POST with a single part named img.
     * Returns the body on status 200, the status code as text on any other status, "error" on any
     * exception, and null when file is null.
     */
    public static String uploadFile(File file, String RequestURL) {
        // A random UUID makes a boundary that will not appear in the image bytes.
        String BOUNDARY = UUID.randomUUID().toString(); // 边界标识
        // 随机生成
        String PREFIX = "--", LINE_END = "\r\n";
        String CONTENT_TYPE = "multipart/form-data"; // 内容类型

        String imgContent = null;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(RequestURL);
            conn = (HttpURLConnection) url.openConnection();
            // Both connect and read give up after 10 seconds, which ends in the "error" return.
            conn.setReadTimeout(1000 * 10);
            conn.setConnectTimeout(1000 * 10);
            conn.setDoInput(true); // 允许输入流
            conn.setDoOutput(true); // 允许输出流
            conn.setUseCaches(false); // 不允许使用缓存
            conn.setRequestMethod("POST"); // 请求方式
            conn.setRequestProperty("Charset", "utf-8"); // 设置编码
            conn.setRequestProperty("connection", "keep-alive");
            conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary=" + BOUNDARY);

            if (file != null) {
                // 当文件不为空时执行上传
                DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                StringBuffer sb = new StringBuffer();
                sb.append(PREFIX);
                sb.append(BOUNDARY);
                sb.append(LINE_END);
                /**
                 * 这里重点注意： name里面的值为服务器端需要key 只有这个key 才可以得到对应的文件
                 */
                sb.append("Content-Disposition: form-data; name=\"img\"; filename=\"" + file.getName() + "\"" + LINE_END);
                sb.append(
                        "Content-Type: application/octet-stream; charset=utf-8" + LINE_END);
                sb.append(LINE_END);
                // The part header is encoded with the platform default charset.
                dos.write(sb.toString().getBytes());
                InputStream is = new FileInputStream(file);
                try {
                    byte[] bytes = new byte[1024];
                    int len = 0;
                    while ((len = is.read(bytes)) != -1) {
                        dos.write(bytes, 0, len);
                    }
                } finally {
                    is.close();
                }
                dos.write(LINE_END.getBytes());
                // The closing delimiter is "--" + boundary + "--" followed by CRLF, which ends the
                // multipart body.
                byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();
                dos.write(end_data);
                dos.flush();
                dos.close();

                // getResponseCode completes the request and blocks until the status line is read.
                int res = conn.getResponseCode();
                imgContent = String.valueOf(res);
                if (res == 200) {
                    InputStream input = conn.getInputStream();
                    StringBuffer sb1 = new StringBuffer();
                    int ss;
                    // Reads the reply one byte at a time and maps each byte to one char, so only
                    // single-byte (ASCII) text comes back unchanged.
                    while ((ss = input.read()) != -1) {
                        sb1.append((char) ss);
                    }
                    input.close();
                    imgContent = sb1.toString();
                }
                conn.disconnect();
            }
        } catch (Exception e) {
            imgContent = "error";
        } finally {
            // Also runs on the exception path, so the connection is released whichever way the
            // upload ends.
            if (conn != null) conn.disconnect();
        }
        return imgContent;
    }
}
