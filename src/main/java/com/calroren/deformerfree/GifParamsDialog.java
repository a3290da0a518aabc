/*
 * Shows a dialog that edits the GIF export settings kept in Prefs and, when the caller passes an
 * OnOk, runs it after OK. Each control starts from the stored value. OK writes all of them back,
 * while Cancel writes nothing. With an OnOk and the don't-show flag set, the dialog is skipped and
 * OnOk runs at once with the stored settings.
 */
package com.calroren.deformerfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Edits GIF duration, frame rate and dithering, all stored in Prefs: the GIF counterpart of
 * Mp4ParamsDialog.
 */
public class GifParamsDialog {

    /**
     * Runs the caller's next step once the settings are saved, and gets the same activity that
     * show was given.
     */
    interface OnOk
    {
        void onOk(Activity activity);
    }

    void show(final Activity activity, final OnOk onOk) {
        if (onOk != null && Prefs.getGifDontshow(activity)) {
            onOk.onOk(activity);
            return;
        }

        final View view = activity.getLayoutInflater().inflate(R.layout.gif_params, null);

        // This text is for display only: OK reads the duration from the seek bar, not from this
        // field.
        final TextView editDuration = (TextView) view.findViewById(R.id.editDuratiuon);
        editDuration.setText(Integer.toString(Prefs.getGifDuration(activity)));

        // Progress 0..4 (max in the layout) maps to a duration of 1..5 seconds.
        final SeekBar seekDuration = (SeekBar) view.findViewById(R.id.seekDuration);
        seekDuration.setProgress(Prefs.getGifDuration(activity) - 1);
        seekDuration.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Keeps the text in step with the bar as it moves; for example, progress 2 shows
                // 3.
                editDuration.setText(Integer.toString(progress+1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Each rate button carries its rate as its tag.
        final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.fps);
        radioGroup.check(radioGroup.findViewWithTag(Integer.toString(Prefs.getGifFps(activity))).getId());

        final CheckBox chkDither = (CheckBox) view.findViewById(R.id.dither);
        chkDither.setChecked(Prefs.getGifDither(activity));

        // Without an OnOk nothing could be skipped later, so the don't-show box is hidden and its
        // state is never stored.
        if (onOk == null)
            view.findViewById(R.id.dontshow).setVisibility(View.GONE);

        new AlertDialog.Builder(activity).setTitle(R.string.gifparams).setView(view)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    Prefs.setGifDuration(activity, seekDuration.getProgress()+1);
                    // The checked button's tag string is parsed back into the rate; a button
                    // tagged 10 stores 10, which the dialog checks again next time.
                    Prefs.setGifFps(activity, Integer.parseInt((String) view.findViewById(radioGroup.getCheckedRadioButtonId()).getTag()));
                    Prefs.setGifDither(activity, chkDither.isChecked());

                    if (onOk != null) {
                        Prefs.setGifDontshow(activity, ((CheckBox) view.findViewById(R.id.dontshow)).isChecked());
                        onOk.onOk(activity);
                    }
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }

}
