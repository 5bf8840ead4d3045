/*
 * checkPermissions starts PhotoPermission's check. Once Permit fires, PhotosActivity starts for a
 * result with act upload and type msg, under request code 102.
 */
package com.ralvatia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bramerel.PhotoPermission;
import com.jalvinor.qingsu.PhotosActivity;

public class PicUtils {
    Activity activity;
    Context context;
    PhotoPermission photoPermission;

    public PicUtils(Context cxt){
        context = cxt;
        // The context has to be an Activity, since it is cast here for startActivityForResult.
        activity = (Activity) context;
        photoPermission = new PhotoPermission(context);
        photoPermission.setPermitListener(new PhotoPermission.PermitListener() {
            @Override
            public void Permit() {
                Intent intent = new Intent(context, PhotosActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("act","upload");
                bundle.putString("type","msg");
                intent.putExtras(bundle);
                activity.startActivityForResult(intent,102);
            }
        });
    }

    public void checkPermissions(){
        photoPermission.checkPermissions();
    }

}
