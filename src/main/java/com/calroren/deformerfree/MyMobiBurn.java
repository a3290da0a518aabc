package com.calroren.deformerfree;

import android.app.Activity;

/**
 * Plain stand-in for the MobiBurn SDK start, which can't be had here: init does nothing.
 */
public class MyMobiBurn {

    public static void init(Activity activity) {
    }

}
