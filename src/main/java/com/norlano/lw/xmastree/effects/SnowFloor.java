/*
 * Draws a textured ground quad. The constructor uploads two triangles spanning -2 to 2 in x and y
 * with texture coordinates 0 to 1, and draw binds the inherited texture and program, wires both
 * attributes by hand and tints the quad with the given color scaled by 2.5.
 */
package com.norlano.lw.xmastree.effects;

import android.content.Context;
import android.opengl.GLES20;

import com.norlano.lw.xmastree.lite.R;

public class SnowFloor extends BaseRenderer {

	public SnowFloor(Context context, int vbo) {
		
		super(context);

		vertexBufferId = vbo;
		vertexShaderRes = R.raw.e_snowfloor_vert;
		fragmentShaderRes = R.raw.e_snowfloor_frag;
		attributeNames = new String[] {"a_Position", "a_TexCoor"};
		this.setAttributeSizes(new int[] {2, 2});
		uniformNames = new String[] {"u_MVPMatrix", "u_Color", "u_Texture"};
		uniformLocations = new int[uniformNames.length];
		
		vertices = new float[]{2.0f,-2.0f, 1.0f, 0.0f, 	-2.0f,-2.0f, 0.0f, 0.0f, 	2.0f, 2.0f, 1.0f, 1.0f,
								   2.0f, 2.0f, 1.0f, 1.0f, 	-2.0f,-2.0f, 0.0f, 0.0f, 	-2.0f, 2.0f, 0.0f, 1.0f};
		
		// Four floats per vertex, so 24 floats give 6 vertices.
		vertexCount = vertices.length/4;
		
		this.uploadBuffers();
		
	}
	

	
	public void draw(float [] view, float [] color){
		
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
		GLES20.glUseProgram(programId);
		
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId); 
			// Attributes are set directly here: a 16-byte stride for four floats, with the texture
			// coordinates starting 8 bytes in, after the two position floats.
			GLES20.glEnableVertexAttribArray(attributeLocations[0]);
			GLES20.glVertexAttribPointer(attributeLocations[0], 2, GLES20.GL_FLOAT, false, 16, 0);
			GLES20.glEnableVertexAttribArray(attributeLocations[1]);
			GLES20.glVertexAttribPointer(attributeLocations[1], 2, GLES20.GL_FLOAT, false, 16, 8);
			
		GLES20.glUniformMatrix4fv(uniformLocations[0], 1, false, view, 0);
		// A color channel of 0.4 becomes 1.0 in u_Color.
		GLES20.glUniform3f(uniformLocations[1], color[0] * 2.5f, color[1] * 2.5f, color[2] * 2.5f);
		GLES20.glUniform1i(uniformLocations[2], 0);
		
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount);
		
	}
}
