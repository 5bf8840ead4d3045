/*
 * Binds a list of feed posts, each a JSON object, to rows of three kinds chosen by the post's
 * "item" field: text with an optional inline image tag, a received gift, or a photo set. getView
 * picks the kind and calls one builder. The builder inflates or reuses a row with its holder
 * object, calls showPublic for the poster header that all three kinds share, and then fills its
 * own part. Click listeners are shared across rows and learn which row or user was hit from the
 * view's content description, which is set during binding. Reply, report and delete read the post
 * again from the adapter's array by position, so positions must still match the array when the
 * click happens.
 */
package com.jalvinor.qingsu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dialog.MsgDialog;
import com.list.MyAdapter;
import com.ralvatia.DisplayUtils;
import com.ralvatia.MsgActivity;
import com.ralvatia.MsgMenuView;
import com.my.MyGridView2;
import com.my.RoundImageView;
import com.bramerel.Pic;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.MyToast;
import tools.Say;
import tools.User;
import tools.myURL;

public class FeedAdapter extends MyAdapter {
	public LayoutInflater inflater;
	public Context context;
	public User user;

	/**
	 * View type ids returned by getItemViewType; they must stay within 0 to getViewTypeCount() -
	 * 1.
	 */
	final int text = 0, gift = 1, photo = 2;
	String myuid;
	int max_width;
	MsgMenuView menuView;
	UserUtils userUtils;
	public JSONArray jsons;

	/**
	 * ctx must be an Activity, because the screen width helper and every listener's transition
	 * call cast it. max_width is the screen width less 100dp: 1080 px at density 3 gives 1080 -
	 * 300 = 780 px.
	 */
	public FeedAdapter(Context ctx) {
		inflater = LayoutInflater.from(ctx);
		context = ctx;
		user = new User(ctx);
		sid = user.getSID2();
		myuid = user.getUID2();
		max_width = DisplayUtils.getScreenWidthPixels((Activity) ctx)
				- dip2px(100);
		menuView = new MsgMenuView(ctx);
		userUtils = new UserUtils(ctx, "");
	}

