/*
 * Carries out what a profile screen offers toward another user, uid2, for the signed-in user, uid:
 * follow, unfollow, blacklist add, remove and check, remarks, reports, cover upload and reset, and
 * opening photo, message and level pages. Each network call runs on its own thread and posts a
 * code to handler, which closes the loading dialog, shows a toast and notifies the listener. The
 * follow and black fields, filled by getFollow and BlackCheck, choose the entries More shows, so
 * those checks should run before More.
 */
package com.jalvinor.qingsu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.dialog.MsgDialog;
import com.ralvatia.MsgActivity;
import com.my.Load;
import com.my.MenuView;
import com.bramerel.PhotoPermission;
import com.bramerel.Pic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tools.LoginPhone;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class UserUtils {
    /**
     * Receives event strings such as follow_yes, follow_no and getInfo.
     */
    public interface Listener { void Act(String msg); }

    public Listener listener;

    Context context;
    User user;
    Activity activity;
    String sid;
    String uid;
    public MenuView menuView;

    String uid2;

    /**
     * Reply of the last follow, blacklist add or delete, or cover call, checked on the worker
     * thread against error.
     */
    String response="";
    /**
     * Reply of follow.check, read by getFollow2 once FOLLOW_CHECK arrives.
     */
    String response2="";
    String blackResponse="";


    /**
     * black holds the last black.check reply, and More offers removal only when it is "yes".
     */
    String black="";String black_talk="";
    /**
     * Message codes posted by the worker threads; -1 marks a request whose reply was error.
     */
    static final int BLACK_ADD=1;
    static final int BLACK_CHECK=2;
    static final int BLACK_DEL=3;
    static final int COVER=4;

    static final int FOLLOW_ADD=6;
    static final int FOLLOW_CHECK=5;
    static final int FOLLOW_DEL=7;
    /**
     * Set from follow.check or after a successful follow or unfollow; More uses it to pick between
     * the follow and unfollow entries.
     */
    boolean follow=false;


    PhotoPermission photoPermission;
    LoginPhone loginPhone;

    /**
     * Built with no looper argument, so messages run on the thread that created this object,
     * keeping toasts, dialogs and listener calls off the worker threads.
     */
    Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1: user.NetError();break;
                case BLACK_CHECK: blackResponse=(String)msg.obj; BlackCheck2(); break;
                case BLACK_ADD:
                    Load.close();
                    MyToast.show(context,"已经把对方加入黑名单");
                    // Re-reads the blacklist state so the next More menu offers the matching
                    // entry.
                    BlackCheck();
                    break;
                case BLACK_DEL:
                    Load.close();
                    MyToast.show(context,"已经把对方移出黑名单");
                    BlackCheck();
                    break;
                case COVER:
                    Load.close();
                    if (listener!=null) listener.Act("getInfo");
                    break;

                case FOLLOW_CHECK: getFollow2(); break;

                case FOLLOW_ADD:
                    Load.close();
                    MyToast.show(context,"关注成功");
                    // follow is updated before the listener runs, so the listener and later menus
                    // see the new state.
                    follow=true;
                    if (listener!=null) listener.Act("follow_yes");
                    if (listener!=null) listener.Act("getInfo");
                    break;

                case FOLLOW_DEL:
                    Load.close();
                    MyToast.show(context,"取消关注");
                    follow=false;
                    if (listener!=null) listener.Act("follow_no");
                    if (listener!=null) listener.Act("getInfo");
                    break;

            }
        }
    };


    public UserUtils(Context context,String uid2) {
        this.context = context;

        // context must be an Activity, or this cast fails; activity is later used to start the
        // cover picker for a result.
        activity =(Activity)context;
        user=new User(context);
        // sid and uid are read once here; later changes to the stored user are not picked up.
        sid=user.getSID2();
        uid=user.getUID2();
        menuView=new MenuView(context);
        this.uid2=uid2;

        photoPermission=new PhotoPermission(context);

        // Once photo permission is granted, the cover picker opens.
        PhotoPermission.PermitListener o=new PhotoPermission.PermitListener(){
            public void Permit(){
                CoverUpload();
            }
        };photoPermission.setPermitListener(o);

        loginPhone=new LoginPhone(context);

    }

    //获得是否关注
    public void getFollow(){

        new Thread() {
            public void run() {

                String url = context.getString(R.string.server) + "user/follow.check.jsp?uid=" + uid + "&uid2=" + uid2;
                Log.e("--", "url:" + url);

                // The reply is kept in response2, because getFollow2 reads it from the handler
                // after FOLLOW_CHECK.
                response2 = myURL.get(url);

                if (response2.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(FOLLOW_CHECK);
                }
            }
        }.start();
    }

    //关注
    public void FollowAdd(){

        Load.show(context);

        new Thread() {
            public void run() {
                // t is the current time in milliseconds, so no two requests share a URL.
                String url = context.getString(R.string.server) + "user/follow.jsp?uid=" + uid + "&uid2=" + uid2 + "&act=add" + "&aid=" + user.getAid() + "&t=" + System.currentTimeMillis();
                Log.e("--", "url:" + url);

                response = myURL.get(url);

                if (response.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(FOLLOW_ADD);
                }
            }
        }.start();
    }

    //取消关注 - 询问
    public void FollowDelAsk(View v){

        int[] pos=new int[2];
        v.getLocationOnScreen(pos);
        // Places the popup menu by the tapped view's size and screen position.
        menuView.setLocation(v.getWidth(),v.getHeight(),pos[0],pos[1]);

        View.OnClickListener menuClick= new  View.OnClickListener(){
            public void onClick(View v) {

                // The tapped entry is identified by its content description text, and only the
                // unfollow label acts.
                String t = v.getContentDescription().toString();
                //关闭菜单
                menuView.close();

                if (t.equals("取消关注") ) {
                    FollowDel();
                }

            }
        };

        menuView.showMenu("取消关注",menuClick);

    }

    //取消关注 - 执行
    public void FollowDel(){

        Load.show(context);

        new Thread() {
            public void run() {
                // Unlike the follow request, unfollow sends no aid.
                String url = context.getString(R.string.server) + "user/follow.jsp?uid=" + uid + "&uid2=" + uid2 + "&act=del"  + "&t=" + System.currentTimeMillis();
                Log.e("--", "url:" + url);

                response = myURL.get(url);

                if (response.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(FOLLOW_DEL);
                }
            }
        }.start();
    }

    //接收是否关注
    public void getFollow2(){
        // With no listener the reply is dropped and follow keeps its old value.
        if (listener==null) return;
        // Any reply other than "yes", including an empty one, counts as not following.
        if (response2.equals("yes")){
            follow=true;
            listener.Act("follow_yes");
        }else{
            follow=false;
            listener.Act("follow_no");
        }
    }


    //上传封面
    public void CoverUpload(){

        // Opens the photo picker in crop mode for a cover; its result returns to the activity
        // given as context under request code 100.
        Intent intent2 = new Intent(context, PhotosActivity.class);
        Bundle bundle2 = new Bundle();
        bundle2.putString("act", "cut");
        bundle2.putString("type", "cover");
        intent2.putExtras(bundle2);
        activity.startActivityForResult(intent2, 100);
    }

    //设置成默认封面
    public void CoverNull(){
        Load.show(context);

        // The url parameter is sent with no value; on success COVER passes getInfo to the
        // listener.
        final String url=context.getString(R.string.server)+"home/cover.update.jsp?sid="+sid+"&url=";
        new Thread(){public void run() {
            response = myURL.get(url);
            if (response.equals("error")) {
                handler.sendEmptyMessage(-1);
            } else {
                handler.sendEmptyMessage(COVER);
            }
        }}.start();
    }

    //屏蔽检查
    public void BlackCheck(){
        new Thread() {
            public void run() {
                String url = context.getString(R.string.server) + "user/black.check.jsp?uid=" + uid + "&uid2=" + uid2;
                Log.e("--", "url:" + url);

                String r = myURL.get(url);

                if (r.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    // The reply travels in the message object rather than a shared field, and
                    // BLACK_CHECK copies it into black.
                    handler.obtainMessage(BLACK_CHECK, r).sendToTarget();
                }
            }
        }.start();
    }

    //接收屏蔽检查结果
    public void BlackCheck2(){

        black=blackResponse;

    }


    //更多
    public void More(View v){
        //游客不能点
        if (user.getUID2().equals("0")) {
            // Guests, whose current uid is "0", get phone login instead of the menu.
            Login();
            return;
        }

        int[] pos=new int[2];
        v.getLocationOnScreen(pos);
        menuView.setLocation(v.getWidth(),v.getHeight(),pos[0],pos[1]);

        // Each label maps to one action, so a tap triggers at most one of them.
        View.OnClickListener menuClick= new  View.OnClickListener(){
            public void onClick(View v) {

                String t = v.getContentDescription().toString();
                //关闭菜单
                menuView.close();

                if (t.equals("加入黑名单") ) {
                    BlackAsk();
                }

                if (t.equals("移出黑名单") ) {
                    BlackDel();
                }

                if (t.equals("举报") ) {
                    Report();
                }

                if (t.equals("备注") ) {
                    Note();
                }

                if (t.equals("关注")  ) {
                    FollowAdd();
                }

                if (t.equals("取消关注") ) {
                    FollowDel();
                }

                if (t.equals("上传封面") ) {
                    // Cover upload waits for photo permission; the permit listener set in the
                    // constructor then opens the picker.
                    photoPermission.checkPermissions();
                }

                if (t.equals("默认封面") ) {
                    CoverNull();
                }
            }
        };

        // Builds a comma-separated label list. For another user who is followed and not
        // blacklisted it gives "取消关注,备注,加入黑名单,举报". On one's own profile, where uid equals uid2,
        // the whole list is replaced by the two cover entries.
        String items="";
        if (!uid.equals(uid2)){
            if (follow) items+="取消关注";else items+="关注";
        }

        items+=",备注";

        //加入 - 移出 - 举报
        if (black.equals("yes")) {
            items+=",移出黑名单";
        } else {
            items+=",加入黑名单";
        }
        items+=",举报";

        if (uid.equals(uid2)) {
            items="上传封面,默认封面";
        }

        menuView.showMenu(items,menuClick);


    }

    //备注
    public void Note(){
        Intent intent=new Intent(context,NoteActivity.class);
        Bundle bundle=new Bundle();
        // Remarks and reports carry the other user's id, uid2, under the uid key.
        bundle.putString("uid",uid2);
        intent.putExtras(bundle);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
    }

    //举报
    public void Report(){
        // Guests, uid "0" as read at construction, go to login.
        if (uid.equals("0")) {
            Login();
            return;
        }

        Intent intent = new Intent(context, ReportActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("uid", uid2);
        bundle.putString("remark", "report");
        intent.putExtras(bundle);
        context.startActivity(intent);

        //动画
        ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
    }

    //屏蔽询问
    public void BlackAsk(){

        if (uid.equals("0")) {
            Login();
            return;
        }

        // Only the confirm button, reported as "ok", goes on to BlackAdd.
        MsgDialog d=new MsgDialog(context,"温馨提示","加入黑名单后，对方不能给你发消息，打电话，不能回答你的问题，确定加入黑名单吗？","取消","确定");
        d.listener=new MsgDialog.MsgDialogListener(){
            public void Select(String value) {
                if (value.equals("ok")) {
                    BlackAdd();
                }
            }
        };
        d.show();

    }

    //屏蔽执行
    public void BlackAdd(){
        Load.show(context);

        user.getUID2();
        // Unlike the other calls, adding to the blacklist is a POST with uid and uid2 as form
        // fields.
        final String url = context.getString(R.string.server) + "user/black.jsp";
        final Map<String, String> map = new HashMap<>();
        map.put("uid", this.uid);
        map.put("uid2", this.uid2);

        new Thread() {
            public void run() {
                response = myURL.post(url,map);

                if (response.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(BLACK_ADD);
                }
            }
        }.start();
    }

    //屏蔽移出
    public void BlackDel(){
        Load.show(context);

        new Thread() {
            public void run() {
                String url = context.getString(R.string.server) + "home/black.del.jsp?uid=" + uid + "&uid2=" + uid2+"&t="+System.currentTimeMillis();
                response = myURL.get(url);

                if (response.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(BLACK_DEL);
                }
            }
        }.start();
    }


    public void ClickHead(String url,String type){
        // Turns mid and small image URLs into the large one, so "a_small.jpg" becomes
        // "a_large.jpg". replaceAll reads these as regular expressions, but they contain no
        // special characters.
        url=url.replaceAll("_mid","_large");
        url=url.replaceAll("_small","_large");

		Intent intent = new Intent(context, PhotoViewActivity.class);
		Bundle bundle = new Bundle();
		List picList = new ArrayList();

        // PhotoViewActivity gets a one-item list of Pic under "pics"; the cast works because
        // ArrayList is Serializable.
        picList.add(new Pic(url));
        bundle.putString("type",type);
		bundle.putSerializable("pics", (Serializable) picList);
     
		intent.putExtras(bundle);
		context.startActivity(intent);//通过intent启动活动 
		//动画
	    ((Activity) context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
    }

    public void ClickLetter(String position){
      Intent intent=new Intent(context,MsgActivity.class);
      Bundle bundle=new Bundle();
      // The position argument goes into the uid extra that MsgActivity receives.
      bundle.putString("uid",position);
      intent.putExtras(bundle);
      context.startActivity(intent);
      //动画
        ((Activity) context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
    }
    //显示等级
    public void ShowLevel(final ImageView img,String url){

        // Loads the level badge as a bitmap and sizes the view to 19 dp high, keeping its aspect
        // ratio. The width is computed in integers before conversion, so a 50 by 20 bitmap gives
        // 950 / 20 = 47 dp, not 47.5.
        Glide.with(context).load(url).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {

                // The ImageView's parent must be a LinearLayout, or this cast fails.
                LinearLayout.LayoutParams layoutParams  = (LinearLayout.LayoutParams)img.getLayoutParams();
                layoutParams.width = dip2px(19*bitmap.getWidth() / bitmap.getHeight());
                layoutParams.height = dip2px(19);

                img.setLayoutParams(layoutParams);

                img.setImageBitmap(bitmap);
            }
        });


    }
    //显示等级
    public void ShowLevel2(final ImageView img,String url){

        Glide.with(context).load(url).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {

                // Same sizing as ShowLevel, but for an ImageView whose parent is a RelativeLayout.
                RelativeLayout.LayoutParams layoutParams  = (RelativeLayout.LayoutParams)img.getLayoutParams();
                layoutParams.width = dip2px(19*bitmap.getWidth() / bitmap.getHeight());
                layoutParams.height = dip2px(19);

                img.setLayoutParams(layoutParams);

                img.setImageBitmap(bitmap);
            }
        });


    }

    public int dip2px(float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 19 dp at density 1.5 gives 28.5 + 0.5 = 29 px.
        return (int) (dpValue * scale + 0.5f);
    }

    //点击等级
    public void ClickLevel(String level){
        Intent i=new Intent(context,Web.class);
        Bundle b=new Bundle();

        // "angel" opens the angel level page; any other value opens the user level page.
        if (level.equals("angel")){
            b.putString("url",context.getString(R.string.server)+ "/doc/level.angel.jsp");
        }else{
            b.putString("url",context.getString(R.string.server)+ "/doc/level.user.jsp");
        }

        i.putExtras(b);
        context.startActivity(i);
        //动画
        ((Activity) context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
    }



    public void setListener(Listener listener){
        this.listener=listener;
    }

    public void Login(){
        loginPhone.show();
    }//Login


}//Class
