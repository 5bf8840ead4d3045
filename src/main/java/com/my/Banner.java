/*
 * Builds a full-width banner whose content comes from an XML string. setData empties the
 * container, parses the XML, and passes each child element to a handler chosen by its tag name.
 * The attr handler resizes the container and can attach a click that opens a URI. The shape, image
 * and text handlers read fractional coordinates and call the add methods, which create child views
 * inside root. Width and Height are set first by init and then by attr, and they are the shared
 * scale: x and all sizes are fractions of Width, y is a fraction of Height, so shapes and images
 * placed before an attr element use the older values.
 */
package com.my;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.jalvinor.qingsu.R;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.json.JSONArray;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import java.io.StringReader;

import tools.MyLog;
import tools.MyToast;

public class Banner extends RelativeLayout {
    public Context context;
    public int Width;
    public int Height;
    /**
     * root is the inflated container that every banner piece is added to and that showAttr
     * resizes. screenWidth is the display width in pixels, read once in init.
     */
    RelativeLayout root;    int screenWidth;
    ImageView c_pic;
    JSONArray jsons = null;

    public Banner(Context context) {
        super(context);
        init(context);
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void setData(String str_xml) {
        // Each call starts from an empty container, so new content replaces the old instead of
        // being appended.
        root.removeAllViews();
        for(int i = 0; i < root.getChildCount(); i++){
            View child = root.getChildAt(i);
            String v = child.getContentDescription().toString();
            MyLog.show(v);
        }

        try {
            SAXReader reader = new SAXReader();
            //忽略外部实体
            reader.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    // Any external entity reference resolves to empty input, so the parser never
                    // fetches the referenced resource.
                    return new InputSource(new StringReader(""));
                }
            });
            Document doc = reader.read(new StringReader(str_xml));
            // This local root is the XML root element and hides the layout field of the same name
            // inside this method; the handlers still use the field.
            Element root = doc.getRootElement();
            // Children are handled in document order, and tags other than these four are ignored.
            // An exception in any handler, such as a missing child element or a number that won't
            // parse, ends the loop in a toast, and views already added stay.
            for(int i = 0; i < root.elements().size(); i++){
                Element el = root.elements().get(i);
                String tag = el.getName();
                if(tag.equals("attr")){
                    showAttr(el);
                }
                if(tag.equals("sharp")){
                    showSharp(el);
                }
                if(tag.equals("image")){
                    showImage(el);
                }
                if(tag.equals("text")){
                    showText(el);
                }
            }
        }
        catch (DocumentException e){
            MyToast.show(context, e.toString());
        }
        catch (Exception e){
            MyToast.show(context, e.toString());
        }
    }

    /**
     * act is a field, so a URI from an earlier attr element survives later setData calls. The
     * click listener reads it at click time, not when it was attached.
     */
    String act = "";
    public void showAttr(Element el){
        String hei = "";
        // height is a ratio of the screen width. Without a height element hei stays empty,
        // parseDouble throws, and setData's catch shows the error.
        if(el.element("height") != null)hei = el.element("height").getText();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) root.getLayoutParams();
        layoutParams.width = Width = screenWidth;
        // Example: screenWidth 1080 and height 0.5 give Width 1080 and Height 540; the
        // LayoutParams object is changed in place.
        layoutParams.height = Height = (int)(screenWidth * Double.parseDouble(hei));
        if(el.element("act") != null)act = el.element("act").getText();
        if(!act.equals("")){
            root.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // act is parsed as a URI and started as an ACTION_VIEW intent; startActivity
                    // throws if no activity can handle it.
                    Intent out = new Intent(Intent.ACTION_VIEW, Uri.parse(act));
                    context.startActivity(out);
                }
            });
        }
    }

    public void showSharp(Element el){
        // The shape kind and color have defaults, rect and black. The six geometry elements are
        // required, because element() returns null when a child is absent.
        String sharp = "rect";
        if(el.element("sharp") != null)sharp = el.element("sharp").getText();
        String color = "#000000";
        if(el.element("color") != null)color = el.element("color").getText();
        double x = Double.parseDouble(el.element("x").getText());
        double y = Double.parseDouble(el.element("y").getText());
        double w = Double.parseDouble(el.element("w").getText());
        double h = Double.parseDouble(el.element("h").getText());
        // Boolean.parseBoolean gives true only for "true" in any case; any other text means no
        // centering on that axis.
        boolean mid_x = Boolean.parseBoolean(el.element("mid_x").getText());
        boolean mid_y = Boolean.parseBoolean(el.element("mid_y").getText());
        addSharp(sharp, color, x, y, w, h, mid_x, mid_y);
    }

    public void showImage(Element el){
        // name picks the view class in addImage. radius is optional, defaults to 0, and is read as
        // an integer.
        String type = el.element("name").getText();
        String url = el.element("url").getText();
        double x = Double.parseDouble(el.element("x").getText());
        double y = Double.parseDouble(el.element("y").getText());
        double w = Double.parseDouble(el.element("w").getText());
        double h = Double.parseDouble(el.element("h").getText());
        boolean mid_x = Boolean.parseBoolean(el.element("mid_x").getText());
        boolean mid_y = Boolean.parseBoolean(el.element("mid_y").getText());
        int pos = 0;
        if(el.element("radius") != null) pos = Integer.parseInt(el.element("radius").getText());
        addImage(type, url, x, y, w, h, mid_x, mid_y, pos);
    }

    public void showText(Element el){
        // Text elements have no w or h: the view sizes itself to its text, and addText centers it
        // only after that size is measured.
        String text = el.element("text").getText();
        String color = el.element("color").getText();
        String size = el.element("size").getText();
        double x = Double.parseDouble(el.element("x").getText());
        double y = Double.parseDouble(el.element("y").getText());
        boolean mid_x = Boolean.parseBoolean(el.element("mid_x").getText());
        boolean mid_y = Boolean.parseBoolean(el.element("mid_y").getText());
        addText(text, size, color, x, y, mid_x, mid_y);
    }

    /**
     * 构造方法之后的初始化
     */
    public void init(Context context) {
        this.context = context;
        //把这个layout里面的所有的控件和这个类关联上
        LayoutInflater.from(context).inflate(R.layout.banner, this, true);

		root = (RelativeLayout) findViewById(R.id.root);
	
		c_pic = (ImageView) findViewById(R.id.c_pic);
	
		jsons = null;
        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        float density  = dm.density;
        screenWidth = dm.widthPixels;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) root.getLayoutParams();
        layoutParams.width = Width = screenWidth;
        // Before any attr element the banner is screen-wide and 0.36 of that width tall; for
        // example, 1080 px wide gives 388 (388.8 truncated).
        layoutParams.height = Height = (int)(screenWidth * 0.36);
    }

    public void addText(String text, String size, String color, double x, double y, boolean mid_x, boolean mid_y){
        TextView c_text = new TextView(context);
        c_text.setText(text);
        // The size is parsed as an integer and applied in scaled pixels, the TextView default
        // unit; Color.parseColor throws on a color string it can't read.
        c_text.setTextSize(Integer.parseInt(size));
        c_text.setTextColor(Color.parseColor(color));
        // The view is added before getLayoutParams because a new TextView has no params until root
        // gives it RelativeLayout defaults, which makes the cast valid.
        root.addView(c_text);
        RelativeLayout.LayoutParams layoutParams = (LayoutParams) c_text.getLayoutParams();
        layoutParams.leftMargin = (int) (Width * x);
        layoutParams.topMargin = (int) (Height * y);
        c_text.setLayoutParams(layoutParams);

        // The listener waits for the first layout, when getWidth and getHeight are real. It
        // removes itself before moving the view, so the relayout it causes doesn't run it again.
        // Example: Width 1080, x 0.5, mid_x true, text 200 px wide gives leftMargin 540 - 100 =
        // 440.
        c_text.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int w = c_text.getWidth();//获取到控件的宽
                int h = c_text.getHeight();//获取到空间的高
                int m_x = 0;
                int m_y = 0;
                if(mid_x)m_x = w / 2;
                if(mid_y)m_y = h / 2;
                c_text.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                RelativeLayout.LayoutParams layoutParams = (LayoutParams) c_text.getLayoutParams();
                layoutParams.leftMargin = (int)(Width * x) - m_x;
                layoutParams.topMargin = (int)(Height * y) - m_y;
                c_text.setLayoutParams(layoutParams);
            }
        });
    }

    /**
     * type must be ImageView, BannerImageView or RoundImageView. pos is forwarded only to
     * BannerImageView, as its corner radius in dp.
     */
    public void addImage(String type, String url, double x, double y, double w, double h, boolean mid_x, boolean mid_y, int pos){
        ImageView c_pic2 = null;
        if(type.equals("ImageView")){
            c_pic2 = new ImageView(context);
        }
        if(type.equals("BannerImageView")){
            BannerImageView iv = new BannerImageView(context, pos);
            c_pic2 = iv;
        }
        if(type.equals("RoundImageView")){
            RoundImageView iv = new RoundImageView(context);
            c_pic2 = iv;
        }
        root.addView(c_pic2);
        
        // Glide is given the application context, so the request isn't bound to an activity's
        // lifecycle.
        Glide.with(context.getApplicationContext()).load(url).dontAnimate().into(c_pic2);

        RelativeLayout.LayoutParams layoutParams = (LayoutParams) c_pic2.getLayoutParams();
        int w1 = (int)(Width * w);
        // Height also scales with Width, so the box keeps its aspect ratio. Example: Width 1080, w
        // 0.2 and h 0.1 give 216 x 108; with mid_x and mid_y the view shifts left 108 and up 54 so
        // its center sits on the point.
        int h1 = (int)(Width * h);
        int m_x = 0;
        int m_y = 0;
        if(mid_x)m_x = w1 / 2;
        if(mid_y)m_y = h1 / 2;
        layoutParams.leftMargin = (int)(Width * x) - m_x;
        layoutParams.topMargin = (int)(Height * y) - m_y;
        layoutParams.width = w1;
        layoutParams.height = h1;
        // FIT_XY stretches the loaded image to fill exactly the computed box.
        c_pic2.setScaleType(ImageView.ScaleType.FIT_XY);
    }

    public void addSharp(String sharp, String color, double x, double y, double w, double h, boolean mid_x, boolean mid_y){
        ImageView c_pic2 = new ImageView(context);
        root.addView(c_pic2);

        if(sharp.equals("rect")){
            c_pic2.setImageResource(R.drawable.banner_rect);
        }
        if(sharp.equals("oval")){
            c_pic2.setImageResource(R.drawable.banner_oval);
        }

        // Only rect and oval set a drawable. Any other value leaves it null and mutate throws.
        GradientDrawable shape = (GradientDrawable)c_pic2.getDrawable().mutate();
        // The mutate() above gives this view its own drawable state, so setColor recolors only
        // this shape and not other users of the same resource.
        int sharpColor = Color.parseColor(color);
        shape.setColor(sharpColor);

        LayoutParams layoutParams = (LayoutParams)c_pic2.getLayoutParams();
        // Sizing and centering follow the same rule as addImage: both sides scale with Width.
        int w1 = (int)(Width * w);
        int h1 = (int)(Width * h);
        int m_x = 0;
        int m_y = 0;
        if(mid_x)m_x = w1 / 2;
        if(mid_y)m_y = h1 / 2;
        layoutParams.leftMargin = (int)(Width * x) - m_x;
        layoutParams.topMargin = (int)(Height * y) - m_y;
        layoutParams.width = w1;
        layoutParams.height = h1;
        c_pic2.setScaleType(ImageView.ScaleType.FIT_XY);
    }

    public int dip2px(float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel; 10 dp at density 2.75 gives
        // 27.5 + 0.5, which is 28.
        return (int) (dpValue * scale + 0.5f);
    }

}
