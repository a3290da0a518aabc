// A plain stand-in of Flurry's SDK: the kind of an ad error.
package com.flurry.android.ads;

public enum FlurryAdErrorType
{
	FETCH
}
