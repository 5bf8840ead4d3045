package tools;

import android.content.Context;

import com.jalvinor.qingsu.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Saves one profile or settings field with file/update.one.jsp. Callers change their screen at
 * once, so only a failure is shown: the server's text, or the network error.
 */
public class FileUpdateOne {

    Context context;
    User user;
    String sid;

    public FileUpdateOne(Context context, String sid){
        this.context = context;
        this.sid = sid;
        user = new User(context);
    }

    public void Do(final String colum, final String content){
        final String url = context.getString(R.string.server) + "file/update.one.jsp";
        new Thread() {
            public void run() {
                Map<String, String> data = new HashMap<>();
                data.put("sid", sid);
                data.put("colum", colum);
                data.put("content", content);
                String response = myURL.post(url, data);
                MyLog.show("update.one:" + colum + "=" + content + " " + response);
                if (response.equals("error")) {
                    user.NetError();
                } else if (!response.equals("ok")) {
                    Alert.show(context, response);
                }
            }
        }.start();
    }
}
