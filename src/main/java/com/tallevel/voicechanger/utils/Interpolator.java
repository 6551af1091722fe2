/*
 * Maps a value linearly from one range onto another. For example, 5 in 0..10 maps to 150 in
 * 100..200, and values outside the input range extrapolate past the output range.
 */
package com.tallevel.voicechanger.utils;

public class Interpolator {
	public static float mapRange(float value, float inMin, float inMax, float outMin, float outMax){
		float porc = (value - inMin) / (inMax- inMin);
		return outMin + ((outMax - outMin) * porc);
	}
}
