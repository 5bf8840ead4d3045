/*
 * Binds gift objects from the array it inherits to gift_item cells showing picture, name and price
 * with 元 appended; recycled cells reuse their Cache holder instead of looking up the child views
 * again.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.list.MyAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftAdapter extends MyAdapter {
    public LayoutInflater inflater; // 视图容器
    public Context context;	 // 当前上下文

    public GiftAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Cache cache = null;

        // A new cell stores its view lookups in a Cache tag; a recycled cell reads that tag back.
        if (view == null) {
            view = inflater.inflate(R.layout.gift_item, parent, false);
            cache = new Cache();
            cache.item_pic = (ImageView) view.findViewById(R.id.item_pic);
            cache.item_name = (TextView) view.findViewById(R.id.item_name);
            cache.item_price = (TextView) view.findViewById(R.id.item_price);

            view.setTag(cache);
        } else {
            cache = (Cache) view.getTag();
        }

        String price = "";
        String name = "";
        String pic = "";

        try{
            // A missing pic skips name and price entirely, leaving all three empty; a missing name
            // or price empties only that field.
            JSONObject item = array.get(position);
            pic = item.getString("pic");

            try {
                name = item.getString("name");
            } catch (JSONException e2) {

            }
            try {
                price = item.getString("price");
            } catch (JSONException e2) {

            }
        }catch(JSONException e){

        }

        cache.item_name.setText(name);
        cache.item_price.setText(price + "元");
        // Glide shows the empty_gift placeholder until the picture loads.
        Glide.with(context).load(pic).centerCrop().placeholder(R.drawable.empty_gift).into(cache.item_pic);

        return view;
    }

    private final class Cache {
        public TextView item_name;
        public ImageView item_pic;
        public TextView item_price;
    }
}
