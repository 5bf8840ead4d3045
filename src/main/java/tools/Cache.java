/*
 * Stores and reads small named text entries as files in Glide's photo cache directory. set
 * replaces the whole file, encoding with the platform default charset, which is UTF-8 on Android,
 * so it matches get's decoding.
 */
package tools;

import android.content.Context;
import android.util.Log;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class Cache {

    Context context;
    User user;
    String path = "";

    public Cache(Context context){
        this.context = context;
        user = new User(context);
        // The directory path is resolved once; set recreates the directory if it is missing.
        path = Glide.getPhotoCacheDir(context).getAbsolutePath();
    }

    public void set(String name,String content){
        File cache = new File(path);
        if(!cache.exists()){
            cache.mkdirs();
        }

        try {
            try (FileOutputStream outputStream = new FileOutputStream(path+"/"+name)) {
                outputStream.write(content.getBytes());
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public String get(String name){
        String path2 = path+ "/" + name;

        if(new File(path2).exists()){
            try {
                File file = new File(path2);
                // The length is cast to int, and the file is read with a single read call into a
                // buffer of that size.
                byte[] filecontent = new byte[(int) file.length()];
                try (FileInputStream in = new FileInputStream(file)) {
                    in.read(filecontent);
                }
                return new String(filecontent, "UTF-8");
            }catch (Exception e){

            }
        }

        // Reached when the file is missing or reading throws.
        return null;
    }

    /**
     * Only logs the cache directory path.
     */
    public void readFile(){
        Log.i("11",Glide.getPhotoCacheDir(context).getAbsolutePath());
    }
}
