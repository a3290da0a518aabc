// A plain stand-in of Facebook Audience Network's SDK: an ad.
package com.facebook.ads;

public interface Ad
{
}
