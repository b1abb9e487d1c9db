/*
 * Background thread that parses the star mesh from a raw text resource into the StarEffect's
 * vertex and index arrays, then sets its volatile loaded flag. A "v N" line announces N vertex
 * lines of space-separated floats, and an "isa N" line announces N index lines; each header line
 * allocates the array and switches the parser's mode.
 */
package com.norlano.lw.xmastree.effects;

import com.norlano.lw.xmastree.lite.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class StarDataLoader extends Thread {

	final StarEffect star;
	
	StarDataLoader(StarEffect star){
		this.star = star;
	}
	
	void loadStarVertices(){
		InputStream in;
		in = star.context.getResources().openRawResource(R.raw.vertexdata2);
		
		InputStreamReader inputReader = new InputStreamReader(in);
		BufferedReader bReader = new BufferedReader(inputReader);
		String line;
		int index = 0;
		int indCount = 0;
		String[] components;
		boolean addVertex = false;
		boolean addIndex = false;
		try {
			while((line = bReader.readLine()) != null){      	
		    	// Data lines are handled before the header checks, so a header line is never
		    	// parsed as data by the mode it switches on; vertex reading stops once N lines are
		    	// read.
		    	if (addVertex && index < indCount){
		    		components = line.split(" ");
		    		for (int j = 0; j < components.length; j++){
		    			star.vertices[index * star.stride + j] = Float.valueOf(components[j]); 
		    			// Column 3, a texture coordinate under the 3,2,3 attribute layout, loses 1
		    			// when above 1; column 4 is shifted up by 0.1.
		    			if (j == 3 && star.vertices[index * star.stride + j] > 1) star.vertices[index * star.stride + j] -= 1;
		    			if (j == 4) star.vertices[index * star.stride + j] += 0.1f;
		    		}
		    		index++;
		    	}
		    	if (addIndex && index < indCount){
		    		star.indices[index] = Short.valueOf(line);
		    		index++;
		    	}
		    	
		    	if (line.indexOf("v ") == 0){
		    		components = line.split(" ");
		        	indCount = Integer.valueOf(components[1]);
		        	star.vertexCount = indCount;
		        	star.vertices = new float[star.vertexCount * star.stride];
		        	addVertex = true;
		    	}
		    	else if (line.indexOf("isa ") == 0){
		    		components = line.split(" ");
		    		indCount = Integer.valueOf(components[1]);
		    		star.indexCount = indCount;
		    		star.indices = new short[star.indexCount];
		    		// Indices fill from 0 again, and vertex mode is switched off.
		    		index = 0;
		    		addIndex = true;
		    		addVertex = false;
		    	}
		    }
		} catch (IOException e) {
		}
		// Read errors above are ignored, and run still sets loaded afterwards.
		try {
			bReader.close();
		} catch (IOException e) {
		}
	}


	@Override
	public void run(){
		this.loadStarVertices();
		// loaded is volatile and written after parsing, so a thread that reads it as true also
		// sees the filled arrays.
		this.star.loaded = true;
	}

	
}
