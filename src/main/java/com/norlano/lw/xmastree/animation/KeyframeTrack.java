/*
 * Plays one animated track: an ordered list of keyframes whose duration acts as a rising time
 * stamp, sampled at a running time to give a position, a rotation and extra float values. Keys are
 * added first, then padEnds inserts one extrapolated or wrapped key at each end, so every added
 * segment has a neighbour on both sides for Hermite interpolation. Each frame, advance moves time
 * and wraps or restarts it according to mode. applyPose, or getPosition, getRotation and
 * getExtraValues, then search forward from the shared cursor for the segment holding time. The
 * cursor only moves forward until reset sets it back, which advance does when the loop wraps.
 */
package com.norlano.lw.xmastree.animation;

import android.opengl.Matrix;

import java.util.ArrayList;

class KeyframeTrack {
	// Fields
	boolean enabled;
	/**
	 * time is the play position, in the same units as each key's duration; cachedExtra holds the
	 * last interpolated extra values and gets extraCount slots on first use.
	 */
	float time, cachedExtra[];
	/**
	 * Holds the pose computed for a single-key track, so that a later hold frame can copy it back.
	 */
	float baseMatrix[];
	/**
	 * Modes 0, 3 and 4 wrap time by the loop length and 2 restarts it from zero; padEnds mirrors
	 * the end keys for any mode other than 0, 3 and 4, and TrackGroup groups tracks by this value.
	 */
	int mode;
	ArrayList<Keyframe> keyframes;
	/**
	 * Index where the key search starts; searches only move it forward, so reset must set it back
	 * to 2 whenever time goes back.
	 */
	int cursor;
	/**
	 * Upper bound of the search: the list size after each add, then the size minus one after
	 * padEnds, so the idx+1 key read by the Hermite step always exists.
	 */
	int keyCount;
	boolean started;
	/**
	 * Longest extra array passed to either add method; it sizes cachedExtra.
	 */
	int extraCount;
	/**
	 * Compared with owner.history by TrackGroup to tell which tracks were already used.
	 */
	int stateId;
	boolean additive;
	final StateMachine owner;
	
	// Constructor
	KeyframeTrack(final StateMachine owner,final int stateId, final int _type, boolean _add) {
		super();
		
		this.owner=owner;
		
		keyframes = new ArrayList<Keyframe>(4);
		
		cursor = 1;
		
		baseMatrix = new float[16];
		
		cachedExtra=null;
		
		enabled = true;
		
		this.time = 0;
		
		this.stateId = stateId;
		
		this.additive = _add;
		
		this.mode = _type;
	}
	
	// Method to get loop length
	public float getLoopLength() {
		float time=0;
		
		// In these modes the loop ends at the key before the last, which after padEnds is the last
		// key the caller added; e.g. keys at 0, 1, 2, 3, padded to -1, 0, 1, 2, 3, 4, give 3. Any
		// other mode returns 0.
		if(mode==0||mode==3||mode==4||mode==2) {
			time=keyframes.get(keyframes.size()-2).duration;
		}
		
		return time;
	}
	
	// Method to get remaining time
	float getRemainingTime() {
		final float temp=getLoopLength()-time;
		
		if(mode==4)
			return 10;
		
		return temp;
	}
	
	// Method to reset
	public void reset() {
		// Index 2 is the first added segment after padEnds: it runs from key 1 to key 2, and the
		// Hermite step reads the padded key 0 at idx-2.
		cursor = 2;
		
		started=false;
	}
	
