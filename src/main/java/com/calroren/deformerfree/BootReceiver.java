/*
 * On any received broadcast, passes the context to AdsManager's boot handling when the API level,
 * parsed from the SDK string, is above 3.
 */
package com.calroren.deformerfree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class BootReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        int version = Integer.parseInt(Build.VERSION.SDK);
        if (version > 3)
        	AdsManager.processBootReceiver(context);
    }

}
