/*
 * Dispatches a link string to one of three actions, and queues APK downloads. Do checks its
 * markers in order: a string containing "download:" starts DownLoadService with the marker
 * stripped, one containing "app:" goes to App, and anything else opens as a VIEW intent. Download
 * enqueues a request with the system DownloadManager and records the download id and URL in the
 * "yunqingsu" preferences.
 */
package tools;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;

import com.jalvinor.qingsu.DownLoadService;

public class Action {

    Context context;
    User user;

    public Action(Context context){
        this.context=context;
        user=new User(context);
    }

    public void Do(String url){
        // indexOf matches the marker anywhere, not only as a prefix. Because "download:" is tested
        // first, a string containing both markers is downloaded, and replace strips every
        // occurrence.
        if(url.indexOf("download:")!=-1){
            String url2=url.replace("download:","");
            MyToast.show(context,"开始在后台下载");
            Intent it = new Intent(context,DownLoadService.class);
            it.putExtra("url",url2);
            context.startService(it);
        }else if(url.indexOf("app:")!=-1){
            App(url);
        }else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
        }
    }

    public void App(String url){

        try {
            // Tries this package's store page first; the url argument is used only in the fallback
            // when startActivity throws, for example when no store app handles market links.
            Uri uri = Uri.parse("market://details?id="+context.getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW,uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }catch (Exception e){
            String u = url.replace("app:","");

            // A bare "app:" with nothing after it falls back to a fixed web page.
            if(u.equals("")){
                u = "http://android.myapp.com/myapp/detail.htm?apkName=com.jalvinor.qingsu";
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(u));
            context.startActivity(intent);
        }

    }

    /**
     * Returns "ok" once the request is enqueued and the preferences are written, and "error" if
     * any step throws.
     */
    public String Download(String url,String describe){
        String msg = "error";
        try {
            DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
            Uri uri=Uri.parse(url);

            DownloadManager.Request req = new DownloadManager.Request(uri);
            // Saves into the app-specific external Downloads directory under a fixed file name.
            req.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS,"云倾诉");
            req.setDescription(describe);
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.allowScanningByMediaScanner();
            req.setMimeType("application/vnd.android.package-archive");
            req.setVisibleInDownloadsUi(true);
            long id = downloadManager.enqueue(req);

            // The download id goes under "apk" and the source URL under "url", written by two
            // separate apply calls.
            SharedPreferences sp = context.getSharedPreferences("yunqingsu",Context.MODE_PRIVATE);
            sp.edit().putLong("apk",id).apply();
            sp.edit().putString("url",url).apply();


            msg = "ok";
        }catch (Exception e){

        }

        return msg;
    }
}