	// Cubic Hermite interpolation
	float hermiteInterpolate(float y0,float y1,float y2,float y3,float t0,float t1,float t2,float t3,float mu,float tension,float bias) {
	   float m0,m1,mu2,mu3;
	   final float a0,a1,a2,a3;

	   mu2 = mu * mu;
	   mu3 = mu2 * mu;	   
	   // Each tangent mixes the slopes on both sides of its point: bias weights one side over the
	   // other and tension scales both toward zero. Dividing by the ratio of the intervals adjusts
	   // for keys that are not evenly spaced; with even spacing and zero tension and bias, m0 is
	   // just ((y1-y0)+(y2-y1))/2.
	   m0  = (y1-y0) * (1+bias) * (1-tension) / (2 * (t1-t0) / (t2-t1));
	   m0 += (y2-y1) * (1-bias) * (1-tension) / (2 * (t2-t1) / (t2-t1));
	   m1  = (y2-y1) * (1+bias) * (1-tension) / (2 * (t2-t1) / (t2-t1));
	   m1 += (y3-y2) * (1-bias) * (1-tension) / (2 * (t3-t2) / (t2-t1));
	   
	   //Cubic
	   a0 =  2 * mu3 - 3 * mu2 + 1;
	   a1 =      mu3 - 2 * mu2 + mu;
	   a2 =      mu3 -     mu2;
	   a3 = -2 * mu3 + 3 * mu2;
	   
	   // The weights give y1 at mu=0 and y2 at mu=1. Example with y0 to y3 = 0, 0, 10, 10, even
	   // spacing, zero tension and bias, and mu=0.5: m0=m1=5, the weights are 0.5, 0.125, -0.125
	   // and 0.5, and the result is 5.
	   return(a0*y1+a1*m0+a2*m1+a3*y2);
	}
	
	// Set enabled
	void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
	
	// Add keyframe
	void addKeyframe(float[] position, float[] rotation, float[] extra, float interval)
	{
		// Set number of extra values
		if(extra != null && extraCount < extra.length)
			extraCount = extra.length;
		
		// Keys are appended as given, not sorted, yet the search assumes that durations rise with
		// the index.
		keyframes.add(new Keyframe(owner, position, rotation, extra, interval, false));
		
		// Update key count
		keyCount=keyframes.size();
	}
	
	// Add eased keyframe
	void addEasedKeyframe(float[] position, float[] rotation, float[] extra, float interval, float easeIn, float easeOut)
	{
		// Set number of extra values
		if(extra != null && extraCount < extra.length)
			extraCount = extra.length;
		
		// For a timed key, the segment ending at it is Hermite interpolated, with the key's easeIn
		// as tension and easeOut as bias; otherwise that segment is linear.
		keyframes.add(new Keyframe(owner, position, rotation, extra, interval, easeIn, easeOut));
		
		// Update key count
		keyCount = keyframes.size();
	}
	
	// Advance animation
	boolean advance(float step)
	{
		boolean running;
		// Call this before applyPose in each frame, so that a wrap resets the cursor before the
		// next search.
		time += step;
		
		// End by the time
		if((mode==0||mode==3||mode==4)&&time>getLoopLength()) {
			// Wrapping keeps the overshoot: with a loop length of 5, time 4.9 and step 0.3, time
			// becomes 0.2 rather than 0, and the frame that wraps returns false.
			time-=getLoopLength();
			reset();
			running=false;
		} else if(mode == 2 && time > getLoopLength()) {
			// Mode 2 drops the overshoot and starts again at exactly 0.
			time = 0;
			reset();
			running=false;
		} else {
			// A retained track stops running once its current key has been reached
			running=!(mode == 4&&keyframes.get(cursor).duration<=time&&time<getLoopLength());
		}
		
		// Modes without a loop length never wrap, so they always return true.
		return running;
	}
	
