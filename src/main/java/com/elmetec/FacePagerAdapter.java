/*
 * Feeds a three-page ViewPager of face grids, each page backed by one of f1, f2 or f3. Tapping a
 * face inserts "[name]" at the cursor of the attached EditText and covers that text with an
 * ImageSpan, so the field shows the picture while its text keeps the bracketed name. "d_delete"
 * deletes backwards and "d_empty" does nothing. Clicks look up names through the page field, which
 * only setPage changes, so the owner must keep it in step with the visible page and must call
 * setEditText before any click.
 */
package com.elmetec;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Spannable;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jalvinor.qingsu.R;

//ViewPager的PagerAdapter
public class FacePagerAdapter extends PagerAdapter {
	public Context context;
	public LayoutInflater inflater;
    /**
     * The adapter never updates this itself; each click indexes the array it selects, not the
     * array shown in the tapped grid.
     */
    int page = 0;
    public EditText edittext;
    
     
    String [] faces;
	/**
	 * Each array holds 21 names to match FaceAdapter's count, with "d_delete" last; f3 is padded
	 * with "d_empty".
	 */
	String [] f1 =  new String[]{"d_hehe","d_jiyan","d_huaxin","d_keai","d_ku","d_lei","d_haixiu",
			"d_weiqu","d_kelian","d_touxiao","d_nu","d_haha","d_xixi","d_chijing","d_qinqin",
			"d_shiai","d_yinxian","d_guzhang","d_beishang","d_yiwen","d_delete"};
	String [] f2 =  new String[]{"d_xu","d_han","d_kun","d_dahaqi","d_shuijiao","d_sikao","d_chanzui",
			"d_ding","d_heixian","d_landelini","d_numa","d_shayan","d_shiwang","d_bishi","d_tu","d_wabishi",
			"d_yun","d_zhuakuang","d_bizui","d_baibai","d_delete"};
	String [] f3 =  new String[]{"d_shuai","d_zhutou","d_aini","d_buyao","d_ok","d_good","d_ruo","d_lai","d_woshou",
			"d_ye","d_baoquan","d_xinsui","d_xin","d_empty","d_empty","d_empty","d_empty","d_empty",
			"d_empty","d_empty","d_delete"};
     
    public FacePagerAdapter(Context context){
        inflater=LayoutInflater.from(context); 
        this.context = context;
        faces = f1;
    }
    
    public void setPage(int page) {
		this.page = page;
	}
    
    public void setEditText(EditText edittext) {
		this.edittext = edittext;
	}
 
    /**
     * Rounds to the nearest pixel: 28dp at density 1.5 gives 42 + 0.5, which truncates to 42.
     */
    public  int dip2px( float dpValue) {
    	       final float scale = context.getResources().getDisplayMetrics().density;
    	       return (int) (dpValue * scale + 0.5f);
    }
    
    public void log(String t){
    	Log.i("log", t);
    }
    
    /**
     * If the character before the cursor is "]", the whole token back to the last "[" is removed;
     * otherwise only one character is. For "hi[d_ok]" with the cursor at 8, "[" is at 2, so 2..8
     * is deleted and "hi" remains.
     */
    public void EditDelete(){
    	int s = edittext.getSelectionStart();
    	if (s==0) {
			return;
		}
    	String h = edittext.getText().toString().substring(0,s);
    	
    	String e = h.substring(h.length() - 1 ,h.length());
    	 
    	Editable ex = edittext.getText();
    	
    	if (!e.equals("]")) {
    		ex.delete(s-1,s);
			return;
		}
    	
    	int index = h.lastIndexOf("[");
    	// A "]" with no earlier "[" deletes nothing.
    	if (index ==-1) {
			return;
		}
    	ex.delete(index, s);
    }
    
    
    
    private class ItemClickListener implements AdapterView.OnItemClickListener{
 
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Log.i("click", "click"+position+"page:"+page);
			// A page outside 0..2 keeps whichever array the previous click used.
			switch (page) {
			case 0:
				faces = f1;
				break;
            case 1:
				faces = f2;
				break;
            case 2:
            	faces = f3;
				break;
			}
			
			final String f = faces[position];
			if (f.equals("d_empty")) {
				return ;
			}
			
			if (f.equals("d_delete")) {
				EditDelete();
				return;
			}
			
			String packname = context.getApplicationInfo().packageName;
			int id1 = context.getResources().getIdentifier(f, "drawable", packname);
			
			int index = edittext.getSelectionStart();
			
			// Insert at the selection start, which is the cursor when no range is selected.
			Editable edit = edittext.getText().insert(index, "["+f+"]");
			
			Drawable drawable= context.getResources().getDrawable(id1);//通过id获取图片  
		    drawable.setBounds(0,0,dip2px(28),dip2px(28));//第一个0是距左边距离，第二个0是距上边距离，dip2px(28)分别是长宽  
		    ImageSpan span = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);  
		    
		    //把表情添加到光标所在位置  
		    edit.setSpan(span, index, index+("["+f+"]").length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
		    // setText moves the cursor, so it is placed again afterwards.
		    edittext.setText(edit);  
		    
		    
		    // For cursor 2 and "d_ok", the token "[d_ok]" is 6 characters long, so the cursor goes
		    // to 8.
		    int idex = index+("["+f+"]").length();
		    
		    //把光标移到表情之后  
		    edittext.setSelection(idex);
		    
		    
		}
    	
    }
    
    
	@Override
	public int getCount() {
		return 3;
	}
	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == (View) arg1;
	}
 
	@Override
	public Object instantiateItem(View container, int position) {
		// Each page gets its own grid, FaceAdapter and click listener, and is added to the pager
		// as it is created.
		View convertView=inflater.inflate(R.layout.letter_pager,null); 
        GridView  gridView=(GridView)convertView.findViewById(R.id.gridview); 
         
        FaceAdapter adapter=new FaceAdapter(context); 
         
        if (position==0) {
        	adapter.setFaces(f1);
		}
        
        if (position==1) {
        	adapter.setFaces(f2);
		}
        
        if (position==2) {
        	adapter.setFaces(f3);
		}
        
        gridView.setAdapter(adapter); 
        
        gridView.setOnItemClickListener(new ItemClickListener());
        
        ((ViewPager) container).addView(convertView);
		return convertView;
	}
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}
	@Override
	public void finishUpdate(View arg0) {
	}
	@Override
	public void restoreState(Parcelable arg0, ClassLoader arg1) {
	}
	@Override
	public Parcelable saveState() {
		// Nothing is saved, so pages are always rebuilt from the three arrays.
		return null;
	}
	@Override
	public void startUpdate(View arg0) {
	}



}
