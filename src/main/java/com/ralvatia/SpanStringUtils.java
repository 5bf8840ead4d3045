/*
 * Turns marked-up chat text into styled spans for a TextView. Emotion tokens such as [d_name] or
 * [e_name] become scaled drawable images looked up by name, or a placeholder when no drawable
 * exists. Link tokens [u_target,text] become the text carrying a MyURLSpan. getContent runs the
 * emotion pass first and the link pass on its result.
 */
package com.ralvatia;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.my.MyURLSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpanStringUtils {

	/**
	 * Returns count asterisks. Zero or a negative count gives an empty string.
	 */
	public static String get(int count){
		String s="";
		for(int i=0;i<count;i++){
			s+="*";
		}
		return s;
	}
	
    
    /**
    * 
    * @Title: getDrawableID   
    * @Description: 多个数据的获取获取数据为[d_xxx]或者[e_xxx] 然后根据拼接之后，获取资源id     
    * @param: @param c 上下文
    * @param: @param data 数据源
    * @param: @return      
    * @return: int      
     */
    public static int getDrawableID(Context c ,String data){
       // Strips every [ and ], so a token like [d_smile] is looked up as the drawable named
       // d_smile. getIdentifier returns 0 when no such resource exists.
       String pkgName = c.getApplicationInfo().packageName ;
       data = data.replaceAll("\\[", "").replaceAll("\\]", "") ;
       int iconId = c.getResources().getIdentifier(data, "drawable", pkgName) ;
       return iconId ;
    }
    
   /**
    * 
    * @Title: getLinkContent   
    * @Description: 获取到超链接字符串     
    * @param: @param data
    * @param: @return      
    * @return: SpannableStringBuilder      
     */
   public static  SpannableStringBuilder getLinkContent(SpannableStringBuilder data){
       // This copy is edited while the matcher scans the unchanged data, so match positions must
       // be corrected by shift.
       SpannableStringBuilder content = new SpannableStringBuilder(data) ;
       String regex = "\\[u_[^\\[\\]]+\\]";
       Pattern pattern = Pattern.compile(regex ,Pattern.CASE_INSENSITIVE);
       Matcher match = pattern.matcher(data);
       // 之前的替换使content比data短了多少个字符
       int shift = 0;
       while (match.find()) {
           String link = match.group(); //通过正则获取到字符串结果
           int s = match.start() - shift;
           int e = match.end() - shift;
           // Removes all brackets and u_ sequences, leaving target,text. The part before the first
           // comma is the link target and the part after it is the shown text. A token without a
           // comma makes dd[1] throw, and text after a second comma is dropped.
           link = link.replaceAll("\\[|\\]|u_", "");
           
           String[] dd = link.split(",");
           link = dd[0];
           String otexts = dd[1];
           
           // Example: in a[u_x,yz]b the token spans 1 to 9 in data. It becomes yz at 1 to 3 in
           // content, and shift grows by 8 minus 2, so any later token is moved 6 places left.
           content = content.replace(s, e, otexts);
           
           content.setSpan(new MyURLSpan(link), s, s+otexts.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
           shift += (e - s) - otexts.length();
       }
       return content;
       
   }
   
   /**
    * Holds a start offset, an end offset and a URL, which the constructor only stores.
    */
   public static class Link{
	   int start=0,end=0;
	   String url;
	   public Link(int start,int end,String url){
		   this.start=start;
		   this.end=end;
		   this.url=url;
	   }
   }
   
   /**
    * The link pass copies the builder it is given, and that copy keeps the image spans set by the
    * emotion pass.
    */
   public static SpannableStringBuilder getContent(final Context c,final TextView tv,final String data){   
	   SpannableStringBuilder bu=null;
		bu= getEmotionContent(c,tv, data);

		bu=getLinkContent(bu);
		

		return bu; 
    }  
    
   
   /**
     * 
     * @Title: getEmotionContent   
     * @Description: 根据数据获取数据   
     * @param: @param c
     * @param: @param tv
     * @param: @param data
     * @param: @return      
     * @return: SpannableStringBuilder      
      */
   public static SpannableStringBuilder getEmotionContent(final Context c,final TextView tv,final String data){
       // Images are scaled to 1.3 times the TextView's text size. The emotion tokens stay in the
       // text underneath the image spans.
       SpannableStringBuilder sstrBu = new SpannableStringBuilder(data) ;
       Resources res = c.getResources() ;
       String regex = "\\[(d|e)_[a-z]+\\]";
       Pattern pattern = Pattern.compile(regex);
       Matcher match = pattern.matcher(sstrBu);
       while(match.find()){
           String str = match.group() ;
           int s = match.start() ;
           Integer iconId = getDrawableID(c, str) ;
           // The builder is edited in place and the matcher reads it live. Its region is therefore
           // reset to start just after the placeholder and run to the new length, which also
           // resets the matcher, and the placeholder cannot itself match the pattern.
           if(iconId == 0 || iconId == null){
               sstrBu = sstrBu.replace(s, s+str.length(), "[版本不支持此表情]") ;
               match.region(s + "[版本不支持此表情]".length(), sstrBu.length());
               continue ;
           }
           
           // The text size is cut to int before scaling: 42.0 gives 42*13/10 = 54 px.
           int size = (int)tv.getTextSize() * 13 / 10;
           Bitmap bm = BitmapFactory.decodeResource(res, iconId) ;
           Bitmap newb = Bitmap.createScaledBitmap(bm, size, size, true) ;
           ImageSpan is = new ImageSpan(c, newb);
           sstrBu.setSpan(is, s, s+str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) ;
       }
       return sstrBu;
   }
   
   /**
    * dp转pix
    * @param dpValue 数值
    * @return pix值
    */
   public static int dip2px(Context c, float dpValue) {
       // Adding 0.5 before the cast rounds positive results to the nearest pixel: 15 dp at density
       // 1.5 is 22.5, plus 0.5 gives 23.
       final float scale = c.getResources().getDisplayMetrics().density;
       return (int) (dpValue * scale + 0.5f);
   }

   /**
    * Same as the TextView overload, except every image is a fixed 20 dp, e.g. 40 px at density 2.0
    * (20*2+0.5 = 40.5, cut to 40).
    */
   public static SpannableStringBuilder getEmotionContent(final Context c, String data){
       SpannableStringBuilder sstrBu = new SpannableStringBuilder(data) ;
       Resources res = c.getResources() ;
       String regex = "\\[(d|e)_[a-z]+\\]";
       Pattern pattern = Pattern.compile(regex);
       Matcher match = pattern.matcher(sstrBu);
       while(match.find()){
           String str = match.group() ;
           int s = match.start() ;
           int size = dip2px(c, 20) ;
           Integer iconId = getDrawableID(c, str) ;
           if(iconId == 0 || iconId == null){
               sstrBu = sstrBu.replace(s, s+str.length(), "[版本不支持此表情]") ;
               match.region(s + "[版本不支持此表情]".length(), sstrBu.length());
               continue ;
           }
           Bitmap bm = BitmapFactory.decodeResource(res, iconId) ;
           Bitmap newb = Bitmap.createScaledBitmap(bm, size, size, true) ;
           ImageSpan is = new ImageSpan(c, newb);
           sstrBu.setSpan(is, s, s+str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) ;
       }
       return sstrBu;
   }
    
}
