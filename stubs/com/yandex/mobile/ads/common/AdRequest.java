// Plain stand-in for com.yandex.mobile.ads.common.AdRequest (Yandex ads SDK, not served here).
package com.yandex.mobile.ads.common;

public class AdRequest
{
	public static class Builder
	{
		public AdRequest build()
		{
			return new AdRequest();
		}
	}
}
