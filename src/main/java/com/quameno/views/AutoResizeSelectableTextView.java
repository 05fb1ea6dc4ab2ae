/*
 * Draws a block of text over rounded-rectangle backgrounds as a TouchableCustomView, taking text,
 * colors, text size and size ratios from a TouchableCustomViewData. Constructors build that data
 * from a preset, from saved preferences or from a passed object, call reINI where needed, set
 * minSizeRatio and then apply setData. For new data, setData sizes the view to the painted size of
 * its text. When isAutoResize is set, setText and setTextSize recompute the size ratios from the
 * measured text plus padding, relative to getMaxSize.
 */
package com.quameno.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.quameno.utils.Utils;

public class AutoResizeSelectableTextView extends TouchableCustomView {

	public enum PreferencesScreenType {
		APPEARANCE, TEXT, COPY_DESIGN
	}

	/**
	 * Fractions of screen width and height passed to reINI by the constructors, 80% and 50%.
	 */
	public static float[] RATIO_SIZE = new float[] { 0.8f, 0.5f };
	private Layout.Alignment textAlignment = Layout.Alignment.ALIGN_NORMAL;
	/**
	 * Off by default, so FixSize does nothing until a caller sets this.
	 */
	public boolean isAutoResize = false;

	public AutoResizeSelectableTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public AutoResizeSelectableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoResizeSelectableTextView(Context context,
			TouchableCustomViewData data, float[] defaultPosition) {
		super(context, data.getSizeRatios(), defaultPosition);
		INI(context);
		setData(data);
	}

	public AutoResizeSelectableTextView(Context context,
			TouchableCustomViewData data) {
		super(context);
		// The second argument is 0.8 of screen width by 0.5 of screen height, e.g. a 1080x1920
		// screen gives 864x960.
		reINI(data.getSizeRatios(), new float[] {
				densityMetrics.widthPixels * RATIO_SIZE[0],
				densityMetrics.heightPixels * RATIO_SIZE[1] });
		INI(context);
		setData(data);
	}

	private void INI(Context context) {
		minSizeRatio = 0.07f;
	}

	@Override
	public void setData(TouchableCustomViewData data) {
		super.setData(data);
		setTextAlignment(Layout.Alignment.ALIGN_NORMAL);
		String text = data.getText();
		setSizeRatios(data.getSizeRatios());
		setMainColor(data.getMainColor());
		setTextColor(data.getTextColor());
		setTextSizeRatio(data.getTextSizeRatio());
		// New data is sized to its text: text painted at 200x50 px in an 800x400 view gives ratios
		// {0.25, 0.125}, replacing the ratios set just above.
		if (data.isNew()) {
			float[] textPaintSizes = Utils.getPaintTextSize(paintText, text);
			float[] realSizes = getSizes();
			setSizeRatios(new float[] { textPaintSizes[0] / realSizes[0],
					textPaintSizes[1] / realSizes[1] });
		}
		invalidate();
	}

	/**
	 * Same computation as in setData, but the ratios are written into data and the view is left
	 * unchanged.
	 */
	public void INISize(TouchableCustomViewData data) {
		String text = data.getText();
		if (data.isNew()) {
			float[] textPaintSizes = Utils.getPaintTextSize(paintText, text);
			float[] realSizes = getSizes();
			data.setSizeRatios(new float[] {
					textPaintSizes[0] / realSizes[0],
					textPaintSizes[1] / realSizes[1] });
		}
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		// Drawing happens only once isINI is set; super.onDraw runs in both cases.
		if (isINI) {
			drawRoundRectMain(canvas);
			drawRoundRectSelected(canvas);
			float[] position = getPositionReference();
			position[0] = 0;
			drawRoundRectEnabled(canvas);
			drawTextSpannable(canvas, paintText, mainText, textAlignment,
					position, true);
		}

		super.onDraw(canvas);
	}

	@Override
	public void setText(SpannableString text) {
		super.setText(text);
		// Resizes after the superclass call so the measurement sees the new text.
		FixSize();
	}

