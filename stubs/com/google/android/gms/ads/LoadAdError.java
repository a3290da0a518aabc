// Plain stand-in for com.google.android.gms.ads.LoadAdError (Google Mobile Ads SDK, not served here).
package com.google.android.gms.ads;

public class LoadAdError
{
	private final int code;

	// 1: invalid request (no ad unit id), 2: network error, as the SDK numbers them.
	public LoadAdError(int code)
	{
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}
}
