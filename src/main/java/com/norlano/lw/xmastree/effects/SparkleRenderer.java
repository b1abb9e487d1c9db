/*
 * Draws 800 textured point sparkles scattered over a flat disc at y = 0. Positions and
 * per-particle values are set once in the constructor and uploaded. After that only the time
 * uniform changes, through advance, so any motion or flicker comes from the shaders.
 */
package com.norlano.lw.xmastree.effects;

import android.content.Context;
import android.opengl.GLES20;

import com.norlano.lw.xmastree.lite.R;

public class SparkleRenderer extends BaseRenderer
{
	int particleCount;
	
	public SparkleRenderer(Context context, int vertexBuffer)
	{
		super(context);
		
		particleCount = 800;
		
		// link vertex buffer
		vertexBufferId = vertexBuffer;
		
		// vertex and fragment shaders
		vertexShaderRes   = R.raw.e_floorsparks_v;
		fragmentShaderRes = R.raw.e_floorsparks_f;

		// declaration of attribute names
        attributeNames = new String[] {
			"a_Position",
			"a_TimeFlick",
			"a_Size"
		};
        
        // declaration of attribute dimensions
        setAttributeSizes(new int[] {
			3, // position: 3
			1, // TimeFlick: 1
			1 // Size
		});
        
        // uniform names
        uniformNames = new String[] {
    		"u_MVPMatrix",
    		"u_HeightOfNearPlane",
    		"u_Time",
    		"u_Texture"
        };
        uniformLocations = new int[uniformNames.length];
               
		// buffer initialisation code...
		vertexCount = particleCount;
		vertices = new float[(int)(vertexCount) * stride];
		for (int i = 0; i < vertexCount; i++)
		{
			// spawnParticle writes five floats per particle, matching stride 3+1+1.
			spawnParticle(i);
		}
		
		// upload buffers
		uploadBuffers();
		
		// Time starts at 25.3 rather than 0, so the first frame already passes u_Time 25.3 to the
		// shader.
		time = 25.3f;
	}	
	
	@Override
	public void advance(float dt)
	{
		super.advance(dt);
	}
	
	void spawnParticle(int p)
	{
		double fi = 2*Math.PI* Math.random();
		double z = 15 * (Math.random() - 0.5);
		
		// pick a random point inside a disc of radius 7.5
		float px, py;
		// This is rejection sampling: points in the 15×15 square outside radius 7.5 are drawn
		// again, about 21% of tries, which spreads the points evenly over the disc.
		do
		{
			px = (float)(Math.random() - 0.5f) * 15;
			py = (float)(Math.random() - 0.5f) * 15;
		}
		while (Math.sqrt(Math.pow(px, 2)+Math.pow(py, 2)) > 15 * 0.5);
		
		vertices[stride * p + 0] = (float)px;
		vertices[stride * p + 1] = 0;
		vertices[stride * p + 2] = (float)py;
		// Slot 3 (a_TimeFlick) ranges from 2 to 5, and slot 4 (a_Size) from 1.2 to 1.4.
		vertices[stride * p + 3] = 2 + (float)(2 * 1.5 * Math.random());
		vertices[stride * p + 4] = 1.2f + (float)(0.2f * Math.random());
	}
	
	
	@Override
	public void draw(float[] MVPMatrix)
	{
    	GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        
		GLES20.glUseProgram(programId);

		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
		
		bindAttributes();

		GLES20.glUniformMatrix4fv(uniformLocations[0], 1, false, MVPMatrix, 0);
		GLES20.glUniform1f(uniformLocations[1], heightOfNearPlane);
		GLES20.glUniform1f(uniformLocations[2], time);
		GLES20.glUniform1i(uniformLocations[3], 0);

		// All 800 points are drawn with no per-frame buffer update.
		GLES20.glDrawArrays(GLES20.GL_POINTS, 0, particleCount);
	}
}
