/*
 * Draws a textured quad sampling whatever texture is bound on unit 0. setAspectRatio reshapes the
 * quad to the width-to-height ratio and re-uploads it, and draw binds only the program, buffer and
 * sampler before drawing six vertices.
 */
package com.norlano.lw.xmastree.effects;

import android.content.Context;
import android.opengl.GLES20;

import com.norlano.lw.xmastree.lite.R;

import java.nio.Buffer;

public class Upscaler extends BaseRenderer {
	



	public Upscaler(Context context, int vbo){
		
		super(context);

		vertexBufferId = vbo;
		vertexShaderRes = R.raw.e_upscaling_vert;
		fragmentShaderRes = R.raw.e_upscaling_frag;
		attributeNames = new String[] {"a_Position", "a_TexCoor"};
		this.setAttributeSizes(new int[] {2,2});
		uniformNames = new String[] {"u_MVPMatrix", "u_Texture"};
		uniformLocations = new int[uniformNames.length];
		
		vertices = new float[]{2.0f,-2.0f, 1.0f, 0.0f, 	-2.0f,-2.0f, 0.0f, 0.0f, 	2.0f, 2.0f, 1.0f, 1.0f,
				   2.0f, 2.0f, 1.0f, 1.0f, 	-2.0f,-2.0f, 0.0f, 0.0f, 	-2.0f, 2.0f, 0.0f, 1.0f};
		
		vertexCount = vertices.length/4;
		
		this.uploadBuffers();
		
	}
	
	
	/**
	 * Keeps each corner's sign and replaces its magnitude, x with width/height and y with 1; 1080
	 * by 1920 gives x = plus or minus 0.5625. Because signum is used, repeated calls work from the
	 * previous values.
	 */
	public void setAspectRatio(int width, int height){
		float ratio = (float)width / (float)height;
		for (int i = 0; i < 6; i++){
			vertices[i*4 + 0 ] = ratio * Math.signum(vertices[i*4 + 0]);
			vertices[i*4 + 1 ] = 1 * Math.signum(vertices[i*4 + 1]);
		}
		((Buffer) floatBuffer).clear();
		floatBuffer.put(vertices, 0, vertices.length);
	    ((Buffer) floatBuffer).flip();
	    
	    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId); 
		// The buffer must be bound first, since glBufferData writes to whichever buffer is bound
		// to GL_ARRAY_BUFFER.
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertices.length * 4, floatBuffer, usage);
		
	}
	
	
	@Override
	public void draw(float [] view){
		

		// No texture is bound here; u_Texture samples unit 0, so the caller binds the source
		// texture beforehand.
		GLES20.glUseProgram(programId);
		
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId); 
		this.bindAttributes();
			
		GLES20.glUniformMatrix4fv(uniformLocations[0], 1, false, view, 0);
		GLES20.glUniform1i(uniformLocations[1], 0);
		
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount);
		
	}
	
	
}
