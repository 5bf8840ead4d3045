/*
 * Fills a list-style view with one row per album. Each row shows a cover image loaded by Glide
 * from the album's path, the album name, and the album's item count. A row is inflated only when
 * there is none to recycle; its child views are then found once, kept in a Cache stored as the
 * row's tag, and reused on later calls. The position doubles as the item id.
 */
package com.elteren.photo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramerel.Album;
import com.bumptech.glide.Glide;
import com.jalvinor.qingsu.R;

import java.util.List;

public class AlbumAdapter extends BaseAdapter {
    public android.view.LayoutInflater inflater;

    private List<Album> AlbumList;
    private Context context;

    /**
     * The list is kept by reference, so after the caller changes it, notifyDataSetChanged must be
     * called for the rows to refresh.
     */
    public AlbumAdapter(Context context, List<Album> AlbumList) {
        this.AlbumList = AlbumList;
        this.context = context;
        this.inflater = android.view.LayoutInflater.from(context);
    }

    public int getCount() {
        return AlbumList.size();
    }

    public Object getItem(int arg0) {
        return AlbumList.get(arg0);
    }

    public long getItemId(int arg0) {
        return arg0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Cache cache;
        // A null convertView means there is no row to reuse, so the layout is inflated with
        // attachToRoot false because the list view attaches the row itself.
        if (convertView == null) {
            cache = new Cache();
            convertView = inflater.inflate(R.layout.add_album_item, parent,
                    false);
            cache.photo = (ImageView) convertView.findViewById(R.id.photo);
            cache.name = (TextView) convertView.findViewById(R.id.name);
            cache.count = (TextView) convertView.findViewById(R.id.count);
            convertView.setTag(cache);
        } else {
            cache = (Cache) convertView.getTag();
        }
        Album insurance = AlbumList.get(position);
        insurance.getBitmap();
        String path = insurance.getPath();
        // The placeholder stays in the recycled ImageView until the image at path has loaded.
        Glide.with(context).load(path)
                .placeholder(R.drawable.empty_pic)
                .into(cache.photo);
        cache.name.setText(insurance.getName());
        // An album with a count of 12 shows "12" followed by the unit suffix.
        cache.count.setText(String.valueOf(insurance.getCount()) + "张");
        return convertView;
    }

    static class Cache {
        public ImageView photo;
        public TextView name;
        public TextView count;
    }
}
