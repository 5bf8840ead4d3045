/*
 * Builds a flow of TopicView chips from a comma-separated string, one chip per entry. Each chip
 * shares this list's TagListener and starts checked when its entry appears in mytopic. Call
 * setMyTopic and setListener before setData, because both values are read only while the chips are
 * being created.
 */
package com.my;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.jalvinor.qingsu.R;
import com.jalvinor.qingsu.TopicActivity;

public class TopicViewList extends LinearLayout {
    public Context context;
    View view;
    String data;
    FlowLayout flow;
    public String mytopic="";
    public TopicViewList(Context context) {
        super(context);
        this.context = context;
        view = LayoutInflater.from(context).inflate(R.layout.topic_view_list, this);
        flow = (FlowLayout) findViewById(R.id.flow);
    }
    public void setMyTopic(String mytopic) {
        this.mytopic=mytopic;
    }
    /**
     * Appends without clearing, so a second call adds the entries again. String.split drops
     * trailing empty strings, so "a,b," gives two chips.
     */
    public void setData(String a) {
        String[] arr = a.split(",");
        for (int i = 0; i < arr.length; i++) {
            String text = arr[i];
            TopicView tag = new TopicView(context, "public", text);
            tag.setListener(listener);
            tag.setParent(flow);
            flow.addView(tag);
            // This matches whole comma-separated entries. With mytopic "music,art", "art" is checked,
            // but "mu" is not.
            if(!text.isEmpty() && ("," + mytopic + ",").indexOf("," + text + ",")!=-1) {
                tag.setChecked(true);
            }else {
                tag.setChecked(false);
            }
        }
    }

    TopicActivity.TagListener listener;

    public void  setListener(TopicActivity.TagListener l) {
        listener=l;
    }
}
