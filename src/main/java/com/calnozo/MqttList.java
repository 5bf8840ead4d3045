/*
 * Remembers recent MQTT messages so repeats can be spotted: add records a topic plus a content key
 * in a short list, and exist checks for the same pair. The key ignores JSON field order, so the
 * same fields sent in any order match.
 */
package com.calnozo;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import tools.MD5;
import tools.MyLog;

public class MqttList {
    public static MqttList instance;
    ArrayList<String> list=new ArrayList<String>();
    Context context;

    public MqttList(Context c){
        context=c;
    }


    /**
     * 单例
     */
    public static MqttList getInstance(Context c){
        if(instance==null){
            synchronized (MqttList.class){
                // The first Context passed in is kept for all later callers.
                instance= new MqttList(c);
            }
        }
        return instance;
    }

    public void add(String topic,String data){
        String key=getKey(data);
        list.add(topic+"-"+key);
        // Trimming after the add keeps at most nine entries: adding a tenth makes the size 10, so
        // the oldest entry at index 0 is dropped.
        if(list.size()>=10){
            list.remove(0);
        }
        show();
    }

    public boolean exist(String topic,String data){
        String key=getKey(data);
        return list.contains(topic+"-"+key);
    }


    public void show(){
        MyLog.show("mqtt-list:"+list.toString());
    }

    public String getKey(String data){
        TreeMap<String,String> sort=new TreeMap<String,String>();
        try {
            JSONObject json = new JSONObject(data);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()){
                String foo = keys.next();
                sort.put(foo,json.getString(foo));
            }
            // For example, {"b":"x","a":"y"} and {"a":"y","b":"x"} both become "{a=y, b=x}". Text
            // that is not a JSON object skips this step and is passed to MD5.Encode unchanged.
            data=sort.toString();
        } catch (JSONException e) {

        }
        return MD5.Encode(data);
    }

}
