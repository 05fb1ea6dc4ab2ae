package com.quameno.utils;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

/**
 * Alarm condition editor of the tag dialog (inflated from plc_tag): a Spinner of comparator
 * symbols (position = Utils.ComparatorTypes ordinal) and a value editor, a false/true Spinner for
 * BIT or a numeric EditText for the other data types. The value is kept when the type changes.
 */
public class ComparatorView extends LinearLayout
{
    private Spinner spinComp;
    private Spinner spinBool;
    private EditText etValue;
    private TextWatcher twValue;
    private Utils.DataType dataType;

    public ComparatorView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOrientation(HORIZONTAL);

        Utils.ComparatorTypes[] types = Utils.ComparatorTypes.values();
        String[] symbols = new String[types.length];
        for (int i = 0; i < types.length; i++) symbols[i] = GetSymbol(types[i]);
        spinComp = new Spinner(context);
        spinComp.setAdapter(NewAdapter(context, symbols));
        addView(spinComp, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        spinBool = new Spinner(context);
        spinBool.setAdapter(NewAdapter(context, new String[]{"false", "true"}));
        addView(spinBool, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        etValue = new EditText(context);
        etValue.setText("0");
        addView(etValue, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        SetDataType(Utils.DataType.BIT);
    }

    private static ArrayAdapter<String> NewAdapter(Context context, String[] items)
    {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    private static String GetSymbol(Utils.ComparatorTypes type)
    {
        switch (type)
        {
            case EQUAL: return "=";
            case NOT_EQUAL: return "\u2260";
            case GREATER: return ">";
            case GREATER_EQUAL: return "\u2265";
            case LESS: return "<";
            case LESS_EQUAL: return "\u2264";
            default: return type.name();
        }
    }

    /** Shows the editor for the type, carrying the current value over. */
    public void SetDataType(Utils.DataType type)
    {
        if (type == dataType) return;
        Object value = (dataType == null) ? null : GetComparatorValue();
        dataType = type;
        boolean isBit = type == Utils.DataType.BIT;
        spinBool.setVisibility(isBit ? VISIBLE : GONE);
        etValue.setVisibility(isBit ? GONE : VISIBLE);
        if (!isBit)
        {
            if (twValue != null) etValue.removeTextChangedListener(twValue);
            twValue = Utils.SetEditTextNumerical(etValue, type);
            if (twValue != null) etValue.addTextChangedListener(twValue);
        }
        if (value != null) SetCompValue(value);
    }

    public void SetCompType(Utils.ComparatorTypes type)
    {
        spinComp.setSelection(type.ordinal());
    }

    /** Takes an Integer, a Boolean or their text ("1", "true", "12.5"). */
    public void SetCompValue(Object value)
    {
        String text = String.valueOf(value);
        if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false"))
            text = Boolean.parseBoolean(text) ? "1" : "0";
        // Any text but a zero ("0", "-0.0", "") means true.
        spinBool.setSelection(text.matches("[-+]?0*\\.?0*") ? 0 : 1);
        etValue.setText(text);
    }

    /**
     * The value as text, never empty and without "$" (the storage separator): "1"/"0" for BIT,
     * the typed number (or CHAR character) otherwise, "0" when empty.
     */
    public Object GetComparatorValue()
    {
        if (dataType == Utils.DataType.BIT)
            return spinBool.getSelectedItemPosition() == 1 ? "1" : "0";
        String text = etValue.getText().toString().replace("$", "");
        return text.isEmpty() ? "0" : text;
    }

    public Utils.ComparatorTypes GetComparatorType()
    {
        return Utils.ComparatorTypes.values()[spinComp.getSelectedItemPosition()];
    }
}
