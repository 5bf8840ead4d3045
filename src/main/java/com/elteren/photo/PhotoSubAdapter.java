/*
 * Shows photos as image-only rows using the add_photo_sub_list layout, loading each photo's path
 * through Glide with a placeholder. When a row is inflated, its ImageView is stored in a ViewCache
 * set as the row's tag. Recycled rows read the ImageView back from that tag instead of searching
 * the layout again. Apart from being logged, the photo's checked flag plays no part in the row.
 */
package com.elteren.photo;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bramerel.Photo;
import com.bumptech.glide.Glide;
import com.jalvinor.qingsu.R;

import java.util.List;

public class PhotoSubAdapter extends BaseAdapter {
    public LayoutInflater inflater;

    private List<Photo> PhotoList;
    private Context context;

    public PhotoSubAdapter(Context context, List<Photo> PhotoList) {
        this.PhotoList = PhotoList;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return PhotoList.size();
    }

    public Object getItem(int arg0) {
        return PhotoList.get(arg0);
    }

    public long getItemId(int arg0) {
        return arg0;
    }

    final int checked_off = R.drawable.photo_check;
    final int checked_on = R.drawable.photo_check_on;

    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView list_pic;
        // With no row to reuse, a new one is inflated, and the ImageView found in it is cached in
        // the tag for later reuse.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.add_photo_sub_list,
                    parent, false);
            list_pic = (ImageView) convertView.findViewById(R.id.list_pic);
            ViewCache viewCache = new ViewCache();
            viewCache.list_pic = list_pic;
            convertView.setTag(viewCache);
        } else {
            ViewCache cache = (ViewCache) convertView.getTag();
            list_pic = cache.list_pic;
        }
        Photo img = PhotoList.get(position);
        img.getID();
        String path = img.getPath();
        // The photo's checked flag is written to the log under the tag pic_id, and the row does
        // not read it anywhere else.
        Log.i("pic_id",String.valueOf(img.getChecked()));
        Glide.with(context).load(path)
                .placeholder(R.drawable.empty_pic)
                .into(list_pic);

        return convertView;
    }

    static class ViewCache {
        public ImageView list_pic;
    }
}
