/*
 * Supplies the cover grid with one image cell per JSONObject in a list that the activity owns and
 * replaces through setArray. Each cell loads the row's "url" with Glide after swapping "small" for
 * "mid", and reuses recycled cell views through a tag-held ViewCache.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CoversAdapter extends BaseAdapter
{
    /**
     * Holder stored in each cell's tag so recycled cells skip findViewById.
     */
    private final class ViewCache
    {
        public ImageView item_pic;
    }
    public  LayoutInflater inflater;

    public ArrayList array= new ArrayList();

    private GridView gridview;
    public Context context;
    /**
     * Stores the caller's list itself, not a copy, so later edits to that list show up after
     * notifyDataSetChanged.
     */
    public void setArray(ArrayList a)
	{
		array=a;
	}
    public CoversAdapter(Context context,GridView gridview)
    {
    	this.inflater=LayoutInflater.from(context);
    	this.context=context;
    	this.gridview=gridview;
    }

	@Override
	public int getCount()
	{
        return array.size();
	}

    public Object getItem(int position)
    {
        // Positions at or past the end give null instead of throwing.
        if(position>=getCount()){return null;}
        return array.get(position);
    }
    public long getItemId(int position)
    {
        return position;
    }
   
	@Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	ViewCache cache=null;
    	// A null convertView means no recycled cell is available, so one is inflated and tagged;
    	// otherwise the existing tag is reused.
    	if(convertView==null)
		{
        	convertView=inflater.inflate(R.layout.covers_item, parent, false);

            ImageView item_pic=(ImageView)convertView.findViewById(R.id.item_pic);

            cache=new ViewCache();

            cache.item_pic=item_pic;

            convertView.setTag(cache);
        }
        else
        {
        	cache=(ViewCache)convertView.getTag();
        }

        ImageView item_pic=cache.item_pic;
        String s="";
        try
        {
	            JSONObject json=(JSONObject)array.get(position);
	            s=json.getString("url");
	            // Loads the "mid" size instead of "small"; if "url" is missing, s stays empty.
	            s=s.replace("small","mid");
        }
        catch (JSONException e)
        {
        }

        // Glide shows the placeholder until the image arrives, and loading into a recycled
        // ImageView replaces its earlier request.
        Glide.with(context).load(s).centerCrop().placeholder(R.drawable.empty).into(item_pic);

        return convertView;
   }

}
