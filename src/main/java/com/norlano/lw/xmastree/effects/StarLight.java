/*
 * Draws a glow quad for the star. The constructor uploads two triangles of a square 1.8 units
 * wide, whose a_TexCoor pair carries a per-corner value and a corner number from 0 to 3. draw
 * binds the texture with linear filtering, passes angle, time, relative height, camera position
 * and a color scaled by star size, then draws the six vertices.
 */
package com.norlano.lw.xmastree.effects;

import android.content.Context;
import android.opengl.GLES20;

import com.norlano.lw.xmastree.lite.R;

public class StarLight extends BaseRenderer {

	public StarLight(Context context, int vbo) {
		
		super(context);

		vertexBufferId = vbo;
		vertexShaderRes = R.raw.e_starlight_vert;
		fragmentShaderRes = R.raw.e_starlight_frag;
		attributeNames = new String[] {"a_Position", "a_TexCoor"};
		this.setAttributeSizes(new int[] {2,2});

		uniformNames = new String[] {"u_MVPMatrix", "u_AngleTex1", "u_Texture", "u_Time", "u_RelatvePos_y", "u_Color", "u_CameraPosition"};
		uniformLocations = new int[uniformNames.length];
		
		// Each row is x, y and then the a_TexCoor pair; the two diagonal corners shared by both
		// triangles repeat identical rows.
		vertices = new float[]{0.9f,-0.9f, 3*1.83259571459f, 3.0f,
							   -0.9f,-0.9f, 3.9269907f, 2.0f,
							   0.9f, 0.9f, 0.78539816339f, 0.0f,
							   0.9f, 0.9f, 0.78539816339f, 0.0f,
							   -0.9f,-0.9f, 3.9269907f, 2.0f,
							   -0.9f, 0.9f, 3*0.78539816339f, 1.0f};
		
		// 24 floats / 4 = 6 vertices.
		vertexCount = vertices.length/4;
		
		this.uploadBuffers();
		
	}

	public void draw(float [] view, float angle, float starScale, float relativePos, float[] color, float [] cameraPos){
		
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
		// Filtering is set on whichever texture is bound, on every draw, so it also applies to any
		// other user of that texture.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glUseProgram(programId);
		
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId); 
		
		this.bindAttributes();
		
		GLES20.glUniformMatrix4fv(uniformLocations[0], 1, false, view, 0);
		GLES20.glUniform1f(uniformLocations[1], angle);
		GLES20.glUniform1i(uniformLocations[2], 0);
		// u_Time comes from the inherited time field rather than from a draw argument.
		GLES20.glUniform1f(uniformLocations[3], this.time);
		GLES20.glUniform1f(uniformLocations[4], relativePos);
		// For example, starScale = 1 gives 0.7 * 0.5 = 0.35.
		float factor = 0.7f*(0.5f + (starScale - 1) * 3);
		GLES20.glUniform3f(uniformLocations[5], factor * color[0], factor * color[1], factor * color[2]);
		
		GLES20.glUniform3f(uniformLocations[6], cameraPos[0], cameraPos[1], cameraPos[2]);
		
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount);

	}
	
}
