// Plain stand-in for the colour picker library (com.jaredrummler.android.colorpicker) used by
// views/TouchableCustomView, utils/DialogBackground and graph/DrawGraphs: a grid of colour swatches
// with OK/Cancel. OK reports the picked colour with dialog id 0; every close reports the dismissal.
package com.jaredrummler.android.colorpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.GridLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds an AlertDialog with a grid of swatches, the initial colour first, and reports OK and
 * every dismissal to the listener. Unlike the library, which offers a full picker and lets the
 * Builder set the dialog id, this stub offers only nine fixed colours and the initial one and
 * always reports id 0.
 */
public class ColorPickerDialog extends DialogFragment
{
    private static final int[] COLORS = {Color.BLACK, Color.WHITE, Color.GRAY, Color.RED, Color.GREEN,
            Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA};
    private ColorPickerDialogListener listener;
    private int picked;

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public void setColorPickerDialogListener(ColorPickerDialogListener l)
    {
        listener = l;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Activity a = getActivity();
        picked = getArguments().getInt("color");
        GridLayout grid = new GridLayout(a);
        grid.setColumnCount(5);
        int size = (int) (48 * a.getResources().getDisplayMetrics().density);
        // The initial colour comes first, then the fixed colours that differ from it.
        final List<View> swatches = new ArrayList<>();
        for (int i = -1; i < COLORS.length; i++)
        {
            final int c = i < 0 ? picked : COLORS[i];
            if (i >= 0 && c == picked)
                continue;
            View v = new View(a);
            v.setBackgroundColor(c);
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = lp.height = size;
            lp.setMargins(size / 8, size / 8, size / 8, size / 8);
            grid.addView(v, lp);
            swatches.add(v);
            v.setOnClickListener(view -> {
                picked = c;
                mark(swatches, view);
            });
        }
        mark(swatches, swatches.get(0));
        return new AlertDialog.Builder(a).setView(grid)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    if (listener != null)
                        listener.onColorSelected(0, picked);
                })
                .setNegativeButton(android.R.string.cancel, null).create();
    }

    // The picked swatch is shown full size, the others smaller.
    private static void mark(List<View> swatches, View picked)
    {
        for (View s : swatches)
        {
            s.setScaleX(s == picked ? 1f : 0.7f);
            s.setScaleY(s == picked ? 1f : 0.7f);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        if (listener != null)
            listener.onDialogDismissed(0);
    }

    public static class Builder
    {
        private int color = Color.BLACK;

        public Builder setColor(int color)
        {
            this.color = color;
            return this;
        }

        public ColorPickerDialog create()
        {
            ColorPickerDialog dialog = new ColorPickerDialog();
            Bundle args = new Bundle();
            args.putInt("color", color);
            dialog.setArguments(args);
            return dialog;
        }

        // The activity becomes the listener only if it implements ColorPickerDialogListener.
        public void show(Activity activity)
        {
            ColorPickerDialog dialog = create();
            if (activity instanceof ColorPickerDialogListener)
                dialog.setColorPickerDialogListener((ColorPickerDialogListener) activity);
            dialog.show(activity.getFragmentManager(), "color-picker-dialog");
        }
    }
}
