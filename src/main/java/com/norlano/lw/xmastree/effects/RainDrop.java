/*
 * Holds one rain burst: its start position, its start time and a random speed between 0.875 and
 * 1.125 that scales its age. update deactivates the drop once time passes spawnTime +
 * 1.5·cycleLength/speed, and returns true only on that call.
 */
package com.norlano.lw.xmastree.effects;

class RainDrop {
	final RainRenderer owner;
	
	boolean active;
	float x, y, z;
	float spawnTime;
	float age;
	float speed;
	
	public RainDrop(RainRenderer owner) {
		
		this.owner = owner;
		active = false;
	}
	
	
	public void spawn(float x, float y, float z, float time) {
		this.x = x;
		this.y = y;
		this.z = z;
		
		spawnTime = time;
		age = 0;
		speed = 1f + 0.25f * ((float)Math.random() - 0.5f);
		active = true;
	}
	
	public boolean update(float time) {
		boolean wasActive = active;
		
		age = (time - spawnTime) * speed;
		
		if (time > spawnTime + (owner.cycleLength * 1.5f) / speed) {
			active = false;
		}
		
		if (wasActive && !active) {
			return true;
		}
		else {
			return false;
		}
	}
}
