/*
 * Static helpers for multipart POST uploads over HttpURLConnection. upload_img shrinks a picture
 * with getBMP, re-encodes it as JPEG with Bitmap2IS, and streams it in chunks of up to 256KB,
 * while upload_music streams a file's raw bytes the same way. Both report through one Handler code
 * space: 0 to 100 as progress, then -1 with the trimmed response body or -2 with the error text.
 * upload_amr instead blocks and returns the body on HTTP 200, the status digits otherwise, or the
 * exception text. All three do network I/O on the calling thread, so callers run them off the main
 * thread.
 */
package tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

public class Upload {
	//获取压缩背景图
	public static Bitmap getBMP(String sourceFile){
		final int MAX=1080;//图片最大边
		BitmapFactory.Options options=new BitmapFactory.Options();
		options.inJustDecodeBounds=true;//只读取尺寸
		// If the file cannot be decoded the bounds come back as -1, n stays 1 and the second
		// decode returns null.
		BitmapFactory.decodeFile(sourceFile, options);
		float oldWidth=options.outWidth;
		float oldHeight=options.outHeight;
		float n=1;
		while (Math.max(oldWidth,oldHeight)/n>MAX)n*=2;
		// Powers of two match how BitmapFactory subsamples.
		options.inSampleSize=n>1?(int)n:1;//达到压缩效果
		options.inJustDecodeBounds=false;
		return BitmapFactory.decodeFile(sourceFile, options);//下次解析的是全图
	}
	//图片流
	public static InputStream Bitmap2IS(Bitmap bm) {  
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();  
	    bm.compress(Bitmap.CompressFormat.JPEG, 75, baos);   
	    InputStream sbs = new ByteArrayInputStream(baos.toByteArray());  
	    return sbs;  
    }
	//上传图片
	public static void upload_img(String destination,String url,final Handler handler){
		File sourceFile=new File(destination);
		long total=sourceFile.length(); //获取文件大小
		HttpURLConnection connection=null;
		try {
			Bitmap bm=getBMP(destination);
			InputStream is=Bitmap2IS(bm);
			// Progress is measured against the compressed size, which replaces the file length as
			// total.
			total=is.available();
			URL uploadUrl=new URL(url); 
			connection=(HttpURLConnection)uploadUrl.openConnection();
			// Chunked streaming sends the body as it is written instead of buffering it; this must
			// be set before getOutputStream.
			connection.setChunkedStreamingMode(256 * 1024);// 256KB  
			connection.setDoInput(true);//做好准备，上传文件
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Connection","Keep-Alive");
			connection.setRequestProperty("Charset","UTF-8");
			String boundary="*****";
			connection.setRequestProperty("Content-Type","multipart/form-data;boundary="+boundary);
			DataOutputStream dos=new DataOutputStream(connection.getOutputStream());
			dos.writeBytes("--"+boundary+"\r\n");//开始写了
			// The part's filename is the full local path passed in.
			dos.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\""+destination+"\"\r\n");
			dos.writeBytes("Content-Type:application/octet-stream \r\n");
			dos.writeBytes("\r\n");
			// Worked example: a 614400-byte JPEG goes out as 262144, 262144 and 90112 bytes,
			// reporting 42, 85 and 100. Once available() is 0, a zero-length read returns 0 and
			// ends the loop, which is why the test is len>0.
			int bufferSize=Math.min(is.available(),256*1024); //缓冲区大小，最大256KB
			byte[] buffer=new byte[bufferSize];
			int len=is.read(buffer,0,bufferSize);
			long load=0;//上传的文件量
			while (len>0){//上传文件内容
				dos.write(buffer,0,bufferSize);load+=bufferSize;
				// Progress shares msg.what with the -1 and -2 result codes, so receivers tell them
				// apart by sign.
				handler.sendEmptyMessage((int)(load*100/total));//上传进度百分数
				bufferSize=Math.min(is.available(),256*1024);
				len=is.read(buffer,0,bufferSize);
			}
			dos.writeBytes("\r\n");//收尾
			dos.writeBytes("--"+boundary+"--"+"\r\n");
			handler.sendEmptyMessage(100);
			// The body is finished before the status is asked for, which sends the request. An
			// error status makes getInputStream throw, which reports -2.
			is.close();dos.flush();dos.close();
			String responseCode=String.valueOf(connection.getResponseCode());
			String responseMessage=connection.getResponseMessage();
			InputStream b =connection.getInputStream(); 
			int ch=0;
			StringBuffer sb=new StringBuffer();
            while ((ch=b.read())!=-1)
            {
            	// Each byte becomes one char, which keeps plain ASCII replies intact.
            	sb.append((char)ch);
            }
            b.close();
			Message msg=new Message();msg.what=-1;msg.obj=sb.toString().trim();//成功
			handler.sendMessage(msg);
		} catch (Exception e) {
			Message msg=new Message();msg.what=-2;msg.obj="上传失败，原因是："+e.toString();//失败
			handler.sendMessage(msg);
		} finally {
			// Runs on both success and failure.
			if (connection!=null) connection.disconnect();
		}
	}
	//上传音频,return response
	public static String upload_amr(File file,String path) {
		// A random boundary per call.
		String BOUNDARY=UUID.randomUUID().toString();
	    String PREFIX = "--", LINE_END = "\r\n";  
	    int readBytesLength;  
	    int DEFAULT_BUFFER_SIZE = 1024;  
	    try {  
            java.net.URL url = new URL(path);  
            HttpURLConnection httpurlconnection = (HttpURLConnection) url  
                    .openConnection();  
            // Ten-second read and connect timeouts; without a streaming mode the connection
            // buffers the whole body before sending.
            httpurlconnection.setReadTimeout(10000); // 设置从主机读取数据超时（单位：毫秒）  
            httpurlconnection.setConnectTimeout(10000); // 设置连接主机超时（单位：毫秒）  
              
            httpurlconnection.setDoInput(true);  
            httpurlconnection.setDoOutput(true);  
            httpurlconnection.setUseCaches(false);  
            httpurlconnection.setRequestMethod("POST");  
            httpurlconnection.setRequestProperty("Charset", "utf-8");  
            httpurlconnection.setRequestProperty("connection", "keep-alive");      
              
             httpurlconnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);  
            
            DataOutputStream dos = new DataOutputStream(  
                    httpurlconnection.getOutputStream());  
              
            StringBuffer sb = new StringBuffer();  
            sb.append(PREFIX).append(BOUNDARY).append("\r\n");  
            // Fixed part name "amr" and filename, whatever the source file is called.
            sb.append("Content-Disposition: form-data; name=\"amr\"; filename=\"local_record"  
                            + ".amr\"").append("\r\n");  
            sb.append("Content-Type: application/octet-stream; charset=utf-8").append(LINE_END); 
            sb.append(LINE_END);  
            dos.write(sb.toString().getBytes());  
            InputStream is = new FileInputStream(file);//录制成amr文件之后的位置  
            InputStream in=is;
            byte[] bytes = new byte[DEFAULT_BUFFER_SIZE];  
  
            // Copies the file to the request 1KB at a time until end of stream.
            while ((readBytesLength = in.read(bytes)) != -1) {  
                dos.write(bytes, 0, readBytesLength);  
            }  
  
            in.close();  
  
            dos.write(LINE_END.getBytes());  
            // The closing boundary carries the trailing "--" that ends the multipart body.
            byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();  
            dos.write(end_data);  
            dos.flush();      
            int responseCode=httpurlconnection.getResponseCode();  
            //服务器获取参数成功，返回200，否则返回其它值
            String ss=String.valueOf(responseCode);  
              
            // Only a 200 status reads the body; other statuses return their digits, so callers
            // must tell a body from a code by its content.
            if (responseCode==200){  
            	InputStream b =httpurlconnection.getInputStream(); 
    			int ch=0;
    			StringBuffer buf=new StringBuffer();
                while ((ch=b.read())!=-1)
                {
                	buf.append((char)ch);
                }
                ss=buf.toString();
            }  
            httpurlconnection.disconnect(); 
            return ss;  
              
        } catch (Exception e) {  
        	e.printStackTrace();  
        	// Failures come back as the exception's text rather than being thrown.
        	return e.toString();
        }  
	}
	//上传音频
	public static void upload_music(String destination,String url,final Handler handler) {
		File sourceFile=new File(destination);
		long total=sourceFile.length(); //获取文件大小
		FileInputStream fis=null;
		HttpURLConnection connection=null;
		try {
			fis=new FileInputStream(new File(destination));
			URL uploadUrl=new URL(url); 
			connection=(HttpURLConnection)uploadUrl.openConnection();
			connection.setChunkedStreamingMode(256 * 1024);// 256KB  
			connection.setDoInput(true);//做好准备，上传文件
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Connection","Keep-Alive");
			connection.setRequestProperty("Charset","UTF-8");
			String boundary="*****";
			connection.setRequestProperty("Content-Type","multipart/form-data;boundary="+boundary);
			DataOutputStream dos=new DataOutputStream(connection.getOutputStream());
			dos.writeBytes("--"+boundary+"\r\n");//开始写了
			dos.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\""+destination+"\"\r\n");
			dos.writeBytes("Content-Type:application/octet-stream \r\n");
			dos.writeBytes("\r\n");
			// For a FileInputStream, available() gives the remaining bytes, and a zero-length read
			// at the end returns 0 and ends the loop.
			int bufferSize=Math.min(fis.available(),256*1024); //缓冲区大小，最大256KB
			byte[] buffer=new byte[bufferSize];
			int len=fis.read(buffer,0,bufferSize);
			long load=0;//上传的文件量
			while (len>0){//上传文件内容
				dos.write(buffer,0,bufferSize);
				load+=bufferSize;
				handler.sendEmptyMessage((int)(load*100/total));//上传进度百分数
				bufferSize=Math.min(fis.available(),256*1024);
				len=fis.read(buffer,0,bufferSize);
			}
			dos.writeBytes("\r\n");//收尾
			dos.writeBytes("--"+boundary+"--"+"\r\n");
			handler.sendEmptyMessage(100);
			String responseCode=String.valueOf(connection.getResponseCode());
			String responseMessage=connection.getResponseMessage();
			fis.close();dos.flush();dos.close();
			InputStream b =connection.getInputStream(); 
			int ch=0;
			StringBuffer sb=new StringBuffer();
            while ((ch=b.read())!=-1)
            {
            	sb.append((char)ch);
            }
            b.close();
			Message msg=new Message();msg.what=-1;msg.obj=sb.toString().trim();//成功
			handler.sendMessage(msg);
		} catch (Exception e) {
			Message msg=new Message();msg.what=-2;msg.obj="上传失败，原因是："+e.toString();//失败
			handler.sendMessage(msg);
		} finally {
			try { if (fis!=null) fis.close(); } catch (Exception ignored) {}
			if (connection!=null) connection.disconnect();
		}
	}
}
