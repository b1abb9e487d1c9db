/*
 * Draws the star mesh as an indexed triangle strip. The constructor configures shaders and
 * attributes and starts a StarDataLoader thread that fills vertices and indices and then sets
 * loaded; enable uploads those arrays once and sets ready, and draw does nothing until ready is
 * set.
 */
package com.norlano.lw.xmastree.effects;

import android.content.Context;
import android.opengl.GLES20;

import com.norlano.lw.xmastree.lite.R;

public class StarEffect extends BaseRenderer {
	
	
	/**
	 * Written by the loader thread and read by other threads, hence volatile.
	 */
	public volatile boolean loaded = false;  // indicator for loaded data
	public boolean ready = false;  // indicator to enable rendering
	
	public StarEffect(Context context, int vbo, int ibo) {
		
		super(context);
		
		vertexBufferId = vbo;
		indexBufferId = ibo;
		vertexShaderRes = R.raw.e_star_vert;
		fragmentShaderRes = R.raw.e_star_frag;
		attributeNames = new String[] {"a_Position", "a_TexCoor", "a_Normal"};
		this.setAttributeSizes(new int[] {3,2,3});
		uniformNames = new String[] {"u_MVPMatrix", "u_Texture", "u_Intensity", "u_RelatvePos_y", "u_Color"};
		uniformLocations = new int[uniformNames.length];
		
		// Any exception from creating or starting the loader is ignored, and loaded then stays
		// false.
		try {
			StarDataLoader star = new StarDataLoader(this);
			star.start();
		} catch (Exception e) {}
	}
	
	/**
	 * Uploads whatever arrays the loader has assigned, so it belongs after loaded is true; later
	 * calls do nothing.
	 */
	public void enable(){
		if (!this.ready){
			this.ready = true;
			this.uploadBuffers();
		}
	}
	
	
	public void draw(float [] view, float intensity, float relativePos, float [] color){
		
		if (!this.ready) return;
		
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureId);
		GLES20.glUseProgram(programId);
		
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
		
		this.bindAttributes();
		
		GLES20.glUniformMatrix4fv(uniformLocations[0], 1, false, view, 0);
		GLES20.glUniform1i(uniformLocations[1], 0);
		// u_intensity
		GLES20.glUniform1f(uniformLocations[2], intensity);
		// u_RelativePos_y
		GLES20.glUniform1f(uniformLocations[3], relativePos);
		// u_Color
		GLES20.glUniform3f(uniformLocations[4], color[0], color[1], color[2]);
		
		GLES20.glUniform1i(uniformLocations[2], 0);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
		// Draws indexCount unsigned short indices from the index buffer bound just before,
		// starting at offset 0.
		GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, this.indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
		
	}

}
