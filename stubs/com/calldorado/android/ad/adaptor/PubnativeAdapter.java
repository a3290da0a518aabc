// A plain stand-in of the caller-ID SDK's Pubnative adapter for AdViewNew (see NetworkAdapter).
package com.calldorado.android.ad.adaptor;

import com.calldorado.android.ad.AdViewNew;

public class PubnativeAdapter extends NetworkAdapter
{
	public PubnativeAdapter(AdViewNew avn)
	{
		super(avn, "Pubnative");
	}
}
