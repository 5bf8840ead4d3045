package com.jalvinor.qingsu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.bramerel.Album;
import com.bramerel.Photo;
import com.elteren.photo.PhotoAdapter;
import com.my.MyActivity;
import com.my.MyTitle;

import java.util.ArrayList;
import java.util.List;

import tools.MyToast;
import tools.User;

public class AddPhotoActivity extends MyActivity {
	public static AddPhotoActivity AddPhotoActivity;
	static final int MAX = 9;
	Context context;
	User user;
	GridView myList;
	MyTitle title;
	List<Photo> Photos;
	List<Photo> Photos_Select = new ArrayList<Photo>();
	String act = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AddPhotoActivity = this;
		setContentView(R.layout.add_photo);
		context = this;
		user = new User(this);
		act = user.Request("act");
		if (act == null) act = "";
		title = (MyTitle) findViewById(R.id.title);
		myList = (GridView) findViewById(R.id.myList);
		Album album = (Album) getIntent().getExtras().getSerializable("album");
		Photos = album.getPhotos();
		title.setText(album.getName());
		if (act.equals("cut")) {
			title.title_button.setVisibility(View.GONE);
		}
		myList.setAdapter(new PhotoAdapter(context, Photos, act));
		myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Click(view, Photos.get(position));
			}
		});
	}

	public void Click(View view, Photo photo) {
		if (act.equals("cut")) {
			Intent it = getIntent();
			Bundle bundle = new Bundle();
			bundle.putString("path", photo.getPath());
			it.putExtras(bundle);
			setResult(9, it);
			finish();
			return;
		}
		ImageView check = (ImageView) view.findViewById(R.id.check);
		if (photo.getChecked()) {
			photo.setChecked(false);
			Photos_Select.remove(photo);
			check.setBackgroundResource(R.drawable.photo_check);
		} else {
			if (Photos_Select.size() >= MAX) {
				MyToast.show(context, "最多选择" + MAX + "张照片");
				return;
			}
			photo.setChecked(true);
			Photos_Select.add(photo);
			check.setBackgroundResource(R.drawable.photo_check_on);
		}
		title.title_button.setText("(" + Photos_Select.size() + "/" + MAX + ")下一步");
	}

	public void next() {
		if (Photos_Select.size() == 0) {
			MyToast.show(context, "请选择照片");
			return;
		}
		Album album = new Album();
		for (Photo photo : Photos_Select) {
			album.AddPhoto(photo);
		}
		Intent intent = new Intent(context, AddPhotoSubActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("album", album);
		intent.putExtras(bundle);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title_button:
				next();
				break;
		}
	}

	@Override
	protected void onDestroy() {
		if (AddPhotoActivity == this) AddPhotoActivity = null;
		super.onDestroy();
	}
}
