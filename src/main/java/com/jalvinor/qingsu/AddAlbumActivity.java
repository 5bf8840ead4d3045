package com.jalvinor.qingsu;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Images.Media;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bramerel.Album;
import com.bramerel.Photo;
import com.bramerel.PhotoPermission;
import com.elteren.photo.AlbumAdapter;
import com.my.MyActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tools.MyToast;
import tools.User;

public class AddAlbumActivity extends MyActivity {
	public static AddAlbumActivity AddAlbumActivity_2;
	Context context;
	User user;
	ListView listview;
	List<Album> AlbumList;
	String act = "";
	PhotoPermission photoPermission;
	static final int PHOTO = 1;
	static final int LIST = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AddAlbumActivity_2 = this;
		setContentView(R.layout.add_album);
		context = this;
		user = new User(this);
		act = user.Request("act");
		if (act == null) act = "";
		listview = (ListView) findViewById(R.id.listview);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showPhotos(position);
			}
		});
		photoPermission = new PhotoPermission(context);
		photoPermission.setPermitListener(new PhotoPermission.PermitListener() {
			public void Permit() {
				if (AlbumList == null) getAlbums();
			}
		});
		photoPermission.checkPermissions();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 2) {
			photoPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	public void getAlbums() {
		new Thread() {
			public void run() {
				AlbumList = getList();
				handler.sendEmptyMessage(LIST);
			}
		}.start();
	}

	public void showAlbums() {
		if (AlbumList.size() == 0) {
			MyToast.show(context, "没有照片");
		}
		listview.setAdapter(new AlbumAdapter(context, AlbumList));
	}

	/**
	 * One album per media bucket, in the order of each bucket's newest photo.
	 */
	public List<Album> getList() {
		List<Album> list = new ArrayList<Album>();
		String[] projection = { Media._ID, Media.DATA, Media.WIDTH, Media.HEIGHT, Media.BUCKET_ID, Media.BUCKET_DISPLAY_NAME, Media.DATE_MODIFIED };
		Cursor cursor = getContentResolver().query(Media.EXTERNAL_CONTENT_URI, projection, null, null, Media.DATE_MODIFIED + " DESC");
		if (cursor == null) {
			return list;
		}
		Map<String, Album> albums = new LinkedHashMap<String, Album>();
		while (cursor.moveToNext()) {
			int id = cursor.getInt(0);
			String path = cursor.getString(1);
			Photo photo = new Photo(id, path, cursor.getInt(2), cursor.getInt(3));
			String bucket = cursor.getString(4);
			Album album = albums.get(bucket);
			if (album == null) {
				album = new Album(cursor.getString(5), id, path, cursor.getLong(6));
				albums.put(bucket, album);
			}
			album.AddPhoto(photo);
		}
		cursor.close();
		list.addAll(albums.values());
		return list;
	}

	public void showPhotos(int position) {
		Intent intent = new Intent(context, AddPhotoActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("album", AlbumList.get(position));
		bundle.putString("act", act);
		intent.putExtras(bundle);
		startActivityForResult(intent, PHOTO);
		overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PHOTO && resultCode == 9 && data != null) {
			setResult(9, data);
			finish();
		}
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == LIST) {
				showAlbums();
			}
		}
	};

	@Override
	protected void onDestroy() {
		if (AddAlbumActivity_2 == this) AddAlbumActivity_2 = null;
		super.onDestroy();
	}
}