	public AutoResizeSelectableTextView(Context context, String sPref,
			String sTag, String sTagLongName) {
		super(context);
		SharedPreferences savedPrefs = context.getSharedPreferences(sPref,
				Context.MODE_PRIVATE);
		TouchableCustomViewData data = new TouchableCustomViewData(context,
				savedPrefs, sTag, sTagLongName);
		// The stored values are loaded before they are read for the size ratios and setData below.
		data.load();
		setDefaultPosition(getTextViewsDefaultPosition(context));
		reINI(data.getSizeRatios(), new float[] {
				densityMetrics.widthPixels * RATIO_SIZE[0],
				densityMetrics.heightPixels * RATIO_SIZE[1] });
		INI(context);
		setData(data);
	}

	@Override
	public void setTextAlignment(Layout.Alignment textAlignment) {
		this.textAlignment = textAlignment;
	}

	@Override
	public void setTextSize(float size) {
		super.setTextSize(size);
		FixSize();
	}

	private void FixSize() {
		if (mainText != null && isAutoResize) {
			float[] textPaintSizes = Utils.getPaintTextSize(paintText,
					mainText.toString());
			getSizes();
			float[] maximumSizes = getMaxSize();
			// With a header, the width is the wider of the two texts and the height is their sum.
			if (headerText != null) {
				float[] headerPaintSizes = Utils.getPaintTextSize(
						paintHeaderText, headerText.toString());
				if (headerPaintSizes[0] > textPaintSizes[0])
					textPaintSizes[0] = headerPaintSizes[0];
				textPaintSizes[1] += headerPaintSizes[1];
			}
			// Fixed padding of 40 px across and 10 px down; e.g. text 300x60 against a 1000x500
			// maximum gives ratios {0.34, 0.14}.
			textPaintSizes[0] += 40;
			textPaintSizes[1] += 10;
			setSizeRatios(new float[] { textPaintSizes[0] / maximumSizes[0],
					textPaintSizes[1] / maximumSizes[1] });
		}
	}

	/**
	 * Names follow enum order with underscores turned to spaces, so COPY_DESIGN becomes "COPY
	 * DESIGN".
	 */
	public String[] getPreferencesTypes() {
		PreferencesScreenType[] types = PreferencesScreenType.values();
		String[] names = new String[types.length];
		for (int ti = 0; ti < types.length; ti++) {
			names[ti] = types[ti].toString();
			names[ti] = names[ti].replace('_', ' ');
		}
		return names;
	}

	public void openPreferences(PreferencesScreenType pt) {
	}

	@Override
	public void openPreferences(int which) {
		super.openPreferences(which);
		// Indexes past the enum count are left to the superclass alone.
		if (which < PreferencesScreenType.values().length)
			openPreferences(PreferencesScreenType.values()[which]);
	}

	private void openTextDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(contexty);

		alert.setTitle("Insert text");

		final EditText input = new EditText(contexty);
		input.setGravity(Gravity.TOP);
		input.setLines(10);
		input.setText(getText());
		LinearLayout.LayoutParams layoutP = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		input.setLayoutParams(layoutP);

		alert.setView(input);

		// OK replaces the text with the field's contents and hides the soft keyboard; Cancel
		// leaves everything as it was.
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				setText(input.getText().toString());
				if (input != null) {
					InputMethodManager imm = (InputMethodManager) contexty
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
				}
			}
		});

		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});

		alert.show();
	}

	/**
	 * Builds data from the preset name, loads it and applies it in one step.
	 */
	public void setPreset(String preset) {
		TouchableCustomViewData data = new TouchableCustomViewData(contexty,
				preset);
		data.load();
		setData(data);
	}

	/**
	 * Two generated colors: the first for the background, the second for the text.
	 */
	public void generateColors() {
		int[] colors = Utils.generateColorList(2);
		setMainColor(colors[0]);
		setTextColor(colors[1]);
	}

	private int[] getTextViewsDefaultPosition(Context c) {
		DisplayMetrics dm = c.getResources().getDisplayMetrics();
		float[] textSize = getOriginalAbsoluteSizes();
		// 32 dp in pixels, e.g. density 2 gives 64 px; y is that plus half the original height,
		// and x is the screen center.
		float top = 32 * dm.density;
		return new int[] { dm.widthPixels / 2,
				(int) (top + textSize[1] / 2) };
	}

	@Override
	public void save() {
		super.save();
	}

	@Override
	protected float getLandscapeRat() {
		return 1.0f;
	}
}
