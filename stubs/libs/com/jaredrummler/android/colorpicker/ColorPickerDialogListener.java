// Plain stand-in for the colour picker library (com.jaredrummler.android.colorpicker) used by
// views/TouchableCustomView, utils/DialogBackground and graph/DrawGraphs.
package com.jaredrummler.android.colorpicker;

public interface ColorPickerDialogListener
{
    void onColorSelected(int dialogId, int color);

    void onDialogDismissed(int dialogId);
}
