package com.norlano.lw.xmastree.effects;

import android.content.Context;
import android.opengl.GLES20;

import com.norlano.lw.xmastree.lite.R;

public class StarIlluminationRenderer extends BaseRenderer
{
	public StarIlluminationRenderer(Context context, int vertexBuffer)
	{
		super(context);
				
		// no texture here
		
		// link vertex buffer
		vertexBufferId = vertexBuffer;
		
		// vertex and fragment shaders
		vertexShaderRes   = R.raw.e_starilumination_vert;
		fragmentShaderRes = R.raw.e_starilumination_frag;

		// declaration of attribute names
        attributeNames = new String[] {
			"a_Position",
			"a_Normal"
		};
        
        // declaration of attribute dimensions
        setAttributeSizes(new int[] {
			3, // position: 3
			3  // normal: 3
		});
        
        // uniform names
        uniformNames = new String[] {
    		"u_MVPMatrix",
    		"u_CameraPosition",
    		"u_LightPos",
    		"u_RelatvePos_y",
    		"u_Color",
    		"u_SpotDirNorm",
    		"u_SpotIntensity",
    		"u_Billboard"
        };
        uniformLocations = new int[uniformNames.length];
               
		// The first 6 vertices are a 64-unit floor square with an upward normal; the last 6 are a
		// 32x52 upright quad facing +z.
		vertices = new float[] {
			32f, -0f, -32f, 0f, 1f, 0f,
			-32f, -0f, -32f, 0f, 1f, 0f,
			32f, -0f, 32f, 0f, 1f, 0f,
			32f, -0f, 32f, 0f, 1f, 0f,
			-32f, -0f, -32f, 0f, 1f, 0f,
			-32f, -0f, 32f, 0f, 1f, 0f,
			// starlight
			16f,		-26f,	0f,		0f,		0f,		1f,
			-16f,		-26f,	0f,		0f,		0f,		1f,
			16f,		26f,	0f,		0f,		0f,		1f,
			16f,		26f,	0f,		0f,		0f,		1f,
			-16f,		-26f,	0f,		0f,		0f,		1f,
			-16f,		26f,	0f,		0f,		0f,		1f
		};
		
		vertexCount = 12;
		
		// upload buffers
		uploadBuffers();
	}
		
	public void draw(float[] cameraPosition, float[] modelViewProjectionMatrix, float tiltDegrees, float relativePos, float[] effectsColor, float intensity)
	{
		GLES20.glUseProgram(programId);
		
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
		
		bindAttributes();
			
		// create y pos uniform for light
		float factor = 0;
		// The factor rises with relativePos below 1.8, falls linearly to 0 at 2.3, and is 0
		// from 2.3 up, which gives a uniform of cos(0)=1.
		if (relativePos < 1.8f)
		{
			factor = 1.24f * relativePos + 1.0f + 0.15f;
		}
		else if (relativePos < 2.3f)
			factor = 3.39f * (2.3f - relativePos) / 0.5f;
		
		float height0 = 12f + 0.0f * (1 - (float)Math.cos(Math.toRadians(tiltDegrees)));
		// The angle is in degrees: factor times 12, changed to radians.
		float height1 = (float)Math.cos(factor * height0 * Math.PI / 180.0);
		GLES20.glUniform1f(uniformLocations[3], height1);
		
		// color always at 1
		GLES20.glUniform3f(uniformLocations[4], 1.0f * effectsColor[0], 1.0f * effectsColor[1], 1.0f * effectsColor[2]);
		
		GLES20.glUniformMatrix4fv(uniformLocations[0], 1, false, modelViewProjectionMatrix, 0);
		// Only the first three entries go out as the camera position.
		GLES20.glUniform3f(uniformLocations[1], cameraPosition[0], cameraPosition[1], cameraPosition[2]);
		GLES20.glUniform3f(uniformLocations[2], 0, 8.4f, 0);
		GLES20.glUniform3f(uniformLocations[5], 0, -1, 0);
		GLES20.glUniform1f(uniformLocations[6], 1 * 3.8f * intensity);

		// uBillboard 0 -> 32units mode
		GLES20.glUniform1f(uniformLocations[7], 0);
			
		// Draw the triangles.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
		
		// uBillboard 1
		GLES20.glUniform1f(uniformLocations[6], (0.0f + 1.0f) * (1.8f * intensity) * (1.0f + 0.0f * (1 - (float)Math.cos(Math.toRadians(tiltDegrees)))));
		GLES20.glUniform1f(uniformLocations[7], 1);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 6, 6);
	}
}
