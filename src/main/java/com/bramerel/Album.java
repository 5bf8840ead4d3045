package com.bramerel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of photos. path is the cover (the newest photo) and time its date_modified.
 */
public class Album implements Serializable{
	
	private String name="";
	private int id;
	private String path="";
	private long time;
	private List<Photo> photos=new ArrayList<Photo>();
	
	public Album(){
	}
	
	public Album(String name,Integer id,String path,long time){
		this.name = name;
		this.id = id;
		this.path = path;
		this.time = time;
	}
	
	public void AddPhoto(Photo photo){
		photos.add(photo);
	}
	
	public Photo get(int i){
		return photos.get(i);
	}
	
	public int size(){
		return photos.size();
	}
	
	public int getCount(){
		return photos.size();
	}
	
	public List<Photo> getPhotos(){
		return photos;
	}
	
	public String getName(){
		return name;
	}
	
	public String getPath(){
		return path;
	}
	
	// the cover is loaded from its path
	public String getBitmap(){
		return path;
	}
	
	public long getTime(){
		return time;
	}
}