	// Apply matrix
	boolean applyPose(float[] pose,float[] extra)
	{
		int idx;
		boolean foundKeyframe;
		float[] position=new float[3];
		float[] rotation=new float[3];
		float extraValues[]=null;
		
		// Find keyframe
		foundKeyframe=false;
		// Starting at cursor skips segments already passed; the first key whose duration is above
		// time closes the segment that holds time.
		for(idx=cursor;idx<keyCount;idx++)
		{
			// Is time less than keyframe duration
			if(keyframes.get(idx).duration>time)
			{
				// Fraction of the segment already played; e.g. keys at 1 and 3 with time 1.5 give
				// 0.25.
				float mu=(time-keyframes.get(idx-1).duration)/(keyframes.get(idx).duration-keyframes.get(idx-1).duration);

				// Collect extra values
				if(keyframes.get(idx-1).timed);
				// Only as many extra values are blended as keys idx-2, idx-1 and idx all have.
				int size=keyframes.get(idx-2).values.length;
				if(size>keyframes.get(idx-1).values.length)
					size=keyframes.get(idx-1).values.length;
				if(size>keyframes.get(idx).values.length)
					size=keyframes.get(idx).values.length;
				extraValues=new float[size];
				for(int i=0;i<size;i++) {
					extraValues[i]=(1-mu)*keyframes.get(idx-1).values[i]+mu*keyframes.get(idx).values[i];
				}

				// Interpolate between key frames
				for(int i=0;i<3;i++) {
					// Position
					if(keyframes.get(idx).timed)
						position[i]=hermiteInterpolate(keyframes.get(idx-2).position[i],keyframes.get(idx-1).position[i],keyframes.get(idx).position[i],
								keyframes.get(idx+1).position[i],keyframes.get(idx-2).duration,keyframes.get(idx-1).duration,keyframes.get(idx).duration,
								keyframes.get(idx+1).duration,mu,keyframes.get(idx).easeIn,keyframes.get(idx).easeOut);
					else
						position[i]=(1-mu)*keyframes.get(idx-1).position[i]+mu*keyframes.get(idx).position[i];

					// Rotation
					if(keyframes.get(idx).timed)
						rotation[i]=hermiteInterpolate(keyframes.get(idx-2).rotation[i],keyframes.get(idx-1).rotation[i],keyframes.get(idx).rotation[i],
								keyframes.get(idx+1).rotation[i],keyframes.get(idx-2).duration,keyframes.get(idx-1).duration,keyframes.get(idx).duration,
								keyframes.get(idx+1).duration,mu,keyframes.get(idx).easeIn,keyframes.get(idx).easeOut);
					else
						rotation[i]=(1-mu)*keyframes.get(idx-1).rotation[i]+mu*keyframes.get(idx).rotation[i];
				}

				foundKeyframe=true;
				// The next search starts at this same segment.
				cursor=idx;
				break;
			} // End of time<duration
		} // End of loop
		
		// Loop has ended
		if(!foundKeyframe)
		{
			// Adjust cursor
			cursor = keyCount;
			
			// Use the last keyframe
			idx = keyCount - 1;
			// Past the last added key the pose holds at key keyCount-1, and with cursor at
			// keyCount later searches find nothing until reset.
			for(int i=0;i<3;i++) {
				// Position
				position[i]=keyframes.get(idx).position[i];

				// Rotation
				rotation[i]=keyframes.get(idx).rotation[i];
			}
			
			// Collect extra values
			int size = keyframes.get(idx).values.length;
			// Extras are clamped to the caller's array and go straight into extra without updating
			// cachedExtra.
			if(size>extra.length)
				size = extra.length;
			for(int i=0;i<size;i++)
				extra[i] = keyframes.get(idx).values[i];
		}

		// Single keyframe animation or hold frame
		if(keyframes.size() <= 1 && (keyframes.size() != 1 || started))
		{
			// Copy base matrix
			for(int i=0;i<16;i++)
				pose[i] = baseMatrix[i];
			
			// A hold frame, with no keys or with one key once started is set, replaces pose with
			// baseMatrix and refills extra from cachedExtra rather than from this frame's values.
			if(cachedExtra == null)
				cachedExtra = new float[extraCount];
			
			if(extraValues != null)
			{
				int size = extraValues.length;
				if(size > cachedExtra.length)
					size = cachedExtra.length;
				for(int i = 0; i < size; i++)
				{
					extra[i] = cachedExtra[i];
				}
			}
		}
		else
		{
			// Rotate matrix
			if(rotation[0] != 0)
				Matrix.rotateM(pose, 0, rotation[0], 1f, 0f, 0f);
			// rotateM multiplies pose on the right, so the degree angles apply in the order X, Z,
			// Y, and a zero angle is skipped. The translation after them is in the rotated frame,
			// and pose changes in place, so the caller supplies the matrix to build on.
			if(rotation[2] != 0)
				Matrix.rotateM(pose, 0, rotation[2], 0f, 0f, 1f);
			if(rotation[1] != 0)
				Matrix.rotateM(pose, 0, rotation[1], 0f, 1f, 0f);
			
			// Translate matrix
			Matrix.translateM(pose, 0, position[0], position[1], position[2]);
			
			if(cachedExtra == null)
				cachedExtra = new float[extraCount];
			
			if(extraValues != null)
			{
				int size = extraValues.length;
				if(size > cachedExtra.length)
					size = cachedExtra.length;
				for(int i = 0; i < size; i++)
				{
					// Kept for later hold frames.
					cachedExtra[i] = extraValues[i];
					extra[i] = cachedExtra[i];
				}
			}
			
			// Save base matrix
			if(keyframes.size() == 1)
			{
				// A single-key track saves its finished pose for later hold frames.
				for(int i = 0; i < 16; i++)
					baseMatrix[i] = pose[i];
			}
		}
		
		// False once time has passed the last added key.
		return foundKeyframe;
	}
	
