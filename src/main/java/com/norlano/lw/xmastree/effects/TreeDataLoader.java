/*
 * Background thread that fills a TreeAnimation's arrays from a comma-separated raw resource, then
 * marks the tree visible. The first line gives eight integers applied as four segment pairs. Each
 * later line is one vertex: x, y, z go to the position slots and the fourth value to slot 5, and a
 * phase around the Y axis and a height threshold are derived from it. Reading stops at the first
 * line that cannot be stored, but segments are still applied and dataChanged set.
 */
package com.norlano.lw.xmastree.effects;

import com.norlano.lw.xmastree.lite.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

class TreeDataLoader extends Thread {

	final TreeAnimation tree;
	
	TreeDataLoader(TreeAnimation tree){
		this.tree = tree;
	}
	
	void loadTreeData(){
		// clear vertex data
		for (int i = 0; i < tree.vertices.length; i++){
			tree.vertices[i] = 0;
		}

		InputStream in;
		in = tree.context.getResources().openRawResource(R.raw.vertexdatatree);
	     
		InputStreamReader inputReader = new InputStreamReader(in);
		BufferedReader bReader = new BufferedReader(inputReader);
		String line;

		int index = 0;
		String[] components;
		
		float offset = 0;
		int [] segments = new int[8];
		try {
				// A missing first line throws here and skips the whole loop, leaving all segments
				// at 0.
				components = bReader.readLine().split(",");
				for (int i = 0; i < 8; i++){
					segments[i] = Integer.valueOf(components[i]);
				}
		    while((line = bReader.readLine()) != null){
		    	try {
		    		components = line.split(",");		
		    	} catch (Exception e) {
		    		components = new String[] {"10000.0", "10000.0", "10000.0", "0.0"};
		    		}
		    	
		    	try {
		    		for (int i = 0; i < 3; i++){	
		    			// A bad coordinate sends all three position slots to 10000. A line past
		    			// the array end also lands here, and its retry write throws again, which
		    			// ends the loop through the outer catch.
		    			try {
			    			tree.vertices[index * tree.stride + i] = Float.valueOf(components[i]); 
		    			} catch ( Exception e ){
		    				// invalid position: move the whole vertex out of sight
		    				for (int j = 0; j < 3; j++){
		    					tree.vertices[index * tree.stride + j] = 10000;
		    				}
		    				break;
		    			}
		    		}
		    		
		    		// Tracks the lowest y seen, starting from 0; an unparsable y throws here and
		    		// ends reading.
		    		if (offset > Float.valueOf(components[1])){
		    			offset = Float.valueOf(components[1]);
		    		}
				
		    		try {
		    			// A missing or unparsable fourth value defaults to 1.
		    			tree.vertices[index * tree.stride + 5] = Float.valueOf(components[3]);
		    		} catch (Exception e){
						tree.vertices[index * tree.stride + 5] = 1;
					}
					
				
		    		// Slot 3 gets a random value in [1, 2) and slot 4 one in [0, 2).
		    		tree.vertices[index * tree.stride + 3] = (float) ((1) * Math.random() + 1);
		    		tree.vertices[index * tree.stride + 4] = (float) ((2) * Math.random());
				} catch ( Exception e ){
					break;
		    	}
		    	// Each vertex's four vertexData entries start as 0, 0, 0, 1.
		    	tree.vertexData[index * tree.componentCount + 0] = 0;
		    	tree.vertexData[index * tree.componentCount + 1] = 0;
		    	tree.vertexData[index * tree.componentCount + 2] = 0;
		    	tree.vertexData[index * tree.componentCount + 3] = 1;
		    	
		    	// atan2(x, z) plus 1.5π, wrapped into [0, 2π): a vertex at x = 0, z = 1 gets 1.5π,
		    	// and one at x = 1, z = 0 gets about 0.
		    	tree.phases[index] = (float) ((Math.atan2(tree.vertices[index * tree.stride + 0] , tree.vertices[index * tree.stride + 2]) + Math.PI + 0.5 * Math.PI) % (2 * Math.PI));
		    	// The vertex height doubles as its threshold.
		    	tree.thresholds[index] = tree.vertices[index * tree.stride + 1];
		    	
		    	index++;
		    	
		    }
		} catch (Exception e) {
		}
		try {
			bReader.close();
		} catch (Exception e) {
		}
		// Runs even after a parse failure, using whatever pairs the first line supplied.
		tree.setSegment(0, segments[0], segments[1]);
		tree.setSegment(1, segments[2], segments[3]);
		tree.setSegment(2, segments[4], segments[5]);
		tree.setSegment(3, segments[6], segments[7]);
		tree.dataChanged = true;
	}

	@Override
	public void run(){
		this.loadTreeData();
		// visible is set only after all arrays and segments are written.
		this.tree.visible = true;
	}
	
	
}
