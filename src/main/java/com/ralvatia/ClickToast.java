/*
 * Shows a toast whose view is a clickable TextView. Before show(), it reaches into the Toast's
 * private mTN and mParams fields by reflection to make the window full width and reset its flags.
 */
package com.ralvatia;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;

public class ClickToast {

    public static void showToast(Context context, int duration) {
        TextView tv = new TextView(context);
        tv.setClickable(true);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("------------", "--------------");
            }
        });
        tv.setText("fffffffffffffffffffffffffffffffffffff");
        // The empty text is never seen; the toast only supplies the window, and setView replaces
        // its content with tv.
        final Toast toast = Toast.makeText(context.getApplicationContext(), "", duration);
        toast.setView(tv);
        try {
            Object mTN;
            mTN = getField(toast, "mTN");
            if (mTN != null) {
                Object mParams = getField(mTN, "mParams");
                if (mParams != null && mParams instanceof WindowManager.LayoutParams) {
                    WindowManager.LayoutParams params = (WindowManager.LayoutParams) mParams;
                    // Assigning instead of OR-ing drops whatever flags the platform had set,
                    // leaving only these two.
                    params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    params.width = WindowManager.LayoutParams.MATCH_PARENT;
                    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        toast.show();
    }

    private static Object getField(Object object, String fieldName) throws NoSuchFieldException, IllegalAccessException {
        // getDeclaredField looks only at the object's own runtime class, not its superclasses;
        // setAccessible allows a private field to be read.
        Field declaredField = object.getClass().getDeclaredField(fieldName);
        if (declaredField != null) {
            declaredField.setAccessible(true);
            return declaredField.get(object);
        }
        return null;
    }
}
