/*
 * Tracks one window over SnowEffect's particle buffer. advance grows age and derives an integer
 * start index and a visible count from it, so the window sweeps through the buffer, signalling
 * once when a successor is due and again when it is empty; reset restarts age and draws a new
 * random Y rotation.
 */
package com.norlano.lw.xmastree.effects;

import android.opengl.Matrix;

class SnowFlake {
	
	final SnowEffect owner;

	public SnowFlake(SnowEffect snow) {
		this.owner = snow;
		rotation = new float[9];
		finished = false;
	}
	
	int startIndex;
	int visibleCount;
	float age;
	float[] rotation;
	boolean finished;
	
	
	public int advance(float deltaTime){
		int state = 0;
		this.age += deltaTime;
		// With 310 particles, age 12 gives start -190 and 121 visible; age 31 gives start 0 and
		// 310 visible; age 40 gives start 90 and 220 visible.
		int start = (int) (this.age * this.owner.particlesPerRing) - this.owner.flakeCount;
		if (start < 0){
			this.startIndex = 0;
			this.visibleCount = this.owner.flakeCount + start + 1;
		}
		if (start >= 0){
			this.startIndex = start;
			this.visibleCount = this.owner.flakeCount;
			
			// True for any start above 0; the first time only, state 1 asks the owner for a
			// successor.
			if (this.owner.flakeCount + start > this.owner.flakeCount){
				this.visibleCount =  this.owner.flakeCount - start;
				if (!this.finished){
					this.finished = true;
					state = 1;
				}
			}
		}
		// At age 62, start reaches 310, so the window is empty and state 2 releases it.
		if (this.startIndex >= this.owner.flakeCount){
			state = 2;
		}
		
		return state;
	}
	
	void reset(){

		this.age = 0;
		float [] modelMatrix = new float[16];
		Matrix.setIdentityM(modelMatrix, 0);
		Matrix.rotateM(modelMatrix, 0, (float) (360*Math.random()), 0, 1, 0);
		
		// copy the upper-left 3x3 part of the rotation matrix
		for (int i = 0; i < 3; i++){
			for (int j = 0; j < 3; j++){
				this.rotation[i*3 + j] = modelMatrix[i*4 + j]; 
			}
		}
		this.finished = false;
		this.age = 0;
	}
	
}
