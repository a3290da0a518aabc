/*
 * Returns a lower-case two-letter country code, preferring the value saved in Prefs; otherwise it
 * asks TelephonyManager for the SIM country, then the network country unless the phone is CDMA,
 * saves any result in Prefs and returns it, or returns null when none is found.
 */
package com.calroren.deformerfree;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class GetCountry {

    static final String COUNTRY = "COUNTRY";

    public static String getCountry(Context context) {
        String country = Prefs.getCountry(context);

        if (country != null) {
            return country;
        } else {
            country = getCountryBasedOnSimCardOrNetwork(context);
            if (country != null) {
                Prefs.setCountry(context, country);
                return country;
            }
        }

        return null;
    }

    private static String getCountryBasedOnSimCardOrNetwork(Context context) {

        try {
            final TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

            final String simCountry = tm.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                // Locale.US keeps lower-casing independent of the device locale.
                return simCountry.toLowerCase(Locale.US);
            }
            else if(tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // not a CDMA phone
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                    return networkCountry.toLowerCase(Locale.US);
                }
            }
        }
        catch (Exception e) { return null; }

        return null;
    }


}
