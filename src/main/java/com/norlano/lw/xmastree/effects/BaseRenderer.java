package com.norlano.lw.xmastree.effects;

import android.content.Context;
import android.opengl.GLES20;

import com.norlano.lw.xmastree.animation.ResourceReader;
import com.norlano.lw.xmastree.animation.ShaderProgram;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Subclasses set shader resources, attribute and uniform names, attribute sizes and vertices, then
 * call uploadBuffers; the GL buffer ids are handed in, not generated here.
 */
public class BaseRenderer {
	Context context;
	
	// shader src resource
	int vertexShaderRes, fragmentShaderRes;
	// compiled shader handles
	int vertexShader, fragmentShader;
	
	final String tag = "Shader";
	final boolean debug = false;
	int programId;
	
	// reference to loaded texture
	int textureId;
	
	// interleaved vertex data
	float[] vertices;
	short[] indices;
	int vertexBufferId, indexBufferId;
	int usage;
	int indexCount;
	
	// buffer to upload
	FloatBuffer floatBuffer;
	ShortBuffer shortBuffer;
	
	// size of data type that is stored in buffer
	final int bytesPerFloat = 4;
	
	// vertex layout
	int[] attributeLocations, attributeSizes;
	int stride, vertexCount;
	
	String[] attributeNames;
	String[] uniformNames;
	int[] uniformLocations;
	
	// float time
	float time;
	
	// resource files
	boolean fromAssets = true;
	
	// height of the near plane passed to the shaders
	float heightOfNearPlane;
	
	
	
	public BaseRenderer(Context context)
	{
		programId = 0;
		usage = GLES20.GL_STATIC_DRAW;
		
		this.context = context;
		textureId = -1;
		time = 0;
		
		// -1 means no index buffer, so uploadBuffers skips index upload.
		indexCount = -1;
	}
	
	public void advance(float dt)
	{
		time += dt;
	}
	
	public void draw(float[] viewProjectionMatrix)
	{
		
	}
	
	/**
	 * Stride is counted in floats, e.g. sizes {3,1,1} give 5; attributeNames must be set first or
	 * this throws.
	 */
	public void setAttributeSizes(int[] attributeSizes)
	{
		this.attributeSizes = attributeSizes;
			
    	stride = 0;
    	for (int i = 0; i < this.attributeSizes.length; i++)
    		stride += this.attributeSizes[i];
    	
    	attributeLocations = new int[attributeNames.length];
	}

    /**
     * Needs a current GL context; the program is built before any buffer data is sent.
     */
    public void uploadBuffers()
    {
		// create arrays to store attribute and uniform locations
		attributeLocations = new int[attributeNames.length];
		uniformLocations   = new int[uniformNames.length];
		    	
        // initialize shader program
        loadProgram();
		
        // An empty vertex array leaves the shared GPU buffer untouched, letting a renderer reuse
        // data another renderer uploaded.
        if (vertices.length > 0)
        {
	        // Allocate a direct block of memory on the native heap,
	        // size in bytes is equal to vertex count * number of elements per vertex * size of float (4 bytes).
	        floatBuffer = ByteBuffer.allocateDirect(vertices.length * bytesPerFloat)
		        .order(ByteOrder.nativeOrder()).asFloatBuffer();
	
	        // Tranfer data from dalvik heap to native heap
	        floatBuffer.clear();
	        floatBuffer.put(vertices, 0, vertices.length);
	        floatBuffer.flip();
	 		
	        // Tranfer data from native heap to GPU heap
	        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
	        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertices.length * bytesPerFloat, floatBuffer, usage);
	
	        // unbind buffer
	        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        }

        if (indexCount != -1)
        {
	        // Allocate a direct block of memory on the native heap for the index data.
            shortBuffer = ByteBuffer.allocateDirect(indices.length * 4 * bytesPerFloat / 4)
	        .order(ByteOrder.nativeOrder()).asShortBuffer();
	
	        // Tranfer data from dalvik heap to native heap
            shortBuffer.clear();
            // Only the first indexCount entries are sent, so indexCount must not exceed
            // indices.length.
            shortBuffer.put(indices, 0, indexCount);
            shortBuffer.flip();
	 		
	        // Tranfer data from native heap to GPU heap
	        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
	        // Each short index is 2 bytes.
	        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexCount * 2, shortBuffer, GLES20.GL_STATIC_DRAW);
	
	        // unbind buffer
	        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);        	
        }
    }
    public void setHeightOfNearPlane(float heightOfNearPlane)
    {
    	this.heightOfNearPlane = heightOfNearPlane;
    }

    public void setTextureId(int textureId)
    {
    	this.textureId = textureId;;
    }

	/**
	 * The program is compiled and linked only once; locations are looked up on every call.
	 */
	public void loadProgram()
	{		
		// only load the program once
		if (programId == 0)
		{
		    final String vertexShaderSource = ResourceReader.readResource(context, vertexShaderRes, fromAssets);
		    final String fragmentShaderSource = ResourceReader.readResource(context, fragmentShaderRes, fromAssets);
		    
	        vertexShader = ShaderProgram.compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource);
	        fragmentShader = ShaderProgram.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);
	 
	        // Create a new OpenGL program
	        programId = ShaderProgram.linkProgram(vertexShader, fragmentShader, attributeNames);
		}
		
        // configure uniforms
        for (int i = 0; i < uniformLocations.length; i++)
        	uniformLocations[i] = GLES20.glGetUniformLocation(programId, uniformNames[i]);
               
        // configure attributes
        for (int i = 0; i < attributeLocations.length; i++)
        	attributeLocations[i] = GLES20.glGetAttribLocation(programId, attributeNames[i]);
	}
	
	public void bindAttributes() {
        int offset = 0;
        for (int i = 0; i < attributeSizes.length; i++)
        {
            GLES20.glEnableVertexAttribArray(attributeLocations[i]);
            // The stride is given in bytes, e.g. 5 floats give 20; offsets grow by each
            // attribute's size times 4.
            GLES20.glVertexAttribPointer(attributeLocations[i], attributeSizes[i], GLES20.GL_FLOAT, false, stride * bytesPerFloat, offset);

            offset += attributeSizes[i] * bytesPerFloat;
        }	
	}
}
