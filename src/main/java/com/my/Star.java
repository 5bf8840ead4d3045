/*
 * A five-star rating bar whose star views come from the star layout and are drawn with eleven
 * drawables, star_0 through star_10. setScore turns a score string into full stars, then one
 * partial star chosen by the digits after the point, then empty stars. setChecked shows every star
 * full or every star empty. Both methods need a Star made with the attribute-set constructor,
 * because it is the only one that builds the stars array.
 */
package com.my;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalvinor.qingsu.R;

public class Star extends LinearLayout {
    public Context context;
    ImageView star1;
    ImageView star2;
    ImageView star3;
    ImageView star4;
    ImageView star5;
    ImageView[] stars;
    int[] ds;

    public Star(Context context) {
        super(context);
        this.context=context;
    }

    public Star(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        // Looked up before attaching, and their ids dropped after: a Star may itself carry the id
        // star1..star5 (comment_add), and the screen's own lookups must find the Stars.
        android.view.View layout = LayoutInflater.from(context).inflate(R.layout.star, this, false);
        star1 = (ImageView) layout.findViewById(R.id.star1);
        star2 = (ImageView) layout.findViewById(R.id.star2);
        star3 = (ImageView) layout.findViewById(R.id.star3);
        star4 = (ImageView) layout.findViewById(R.id.star4);
        star5 = (ImageView) layout.findViewById(R.id.star5);
        stars = new ImageView[]{star1,star2,star3,star4,star5};
        for (ImageView s : stars) s.setId(NO_ID);
        addView(layout);
        // Indexed by the fractional part of a score: ds[b] is the partial star for fraction b,
        // where ds[0] is empty and ds[10] is full.
        ds = new int[]{R.drawable.star_0,R.drawable.star_1,R.drawable.star_2,R.drawable.star_3,R.drawable.star_4,R.drawable.star_5,R.drawable.star_6,R.drawable.star_7,R.drawable.star_8,R.drawable.star_9,R.drawable.star_10};
    }

    /**
     * Example: "3.5" gives a=3 and b=5, so stars 0 to 2 get star_10, star 3 gets ds[5] and star 4
     * gets star_0. The text after the point is parsed as a whole integer, so "3.25" gives b=25,
     * which is clamped to 10 and shows a full fourth star. Non-numeric parts make Integer.parseInt
     * throw NumberFormatException.
     */
    public void setScore(String str_score) {
        // A whole score such as "2" becomes "2.0", so that arr[1] exists after the split.
        if(str_score.indexOf(".")==-1) {
            str_score = str_score+".0";
        }
        String[] arr = str_score.split("\\.");
        int a = Integer.parseInt(arr[0]);
        int b = Integer.parseInt(arr[1]);
        if(a>=5) a=5;
        if(b>=10) b=10;
        for(int i=0;i<a;i++){
            stars[i].setImageResource(R.drawable.star_10);
        }
        // Needed because a score of 5 or more fills every star, and stars[5] would be out of
        // range.
        if(a<5){
            stars[a].setImageResource(ds[b]);
            for(int i=a+1;i<stars.length;i++){
                stars[i].setImageResource(R.drawable.star_0);
            }
        }
    }

    /**
     * Shows every star of this view full or empty.
     */
    public void setChecked(boolean checked) {
        for(int i=0;i<stars.length;i++){
            stars[i].setImageResource(checked?R.drawable.star_10:R.drawable.star_0);
        }
    }
}
