/*
 * Shows photos as rows, each holding a Glide-loaded image and a check mark whose background
 * follows the photo's checked flag. The act string given to the constructor picks a mode: when it
 * is "cut", every check mark is hidden. Rows are recycled through a Cache kept in the view tag, so
 * findViewById runs only when a row is first inflated.
 */
package com.elteren.photo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bramerel.Photo;
import com.bumptech.glide.Glide;
import com.jalvinor.qingsu.R;

import java.util.List;

public class PhotoAdapter extends BaseAdapter {
    public android.view.LayoutInflater inflater;

    private List<Photo> PhotoList;
    private Context context;
    /**
     * act must not be null, because getView calls act.equals on it for every row.
     */
    public PhotoAdapter(Context context, List<Photo> PhotoList,String act) {
        this.PhotoList = PhotoList;
        this.context = context;
        this.act = act;
        this.inflater = android.view.LayoutInflater.from(context);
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
    /**
     * This field initializer runs before the constructor body, so the empty default is always
     * replaced by the act passed in.
     */
    String act = "";

    public View getView(int position, View convertView, ViewGroup parent) {
        Cache cache;
        if (convertView == null) {
            cache = new Cache();
            convertView = inflater.inflate(R.layout.add_photo_item, parent,
                    false);
            cache.photo = (ImageView) convertView.findViewById(R.id.photo);
            cache.check = (ImageView) convertView.findViewById(R.id.check);
            convertView.setTag(cache);
        } else {
            cache = (Cache) convertView.getTag();
        }
        Photo insurance = PhotoList.get(position);
        insurance.getID();
        String path = insurance.getPath();
        // The background is set on both branches because a recycled row still carries the previous
        // photo's mark.
        if(insurance.getChecked()){
            cache.check.setBackgroundResource(R.drawable.photo_check_on);
        }else{
            cache.check.setBackgroundResource(R.drawable.photo_check);
        }
        // act never changes after construction, so in "cut" mode every row hides its mark, and
        // recycled rows keep GONE.
        if(act.equals("cut")){
            cache.check.setVisibility(View.GONE);
        }
        // The empty drawable shows until the photo at path loads into the row's image view.
        Glide.with(context).load(path)
                .placeholder(R.drawable.empty)
                .into(cache.photo);

        return convertView;
    }

    class Cache {
        public ImageView photo;
        public ImageView check;
    }
}
