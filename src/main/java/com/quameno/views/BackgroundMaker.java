/*
 * Builds two-color GradientDrawable backgrounds from color resource ids and pairs them into
 * StateListDrawables for buttons. Corner radius is scaled from a reference of CornerRadiusRef px
 * on an 800 px tall screen to the real screen height, and a radial gradient uses half the larger
 * of the two sizes given at construction. The predefined enums map to holo color resources. Every
 * overload ends in the six-argument createGradientDrawable and the two-drawable
 * createButtonStateListDrawable.
 */
package com.quameno.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;

public class BackgroundMaker {

	private Context contexty;
	private int pWidth = 0;
	private int pHeight = 0;
	private int SizeMax = 0;
	private int SizeMin = 0;

	public enum PredefinedGradients {
		Blue_Cobalt, LightYellow_Orange, LightGreen_Green, LightRed_Red
	}

	public enum PredefinedGradientsMode {
		LINEAR, RADIAL
	}

	public enum PredefinedButtonStates {
		Blue_Orange, Green_Orange, Red_Orange
	}

	public BackgroundMaker(Context c) {
		contexty = c;
		// The field initializers run before this body, so the 0 here replaces the default 10 and
		// gives square corners; sizes 0 also make any radial radius 0.
		CornerRadiusRef = 0;
		INI(0, 0);
	}

	public BackgroundMaker(Context c, int pW, int pH) {
		contexty = c;
		INI(pW, pH);
	}

	int widthScr, heightScr;
	/**
	 * The radius scales with screen height alone, using heightRef.
	 */
	int widthRef = 480, heightRef = 800;
	int CornerRadiusRef = 10;
	

	private void INI(int pW, int pH) {
		DisplayMetrics wm;
		wm = new DisplayMetrics();
		wm = contexty.getResources().getDisplayMetrics();
		heightScr = wm.heightPixels;
		widthScr = wm.widthPixels;
		pWidth = pW;
		pHeight = pH;
		// Equal sides go to the else branch, which gives the same result.
		if (pWidth > pHeight) {
			SizeMax = pWidth;
			SizeMin = pHeight;
		} else {
			SizeMax = pHeight;
			SizeMin = pWidth;
		}
	}

	public GradientDrawable createGradientDrawable(
			PredefinedGradients gradientName,
			PredefinedGradientsMode gradientMode) {
		GradientDrawable result = null;
		// Blue_Cobalt falls to the default case, which uses holo_blue_dark at both ends and so
		// paints one solid color.
		switch (gradientName) {
		case LightYellow_Orange:
			result = createGradientDrawable(android.R.color.holo_orange_light,
					android.R.color.holo_orange_dark, gradientMode);
			break;
		case LightGreen_Green:
			result = createGradientDrawable(android.R.color.holo_green_light,
					android.R.color.holo_green_dark, gradientMode);
			break;
		case LightRed_Red:
			result = createGradientDrawable(android.R.color.holo_red_light,
					android.R.color.holo_red_dark, gradientMode);
			break;
		default:
			result = createGradientDrawable(android.R.color.holo_blue_dark,
					android.R.color.holo_blue_dark, gradientMode);
			break;
		}

		return result;
	}

	public GradientDrawable createGradientDrawable(int startColorI,
			int endColorI, PredefinedGradientsMode gradientMode) {
		return createGradientDrawable(startColorI, endColorI, gradientMode,
				GradientDrawable.Orientation.TOP_BOTTOM);
	}

	public GradientDrawable createGradientDrawable(int startColorI,
			int endColorI, PredefinedGradientsMode gradientMode,
			GradientDrawable.Orientation orientation) {
		GradientDrawable result = null;
		// Example: reference 10 on a 1920 px tall screen gives 10 / 800 * 1920 = 24 px; the
		// Context-only constructor gives 0.
		int Radius = (int) (CornerRadiusRef / (float) heightRef * heightScr);
		int gradientType = GradientDrawable.LINEAR_GRADIENT;
		int gradientRadius = 0;
		if (gradientMode == PredefinedGradientsMode.LINEAR) {
			gradientType = GradientDrawable.LINEAR_GRADIENT;
		} else if (gradientMode == PredefinedGradientsMode.RADIAL) {
			gradientType = GradientDrawable.RADIAL_GRADIENT;
			// Half of the larger side, e.g. 300x200 gives 150; LINEAR and a null mode keep type
			// LINEAR_GRADIENT with radius 0.
			gradientRadius = SizeMax / 2;
		}
		result = createGradientDrawable(orientation, startColorI, endColorI,
				Radius, gradientType, gradientRadius);
		return result;
	}

