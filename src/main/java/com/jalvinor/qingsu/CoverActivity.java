/*
 * Gets an image from a picker activity ("local", the default) or from the camera ("photo"), then
 * sends it to the system crop activity at 4:3, 400x300. The cropped bitmap is saved as a JPEG in
 * the cache directory and uploaded as multipart form data. The server's reply is returned to the
 * caller as the "cover" extra with result code 9. Control moves through request codes: 10 or PHOTO
 * leads to startPhotoZoom, then CUT leads to CutDone, then the upload thread, then the handler.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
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

import tools.User;

public class CoverActivity extends MyActivity {

	Context context;
	User user;
	String sid="", uid="";
	/**
	 * Static, so the directory is shared with any other code that reads it. It is set on every
	 * onCreate.
	 */
	public static File cacheDir;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.avatar);
		context = this;
		user = new User(this);
		sid = user.getSID();
		uid = user.getUID();
		cacheDir = user.CacheDir();
		String way=user.Request("way");
		if(way == null) way="local";
		// 允许向其他应用传递 file:// Uri
		if (Build.VERSION.SDK_INT >= 24) {
			StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
			StrictMode.setVmPolicy(builder.build());
		}
		if(way.equals("local"))FromLocal();
		if(way.equals("photo"))FromPhoto();

	}

	// From Local
	static final int LOCAL = 1;
	public void FromLocal() {
		Intent ZoomIntent = new Intent(context, AddAlbumActivity.class);
		Bundle bd = new Bundle();
		bd.putString("act", "cut");
		ZoomIntent.putExtras(bd);
		// Uses request code 10, not LOCAL; case 10 reads the picked file from the "path" extra.
		startActivityForResult(ZoomIntent, 10);
		overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
	}

	// From Photo
	static final int PHOTO = 2;
	public void FromPhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes to temp.jpg, and its result intent may be null. That is why PHOTO is
		// allowed through with null data and the file is reopened by name.
		File head = new File(cacheDir, "temp.jpg");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(head));
		startActivityForResult(intent, PHOTO);
		overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
	}



	static final int CUT = 3;
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A null result ends the activity for every request except PHOTO.
		if(data==null && requestCode!=PHOTO){
			finish();
			return;
		}
		if(data!=null && data.equals("")){
			finish();
			return;
		}

		// finish() only schedules the close. For result code 1 the switch below still runs.
		if(resultCode==RESULT_CANCELED){
			finish();
		}
		if(resultCode==1){
			finish();
		}

		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
				case CUT:
					if (data != null) CutDone(data);
					break;
				case 10:
					Bundle bd = data.getExtras();
					String path = bd.getString("path");
					startPhotoZoom(Uri.fromFile(new File(path)));
					break;
				case PHOTO:
					startPhotoZoom(Uri.fromFile(new File(cacheDir, "temp.jpg")));
					break;
				case LOCAL:
					startPhotoZoom(data.getData());
					break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// 裁切图片
	String response = "";
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 4);
		// Together with aspectY, this asks for a 4:3 frame, matching the 400x300 output.
		intent.putExtra("aspectY", 3);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 400);
		intent.putExtra("outputY", 300);
		// Asks the crop activity to return the bitmap in the "data" extra, which CutDone reads.
		intent.putExtra("return-data", true);
		startActivityForResult(intent, CUT);
		overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
	}

	//执行裁切后
	static final int UPLOAD = 4;
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// -1 ends the flow with a toast. UPLOAD places the reply under "cover" and finishes
			// with result code 9.
			if (msg.what == -1) {
				user.Toast("网络无法连接");
				Pop.close();
				finish();
			}
			if (msg.what == UPLOAD) {
				Pop.close();
				Intent mIntent = getIntent();
				Bundle mBundle = new Bundle();
				mBundle.putString("cover", response);
				user.Log(response);
				mIntent.putExtras(mBundle);
				setResult(9, mIntent);
				finish();
			}
		}

		;
	};

	// 执行裁切
	private void CutDone(Intent picdata) {
		// If the crop result has no extras, nothing is saved and the activity stays open.
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			try {
				Bitmap photo = extras.getParcelable("data");
				new BitmapDrawable(photo);
				// head.jpg is replaced each time and written as a JPEG at quality 90. Any failure
				// while saving shows a toast and finishes.
				File file = new File(cacheDir, "head.jpg");
				if (file.exists()) file.delete();
				FileOutputStream stream = new FileOutputStream(file);
				try {
					photo.compress(Bitmap.CompressFormat.JPEG, 90, stream);
					stream.flush();
				} finally {
					stream.close();
				}
				Pop.show(context, "loading", "正在保存");
				new Thread() {
					public void run() {
						// The upload runs off the UI thread. An "error" result maps to -1, and
						// anything else maps to UPLOAD.
						response = uploadFile(file, context.getString(R.string.server_img) + "tools/upload.home_cover.jsp?sid=" + sid);

						if (response.equals("error")) {
							handler.sendEmptyMessage(-1);
						} else {
							handler.sendEmptyMessage(UPLOAD);
						}
					}
				}.start();
			} catch (Exception e) {
				user.Toast("保存失败");
				finish();
			}
		}
	}


	// 图片上传
	public static String uploadFile(File file, String url) {

		// Each call uses a fresh random UUID as the multipart boundary. The body is the boundary
		// line, the part headers for field "img", a blank line, the file bytes, CRLF, and then the
		// closing boundary with "--" appended. Connect and read timeouts are 10 seconds each. A
		// null file sends nothing and returns null.
		String BOUNDARY = UUID.randomUUID().toString();
		String PREFIX = "--", LINE_END = "\r\n";
		String CONTENT_TYPE = "multipart/form-data";
		String result = null;
		HttpURLConnection conn = null;

		try {
			java.net.URL url2 = new URL(url);
			conn = (HttpURLConnection) url2.openConnection();
			conn.setReadTimeout(10 * 1000);
			conn.setConnectTimeout(10 * 1000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Charset", "utf-8");
			conn.setRequestProperty("connection", "keep-alive");
			conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary=" + BOUNDARY);

			if (file != null) {
				DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
				StringBuffer sb = new StringBuffer();
				sb.append(PREFIX).append(BOUNDARY).append(LINE_END);
				sb.append("Content-Disposition: form-data; name=\"img\"; filename=\"" + file.getName() + "\"" + LINE_END);
				sb.append("Content-Type: application/octet-stream; charset=utf-8" + LINE_END);
				sb.append(LINE_END);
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
				byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();
				dos.write(end_data);
				dos.flush();
				/**
				 * 获取响应码 200=成功 当响应成功，获取响应的流
				 */
				int res = conn.getResponseCode();
				// A non-200 status is returned as its number, for example "500". Only a 200 reply
				// returns the body.
				result = String.valueOf(res);
				if (res == 200) {
					InputStream input = conn.getInputStream();
					StringBuffer sb1 = new StringBuffer();
					int ss;
					// The body is read one byte at a time, and each byte is cast directly to a
					// char.
					while ((ss = input.read()) != -1) {
						sb1.append((char) ss);
					}
					result = sb1.toString();
				}
				conn.disconnect();
			}
		} catch (Exception e) {
			if (conn != null) conn.disconnect();
			// Any exception, including a timeout, disconnects and returns "error".
			result = "error";
		}
		return result;
	}


}
