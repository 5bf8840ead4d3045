/*
 * Shares a text and an image to the Weibo client through the Weibo share SDK, then closes itself.
 * onCreate reads content and img through user.Request, checks that the client is installed and
 * reports a supported API, registers the app and calls share. share builds a WeiboMultiMessage
 * from getTextObj and getImageObj and sends it. When the client returns, onNewIntent passes the
 * intent to the SDK, which calls onResponse, and a ShareAction runs only on success. onResume
 * counts resumes and finishes on the second, and onDestroy closes Load.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.image.FileUtils;
import com.my.Load;
import com.my.MyActivity;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;

import tools.MD5;
import tools.User;

/**
 * Implements IWeiboHandler.Response so that handleWeiboResponse can deliver the share result to
 * onResponse.
 */
public class ShareWeiboActivity extends MyActivity implements IWeiboHandler.Response {
    /**
     * 微博分享接口实例
     */
    IWeiboShareAPI mWeiboShareAPI;

    FileUtils fileUtils;
    /**
     * content becomes the message text; img is never used as a path itself, only through
     * MD5.Encode in getImageObj.
     */
    String content = "", img = "";
    Bitmap bmp;
    Context context;
    public static String APP_KEY = "";
    User user;
    /**
     * Counts onResume calls: the first follows onCreate, and the second comes when the activity
     * returns to the foreground, such as after the Weibo screen closes.
     */
    int num = 0;
    String response = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        user = new User(this);

        // 创建微博 SDK 接口实例
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, APP_KEY);
        boolean isWbInstalled = mWeiboShareAPI.isWeiboAppInstalled(); // 检查微博客户端环境是否正常
        int supportApi = mWeiboShareAPI.getWeiboAppSupportAPI(); // 获取微博客户端支持的 api 版本
        fileUtils = new FileUtils(context);

        content = user.Request("content");
        img = user.Request("img");

        // finish only schedules closing, so the rest of onCreate, including the savedInstanceState
        // check below, still runs.
        if (content == null) {
            finish();
        }
        //如果安装了微博客户端，直接调用微博客户端的分享
        else if (isWbInstalled && supportApi != -1) {
            mWeiboShareAPI.registerApp();
            share();
        } else {
            user.Toast2("您还没安装微博客户端");
            finish();
        }

        // After the activity is recreated, the launching intent is handed to the SDK so that any
        // reply it carries still reaches onResponse.
        if (savedInstanceState != null) {
            mWeiboShareAPI.handleWeiboResponse(getIntent(), this);
        }
    }


    /**
     * 创建文本消息对象
     *
     * @return 文本消息对象
     */
    public TextObject getTextObj() {
        TextObject textObject = new TextObject();
        textObject.text = content;
        return textObject;
    }

    /**
     * 创建图片消息对象
     *
     * @return 图片消息对象
     */
    public ImageObject getImageObj() {
        ImageObject imageObject = new ImageObject();
        // The bitmap is looked up under the string that MD5.Encode returns for img, so FileUtils
        // must have the image stored under that name.
        String path = MD5.Encode(img);
        bmp = fileUtils.getBitmapFromFile(path);
        imageObject.setImageObject(bmp);
        return imageObject;
    }

    public void share() {
        // 1. 初始化微博的分享消息
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        // The text and image go into one multi-message, so the client receives them as a single
        // share.
        weiboMessage.textObject = getTextObj();

        weiboMessage.imageObject = getImageObj();

        // 2. 初始化从第三方到微博的消息请求
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // 用transaction唯一标识一个请求
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;

        // 3. 发送请求消息到微博，唤起微博分享界面
        mWeiboShareAPI.sendRequest(this, request);
    }

    /**
     * @see {@link Activity#onNewIntent}
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // 从当前应用唤起微博并进行分享后，返回到当前应用时，需要在此处调用该函数
        // 来接收微博客户端返回的数据；执行成功，返回 true，并调用
        // {@link IWeiboHandler.Response#onResponse}；失败返回 false，不调用上述回调
        mWeiboShareAPI.handleWeiboResponse(intent, this);
    }

    /**
     * 接收微博客户端返回的分享结果。
     *
     * @param baseResponse 微博返回数据对象
     * @see {@link IWeiboShareAPI#handleWeiboResponse}
     */
    @Override
    public void onResponse(BaseResponse baseResponse) {
        // The codes follow the existing labels: 0 success, 1 cancel, 2 failure, and every branch,
        // including unknown codes, finishes the activity.
        switch (baseResponse.errCode) {
            case 0: // 成功
                new ShareAction().Do();
                finish();
                break;
            case 1: // 取消
                finish();
                break;
            case 2: // 失败
                user.Toast("分享错误");
                finish();
                break;
            default:
                finish();
                break;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // For example, num is 1 after the first resume, so nothing happens; it is 2 after the next
        // resume, so the activity closes even if no response arrived.
        num++;
        if (num == 2) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Any exception from Load.close is only shown as a toast, so super.onDestroy still runs.
        try {
            Load.close();
        } catch (Exception e) {
            user.Toast(e.toString());
        }

        super.onDestroy();
    }

    /**
     * Holds OAuth settings; SCOPE joins the permission names with commas and no spaces.
     */
    public interface Constants {
        /**
         * 应用的授权回调页。
         */
        public static final String REDIRECT_URL = "http://www.sina.com";

        /**
         * OAuth2.0 授权申请的 Scope 权限，多个权限用逗号分隔。
         */
        public static final String SCOPE =
                "email,direct_messages_read,direct_messages_write,"
                        + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
                        + "follow_app_official_microblog," + "invitation_write";
    }
}
