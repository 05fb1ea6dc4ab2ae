/*
 * A custom Android view that draws a rounded rectangle with a header text and a main text, and
 * turns touches into clicks, long clicks, double taps, two-finger scaling and dragging inside a
 * RelativeLayout. Its drawn size is a max size times per-axis ratios clipped to the range from
 * minSizeRatio to 1, plus a density-scaled offset, and setSizes writes that size into the layout
 * params. On a press, CT1 runs a countdown that shrinks the drawing; when it ends, the view is
 * long clicked, selected and may be dragged by changing its margins. On release the view is
 * removed if the finger is over the remove drawer, otherwise it is clicked and unselected. setData
 * loads settingsData, and save writes it back on each release and through Updated when the timers
 * finish.
 */
package com.quameno.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.PaintDrawable;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.text.Layout.Alignment;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import com.quameno.R;
import com.quameno.dialogs.DialogSeekBar;
import com.quameno.gestures.ScaleGestureDetector;
import com.quameno.utils.Utils;

public class TouchableCustomView extends View implements ColorPickerDialogListener {
	/**
	 * Marker for an unset position: when either coordinate passed to addToLayout equals it, the
	 * view is centered on the default position instead.
	 */
	public static int DEFAUTL_POSITION_MARK = -123456;

	// This custom views have touch events - onTouchEvents
	// It's basic functions are:
	// - click and long click
	// - scale and move
	// - double tap

	private CountDownTimer CT_Scaling;
	/**
	 * Fires Updated(0) once millisLongClick after a finger lifts. onTouchEvent cancels it at the
	 * start of every event, so only a pause with no touches reports the update. CT_Scaling works
	 * the same way after a two-finger scale.
	 */
	private CountDownTimer CT_Updated;

	/**
	 * Read in INI; setTextSize and setHeaderTextSize multiply by its scaledDensity, so they need
	 * INI to have run first.
	 */
	protected DisplayMetrics densityMetrics;

	// Listeners
	OnCustomViewClickListener OnCustomViewClickListener = null;
	/**
	 * Each listener is optional; the private dispatchers check for null and otherwise drop the
	 * event.
	 */
	OnCustomViewSizeListener OnCustomViewSizeListener = null;
	OnCustomViewUpdateListener OnCustomViewUpdateListener = null;
	OnCustomViewRemoveListener OnCustomViewRemoveListener = null;
	OnCustomViewCopiedListener OnCustomViewCopiedListener = null;

	// Views
	protected Context contexty;
	/**
	 * Raw spec sizes from onMeasure; WidthF and HeightF copy them and are the drawing area whose
	 * center places the shapes and the text.
	 */
	protected int WidthOrg;
	protected int HeightOrg;
	protected int WidthF;
	protected int HeightF;
	protected Paint paintMain;
	protected Paint paintSelected;
	protected TextPaint paintText;
	protected TextPaint paintHeaderText;
	/**
	 * Transparent background drawable, set as the background and drawn on every onDraw.
	 */
	private PaintDrawable mDrawable;
	protected boolean isINI = false;
	private float TextSizeRatio = 0.25f;
	private int TextSize;
	private float[] maxSizes = new float[] { 0f, 0f };

	// Size ratios against max sizes ( X and Y axis separately )
	// Set by setSizeRatios()
	private float[] sizeRatioy = new float[] { 1f, 1f };
	// The ratios as set, before the landscape factor; returned by getSizeRatios and saved
	private float[] sizeRatioSet = new float[] { 1f, 1f };
	// Rounder corners of square
	protected float[] rounder = new float[] { 2, 2 };

	/**
	 * Drawn centered over the view on every draw; FixSize and getPositionReference measure it.
	 */
	protected SpannableString headerText;
	/**
	 * Drawn only for the TEXT type, below the header; openTextDialog edits it and FixSize measures
	 * it.
	 */
	protected SpannableString mainText;
	/**
	 * While set, a press clicks at once without the long-click countdown, a release skips save and
	 * removal, moves are ignored and double taps are not reported.
	 */
	private boolean isCopy = false;

	// Data Binding
	public String bindTextID = null;
	/**
	 * Loaded in setData and written back in save, along with bindTextID.
	 */
	public String bindTextConf = null;
	public Object bindValue = null;
	public boolean bindValueSet = false;
	protected ViewType typey = ViewType.ROUND;
	/**
	 * Clickability remembered by setEnabled(false) and restored by setEnabled(true).
	 */
	private boolean oldIsClickable = true;
	protected boolean isEnabled = true;
	/**
	 * Max size given to INI or reINI. updateMaxSize swaps this array's own entries in landscape,
	 * so the stored array itself changes.
	 */
	private float[] orginalINIMaxSize = null;

	/**
	 * When set, every setTextSize call resizes the view through FixSize to fit its texts.
	 */
	public boolean isAutoResize = false;

	/**
	 * Alignment for the main text; setData resets it to ALIGN_NORMAL.
	 */
	private Alignment textAlignment = Alignment.ALIGN_NORMAL;

	// Main Color or Text Color
	protected int colorId = 0;

	// Text
	private float headerTextSize = 80;
	/**
	 * Pixel text size, after scaledDensity; setTextSize redraws only when it changes.
	 */
	private float textSize = 80;
	/**
	 * Base size that the text size ratio multiplies, before scaledDensity.
	 */
	private float maxTextSize = 80;
	/**
	 * Starts at -1, which no clipped ratio equals, so the first setTextSizeRatio call always
	 * applies a size.
	 */
	private float textSizeRat = -1;
	/**
	 * Lower bound for text size ratios in setTextSizeRatio.
	 */
	private float textSizeRatSmallest = 0.2f;
	/**
	 * Lower bound for each size ratio in setSizeRatios.
	 */
	public float minSizeRatio = 0.25f;

	// Offset around the view, scaled by density in INI
	private float[] originalMaxSizeOffset = new float[] { 5, 5 };
	/**
	 * Current offset; scaleView replaces it with the original offset times the scale.
	 */
	private float[] maxSizeOffset = new float[2];
	/**
	 * Snapshots taken by each setSizeRatios; the layout size and getOriginalAbsoluteSizes are
	 * built from originalSizes.
	 */
	private float[] originalMaxSizes;
	private float[] originalSizes;

	// Flags
	public boolean isResetPosition = false;
	/**
	 * When false, onTouchEvent ignores every event but still returns true.
	 */
	public boolean isClickable = true;
	public boolean isLongClickable = true;
	/**
	 * Two-finger scaling needs this together with isHighlighted and isMoveable.
	 */
	public boolean isSizable = false;
	/**
	 * Enables double taps, remembering the press point and dragging, and makes a release unselect
	 * the view.
	 */
	public boolean isSelectable = false;
	public boolean isMoveable = false;
	/**
	 * When set, the main shape shrinks during the long-click countdown and the selection paint
	 * fills.
	 */
	public boolean isSelectableZoom = true;
	public boolean isHighlighted = false;
	public boolean isHighlightable = true;
	public boolean isSelected = false;
	/**
	 * True while a drag moves the view, cleared on release.
	 */
	public boolean isDrawFinalPosition;

