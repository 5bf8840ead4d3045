/*
 * Builds numeric message ids from the seconds elapsed since January 1 of the current year plus a
 * per-instance call counter.
 */
package com.ralvatia;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import tools.MyLog;

public class MsgTools {
    Context context;
    public static MsgTools instance;
    int n ;
    //单例模式
    public static MsgTools getInstance(Context context){
        if (instance == null){
            synchronized (MsgTools.class){
                instance = new MsgTools(context);
            }
        }
        return instance;
    }

    public MsgTools(Context context){
        this.context = context;
        n = 0;
    }

    public String getMsgID(){
        n = n + 1;

        //当年1月1日
        String start = Calendar.getInstance().get(Calendar.YEAR)
                +"-01-01";

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date start2 = null;

        try {
            start2 = sdf.parse(start);
        }catch (ParseException e){

        }
        long p = start2.getTime();



        //生成msg-id
        String id = "" + (System.currentTimeMillis()/1000 - p/1000 + n);
        MyLog.show("msg-id:" + id +"-n=" + n);
        return id;
    }





}
