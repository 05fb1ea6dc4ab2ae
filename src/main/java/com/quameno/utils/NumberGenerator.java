/*
 * Draws random integers and floats within inclusive bounds, optionally skipping excluded values,
 * and picks random entries from arrays and lists. The exclusion methods draw from a range shrunk
 * by the number of exclusions, then shift the draw up once for each excluded value not above it,
 * which needs the exclusions in ascending order.
 */
package com.quameno.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class NumberGenerator {
	public static int getRandomNumberExclude(int[] MinMax,
			ArrayList<Integer> exclude) {
		ArrayList<Integer> exc = new ArrayList<Integer>();
		exc.addAll(exclude);
		Collections.sort(exc);
		int min = MinMax[0];
		int max = MinMax[1];
		// Example: min 1, max 5, exclude {2,4}: nextInt(3) gives 0..2, so 1..3; a 2 passes 2 and
		// becomes 3, then stops at 4; a 3 becomes 4, then 5. More exclusions than values gives
		// nextInt a non-positive bound, which throws.
		int valret = min + new Random().nextInt(max - min + 1 - exc.size());
		for (int oi : exc) {
			if (valret < oi)
				break;
			valret++;
		}
		return valret;
	}

	public static float getRandomNumberExclude(int min, int max,
			int... exclude) {
		// The varargs are not sorted here, so callers must pass them ascending.
		int valret = min + new Random().nextInt(max - min + 1 - exclude.length);
		for (int oi : exclude) {
			if (valret < oi)
				break;
			valret++;
		}
		return valret;
	}

	public static float getRandomNumberExclude(float[] MinMax,
			int... exclude) {
		return getRandomNumberExclude((int) MinMax[0], (int) MinMax[1], exclude);
	}

	public static float getRandomNumber(float min, float max) {
		// Truncating gives 0..max-min for whole bounds, e.g. 2..4 yields 2, 3 or 4.
		return min + ((int) (Math.random() * (max - min + 1)));
	}

	public static int getRandomNumber(int min, int max) {
		return (int) getRandomNumber((float) min, (float) max);
	}

	public static int getRandomNumber(int[] MinMax) {
		return (int) getRandomNumber((float) MinMax[0], (float) MinMax[1]);
	}

	public static float getRandomNumber(float max) {
		return getRandomNumber(0, max);
	}

	public static String getRandomOperatorPlusMinus() {
		String[] ArrSigns = { "+", "-" };
		return getRandomOperator(ArrSigns);
	}

	public static String getRandomOperator(String[] operatorArray) {
		return operatorArray[getRandomNumber(0, operatorArray.length - 1)];
	}

	public static int getRandomFromArrayListInt(ArrayList<Integer> arr) {
		return arr.get(getRandomNumber(0, arr.size() - 1));
	}
}
