// A plain stand-in of the caller-ID SDK's ad click interface.
package com.calldorado.android.ad.interfaces;

public interface OnClickInterface
{
	void onAdClicked();
}
