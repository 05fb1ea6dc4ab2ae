/*
 * Persisted settings for the button. It appends three visibility flags and four colours after the
 * base values, and load reads them back from the same offsets. Entries that are new get the Blue
 * preset colours.
 */
package com.quameno.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import java.util.ArrayList;

public class CustomSizableButtonData extends TouchableCustomViewData {


	private int []colors ={Color.BLUE, Color.YELLOW, Color.WHITE, Color.WHITE};
	private boolean []isShows ={true, true, true};

	public CustomSizableButtonData(Context context, SharedPreferences prefs, String prefName, String subID) {
		super(context,prefs, prefName,subID);
		setSizeRatios(new float[]{0.5f,0.5f});
	}
	public CustomSizableButtonData(Context context, String presetName) {
		super(context, presetName);
		
	}

	@Override
	public ArrayList<String> load() {
		// The base values take the first getIniMaxLen entries, and the flags and colours follow.
		// With an iniMaxLen of 5, the flags are read from 5 to 7 and the colours from 8 to 11.
		// Nothing extra is read unless the list is longer than iniMaxLen.
		ArrayList<String> array = super.load();
		if (array != null){
			int iniMaxLen = getIniMaxLen();
			if (array.size()>iniMaxLen){
				
				for(int i=0;i<getIsShows().length;++i){
					// This writes into the existing arrays in place rather than replacing them.
					isShows[i] = Boolean.parseBoolean(array.get(i+iniMaxLen));
				}
				// colors follow the visibility flags
				int j = iniMaxLen+getIsShows().length;
				
				for(int i=0;i<getColors().length;++i,++j){
					colors[i] = Integer.parseInt(array.get(j));
				}
			}
				
		}

		if (isNew()){
			setColors(CustomSizableButton.getPresetColors(CustomSizableButton.AppearancePreset.Blue));
		}

		// This returns null whatever the base load returned.
		return null;
	}

	@Override
	public ArrayList<String> getValues() {
		ArrayList<String> array =super.getValues();
		// The flags come first and then the colours, the same order that load reads back.
		for(int i=0;i<getIsShows().length;++i){
			array.add(String.valueOf(getIsShows()[i]).toString());
		}
		for(int i=0;i<getColors().length;++i){
			array.add(String.valueOf(getColors()[i]).toString());
		}
		return array;
	}
	
	public int[] getColors() {
		return colors;
	}
	public void setColors(int[] colors) {
		this.colors = colors;
	}

	public boolean[] getIsShows() {
		return isShows;
	}
	public void setIsShows(boolean []isShows) {
		this.isShows = isShows;
	}
	public void setIsShows(int which, boolean showy) {
		this.isShows[which] = showy;
	}
	
}
