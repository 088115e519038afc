/*
 * Clamps a value into [min, max] for double, float and int; for example, toRange(12, 0, 10) gives
 * 10 and toRange(-3, 0, 10) gives 0, and if min exceeds max the result is max.
 */
package com.briravex.utilities;

public class MathUtilities {
	
	public static double toRange(double value, double min, double max) {
		if (value < min) value = min;
		if (value > max) value = max;
		return value;
	}
	
	public static float toRange(float value, float min, float max) {
		if (value < min) value = min;
		if (value > max) value = max;
		return value;
	}
	
	public static int toRange(int value, int min, int max) {
		if (value < min) value = min;
		if (value > max) value = max;
		return value;
	}

}
