/*
 * Shows a modal AlertDialog holding a percentage label above a SeekBar built in code, and reports
 * the outcome through an optional listener. The constructor stores the context, title and step
 * count, setOnDialogSeekBarListener may be called at any time before a button is pressed, and show
 * builds and opens a fresh dialog on each call. The label and the confirmed text both come from
 * getText, so they always agree.
 */
package com.quameno.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A dialog with a SeekBar of 0..steps and a label showing the chosen value as a percentage.
 * Ok reports the value, value/steps and the label; Cancel, Back or an outside touch report a
 * cancel.
 */
public class DialogSeekBar
{
    /**
     * Callbacks of the dialog; each shown dialog ends in at most one of them.
     */
    public interface OnDialogSeekBarListener
    {
        void onConfirm(DialogSeekBar dialog, int value, float ratio, String text);

        void onCancel(DialogSeekBar dialog);
    }

    private Context context;
    private String title;
    /**
     * Maximum of the bar; value/steps is the ratio passed to onConfirm.
     */
    private int steps;
    private OnDialogSeekBarListener listener;

    public DialogSeekBar(Context context, String title, int steps)
    {
        this.context = context;
        this.title = title;
        this.steps = steps;
    }

    public void setOnDialogSeekBarListener(OnDialogSeekBarListener listener)
    {
        this.listener = listener;
    }

    /**
     * Rounds value/steps to a whole percentage, e.g. steps 8, value 3: 37.5 rounds to "38%".
     */
    private String getText(int value)
    {
        return Math.round(100f * value / steps) + "%";
    }

    /** Opens the dialog with the bar at initialProgress, clamped to 0..steps. */
    public void show(int initialProgress)
    {
        // 16 dp of padding converted to pixels for this screen's density.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);

        final TextView tvValue = new TextView(context);
        tvValue.setGravity(Gravity.CENTER_HORIZONTAL);
        final SeekBar seekBar = new SeekBar(context);
        seekBar.setMax(steps);
        // Out-of-range starts are pulled into 0..steps, e.g. 12 with steps 8 starts at 8.
        seekBar.setProgress(Math.max(0, Math.min(initialProgress, steps)));
        // The label is set here because setProgress is called before the listener is attached, so
        // it would not update the text.
        tvValue.setText(getText(seekBar.getProgress()));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
            {
                tvValue.setText(getText(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar)
            {
            }
        });
        layout.addView(tvValue);
        layout.addView(seekBar);

        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(layout)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The position is read at click time, so it reflects the user's last move.
                        int value = seekBar.getProgress();
                        if (listener != null)
                            listener.onConfirm(DialogSeekBar.this, value, (float) value / steps, getText(value));
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // cancel, rather than dismiss, runs the OnCancelListener, so Cancel
                        // reports through the same onCancel as Back and an outside touch.
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (listener != null)
                            listener.onCancel(DialogSeekBar.this);
                    }
                })
                .show();
    }
}
