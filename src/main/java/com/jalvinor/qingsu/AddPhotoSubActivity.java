/*
 * Uploads the photos of an album passed in the launching intent one at a time, then posts a feed
 * entry that lists them. Tapping the title's upload action first runs a server limit check; an
 * "ok" reply starts the upload chain. Each background thread stores its reply in the shared
 * response field and posts a message code to the handler. The handler advances to the next photo,
 * then calls addFeed after the last one, and on success finishes this screen and the two earlier
 * album screens through their static references.
 */
package com.jalvinor.qingsu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bramerel.Album;
import com.bramerel.Photo;
import com.elteren.photo.PhotoSubAdapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Alert;
import tools.Say;
import tools.Title;
import tools.User;
import tools.myURL;

public class AddPhotoSubActivity extends Activity {
	/**
	 * Static self-reference that the handler uses to finish this screen once the feed is saved.
	 */
	static AddPhotoSubActivity AddPhotoSubActivity_2;
	LayoutInflater inflater;
	static final int LIMIT = 10;
	GridView myList;
	Context context;
	Title title;
	String uid = "";
	User user;
	String sid;
	String response;
	/**
	 * Accumulates the upload replies into a JSON-like array: "[head" gains ",reply" per photo,
	 * then "]" is appended and "head," removed, so replies A and B give "[A,B]".
	 */
	String content = "[head";
	PhotoSubAdapter adapter = null;
	/**
	 * Set from the "url" field of the latest upload reply that parses as JSON; sent with the feed
	 * so the server knows the most recent image.
	 */
	String latest = "";
	int cur;
	List<Photo> Photos;
	private List<Album> AlbumList;
	final int checked_off = R.drawable.photo_check;
	final int checked_on = R.drawable.photo_check_on;
	/**
	 * Seconds since the epoch as text, computed once in onCreate and shared by every photo upload
	 * and by the feed post, so they all refer to one feed.
	 */
	String feed_id = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AddPhotoSubActivity_2 = this;
		setContentView(R.layout.add_photo_sub);
		getWindow().setBackgroundDrawable(null);
		this.context = this;
		inflater = LayoutInflater.from(context);
		user = new User(context);
		title = (Title) findViewById(R.id.title);
		title.setMore("上传", more_click);
		inflater = LayoutInflater.from(AddPhotoSubActivity.this);
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			// Assumes the "album" extra is present whenever any extras exist; its photo list
			// becomes the upload queue and the grid's data.
			Album album = (Album) this.getIntent().getExtras().get("album");

