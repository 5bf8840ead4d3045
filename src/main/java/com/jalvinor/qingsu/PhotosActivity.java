/*
 * Lets the user pick photos from the device's MediaStore images, grouped into albums by bucket,
 * and hands them back in a way chosen by the "act" and "type" request values. After
 * PhotoPermission grants access, getAlbums builds the album list on a worker thread and posts
 * message 1 to handler, which fills the album list and shows album 0 in the grid. A grid tap does
 * one of three things: it returns the path for "cert", sends the photo to CropActivity for "cut"
 * (relaying the crop result with code 101), or toggles it in Photos_Select up to nine. Submit then
 * packs that selection into an Album and routes it by act. The album panel slides over the grid
 * through showAlbum, which flips album_show and is also reached from back.
 */
package com.jalvinor.qingsu;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Images.Media;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.my.MyActivity;
import com.my.MyGridView2;
import com.bramerel.Album;
import com.bramerel.AlbumAdapter;
import com.bramerel.Photo;
import com.bramerel.PhotoAdapter;
import com.bramerel.PhotoPermission;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import tools.MyToast;
import tools.User;

public class PhotosActivity extends MyActivity {
	Context context;
	MyGridView2 myList;
	ListView myList2;
	/**
	 * Photos_Select is not cleared when the album changes, so picks from several albums
	 * accumulate. The same Photo object sits in its bucket album and in album0, so its checked
	 * flag shows in both.
	 */
	List<Photo> Photos,Photos_Select;  //当前显示的照片列表
	/**
	 * The "所有照片" album, created in getList from the first row with positive width and stored under
	 * key "0"; every row read after that is added to it.
	 */
	public Album album0=null;
	PhotoAdapter adapter=null;	
	TextView title_text,title_submit;	
	/**
	 * Both default to "" when user.Request gives null. type "cert" returns one path, act "cut"
	 * sends a pick to cropping, and anything else gives multi-select.
	 */
	String act="",type="";
	int total=0;
	/**
	 * Used for the CropActivity request; onActivityResult relays that request's 101 result.
	 */
	private static final int REQUEST_CODE = 100;
	View title_status_bar;
	PhotoPermission photoPermission;
	private PermissionsChecker mPermissionsChecker; // 权限检测器
    static final String[] PERMISSIONS = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
	PhotoCut photoCut;
	User user;
	LayoutInflater inflater;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		context=this;
		photoCut=new PhotoCut(this);
        setContentView(R.layout.photos);
        title_status_bar=findViewById(R.id.title_status_bar);
        mPermissionsChecker = new PermissionsChecker(this);
        album_cover=(LinearLayout)findViewById(R.id.album_cover);
        myList=(MyGridView2)findViewById(R.id.myList);
        myList2=(ListView)findViewById(R.id.myList2);      
        user=new User(context);
        inflater= LayoutInflater.from(context);
		act=user.Request("act");
		if (act==null) act="";
		type=user.Request("type");
		if (type==null) type="";

        title_text=(TextView)findViewById(R.id.title_text);
        title_submit=(TextView)findViewById(R.id.title_submit);
        