	/**
	 * True while CT1 runs the long-click countdown.
	 */
	private boolean isCheckingLongClick = false;
	private boolean isLongClick = false;
	/**
	 * Long-click delay in ms, also the length of CT_Scaling and CT_Updated.
	 */
	private final long millisLongClick = 400L;
	/**
	 * Remaining ms of the countdown, updated on each 5 ms tick; getMainSize turns it into a shrink
	 * factor.
	 */
	private long millisUntilLongClick;
	/**
	 * Raw screen point of the last press or move, used to compute drag deltas.
	 */
	private int _posLast[] = new int[2];
	/**
	 * Set by a two-finger gesture; while set, single-pointer events only restart CT_Scaling, whose
	 * finish clears it.
	 */
	private boolean isScaling = false;
	/**
	 * Extra factor in getSizes, set by scaleView.
	 */
	protected float scaleViewRat = 1f;

	// Gestures
	public ScaleGestureDetector mScaleDetector;
	private GestureDetector mDoubleTapDetector;
	/**
	 * Created in INI; a confirmed seek bar ratio becomes the text size ratio.
	 */
	private DialogSeekBar.OnDialogSeekBarListener sizeDialogListener;

	// Settings data
	protected TouchableCustomViewData settingsData;
	private String ItemID = "0";
	private String PrefName = null;

	// Power Menu
	private DrawerPowerMenu drawerPowerMenu = null;
	private String[] powerMenuTexts;
	private int powerMenuSize = 0;

	/**
	 * Long-click countdown: started on press, cancelled on release or scaling.
	 */
	private CountDownTimer CT1;
	private DrawerPowerMenu drawerPowerRemove = null;
	public boolean isSettingsOpened = false;
	/**
	 * Seek bar steps: openSizeDialog opens at ratio times this, so 0.5 opens at step 10.
	 */
	private int sizeSteps = 20;
	/**
	 * Point that resetPosition centers the view on, set by addToLayout.
	 */
	private int[] defaultPosition;
	protected float originalSize;
	
	/**
	 * View kinds; the id is what save stores and setData reads back.
	 */
	public enum ViewType{
		ROUND(0),
		RECTANGLE(1),
		TEXT(2);
	    private int _value;

	    private ViewType(int Value) {
	        this._value = Value;
	    }

	    public int id() {
	        return _value;
	    }

	    /**
	     * Unknown ids fall back to ROUND, so an id of 7 gives ROUND.
	     */
	    public static ViewType fromId(int id) {
	        for (ViewType type : values()) {
	            if (type.id() == id) {
	                return type;
	            }
	        }
	        return ROUND;
	    }
	}

	// Getters & Setters
	public void setOnCustomViewClickListener(OnCustomViewClickListener listener) {
		this.OnCustomViewClickListener = listener;
	}

	public void setOnCustomViewSizeListener(OnCustomViewSizeListener listener) {
		this.OnCustomViewSizeListener = listener;
	}

	public void setOnCustomViewUpdateListener(
			OnCustomViewUpdateListener listener) {
		this.OnCustomViewUpdateListener = listener;
	}

	// Click
	public interface OnCustomViewClickListener {
		void onClick(TouchableCustomView v, boolean isDown,
				boolean isLongClicked);

		void onDoubleTap(TouchableCustomView v);
	}

	private void Clicked(boolean isDown, boolean isLongClicked) {
		if (this.OnCustomViewClickListener != null)
			this.OnCustomViewClickListener.onClick(this, isDown,
					isLongClicked);
	}

	/**
	 * Double taps on a copy are not reported.
	 */
	private void DoubleTapped() {
		if (this.OnCustomViewClickListener != null && !isCopy)
			this.OnCustomViewClickListener.onDoubleTap(this);
	}

	// Size Ratios Changed
	public interface OnCustomViewSizeListener {
		public void onSizeChanged(TouchableCustomView v, float[] sizeRatios,
				float[] absSizes);
	}

	/**
	 * Passes the drawn ratios, after the landscape factor, and the absolute layout size.
	 */
	private void SizeChanged() {
		if (this.OnCustomViewSizeListener != null)
			this.OnCustomViewSizeListener.onSizeChanged(this, sizeRatioy,
					getOriginalAbsoluteSizes());
	}

	// Remove
	public interface OnCustomViewRemoveListener {
		public void onRemove(TouchableCustomView v);
	}

	public void setOnCustomViewRemoveListener(
			OnCustomViewRemoveListener listener) {
		this.OnCustomViewRemoveListener = listener;
	}

	private void Remove() {
		if (this.OnCustomViewRemoveListener != null)
			this.OnCustomViewRemoveListener.onRemove(this);
	}

	// Item Updates Changed
	public interface OnCustomViewUpdateListener {
		public void onUpdated(TouchableCustomView v, int... key);
	}

	/**
	 * Saves first, so a listener reading settingsData sees the new state; the timers pass key 0.
	 */
	protected void Updated(int... key) {
		save();
		if (this.OnCustomViewUpdateListener != null)
			this.OnCustomViewUpdateListener.onUpdated(this, key);
	}

	// Copied
	public interface OnCustomViewCopiedListener {
		public void onCopy(TouchableCustomView v);
	}

	public void setOnCustomViewCopiedListener(
			OnCustomViewCopiedListener listener) {
		this.OnCustomViewCopiedListener = listener;
	}

	/**
	 * Without a copy listener nothing happens; otherwise the view is marked as a copy and its
	 * selection paint turns red before the listener runs.
	 */
	public void Copied() {
		if (this.OnCustomViewCopiedListener != null) {
			this.isCopy = true;
			setPaintSelected(android.R.color.holo_red_dark);
			this.OnCustomViewCopiedListener.onCopy(this);
		}
	}

	// Constructors
	public TouchableCustomView(Context context) {
		// Builds at once with full ratios and a zero max size.
		super(context);
		INI(context, new float[] { 1, 1 }, new float[] { 0, 0 });
	}

	public TouchableCustomView(Context context, AttributeSet attrs) {
		// Only stores the context; INI runs later from onMeasure once a positive size is measured.
		super(context, attrs);

		this.contexty = context;
	}

