/*
 * Writes to the "yunqingsu" SharedPreferences through a first-in, first-out queue, so each task
 * commits and notifies its listener before the next one starts. add appends a Data task and calls
 * start if no chain is running. start hands the head task to Put, whose worker thread commits
 * under lock and posts PUT. The Handler's Put2 notifies the listener, removes the head, and calls
 * Put on the next task until the queue is empty and start is reset. array and start are read and
 * changed outside lock by add, start and Put2.
 */
package tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

public class Cookie {

    Context context;
    private static Cookie instance = null;

    /**
     * Pending tasks; the head is the task being written and stays in the list until Put2 removes
     * it.
     */
    ArrayList<Data> array = new ArrayList<>();
    /**
     * True while a chain of writes is running, so add does not start a second one.
     */
    boolean start = false;
    /**
     * Holds the listener of the task in flight; Put overwrites it, and SetListener replaces it
     * too.
     */
    CookieListener listener;

    public void SetListener(CookieListener listener){
        this.listener = listener;
    }

    public Cookie(Context context) {
        this.context = context;
    }

    public static Cookie getInstance(Context context) {
        if (instance == null) {
            synchronized (Cookie.class) {
                instance = new Cookie(context);
            }
        }
        return instance;
    }

    //添加缓存任务
    public void add(String key,String value,CookieListener listener){

        // An empty queue means no chain can be running, so any stale true flag is cleared.
        if(array==null||array.size()==0){
            start  = false;
        }

        Data data = new Data(key,value,listener);
        array.add(data);

        // If a chain is already running, Put2 picks up the new task when the earlier ones finish.
        if(!start){
            start();
        }
    }

    public class Data{
        String key,value;
        CookieListener listener;

        public Data(String key,String value,CookieListener listener){
            this.key = key;
            this.value = value;
            this.listener = listener;
        }
    }

    /**
     * Does not remove the head; removal happens in Put2 only after the commit.
     */
    public void start(){
        start = true;

        if(array==null||array.size()==0){
            start  = false;
            MyLog.show("mqttlog:没有数据");
            return;
        }

        Data data = array.get(0);

        String key = data.key;
        String value = data.value;
        CookieListener listener = data.listener;
        Put(key,value,listener);
    }

    private final Object lock=new Object();

    final static int PUT = 1;

    public void Put(final String key,final String value,final CookieListener listener){
        this.listener = listener;
        new Thread(){
            @Override
            public void run() {
                synchronized (lock){
                    SharedPreferences sp = context.getSharedPreferences("yunqingsu",Context.MODE_PRIVATE);

                    SharedPreferences.Editor editor = sp.edit();
                    // A key without commas is stored as is. A comma list pairs keys with values by
                    // position: key "a,b" with value "1,2" stores a=1 and b=2. The value needs at
                    // least as many parts as the key, and extra parts are ignored; split with -1
                    // keeps trailing empty parts, so "1," gives "1" and "".
                    if(key.indexOf(",")==-1 ){
                        editor.putString(key,value);
                    }
                    if(key.indexOf(",")!=-1){
                        String[] ks = key.split(",");
                        String[] vs = value.split(",", -1);
                        for(int i = 0;i<ks.length;i++){
                            editor.putString(ks[i],vs[i]);
                        }
                    }
                    // commit is synchronous, so the data is written before PUT is posted.
                    editor.commit();

                    handler.sendEmptyMessage(PUT);
                }

            }
        }.start();
    }

    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case PUT:
                    Put2();
                    break;
            }
        }
    };

    /**
     * The order matters: notify the finished task, remove it, then start the next, so the head
     * always matches the listener that was notified.
     */
    public void Put2(){

        if(listener!=null){
            listener.complete();
        }

        if(array!=null&&array.size()>=1){
            array.remove(0);
        }

        if(array==null||array.size()==0){
            start  = false;
            MyLog.show("mqttlog:没有数据");
            return;
        }

        Data data = array.get(0);

        String key = data.key;
        String value = data.value;
        CookieListener listener = data.listener;
        Put(key,value,listener);
    }

    /**
     * Called on the Handler's thread after a task's data is committed.
     */
    public interface CookieListener{
        public void complete();
    }
}
