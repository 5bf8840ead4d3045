package com.bramerel;

import java.io.Serializable;

public class Video implements Serializable{
	
	private int id;
	private String path;
	private boolean checked=false;
	
	public int getID(){
		return id;
	}
	
	public String getPath(){
		return path;
	}
	
	public boolean getChecked(){
		return checked;
	}
}