	/**
	 * Converts dp to pixels and rounds to the nearest whole pixel: 100dp at density 2.0 gives
	 * (int)(200 + 0.5) = 200.
	 */
	public int dip2px(float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	@Override
	public int getItemViewType(int position) {
		JSONObject json = array.get(position);
		String item = "text";
		// A post with no readable "item" field, or with an unknown value, is shown as text.
		try {
			item = json.getString("item");
		} catch (JSONException e) {
		}
		if (item.equals("gift"))
			return gift;
		if (item.equals("photo"))
			return photo;
		return text;
	}

	@Override
	public int getViewTypeCount() {
		// Must match the three ids above, since ListView requires every view type to lie between 0
		// and count - 1.
		return 3;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each type keeps its own layout and holder class. ListView only hands back a recycled row
		// of the same type, which lets each builder cast getTag to its own holder.
		int type = getItemViewType(position);
		switch (type) {
		case text:
			convertView = getViewText(position, convertView, parent);
			break;
		case gift:
			convertView = getViewGift(position, convertView, parent);
			break;
		case photo:
			convertView = getViewPhoto(position, convertView, parent);
			break;
		}
		return convertView;
	}

	View.OnClickListener img_click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// getViewText stored the image's full URL as the content description; the image opens
			// alone, as a one-picture list, in the photo viewer.
			String img = v.getContentDescription().toString();
			Intent intent = new Intent(context, PhotoViewActivity.class);
			Bundle bundle = new Bundle();
			List<Pic> pics = new ArrayList<Pic>();
			pics.add(new Pic(img));
			bundle.putSerializable("pics", (Serializable) pics);
			intent.putExtras(bundle);
			context.startActivity(intent);
			((Activity) context).overridePendingTransition(
					R.anim.activity_open_enter, R.anim.activity_open_exit);
		}
	};
	View.OnClickListener user_click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The content description holds the uid set by showPublic or getViewGift; it must
			// parse as an integer or this click throws.
			String _uid = (String) v.getContentDescription();
			int uid_ = Integer.parseInt(_uid);
			// negative uids belong to hidden posters and open nothing
			if (uid_ < 0)
				return;
			Intent intent = new Intent(context, UserActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("uid", _uid);
			intent.putExtras(bundle);
			// Uid 0 shows a notice instead of opening the profile.
			if (_uid.equals("0"))
				Say.show(context, "info", "匿名");
			else
				context.startActivity(intent);
			((Activity) context).overridePendingTransition(
					R.anim.activity_open_enter, R.anim.activity_open_exit);
		}
	};

	/**
	 * Fills the header that all three row kinds share and wires its buttons. The reads stop at the
	 * first missing key, so a missing "age" also leaves head, time and nick empty.
	 */
	public void showPublic(View convertView, Cache cache, JSONObject json,
			final int position) {
		String uid = "";
		String head = "";
		String nick = "";
		String time = "";
		String gender = "";
		String age = "";

		try {
			uid = json.getString("uid");
			gender = json.getString("gender");
			age = json.getString("age");
			head = json.getString("head");
			time = json.getString("time");
			nick = json.getString("nick");
		} catch (JSONException e) {
		}

		// own posts can be deleted, other posts can be replied to
		if (this.myuid.equals(uid.replaceAll("-", ""))) {
			cache.del.setVisibility(View.VISIBLE);
			cache.reply.setVisibility(View.INVISIBLE);
		} else {
			cache.del.setVisibility(View.INVISIBLE);
			cache.reply.setVisibility(View.VISIBLE);
		}

		// Loads through the application context, so the request is not tied to the row's activity
		// lifecycle.
		Glide.with(context.getApplicationContext()).load(head)
				.placeholder(R.drawable.empty_circle).into(cache.head);

		cache.del.setOnClickListener(del_click);
		// The row position travels in the content description so that the shared del_click and
		// reply_click can find the post.
		cache.del.setContentDescription("" + position);

		cache.nick.setText(nick);
		cache.nick.setOnClickListener(user_click);
		cache.nick.setContentDescription(uid);

		cache.head.setOnClickListener(user_click);
		cache.head.setContentDescription(uid);

		cache.reply.setOnClickListener(reply_click);
		cache.reply.setContentDescription("" + position);

		// The row's menu icon reports another's post; it shows where reply does.
		View more = convertView.findViewById(R.id.more);
		// This copies the visibility of reply, which the own-post check above has just set, so
		// this line must come after that check.
		more.setVisibility(cache.reply.getVisibility());
		more.setOnClickListener(v -> Report(position));

		cache.time.setText(time);
		if (gender.equals("boy"))
			cache.age.setBackgroundResource(R.drawable.gender_boy);
		else
			cache.age.setBackgroundResource(R.drawable.gender_girl);
		cache.age.setText(age);
		cache.age.setVisibility(View.GONE);
	}

	/**
	 * Holds the id of the last post passed to Del; Del copies it into delId before starting its
	 * thread.
	 */
	String id = "";
	View.OnClickListener del_click = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			MsgDialog dialog = new MsgDialog(context, "询问", "确定删除吗", "取消", "确定");
			dialog.listener = new MsgDialog.MsgDialogListener() {

				@Override
				public void Select(String msg) {
					// Any answer other than "ok" cancels the delete.
					if (!msg.equals("ok"))
						return;
					// The position is read when the delete is confirmed, from the del button that
					// showPublic tagged with its row position.
					String position_ = v.getContentDescription().toString();
					Del(Integer.parseInt(position_));
				}
			};
			dialog.show();

		}
	};
	View.OnClickListener reply_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// uid defaults to "0" so that the integer check below still works when an earlier read
			// fails.
			String uid = "0";
			String feed_id = "";
			String feed_img = "";
			String feed_text = "";
			String position = (String) v.getContentDescription();
			JSONObject json = array.get(Integer
					.parseInt(position));

			try {
				feed_id = json.getString("id");
				uid = json.getString("uid");
				String item = json.getString("item");
				String content = URLDecoder.decode(json.getString("content"),
						"UTF-8");
				String remark = json.getString("remark");

				// For text posts, the preview image is the first inline image tag with the image
				// host prefixed and every "large" in the URL turned into "small". With no tag,
				// feed_img stays empty, and the replace leaves it empty. The preview text is the
				// content with all tags removed.
				if (item.equals("text")) {
					feed_img = getImg(content);
					if (!feed_img.equals(""))
						feed_img = "http://img.feeds.example/" + feed_img;
					feed_img = feed_img.replaceAll("large", "small");
					feed_text = clearTag(content);
				}
				// Gift content is itself a JSON object; its name and file build the preview, and
				// both "large" and "mid" are mapped to "small".
				if (item.equals("gift")) {
					JSONObject gift = new JSONObject(content);
					feed_text = "礼物" + gift.getString("name");
					feed_img = "http://img.feeds.example/gift/"
							+ gift.getString("file");
					feed_img = feed_img.replaceAll("large", "small");
					feed_img = feed_img.replaceAll("mid", "small");
				}

				// The photo remark is a comma list of image paths, and only the first one becomes
				// the preview: "a.jpg,b.jpg" yields the image host plus "a.jpg".
				if (item.equals("photo")) {
					feed_img = "http://img.feeds.example/"
							+ remark.split(",")[0];
					feed_img = feed_img.replaceAll("large", "small");
					feed_img = feed_img.replaceAll("mid", "small");
					feed_text = content;
				}

			} catch (JSONException | UnsupportedEncodingException e) {
			}

			// Hidden posters, whose uid is negative, cannot be messaged, and a viewer whose uid is
			// "0" is sent to login instead of the message screen.
			if (Integer.parseInt(uid) < 0) {
				MyToast.show(context, "匿名");
				return;
			}
			if (user.getUID2().equals("0")) {
				userUtils.Login();
				return;
			}

			Intent intent = new Intent(context, MsgActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("uid", uid);
			bundle.putString("feed_id", feed_id);
			bundle.putString("feed_img", feed_img);
			bundle.putString("feed_text", feed_text);
			intent.putExtras(bundle);
			context.startActivity(intent);
			((Activity) context).overridePendingTransition(
					R.anim.activity_open_enter, R.anim.activity_open_exit);
		}

	};

	/**
	 * Reads and decodes the post before touching the view, splitting the content into its first
	 * image tag and the tag-free text; when a read fails, the defaults stay empty, so no image is
	 * shown.
	 */
	public View getViewText(int position, View convertView, ViewGroup parent) {
		CacheText cache;
		String title = "";
		String content_ = "";
		String content = "";
		String img_ = "";
		JSONObject json = null;
		try {
			json = array.get(position);
			title = json.getString("title");
			content = json.getString("content");
			content = URLDecoder.decode(content, "UTF-8");
			img_ = getImg(content);
			content_ = clearTag(content);
		} catch (JSONException | UnsupportedEncodingException e) {
		}

		// A fresh row is inflated only when no recycled one is given; its views are looked up once
		// and kept in the tag holder.
		if (convertView == null) {
			cache = new CacheText();
			convertView = inflater.inflate(R.layout.feed_text, parent, false);
			cache.head = (RoundImageView) convertView.findViewById(R.id.head);
			cache.time = (TextView) convertView.findViewById(R.id.time);
			cache.nick = (TextView) convertView.findViewById(R.id.nick);
			cache.title = (TextView) convertView.findViewById(R.id.title);
			cache.content = (TextView) convertView.findViewById(R.id.content);
			cache.age = (TextView) convertView.findViewById(R.id.age);
			cache.img = (ImageView) convertView.findViewById(R.id.img);
			cache.reply = convertView.findViewById(R.id.reply);
			cache.del = convertView.findViewById(R.id.del);
			convertView.setTag(cache);
		} else {
			cache = (CacheText) convertView.getTag();
		}
		showPublic(convertView, cache, json, position);

		if (title.equals(""))
			cache.title.setVisibility(View.GONE);
		else {
			cache.title.setText(title);
			cache.title.setVisibility(View.VISIBLE);
		}

		cache.content.setText(content_);

		// The image fits inside a max_width square and keeps its width/height ratio: with
		// max_width 780, ratio 2 gives 780 x 390 and ratio 0.5 gives 390 x 780.
		int _max_width_ = max_width;
		if (img_.equals("")) {
			cache.img.setVisibility(View.GONE);
		} else {
			cache.img.setVisibility(View.VISIBLE);
			// image tag carries "path?ratio=<width/height>"
			String[] info = img_.split("\\?");
			String imgUrl = info[0];
			// An image tag without a "?ratio=" part is shown at the full square size.
			String ratio_ = info.length > 1 ? info[1].replaceAll("ratio=", "") : "1";
			// img_ now holds the server URL without the ratio part; it is both loaded here and
			// stored for img_click.
			img_ = context.getString(R.string.server_img) + imgUrl;
			float ratio = Float.parseFloat(ratio_);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cache.img.getLayoutParams();
			int width_ = _max_width_;
			int height_ = _max_width_;
			if (ratio > 1)
				height_ = (int) (_max_width_ / ratio);
			else
				width_ = (int) (_max_width_ * ratio);
			params.width = width_;
			params.height = height_;
			// Using the current drawable as the placeholder keeps the old picture visible while a
			// recycled row loads, and dontAnimate skips the fade between the two.
			Glide.with(context.getApplicationContext()).load(img_)
					.placeholder(cache.img.getDrawable()).dontAnimate()
					.into(cache.img);
			cache.img.setOnClickListener(img_click);
			cache.img.setContentDescription(img_);
		}

		return convertView;
	}

	/**
	 * Gift posts carry their details as JSON inside the URL-encoded content: a second nick and
	 * uid, shown in nick2, the image file, an optional name and a message.
	 */
	public View getViewGift(int position, View convertView, ViewGroup parent) {
		CacheGift cache;
		JSONObject json = null;
		String title = "";
		String uid = "";
		String nick = "";
		String file = "";
		String name = "";
		String msg = "";

		try {
			json = array.get(position);
			title = json.getString("title");
			String content = URLDecoder.decode(json.getString("content"),
					"UTF-8");
			json.getString("id");
			json.getString("item");

			JSONObject gift = new JSONObject(content);
			nick = gift.getString("nick");
			uid = gift.getString("uid");
			file = gift.getString("file");
			// The name is optional; when it is absent it stays empty and the label shows no gift
			// name.
			if (gift.has("name")) {
				name = gift.getString("name");
			}
			msg = gift.getString("msg");
		} catch (JSONException | UnsupportedEncodingException e) {
		}

		if (convertView == null) {
			cache = new CacheGift();
			convertView = inflater.inflate(R.layout.feed_gift, parent, false);
			cache.head = (RoundImageView) convertView.findViewById(R.id.head);
			cache.time = (TextView) convertView.findViewById(R.id.time);
			cache.nick = (TextView) convertView.findViewById(R.id.nick);
			cache.nick2 = (TextView) convertView.findViewById(R.id.nick2);
			cache.img = (ImageView) convertView.findViewById(R.id.img);
			cache.title = (TextView) convertView.findViewById(R.id.title);
			cache.age = (TextView) convertView.findViewById(R.id.age);
			cache.content = (TextView) convertView.findViewById(R.id.content);
			cache.msg = (TextView) convertView.findViewById(R.id.msg);
			cache.reply = convertView.findViewById(R.id.reply);
			cache.del = convertView.findViewById(R.id.del);
			convertView.setTag(cache);
		} else {
			cache = (CacheGift) convertView.getTag();
		}

		showPublic(convertView, cache, json, position);

		// nick2 shares user_click with the header, so its uid must also be numeric.
		cache.nick2.setText(nick);
		cache.nick2.setOnClickListener(user_click);
		cache.nick2.setContentDescription(uid);

		if (title.equals(""))
			cache.title.setVisibility(View.GONE);
		else {
			cache.title.setText(title);
			cache.title.setVisibility(View.VISIBLE);
		}

		cache.content.setText("收到了礼物" + name);
		cache.msg.setText("" + msg);
		Glide.with(context.getApplicationContext())
				.load(context.getString(R.string.server_img) + "gift/" + file)
				.placeholder(R.drawable.empty_gift).into(cache.img);

		return convertView;
	}

	/**
	 * The caption is the decoded content, and the remark lists the post's images separated by
	 * commas.
	 */
	public View getViewPhoto(int position, View convertView, ViewGroup parent) {
		CachePhoto cache;
		JSONObject json = null;
		String content = "";
		String remark = "";

		try {
			json = array.get(position);
			json.getString("title");
			remark = json.getString("remark");
			content = json.getString("content");
			content = URLDecoder.decode(content, "UTF-8");
		} catch (JSONException | UnsupportedEncodingException e) {
		}

		if (convertView == null) {
			cache = new CachePhoto();
			convertView = inflater.inflate(R.layout.feed_photo, parent, false);
			cache.head = (RoundImageView) convertView.findViewById(R.id.head);
			cache.time = (TextView) convertView.findViewById(R.id.time);
			cache.nick = (TextView) convertView.findViewById(R.id.nick);
			cache.content = (TextView) convertView.findViewById(R.id.content);

			cache.age = (TextView) convertView.findViewById(R.id.age);
			cache.gridview = (MyGridView2) convertView
					.findViewById(R.id.listview);
			cache.reply = convertView.findViewById(R.id.reply);
			cache.del = convertView.findViewById(R.id.del);

			convertView.setTag(cache);
		} else {
			cache = (CachePhoto) convertView.getTag();
		}

		showPublic(convertView, cache, json, position);
		cache.content.setText(content);

		// A new grid adapter is made on every bind, so a recycled row never shows the previous
		// post's pictures.
		FeedPhotoAdapter adapter = new FeedPhotoAdapter(context);
		cache.gridview.setAdapter(adapter);
		ArrayList<JSONObject> array_ = new ArrayList<JSONObject>();
		String[] str = remark.split(",");
		try {
			// Each remark entry becomes one grid item: any query part is cut and "large" becomes
			// "mid", so "p/large/1.jpg?ratio=1" gives the server image prefix plus "p/mid/1.jpg".
			// An empty remark still splits into one empty entry.
			for (int i = 0; i < str.length; i++) {
				JSONObject json_ = new JSONObject();
				String img = str[i];
				int j = img.indexOf("?");
				if (j != -1)
					img = img.substring(0, j);
				img = img.replaceAll("large", "mid");
				json_.put("img",
						context.getString(R.string.server_img) + img);
				array_.add(json_);
			}
		} catch (JSONException e) {
		}
		adapter.setArray(array_);
		adapter.notifyDataSetChanged();

		return convertView;
	}

	/**
	 * Holder for the views every row kind has; showPublic works only through these, which is why
	 * all three holders extend it.
	 */
	class Cache {
		public RoundImageView head;
		public TextView time;
		public TextView nick;
		public TextView address;
		public TextView age;
		public View del;
		public View reply;
	}

	class CachePhoto extends Cache {
		TextView content;
		MyGridView2 gridview;
	}

	class CacheGift extends Cache {
		TextView title;
		TextView nick2;
		ImageView img;
		TextView content;
		TextView msg;
	}

	class CacheText extends Cache {
		TextView title;
		ImageView img;
		TextView content;
	}

	/**
	 * Returns the body of the first voice tag, so "[voice:v1.amr]" gives "v1.amr", or an empty
	 * string when there is no tag; a body containing square brackets does not match.
	 */
	public String getVoice(String text) {
		String voice = "";
		Pattern pattern = Pattern
				.compile("\\[voice:[^\\[\\]]+\\]", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(text);
		if (matcher.find()) {
			voice = matcher.group();
			return voice.replaceAll("\\[voice:|\\]", "");
		} else {
			return voice;
		}
	}

	/**
	 * Only the first image tag counts: "a [img:x.jpg?ratio=2] b" gives "x.jpg?ratio=2", with the
	 * ratio part left for getViewText to split off.
	 */
	public String getImg(String text) {
		String img = "";
		Pattern pattern = Pattern.compile("\\[img:[^\\[\\]]+\\]",
				Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(text);
		if (matcher.find()) {
			img = matcher.group();
			return img.replaceAll("\\[img:|\\]", "");
		} else {
			return img;
		}
	}

	/**
	 * Removes every voice and image tag, whatever the case.
	 */
	public String clearTag(String text) {
		Pattern pattern = Pattern.compile("\\[(voice|img):[^\\[\\]]+\\]",
				Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(text);
		// For example, "hi [img:a.jpg] there" becomes "hi  there", keeping the spaces around the
		// removed tag.
		return matcher.replaceAll("");
	}

	/**
	 * If the post cannot be read, uid and content stay null and are still sent; the remark puts a
	 * fixed marker in front of the decoded content.
	 */
	public void Report(int position) {
		String uid = null;
		String content = null;
		try {
			JSONObject json = array.get(position);
			uid = json.getString("uid");
			content = json.getString("content");
			content = URLDecoder.decode(content, "UTF-8");
		} catch (Exception e) {
		}

		Intent intent = new Intent(context, ReportActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("uid", uid);
		bundle.putString("remark", "feed-----------" + content);
		intent.putExtras(bundle);
		context.startActivity(intent);
		((Activity) context).overridePendingTransition(
				R.anim.activity_open_enter, R.anim.activity_open_exit);
	}

	/**
	 * Removes the post locally and refreshes the list first, then asks the server to delete it on
	 * a background thread. The server's reply is not read, so the row is gone whatever the server
	 * answers.
	 */
	public void Del(int position) {
		try {
			JSONObject json = array.get(position);
			id = json.getString("id");
		} catch (JSONException e) {
			MyToast.show(context, e.toString());
		}
		// The position must still point at the post that was tagged when the row was bound.
		array.remove(position);
		notifyDataSetChanged();
		final String delId = id;
		new Thread() {
			public void run() {
				// Uses the id taken when Del was called.
				String url = context.getString(R.string.server) + "feed/del.jsp"
						+ "?sid=" + sid + "&id=" + delId;
				myURL.get(url);
			}
		}.start();
	}
	
	/**
	 * Field initializers run before the constructor body, so the constructor's value from User
	 * replaces this empty default.
	 */
	String sid = "";
}
