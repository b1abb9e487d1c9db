package com.norlano.lw.xmastree.animation;

class Keyframe
{

	final StateMachine owner;
	/** Target position as (x, y, z) */
	float[] position;
	/** Velocity at this keyframe as a direction tuple */
	float[] velocity;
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

	Keyframe(StateMachine owner, float[] pos, float[] vel, float[] keyValues, float time, float in, float out)
	{
		this.owner = owner;
		// Position and velocity always hold three components, whatever length the input arrays
		// have.
		position = new float[3];
		velocity = new float[3];
		// x and y are mirrored for position, and velocity takes the opposite sign, so z velocity
		// flips and x and y keep theirs.
		float[] displayScale = {-1, -1, 1};
		float[] scale = {1, 1, 1};
		for (int i = 0; i < 3; i++)
		{
			position[i] = displayScale[i] * pos[i] * scale[i];
			velocity[i] = -displayScale[i] * vel[i];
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

	Keyframe(StateMachine owner, float[] pos, float[] vel, float[] rot, float time, boolean raw)
	{
		this.owner = owner;
		position = new float[3];
		velocity = new float[3];
		float[] displayScale = {-1, -1, 1};
		for (int i = 0; i < 3; i++)
		{
			// Raw keyframes take position and velocity unchanged, with no axis mirroring.
			if (raw)
			{
				position[i] = pos[i];
				velocity[i] = vel[i];
			}
			else
			{
				position[i] = displayScale[i] * pos[i];
				velocity[i] = -displayScale[i] * vel[i];
			}
		}
		if (rot != null)
		{
			values = new float[rot.length];
			for (int i = 0; i < rot.length; i++)
			{
				values[i] = rot[i];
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
