package com.set;

import android.content.Context;
import android.os.Build;

import com.jalvinor.qingsu.R;

import tools.User;

/**
 * The address of the phone settings a counsellor needs so calls still arrive (set/phone.jsp).
 * Callers add "&act=": check (MainPage), apply (the application), list and done (SetActivity).
 * Brand, rom and version tell the server which settings this phone has.
 */
public class SetURL {

    Context context;
    User user;

    public SetURL(Context context) {
        this.context = context;
        user = new User(context);
    }

    public String getURL() {
        return context.getString(R.string.server) + "set/phone.jsp?uid=" + user.getUID2()
                + "&brand=" + Build.BRAND.toLowerCase() + "&rom=" + new Rom().rom
                + "&version=" + Build.VERSION.RELEASE;
    }
}
