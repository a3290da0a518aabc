// A plain stand-in of the caller-ID SDK's MoPub adapter for AdViewNew (see NetworkAdapter).
package com.calldorado.android.ad.adaptor;

import com.calldorado.android.ad.AdViewNew;

public class MopubAdapter extends NetworkAdapter
{
	public MopubAdapter(AdViewNew avn)
	{
		super(avn, "MoPub");
	}
}
