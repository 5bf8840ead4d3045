package tools;

import android.content.Context;

/**
 * The device and app identity that login and registration requests carry, the same values
 * msg/reply.jsp, act/add.jsp and regist/give.jsp send.
 */
public class Config {

    private static Config instance;
    Context context;
    User user;

    public Config(Context context){
        this.context = context.getApplicationContext();
        user = new User(this.context);
    }

    public static Config getInstance(Context context){
        if (instance == null) {
            synchronized (Config.class) {
                instance = new Config(context);
            }
        }
        return instance;
    }

    /**
     * A "&k=v..." fragment to append to a URL that already has its "?".
     */
    public String getParams(){
        return "&aid=" + user.getAid()
                + "&oaid=" + user.getCookie2("oaid")
                + "&fid=" + user.getFID()
                + "&appid=" + context.getPackageName();
    }
}
