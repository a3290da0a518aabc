/*
 * Shows a dialog for video export settings (duration, frame rate and looping), loaded from and
 * saved to Prefs. When an onOk callback is given and the don't-show flag is set, the dialog is
 * skipped and onOk runs at once; otherwise OK saves the values, stores the flag and then calls
 * onOk. Without a callback the flag's checkbox is hidden and OK only saves. Cancel writes nothing.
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

public class Mp4ParamsDialog {

    interface OnOk
    {
        void onOk(Activity activity);
    }

    void show(final Activity activity, final OnOk onOk) {
        if (onOk != null && Prefs.getMp4Dontshow(activity)) {
            onOk.onOk(activity);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.videopatams));

        final View view = activity.getLayoutInflater().inflate(R.layout.mp4_params, null);

        final TextView editDuration = (TextView) view.findViewById(R.id.editDuratiuon);
        editDuration.setText(Integer.toString(Prefs.getMp4Duration(activity)));

        final SeekBar seekDuration = (SeekBar) view.findViewById(R.id.seekDuration);
        // Progress 0 to 9 stands for durations 1 to 10, so a stored 4 shows progress 3.
        seekDuration.setMax(9);
        seekDuration.setProgress(Prefs.getMp4Duration(activity) - 1);

        final RadioGroup radioGroup = (RadioGroup)view.findViewById(R.id.fps);

        int checkIdx;
        // Any stored rate other than 10, 15 or 30 checks the 25 option.
        switch (Prefs.getMp4Fps(activity)) {
            case 10: checkIdx = R.id.fps10;
                break;
            case 15: checkIdx = R.id.fps15;
                break;
            case 30: checkIdx = R.id.fps30;
                break;
            case 25:
            default: checkIdx = R.id.fps25;
                break;
        }
        radioGroup.check(checkIdx);

        final CheckBox chkLoop = (CheckBox) view.findViewById(R.id.loop);
        chkLoop.setChecked(Prefs.getMp4Loop(activity));

        // Hidden because the flag only takes effect when a callback is present, as the check at
        // the top shows.
        if (onOk == null)
        view.findViewById(R.id.dontshow).setVisibility(View.GONE);

        seekDuration.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update the text, showing progress plus one.
                if (fromUser)
                    editDuration.setText(Integer.toString(progress+1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        builder.setView(view)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Duration is read from the seek bar, not the text field: progress 3 saves 4.
                    Prefs.setMp4Duration(activity, seekDuration.getProgress()+1);

                    // 25 is kept when the checked id is none of the other three, including -1 when
                    // nothing is checked.
                    int fps = 25;

                    int checkedId = radioGroup.getCheckedRadioButtonId();

                    if (checkedId == R.id.fps10) {
                        fps = 10;
                    } else if (checkedId == R.id.fps15) {
                        fps = 15;
                    } else if (checkedId == R.id.fps30) {
                        fps = 30;
                    }

                    Prefs.setMp4Fps(activity, fps);

                    Prefs.setMp4Loop(activity, chkLoop.isChecked());

                    if (onOk != null) {
                        // The dontshow view is looked up again here; it exists even when hidden,
                        // since GONE only affects layout.
                        Prefs.setMp4Dontshow(activity, ((CheckBox) view.findViewById(R.id.dontshow)).isChecked());
                        onOk.onOk(activity);
                    }
                }
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });

        builder.show();
    }

}
