/*
 * Binds a list of feed entries, each a JSON object, to rows of a recycler view. getItemViewType
 * reads each entry's "item" field to pick a text, gift or photo layout, and reports a footer row
 * past the last entry. convert fills the shared header (avatar, nick, age badge, time) and then
 * hands off to showText, showGift or showPhoto. Click listeners carry their data in each view's
 * content description or tag, and open the photo viewer, a user page, or a report/delete menu.
 * Deleting removes the row locally at once and sends the server request on a background thread.
 */
package com.jalvinor.qingsu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dialog.ListDialog;
import com.ralvatia.DisplayUtils;
import com.my.MyGridView2;
import com.my.RoundImageView;
import com.bramerel.Pic;
import com.syrerix.BaseAdapter;
import com.syrerix.BaseHolder;
import com.syrerix.MyRecyclerView;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.MyToast;
import tools.Say;
import tools.User;
import tools.myURL;

public class HallFeedAdapter extends BaseAdapter<String> {
    /**
     * View-type codes returned by getItemViewType and matched in onCreateViewHolder and convert;
     * -1 is kept apart for the footer row.
     */
    static final int text = 1, gift = 2, photo = 3;

    /**
     * Longest side in pixels for the single image in a text post. The constructor replaces it with
     * 68% of the screen width, so a 1080-pixel-wide screen gives 734.
     */
    int max = 500;
    public Calls2Adapter.ClickListener click_listener;
    public String music_url;
    Activity activity;

    public interface ClickListener {
        public void Click(String id);
    }

    public void SetListener(Calls2Adapter.ClickListener click_listener) {
        this.click_listener = click_listener;
    }

    Context context;
    public MyRecyclerView listview;
    User user;
    /**
     * Session id read once at construction and sent with every delete request.
     */
    String sid;

    public HallFeedAdapter(Context context, MyRecyclerView listview) {
        super(context);
        this.context = context;
        user = new User(context);
        sid = user.getSID2();
        this.listview = listview;
        // The cast requires the context to be an Activity; it is used to apply transition
        // animations after starting other screens.
        activity = (Activity) context;
        int width = DisplayUtils.getScreenWidthPixels(activity);
        max = (int) (width * 0.68);
    }

    // one extra row for the list footer
    @Override
    public int getItemCount() {
        return array.size() + 1;
    }

    @Override
    public BaseHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // -1 is what getItemViewType returns for the footer position; any unknown code falls back
        // to the text layout.
        if (viewType == -1) {
            View itemView;
            itemView = LayoutInflater.from(context).inflate(R.layout.list_foot, viewGroup, false);
            return new BaseHolder(itemView);
        } else if (viewType == text) {
            View itemView;
            itemView = LayoutInflater.from(context).inflate(R.layout.feed_text, viewGroup, false);
            return new BaseHolder(itemView);
        } else if (viewType == gift) {
            View itemView;
            itemView = LayoutInflater.from(context).inflate(R.layout.feed_gift, viewGroup, false);
            return new BaseHolder(itemView);
        } else if (viewType == photo) {
            View itemView;
            itemView = LayoutInflater.from(context).inflate(R.layout.feed_photo, viewGroup, false);
            return new BaseHolder(itemView);
        } else {
            View itemView;
            itemView = LayoutInflater.from(context).inflate(R.layout.feed_text, viewGroup, false);
            return new BaseHolder(itemView);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Positions at or past array.size() are the extra row added by getItemCount.
        if (position >= array.size()) {
            return -1;
        }
        JSONObject object = array.get(position);
        String type = "text";
        // A missing "item" field keeps the default and renders as text, as does any value other
        // than "gift" or "photo".
        try {
            type = object.getString("item");
        } catch (JSONException e) {
        }
        if (type.equals("gift")) {
            return gift;
        }
        if (type.equals("photo")) {
            return photo;
        }
        return text;
    }


