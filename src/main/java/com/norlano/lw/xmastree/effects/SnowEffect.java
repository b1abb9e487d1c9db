/*
 * Renders falling snow as GL points from one static vertex buffer. The constructor fills four
 * layers of particles and uploads them once; each particle carries a time offset taken from its
 * index. advance steps a small pool of SnowFlake windows, each exposing a sliding index range over
 * that buffer: a window that passes the buffer start asks for a successor, and an empty window
 * returns to the pool. draw issues one point draw per active window and layer, passing the
 * window's age and random Y rotation as uniforms.
 */
package com.norlano.lw.xmastree.effects;

import android.content.Context;
import android.opengl.GLES20;

import com.norlano.lw.xmastree.lite.R;

import java.util.ArrayList;

public class SnowEffect extends BaseRenderer {
		

	
	int particlesPerRing = 10;
	float ringSpacing = .56f;

	float height = 17;
	
	float minHeight = 0;
	int flakeCount;
	int layers = 4;
	int [] textureIds;
	float cycleLength;
	int cursor;
	boolean running;
	int [] spare = {0, 0};
	// mode 0: render with textures 
	int mode = 0;
	
	/**
	 * Pool of three SnowFlake windows; advance moves them between freeFlakes and activeFlakes and
	 * never creates new ones.
	 */
	ArrayList<SnowFlake> freeFlakes = new ArrayList<SnowFlake>(3);
	ArrayList<SnowFlake> activeFlakes = new ArrayList<SnowFlake>(2);
	int activeCount = 0;
	
	//==============================================================================
	
    public SnowEffect(Context context, int vbo) {
		
		super(context);
		
		
		
		for (int i = 0; i < 3; i++){
			freeFlakes.add(new SnowFlake(this));
		}
		// Starting the first window at age 12 gives start = 12*10 - 310 = -190 in
		// SnowFlake.advance, so the first frames show 121 particles instead of one.
		SnowFlake flake = freeFlakes.remove(0);
		flake.reset();
		flake.age = 12.0f;
		activeFlakes.add(flake);
		
		// One texture id per layer, used by draw only in mode 0.
		textureIds = new int[4];
		
		vertexBufferId = vbo;
		vertexShaderRes = R.raw.e_snow_vert;
		fragmentShaderRes = R.raw.e_snow_frag;
		attributeNames = new String[] {"a_Position", "a_VelocityParams", "a_NoiseParams", "a_Time"};
		this.setAttributeSizes(new int[] {3,3,4,1});
		uniformNames = new String[] {"u_MVPMatrix", "u_HeightOfNearPlane", "u_Time", "u_Texture", "u_CameraPosition", "u_Color", "u_TintMode", "u_MMatrix"};
		uniformLocations = new int[uniformNames.length];

		// With height 17 and spacing 0.56 this is 10 * ceil(30.36) = 10 * 31 = 310 particles per
		// layer.
		flakeCount = particlesPerRing * (int) (Math.ceil((height - minHeight)/ringSpacing));
		vertexCount = flakeCount;
		layers = 4;
		
		cycleLength = flakeCount / (float)particlesPerRing;
		cursor = 0;
		running = true;
		
		// Layer j occupies vertices j*vertexCount up to (j+1)*vertexCount - 1, the same offset
		// draw adds per layer.
		vertices = new float[vertexCount * layers * stride];
		for (int i = 0; i < vertexCount; i++){
			this.spawnFlake(i);
		}
		
		
		this.uploadBuffers();
		// time starts at 12, the same age given to the first window.
		time = 12.0f;
		
	}
	
	@Override
	public void advance(float timeDelta) { 
		
		super.advance(timeDelta);

		int c = this.activeFlakes.size();
		if (this.activeCount != c){
			this.activeCount = c;
		}
		// Iterating backwards with the size captured beforehand lets remove(i) run without
		// skipping entries, and windows appended for state 1 are not advanced until the next call.
		for (int i = c - 1; i >= 0; i--){
			SnowFlake flake = this.activeFlakes.get(i);
			int state = flake.advance(timeDelta);
			// State 1 comes once per window, when its start index first passes 0; the successor
			// starts at age 0 at the end of the list.
			if (state == 1){
				SnowFlake f = this.freeFlakes.remove(0);
				f.reset();
				this.activeFlakes.add(f);
			}
			else if (state == 2){
				// State 2 means the window's start has reached flakeCount and nothing is left to
				// draw, so it goes back to the pool.
				this.activeFlakes.remove(i);
				this.freeFlakes.add(flake);
			}
		}
		
		
	}
	

