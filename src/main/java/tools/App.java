package tools;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;

/**
 * The application object, which also keeps the list of open activities so that a screen can close
 * others by class name or all of them.
 */
public class App extends Application {

    private static App instance;
    ArrayList<Activity> activities = new ArrayList<>();

    public static App getInstance(){
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public void addActivity(Activity activity){
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public void removeActivity(Activity activity){
        activities.remove(activity);
    }

    /**
     * Finishes every listed activity of that class; className is the full name, e.g.
     * "com.jalvinor.qingsu.PayActivity".
     */
    public void closeActvity(String className){
        for (Activity activity : new ArrayList<>(activities)) {
            if (activity.getClass().getName().equals(className)) {
                activities.remove(activity);
                activity.finish();
            }
        }
    }

    public void closeAllActivity(){
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        activities.clear();
    }
}