    @Override
    public void convert(BaseHolder holder, int position) {
        String uid = "";
        String img = "";
        String nick = "";
        String age = "";
        String gender = "";
        String time = "";
        // All header fields are read in one try block, so the first missing key leaves that field
        // and every later one empty; for example, no "time" also blanks gender and age.
        try {
            JSONObject object = array.get(position);
            uid = object.getString("uid");
            nick = object.getString("nick");
            img = object.getString("head");
            time = object.getString("time");
            gender = object.getString("gender");
            age = object.getString("age");
        } catch (JSONException e) {
        }
        TextView time_view = (TextView) holder.getView(R.id.time);
        TextView nick_view = (TextView) holder.getView(R.id.nick);
        TextView age_view = (TextView) holder.getView(R.id.age);
        View more_view = holder.getView(R.id.more);
        // The row position and the author uid are stored on the more button, so more_click can
        // find the entry and choose between report and delete.
        more_view.setTag(position);
        more_view.setOnClickListener(more_click);
        more_view.setContentDescription(uid);
        RoundImageView img_view = (RoundImageView) holder.getView(R.id.head);
        nick_view.setText(nick);
        time_view.setText(time);
        Glide.with(context).load(img).placeholder(R.drawable.empty_circle).into(img_view);
        // user_click reads the uid back from the content description of the avatar and nick views.
        img_view.setContentDescription(uid);
        img_view.setOnClickListener(user_click);
        nick_view.setContentDescription(uid);
        nick_view.setOnClickListener(user_click);
        // Any gender other than "boy", including an empty one, gets the girl badge.
        if (gender.equals("boy")) {
            age_view.setBackgroundResource(R.drawable.gender_boy);
        } else {
            age_view.setBackgroundResource(R.drawable.gender_girl);
        }
        age_view.setText(age);
        // The type is recomputed from the entry to choose which body filler runs after the header.
        int type = getItemViewType(position);
        if (type == text) {
            showText(holder, position);
        }
        if (type == gift) {
            showGift(holder, position);
        }
        if (type == photo) {
            showPhoto(holder, position);
        }
    }

    public void showPhoto(BaseHolder holder, int position) {
        String title = "";
        String content = "";
        String remark = "";
        try {
            JSONObject object = array.get(position);
            // Same single-try rule: a missing title leaves remark and content empty as well.
            title = object.getString("title");
            remark = object.getString("remark");
            content = object.getString("content");
            content = URLDecoder.decode(content, "UTF-8");
        } catch (JSONException | UnsupportedEncodingException e) {
        }
        TextView title_view = (TextView) holder.getView(R.id.title);
        TextView content_view = (TextView) holder.getView(R.id.content);
        content_view.setText(content);
        MyGridView2 listview = (MyGridView2) holder.getView(R.id.listview);
        title_view.setText(title);
        if (title.equals("")) {
            title_view.setVisibility(View.GONE);
        } else {
            title_view.setVisibility(View.VISIBLE);
        }
        // A new FeedPhotoAdapter is built on every bind, so a recycled row does not keep the
        // previous entry's photos.
        FeedPhotoAdapter adapter = new FeedPhotoAdapter(context);
        listview.setAdapter(adapter);
        ArrayList<JSONObject> array_c = new ArrayList<JSONObject>();
        //开始分割
        String[] ret = remark.split(",");
        int len = ret.length;
        try {
            for (int i = 0; i < len; i++) {
                JSONObject item = new JSONObject();
                String path = ret[i];
                int index = path.indexOf("?");
                if (index != -1) {
                    path = path.substring(0, index);
                }
                path = path.replaceAll("large", "mid");
                item.put("img", context.getString(R.string.server_img) + path);
                array_c.add(item);
            }
        } catch (JSONException e) {
        }
        adapter.setArray(array_c);
        adapter.notifyDataSetChanged();
    }