	// Find what track group this belongs to
	int findGroup()
	{
		int foundGroup = 0;
		
		// Returns the index of the first choice group in the owner whose types include this mode;
		// 0 also stands for no match.
		for(int i = 0; i < owner.choices.size(); i++)
		{
			if(owner.choices.get(i).matchesType(mode))
			{
				foundGroup = i;
				break;
			}
		}
		
		return foundGroup;
	}
	
	// Add keyframe transition to start and finish of track
	void padEnds()
	{		
		int idx;
		float[] position=new float[3];
		float[] rotation=new float[3];
		float[] extra;
		
		// Run through a check
		for(int i = 0; i < keyframes.size() - 1; i++)
		{
			float diff[] = new float[3];
			
			for(int ii = 0; ii < 3; ii++)
				diff[ii] = keyframes.get(i).position[ii] - keyframes.get(i + 1).position[ii];
			
			Vectors.magnitude(diff);
		}
		
		// Add the new first key
		for(int i=0;i<3;i++) {
			// Position
			if(mode!=0&&mode!=3&&mode!=4) {
				// Other modes extrapolate linearly: a first key at 2 and a second at 5 give a
				// padded key at -1.
				position[i]=2*keyframes.get(0).position[i]-keyframes.get(1).position[i];
				rotation[i]=2*keyframes.get(0).rotation[i]-keyframes.get(1).rotation[i];
			} else {
				// Looping modes copy the key before the last, so the start blends in from the end
				// of the loop.
				position[i]=keyframes.get(keyframes.size()-2).position[i];
				// A rotation 300 or more degrees away from the first key is shifted by 360 so the
				// curve takes the short way; e.g. 350 against 10 becomes -10.
				rotation[i]=keyframes.get(keyframes.size()-2).rotation[i];

				// Modify if required
				if(rotation[i]-keyframes.get(0).rotation[i]>=300)
					rotation[i]-=360;
				else if(rotation[i]-keyframes.get(0).rotation[i]<=-300)
					rotation[i]+=360;
			}
		}
		
		// Get extra info
		if(mode!=0&&mode!=3&&mode!=4) {
			if(keyframes.get(0).values.length<keyframes.get(1).values.length)
				extra =new float[keyframes.get(0).values.length];
			else
				extra =new float[keyframes.get(1).values.length];
		} else {
			// Looping modes take all of that key's extras; mirrored ones take only as many as both
			// end keys have.
			extra =new float[keyframes.get(keyframes.size()-2).values.length];
		}
		for(int i=0;i<extra.length;i++) {
			if(mode!=0&&mode!=3&&mode!=4) {
				extra[i]=2*keyframes.get(0).values[i]-keyframes.get(1).values[i];
			} else {
				extra[i]=keyframes.get(keyframes.size()-2).values[i];
			}
		}
		// The padded key sits one last interval before the first: with keys at 0, 1, 2, 3 its
		// duration is 2-3 = -1.
		keyframes.add(0, new Keyframe(owner, position, rotation, extra,
				keyframes.get(keyframes.size()-2).duration-keyframes.get(keyframes.size()-1).duration, true));
		
		// Add the new last key
		idx=keyframes.size()-1;
		for(int i=0;i<3;i++) {
			// Position
			if(mode!=0&&mode!=3&&mode!=4) {
				// idx is the last added key, shifted one place by the inserted first key.
				position[i]=2*keyframes.get(idx).position[i]-keyframes.get(idx-1).position[i];
				rotation[i]=2*keyframes.get(idx).rotation[i]-keyframes.get(idx-1).rotation[i];
			} else {
				// Index 2 is now the second added key, so the end blends toward the start of the
				// loop.
				position[i]=keyframes.get(2).position[i];
				rotation[i]=keyframes.get(2).rotation[i];

				// Modify if required
				if(rotation[i]-keyframes.get(keyframes.size()-1).rotation[i]>=300)
					rotation[i]-=360;
				else if(rotation[i]-keyframes.get(keyframes.size()-1).rotation[i]<=-300)
					rotation[i]+=360;
			}
		}

		// Get extra info
		if(mode!=0&&mode!=3&&mode!=4) {
			if(keyframes.get(idx).values.length<keyframes.get(idx-1).values.length)
				extra =new float[keyframes.get(idx).values.length];
			else
				extra =new float[keyframes.get(idx-1).values.length];
		} else {
			extra =new float[keyframes.get(2).values.length];
		}
		for(int i=0;i<extra.length;i++) {
			if(mode!=0&&mode!=3&&mode!=4) {
				extra[i]=2*keyframes.get(idx).values[i]-keyframes.get(idx-1).values[i];
			} else {
				extra[i]=keyframes.get(2).values[i];
			}
		}
		// One first interval past the end: with keys now at -1, 0, 1, 2, 3 this gets 3+1 = 4.
		keyframes.add(idx+1, new Keyframe(owner, position, rotation, extra,
				keyframes.get(idx).duration+keyframes.get(2).duration, true));
	
		// Needs at least two keys and must run after all keys are added, because getLoopLength,
		// reset and the search all assume one padded key at each end.
		cursor=2;
		// Leaves the padded last key out of the search, so it is only read as the idx+1 neighbour.
		keyCount=keyframes.size()-1;
	}
	
