/*
 * Keeps a list of strings as one encoded string under prefsKey in SharedPreferences and reads it
 * back. load takes the string from sharedPref, or, when none is set, from the prefsStr given to
 * the constructor, decodes it with Utils and sets isNew when nothing usable was found. save writes
 * getValues(), which is empty unless overridden, so the no-argument save stores an empty list.
 * setPrefsKey has to be called before load, save or clear.
 */
package com.quameno.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class PreferenceData {

	private String prefsKey;
	private String prefsStr;
	private boolean isNew = false;
	private SharedPreferences sharedPref;
	protected Context contexty;

	public PreferenceData(Context c, SharedPreferences p) {
		contexty = c;
		setSharedPref(p);
	}

	public PreferenceData(Context c, String prefsStr) {
		contexty = c;
		setSharedPref(null);
		this.prefsStr = prefsStr;
	}

	public PreferenceData(Context c) {
		contexty = c;
		setSharedPref(null);
	}

	public ArrayList<String> load() {
		ArrayList<String> prefsInfo = null;
		if (sharedPref != null)
			prefsStr = getSharedPref().getString(getPrefsKey(), null);
		// A null, empty or empty-decoding string all leave prefsInfo null, so isNew becomes true.
		if (prefsStr != null && !prefsStr.equals("")) {
			prefsInfo = Utils.getStringArrayListFromString(prefsStr);
			if (prefsInfo.size() == 0)
				prefsInfo = null;
		}
		isNew = prefsInfo == null;
		return prefsInfo;
	}

	public ArrayList<String> getValues() {
		return new ArrayList<String>();
	}

	/**
	 * Uses sharedPref, which the Context and Context-plus-String constructors leave null until
	 * setSharedPref is called.
	 */
	public void save() {
		save(getSharedPref());
	}

	public void save(ArrayList<String> prefsInfo) {
		save(getSharedPref(), prefsInfo);
	}

	public void save(SharedPreferences p) {
		save(p, getValues());
	}

	public void save(SharedPreferences p, ArrayList<String> prefsInfo) {
		// A null list writes nothing and leaves any stored value in place.
		if (prefsInfo != null) {
			String prefsInfoStr = Utils.getStringFromStringArrayList(prefsInfo);
			SharedPreferences.Editor editor = p.edit();

			editor.putString(getPrefsKey(), prefsInfoStr);
			// apply writes the change to disk in the background, without returning a result.
			editor.apply();
		}
	}

	public void clear() {
		SharedPreferences.Editor editor = sharedPref.edit();

		editor.remove(getPrefsKey());
		editor.apply();
	}

	public void saveTo(SharedPreferences p) {
		save(p);
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	public String getPrefsKey() {
		return prefsKey;
	}

	public void setPrefsKey(String stringKey) {
		this.prefsKey = stringKey;
	}

	public SharedPreferences getSharedPref() {
		return sharedPref;
	}

	public void setSharedPref(SharedPreferences sharedPref) {
		this.sharedPref = sharedPref;
	}

	/**
	 * Turns "None", "", " " and "null" into null; str itself must not be null.
	 */
	public String checkString(String str) {
		if (str.equals("None") || str.equals("") || str.equals(" ")
				|| str.equals("null"))
			return null;
		else
			return str;
	}

}
