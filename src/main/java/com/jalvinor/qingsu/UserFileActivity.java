/*
 * Loads one user's profile from user/info.jsp and fills a read-only form with it. onCreate takes
 * the uid extra and calls getInfo, which shows the loading indicator and fetches on a background
 * thread. The handler then either calls showInfo on the main thread, or closes the indicator and
 * shows a load-failed toast.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import com.my.Load;
import com.my.MyActivity;

import org.json.JSONException;
import org.json.JSONObject;

import tools.User;
import tools.myURL;

public class UserFileActivity extends MyActivity {
    
    Context context;
    
    String response;
    
    String url="";
    String uid;
    
    User user;
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_file2);
        context=this;
        user=new User(this);
        // Taken only from the request extras; there is no fallback to the signed-in user here.
        uid=user.Request("uid");
        url=getString(R.string.server)+"user/info.jsp?uid="+uid;
        getInfo();
    }

    public void getInfo(){
        
        Load.show(context);
        // The response field is written by this thread and read by showInfo after the message
        // arrives.
        new Thread(){
            public void run(){
                response=myURL.get(url);
                // myURL.get reports failure as the string "error"; any other text is parsed as
                // JSON.
                if(response.equals("error")){
                    handler.sendEmptyMessage(-1);
                }else{
                    handler.sendEmptyMessage(1);
                }
            }
        }.start();
    }
    
    /**
     * Message 1 shows the profile; the -1 sent on an "error" response closes the loading indicator and reports it.
     */
    Handler handler=new Handler(){
        public void handleMessage(Message msg) {
            switch(msg.what){
                case 1:
                    showInfo();
                    break;
                case -1:
                    Load.close();
                    Toast.makeText(context, "加载失败", Toast.LENGTH_SHORT).show();
                    break;

            }
        }  
    };
    
    /**
     * Closes the indicator before parsing, so it goes away even when the JSON is bad.
     */
    public void showInfo(){
        Load.close();
        TextView file_uid=(TextView)findViewById(R.id.file_uid);
        TextView file_nick=(TextView)findViewById(R.id.file_nick);
        TextView file_gender=(TextView)findViewById(R.id.file_gender);
        TextView file_address=(TextView)findViewById(R.id.file_address);
        
        TextView file_age=(TextView)findViewById(R.id.file_age);
        TextView file_birthday=(TextView)findViewById(R.id.file_birthday);
        TextView file_animal=(TextView)findViewById(R.id.file_animal);
        TextView file_star=(TextView)findViewById(R.id.file_star);
        TextView file_job=(TextView)findViewById(R.id.file_job);
        TextView file_height=(TextView)findViewById(R.id.file_height);
        TextView file_degree=(TextView)findViewById(R.id.file_degree);
        TextView file_salary=(TextView)findViewById(R.id.file_salary);
        TextView file_marriage=(TextView)findViewById(R.id.file_marriage);
        TextView file_role=(TextView)findViewById(R.id.file_role);
        // Fields are filled in order. A missing key throws at that field, which leaves the later
        // fields unset and shows the failure toast, while earlier fields keep their values.
        try{
            JSONObject obj=new JSONObject(response);
            // The id shown comes from the extras, not from the response.
            file_uid.setText(uid);
            file_nick.setText(obj.getString("nick"));
            file_gender.setText(obj.getString("gender2"));
            file_address.setText(obj.getString("address"));
            file_age.setText(obj.getString("age"));
            file_birthday.setText(obj.getString("birthday"));
            // Every 属 character is removed from the value before it is shown.
            file_animal.setText(obj.getString("animal").replace("属",""));
            file_star.setText(obj.getString("star"));
            file_job.setText(obj.getString("job"));
            file_height.setText(obj.getString("height"));
            file_degree.setText(obj.getString("degree"));
            file_salary.setText(obj.getString("salary"));
            file_marriage.setText(obj.getString("marriage"));
            file_role.setText(obj.getString("role2"));
        }catch(JSONException e){
            Toast.makeText(context, "加载失败", Toast.LENGTH_SHORT).show();
        }
    }
    
}