	public GradientDrawable createGradientDrawable(
			GradientDrawable.Orientation orientation, int startColorI,
			int endColorI, int Radius, int gradientType, int gradientRadius) {
		GradientDrawable result;
		// The colors are resolved through getColor, so the arguments must be color resource ids,
		// not ARGB values.
		result = new GradientDrawable(orientation, new int[] {
				contexty.getResources().getColor(startColorI),
				contexty.getResources().getColor(endColorI) });
		result.setCornerRadius(Radius);
		result.setGradientType(gradientType);
		result.setGradientRadius(gradientRadius);

		return result;
	}

	public StateListDrawable createButtonStateListDrawable(
			PredefinedButtonStates states, PredefinedGradientsMode gradientMode) {
		StateListDrawable result = null;
		GradientDrawable grad1, grad2;
		// The Blue_Orange pair is built first, and it is what remains if no case below matches.
		grad1 = createGradientDrawable(PredefinedGradients.Blue_Cobalt,
				gradientMode);
		grad2 = createGradientDrawable(PredefinedGradients.LightYellow_Orange,
				gradientMode);
		result = createButtonStateListDrawable(grad1, grad2);
		switch (states) {
		case Blue_Orange:
			grad1 = createGradientDrawable(PredefinedGradients.Blue_Cobalt,
					gradientMode);
			grad2 = createGradientDrawable(
					PredefinedGradients.LightYellow_Orange, gradientMode);
			result = createButtonStateListDrawable(grad1, grad2);
			break;
		case Green_Orange:
			grad1 = createGradientDrawable(
					PredefinedGradients.LightGreen_Green, gradientMode);
			grad2 = createGradientDrawable(
					PredefinedGradients.LightYellow_Orange, gradientMode);
			result = createButtonStateListDrawable(grad1, grad2);
			break;
		case Red_Orange:
			grad1 = createGradientDrawable(PredefinedGradients.LightRed_Red,
					gradientMode);
			grad2 = createGradientDrawable(
					PredefinedGradients.LightYellow_Orange, gradientMode);
			result = createButtonStateListDrawable(grad1, grad2);
			break;
		default:
			break;
		}

		return result;
	}

	public StateListDrawable createButtonStateListDrawable(int startColorI,
			int endColorI, int startColorI2, int endColorI2,
			PredefinedGradientsMode gradientMode) {
		StateListDrawable result;
		GradientDrawable grad1, grad2;
		grad1 = createGradientDrawable(startColorI, endColorI, gradientMode);
		grad2 = createGradientDrawable(startColorI2, endColorI2, gradientMode);
		result = createButtonStateListDrawable(grad1, grad2);

		return result;
	}

	public StateListDrawable createButtonStateListDrawable(int startColorI,
			int endColorI, int startColorI2, int endColorI2,
			PredefinedGradientsMode gradientMode,
			GradientDrawable.Orientation orientation) {
		StateListDrawable result;
		GradientDrawable grad1, grad2;
		grad1 = createGradientDrawable(startColorI, endColorI, gradientMode,
				orientation);
		grad2 = createGradientDrawable(startColorI2, endColorI2, gradientMode,
				orientation);

		result = createButtonStateListDrawable(grad1, grad2);

		return result;
	}

	public StateListDrawable createButtonStateListDrawable(GradientDrawable grad1,
			GradientDrawable grad2) {
		StateListDrawable result;
		result = new StateListDrawable();
		// StateListDrawable uses the first entry whose states match, so the empty default set must
		// be added last or it would also catch pressed and focused.
		result.addState(new int[] { android.R.attr.state_pressed },grad2); // if pressed
		result.addState(new int[] {android.R.attr.state_focused },grad2); // if focused
		result.addState(new int[] {}, grad1); // default
		return result;
	}
}
