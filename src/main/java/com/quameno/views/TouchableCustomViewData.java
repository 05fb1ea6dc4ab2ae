/*
 * Holds the persisted settings of one touchable custom view and maps them to and from the flat
 * string list kept by PreferenceData: colours, size ratios, text size ratio, position, text, bound
 * text id and configuration, and a type code. getValues appends the fields in a fixed order, and
 * load reads them back from index 0 in that same order, so the two must change together. Positions
 * are kept in pixels in memory but stored in dp, converted with the screen density read at
 * construction.
 */
package com.quameno.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.quameno.utils.PreferenceData;

import java.util.ArrayList;

public class TouchableCustomViewData extends PreferenceData {

	/**
	 * Number of leading entries before textColor; load skips this many after reading mainColor.
	 */
	private static int FIRSTS_COUNT = 1;
	private int type = 0;
	private int mainColor = 0;
	private int textColor = Color.BLACK;
	private int[] position = {TouchableCustomView.DEFAUTL_POSITION_MARK,TouchableCustomView.DEFAUTL_POSITION_MARK};
	private float[] sizeRatios = { 0.75F, 0.75F };
	private float textSizeRatio = 0.5F;
	private String text = "Add text";
	private String bindTextID = null;
	private String bindTextConf = null;
	/**
	 * Screen density, for example 2.0, used to scale positions between stored dp and in-memory
	 * pixels.
	 */
	private float dpiRatio = 1.0F;

	public TouchableCustomViewData(Context con, SharedPreferences sharedPreferences, String page, String viewIndex) {
		super(con, sharedPreferences);
		dpiRatio = contexty.getResources().getDisplayMetrics().density;
		resetKey(page, viewIndex);
	}

	public TouchableCustomViewData(Context con, String id) {
		super(con, id);
		dpiRatio = contexty.getResources().getDisplayMetrics().density;
	}

	public void resetKey(String page, String viewIndex) {

		// Page "home" and index "3" give the key "home_TouchableCustomView_3", so each view on
		// each page gets its own entry.
		setPrefsKey(page + "_TouchableCustomView_" + viewIndex);
	}

	public int getIniMaxLen() {
		int l = 0;
		// With the default two-element arrays this adds up to 11, the number of entries getValues
		// appends.
		l += FIRSTS_COUNT + getSizeRatios().length + 1 + 1 + getPosition().length + 2 + 1 + 1;
		return l;
	}

	@Override
	public ArrayList<String> load() {
		ArrayList<String> data = super.load();
		// Nothing is parsed for a null or empty list, so the fields keep their defaults or earlier
		// values.
		if (data != null && data.size() > 0)// pre check
		{
			int current_pos = 0; // actual position
			// ----------------------------- FIRSTS_COUNT
			mainColor = Integer.parseInt(data.get(current_pos)); // Load from
																	// data
			current_pos += FIRSTS_COUNT; // Skip past the leading columns

			textColor = Integer.parseInt(data.get(current_pos));

			current_pos += 1;

			for (int i = 0; i < sizeRatios.length; i++) {
				sizeRatios[i] = Float.parseFloat(data.get(i + current_pos));
			}
			current_pos += sizeRatios.length;

			textSizeRatio = Float.parseFloat(data.get(current_pos));
			current_pos += 1;

			// positions are stored in dp and converted to px here
			for (int i = 0; i < position.length; i++) {
				// A stored 50 at density 2.0 becomes 100 px.
				position[i] = (int) (dpiRatio * Integer.parseInt(data.get(i + current_pos)));
			}
			current_pos += position.length;

			text = String.valueOf(data.get(current_pos));
			current_pos += 1;
			// The last three entries are optional, so a shorter list still loads and leaves
			// bindTextID, bindTextConf and type unchanged.
			if (current_pos < data.size())
				bindTextID = data.get(current_pos);
			current_pos += 1;
			if (current_pos < data.size())
				bindTextConf = data.get(current_pos);
			current_pos += 1;
			if (current_pos < data.size()) {
				type = Integer.parseInt(data.get(current_pos));
			}
		}
		return data;
	}

	@Override
	public ArrayList<String> getValues() {
		ArrayList<String> values = super.getValues();
		values.add(String.valueOf(getMainColor()));
		values.add(String.valueOf(getTextColor()));
		for (int i = 0; i < getSizeRatios().length; i++) {
			values.add(String.valueOf(getSizeRatios()[i]));
		}
		values.add(String.valueOf(getTextSizeRatio()));
		for (int i = 0; i < getPosition().length; i++) {
			// Pixels go back to dp by truncation: 101 px at density 2.0 is saved as 50.
			values.add(String.valueOf((int) (getPosition()[i] / dpiRatio)));
		}
		values.add(String.valueOf(getText()));
		values.add(bindTextID);
		values.add(bindTextConf);
		values.add(String.valueOf(getType()));

		return values;
	}

	/**
	 * Returns the live array, so writes through it change this object's position directly.
	 */
	public int[] getPosition() {
		return position;
	}

	public void setPosition(int[] position) {
		this.position = position;
	}

	public float getTextSizeRatio() {
		return textSizeRatio;
	}

	public void setTextSizeRatio(float textSizeRatio) {
		this.textSizeRatio = textSizeRatio;
	}

	public int getMainColor() {
		return mainColor;
	}

	public void setMainColor(int mainColor) {
		this.mainColor = mainColor;
	}

	public float[] getSizeRatios() {
		return sizeRatios;
	}

	public void setSizeRatios(float[] sizeRatios) {
		this.sizeRatios = sizeRatios;
	}

	/**
	 * Sets one ratio by index, 0 or 1 for the default array.
	 */
	public void setSizeRatios(int pSize, float ratio) {
		this.sizeRatios[pSize] = ratio;
	}

	public String getText() {
		// An empty text is replaced by "Empty" and kept, so it is also saved that way; null is
		// returned unchanged.
		if (text != null && text.equals(""))
			text = "Empty";
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public void setBindTextID(String bindTextID) {
		this.bindTextID = bindTextID;
	}

	public String getBindTextID() {
		return bindTextID;
	}

	public void setBindTextConf(String bindTextConf) {
		this.bindTextConf = bindTextConf;
	}

	public String getBindTextConf() {
		return bindTextConf;
	}

	public int getType() {
		return this.type;
	}

	public void setType(int value) {
		this.type = value;
	}
}
