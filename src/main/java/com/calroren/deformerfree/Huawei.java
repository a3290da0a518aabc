/*
 * Purchase hooks with no effect: isPurchased always reports true, init and purchase do nothing,
 * and onActivityResult always returns false.
 */
package com.calroren.deformerfree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Huawei {
    public static boolean isPurchased(Context activity) {
        return true;
    }

    public static void init(Activity activity) {
    }

    public static void purchase(Context activity) {
    }

    public static boolean onActivityResult(int requestCode, int resultCode,
                                           Intent intent) {
        return false;
    }

}
