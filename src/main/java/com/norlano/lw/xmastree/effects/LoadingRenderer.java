package com.norlano.lw.xmastree.effects;

import android.content.Context;
import android.opengl.GLES20;

import com.norlano.lw.xmastree.lite.R;

public class LoadingRenderer extends BaseRenderer
{
	public float alpha;
	
	public LoadingRenderer(Context context, int vertexBuffer)
	{
		super(context);
				
		// link vertex buffer
		vertexBufferId = vertexBuffer;
		
		// vertex and fragment shaders
		vertexShaderRes   = R.raw.e_loaling_vert;
		fragmentShaderRes = R.raw.e_loaling_frag;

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
			"u_Texture",
			"u_Alpha"
        };
        uniformLocations = new int[uniformNames.length];
        
		vertices = new float[] {
			+1f, -1f, +1f, +1f, // triangle1
			-1f, -1f,  0f, +1f,
			+1f, +1f, +1f,  0f,

			+1f, +1f, +1f,  0f, // triangle2
			-1f, -1f,  0f, +1f,
			-1f, +1f,  0f,  0f,
		};
		
		vertexCount = 6;
		
		// upload buffers
		uploadBuffers();
		
		alpha = 1;
	}
	
	/**
	 * The quad height is twice its width; when 30% of the shorter side exceeds 196 px the quad
	 * shrinks, e.g. for 1920x1080 and 324>196 the aspect becomes 1.78*324/196=2.94.
	 */
	public void fitQuadToViewport(int width, int height)
	{
		// scale the quad to the viewport, limiting its size to 196 pixels
		float loadingFraction = .3f;
		float aspectRatio = width / (float)height;
		float quadBaseX, quadBaseY;

		if (aspectRatio > 1.0f)
		{
			aspectRatio = (loadingFraction*height > 196) ? aspectRatio * (loadingFraction*height) / 196 : aspectRatio;
 			quadBaseX = (1f / aspectRatio) * loadingFraction;
			quadBaseY = (1f / aspectRatio) * loadingFraction * 2;
		}
		else
		{
			aspectRatio = (loadingFraction*width > 196) ? aspectRatio * 196 / (loadingFraction*width) : aspectRatio;
 			quadBaseX = aspectRatio * loadingFraction;
			quadBaseY = aspectRatio * loadingFraction * 2;
		}
		
		// apply to position, with position in first 2 floats
        for (int i = 0; i < 6; i++)
        {
			// Only the signs of the original ±1 corners are kept, so each corner becomes ±quadBase
			// and repeated calls don't compound.
			vertices[i*4 + 0] = quadBaseX * Math.signum(vertices[i*4 + 0]);
			vertices[i*4 + 1] = quadBaseY * Math.signum(vertices[i*4 + 1]);
        }
        
		// and upload new shape
        floatBuffer.clear();
        floatBuffer.put(vertices, 0, vertices.length);
        floatBuffer.flip();
 		
        // Tranfer data from native heap to GPU heap
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
        // Leaves the array buffer bound, unlike uploadBuffers.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertices.length * bytesPerFloat, floatBuffer, usage);
	}

	
	@Override
	public void draw(float[] MVPMatrix)
	{
		GLES20.glUseProgram(programId);

		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
		
		bindAttributes();

		GLES20.glUniformMatrix4fv(uniformLocations[0], 1, false, MVPMatrix, 0);
		GLES20.glUniform1i(uniformLocations[1], 0);
		GLES20.glUniform1f(uniformLocations[2], alpha);
			
		// Draw the triangles.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
	}
}
