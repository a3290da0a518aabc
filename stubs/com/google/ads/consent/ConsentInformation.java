// Plain stand-in for com.google.ads.consent.ConsentInformation (Google consent SDK, not served here).
// No consent server is asked: an update answers UNKNOWN on the main thread after the call returns,
// and the request counts as from the EEA when the default locale's country is in it or empty.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ConsentInformation
{
	private static final List<String> EEA = Arrays.asList("AT", "BE", "BG", "CY", "CZ", "DE", "DK", "EE", "ES",
			"FI", "FR", "GR", "HR", "HU", "IE", "IS", "IT", "LI", "LT", "LU", "LV", "MT", "NL", "NO", "PL", "PT",
			"RO", "SE", "SI", "SK");

	public static ConsentInformation getInstance(Context context)
	{
		return new ConsentInformation();
	}

	public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener)
	{
		new Handler(Looper.getMainLooper()).post(() -> listener.onConsentInfoUpdated(ConsentStatus.UNKNOWN));
	}

	public boolean isRequestLocationInEeaOrUnknown()
	{
		String country = Locale.getDefault().getCountry();
		return country.isEmpty() || EEA.contains(country);
	}
}
