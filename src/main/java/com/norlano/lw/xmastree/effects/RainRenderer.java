/*
 * Draws rain as repeated bursts of point particles from one shared vertex buffer. The buffer holds
 * a single 120-particle burst, and each active RainDrop draws it again at its own position and
 * local time. advance moves finished drops to pendingDrops and respawns them in groups of three at
 * later times. draw sets the shared uniforms once, then the position and age of each drop.
 * Attribute names and sizes must be set before the vertex array is sized and uploaded, because
 * stride comes from them.
 */
package com.norlano.lw.xmastree.effects;

import android.content.Context;
import android.opengl.GLES20;

import com.norlano.lw.xmastree.lite.R;

import java.util.ArrayList;

public class RainRenderer extends BaseRenderer {
	int layerCount = 4;
	
	float splashScale = 0.56f;
	float ceiling = 13f;
	float windSpeed = -1;
	float spawnRange = 5;
	float spawnTop = 10f;
	float spawnBottom = 5f;
	RainDrop drops[] = new RainDrop[30];
	
	ArrayList<RainDrop> activeDrops = new ArrayList<RainDrop>();
	ArrayList<RainDrop> pendingDrops = new ArrayList<RainDrop>();
	
	int minActiveCount;

	float cycleLength, fallSpeed, dropWidth;

	public RainRenderer(Context context, int vertexBuffer)
	{
		super(context);

		int dropsPerLayer = 3;
		
		for (int i = 0; i < drops.length; i++)
		{
			drops[i] = new RainDrop(this);
			
			// Integer division makes the delay floor(i/3) plus a random fraction plus 5. Drops 0–2
			// start between 5 and 6, and drops 27–29 between 14 and 15.
			drops[i].spawn(
				spawnRange * 2 * (0.5f - (float)Math.random()),
				(spawnTop - spawnBottom) * (float)Math.random() + spawnBottom,
				spawnRange * 2 * (0.5f - (float)Math.random()),
				(float) (Math.ceil(i / dropsPerLayer) + Math.random()) + 5 // delay
			);
			activeDrops.add(drops[i]);
		}
		minActiveCount = drops.length / dropsPerLayer;
		
		// link vertex buffer
		vertexBufferId = vertexBuffer;
		
		// vertex and fragment shaders
		vertexShaderRes   = R.raw.e_rainlight_vert;
		fragmentShaderRes = R.raw.e_rainlight_frag;

		// declaration of attribute names
        attributeNames = new String[] {
			"a_Position",
			"a_VelocityParams",
			"a_Time",
			"a_Size",
			"a_MainParticle"
		};
        
        // declaration of attribute dimensions
        setAttributeSizes(new int[] {
			3, // position: 3
			3, // params: 3
			2, // time: 2
			1, // size: 1
			1  // main particle: 1
		});
        
        // uniform names
        uniformNames = new String[] {
    		"u_MVPMatrix",
    		"u_HeightOfNearPlane",
    		"u_Time",
    		"u_Texture",
    		"u_NoiseIndex",
    		"u_PositionInit",
    		"u_CameraPosition",
    		"u_Color",
        };
        uniformLocations = new int[uniformNames.length];
               
        vertexCount = 120;
        cycleLength = 3;
        fallSpeed = 2;
        dropWidth = 2;
        
        // buffer initialisation code...
		vertices = new float[(int)(vertexCount) * stride];
		// With stride 10 (3+3+2+1+1) the array holds 1200 floats, and it must be filled before
		// uploadBuffers copies it.
		initParticles();
		
		// upload buffers
		uploadBuffers();
	}

