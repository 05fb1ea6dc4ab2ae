/*
 * A custom view that draws a filled oval or rounded rectangle, with a highlight shape behind it
 * while highlighted, before the drawing of TouchableCustomView runs on top. It keeps a colour
 * array and a matching Paint array, which INI builds: slot 0 fills the shape, slot 1 is a stroke
 * paint, and slots 2 and 3 are centred text paints. Colours written through setColors also go to
 * the attached settings data when there is one. The visibility flags are only stored and redrawn
 * here, for subclasses to read.
 */
package com.quameno.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.quameno.utils.Utils;

@SuppressLint("DefaultLocale")
public class CustomSizableBaseWidget extends TouchableCustomView{
	
	/**
	 * One Paint per colour slot; INI configures indexes 0 to 3 directly, so every colour array
	 * passed to INI needs at least four entries.
	 */
	protected Paint []paints;

	protected int colorsy[];
	
	protected int colorId =0 ;
	
	protected boolean optionsShows[];
	
	public CustomSizableBaseWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public CustomSizableBaseWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		INI(context, 0, new int[]{Color.TRANSPARENT, Color.YELLOW, Color.BLUE, Color.BLUE}, new boolean[]{true, true, true, true, true, true});
	}

	public CustomSizableBaseWidget(Context context,
			CustomSizableButtonData data, float[] original_sizes
			) 
	{
		this(context, data.getType(), data.getSizeRatios(), original_sizes, data.getColors(), data.getIsShows());
	}
	
	
	public CustomSizableBaseWidget(Context context,int type, float []sizes_ratios, float []original_sizes, int []colors, boolean shouldBeShown[]) {
		super(context, sizes_ratios, original_sizes);
		INI(context, type, colors, shouldBeShown) ;
	}


	public CustomSizableBaseWidget(Context context, float sizes) {
		super(context, sizes);
		INI(context, 0, new int[]{Color.BLUE, Color.YELLOW, Color.WHITE, Color.WHITE}, new boolean[]{false, true, false});

	}
	
	public CustomSizableBaseWidget(Context context) {
		super(context);
		INI(context);
	}

	
	protected void INI(Context context) 
	{
		INI(context,0, new int[]{Color.BLUE, Color.YELLOW, Color.WHITE, Color.WHITE}, new boolean[]{false, true, false});

	}
	/**
	 * Both arrays are sized to the colour count before setColors runs, because setColors writes
	 * into colorsy and paints by index.
	 */
	protected void INI(Context context,int type, int []colors, boolean shouldBeShown[]) 
	{
		isInEditMode();
		
		colorsy = new int[colors.length];
		paints = new Paint[colors.length];
		
		for (int i = 0; i < colors.length; ++i) {
			paints[i]= new Paint();
			paints[i].setAntiAlias(true);
		}
		
		setType(ViewType.fromId(type));
		this.setColors(colors);
		this.setOptionsShows(shouldBeShown);
		
		paints[0].setStrokeWidth(0);

		paints[1].setStyle(Paint.Style.STROKE);

		paints[2].setStrokeWidth(3);
		paints[2].setTextAlign(Paint.Align.CENTER);
		
		paints[3].setStrokeWidth(3);
		paints[3].setTextAlign(Paint.Align.CENTER);

		// originalSize is the base text size; subclasses multiply it by scaleViewRat when they
		// draw text.
		originalSize = this.getRelativeSize(70);
		
		invalidate() ;
	}
	
	@Override
	public void setData(TouchableCustomViewData data){
		super.setData(data); 
	}
	
	/**
	 * Sets the size ratios and recomputes the original size.
	 * @param          RatioSizes     width, height
	 */
	@Override
	public void setSizeRatios(float[] RatioSizes) {
		super.setSizeRatios(RatioSizes);
		// originalSize is recomputed after every ratio change, in the same way INI sets it.
		originalSize = this.getRelativeSize(70);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (isINI){
			if (typey != ViewType.TEXT){
				 float []borderSizes = checkMainSize();
				 float []selectedSizes = checkSelectedSize();
					float pStart[] = getPositionReference();
					// fixed vertical offset subtracted from both sizes
					pStart[1]+=60;
					// Both dimensions lose the same amount: with a reference y of 0 the offset is
					// 60, so a 300 by 200 border becomes 240 by 140.
					borderSizes[0]-= pStart[1];
					borderSizes[1]-= pStart[1];
					selectedSizes[0] -= pStart[1];
					selectedSizes[1] -= pStart[1];
				if(typey == ViewType.ROUND){
					isLongClick();
					// The highlight is drawn first, so the shape in paints[0] is painted over it.
					if (isHighlighted)
						canvas.drawOval(Utils.getRectangleFromCenterPoint(WidthF/2,HeightF/2,selectedSizes), paintSelected);
					canvas.drawOval(Utils.getRectangleFromCenterPoint(WidthF/2,HeightF/2,borderSizes), paints[0]);
				}
				else if (typey == ViewType.RECTANGLE){
					isLongClick();
					if (isHighlighted)
						canvas.drawRoundRect(Utils.getRectangleFromCenterPoint(WidthF/2,HeightF/2,selectedSizes), rounder[0], rounder[1], paintSelected);
						
					canvas.drawRoundRect(Utils.getRectangleFromCenterPoint(WidthF/2, HeightF/2, borderSizes),rounder[0],rounder[1], paints[0]);
				}
			}
		}
		super.onDraw(canvas);
	}
	
	
	/**
	 * Draws the disabled overlay in paintEnabled at the full main size, without the 60 offset that
	 * onDraw applies; subclasses call it during their own drawing.
	 */
	protected void checkDrawEnabled(Canvas canvas) {
		if (!isEnabled){
			if(typey == ViewType.ROUND){
				canvas.drawOval(Utils.getRectangleFromCenterPoint(WidthF/2,HeightF/2, checkMainSize()), paintEnabled);
			} else if (typey == ViewType.RECTANGLE){
				canvas.drawRoundRect(Utils.getRectangleFromCenterPoint(WidthF/2,HeightF/2, checkMainSize()), rounder[0], rounder[1], paintEnabled);
			}
			
		}
		
	}
	
	public boolean[] getOptionsShows() {
		return optionsShows;
	}

	public void setOptionsShows(boolean[] shouldBeShown) {
		this.optionsShows = shouldBeShown;
		invalidate();
	}

	public void setColors(int[] color) {
		for (int i = 0; i < color.length; ++i) {
			setColors(i, color[i]);
		}
	}
	
	/**
	 * The index must fall within both arrays. When settings data is attached, the whole colorsy
	 * array is handed to it, so the stored colours match what is drawn.
	 */
	public void setColors(int index, int color) {
		colorsy[index] = color;
		paints[index].setColor(colorsy[index]);
		
		if (settingsData!=null) {
			((CustomSizableButtonData)settingsData).setColors(colorsy);
		}
		invalidate();
	}
	
	public int[] getColors()
	{
		return colorsy;
	}
		

	@Override
	public void ClickIt(boolean dontOpenSettings){super.ClickIt(dontOpenSettings); isLongClick();}
	
	@Override
	public void setColorDialog(int which) {
		// Remembers which slot is being edited and opens the dialog with that slot's current
		// colour.
		colorId = which;		 
		openColorDialog(colorsy[colorId]);
	}
	
	
	
	/**
	 * Both paths only redraw; the non-instant path first asks for confirmation, and Cancel does
	 * nothing.
	 */
	public void reset(boolean instant){
		
		if (instant){
			invalidate();
		}
		else{

			new AlertDialog.Builder(contexty)
			.setTitle("Reset?")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			     @Override
			     public void onClick(DialogInterface dialog, int which) { 
			    	 invalidate();
			     }
			}).setNegativeButton("Cancel", null)
			.show();
		}
	}
	
	
	
	@Override
	protected float getLandscapeRat() {
		return 2f;
	}
 
}
