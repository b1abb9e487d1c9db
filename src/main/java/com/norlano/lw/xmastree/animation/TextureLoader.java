/*
 * Creates OpenGL ES 2.0 textures from assets and returns their GL handles. loadEtc1Frames reads a
 * numbered run of ETC1 files into one texture, each file as the next mip level, with nearest
 * filtering. loadBitmapTexture decodes one image to level 0 and lets GL build the mip chain. Both
 * need a current GL context on the calling thread.
 */
package com.norlano.lw.xmastree.animation;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.ETC1Util;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;

public class TextureLoader {

	public static int loadEtc1Frames(Context context, String fileName, int firstFrame, int frameCount)
	{
		int textureHandle[] = new int[1];

		GLES20.glGenTextures(1, textureHandle, 0);

		if (textureHandle[0] != 0)
		{
			// Asset names come from text replacement. With prefix "mip_" and firstFrame 3, frame 4
			// reads fileName with every "mip_3" changed to "mip_4". Without a prefix, every "3" in
			// the name is replaced.
			String prefix = "";
			if (fileName.indexOf("flower") == 0)
				prefix = "mip_";
			
			// If an asset fails to open or load, the loop ends and the later levels stay empty.
			// The handle is still returned, because the exception below is thrown only when
			// glGenTextures gives 0.
			try
			{
				// Bind to the texture in OpenGL.
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);
				
				// Set filtering.
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
				
				// load frames into single texture
				for (int frame = firstFrame; frame < firstFrame + frameCount; frame++)
				{
					InputStream in = context.getAssets().open(
							fileName.replace(prefix + String.valueOf(firstFrame), prefix + String.valueOf(frame)));
					// The frame number minus firstFrame is the mip level, so frame firstFrame
					// fills level 0 and the next frame fills level 1.
					ETC1Util.loadTexture(GLES20.GL_TEXTURE_2D, frame - firstFrame, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, in);
					in.close();
				}
			}
			catch (IOException e) {}
		}
		
		// throw exception on failure.
		if (textureHandle[0] == 0)
		{
			throw new RuntimeException("Error loading texture.");		
		}
		
		return textureHandle[0];
	}
	
	
	public static int loadBitmapTexture(AssetManager assets, String fileName)
	{
		final int[] textureHandle = new int[1];

		GLES20.glGenTextures(1, textureHandle, 0);

		if (textureHandle[0] != 0)
		{
			// Read in the resource.
			Bitmap bitmap = null;
			try
			{
				InputStream is = new com.norlano.engine.core.platform.AssetOpener(assets).open(fileName);
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
		
				// Bind to the texture in OpenGL.
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);
		
				// Set filtering.
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
				
				// Load the bitmap into the bound texture.
				GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
				GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
				
				// After texImage2D the pixels are held by GL, so the Java bitmap can be released.
				bitmap.recycle();
			}
			catch (Exception e) {}
		}

		// throw exception on failure.
		if (textureHandle[0] == 0)
		{
			throw new RuntimeException("Error loading texture.");		
		}
		
		return textureHandle[0];
	}
}
