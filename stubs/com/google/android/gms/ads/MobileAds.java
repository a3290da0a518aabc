// Plain stand-in for com.google.android.gms.ads.MobileAds (Google Mobile Ads SDK, not served here):
// initialize answers on the main thread after the call returns.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds
{
	private static final RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

	public static void initialize(Context context, final OnInitializationCompleteListener listener)
	{
		new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(new InitializationStatus() {}));
	}

	public static RequestConfiguration getRequestConfiguration()
	{
		return requestConfiguration;
	}
}