        initClick();  
        initClick2();
		Photos_Select=new ArrayList<Photo>();
		photoPermission = new PhotoPermission(context);
		// Albums load the first time permission is granted; once AlbumList is set, later Permit
		// calls do nothing.
		PhotoPermission.PermitListener listener = new PhotoPermission.PermitListener(){
			public void Permit(){
				if (AlbumList==null)getAlbums();
			}
		};
		photoPermission.setPermitListener(listener);	
		photoPermission.checkPermissions();	
    }

	@Override  
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {  
        switch (requestCode) {  
		case 2:
			photoPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;		
        }  
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);  
    }
	public void setStatusBarHeight(int statusBarHeight) {
		ViewGroup.LayoutParams lp=title_status_bar.getLayoutParams();
		lp.height=statusBarHeight;
		title_status_bar.setLayoutParams(lp);
	}
	public int getStatusBarHeight(Context context) {
	    int result = 0;
	    Resources resources = context.getResources();
	    int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
	    result = resources.getDimensionPixelSize(resourceId);
	    return result;
	}  
       

    @Override
    protected void onResume() {
		super.onResume();
	}
    /**
     * The title becomes the album name, and a new PhotoAdapter wraps that album's own list, so
     * Photos, the adapter and the click handler all index the same list. It returns unchanged
     * before albums load or when there are none.
     */
    public void showPhotos(int p){

		if (AlbumList==null) return;
		if (AlbumList.size()==0) return;

        Album album=AlbumList.get(p);
        title_text.setText(album.getName());
        Photos=new ArrayList<Photo>();
        Photos=album.getPhotos();

        adapter=new PhotoAdapter(context, Photos,act);
		myList.setAdapter(adapter);
	
    } 
    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		// A crop result of 101 with extra "pic" is passed on unchanged to this screen's caller
		// with the same code before this screen closes, so a caller such as PhotoViewActivity's
		// head flow receives it directly.
		if (requestCode==REQUEST_CODE && resultCode==101){
			if (data==null) return;
			
			String pic=data.getExtras().getString("pic");				
			Intent it=new Intent();
			it.putExtra("pic",pic);
			((Activity)context).setResult(101,it);
			((Activity)context).finish();
		}
        super.onActivityResult(requestCode, resultCode, data);
    }

  
   
	private List<Album> AlbumList;
	AlbumAdapter adapter2=null;
	/**
	 * MediaStore is read off the main thread; AlbumList and adapter2 are assigned on the worker,
	 * and message 1 hands them to the UI thread, where the adapter is attached.
	 */
	public void getAlbums(){
		new Thread(){
			public void run(){
				AlbumList=getList();
				adapter2=new AlbumAdapter(context, AlbumList);
				handler.sendEmptyMessage(1);
			}
		}.start();
	}
	/**
	 * Created without a Looper argument while the activity is constructed, so it binds to the main
	 * thread's Looper and handleMessage runs on the UI thread.
	 */
	Handler handler=new Handler(){
		public void handleMessage(Message msg){
			if (msg.what==1){
				myList2.setAdapter(adapter2);
				showPhotos(0);
			}
		}
	}; 
    LinearLayout album_cover;
	/**
	 * Back closes the album panel if it is open and otherwise closes the screen; the cover and the
	 * selector header both toggle the panel.
	 */
	public void onClick(View v) {
	  	switch (v.getId()){
			case R.id.title_back://返回
				if (album_show){
					showAlbum();
				}else{
					finish();
				}
				break;
			case R.id.title_submit://点下一步
				Submit();
				break;
			case R.id.album_cover://查看相册目录
				{ 
					showAlbum();
				}
				break;
			case R.id.photos_select://查看相册目录
				{
					showAlbum();
				}
				break;	
			
		}	
	} 
	/**
	 * Reads the EXIF date-time tag of the file at path and shows it; any exception, such as an
	 * unreadable file, shows a fixed failure toast instead.
	 */
	public void time(String path){
			try { 
			
				ExifInterface exif;
				exif = new ExifInterface(path);
				String tag_timedate=exif.getAttribute(ExifInterface.TAG_DATETIME);
				
				MyToast.show(context, "The image date info:" + tag_timedate);
			} catch (Exception e) { 
				Toast.makeText(getApplication(), "The date does not exit", 
				Toast.LENGTH_LONG).show(); 
			} 
	} 

	/**
	 * Needs at least one pick and copies Photos_Select, in tap order, into a new Album. With empty
	 * act it opens SayActivity under request 8 and stays open; "msg" returns code 9 and "say"
	 * returns code 1, both on the launching intent under "album". Any other act does nothing.
	 */
	public void Submit(){
		if (Photos_Select.size()==0) {MyToast.show(context, "至少选择一张照片");return;}
		Album ablum=new Album();
		Photo select=Photos.get(0);
		for(int s=0;s<Photos_Select.size();s++){
			ablum.getPhotos().add(Photos_Select.get(s));
		}
		String act=user.Request("act");
		if (act==null) act="";
		if(act.equals("")){
			Intent it=new Intent(context,SayActivity.class);
			Bundle bundle=new Bundle();
			bundle.putSerializable("album",ablum);
			it.putExtras(bundle);
			startActivityForResult(it,8);
			overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);

		}
		if(act.equals("msg")){
			Intent it=getIntent();
			Bundle bundle=new Bundle();
			bundle.putSerializable("album",ablum);
			it.putExtras(bundle);
			setResult(9,it);
			finish();
		}
		if(act.equals("say")){
			Intent it=getIntent();
			Bundle bundle=new Bundle();
			bundle.putSerializable("album",ablum);
			it.putExtras(bundle);
			setResult(1,it);
			finish();
		}
   }
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {	
	   // Back closes the album panel first, as title_back does, and only otherwise falls through
	   // to the default handling.
	   if ((keyCode == KeyEvent.KEYCODE_BACK) && album_show) {		       
	       showAlbum();
	       return true;
	   }else{
		   return super.onKeyDown(keyCode, event);
	   }
   }
   	boolean album_show=false;
	/**
	 * Opening disables the grid, shows the cover at once and slides the list down. Closing slides
	 * it up and hides the cover only when that animation ends, so the cover stays during the
	 * slide. setFillAfter keeps the list at each animation's end position.
	 */
	public void showAlbum(){
		
		if (album_show==false){
			myList.setEnabled(false);
			Rotate(true);
			album_show=true;
			album_cover.setVisibility(View.VISIBLE);
			Animation stop=AnimationUtils.loadAnimation(context, R.anim.photo_down);
			stop.setFillAfter(true);
			myList2.startAnimation(stop);
		}else{
			myList.setEnabled(true);
			Rotate(false);
			album_show=false;
			Animation stop=AnimationUtils.loadAnimation(context, R.anim.photo_up);
			stop.setFillAfter(true);
			myList2.startAnimation(stop);
			stop.setAnimationListener(new Animation.AnimationListener(){	
				@Override
				public void onAnimationEnd(Animation animation){
					album_cover.setVisibility(View.GONE);
				}
				@Override
				public void onAnimationRepeat(Animation animation){
					
				}
				@Override
				public void onAnimationStart(Animation animation) {					
				}

			});
			
		}   	
   
    }     
      
    /**
     * true turns the arrow from 0 to -180 degrees about its centre, and false turns it back, over
     * 300 ms with acceleration. clearAnimation first drops any turn in progress, and fill-after
     * keeps the final angle.
     */
    public void Rotate(boolean down){
		float from=0f,to=-180f;
		if (down==false){
			from=-180f;
			to=0f;
		}
		ImageView arrow=(ImageView)findViewById(R.id.photos_select_icon);    
		arrow.clearAnimation(); 
		Animation rotateAnimation = new RotateAnimation(from, to, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setDuration(300);    
		rotateAnimation.setFillAfter(true);  
		rotateAnimation.setInterpolator(new AccelerateInterpolator()); 
		arrow.setAnimation(rotateAnimation); 
		rotateAnimation.startNow();
	} 
    
	/**
	 * Queries all external images, newest modified first, and groups them by BUCKET_ID in a
	 * TreeMap of Albums. It returns the albums sorted newest first, or an empty list when the
	 * query gives no cursor.
	 */
	public List<Album> getList(){
		//相册列表
		List<Album> albumList=new ArrayList<Album>();
		//所有照片
		String IMAGE_PROJECTION[] = {
			Media.DISPLAY_NAME,
			Media.DATA,
			Media.WIDTH,
			Media.HEIGHT,
			Media.LONGITUDE,
			Media._ID,			
			Media.BUCKET_ID,
			Media.BUCKET_DISPLAY_NAME,					
			Media.DATE_MODIFIED			
		};
		Cursor cursor=Media.query(getContentResolver(),Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION,null , null,"date_modified DESC ");
		if(cursor!=null){

		}else{
			MyToast.show(context, "没有照片");
			return albumList;
		}

	
	
		Map<String,Album> albums=new TreeMap<String,Album>();
	
	
	//每类相册（id）放一个photo列表，总列表放所有相册（相册有时间，排序）
		while(cursor.moveToNext()){
			String path=cursor.getString(cursor.getColumnIndex(Media.DATA));
			
			String width=cursor.getString(cursor.getColumnIndex(Media.WIDTH));
			String height=cursor.getString(cursor.getColumnIndex(Media.HEIGHT));
			String id=cursor.getString(cursor.getColumnIndex(Media._ID));
			String album_id=cursor.getString(cursor.getColumnIndex(Media.BUCKET_ID));
			String album_name=cursor.getString(cursor.getColumnIndex(Media.BUCKET_DISPLAY_NAME));
			String date_modified=cursor.getString(cursor.getColumnIndex(Media.DATE_MODIFIED));
			
			Log.i("info","width:"+width+"-height:"+height);
			// A missing width or height becomes "1" so that Integer.valueOf and the width test
			// don't meet null; a row with width 0 gets no bucket album.
			final String NA="1";
			if (width==null) width=NA;
			if (height==null)height=NA;
			Photo photo=new Photo(Integer.valueOf(id),path,Integer.valueOf(width),Integer.valueOf(height));
		
			if (Integer.parseInt(width)>0){
				// Because rows come newest first, each bucket's Album is built from that bucket's
				// newest row. album0 is built from the first qualifying row overall, so it carries
				// the newest time and sorts ahead of any older album.
				if (albums.containsKey(album_id)==false){
				//相册要带时间
					if (date_modified==null) date_modified="0";
					Album album=new Album(album_name,Integer.valueOf(id),path,Long.parseLong(date_modified));
					album.AddPhoto(photo);
					if (album0==null){
						album0=new Album("所有照片",Integer.valueOf(id),path,Long.parseLong(date_modified));
						albums.put("0", album0);
					}
				
					albums.put(album_id, album);
				}else{
					albums.get(album_id).AddPhoto(photo);
				}
			}
			// Once album0 exists, it receives every row, including ones with width 0 that have no
			// bucket album.
			if (album0!=null){
			album0.AddPhoto(photo);
			}
		}
		cursor.close();
		
		
		//排序
		List<Map.Entry<String, Album>> infoIds = 
		   new ArrayList<Map.Entry<String, Album>>(albums.entrySet());    
		// Sorts newest first: if o1 has time 100 and o2 has 200, compare returns 100, which is
		// positive, so o2 comes first.
		Collections.sort(infoIds, new Comparator<Map.Entry<String, Album>>() {        
			public int compare(Map.Entry<String, Album> o1, Map.Entry<String, Album> o2) {       
				return (int)(o2.getValue().getTime() - o1.getValue().getTime());       
			}  
		}); 
		for (int i = 0; i < infoIds.size(); i++) {
			Map.Entry<String, Album> entry = infoIds.get(i);	
			albumList.add(entry.getValue());
		}     
		return albumList;
	} 

	public void initClick(){  
        myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	@Override 
	    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {				
	    		Photo photo=Photos.get(position);
				if (type.equals("cert")){//认证证件照
					String path = photo.getPath();
					UploadCert(path);
				}else if (act.equals("cut")){
					String path = photo.getPath();
					File file=new File(path);
					
					Intent it = new Intent(context, CropActivity.class);
					Bundle bundle=new Bundle();
					bundle.putString("path", path);
					bundle.putString("act", "cut");
					bundle.putString("type", type);
					it.putExtras(bundle);
					startActivityForResult(it,REQUEST_CODE); 
					((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
					
				}else{

					boolean checked=photo.getChecked();
					ImageView check=(ImageView) view.findViewById(R.id.check);
					View cover= view.findViewById(R.id.cover);
					if (checked==false){
		 
			
						// At most nine picks; tapping a tenth unchecked photo only shows a toast.
						// After the third pick the label reads "(3/9)下一步".
						final int max=9;
						if (Photos_Select.size()>=max){
							MyToast.show(context, "最多选择"+max+"张照片");
							return;
						}
						check.setBackgroundResource(R.drawable.photo_check_on);
						photo.setChecked(true);
						cover.setVisibility(View.VISIBLE);
						Photos_Select.add(photo);
					}else{
			
						check.setBackgroundResource(R.drawable.photo_check);
						photo.setChecked(false);
						cover.setVisibility(View.INVISIBLE);
						// The tapped Photo is the same object that was added, so remove finds and
						// drops it.
						Photos_Select.remove(photo);
			
					}
					title_submit.setText("("+Photos_Select.size()+"/9)"+"下一步");	
				}		
			}
		});
	}
	/**
	 * Choosing an album fills the grid with it and then closes the panel, since album_show is true
	 * while the list can be tapped.
	 */
	public void initClick2(){
  		myList2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	@Override 
	    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				showPhotos(position);
				showAlbum();
	    	}
		});
	} 

	/**
	 * Puts the path into the launching intent and returns it with result 9, so a single tap ends
	 * the picker.
	 */
	public void UploadCert(String path){
        Intent it=getIntent();
        Bundle bundle=new Bundle();
        bundle.putString("path", path);
        it.putExtras(bundle);
        setResult(9,it);
        finish();
   }
	
}
