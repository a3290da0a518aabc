// Plain stand-in for com.yandex.mobile.ads.banner.AdSize (Yandex ads SDK, not served here).
package com.yandex.mobile.ads.banner;

public class AdSize
{
	private final int width;

	private AdSize(int width)
	{
		this.width = width;
	}

	public static AdSize stickySize(int width)
	{
		return new AdSize(width);
	}

	public int getWidth()
	{
		return width;
	}
}
