/*
 * Lets the user crop an image and upload it as a profile head, home cover or chat picture, chosen
 * by the "type" request value. The image at "path" is loaded into a clip view whose frame ratio
 * Style sets from the type. Cropping runs Crop, saveBmp and Upload. The upload reply comes back
 * through handler_upload into Upload2. For head and cover, Upload2 makes a second server call
 * whose reply reaches handler; chat pictures finish at once. Every path that succeeds finishes
 * with result code 101 and a "pic" extra. For head and cover that extra is the local temp file
 * path; for talk it is the uploaded URL.
 */
package com.jalvinor.qingsu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.clip.ClipSquareImageView;
import com.my.CropSize;
import com.my.MyActivity;
import com.my.Pop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Alert;
import tools.BarUtils;
import tools.CrashHandler;
import tools.MyToast;
import tools.Upload;
import tools.User;
import tools.myURL;

public class CropActivity extends MyActivity implements View.OnClickListener{

    Context context;
    /**
     * The one cache file each crop writes to and uploads from, so each crop overwrites the last.
     */
    File file_temp;
    Bitmap bitmap_original;
    User user;
    /**
     * One of "head", "cover" or "talk"; it picks the frame ratio, the maximum width and what
     * happens after upload.
     */
    String type="";//上传类别
    public static final int CUT=1;//裁剪
    public static final int UPLOAD=2;//上传
    public static final int HEAD=3;//设置头像
    public static final int COVER=4;//设置封面
    LinearLayout size_list;
    private ClipSquareImageView imageView;
    String response="";
    String sid="",uid="";

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop);
        context=this;
        // On API 24 and above this installs an empty VM policy, which replaces any VM-level
        // StrictMode checks set before.
        if (Build.VERSION.SDK_INT >= 24)
        {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }
        user= new User(context);
        uid=user.getUID2();
        sid=user.getSID2();
        type=user.Request("type");
        // With no "type" value the screen behaves as the head cropper.
        if(type==null){type="head";}
        BarUtils.setBarTransparent(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        String path=user.Request("path");
        Log.e("--",path);
        imageView= (ClipSquareImageView) findViewById(R.id.clipSquareIV);
        // Loads the image as a bitmap; only after it arrives are width and height set and the
        // original kept for uncropped uploads.
        Glide.with(context)
                .load(path)
                .asBitmap()
                .into(new SimpleTarget<Bitmap>()
                {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation)
                    {
                        imageView.setImageBitmap(resource);
                        bitmap_original=resource;
                        width=resource.getWidth();
                        height=resource.getHeight();
                        Style(type);
                        //延迟设置样式
                        new Handler().postDelayed(new Runnable()
                        {
                            public void run(){
                                Style(type);
                            }
                        },100);
                    }
                });

        // The crop folder under the app cache is created on first use so the FileOutputStream in
        // saveBmp can open the temp file.
        String p=context.getCacheDir().getAbsolutePath()+"/crop/";
        File filePath = new File(p);
        if (!filePath.exists())
        {
            filePath.mkdirs();
        }
        file_temp =new File(p,"temp.jpg");

        size_list=(LinearLayout)findViewById(R.id.size_list);
    }

    /**
     * Labels without a colon select uploading the whole image; the default "4:3" means the clip is
     * used.
     */
    String select_text="4:3";
    public void ClickSize(View v)
    {
        // Every child of size_list must be a CropSize, or the cast throws.
        for (int i=0;i<size_list.getChildCount();i++)
        {
            CropSize temp=(CropSize)size_list.getChildAt(i);
            temp.setChecked(false);
        }
        CropSize temp=(CropSize)v;
        temp.setChecked(true);
        String s=temp.getText();
        select_text=s;
        // A label without a colon takes the image's own proportions less 10 pixels each; an
        // 800x600 image gives "790:590".
        if(s.indexOf(":")==-1)
        {
            s=(width-10)+":"+(height-10);
        }
        String ss[]=s.split(":");
        int w=Integer.parseInt(ss[0]);
        int h=Integer.parseInt(ss[1]);
        imageView.setBorderWeight(w,h);
    }

    /**
     * Sets the frame to 1:1 for head and 4:3 for cover and talk; the ratio chips are shown only
     * for talk.
     */
    public void Style(String id)
    {
        if(id.equals("head"))
        {
            imageView.setBorderWeight(1,1);
        }
        if(id.equals("cover"))
        {
            imageView.setBorderWeight(4,3);
        }
        if(id.equals("talk"))
        {
            imageView.setBorderWeight(4,3);
            size_list.setVisibility(View.VISIBLE);
        }
        else
        {
            size_list.setVisibility(View.GONE);
        }
    }

    Handler handler_upload=new Handler()
    {
        public void handleMessage(Message msg)
        {
            // Codes come from Upload.upload_img: -2 closes the popup, and -1 carries the server's
            // reply text in obj for Upload2.
            if(msg.what==-2){Pop.close();}
            if(msg.what==-1){String s=msg.obj.toString();Upload2(s);}
            if(msg.what>=0)
            {
                int bfb=msg.what;
            }

        }
    };

    int width,height;
    /**
     * The upload itself runs on a worker thread and reports back only through handler_upload.
     */
    public void Upload()
    {
        try
        {
            Pop.show(context,"loading","正在上传");

            // The query carries uid and type, so the server receives the same type that Upload2
            // later branches on.
            String url=context.getString(R.string.server_img) +"do/photo.jsp?uid="+uid+"&type="+type+"&app=yun&check_do=yes";
            Log.e("--",url);
            final String u=url;
            new Thread()
            {
                public void run()
                {
                    Upload.upload_img(file_temp.getPath(),u,handler_upload);
                }
            }.start();
        }
        catch (Exception ex)
        {
            final Exception e=ex;
            user.Toast(e.toString());
        }
    }

    /**
     * Expects JSON with "url" and "check"; a parse failure shows the error and stops.
     */
    public void Upload2(String s)
    {
        Pop.close();
        String check="";
        String url="";
        try
        {
            JSONObject json=new JSONObject(s);
            url=json.getString("url");
            check=json.getString("check");
            // UTF-8 is always supported in Java, so the encoding catch below never runs in
            // practice.
            check= URLDecoder.decode(check, "UTF-8");
        }
        catch (JSONException e){Alert.show(context,"错误:"+e.toString());return;}
        catch (UnsupportedEncodingException e){}

        if(check.equals("ok"))
        {
            if(type.equals("head")){HeadUpdate(url);}
            if(type.equals("cover")){CoverUpdate(url);}
            if(type.equals("talk")){Talk2(url);}
        }
        else
        {
            // Strips the "error:" prefix for display, e.g. "error:too small" shows "too small"; an
            // empty message falls back to a default text.
            String err_msg=check.replaceAll("error:","");
            if(err_msg.equals("")){err_msg="图片不合格";}
            Alert.show(context,err_msg);
        }
    }

    /**
     * Chat pictures need no second save, so the uploaded URL goes straight back to the caller.
     */
    public void Talk2(String url)
    {
        Intent data = new Intent();
        data.putExtra("pic",url);
        ((Activity) context).setResult(101, data);
        ((Activity)context).finish();
    }

    //保存到服务器
    public void HeadUpdate(String url)
    {
        // The uploaded URL is sent with the session id, and the reply arrives in handler as HEAD
        // or -1.
        Pop.show(context,"loading","保存中");
        url=context.getString(R.string.server)+"home/head.update.jsp?sid="+sid+"&url="+url;
        final String u=url;
        new Thread()
        {
            public void run()
            {
                response= myURL.get(u);
                if(response.equals("error"))
                {
                    handler.sendEmptyMessage(-1);
                }
                else
                {
                    handler.sendEmptyMessage(HEAD);
                }
            }
        }.start();
    }

    //保存到服务器
    public void CoverUpdate(String url)
    {
        // Same flow as HeadUpdate, but with the cover endpoint and the COVER message code.
        Pop.show(context,"loading","保存中");
        url=context.getString(R.string.server)+"home/cover.update.jsp?sid="+sid+"&url="+url;
        final String u=url;
        new Thread()
        {
            public void run()
            {
                response= myURL.get(u);
                if(response.equals("error"))
                {
                    handler.sendEmptyMessage(-1);
                }
                else
                {
                    handler.sendEmptyMessage(COVER);
                }
            }
        }.start();
    }

    /**
     * HEAD and COVER double as message codes here; -1 reports the network error and closes the
     * saving popup.
     */
    Handler handler=new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case HEAD:
                    Head2();
                    break;

                case COVER:
                    Cover2();
                    break;

                //网络错误
                case -1:
                    MyToast.show(context,"网络无法连接");
                    Pop.close();
                    break;

            }
        }
    };

    /**
     * Returns the local temp file path rather than the uploaded URL, so the caller can show the
     * new image from disk.
     */
    public void Head2()
    {
        Intent data = new Intent();
        data.putExtra("pic",file_temp.getPath());
        ((Activity) context).setResult(101, data);
        ((Activity)context).finish();
    }

    public void Cover2()
    {
        Intent data = new Intent();
        data.putExtra("pic",file_temp.getPath());
        ((Activity) context).setResult(101, data);
        ((Activity)context).finish();
    }


    public void saveBmp(Bitmap bmp)
    {
        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            float w = bmp.getWidth();
            float h = bmp.getHeight();
            // Maximum stored width is 360 pixels, or 1080 for covers; narrower images keep their
            // size.
            float wR = 360;
            if(type.equals("cover")){wR=1080;}
            float bili=1.0f;
            Log.e("--","crop:"+w);
            if(w>wR)
            {
                // Scale keeps the aspect ratio: a 1440-wide cover gives 1080/1440 = 0.75, so
                // 1440x1080 becomes 1080x810.
                bili=wR/w;
                Log.e("--","crop:"+bili);
                final Matrix matrix = new Matrix();
                matrix.postScale(bili, bili);
                Log.e("--","crop:"+bili);
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                Log.e("--","crop:"+(float)bmp.getWidth());
            }

            FileOutputStream out=new FileOutputStream(file_temp);
            try
            {
                // Quality 100 keeps the most detail; a failed compress is raised as an IOException
                // so the upload below is skipped.
                if(bmp.compress(Bitmap.CompressFormat.JPEG,100,out))
                {
                    out.flush();
                }
                else
                {
                    throw new IOException("compress failed");
                }
            }
            finally
            {
                // The stream is closed even when compressing fails, before the catch shows the
                // error.
                out.close();
            }
        }
        catch (IOException e){Alert.show(context,"错误:"+e.toString());return;}
        // The upload starts only after the file has been fully written.
        Upload();
    }

    public void Crop()
    {
        try
        {
            Bitmap bmp=bitmap_original;
            // Without a colon in the chosen label the uncropped original is saved; otherwise the
            // current frame is clipped.
            if(select_text.indexOf(":")!=-1)
            {
                 bmp = imageView.clip();
            }
            saveBmp(bmp);
        }
        catch (Exception ex)
        {
            Alert.show(context,"错误:"+ex.toString());
            // Any failure is also recorded through CrashHandler after the alert.
            CrashHandler.getInstance().add(ex);
        }
    }

    @Override
    public void onClick(View v)
    {
        // Ratio chips are recognised by class name and routed to ClickSize before the id switch.
        if(v.getClass().toString().indexOf("CropSize")!=-1)
        {
            ClickSize(v);
            return;
        }
        switch (v.getId())
        {
            case R.id.btn_cancel:
                finish();
                break;
            case R.id.btn_crop:
                Crop();
                break;
            default:
                break;
        }
    }
}
