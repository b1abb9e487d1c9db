/*
 * Renders sparkles as GL points from a fixed buffer of 500 particles that is replayed in a loop.
 * advance keeps time below one step of 12.5 units, reveals 40 more particles per started unit and
 * hides those more than 80 positions behind the newest. draw issues one or two point draws, so
 * that after the first loop the tail of the previous cycle stays visible while the buffer restarts
 * from index 0.
 */
package com.norlano.lw.xmastree.effects;

import android.content.Context;
import android.opengl.GLES20;

import com.norlano.lw.xmastree.lite.R;

public class Sparkles extends BaseRenderer {

	
	// ====== model ====================
	
	int start;
	int visibleCount;
	float spread = 1.4f;
	int density = 40;
	int lifeSpan;
	float step;
	boolean firstPass;
	
	//==================================
	
	int [] sparkleTextures = {0, 0};
	
	int [] offsets = new int[4]; 
	
	int drawStart;
	
	//==============================================================================
	
    public Sparkles(Context context, int vbo) {
		
		super(context);

		vertexBufferId = vbo;
		vertexShaderRes = R.raw.e_sparkles_vert;
		fragmentShaderRes = R.raw.e_sparkles_frag;
		attributeNames = new String[] {"a_Position", "a_VelocityParams", "a_Time", "a_Duration", "a_Size"};
		this.setAttributeSizes(new int[] {3,3,1,1,1});
		uniformNames = new String[] {"u_MVPMatrix", "u_HeightOfNearPlane", "u_Time", "u_Texture"};
		uniformLocations = new int[uniformNames.length];

		vertexCount = 500;
		
		
		
		// 500 / 40 = 12.5 time units to reveal the whole buffer.
		step = vertexCount/(float)density; // fuellt vertexCount/density zeit lang
		
		visibleCount = 0;
		
		// ceil(1.4) = 2, so 80 particles stay visible behind the newest.
		this.lifeSpan = density * (int) Math.ceil(spread); 
		
		firstPass = true;
		
		vertices = new float[vertexCount * stride];
		for (int i = 0; i < vertexCount; i++){
			this.initSparkle(i);
		}
		
		this.uploadBuffers();
		
	}
	

	/**
	 * Fills the nine floats of sparkle i for the 3,3,1,1,1 layout: position, velocity, birth time,
	 * duration and size.
	 */
	void initSparkle(int i){

		// initial position of a sparkle particle
		// -> randomly distributed angle
		double angle = 2 * Math.PI * (Math.random() - 0.5);
		float d = (float) (6.9f - 1 * Math.random());
		float dHalf = 7.9f;
		// sin/cos of π/9 is tan(π/9), so the radius is at most 0.6*tan(π/9)*(7.9 - d) and narrows
		// as d approaches 7.9.
		double r = (0 + 0.6f * Math.random()) * Math.sin(Math.PI/9) * (dHalf - d) / Math.cos(Math.PI/9);
		vertices[stride * i + 0] = (float) (Math.cos(angle)*r);
		vertices[stride * i + 1] = d;
		// The depth offset is drawn independently of the angle, within plus or minus 0.1.
		vertices[stride * i + 2] = (float) (0.2f * (Math.random() - 0.5f));
		
		float velocity = 1/3f;
		
		vertices[stride * i + 4] = velocity;
		// d - 8.9 lies between -3 and -2, so horizontal velocity points back toward the axis; a
		// straight path at this velocity with vertical speed 1/3 reaches x = z = 0 exactly at
		// height 8.9, after 3*(8.9 - d) units.
		vertices[stride * i + 3] = vertices[stride * i + 0] / (3 * (d - 8.9f));
		vertices[stride * i + 5] = vertices[stride * i + 2] / ((d - 8.9f) * 3);
		// i/density is integer division, so sparkles 0-39 get 0 plus a random fraction, 40-79 get
		// 1 plus one, up to 12 for the last block.
		vertices[stride * i + 6] = (float) (i/density + Math.random());
		// Duration lies in [0.05, 1.4).
		vertices[stride * i + 7] = (float) (0.05f + 1.35f * Math.random());
		
		// randomly pick a large or a small sparkle size
		if ((float) Math.random() < 0.15f){
			double r2 = 8 + Math.random();
			vertices[stride * i + 8] = (float) r2 * 0.5f; 
		}
		else {
			vertices[stride * i + 8] = 0.9f;
		}
	}
	
	/**
	 * Pass 0 starts at start, clamped to 0 while the window's tail lies before index 0; pass 1
	 * draws that tail from the buffer end, so start -40 gives first vertex 460. The result is kept
	 * in drawStart for countFor.
	 */
	int startFor(int bufferPass){
		int start = this.start;
		if (bufferPass == 0){
			if (this.start < 0){
				start = 0;
			}
		}
		else {
			start = vertexCount + this.start;
		}
		this.drawStart = start;
		return start;
	}
	
	float timeFor(int bufferPass){
		if (bufferPass == 0){
			return this.time;
		}
		// The tail belongs to the previous loop, so adding one step undoes the wrap done in
		// advance.
		return this.time + this.step;
	}
	
	/**
	 * Needs drawStart from a preceding startFor with the same pass: pass 0 draws visibleCount -
	 * drawStart vertices, pass 1 the rest of the buffer, for example 500 - 460 = 40.
	 */
	int countFor(int bufferpass){
		int cnt = 0;
		if (bufferpass == 0){
			cnt = this.visibleCount - this.drawStart;
		}
		else {
			cnt = vertexCount - this.drawStart;
		}
		return cnt;
	}
	
	int passCount(){
		// a second pass is needed once the buffer has wrapped around
		return (!this.firstPass && this.start < 0) ? 2 : 1;
	}
	
	@Override
	public void advance(float timeDelta) { 
		
		super.advance(timeDelta);
		
		// Reaching one step wraps time back by 12.5 and ends the first pass, which enables the
		// tail draw.
		if (this.time >= this.step){
			this.time -= this.step;
			this.firstPass = false;
		}
		
		// For example, at time 0.3 ceil gives 1, so 40 vertices are visible; at most the whole buffer.
		this.visibleCount = (int) Math.min(Math.ceil(this.time) * this.density, vertexCount);
		// A negative start means part of the 80-particle window falls before index 0; passCount
		// later turns that into a second draw from the buffer end.
		this.start = this.visibleCount - this.lifeSpan;
		
		// During the first loop there is no earlier cycle to show, so the negative start is simply
		// clamped.
		if (this.firstPass && this.start < 0){
			this.start = 0;
		}

		
	}
	
	
	
	
	@Override
	public void draw(float [] view){
		
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
		GLES20.glUseProgram(programId);
		
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId); 
		this.bindAttributes();
		GLES20.glUniformMatrix4fv(uniformLocations[0], 1, false, view, 0);
		GLES20.glUniform1f(uniformLocations[1], this.heightOfNearPlane);
		GLES20.glUniform1i(uniformLocations[3], 0);
		
		// Java evaluates arguments left to right, so startFor sets drawStart before countFor reads
		// it.
		for (int i = 0; i < this.passCount(); i++){
			GLES20.glUniform1f(uniformLocations[2], this.timeFor(i));
			GLES20.glDrawArrays(GLES20.GL_POINTS, this.startFor(i), this.countFor(i));	
		}
	}
		
}
