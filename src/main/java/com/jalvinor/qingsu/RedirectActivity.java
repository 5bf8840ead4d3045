package com.jalvinor.qingsu;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import tools.User;

public class RedirectActivity extends AppCompatActivity {
    Context context;
    User user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        user = new User(this);
        Intent intent = getIntent();
        Uri data = intent.getData();
        // Without a Uri nothing is launched and the activity is not finished.
        if (data != null) {
            String path = data.getHost();
            String query = data.getQuery();
            if (query == null)
                Redirect(path);
            else
                Redirect(path, query);
        }
    }

    public void Redirect(String page, String p) {
        finish();
        Class c = null;
        try {
            c = Class.forName(page);
        } catch (ClassNotFoundException e) {
            return;
        }
        Intent intent = new Intent(this, c);
        Bundle bundle = new Bundle();//该类用作携带数据
        // Each pair splits on its first "=" only, so "url=a=b&x" gives url "a=b" and x "". A
        // repeated key keeps its last value.
        String[] params = p.split("&");
        // 将查询参数逐个放入bundle
        for (int i = 0; i < params.length; i++) {
            String param = params[i];
            String[] keyStr = param.split("=", 2);
            bundle.putString(keyStr[0], keyStr.length > 1 ? keyStr[1] : "");
        }
        // Any target whose name contains MainPage also gets the main_talk view id under "id".
        if (page.indexOf("MainPage") != -1) {
            bundle.putInt("id", R.id.main_talk);
        }
        intent.putExtras(bundle);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
    }

    public void Redirect(String page) {
        finish();
        Class c = null;
        try {
            c = Class.forName(page);
        } catch (ClassNotFoundException e) {
            return;
        }
        Intent intent = new Intent(this, c);
        startActivity(intent);//执行intent
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
    }
}
