package com.norlano.lw.xmastree.animation;

class Keyframe
{

	final StateMachine owner;
	/** Target position as (x, y, z) */
	float[] position;
	/** Rotation at this keyframe in degrees as (x, y, z) */
	float[] rotation;
	/** Additional animation values for this keyframe */
	float[] values;
	/** Time value of this keyframe */
	float duration;
	/** Ease-in value */
	float easeIn;
	/** Ease-out value */
	float easeOut;
	/** True if the easing values were explicitly provided */
	boolean timed;

	Keyframe(StateMachine owner, float[] pos, float[] rot, float[] keyValues, float time, float in, float out)
	{
		this.owner = owner;
		// Position and rotation always hold three components, whatever length the input arrays
		// have.
		position = new float[3];
		rotation = new float[3];
		// x and y are mirrored for position, and rotation takes the opposite sign, so z rotation
		// flips and x and y keep theirs.
		float[] displayScale = {-1, -1, 1};
		for (int i = 0; i < 3; i++)
		{
			position[i] = displayScale[i] * pos[i];
			rotation[i] = -displayScale[i] * rot[i];
		}
		// The extra values are copied, so later changes to the caller's array do not reach the
		// keyframe; null gives an empty array.
		if (keyValues != null)
		{
			values = new float[keyValues.length];
			for (int i = 0; i < keyValues.length; i++)
			{
				values[i] = keyValues[i];
			}
		}
		else
		{
			values = new float[0];
		}
		duration = time;
		easeIn = in;
		easeOut = out;
		timed = true;
	}

	Keyframe(StateMachine owner, float[] pos, float[] rot, float[] extra, float time, boolean raw)
	{
		this.owner = owner;
		position = new float[3];
		rotation = new float[3];
		float[] displayScale = {-1, -1, 1};
		for (int i = 0; i < 3; i++)
		{
			// Raw keyframes take position and rotation unchanged, with no axis mirroring.
			if (raw)
			{
				position[i] = pos[i];
				rotation[i] = rot[i];
			}
			else
			{
				position[i] = displayScale[i] * pos[i];
				rotation[i] = -displayScale[i] * rot[i];
			}
		}
		if (extra != null)
		{
			values = new float[extra.length];
			for (int i = 0; i < extra.length; i++)
			{
				values[i] = extra[i];
			}
		}
		else
		{
			values = new float[0];
		}
		duration = time;
		easeIn = 0;
		easeOut = 0;
		// Eased keyframes set this flag to true; these are created with no easing at all.
		timed = false;
	}
}
