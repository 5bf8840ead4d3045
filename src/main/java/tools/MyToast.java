/*
 * Shows toasts from any thread by posting work to a Handler bound to the main Looper. show and
 * showOK inflate their own layouts and share the static toast field, cancelling the previous one
 * so a new message replaces it instead of queuing behind it. show2 shows a plain system toast that
 * is not stored and so is never cancelled here.
 */
package tools;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvinor.qingsu.R;

public class MyToast {

    /**
     * Holds the toast most recently shown by show or showOK, so the next call can cancel it.
     */
    static Toast toast;
    static Handler handler=new Handler(Looper.getMainLooper());

    public static void show2(final Context context, final String text){
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A local variable that shadows the static field, so this toast is left out of
                // cancellation.
                final Toast toast = Toast.makeText(context,text,Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }
        });
    }

    /**
     * Shared by show and showOK and reassigned on every call.
     */
    private static TextView c_text;

    public static void show(final Context context, final String text){
        handler.post(new Runnable() {
            @Override
            public void run() {
                View w=LayoutInflater.from(context).inflate(R.layout.toast,null);
                c_text=w.findViewById(R.id.c_text);
                c_text.setText(text);
                // Cancels the previous custom toast before the new one is shown.
                if (toast!=null){
                    toast.cancel();
                    toast=null;
                }
                c_text.setClickable(true);
                c_text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Alert.show(context,"123");
                    }
                });
                toast = new Toast(context);
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(w);
                toast.show();
            }
        });
    }



    public static void showOK(final Context context, final String text){
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Same as show except for the inflated layout, R.layout.pop.
                View w= LayoutInflater.from(context).inflate(R.layout.pop,null);
                c_text=w.findViewById(R.id.c_text);
                c_text.setText(text);
                if (toast!=null){
                    toast.cancel();
                    toast=null;
                }
                c_text.setClickable(true);
                c_text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Alert.show(context,"123");
                    }
                });
                toast = new Toast(context);
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(w);
                toast.show();
            }
        });
    }

    public static void close(){
    }

}