	public TouchableCustomView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		this.contexty = context;
	}

	public TouchableCustomView(Context context, float[] sizeRatios,
			float[] iniMaxSize) {
		super(context);
		INI(context, sizeRatios, iniMaxSize);
	}

	public TouchableCustomView(Context context, float screenRatio) {
		super(context);
		// A square max size from the screen, with half ratios on each axis.
		int maxScreenSize = Utils.getScreenMaxSize(context, screenRatio);
		INI(context, new float[] { 0.5f, 0.5f }, new float[] { maxScreenSize,
				maxScreenSize });
	}

	/**
	 * Builds paints, timers and gesture detectors and sets the initial sizes. It runs from the
	 * plain constructors or from the first onMeasure with a positive size; isINI gates drawing and
	 * a second build.
	 */
	private void INI(Context context, float[] sizeRatios, float[] iniMaxSize) {
		this.contexty = context;

		mDrawable = new PaintDrawable();
		mDrawable.getPaint().setColor(Color.TRANSPARENT);

		// Set
		densityMetrics = getContext().getResources().getDisplayMetrics();
		// Sizes
		setOriginalMaxSizeOffset(Utils.getScaledSizes(
				getOriginalMaxSizeOffset(), densityMetrics.density));
		// A clone, so scaleView can replace the current offset while the original stays as the
		// base.
		setMaxSizeOffset(getOriginalMaxSizeOffset().clone());

		// Max size must be set before the ratios, since setSizeRatios multiplies them into it.
		setMaxSize(iniMaxSize);
		this.orginalINIMaxSize = iniMaxSize;

		// Runs before the paints exist; setPaintSelectedShadow checks paintSelected for null and
		// skips it.
		setSizeRatios(sizeRatios);

		// Text
		paintHeaderText = new TextPaint();
		paintHeaderText.setAntiAlias(true);
		paintHeaderText.setStrokeWidth(1f);
		// 12 times scaledDensity, for example 24 px at a scaled density of 2.
		setHeaderTextSize(12);

		paintText = new TextPaint();
		paintText.setAntiAlias(true);
		paintText.setStrokeWidth(1f);

		paintMain = new Paint();
		paintMain.setAntiAlias(true);

		paintSelected = new Paint();
		paintSelected.setAntiAlias(true);
		// Must follow creating paintSelected, as it sets its color to DodgerBlue.
		clearCopy();

		paintEnabled = new Paint();
		paintEnabled.setAntiAlias(true);
		paintEnabled.setStyle(Paint.Style.FILL);
		paintEnabled.setColor(contexty.getResources().getColor(R.color.DodgerBlue));
				
		// Corner radii equal to the current offset.
		rounder = Utils.getScaledSizes(getMaxSizeOffset(), 1f);

		// Timers, the seek bar listener and the gesture detectors are made only while isINI is
		// still false.
		if (isINI == false) {
			// Each 5 ms tick stores the remaining time and redraws, so checkMainSize shrinks the
			// shape. On finish, checkLongClick(false) clears isLongClick, so setLongClick(true)
			// must come after it before ClickIt reports the long click.
			CT1 = new CountDownTimer(getMillisLongClick(), 5) {
				public void onTick(long millisUntilFinished) {
					setMillisUntilLongClick(millisUntilFinished);
					invalidate();
				}

				public void onFinish() {
					checkLongClick(false);
					setLongClick(true);
					ClickIt(true);
				}
			};

			// Restarted by single-pointer events after a two-finger scale; when it finishes,
			// scaling ends and the update is reported.
			CT_Scaling = new CountDownTimer(getMillisLongClick(), 5) {
				public void onTick(long millisUntilFinished) {
				}

				public void onFinish() {
					isScaling = false;
					Updated(0);
				}
			};

			CT_Updated = new CountDownTimer(getMillisLongClick(), 5) {
				public void onTick(long millisUntilFinished) {
				}

				public void onFinish() {
					Updated(0);
				}
			};

			// Text
			this.sizeDialogListener = new DialogSeekBar.OnDialogSeekBarListener() {

				@Override
				public void onConfirm(DialogSeekBar dialog, int value,
						float ratio, String text) {
					setTextSizeRatio(ratio);
				}

				@Override
				public void onCancel(DialogSeekBar dialog) {

				}
			};
			setSizeDialogListener(sizeDialogListener);

			// Gesture listener
			if (mScaleDetector == null) {
				mScaleDetector = new ScaleGestureDetector(contexty,
						new TouchableCustomViewScaleListener());
			}

			mDoubleTapDetector = new GestureDetector(contexty,
					new TouchableCustomViewDoubleTapListener());
		}

		isINI = true;

		invalidate();
	}

	/**
	 * Reads type, texts, bindings, ratios, colors and text size ratio from the data. The header
	 * text comes from the data's text, the same field save fills from the header. It needs INI
	 * done, since setTextSizeRatio reaches setTextSize.
	 */
	public void setData(TouchableCustomViewData settingsData) {
		this.settingsData = settingsData;
		this.setType(ViewType.fromId(this.settingsData.getType()));
		this.setHeaderText(this.settingsData.getText());
		this.bindTextID = this.settingsData.getBindTextID();
		this.bindTextConf = this.settingsData.getBindTextConf();
		this.setTextAlignment(Alignment.ALIGN_NORMAL);
		String text = this.settingsData.getText();
		this.setSizeRatios(this.settingsData.getSizeRatios());
		this.setMainColor(this.settingsData.getMainColor());
		this.setTextColor(this.settingsData.getTextColor());
		this.setTextSizeRatio(this.settingsData.getTextSizeRatio());
	}

	/**
	 * Resolves a color resource id, then refreshes the shadow.
	 */
	private void setPaintSelected(int colorId) {
		paintSelected.setColor(contexty.getResources().getColor(colorId));
		setPaintSelectedShadow();
		invalidate();
	}

	/**
	 * Shadow radius is the offset's x over 8 times density: an offset of 10 at density 2 gives
	 * 2.5.
	 */
	private void setPaintSelectedShadow() {
		if (paintSelected != null && densityMetrics != null) {
			float selectedRatio = 1f;
			float sw = getMaxSizeOffset()[0] / 8f * densityMetrics.density;
			paintSelected.setShadowLayer(sw * selectedRatio, 0.0f, 0.0f, Color.BLACK);
		}
	}

	private void resetPaintSelected() {
		setPaintSelected(R.color.DodgerBlue);
	}

	public void setCopy() {
		this.isCopy = true;
	}

	public void clearCopy() {
		this.isCopy = false;
		resetPaintSelected();
	}

	/**
	 * Disabling remembers clickability and enabling restores it. Disabling twice in a row keeps
	 * the clickability remembered by the first.
	 */
	public void setEnabled(boolean isEnabled) {
		if (isEnabled) {
			this.isClickable = this.oldIsClickable;
		} else {
			if (this.isEnabled)
				this.oldIsClickable = this.isClickable;
			this.isClickable = false;
		}
		this.isEnabled = isEnabled;
		invalidate();
	}

	/**
	 * Sets the max size before the ratios, since they scale it; the array is stored by reference.
	 */
	public void reINI(float[] sizeRatios, float[] iniMaxSize) {
		orginalINIMaxSize = iniMaxSize;
		setMaxSize(iniMaxSize);
		setSizeRatios(sizeRatios);
	}

	public void reINI(float[] iniMaxSize) {
		reINI(new float[] { 1, 1 }, iniMaxSize);
	}

	/**
	 * Sets size ratios according to limit size given, included padding.
	 * 
	 * @param limitSize
	 *            Is new limit size to be set - used to calculate limit ratios.
	 */
	public void setSizeRatiosFromSize(float[] limitSize) {
		// getMaxSize includes the offset, so the ratios are relative to the padded size;
		// setSizeRatios then clips them.
		float[] absoluteRatios = getMaxSize();

		setSizeRatios(Utils.getInverseScaledSizes(limitSize, absoluteRatios));
	}

	/**
	 * Adds view to layout at given position. If a position equals to
	 * DEFAUTL_POSITION_MARK, view is reset to the default position.
	 * 
	 * @param layout
	 *            Is layout reference to be added to.
	 */
	public void addToLayout(RelativeLayout layout) {
		// Uses the default position both as the place and as the new default; it stays null until
		// an addToLayout call sets it.
		this.addToLayout(layout, getDefaultPosition());
	}

	public void addToLayout(RelativeLayout layout, int[] absPos) {
		// A position stored in settingsData wins; absPos still becomes the default position.
		this.addToLayout(layout, settingsData != null ? settingsData
				.getPosition() : absPos, absPos);
	}

	public void addToLayout(RelativeLayout layout, int[] absPos, int[] reRef) {
		// The layout size comes from the last setSizeRatios, which INI always runs.
		float[] orgsize = getOriginalAbsoluteSizes();
		RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(
				(int) orgsize[0], (int) orgsize[1]);

		lparams.leftMargin = absPos[0];
		lparams.topMargin = absPos[1];
		// Negative right and bottom margins let RelativeLayout keep the full size when the left
		// and top margins push the view toward the parent's edge.
		lparams.rightMargin = -10 * 25;
		lparams.bottomMargin = -10 * 25;
		layout.addView(this, lparams);

		// Set before the marker check, since resetPosition reads it.
		setDefaultPosition(reRef);
		// if no position is set in data, set to default pos
		if (absPos[0] == DEFAUTL_POSITION_MARK
				|| absPos[1] == DEFAUTL_POSITION_MARK) {
			// Keeps later setSizeRatios calls re-centering the view until a drag clears the flag.
			isResetPosition = true;
			resetPosition();
		}
	}

	/**
	 * For TEXT views it draws the main shape, the selection, the disabled overlay and the main
	 * text, in that order. The header text and the background drawable then go on top for every
	 * type.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (isINI == true) {
			if (typey == ViewType.TEXT) {
				drawRoundRectMain(canvas);
				this.drawRoundRectSelected(canvas);
				float[] refPos = getPositionReference();
				
				// Header width is zeroed, so the main text shifts only down by the header height.
				refPos[0] = 0;
				
				this.drawRoundRectEnabled(canvas);
				this.drawTextSpannable(canvas, paintText, mainText,
						textAlignment, refPos, true);
			}

			super.onDraw(canvas);

			// Set and draw
			this.setBackgroundDrawable(mDrawable);

			// Header Text
			if (headerText != null) {
				this.drawTextSpannable(canvas, paintHeaderText,
						headerText, Alignment.ALIGN_CENTER, true);
			}

			mDrawable.draw(canvas);
		}
	}

	public void setTextAlignment(Alignment align) {
		textAlignment = align;
	}

	public void setType(ViewType type) {
		typey = type;
		invalidate();
	}

	public ViewType getType() {
		return typey;
	}

	public int getMainColor() {
		return paintMain.getColor();
	}

	public void setMainColor(int color) {
		paintMain.setColor(color);
		invalidate();
	}

	public void setTextColor(int color) {
		paintText.setColor(color);
		invalidate();
	}

	public int getTextColor() {
		return paintText.getColor();
	}

	/**
	 * Id 0 edits the main color and 1 the text color; onColorSelected reads the same colorId to
	 * apply the pick. Other ids open nothing.
	 */
	public void setColorDialog(int Id) {
		this.colorId = Id;
		if (this.colorId == 0)
			openColorDialog(this.getMainColor());// color
		else if (this.colorId == 1)
			openColorDialog(this.getTextColor());// color
	}

	/**
	 * Converts by scaledDensity, so 12 at 2.0 is 24 px; the paint is updated only when the value
	 * changes.
	 */
	public void setHeaderTextSize(float textSizee) {
		// Text
		float textSize = textSizee * densityMetrics.scaledDensity;
		if (headerTextSize != textSize) {
			headerTextSize = textSize;
			paintHeaderText.setTextSize(headerTextSize);
			invalidate();
		}
	}

	public void setTextSize(float textSize) {
		textSize = textSize * densityMetrics.scaledDensity;
		if (this.textSize != textSize) {
			this.textSize = textSize;
			paintText.setTextSize(this.textSize);
			invalidate();
		}
		// Runs even when the size did not change.
		FixSize();
	}

	// Resizes the view to fit its texts when auto resize is on
	private void FixSize() {
		if (mainText != null && isAutoResize) {
			float[] ts = Utils.getPaintTextSize(paintText, mainText.toString());
			float[] mxs = getSizes();
			float[] mxs2 = getMaxSize();
			if (headerText != null) {
				float[] ts2 = Utils.getPaintTextSize(paintHeaderText,
						headerText.toString());
				if (ts2[0] > ts[0])
					ts[0] = ts2[0];
				ts[1] += ts2[1];
			}

			ts[0] += 40;
			ts[1] += 10;

			float[] sizeRatios = new float[] { (ts[0] / mxs2[0]),
					ts[1] / mxs2[1] };
			setSizeRatios(sizeRatios);
		}
	}

	/**
	 * OK sets the main text and hides the soft keyboard; Cancel does nothing.
	 */
	private void openTextDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(contexty);
		builder.setTitle("Insert text");
		final EditText input = new EditText(contexty);
		input.setGravity(Gravity.TOP);
		input.setLines(10);
		input.setText(this.getText());
		LinearLayout.LayoutParams lparms = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		input.setLayoutParams(lparms);

		builder.setView(input);

		// Set up the buttons
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setText(input.getText().toString());
				if (input != null) {
					InputMethodManager imm = (InputMethodManager) contexty
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
				}
			}
		});
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		builder.show();
	}

	/**
	 * Takes the absolute value and clips it to between 0.2 and 1: -0.5 gives 0.5, so
	 * setTextSize(40) with the base of 80, and 0.05 gives 0.2. Nothing happens if the clipped
	 * ratio is unchanged.
	 */
	public void setTextSizeRatio(float ratio) {
		float textSizeRatSmallest = this.textSizeRatSmallest;
		float curtextSizeRat = Math.max(textSizeRatSmallest,
				Math.min(Math.abs(ratio), 1f));

		if (this.textSizeRat != curtextSizeRat) {
			this.textSizeRat = curtextSizeRat;
			curtextSizeRat = curtextSizeRat < textSizeRatSmallest ? textSizeRatSmallest
					: curtextSizeRat;
			setTextSize(curtextSizeRat * maxTextSize);
		}
	}

	public float getTextSizeRatio() {
		return textSizeRat;
	}

	protected void drawText(Canvas canvas, Paint paintt, String text,
			float[] preferSize) {
		canvas.drawText(text, preferSize[0], preferSize[1], paintt);
	}

	/**
	 * Baseline x is half the width plus half the offset; y is half the height plus the offset plus
	 * a quarter of the text height.
	 */
	protected void drawText(Canvas canvas, Paint paintt, String text) {
		float[] mainSize = getSizes();
		float[] textSize = Utils.getPaintTextSize(paintt, text);
		float[] size = new float[] { 0, 0 };
		size[0] = mainSize[0] / 2 + maxSizeOffset[0] / 2;
		size[1] = mainSize[1] / 2 + maxSizeOffset[1] + textSize[1] / 4;

		drawText(canvas, paintt, text, size);
	}

	protected void drawTextSpannable(Canvas canvas, TextPaint paintt,
			SpannableString textt, Alignment align) {
		drawTextSpannable(canvas, paintt, textt, align, new float[] { 0, 0 });
	}

	protected void drawTextSpannable(Canvas canvas, TextPaint paintt,
			SpannableString textt, Alignment align, boolean alignToCenter) {
		drawTextSpannable(canvas, paintt, textt, align, new float[] { 0, 0 },
				alignToCenter);
	}

	/**
	 * Layout width is the text width plus half the first character's width. ALIGN_CENTER centers
	 * that width, ALIGN_NORMAL centers the measured text width, and both center vertically before
	 * refPos is added. Empty or null text draws nothing.
	 */
	protected void drawTextSpannable(Canvas canvas, TextPaint paintt,
			SpannableString textt, Alignment align, float[] refPos) {
		if (textt == null || textt.length() <= 0)
			return;

		float[] mainSize = new float[] { WidthF, HeightF };
		float[] textSize = Utils.getPaintTextSize(paintt, textt.toString());
		float[] size = new float[] { 0, 0 };

		float[] endSize = new float[1]; // start width measurement with 1
		paintt.getTextWidths(textt, 0, 1, endSize);
		int width = (int) (textSize[0] + endSize[0] / 2);

		if (align == Alignment.ALIGN_CENTER) {
			size[0] = mainSize[0] / 2 - (width / 2);
		} else if (align == Alignment.ALIGN_NORMAL) {
			size[0] = mainSize[0] / 2 - textSize[0] / 2;
		}
		size[1] = mainSize[1] / 2 - textSize[1] / 2;

		for (int i = 0; i < size.length; i++) {
			size[i] += refPos[i];
		}

		StaticLayout sl = new StaticLayout(textt, paintt, width, align, 1.0f,
				0.0f, false);
		canvas.save();
		canvas.translate(size[0], size[1]);
		sl.draw(canvas);
		canvas.restore();
	}

	/**
	 * The box is the view size less the first character's width across and half of it down,
	 * centered on the drawing area. Each line goes down by the height measured for the whole text.
	 * Lines wider than the box are skipped. It stops once the offset reaches the box height minus
	 * one line: with a box height of 100 and lines of 30, lines at 0, 30 and 60 are drawn, then 90
	 * passes 70.
	 */
	protected void drawTextSpannable(Canvas canvas, TextPaint paintt,
			SpannableString textt, Alignment align, float[] refPos,
			boolean alignToCenter) {
		if (textt == null || textt.length() <= 0)
			return;

		String text = textt.toString();

		float[] textSize = Utils.getPaintTextSize(paintt, text);

		// Lets do align based on center
		float[] mainSize = getSizes();
		float[] reSize = new float[] { mainSize[0], mainSize[1] };

		// Width of the first character
		float endSize = paintt.measureText(String.valueOf(textt.charAt(0)));

		reSize[0] -= endSize;
		reSize[1] -= endSize / 2;

		RectF viewBounds = Utils.getRectangleFromCenterPoint(WidthF / 2,
				HeightF / 2, reSize);

		float offsetx = viewBounds.left;
		float offsety2 = viewBounds.top;
		float[] size = new float[] { offsetx, offsety2 };

		for (int i = 0; i < size.length; i++)
			size[i] += refPos[i];

		// Line offset
		int dy = 0;

		for (String line : Utils.splitStringToLines(paintt, text, reSize[0],
				reSize[1])) {
			float[] textSizee = Utils.getPaintTextSize(paintt, line);

			// Skip lines wider than the view
			if (reSize[0] < textSizee[0])
				continue;

			line.equals("C");

			StaticLayout sl = new StaticLayout(line, paintt,
					(int) (reSize[0]), align,
					1.0f, 0.0f, false);
			canvas.save();
			canvas.translate((size[0]), size[1] + dy);
			sl.draw(canvas);
			canvas.restore();

			dy += textSize[1];

			if (dy >= reSize[1] - textSize[1]) {
				break;
			}
		}
	}

	/**
	 * DodgerBlue fill drawn over the view while disabled.
	 */
	protected Paint paintEnabled;

	// Draw 'disable' mark
	protected void drawRoundRectEnabled(Canvas canvas) {
		if (isEnabled != true) {
			float[] mainSize = checkMainSize();
			drawRoundRectFromCenter(canvas, paintEnabled, mainSize, rounder);
		}
	}

	/**
	 * Drawn from the offset corner to mainSize, not centered.
	 */
	protected void drawRoundRect(Canvas canvas, Paint paintt, float[] mainSize,
			float[] rounder) {
		RectF rec = new RectF(maxSizeOffset[0], maxSizeOffset[1], mainSize[0],
				mainSize[1]);
		canvas.drawRoundRect(rec, rounder[0], rounder[1], paintt);
	}

	/**
	 * Centered on the middle of the drawing area.
	 */
	protected void drawRoundRectFromCenter(Canvas canvas, Paint paintt,
			float[] mainSize, float[] rounder) {
		RectF rectangle = Utils.getRectangleFromCenterPoint(WidthF / 2,
				HeightF / 2, mainSize);
		canvas.drawRoundRect(rectangle, rounder[0], rounder[1], paintt);
	}

	protected void drawRoundRectMain(Canvas canvas) {
		float[] main = checkMainSize();
		drawRoundRectFromCenter(canvas, paintMain, main, rounder);
	}

	/**
	 * Not highlighted gives a zero size, so nothing shows.
	 */
	protected void drawRoundRectSelected(Canvas canvas) {
		float[] main = checkSelectedSize();
		drawRoundRectFromCenter(canvas, paintSelected, main, rounder);
	}

	protected void drawCounter(Canvas canvas, Paint paintt, float[] size,
			int count, int total) {
		RectF rect = Utils.getRectangleFromCenterPoint(WidthF / 2, HeightF / 2,
				size);

		this.drawCounter(canvas, paintt, rect, count, total);
	}

	// Draws count arcs, each a 1/total part of the circle, with small gaps
	protected void drawCounter(Canvas canvas, Paint paintt, RectF rect,
			int count, int total) {
		float countF = count;
		// Reduces to 360 / total. With total 4 that is 90 degrees, a gap of about 6.4, and a sweep
		// of about 83.6.
		float angleDegree = countF / total * 1f * 360f / countF;

		// Each gap is one fourteenth of a segment; with a total of 1 there is no gap, so one count
		// draws a full circle.
		float b = angleDegree / 14f;
		if (total == 1)
			b = 0f;
		float sweep = angleDegree - b;
		// Starting half a gap before 0 degrees centers the gaps on segment boundaries.
		float startC = -b / 2;
		for (int i = 0; i < count; i++) {
			canvas.drawArc(rect, startC, sweep, false, paintt);
			startC += sweep + b;
		}
	}

	/**
	 * Size relative to the text size, which depends on the smaller of the view
	 * sizes. Never returns 0.
	 * 
	 * @param originalSize
	 *            Is size in percent of the text size.
	 */
	protected int getRelativeSize(int originalSize) {
		float[] sizes = getSizes();
		float possibleSize = Math.min(sizes[0], sizes[1]);
		TextSize = (int) (possibleSize * TextSizeRatio);
		// Sizes of 400x200 give a base of 50 at ratio 0.25, so originalSize 40 returns 20; a
		// result of 0 becomes 1.
		int tmpSize = (int) (originalSize / 100f * TextSize);
		return tmpSize == 0 ? 1 : tmpSize;
	}

	/**
	 * Sets size ratios, each clipped between minSizeRatio and 1, and resizes
	 * the view.
	 * 
	 * @param sizeRatios
	 *            Is new size ratios to be set.
	 */
	public void setSizeRatios(float[] sizeRatios) {
		// getLandscapeRat is 1 here and can be overridden. It scales only the drawn ratios, once;
		// the caller's array is left as it is.
		boolean isLandScape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		float landScaper = 1.0f;
		if (isLandScape)
			landScaper = getLandscapeRat();

		float[] max = getMaxSize();
		float[] sizes = getSizes();
		// Loops over the caller's entries. With a landscape factor of 1.5, 0.8 is stored as 0.8
		// for saving and drawn as 1; 1.4 clips to 1 and -0.1 becomes 0.25.
		for (int i = 0; i < sizeRatios.length; i++) {
			sizeRatioSet[i] = Math.max(minSizeRatio,
					Math.min(Math.abs(sizeRatios[i]), 1f));
			sizeRatioy[i] = Math.max(minSizeRatio,
					Math.min(sizeRatioSet[i] * landScaper, 1f));
		}

		// Snapshot of the max size, taken after the ratios change.
		setOriginalMaxSizes(getMaxSize().clone());

		setOriginalSizes(getSizes());
		
		// Layout size is the new size shifted by the original offset; SizeChanged then reports it.
		setSizes(Utils.getShiftedSizes(getOriginalSizes(),
				getOriginalMaxSizeOffset()));
		this.SizeChanged();
		
		// The shadow depends on the current offset.
		this.setPaintSelectedShadow();

		// With this, if ratio changed, and reset was set
		if (isResetPosition)
			resetPosition();

		invalidate();
	}

	public float[] getSizeRatios() {
		return this.sizeRatioSet;
	}

	/**
	 * Works only when the layout params are RelativeLayout's; it keeps the current margins and
	 * sets the new size.
	 */
	public void setSizes(float[] sizes1) {
		if (isInRelativeLayout()) {
			int[] absPos = getPosition();
			RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
					(int) sizes1[0], (int) sizes1[1]);
			lParams.leftMargin = absPos[0];
			lParams.topMargin = absPos[1];
			lParams.rightMargin = -2 * WidthF;
			lParams.bottomMargin = -2 * HeightF;
			this.setLayoutParams(lParams);

			invalidate();
		}
	}

	/**
	 * Max size times ratios times scaleViewRat: a max of 300x200 with ratios 0.5 and 1 at scale 2
	 * gives 300x400.
	 */
	public float[] getSizes() {
		return Utils.getScaledSizes(maxSizes,
				Utils.getScaledSizes(sizeRatioy, scaleViewRat));
	}

	/**
	 * Same as getSizes with r in place of scaleViewRat; getFinalPositionSize passes 1.
	 */
	public float[] getSizes(float r) {
		return Utils.getScaledSizes(maxSizes,
				Utils.getScaledSizes(sizeRatioy, r));
	}

	// Main size, shrunk while a long click is being checked
	protected float[] checkMainSize() {
		float[] sizes = getSizes();

		if (!isLongClick() && isHighlighted) {
			if (isSelectableZoom && isCheckingLongClick()) {
				sizes = getMainSize();
			}
		}
		return sizes;
	}

	/**
	 * Factor is 1 minus elapsed over total: 300 ms left of 400 gives 0.75. After the countdown,
	 * checkLongClick(false) resets the remaining time, so the factor returns to 1.
	 */
	private float[] getMainSize() {
		return Utils.getScaledSizes(getSizes(), 1f - (float) (getMillisLongClick() - getMillisUntilLongClick())
				/ getMillisLongClick() * 1f);
	}

	/**
	 * Outline width is the offset's x over 8 times density; it fills while the countdown runs.
	 */
	protected float[] checkSelectedSize() {
		float[] sizes = new float[] { 0, 0 };
		isLongClick();
		if (isHighlighted) {
			float selectedRatio = 1f;
			float sw = getMaxSizeOffset()[0] / 8f * densityMetrics.density;
			paintSelected.setStyle(Paint.Style.STROKE);
			paintSelected.setStrokeWidth(sw * selectedRatio);
			if (isSelectableZoom && isCheckingLongClick()) {
				paintSelected.setStyle(Paint.Style.FILL_AND_STROKE);
			}
			sizes = getSizes();
		}
		return sizes;
	}

	/**
	 * Full size shifted by a sixth of the offset.
	 */
	private float[] getSelectedSize() {
		float shiftDiv = 1f / 6f;
		return Utils.getShiftedSizes(getSizes(), Utils.getScaledSizes(getMaxSizeOffset(), shiftDiv));
	}

	// For re-position
	public float[] getFinalPositionSize() {
		float shiftDiv = 1f / 6f;
		return Utils.getShiftedSizes(getSizes(1),
				Utils.getScaledSizes(getMaxSizeOffset(), shiftDiv));
	}

	/**
	 * Stores the size shifted by minus the offset; getMaxSize shifts it back by twice the offset.
	 */
	public void setMaxSize(float[] onceMaxSize) {
		this.maxSizes = Utils.getShiftedSizes(onceMaxSize,
				Utils.getScaledSizes(getMaxSizeOffset(), -1));
	}

	// Sets max size from the initial one, swapped in landscape
	private void updateMaxSize() {
		float[] newMaxSize = orginalINIMaxSize;
		// If landscape, swap
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Swap
			float tmp = newMaxSize[1];
			newMaxSize[1] = newMaxSize[0];
			newMaxSize[0] = tmp;
		}
		setMaxSize(newMaxSize);
	}

	protected float[] getMaxSize() {
		return getSizesWithOffset(maxSizes);
	}

	public float[] getSizesWithOffset(float[] maxSizes2) {
		// Offset added on both sides
		return Utils.getShiftedSizes(maxSizes2,
				Utils.getScaledSizes(getMaxSizeOffset(), 2));
	}

	/**
	 * The size used for layout params and re-centering.
	 */
	public float[] getOriginalAbsoluteSizes() {
		return Utils.getShiftedSizes(getOriginalSizes(),
				getOriginalMaxSizeOffset());
	}

	/**
	 * 
	 * Text Setter/Getters
	 * 
	 */
	public void setHeaderText(CharSequence textt) {
		// Neither text setter redraws; the new text shows on the next draw.
		setHeaderText(new SpannableString(textt));
	}

	public void setHeaderText(SpannableString textt) {
		headerText = textt;
	}

	public void setText(CharSequence textt) {
		setText(new SpannableString(textt));
	}

	public void setText(SpannableString textt) {
		mainText = textt;
	}

	public SpannableString getText() {
		return mainText;
	}

	public String getHeaderTextString() {
		if (headerText != null)
			return headerText.toString();
		else
			return null;
	}

	public String getTextString() {
		if (mainText != null)
			return mainText.toString();
		else
			return null;
	}

	/**
	 * 
	 * Position Setter/Getter
	 * 
	 */
	public void setPosition(int position[]) {
		// The cast expects RelativeLayout params; without params nothing moves.
		RelativeLayout.LayoutParams loutParams = (RelativeLayout.LayoutParams) getLayoutParams();
		if (loutParams != null) {
			loutParams.leftMargin = position[0];
			loutParams.topMargin = position[1];
			loutParams.rightMargin = -2 * WidthF;
			loutParams.bottomMargin = -2 * HeightF;
			this.setLayoutParams(loutParams);
			invalidate();
		}
	}

	/**
	 * Needs layout params; the marker values are always replaced by the margins.
	 */
	public int[] getPosition() {
		int[] position = new int[] { DEFAUTL_POSITION_MARK,
				DEFAUTL_POSITION_MARK };
		RelativeLayout.LayoutParams loutParams = (RelativeLayout.LayoutParams) getLayoutParams();
		position[0] = loutParams.leftMargin;
		position[1] = loutParams.topMargin;
		return position;
	}

	/**
	 * Passes half the absolute size, so a 200x100 view hands 100x50 with the default point to
	 * center the view on it.
	 */
	public void resetPosition() {
		// Center view on default position
		float[] originalAbsoluteSizes = getOriginalAbsoluteSizes();
		float[] smallerRatio = Utils.getScaledSizes(originalAbsoluteSizes, 0.5f);

		int[] newPos = Utils.getPositionFromCenter(defaultPosition, smallerRatio);

		setPosition(newPos);
		invalidate();
	}

	public void setDefaultPosition(int[] absPos) {
		defaultPosition = absPos;
	}

	public int[] getDefaultPosition() {
		return defaultPosition;
	}

	/**
	 * Measured header size, or zeros with no header.
	 */
	public float[] getPositionReference() {
		float[] textSize = new float[] { 0, 0 };
		if (headerText != null) {
			float[] headerSize = Utils.getPaintTextSize(paintHeaderText,
					headerText.toString());
			textSize[0] = headerSize[0];
			textSize[1] = headerSize[1];
		}
		return textSize;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the spec sizes as they are, whatever the mode.
		int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
		int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(desiredWidth, desiredHeight);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		HeightOrg = MeasureSpec.getSize(heightMeasureSpec);
		WidthOrg = MeasureSpec.getSize(widthMeasureSpec);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			HeightOrg = MeasureSpec.getSize(heightMeasureSpec);
			WidthOrg = MeasureSpec.getSize(widthMeasureSpec);
		}

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
		}

		HeightF = HeightOrg;
		WidthF = WidthOrg;

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
		}

		// Initialise once real dimensions are known
		if (isINI == false && HeightOrg > 0 && WidthOrg > 0) {
			INI(contexty, new float[] { 1f, 1f },
					new float[] { WidthOrg, HeightOrg });
		}
	}

	/**
	 * 
	 * Reports a click, selects the view on long click and highlights it.
	 * 
	 */
	public void ClickIt(boolean resetPosLast) {
		// resetPosLast fills the listener's isDown slot: true from a press or a finished
		// countdown, false from a release.
		Clicked(resetPosLast, isLongClick());
		if (isLongClick()) {
			this.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			select();
			if (isSelectable && isSelectableZoom) {
			}
		}
		highlight();
	}

	/**
	 * Two fingers scale; otherwise a press starts the long-click countdown, a move drags a
	 * selected view and a release saves, removes or clicks. Raw screen coordinates are used, since
	 * the view moves under the finger.
	 */
	@SuppressLint("FloatMath")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isClickable) {
			// Any touch postpones the delayed update report.
			CT_Updated.cancel();
			// Do scaler/mover for size in SELECTED state
			if (event.getPointerCount() == 2 && isSizable && isHighlighted
					&& isMoveable) {
				isScaling = true;
				checkLongClick(false);
				return mScaleDetector.onTouchEvent(event);
			}
			// Double taps are checked before the single-pointer logic.
			if (isSelectable) {
				if (mDoubleTapDetector.onTouchEvent(event)) {
					DoubleTapped();
					return true;
				}
			}
			if (event.getPointerCount() < 2) {
				// Scaler
				if (isScaling) {
					CT_Scaling.start();
					return false;
				}

				int posNow[] = { (int) event.getRawX(), (int) event.getRawY() };
				// Cancel counts as a release.
				boolean isUp = (event.getAction() == MotionEvent.ACTION_UP || event
						.getAction() == MotionEvent.ACTION_CANCEL);
				boolean isDown = (event.getAction() == MotionEvent.ACTION_DOWN);
				boolean isMove = (event.getAction() == MotionEvent.ACTION_MOVE);
				// Handle singular click events

				if (drawerPowerRemove != null) {
					boolean flag = Utils.isPointInsideView(event.getRawX(),
							event.getRawY(),
							drawerPowerRemove.slidingDrawer);

					if (flag)
						drawerPowerRemove.setItemRemoveRed();
					else
						drawerPowerRemove.setItemRemoveTransparent();

				}

				// Click
				if (isDown) {
					highlight();
					if (!isCopy) {
						// Long-clickable views wait for the countdown; others click on press.
						if (isLongClickable) {
							checkLongClick(true);
						} else {
							this.ClickIt(true);
						}

						if (isSelectable && isInRelativeLayout()) {
							_posLast = posNow.clone();
						}
					} else
						this.ClickIt(true);
				}
				// Up
				else if (isUp) {
					CT_Updated.start();
					if (!isCopy) {
						// Saved before the remove check, so the position is stored even if the
						// view is then removed.
						save();

						// test for remove
						boolean isRemoved = false;
						// check
						if (isMoveable) {
							if (drawerPowerRemove != null) {

								boolean flag = Utils.isPointInsideView(
										event.getRawX(), event.getRawY(),
										drawerPowerRemove.slidingDrawer);

								if (flag) {
									this.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
									this.Remove();
									isRemoved = true;
								}
							}
						}
						// just up
						if (!isRemoved) {
							// A short click is reported on release only if the long click has not
							// fired; views that are not long-clickable already clicked on press.
							if (isLongClickable) {
								if (!isLongClick()) {
									this.ClickIt(false);
								}
							}
							// Stops the countdown and clears the long click for the next press.
							checkLongClick(false);
							highlight();
							isDrawFinalPosition = false;
							if (isSelectable) {
								unSelect();
							}
						}
					}
				}
				// Mover
				else if (isMove) {
					if (isInRelativeLayout()) {
						if (!isCopy) {
							if (isSelectable && isSelected && isMoveable) {
								if (isSelected) {
									// Shift view and _posLast so it matches
									// touch event
									isResetPosition = false;
									// Margins move by the finger's delta: last (100,200), now
									// (110,195) and margins (40,60) give (50,55), and (110,195)
									// becomes the last point.
									int[] pos = getPosition();
									int posShift[] = new int[2];
									int posShifted[] = new int[2];
									for (int i = 0; i < posShift.length; i++) {
										posShift[i] = posNow[i] - _posLast[i];
										posShifted[i] = pos[i] + posShift[i];
										_posLast[i] = posNow[i];
									}
									isDrawFinalPosition = true;
									setPosition(posShifted);
								} else {
									_posLast = posNow.clone();
								}
							}
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Returns false when there are no params or they are not RelativeLayout params, which the
	 * caught cast exception covers.
	 */
	private boolean isInRelativeLayout() {

		try {
			RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) getLayoutParams();
			if (lParams != null) {

				return true;
			}
		} catch (Exception ex) {
		}
		return false;

	}

	public void scaleView(float newScaleRat) {
		// Scales from the original size and offset, so calling with 2 twice stays at twice the
		// original.
		scaleViewRat = newScaleRat;
		float[] size = Utils.getScaledSizes(getOriginalSizes(), newScaleRat);
		setMaxSizeOffset(Utils.getScaledSizes(getOriginalMaxSizeOffset(), newScaleRat));
		setSizes(Utils.getShiftedSizes(size, getMaxSizeOffset()));
	}

	/**
	 * Each call resets the remaining time to the full delay and clears the long click; true starts
	 * CT1 and false cancels it.
	 */
	private void checkLongClick(boolean action) {
		setMillisUntilLongClick(getMillisLongClick());
		setCheckingLongClick(action);
		setLongClick(false);
		if (action) {
			CT1.start();
		} else {
			if (isSelectable) {
			}
			CT1.cancel();
		}
	}

	/**
	 * Brings the view and the power menu's outer layout to the front and refreshes the menu items.
	 * A view that is not highlightable is unhighlighted and unselected.
	 */
	public void highlight() {
		if (isHighlightable) {
			isHighlighted = true;
			if (!isCopy) {
				if (isInRelativeLayout()) {
					this.bringToFront();
				}
				if (drawerPowerMenu != null) {
					setPowerMenuItems();

					if (drawerPowerMenu.slidingDrawer.getParent() != null
							&& drawerPowerMenu.slidingDrawer.getParent()
									.getParent() != null) {
						LinearLayout layoutParent = ((LinearLayout) drawerPowerMenu.slidingDrawer
								.getParent());
						LinearLayout layout = ((LinearLayout) layoutParent
								.getParent());
						layout.bringToFront();
					}
				}
			}
		} else {
			unHighlight();
		}

		invalidate();
	}

	public void unHighlight() {
		isHighlighted = false;
		unSelect();
	}

	/**
	 * Selection shows and reopens the remove drawer; unSelect hides and closes it.
	 */
	public void select() {
		if (drawerPowerRemove != null) {
			drawerPowerRemove.slidingDrawer.setVisibility(VISIBLE);
			drawerPowerRemove.reOpenPowerMenu();
		}
		isSelected = true;
		invalidate();
	}

	public void unSelect() {
		if (drawerPowerRemove != null) {
			drawerPowerRemove.slidingDrawer.setVisibility(GONE);
			drawerPowerRemove.closePowerMenu();
		}
		isSelected = false;
		invalidate();
	}

	public float[] getMaxSizeOffset() {
		return maxSizeOffset;
	}

	public void setMaxSizeOffset(float[] maxSizeOffset) {
		this.maxSizeOffset = maxSizeOffset;
	}

	public float[] getOriginalMaxSizes() {
		return originalMaxSizes;
	}

	public void setOriginalMaxSizes(float[] originalMaxSizes) {
		this.originalMaxSizes = originalMaxSizes;
	}

	public float[] getOriginalSizes() {
		return originalSizes;
	}

	public void setOriginalSizes(float[] originalSizes) {
		this.originalSizes = originalSizes;
	}

	public float[] getOriginalMaxSizeOffset() {
		return originalMaxSizeOffset;
	}

	public void setOriginalMaxSizeOffset(float[] originalMaxSizeOffset) {
		this.originalMaxSizeOffset = originalMaxSizeOffset;
	}

	public boolean isLongClick() {
		return isLongClick;
	}

	public void setLongClick(boolean isLongClick) {
		this.isLongClick = isLongClick;
	}

	public long getMillisUntilLongClick() {
		return millisUntilLongClick;
	}

	public void setMillisUntilLongClick(long millisUntilLongClick) {
		this.millisUntilLongClick = millisUntilLongClick;
	}

	public boolean isCheckingLongClick() {
		return isCheckingLongClick;
	}

	public void setCheckingLongClick(boolean isCheckingLongClick) {
		this.isCheckingLongClick = isCheckingLongClick;
	}

	public String getItemID() {
		return ItemID;
	}

	/**
	 * Re-keys the stored data from the old id to the new one and saves it.
	 */
	public void setItemID(String oldID, String newID) {
		ItemID = newID;

		if (settingsData != null) {
			settingsData.resetKey(oldID, newID);
			settingsData.save();
		}
	}

	public String getPrefName() {
		return PrefName;
	}

	public void setPrefName(String prefName) {
		PrefName = prefName;
	}

	public void setPowerMenu(DrawerPowerMenu drawerPowerMenu) {
		this.drawerPowerMenu = drawerPowerMenu;
		// Defaults to the number of menu items; setPowerMenuSize can lower it.
		powerMenuSize = this.drawerPowerMenu.item.length;
	}

	// Sets texts, visibility and listeners of power menu items
	private void setPowerMenuItems() {
		if (drawerPowerMenu != null) {
			drawerPowerMenu.setItemsTexts(powerMenuTexts);

			// Listener set
			for (int i = 0; i < drawerPowerMenu.item.length; i++) {
				if (i < powerMenuSize) {
					drawerPowerMenu.setItemVisibility(true, i);
					final int k = i;
					drawerPowerMenu.item[i]
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									openPreferences(k);
								}
							});
				} else {
					drawerPowerMenu.setItemVisibility(false, i);
				}
			}
		}
	}

	public int getPowerMenuSize() {
		return powerMenuSize;
	}

	public void setPowerMenuSize(int num) {
		if (num < 0)
			num = 0;
		powerMenuSize = num;
	}

	public void setPowerRemove(DrawerPowerMenu drawerPowerMenu) {
		this.drawerPowerRemove = drawerPowerMenu;
	}

	public String[] getPowerMenuTexts() {
		return powerMenuTexts;
	}

	public void setPowerMenuTexts(String[] powerMenuTexts) {
		this.powerMenuTexts = powerMenuTexts;
	}

	// Override from outside
	public void openPreferences(int id) {
		isSettingsOpened = true;
	}

	/**
	 * contexty must be an AppCompatActivity for the cast.
	 */
	public void openColorDialog(int color) {
		ColorPickerDialog.newBuilder()
				.setColor(color).show((AppCompatActivity)contexty);
	}

	// Size dialog
	public void openSizeDialog(float ratio) {
		// Opens at ratio times the steps, truncated: 0.37 opens at step 7.
		DialogSeekBar ds = new DialogSeekBar(contexty, "Text Size", sizeSteps);
		ds.setOnDialogSeekBarListener(this.getSizeDialogListener());
		ds.show((int) (ratio * sizeSteps));
	}

	public void openSizeDialog() {
		openSizeDialog(textSizeRat);
	}

	public DialogSeekBar.OnDialogSeekBarListener getSizeDialogListener() {
		return sizeDialogListener;
	}

	public void setSizeDialogListener(
			DialogSeekBar.OnDialogSeekBarListener sizeDialogListener) {
		this.sizeDialogListener = sizeDialogListener;
	}

	/**
	 * The header text is stored as the text, the field setData reads back into the header.
	 */
	public void save() {
		if (settingsData != null) {
			settingsData.setText(this.getHeaderTextString());
			settingsData.setPosition(this.getPosition());
			settingsData.setTextSizeRatio(getTextSizeRatio());
			settingsData.setSizeRatios(this.getSizeRatios());
			settingsData.setMainColor(this.getMainColor());
			settingsData.setTextColor(this.getTextColor());
			settingsData.setBindTextID(bindTextID);
			settingsData.setBindTextConf(bindTextConf);
			settingsData.setType(typey.id());

			settingsData.save();
		}
	}

	/**
	 * Clears stored data only; the view stays in its layout.
	 */
	public void remove() {
		if (settingsData != null) {
			settingsData.clear();
		}
	}

	/**
	 * dialogId is ignored; colorId from setColorDialog picks the paint.
	 */
	@Override
	public void onColorSelected(int dialogId, int color) {
		if(colorId == 0)
			this.setMainColor(color);
		else if(colorId == 1)
			this.setTextColor(color);
	}

	@Override
	public void onDialogDismissed(int dialogId) {
	}

	/**
	 * Base factor 1; subclasses may override it to scale the drawn ratios in landscape.
	 */
	protected float getLandscapeRat() {
		return 1f;
	}

	public long getMillisLongClick() {
		return millisLongClick;
	}

	class TouchableCustomViewScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Per-axis factors above 10 lose 10, then clip to between 0.1 and 10: 12 becomes 2 and
			// 0.05 becomes 0.1. They multiply the stored ratios, which setSizeRatios then clips.
			float maxScale = 10f;
			float minSize = 0.1f;
			float f = Math.max(minSize,
					Math.min(detector.getScaleFactor(), 5f));

			float[] focusDim = new float[] { detector.getFocusX(),
					detector.getFocusY() };
			float[] newScales = new float[] { Math.abs(detector.getScaleFactorX()),
					Math.abs(detector.getScaleFactorY()) };

			for (int i = 0; i < newScales.length; i++) {
				if (newScales[i] > maxScale) {
					newScales[i] -= maxScale;
				}
				newScales[i] = Math.max(minSize, Math.min(newScales[i], maxScale));
			}

			float[] newSizes = Utils.getScaledSizes(sizeRatioSet, newScales);
			setSizeRatios(newSizes);

			float[] newDim = Utils.getShiftedSizes(focusDim,
					Utils.getScaledSizes(getSizes(), -0.5f));
			Utils.transformArrayType(newDim);
			invalidate();

			return true;
		}
	}

	/**
	 * Returning true makes the detector report the second tap, so onTouchEvent calls DoubleTapped.
	 */
	class TouchableCustomViewDoubleTapListener extends
			GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return true;

		}
	}

}
