/*
 * Adapter over a JSONArray that GiftActivity hands in with setJSONS and then refreshes with
 * notifyDataSetChanged. Each gift_item cell shows picture, name and price, reusing child view
 * lookups stored in a tag. The cell at position cur gets the checked background and every other
 * cell the plain one.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftAdapter2 extends BaseAdapter {

    public LayoutInflater inflater; // 视图容器
    public Context context;	 // 当前上下文
    /**
     * Stores the caller's array reference, so rows the caller appends to that array appear after
     * notifyDataSetChanged.
     */
    public JSONArray jsons;

    /**
     * Position drawn with the checked background; -1 highlights no cell.
     */
    public int cur;
    public boolean ss[];
    private GridView gridview;


    public GiftAdapter2(Context context, GridView gridview) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.gridview = gridview;

        cur = -1;
        setCheck(-1);
    }


    public void setCheck(int i) {
        cur = i;
    }


    public void setJSONS(JSONArray jsons) {
        this.jsons = jsons;
    }

    @Override
    public int getCount() {
        // Before setJSONS is called the grid has zero cells.
        if (jsons == null) {
            return 0;
        }
        return jsons.length();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions give null, as does a position whose element cannot be read.
        if (position >= getCount()) {
            return null;
        }

        Object result = null;
        try {
            result = jsons.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }


    @Override
    public long getItemId(int position) {
        // The position is the id, so ids follow the order of the array.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Cache cache = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.gift_item, parent, false);
            cache = new Cache();
            cache.item_pic = (ImageView) convertView.findViewById(R.id.item_pic);
            cache.item_name = (TextView) convertView.findViewById(R.id.item_name);
            cache.item_price = (TextView) convertView.findViewById(R.id.item_price);

            convertView.setTag(cache);
        } else {
            cache = (Cache) convertView.getTag();
        }

        String price = "";
        String name = "";
        String pic = "";

        try{
            // A missing pic leaves all three fields empty; optString turns a missing name into an
            // empty string, while a missing price leaves only the price empty.
            JSONObject item = jsons.getJSONObject(position);
            pic = item.getString("pic");

            try {
                name = item.optString("name");
                price = item.getString("price");
            } catch (JSONException e2) {

            }
        }catch(JSONException e){

        }

        cache.item_name.setText(name);
        cache.item_price.setText(price + "元");
        Glide.with(context).load(pic).centerCrop().placeholder(R.drawable.empty_gift).into(cache.item_pic);

        Log.i("l", "...........................");
        // Both branches set a background, because a recycled cell would otherwise keep the checked
        // look of the position it showed before.
        if (position == cur) {
            convertView.setBackgroundResource(R.drawable.gift_bg_checked);
        } else {
            convertView.setBackgroundResource(R.drawable.gift_bg);
        }
        return convertView;
    }


    private final class Cache {
        public TextView item_name;
        public ImageView item_pic;
        public TextView item_price;
    }
}
