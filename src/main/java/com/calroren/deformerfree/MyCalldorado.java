/*
 * init and the settings-activity hook do nothing and can always returns false; requestPermissions
 * forwards to RequestPermissions. hasTelephony reports whether the device declares the
 * android.hardware.telephony feature.
 */
package com.calroren.deformerfree;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.view.View;

import java.lang.reflect.Method;


public class MyCalldorado {
    public void init(final Activity activity, final View parentLayout) {

    }

    public boolean can(Activity activity) {
        return false;
    }


    private void requestPermissions(Activity activity, View parentLayout)
    {
        RequestPermissions.requestCalldoradoPermission(activity, parentLayout);
    }

    public static boolean hasTelephony(Activity activity)
    {
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);

        if (tm == null) return false;

        PackageManager pm = activity.getPackageManager();

        if (pm == null) return false;

        boolean has = false;

        try {
            Class[] types = {String.class};
            // hasSystemFeature is called through reflection; a missing TelephonyManager or
            // PackageManager, any thrown exception or a non-Boolean result all leave the answer
            // false.
            Method method = pm.getClass().getMethod("hasSystemFeature", types);

            Object res = method.invoke(pm, "android.hardware.telephony");

            if (res instanceof Boolean)
                has = (boolean) res;

        }
        catch (Exception e) {

        }

        return  has;
    }

    public static void createCalldoradoSettingsActivity(Activity activity) {

    }


}
