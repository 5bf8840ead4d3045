/*
 * Plain Serializable holder for a picture: url always, plus optional uid, id and item fields.
 */
package com.bramerel;

import java.io.Serializable;

public class Pic implements Serializable{
	
	public String uid;
	public String id;
	public String url;
	public String item;
	
	/**
	 * This constructor sets only url and leaves uid, id and item null.
	 */
	public Pic(String url){		
		this.url = url;
	}
	
	public Pic(String uid,String id,String url,String item){
		this.uid = uid;
		this.id = id;
		this.url = url;
		this.item = item;
	}
	
	@Override
	public String toString() {
		// item is left out of this text.
		return "Pic [uid=" + uid + ", id=" + id + ", url=" + url
				+ "]";
	}
}
