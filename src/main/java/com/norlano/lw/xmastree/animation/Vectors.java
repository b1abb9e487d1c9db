/*
 * Euclidean length of a vector of any size; e.g. (3, 4) gives 5.
 */
package com.norlano.lw.xmastree.animation;

public class Vectors {
	// Length of a vector
	public static float magnitude(float vector[]) {
		float result=0;

		for(int i=0;i<vector.length;i++) {
			result+=vector[i]*vector[i];
		}

		return (float) Math.sqrt(result);
	}	
}
