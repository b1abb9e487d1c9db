/*
 * Reads a color resource and unpacks its red, green and blue bytes into floats from 0 to 1, each
 * multiplied by alpha, with the fourth slot fixed at 1.
 */
package com.norlano.lw.xmastree.animation;

import android.content.Context;

public class ColorUtils {
	// Convert color to RGBA
	public static float[] colorToRgba(Context context, int resource, float alpha) {
		float rgba[]=new float[4];
		
		// Convert to rgba
		int color=context.getResources().getColor(resource);
		rgba[0]=((color&0x00ff0000)>>16)*alpha/255f;
		rgba[1]=((color&0x0000ff00)>>8)*alpha/255f;
		rgba[2]=(color&0x000000ff)*alpha/255f;
		rgba[3]=1;
		
		return rgba;
	}
}