	// Method to get position
	float[] getPosition()
	{
		int idx;
		float[] position=new float[3];
		boolean foundKeyframe;
		
		// Find keyframe
		foundKeyframe=false;
		// Same forward search as applyPose, moving the shared cursor, so the getters and applyPose
		// land on the same segment for one time value.
		for(idx=cursor;idx<keyCount;idx++)
		{
			// Is time less than keyframe duration
			if(keyframes.get(idx).duration>time)
			{
				float mu;
				
				mu=(time-keyframes.get(idx-1).duration)/(keyframes.get(idx).duration-keyframes.get(idx-1).duration);
				
				// Interpolate between key frames
				for(int i=0;i<3;i++) {
					// Position
					if(keyframes.get(idx).timed)
						position[i]=hermiteInterpolate(keyframes.get(idx-2).position[i],keyframes.get(idx-1).position[i],keyframes.get(idx).position[i],
								keyframes.get(idx+1).position[i],keyframes.get(idx-2).duration,keyframes.get(idx-1).duration,keyframes.get(idx).duration,
								keyframes.get(idx+1).duration,mu,keyframes.get(idx).easeIn,keyframes.get(idx).easeOut);
					else
						position[i]=(1-mu)*keyframes.get(idx-1).position[i]+mu*keyframes.get(idx).position[i];
				}

				foundKeyframe=true;
				cursor=idx;
				break;
			} // End of time<duration
		} // End of loop
		
		// Loop has ended
		if(!foundKeyframe)
		{
			// Adjust cursor
			cursor = keyCount;
			
			// Use the last keyframe
			idx = keyCount - 1;
			for(int i=0;i<3;i++) {
				// Position
				position[i]=keyframes.get(idx).position[i];
			}
		}
		
		return position;
	}
	
