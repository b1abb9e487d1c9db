package com.norlano.lw.xmastree.effects;

import android.content.Context;
import android.opengl.GLES20;

import com.norlano.lw.xmastree.lite.R;

public class FadeRenderer extends BaseRenderer
{
	/**
	 * Draws from a vertex buffer filled elsewhere; this renderer sends no vertex data of its own.
	 */
	public FadeRenderer(Context context, int vertexBuffer)
	{
		super(context);
				
		// no texture here
		
		// link vertex buffer
		vertexBufferId = vertexBuffer;
		
		// vertex and fragment shaders
		vertexShaderRes   = R.raw.e_fade_vert;
		fragmentShaderRes = R.raw.e_fade_frag;

		// declaration of attribute names
        attributeNames = new String[] {
			"a_Position",
			"a_TexCoor"
		};
        
        // declaration of attribute dimensions
        setAttributeSizes(new int[] {
			2, // position: 2
			2  // texcoord: 2
		});
        
        // uniform names
        uniformNames = new String[] {
    		"u_MVPMatrix",
    		"u_Alpha"
        };
        uniformLocations = new int[uniformNames.length];
               
		// buffer initialisation code... 
		vertices = new float[0];
		// With no vertices, uploadBuffers only builds the program and leaves the shared buffer
		// untouched.
		vertexCount = 0;
		
		// upload buffers
		uploadBuffers();
	}	
	
	/**
	 * Assumes the shared buffer holds at least 6 vertices laid out as 2 position floats and 2
	 * texcoord floats.
	 */
	public void draw(float[] MVPMatrix, float alpha)
	{
		GLES20.glUseProgram(programId);
		
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
		
		bindAttributes();

		GLES20.glUniformMatrix4fv(uniformLocations[0], 1, false, MVPMatrix, 0);
		GLES20.glUniform1f(uniformLocations[1], alpha);
			
		// Draw the triangles.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
	}
}
