/*
 * Offers static blocking HTTP helpers that return the response body as a String: four go through
 * one shared OkHttpClient and get2 uses HttpURLConnection. Failures come back as text rather than
 * exceptions: get and getURL return marker strings such as "error", both post overloads return the
 * caught exception's toString(), and get2 returns an empty string. Every call but get2 rejects
 * URLs shorter than 10 characters with "error". Because each call executes synchronously, callers
 * must run them off the Android main thread.
 */
package tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class myURL {


    /**
     * One shared client so every call reuses its connection pool; timeouts are 10 s connect, 20 s
     * read, 10 s write.
     */
    public static OkHttpClient client=new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20,TimeUnit.SECONDS)//设置读取超时时间
            .writeTimeout(10,TimeUnit.SECONDS)//设置写的超时时间
            .build();;
    /**
     * Returns the body whatever the HTTP status; only IOException is caught, so an invalid URL
     * rejected by Request.Builder.url propagates as an exception.
     */
    public static String get(String url){
        try{
            if(url.length()<10)return "error";
            Request r=new Request.Builder().url(url).build();
            return  client.newCall(r).execute().body().string();
        }catch (IOException e){
            e.printStackTrace();
        }

        return  "error";
    }
    /**
     * Like get but tells failures apart: timeout gives "error-timeout", unknown host "error-net",
     * other I/O "error". The subclass catches must precede IOException to be reachable.
     */
    public static String getURL(String url){
        try{

            if(url.length()<10)return "error";
            Request r=new Request.Builder().url(url).build();

            return  client.newCall(r).execute().body().string();
        }catch (SocketTimeoutException e){
            return  "error-timeout";
        }
        catch (UnknownHostException e){
            return  "error-net";//网络异常
        }
        catch (IOException e){
            return  "error";
        }

    }
    /**
     * Sends each map entry as a form field; callers can tell failure from a response only by the
     * text returned.
     */
    public static String post(String url, Map<String, String> data) {
        String _res;
        try{
            if(url.length()<10)return "error";
            FormBody.Builder builder = new FormBody.Builder();
            for (Object key : data.keySet().toArray()) {
                builder.add((String) key, data.get(key));//向request中填充数据
            }
            FormBody body = builder.build();
            Request r=new Request.Builder().url(url).post(body).build();
            Response response= client.newCall(r).execute();
            _res=response.body().string();
        }catch (IllegalArgumentException e){
            _res=e.toString();
        }catch (IOException e){
            _res=e.toString();
        }
        catch (Exception e){
            _res=e.toString();
        }
        return _res;
    }

    public static String post(String url, String  json) {
        String _res;
        try{
            // The JSON body is built before the length check, so a failure there is also returned
            // as exception text.
            RequestBody body = RequestBody.create(MediaType.parse("application/json"),json);
            if(url.length()<10)return "error";

            Request r=new Request.Builder().url(url).post(body).build();
            Response response= client.newCall(r).execute();
            _res=response.body().string();
        }catch (IllegalArgumentException e){
            _res=e.toString();
        }catch (IOException e){
            _res=e.toString();
        }
        catch (Exception e){
            _res=e.toString();
        }
        return _res;
    }
    /**
     * Reads with 20 s connect and read timeouts, decoding UTF-8 line by line and concatenating
     * lines without separators, so newlines are dropped. Malformed URLs, error statuses that make
     * getInputStream throw, and other failures all yield ""; the connection is disconnected in
     * every case.
     */
    public static String get2(String url){

        String _res="";
        HttpURLConnection urlConnection=null;
        try{
            URL uri=new URL(url);
            urlConnection=(HttpURLConnection)uri.openConnection();
            urlConnection.setConnectTimeout(20000);
            urlConnection.setReadTimeout(20000);
            urlConnection.connect();
            InputStream in=urlConnection.getInputStream();
            try{
                BufferedReader br=new BufferedReader(new InputStreamReader(in,"UTF-8"));
                String line;
                while((line=br.readLine())!=null){
                    _res+=line;
                }
                br.close();
            }finally{
                in.close();
            }
        }catch (MalformedURLException e){
            e.printStackTrace();
        }catch (IOException e){
            _res="";
            e.printStackTrace();
        }catch (Exception e){
            _res="";
            e.printStackTrace();
        }finally{
            if(urlConnection!=null){
                urlConnection.disconnect();
            }
        }
        return _res;
    }
   
}