	// Method to get rotation
	float[] getRotation()
	{
		int idx;
		float[] rotation=new float[3];
		boolean foundKeyframe;
		
		// Find keyframe
		foundKeyframe=false;
		for(idx=cursor;idx<keyCount;idx++)
		{
			// Is time less than keyframe duration
			if(keyframes.get(idx).duration>time)
			{
				float mu;
				
				// Each axis is blended as is; only the padded end keys got the 360-degree
				// adjustment in padEnds.
				mu=(time-keyframes.get(idx-1).duration)/(keyframes.get(idx).duration-keyframes.get(idx-1).duration);
				if(keyframes.get(idx-1).timed);
				
				// Interpolate between key frames
				for(int i=0;i<3;i++) {
					// Rotation
					if(keyframes.get(idx).timed)
						rotation[i]=hermiteInterpolate(keyframes.get(idx-2).rotation[i],keyframes.get(idx-1).rotation[i],keyframes.get(idx).rotation[i],
								keyframes.get(idx+1).rotation[i],keyframes.get(idx-2).duration,keyframes.get(idx-1).duration,keyframes.get(idx).duration,
								keyframes.get(idx+1).duration,mu,keyframes.get(idx).easeIn,keyframes.get(idx).easeOut);
					else
						rotation[i]=(1-mu)*keyframes.get(idx-1).rotation[i]+mu*keyframes.get(idx).rotation[i];
				}

				foundKeyframe=true;
				cursor=idx;
				break;
			} // End of time<duration
		} // End of loop
		
		// Loop has ended
		if(!foundKeyframe)
		{
			// Adjust cursor
			cursor = keyCount;
			
			// Use the last keyframe
			idx = keyCount - 1;
			for(int i=0;i<3;i++) {
				// Rotation
				rotation[i]=keyframes.get(idx).rotation[i];
			}
		}
		
		return rotation;
	}

	// Method to get extra values
	float[] getExtraValues()
	{
		int idx;
		float extraValues[]=new float[0];
		boolean foundKeyframe;

		// Find keyframe
		foundKeyframe=false;
		for(idx=cursor;idx<keyCount;idx++)
		{
			// Is time less than keyframe duration
			if(keyframes.get(idx).duration>time)
			{
				float mu=(time-keyframes.get(idx-1).duration)/(keyframes.get(idx).duration-keyframes.get(idx-1).duration);

				// Collect extra values
				if(keyframes.get(idx-1).timed);
				int size=keyframes.get(idx-2).values.length;
				if(size>keyframes.get(idx-1).values.length)
					size=keyframes.get(idx-1).values.length;
				if(size>keyframes.get(idx).values.length)
					size=keyframes.get(idx).values.length;
				extraValues=new float[size];
				for(int i=0;i<size;i++) {
					extraValues[i]=(1-mu)*keyframes.get(idx-1).values[i]+mu*keyframes.get(idx).values[i];
				}

				foundKeyframe=true;
				cursor=idx;
				break;
			} // End of time<duration
		} // End of loop

		// Loop has ended
		if(!foundKeyframe)
		{
			// Adjust cursor
			cursor = keyCount;

			// Use the last keyframe
			idx=keyCount-1;
			// Unlike applyPose, this returns every extra value of the last added key, with no
			// clamping.
			int size = keyframes.get(idx).values.length;
			extraValues=new float[size];
			for(int i=0;i<size;i++) {
				// Collect extra values
				extraValues[i] = keyframes.get(idx).values[i];
			}
		}
		
		return extraValues;
	}
}
