package com.bramerel;

import java.io.Serializable;

/**
 * One picked picture. ratio is width / height; getPath2 is the local path with that ratio in its
 * query, the form the message list reads to size an image before it is uploaded.
 */
public class Photo implements Serializable{
	
	private int id;
	private String path;
	private boolean checked=false;
	private String msg_id="";
	public double ratio=1;
	
	public Photo(int id,String path,int width,int height){
		this.id = id;
		this.path = path;
		if(width>0&&height>0) ratio = (double)width/height;
	}
	
	public int getID(){
		return id;
	}
	
	public String getPath(){
		return path;
	}
	
	public String getPath2(){
		return path+"?ratio="+ratio;
	}
	
	public boolean getChecked(){
		return checked;
	}
	
	public void setChecked(boolean checked){
		this.checked = checked;
	}
	
	public String getMsgId(){
		return msg_id;
	}
	
	public void setMsgId(String msg_id){
		this.msg_id = msg_id;
	}
}