			this.Photos = new ArrayList<Photo>();
			this.Photos = album.getPhotos();
			initTitle();
			myList = (GridView) findViewById(R.id.myList);
			adapter = new PhotoSubAdapter(AddPhotoSubActivity.this, Photos);
			myList.setAdapter(adapter);
		}
		this.sid = user.getSID();
		this.uid = user.getUID();
		feed_id = System.currentTimeMillis() / 1000 + "";

	}

	public void Limit() {
		Say.show(context, "loading", "稍后");
		new Thread() {
			public void run() {
				String url = getString(R.string.server) + "feed/limit.check.jsp?uid=" + uid;
				// Runs off the main thread; the reply is kept in the response field for Limit2 to
				// read once the handler receives LIMIT.
				response = myURL.get(url);
				if (response.equals("error"))
					handler.sendEmptyMessage(-1);
				else
					handler.sendEmptyMessage(LIMIT);
			}
		}.start();
	}

	/**
	 * The reply is URL-decoded before comparison; exactly "ok" starts the upload chain, and any
	 * other text is shown to the user as the reason.
	 */
	public void Limit2() {
		String r = response;
		try {
			r = URLDecoder.decode(r, "utf-8");
		} catch (UnsupportedEncodingException e) {
		}
		if (r.equals("ok"))
			submit();
		else {
			Say.close();
			Alert.show(context, r);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.submit:
			Limit();
			break;
		default:
			break;
		}

	}

	/**
	 * Resets the index so a repeated upload starts again from the first photo.
	 */
	public void submit() {
		this.cur = 0;
		addone();
	}

	/**
	 * Decodes bounds only, then picks a whole-number sample size that brings the width down to 750
	 * or less. Width 1600 gives 1600/750 ≈ 2.13, rounded up to 3 (533 px). Width 1500 gives
	 * exactly 2, and any width up to 750 keeps size 1.
	 */
	public static Bitmap getBMP(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// 设置为true,表示解析Bitmap对象，该对象不占内存
		options.inJustDecodeBounds = true;
		// 只读取图片尺寸
		Bitmap bmp = BitmapFactory.decodeFile(path, options);
		int size = 1;
		if (options.outWidth > 750) {
			float n = (float) options.outWidth / (float) 750;
			size = (int) n;
			if (n > size)
				size = size + 1;
		}

		options.inSampleSize = size;
		options.inJustDecodeBounds = false;
		bmp = BitmapFactory.decodeFile(path, options);
		return bmp;
	}

	/**
	 * Message codes: LIMIT → check the limit reply, -1 → network error, 1 → one photo done, 2 →
	 * feed saved. Created on the main thread, so these steps run there while the workers block on
	 * the network.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == LIMIT)
				Limit2();
			if (msg.what == -1)
				user.NetError();
			if (msg.what == 1) {
				// The index advances only after a successful upload, so photos are sent strictly
				// in order and each num/sum pair matches its position.
				AddPhotoSubActivity.this.cur++;
				if (cur < Photos.size())
					addone();
				else {
					content = content + "]";
					content = content.replace("head,", "");
					addFeed();
				}
			}
			if (msg.what == 2) {
				Say.show(context, "ok", "上传成功");
				// Closes the whole chain of album screens so the user returns to the screen that
				// started it.
				if (AddPhotoActivity.AddPhotoActivity != null)
					AddPhotoActivity.AddPhotoActivity.finish();
				if (AddAlbumActivity.AddAlbumActivity_2 != null)
					AddAlbumActivity.AddAlbumActivity_2.finish();
				if (AddPhotoSubActivity.AddPhotoSubActivity_2 != null)
					AddPhotoSubActivity.AddPhotoSubActivity_2.finish();
			}
		}
	};

	public void addFeed() {
		Say.show(context, "loading", "保存中...");
		new Thread() {
			public void run() {
				// Reads the title field from the worker thread just before posting, so it sends
				// whatever the user typed up to the last upload.
				EditText et = (EditText) findViewById(R.id.photo_title);
				String title = et.getText().toString();
				Map<String, String> map = new HashMap<String, String>();
				map.put("sid", sid);
				map.put("id", feed_id);
				map.put("item", "photo");
				map.put("title", title);
				map.put("content", content);
				map.put("latest", latest);
				

				String url = getString(R.string.server) + "feed/add.jsp";
				response = myURL.post(url, map);
				if (response.equals("error"))
					handler.sendEmptyMessage(-1);
				else
					handler.sendEmptyMessage(2);
			}
		}.start();
	}

	/**
	 * Uploads the photo at index cur. num is 1-based, so the third of five photos sends
	 * num=3&sum=5, and the loading text reads "3/5".
	 */
	public void addone() {
		final String path = Photos.get(cur).getPath();
		final int sum = Photos.size();
		final int num = cur + 1;
		Say.show(context, "loading", "正在上传" + num + "/" + Photos.size());
		new Thread() {
			public void run() {
				try {
					String request = context.getString(R.string.server_img) + "tools/upload.photo.jsp?uid=" + uid
							+ "&feed_id=" + feed_id + "&pvt=no&sum=" + sum + "&num=" + num;
					response = uploadFile2(path, request);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A reply that is not JSON, or has no "url", leaves latest at its earlier value.
				try {
					JSONObject json = new JSONObject(response);
					String la = json.getString("url");
					latest = la + "&item=photo";
				} catch (JSONException e) {
				}

				// Only successful replies are added to content; "error" stops the chain at this
				// photo with a network error.
				if (!response.equals("error"))
					content = content + "," + response;
				if (response.equals("error"))
					handler.sendEmptyMessage(-1);
				else
					handler.sendEmptyMessage(1);
			}
		}.start();

	}

	/**
	 * Re-encodes the bitmap as JPEG at quality 75 in memory and returns the bytes as a stream for
	 * the multipart body.
	 */
	public static InputStream Bitmap2IS(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 75, baos);
		InputStream sbs = new ByteArrayInputStream(baos.toByteArray());
		return sbs;
	}

	/**
	 * Sends one multipart/form-data part named "img", holding the downscaled JPEG, to RequestURL.
	 * It returns the response body decoded as UTF-8 on HTTP 200, and "error" on any other status
	 * or on an exception. It returns null if path is null, since nothing is sent.
	 */
	public static String uploadFile2(String path, String RequestURL) {
		String result = null;
		String BOUNDARY = UUID.randomUUID().toString(); // 边界标识 随机生成
		String PREFIX = "--";
		String LINE_END = "\r\n";
		String CONTENT_TYPE = "multipart/form-data"; // 内容类型

		HttpURLConnection conn = null;
		try {
			URL url = new URL(RequestURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(10000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Charset", "utf-8"); // 设置编码
			conn.setRequestProperty("connection", "keep-alive");
			conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary=" + BOUNDARY);
			if (path != null) {
				/**
				 * 当文件不为空，把文件包装并且上传
				 */

				DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
				StringBuffer sb = new StringBuffer();
				sb.append(PREFIX);
				sb.append(BOUNDARY);
				sb.append(LINE_END);
				/**
				 * 这里重点注意： name里面的值为服务器端需要key 只有这个key 才可以得到对应的文件
				 * filename是文件的名字，包含后缀名的 比如:abc.png
				 */

				sb.append("Content-Disposition: form-data; name=\"img\"; filename=\"abc.jpg\"" + LINE_END);
				sb.append("Content-Type: application/octet-stream; charset=utf-8" + LINE_END);
				sb.append(LINE_END);
				dos.write(sb.toString().getBytes());
				InputStream is = Bitmap2IS(getBMP(path));
				byte[] bytes = new byte[1024];
				int len = 0;
				while ((len = is.read(bytes)) != -1) {
					dos.write(bytes, 0, len);
				}
				is.close();
				dos.write(LINE_END.getBytes());
				// Closing delimiter: the boundary followed by "--" ends the multipart body.
				byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();
				dos.write(end_data);
				dos.flush();
				dos.close();
				/**
				 * 获取响应码 200=成功 当响应成功，获取响应的流
				 */
				int res = conn.getResponseCode();
				result = "error";

				if (res == 200) {
					InputStream input = conn.getInputStream();
					ByteArrayOutputStream sb1 = new ByteArrayOutputStream();
					int ss;
					while ((ss = input.read()) != -1) {
						sb1.write(ss);
					}
					input.close();
					result = sb1.toString("utf-8");
				}
				conn.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = "error";
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		return result;
	}

	private View.OnClickListener more_click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Limit();
		}
	};

	/**
	 * Sets the heading text and makes the back arrow close this screen without uploading.
	 */
	public void initTitle() {
		RelativeLayout nav = (RelativeLayout) findViewById(R.id.title);
		TextView title = (TextView) nav.findViewById(R.id.title_text);
		title.setText("发布照片");
		ImageView back = (ImageView) nav.findViewById(R.id.title_back);
		back.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
	}
}
