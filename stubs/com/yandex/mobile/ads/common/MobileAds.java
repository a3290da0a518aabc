// Plain stand-in for com.yandex.mobile.ads.common.MobileAds (Yandex ads SDK, not served here):
// initialize answers on the main thread after the call returns.
package com.yandex.mobile.ads.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MobileAds
{
	public static void initialize(Context context, final InitializationListener listener)
	{
		new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationCompleted());
	}
}
