// Plain stand-in for com.yandex.mobile.ads.common.AdRequestError (Yandex ads SDK, not served here).
package com.yandex.mobile.ads.common;

public class AdRequestError
{
	private final String description;

	public AdRequestError(String description)
	{
		this.description = description;
	}

	public String getDescription()
	{
		return description;
	}
}
