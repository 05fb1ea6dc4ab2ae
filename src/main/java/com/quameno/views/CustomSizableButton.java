/*
 * A button widget on top of the sizable base widget that adds a centred label, a counter ring and
 * a counter number. It also fills preference bundles and applies colour presets. The preferences
 * constructor loads CustomSizableButtonData, sizes and positions the view, and applies the data
 * last. Drawing order is the base shape, then the disabled overlay, then the optional parts, which
 * are chosen by the visibility flags: flag 0 for the ring, flag 1 for the label and flag 2 for the
 * number.
 */
package com.quameno.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import com.quameno.utils.Utils;

@SuppressLint("DefaultLocale")
public class CustomSizableButton extends CustomSizableBaseWidget {
	public enum PreferencesScreenType{APPEARANCE, OBSTACLES, GENERAL, COPY_DESIGN}
	
	public static float []RATIO_SIZE = {0.5f,0.5f};
	private boolean isWithCounter = true;

	enum AppearancePreset{ Blue, Green, Orange, Red, Black}

	public boolean isWithCounter() {
		return isWithCounter;
	}

	public void setWithCounter(boolean isWithCounter) {
		this.isWithCounter = isWithCounter;
	}

	private int maxCounterValue=0;
	private int currCounterValue=0;

	public CustomSizableButton(Context context) {
		super(context);
	}
	public CustomSizableButton(Context context, float sizes) {
		super(context, sizes);
	}
	public CustomSizableButton(Context context,int type, float []sizes_ratios, float []original_sizes, int []colors, boolean shouldBeShown[]) {
		super(context, type, sizes_ratios, original_sizes,colors, shouldBeShown);
	}
	public CustomSizableButton (Context context,AttributeSet attrs) {
	    super(context, attrs);
	    
	}
	
	
	/**
	 * Steps run in order: load the stored data, give both dimensions the same size, build a
	 * temporary button only to read its size ratios, set the default position, and re-initialise
	 * with those ratios.
	 */
	public CustomSizableButton(Context context, String sName, String prefsName, String subID){
    	super (context);
		SharedPreferences prefs = context.getSharedPreferences(sName, Context.MODE_PRIVATE);
    	
		CustomSizableButtonData csData = new CustomSizableButtonData(context, prefs, prefsName, subID) ;
		csData.load();

		int min = Utils.getScreenMaxSize(context, 0.33333334F);

    	float [] originalSizes ;
    	originalSizes = new float[]{min,min};
    	CustomSizableButton customSizedButton = new CustomSizableButton(context,csData,originalSizes);
    	setDefaultPosition(getButtonsDefaultPosition(context));
		reINI(customSizedButton.getSizeRatios(), originalSizes);
		// INI puts back the default colours and flags, so setData must come after it for the
		// loaded values to win.
		INI(context);

		setData(csData);
		
	}
	
	public CustomSizableButton(Context context, CustomSizableButtonData data,float[] OS){
		this(context, data.getType(), data.getSizeRatios(),OS, data.getColors(), data.getIsShows());
	}
	
	@Override
	public void setData(TouchableCustomViewData data){
		super.setData(data); 
		// Any data passed here must be a CustomSizableButtonData, or the cast throws
		// ClassCastException.
		final CustomSizableButtonData data2 = (CustomSizableButtonData) data;
		setSizeRatios(data2.getSizeRatios());
		setColors(data2.getColors());
		setOptionsShows(data2.getIsShows());
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The base is drawn first, so the label and counter sit on top of the shape.
		super.onDraw(canvas);
		if (isINI && typey !=ViewType.TEXT){
			float[] borderSizes = checkMainSize();
			
			checkDrawEnabled(canvas);
			// Both texts start at the centre, lowered by a quarter of the text height. When both
			// are shown, the label moves up half a height and the number moves down half a height.
			// For a 40 px text height, a lone text sits at centre+10, while together the label
			// sits at centre-10 and the number at centre+30.
			if(optionsShows[1]){
				if (mainText!=null){
					paints[2].setTextSize(originalSize*scaleViewRat);
					float []pSize = Utils.getPaintTextSize(paints[2], mainText.toString());
					float[] textPosition = new float[]{WidthF/2F,HeightF/2F};
					textPosition[1]+=pSize[1]/4F;
					if (optionsShows[2]){
						textPosition[1]-=pSize[1]/2F;
					}
					drawText(canvas, paints[2], mainText.toString(), textPosition);
				}
			}
			
	        if (isWithCounter()){
				if(optionsShows[0]){
					drawCounter(canvas, borderSizes);
				}
				if(optionsShows[2]){
					String drawValue =  String.valueOf(currCounterValue);
					paints[3].setTextSize(originalSize*scaleViewRat);
					float []pSize = Utils.getPaintTextSize(paints[3], drawValue);
					float[] textPosition = new float[]{WidthF/2F,HeightF/2F};
					textPosition[1]+=pSize[1]/4F;
					if (optionsShows[1]){
						textPosition[1]+=pSize[1]/2F;
					}
					drawText(canvas, paints[3], drawValue, textPosition);
				}
				
	        }
		}		
	}
	
	
	/**
	 * The ring stroke is a tenth of the smaller border dimension: 300 by 200 gives 20. The sizes
	 * are then passed to Utils.getShiftedSizes with -19 (-counterWidth+1) before the superclass
	 * drawCounter draws progress as current out of max.
	 */
	private void drawCounter(Canvas canvas, float[] borderSizes){
		float counterWidth = Math.min(borderSizes[0],borderSizes[1]) / 10f;
		paints[1].setStrokeWidth(counterWidth);
		float[] counterBorderSizes = Utils.getShiftedSizes(borderSizes,-counterWidth+1F);
		drawCounter(canvas,paints[1],counterBorderSizes,currCounterValue,maxCounterValue);

	}

