/*
 * Takes a photo through the system camera app into a timestamped JPEG under the app's external
 * Downloads directory and passes it on as a one-photo Album. get() picks a fresh file and asks
 * cameraPermission to check permissions. The Permit callback builds a Uri for that file and starts
 * ACTION_IMAGE_CAPTURE with request code 105. Afterwards getBmp() decodes and rewrites the photo
 * on a background thread, then posts BMP so send() builds the Album and hands it to imageUtils on
 * the handler's thread. path, file, mUri, width and height are shared by these steps, so each
 * get() replaces them.
 */
package com.ralvatia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.bramerel.Album;
import com.bramerel.CameraPermission;
import com.bramerel.Photo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 相机拍照
 */
public class CameraUtils
{
    public Context context;
    public Activity activity;
    CameraPermission cameraPermission; // 相机权限
    public String path; // 文件路径
    public File file; // 文件
    /**
     * Only the Permit callback assigns this, so getBmp() and getAlbum() read whatever Uri the last
     * capture request used.
     */
    Uri mUri; // 拍照后的图片地址
    /**
     * width and height record the size from the last successful bounds decode; an undecodable
     * photo leaves the previous values in place.
     */
    int width;
    int height;

    /**
     * Not assigned in this class; send() calls it, so the owner must set it before a BMP message
     * is handled.
     */
    public ImageUtils imageUtils;

    /**
     * Created without a Looper argument, so it binds to the looper of the constructing thread.
     * BMP runs send() on that thread.
     */
    Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what) {
                case BMP:
                    send();
                    break;
                case -1:
                    break;
                default:
                    break;
            }
        }
    };

    static final int BMP = 1;

    public CameraUtils(Context c)
    {
        context = c;
        activity = (Activity) context;

        cameraPermission = new CameraPermission(context);

        // On API 24 and above this installs a VmPolicy built with no checks, replacing any VM
        // policy the process set earlier.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }

        init();

        cameraPermission.setCameraListener(new CameraPermission.CameraListener()
        {
            @Override
            public void Permit()
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The authority is the package name plus ".provider", for example
                    // com.example.provider, so a FileProvider with that authority must cover the
                    // Downloads external-files directory or getUriForFile throws.
                    mUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
                } else {
                    mUri = Uri.fromFile(file);
                }
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
                // The activity's onActivityResult sees the result under request code 105, which is
                // how the caller knows to call getBmp().
                activity.startActivityForResult(intent, 105);
            }
        });
    }

    public void init()
    {
        // The file name is the current time in milliseconds, such as 123456789.jpg, so each init()
        // gives a new name unless two calls fall in the same millisecond.
        path = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath() + "/" + System.currentTimeMillis() + ".jpg";
        file = new File(path);
    }

    public void getBmp()
    {
        new Thread()
        {
            public void run()
            {
                try
                {
                    Bitmap bmp = getBitmapFormUri(mUri);
                    savebitmap(bmp);
                }
                catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                // BMP is posted even when decoding or saving threw, so send() still builds an
                // album from whatever is at path.
                handler.sendEmptyMessage(BMP);
            }
        }.start();
    }

    public void send()
    {
        Album album = getAlbum();
        imageUtils.sendAlbum( album);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only request code 3 is forwarded; results for other codes are ignored here.
        if (requestCode == 3) {
            cameraPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void get() // 获取照片
    {
        // A new path is chosen before each capture, so an earlier photo is not overwritten by the
        // next one.
        init();
        cameraPermission.checkPermissions();
    }

    public Bitmap getBitmapFormUri(Uri uri) throws FileNotFoundException, IOException
    {
        InputStream input = context.getContentResolver().openInputStream(uri);

        // 只读出大小尺寸
        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        // inJustDecodeBounds fills only outWidth and outHeight without allocating pixels, but it
        // still consumes the stream, which is why the Uri is opened a second time below.
        onlyBoundsOptions.inJustDecodeBounds = true;
        onlyBoundsOptions.inDither = true;
        onlyBoundsOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
        input.close();

        int origialWidth = onlyBoundsOptions.outWidth;
        int originalHeight = onlyBoundsOptions.outHeight;
        // outWidth and outHeight stay -1 when the data cannot be decoded; null is returned and
        // savebitmap then writes nothing.
        if (origialWidth == -1 || originalHeight == -1) return null;

        width = origialWidth;
        height = originalHeight;

        // 按原尺寸解码
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // A sample size of 1 decodes at full resolution. With RGB_565 at 2 bytes per pixel, a
        // 4000x3000 photo takes about 24 MB.
        bitmapOptions.inSampleSize = 1;
        bitmapOptions.inDither = true;
        bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;

        input = context.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
        input.close();

        return bitmap;
    }

    // 保存照片并生成相册
    public Album getAlbum()
    {
        try
        {
            Bitmap bmp = getBitmapFormUri(mUri);
            savebitmap(bmp);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        Album album = new Album();
        // The Photo refers to the saved file by path. width and height come from the last
        // getBitmapFormUri call.
        album.AddPhoto(new Photo(-1, path, width, height));
        return album;
    }


    private void savebitmap(Bitmap bmp)
    {
        try
        {
            // With a null bitmap, the file the camera wrote is left as it is.
            if (bmp == null) return;
            FileOutputStream fos = new FileOutputStream(file);
            // file is the target of mUri, so this overwrites the camera's output with a
            // quality-100 re-encode of the decoded pixels.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Starts at quality 100 and steps down by 10 until the JPEG is at most 100 KB or quality 10
     * has been tried, then decodes the bytes back into a Bitmap. For example, a 300 KB result at
     * quality 100 is re-encoded at 100, 90, 80 and so on. The loop stops at the first size that
     * passes. Sizes are truncated to whole KB, so anything under 101 × 1024 = 103,424 bytes
     * passes.
     */
    public Bitmap compressImage(Bitmap image)
    {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);// 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
        int options = 100;
        while (baos.toByteArray().length / 1024 > 100) { // 循环判断如果压缩后图片是否大于100kb,大于继续压缩
            baos.reset();// 重置baos即清空baos
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
            options -= 10;// 每次都减少10
            if (options <= 0) break;
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);// 把ByteArrayInputStream数据生成图片

        return bitmap;
    }

}
