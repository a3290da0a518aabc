/*
 * Offers a one-time consent dialog for data collection, then requests permissions. can always
 * returns false, so requestPermissions returns at once, and the start and stop hooks do nothing;
 * the dialog code after that check runs only when can returns true.
 */
package com.calroren.deformerfree;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class MyOpenSignal {


    static boolean can(Context activity) {return false;}

    public static void startDataCollection(Activity activity) {
    }

    public static void stopDataCollection(Activity activity) {
    }

    public static void requestPermissions(final Activity activity,
                                          final View parentLayout) {
        if (!can(activity)) {
            return;
        }

        if (PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean("opensignalasked", false) == true) {
            return;
        }

        // The asked flag is committed synchronously before the dialog shows, so the dialog is
        // offered at most once even if it is never answered.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        editor.putBoolean("opensignalasked", true);
        editor.commit();

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.opensignal);
        // Back presses and outside touches cannot close it, so only Refuse or Agree ends it, each
        // saving the choice in Prefs.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // The string is parsed as HTML, and LinkMovementMethod makes its links tappable.
        Spanned link = Html.fromHtml(activity.getString(R.string.opensignal_start));

        TextView textView = (TextView) dialog.findViewById(R.id.textView);
        textView.setText(link);
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        dialog.findViewById(R.id.refuse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Prefs.setUseOpenSignal(activity, false);

                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Prefs.setUseOpenSignal(activity, true);

                dialog.dismiss();

                // Permissions are requested only after agreement, once the dialog is gone.
                RequestPermissions.requestOpenSignal(activity, parentLayout);
            }
        });

        dialog.show();
    }

}
