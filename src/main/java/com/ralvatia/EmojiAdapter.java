/*
 * Feeds a grid with one square ImageView per entry of EmojiUtils.emojis, in list order, looking up
 * each drawable by name at runtime.
 */
package com.ralvatia;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class EmojiAdapter extends BaseAdapter
{
    public int width;
    private Context context;
    String packageName;

    public EmojiAdapter(Context c, int w)
    {
        context = c;
        width = w;
        packageName = context.getApplicationInfo().packageName;
    }

    public int getCount()
    {
        return EmojiUtils.emojis.size();
    }

    public Object getItem(int position)
    {
        return null;
    }

    public long getItemId(int position)
    {
        return position;
    }

    // create a new ImageView for each item referenced by the Adapter
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ImageView imageView;
        imageView = new ImageView(context);

        // The name is version, an underscore, then img. The same string becomes the content
        // description, which EmojiView wraps in brackets and inserts as the emoji code.
        String img = EmojiUtils.getVersion(position) + "_" + EmojiUtils.getImg(position);
        // getIdentifier returns 0 when no drawable has that name, and the cell then shows no
        // image.
        int id = context.getResources().getIdentifier(img, "drawable", packageName);

        imageView.setImageResource(id);
        // Each side gets an eighth of the cell width as padding. For example, w = 120 gives 15 px
        // per side and a 90 px image area.
        int padding = width / 8;
        imageView.setPadding(padding, padding, padding, padding);
        imageView.setContentDescription(img);

        imageView.setLayoutParams(new AbsListView.LayoutParams(width, width));
        return imageView;
    }

}
