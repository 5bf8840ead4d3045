/*
 * A grid adapter that shows one page of face images. Each cell inflates letter_face_item and loads
 * the drawable whose resource name is the matching entry of faces, looked up in the app's package.
 * setFaces must be called before the grid asks for views.
 */
package com.elmetec;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.list.Adapter;
import com.jalvinor.qingsu.R;

public class FaceAdapter extends Adapter { 
    public Context context; 
    public LayoutInflater inflater; 
    public  String[] faces;
    
    public FaceAdapter(Context context){
        this.inflater=LayoutInflater.from(context); 
        this.context = context;
    }
    
    public void setFaces(String[] faces) {
		this.faces = faces;
	}
    
    
    @Override
    public int getCount() { 
        // Fixed at 21, so the faces array must hold at least 21 names or getView indexes past its
        // end.
        return 21; 
    }
     
    @Override
    public Object getItem(int position) { 
        // Returns no item; click handlers work from the position instead.
        return null; 
    } 
     
    @Override
    public long getItemId(int position) { 
        return position; 
    } 
     
    @Override
    public View getView(int position, View convertView, ViewGroup parent) { 

    	// Inflates a new cell on every call and never reuses convertView.
    	convertView=inflater.inflate(R.layout.letter_face_item,null); 
    	ImageView iv =  (ImageView)convertView.findViewById(R.id.letter_face_image);
		String packname = context.getApplicationInfo().packageName;
    	// getIdentifier returns 0 when no drawable has that name.
    	iv.setImageResource(context.getResources().getIdentifier(faces[position], "drawable", packname));
        return convertView; 
    } 
}
