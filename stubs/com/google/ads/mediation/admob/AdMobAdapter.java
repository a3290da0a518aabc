// Plain stand-in for com.google.ads.mediation.admob.AdMobAdapter (Google Mobile Ads SDK, not served
// here): only the key under which an AdRequest holds AdMob's network extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter
{
}