    public void showText(BaseHolder holder, int position) {
        String title = "";
        String content = "";
        String img = "";
        String img_url = "";
        try {
            JSONObject object = array.get(position);
            title = object.getString("title");
            content = object.getString("content");
            content = URLDecoder.decode(content, "UTF-8");
            // The first [img:...] tag is taken as the picture before clearTag strips every img and
            // voice tag from the displayed text.
            img = getImg(content);
            content = clearTag(content);
        } catch (JSONException | UnsupportedEncodingException e) {
        }
        TextView title_view = (TextView) holder.getView(R.id.title);
        TextView content_view = (TextView) holder.getView(R.id.content);
        ImageView img_view = (ImageView) holder.getView(R.id.img);
        title_view.setText(title);
        if (title.equals("")) {
            title_view.setVisibility(View.GONE);
        } else {
            title_view.setVisibility(View.VISIBLE);
        }
        content_view.setText(content);
        if (img.equals("")) {
            img_view.setVisibility(View.GONE);
        } else {
            img_view.setVisibility(View.VISIBLE);
            // The tag value may end in a query such as "?ratio=1.5"; the part before the '?' is
            // the server path.
            String[] ret = img.split("\\?");
            String img_value = ret[0];
            img_url = context.getString(R.string.server_img) + img_value;
            if (ret.length > 1) {
                String ratio = ret[1];
                // Removing "ratio=" leaves the number, and a value above 1 is handled as wider
                // than tall.
                ratio = ratio.replaceAll("ratio=", "");
                float ratio_f = Float.parseFloat(ratio);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) img_view.getLayoutParams();
                int height, width;
                // The longer side is pinned to max. With max 734 and a ratio of 2, the width is
                // 734 and the height is 367; with a ratio of 0.5, the height is 734 and the width
                // is 367.
                if (ratio_f > 1) {
                    width = max;
                    height = (int) (width / ratio_f);
                } else {
                    height = max;
                    width = (int) (height * ratio_f);
                }
                params.width = width;
                params.height = height;
            }
            // img_click reads img_url back from the content description to open the viewer.
            Glide.with(context).load(img_url).placeholder(R.drawable.empty).into(img_view);
            img_view.setOnClickListener(img_click);
            img_view.setContentDescription(img_url);
        }

    }

    public void showGift(BaseHolder holder, int position) {
        String title = "";
        String content = "";
        String gift_uid = "";
        String gift_nick = "";
        String gift_img = "";
        try {
            JSONObject object = array.get(position);
            title = object.getString("title");
            // For gifts, the decoded content is itself a JSON object that gives a user's nick and
            // uid and the gift's image file name.
            content = object.getString("content");
            content = URLDecoder.decode(content, "UTF-8");
            object.getString("id");
            object.getString("item");
            JSONObject gift_object = new JSONObject(content);
            gift_nick = gift_object.getString("nick");
            gift_uid = gift_object.getString("uid");
            gift_img = gift_object.getString("file");
        } catch (JSONException | UnsupportedEncodingException e) {
        }
        TextView gift_nick_view = (TextView) holder.getView(R.id.nick2);
        TextView title_view = (TextView) holder.getView(R.id.title);
        ImageView img_view = (ImageView) holder.getView(R.id.img);
        gift_nick_view.setText(gift_nick);
        gift_nick_view.setContentDescription(gift_uid);
        // Tapping the nick in the gift line opens that user's page through user_click.
        gift_nick_view.setOnClickListener(user_click);
        title_view.setText(title);
        if (title.equals("")) {
            title_view.setVisibility(View.GONE);
        } else {
            title_view.setVisibility(View.VISIBLE);
        }
        String img_url = "";
        // Gift images are fetched from the "gift/" folder on the image server.
        img_url = context.getString(R.string.server_img) + "gift/" + gift_img;
        Glide.with(context.getApplicationContext()).load(img_url).placeholder(R.drawable.empty_gift).into(img_view);
    }

    /**
     * Opens PhotoViewActivity with a one-element Pic list whose only entry is the URL stored on
     * the tapped image.
     */
    View.OnClickListener img_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String url = v.getContentDescription().toString();
            Intent intent = new Intent(context, PhotoViewActivity.class);
            Bundle bundle = new Bundle();
            List<Pic> array_c = new ArrayList<Pic>();
            array_c.add(new Pic(url));
            bundle.putSerializable("pics", (Serializable) array_c);
            intent.putExtras(bundle);
            context.startActivity(intent);
            activity.overridePendingTransition(R.anim.activity_open_enter,
                    R.anim.activity_open_exit);
        }
    };
    /**
     * The uid comes from the view's content description. A null, empty or negative uid does
     * nothing, and uid "0" shows an "anonymous" info message instead of opening a page. Any other
     * uid opens UserActivity, and the transition animation runs in both of these last two cases.
     */
    View.OnClickListener user_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String uid = (String) v.getContentDescription();
            if (uid == null || uid.isEmpty() || Integer.parseInt(uid) < 0) {
                return;
            }
            Intent intent = new Intent(context, UserActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("uid", uid);
            intent.putExtras(bundle);
            if (uid.equals("0")) {
                Say.show(context, "info", "匿名");
            } else {
                context.startActivity(intent);
            }
            activity.overridePendingTransition(R.anim.activity_open_enter,
                    R.anim.activity_open_exit);
        }
    };

    /**
     * Row clicks and long clicks do nothing; interaction goes through the per-view listeners set
     * while binding.
     */
    @Override
    public void Click(View v, int position) {
    }

    @Override
    public void LongClick(View view, int position) {
    }

    /**
     * Returns the value of the first [voice:...] tag with "[voice:" and "]" removed, or "" when
     * there is none; for example, "hi [voice:a.mp3]" gives "a.mp3".
     */
    public String getVoice(String content) {
        String res = "";
        Pattern pb = Pattern.compile("\\[voice:[^\\[\\]]+\\]",
                Pattern.CASE_INSENSITIVE);
        Matcher mat = pb.matcher(content);
        if (mat.find()) {
            res = mat.group();
            res = res.replaceAll("\\[voice:|\\]", "");
        }
        return res;
    }

    /**
     * Returns the value of the first [img:...] tag with "[img:" and "]" removed, or ""; for
     * example, "[img:p/a.jpg?ratio=1.5]" gives "p/a.jpg?ratio=1.5", which showText then splits at
     * the '?'.
     */
    public String getImg(String content) {
        String res = "";
        Pattern pb = Pattern.compile("\\[img:[^\\[\\]]+\\]",
                Pattern.CASE_INSENSITIVE);
        Matcher mat = pb.matcher(content);
        if (mat.find()) {
            res = mat.group();
            res = res.replaceAll("\\[img:|\\]", "");
        }
        return res;
    }

    /**
     * Deletes every img and voice tag, matched case-insensitively, and keeps the surrounding text;
     * for example, "hi [img:x] there" becomes "hi  there".
     */
    public String clearTag(String content) {
        String res = content;
        Pattern pb = Pattern.compile("\\[(voice|img):[^\\[\\]]+\\]",
                Pattern.CASE_INSENSITIVE);
        Matcher mat = pb.matcher(content);
        res = mat.replaceAll("");
        return res;
    }

    private View.OnClickListener more_click = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Position stored on the button when the row was bound.
            final int position = (int) v.getTag();
            final ListDialog dialog = new ListDialog(context);
            dialog.show();
            dialog.setTitle("none");
            dialog.listener = new ListDialog.ListDialogListener() {
                @Override
                public void Select(String id, String value) {
                    dialog.dismiss();
                    if (id.equals("report")) {
                        Report(position);
                    }
                    if (id.equals("delete")) {
                        Del(position);
                    }
                }
            };
            // Other users' entries offer only report, and the viewer's own entries offer only
            // delete. When the stored login uid is "0", my_uid stays an empty string for the
            // comparison.
            String json = "[{'id':'report','value':'举报'}]";
            String uid = (String) v.getContentDescription();
            String my_uid = "";
            if (!user.getUID2().equals("0")) {
                my_uid = user.getUID2();
            }
            if (uid.equals(my_uid)) {
                json = "[{'id':'delete','value':'删除'}]";
            }
            JSONArray array = new JSONArray();
            try {
                array = new JSONArray(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            dialog.SetJSON(array);
        }
    };

    /**
     * Opens ReportActivity with the author uid and the decoded content, with a "feed" marker in
     * front of it; fields that fail to load stay null.
     */
    public void Report(int position) {
        String uid = null;
        String content = null;
        try {
            JSONObject object = array.get(position);
            uid = object.getString("uid");
            content = object.getString("content");
            content = URLDecoder.decode(content, "UTF-8");
        } catch (Exception e) {
        }
        Intent intent = new Intent(context, ReportActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("uid", uid);
        bundle.putString("remark", "feed-----------" + content);
        intent.putExtras(bundle);
        context.startActivity(intent);
        activity.overridePendingTransition(R.anim.activity_open_enter,
                R.anim.activity_open_exit);
    }

    // 删除信息
    String id = "";

    /**
     * Removes the row from the list at once, then sends the delete request to the server on a new
     * thread; the response is not read.
     */
    public void Del(int position) {
        try {
            JSONObject object = array.get(position);
            // The id is copied before the thread starts.
            id = object.getString("id");
        } catch (JSONException e) {
            MyToast.show(context, e.toString());
        }
        array.remove(position);
        notifyDataSetChanged();
        // The thread uses this local copy, so a later Del call that overwrites the id field cannot
        // change which entry this request deletes.
        final String delId = id;
        Thread thread = new Thread() {
            @Override
            public void run() {
                String url = context.getString(R.string.server) + "feed/del.jsp?sid=" + sid + "&id=" + delId;
                myURL.get(url);
            }
        };
        thread.start();
    }
}
