/*
 * Binds call entries, held as JSON objects with nick and head, into RecyclerView rows, and adds
 * one extra footer row after the last entry. getItemCount reports one more than the array size,
 * and getItemViewType marks that extra position as type -1, which onCreateViewHolder inflates from
 * the footer layout. convert fills the nick and avatar of a regular row, with Glide loading the
 * avatar.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.my.RoundImageView;
import com.syrerix.BaseAdapter;
import com.syrerix.BaseHolder;
import com.syrerix.MyRecyclerView;

import org.json.JSONException;
import org.json.JSONObject;

import tools.User;

public class Calls2Adapter extends BaseAdapter<String>{
    Context context;
    public MyRecyclerView listview;
    User user;
    public String music_url;
    public ClickListener click_listener;
    /**
     * Stores a listener that takes a uid. The Click override in this adapter does not call it.
     */
    public void SetListener(ClickListener click){
        click_listener=click;
    }

    public Calls2Adapter(Context context,MyRecyclerView listview){
        super(context);
        this.context=context;
        user=new User(context);
        this.listview=listview;
    }
    @Override
    public int getItemCount(){
        // The +1 is the footer slot. For an array of 3, the count is 4 and position 3 is the
        // footer.
        return array.size()+1;
    }

    @Override
    public BaseHolder onCreateViewHolder(ViewGroup parent, int type){
        // -1 matches the footer type returned by getItemViewType, and every other type inflates a
        // call row.
        if(type==-1){
            View v=LayoutInflater.from(context).inflate(R.layout.list_foot,parent,false);
            return new BaseHolder(v);
        }else{
            View v=LayoutInflater.from(context).inflate(R.layout.calls_item,parent,false);
            return new BaseHolder(v);
        }
    }

    // the extra last position is the list footer
    @Override
    public int getItemViewType(int position) {
        if(position>=array.size()){
            return -1;
        }else{
            return 1;
        }
    }

    public interface ClickListener {
        void Click(String uid);
    }

    @Override
    public void convert(BaseHolder holder, int position) {
        String nick="";
        String head="";

        // A missing nick leaves both strings empty, because nick is read first.
        try{
            JSONObject map=array.get(position);
            nick=map.getString("nick");
            head=map.getString("head");
        }catch(JSONException e){}

        TextView Nick=(TextView)holder.getView(R.id.nick);
        Nick.setText(nick);
        RoundImageView Head = (RoundImageView)holder.getView(R.id.head);
        // The placeholder fills the image until Glide finishes, so a recycled holder does not keep
        // showing the previous avatar.
        Glide.with(context).load(head)
                .placeholder(R.drawable.empty_circle)
                .into(Head);
    }


    @Override
    public void Click(View v, int position) {
    }

    @Override
    public void LongClick(View v, int position) {
    }

}