	/**
	 * Writes the eleven floats of particle i in every layer, matching attribute sizes 3,3,4,1:
	 * start point, velocity, two noise pairs and a time offset.
	 */
	void spawnFlake(int i){
		float vx, vy, vz;
		float noiseX, noiseY;

		// define velocity of particle
		for (int j = 0; j < layers; j++){
			
			int idx = j * vertexCount + i;
			
			// initial position of snow flake:
			// -> upper end of cylinder only
			// -> random angle and radius
			double angle = 2 * Math.PI * (Math.random() - 0.5);
			// The radius is uniform in r rather than in area, so start points are denser near the
			// axis.
			double r = 16.0  * Math.random();
			vertices[stride * idx + 0] = (float) (Math.cos(angle)*r);
			vertices[stride * idx + 1] = height;
			vertices[stride * idx + 2] = (float) (Math.sin(angle)*r);
			
			// define velocity vector and noise paramaters for particle
			// -> each snow flakes drops straight down
			vx = (float) (0.4f * (Math.random() - .5));
			// Vertical speed ranges from -0.56 to -0.72, since (-0.7 - 0.2*rand) * 0.8.
			vy = (float) ((-0.7f  - 0.2f * Math.random()) * 0.8f);
			vz = (float) (0.4f * (Math.random() - .5));
			noiseX = (float) (0.8f * Math.random()) + 0.2f;
			noiseY = (float) (1 * Math.random());
			
			vertices[idx * stride + 3] = vx;
			vertices[idx * stride + 4] = vy;
			vertices[idx * stride + 5] = vz;
			
			vertices[idx * stride + 6] = noiseX;
			vertices[idx * stride + 7] = noiseY;
			vertices[idx * stride + 8] = (float) (0.8f * Math.random()) + 0.2f;
			vertices[idx * stride + 9] = (float) (1 * Math.random());
			
			// Particles 0-9 get offset 0, 10-19 get 0.1 and particle 309 gets 30.9, the same scale
			// SnowFlake uses to turn age into an index.
			vertices[idx * stride + 10] = i / (float)particlesPerRing;
		}
	}
	
	/**
	 * The layer argument selects a layer slot from 0 to 3.
	 */
	public void setTexture(final int tex, final int layer){
		this.textureIds[layer] = tex;
	}
	
	public void draw(float [] view, float [] cameraPos, float relativePos, float [] color, float strength){
		
		GLES20.glUseProgram(programId);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId); 
		this.bindAttributes();
		GLES20.glUniformMatrix4fv(uniformLocations[0], 1, false, view, 0);
		GLES20.glUniform1f(uniformLocations[1], this.heightOfNearPlane);
		GLES20.glUniform1i(uniformLocations[3], 0);
		GLES20.glUniform3f(uniformLocations[4], cameraPos[0], cameraPos[1], cameraPos[2]);

		
		// set the snowflakes base color
		float color2[] = new float[3];
		for (int i = 0; i < 3; i++){
			// Mode 0 gives 0.6 + 0.6*color, so a channel of 1 becomes 1.2 and a channel of 0 stays
			// at 0.6; other modes scale by 1.8.
			if (mode == 0){
				// add a dim base color
				color2[i] = 0.6f + color[i]*0.4f * 1.5f;
			}
			else if (mode == 1){
				color2[i] = 1.8f * color[i];
			}
			else {
				color2[i] = 1.8f * color[i];
			}
		}
		GLES20.glUniform3f(uniformLocations[5], color2[0], color2[1], color2[2]);
		
		// fade factor is computed but not passed to the shader
		float fade = 1;
		if (relativePos < 1.8f){
			fade = 1.24f*relativePos + 1 + 0.15f;
		}
		else if (relativePos < 2.3f){
			fade = 3.39f*(2.3f - relativePos)/0.5f;
		}
		
		// u_TintMode is 1 only for modes above 1, so mode 1 shares mode 0's tint flag but uses the
		// 1.8 color scaling.
		GLES20.glUniform1i(uniformLocations[6], mode > 1 ? 1 : 0);
		

		// Each active window is drawn with its own age and rotation, so overlapping windows show
		// the same particles at different times and orientations.
		for (int i = 0; i < this.activeFlakes.size(); i++){
			SnowFlake flake = this.activeFlakes.get(i);
			GLES20.glUniform1f(uniformLocations[2], flake.age);
			GLES20.glUniformMatrix3fv(uniformLocations[7], 1, false, flake.rotation, 0);

			for (int j = 0; j < layers; j++){
				
				// Mode 0 gives each layer its own texture; other modes use the single base texture
				// for every layer.
				if (mode == 0){
					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[j]);
				}
				else {
					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureId);
				}
				
				// The first vertex is the window's startIndex shifted into layer j.
				GLES20.glDrawArrays(GLES20.GL_POINTS, flake.startIndex + j*vertexCount, flake.visibleCount);
			}
		}
		
	}
	
	
	
	public void setMode(int mode){
		this.mode = mode;
	}

	
}