	void initParticles()
	{
		for (int i = 0; i < vertexCount; i++)
		{
			vertices[stride * i + 0] = 0;
			vertices[stride * i + 1] = 0;
			vertices[stride * i + 2] = -4;

			// Particle 0 is the main drop. It falls straight down at fallSpeed for the whole cycle
			// at full width and is flagged 1 in the last slot.
			if (i == 0)
			{
				// mainParticle
				vertices[stride * i + 3] = 0;
				vertices[stride * i + 4] = -fallSpeed;
				vertices[stride * i + 5] = 0;
				vertices[stride * i + 6] = 0;
				vertices[stride * i + 7] = cycleLength;
				vertices[stride * i + 8] = dropWidth;
				vertices[stride * i + 9] = 1;
				continue;
			}
			
			double fi     = (Math.random() - 0.5) * 2 * Math.PI;
			double fi_bck = (Math.random() - 0.5) * 2 * Math.PI;
			// The other particles get a random direction and a speed between -0.1 and -0.2 for
			// fallSpeed 2, with half that speed added downward.
			float speed = -fallSpeed * 0.05f * (1f + (float)Math.random());
			
			vertices[stride * i + 3] = speed * (float)Math.sin(fi);
			vertices[stride * i + 4] = speed * (float)Math.cos(fi) * (float)Math.cos(fi_bck) + speed * 0.5f;
			vertices[stride * i + 5] = speed * (float)Math.cos(fi) * (float)Math.sin(fi_bck);
			// Start times spread across the cycle: particle i starts within [i, i+1)·3/120. The y
			// offset below places it about where the main drop would be by then.
			vertices[stride * i + 6] = (float)(i + Math.random()) * (cycleLength / vertexCount);
			vertices[stride * i + 1] = -fallSpeed * vertices[stride * i + 6] - (float) (Math.random() * 0.5 * fallSpeed * (cycleLength / vertexCount));
			{
				float w = dropWidth;
				
				// fade the size in at the start and out at the end of the cycle
				if (vertices[stride * i + 6] < 0.5f)
				{
					w *= (2 * vertices[stride * i + 6]);					
				}
				else if (vertices[stride * i + 6] > (cycleLength - 0.5f))
				{
					w *= 1 - (vertices[stride * i + 6] + 0.5f - cycleLength)/0.5f;
				}
				
				// For example, a mid-cycle particle keeps w = 2, gets a size of 0.6 to 0.66, and
				// slot 7 becomes 1.5·3·size/2, about 1.35 to 1.49.
				vertices[stride * i + 8] = w * 0.3f* (1f + (float)(0.1f * Math.random()));
				vertices[stride * i + 7] = 1.5f * cycleLength * vertices[stride * i + 8] / dropWidth;
				vertices[stride * i + 9] = 0;
			}
		}
	}
	
	@Override
	public void advance(float dt)
	{
		super.advance(dt);
		
		// Walking backwards lets remove(i) run without skipping the next drop.
		for (int i = activeDrops.size()-1; i >= 0; i--)
		{
			RainDrop rain = activeDrops.get(i);
			if (rain.update(time))
			{
				activeDrops.remove(i);
				pendingDrops.add(rain);
			}
		}
		if (pendingDrops.size() > 2) // new iteration
		{
			// For example, at time 12.4 with minActiveCount 10 the offset is 12.5. The group then
			// starts between 12.5 and 13.5 and minActiveCount becomes 14, so a group that finishes
			// before time 14 is held back to start at 14.
			float offset = time > (float)minActiveCount ? time + 0.1f : (float)minActiveCount;
			// respawn three finished drops
			for (int i = 2; i >= 0; i--)
			{
				// Going from index 2 down to 0 keeps the remaining indices valid while removing.
				// Any pending drops beyond three wait for a later call.
				RainDrop rain = pendingDrops.get(i);
				rain.spawn(
					spawnRange * 2 * (0.5f - (float)Math.random()),
					(spawnTop - spawnBottom) * (float)Math.random() + spawnBottom,
					spawnRange * 2 * (0.5f - (float)Math.random()),
					(float)Math.random() + offset
				);
				activeDrops.add(rain);
				pendingDrops.remove(i);				
			}
			minActiveCount = (int) Math.ceil(offset) + 1;
		}
		
	}
	
	public void draw(float[] modelViewProjectionMatrix, float[] cameraPosition, float[] effectsColor)
	{
		GLES20.glUseProgram(programId);

		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
		
		bindAttributes();

		GLES20.glUniformMatrix4fv(uniformLocations[0], 1, false, modelViewProjectionMatrix, 0);
		
		// height of near plane
		GLES20.glUniform1f(uniformLocations[1], heightOfNearPlane);
		
		GLES20.glUniform1i(uniformLocations[3], 0);
		
		GLES20.glUniform1i(uniformLocations[4], 0);
		

		// eye position, non normalized
		GLES20.glUniform3f(uniformLocations[6], cameraPosition[0], cameraPosition[1], cameraPosition[2]);
		
		// color of light
		float white = 1.5f;
		GLES20.glUniform3f(uniformLocations[7], white * effectsColor[0], white * effectsColor[1], white * effectsColor[2]);
		
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
		
		for (RainDrop rain : activeDrops)
		{
			// Drops whose spawn time is still ahead are skipped, so the shader only gets a
			// positive elapsed time.
			if (time - rain.spawnTime > 0)
			{
				GLES20.glUniform3f(uniformLocations[5], rain.x, rain.y, rain.z);
				GLES20.glUniform1f(uniformLocations[2], time - rain.spawnTime);
				
					GLES20.glDrawArrays(GLES20.GL_POINTS, 0, vertexCount);
			}
		}
	}
}