	public void setCounterValues(int max, int curr){
		maxCounterValue = max;
		currCounterValue= curr;
		
		invalidate();
	}
	/**
	 * This uses float division, so a max of 0 gives NaN when current is 0 and Infinity when
	 * current is positive.
	 */
	public float getCounterRatio(){
		return ((float)(currCounterValue)/maxCounterValue)*1f;
	}
	
	public int getCounterValueCurrent(){
		return currCounterValue;
	}

	public int getCounterValueMax(){
		return maxCounterValue;
	}
	
	
	/**
	 * Names are returned in enum order with underscores turned into spaces, so COPY_DESIGN becomes
	 * "COPY DESIGN". Each position matches the index that openPreferences(int) takes.
	 */
	public String[] getPreferencesTypes(){
		final PreferencesScreenType[] values = PreferencesScreenType.values();
		final String[] result = new String[values.length];
		for (int i = 0; i < values.length; ++i) {
			result[i] = values[i].toString();
			result[i] = result[i].replace('_', ' ');
		}
		return result;
	}
	@Override
	public void openPreferences(int which) {
		super.openPreferences( which);
		// An index past the last enum value gets only the superclass handling.
		if (which< PreferencesScreenType.values().length ){
			openPreferences(PreferencesScreenType.values()[which]);
		}	
	}
	/**
	 * Every screen puts the preference name and item id into the bundle. APPEARANCE adds the
	 * label, counter maximum, counter flag and size ratios; GENERAL adds only the ratios;
	 * OBSTACLES adds nothing more; and COPY_DESIGN calls Copied.
	 */
	public void openPreferences(PreferencesScreenType select){
		Bundle bundle = new Bundle();
		bundle.putString("Peference_Name", getPrefName());
		bundle.putString("Peference_SubID", (getItemID()));
		
		if ((select==PreferencesScreenType.APPEARANCE)){
			// mainText must be non-null here, because toString is called on it.
			bundle.putString("Name", (mainText.toString()));
			bundle.putInt("NumberObstacles", (maxCounterValue));
			bundle.putBoolean("isWithCounter", isWithCounter());

			bundle.putFloatArray("sizeRatios", (getSizeRatios()));
		}else if((select==PreferencesScreenType.OBSTACLES)){
		}else if((select==PreferencesScreenType.GENERAL)){
			bundle.putFloatArray("sizeRatios", (getSizeRatios()));
		}else if ((select==PreferencesScreenType.COPY_DESIGN)){
			Copied();
		}
		
	}

	public void setPreset(int which){
		// The index is taken against AppearancePreset.values(), so it must be below 5 or an
		// ArrayIndexOutOfBoundsException is thrown.
		setPreset(AppearancePreset.values()[which]);
	}
	
	public void setPreset(AppearancePreset preset){
		setColors(getPresetColors(preset));
	}
	
	/**
	 * Each preset gives four colour ints, one for each paint slot. The starting array equals Blue,
	 * so a null preset also returns Blue.
	 */
	public static int[] getPresetColors(AppearancePreset preset){
		int c[]={-1324064299, -1509949441, -1509949441, -1509949441};
		
		if (preset==AppearancePreset.Blue){
			 c= new int[]{-1324064299, -1509949441, -1509949441, -1509949441};
		}else if (preset==AppearancePreset.Green){
			 c= new int[]{-1575173307, -1509949441, -1509949441, -1509949441};
		}else if (preset==AppearancePreset.Orange){
			 c= new int[]{-1695905013, 1862270720, -1509949441, -1509949441};
		}else if (preset==AppearancePreset.Red){
			 c= new int[]{-1560664299, 1862205512, -1509949441, -1509949441};
		}else if (preset==AppearancePreset.Black){
			 c= new int[]{-820570862, -1911615470, -1509949441, -1509949441};
		}
		return c;
	
	}
	
	public void setPreset(String prefName){
		// Loads the named preset's stored settings and applies them through setData, which also
		// resets ratios, colours and flags.
		CustomSizableButtonData data = new CustomSizableButtonData(contexty, prefName); data.load();
		setData(data);
	}
	
	public void generateColors(){
			// Asks for four colours, one for each paint slot.
			setColors(Utils.generateColorList(4));
	}
	
	public void openPresetDialog(){
		AppearancePreset [] values = AppearancePreset.values();
		CharSequence items[] = new CharSequence[values.length];

		// Items are listed in enum order, so the tapped index passes straight to setPreset(int).
		for(int i=0;i<values.length;++i)
			items[i]=values[i].toString();

		AlertDialog.Builder builder = new AlertDialog.Builder(contexty);
		builder.setTitle("Button presets");
		
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	setPreset(which);
		    }
		}).show();
		
		
	}
	
	
	/**
	 * Returns the screen centre raised by 100 dp. At density 2 on a 1080 by 1920 screen, that
	 * gives (540, 760). The int subtraction truncates any fractional result.
	 */
	private int [] getButtonsDefaultPosition(Context con){
		DisplayMetrics metrics = con.getResources().getDisplayMetrics();
		float topMargin = 50*metrics.density;
		float extraMargin = 50*metrics.density;
		getOriginalAbsoluteSizes();
		int[] position  = new int[2]; 
		position[0] = metrics.widthPixels/2;
		position[1] = metrics.heightPixels/2;

		position[1] -= topMargin+extraMargin;
		
		return position;
	}
	
	@Override
	public void save(){
		super.save();
	}
	
	
}
