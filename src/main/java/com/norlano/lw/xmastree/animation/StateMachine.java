package com.norlano.lw.xmastree.animation;

import java.util.ArrayList;
import java.util.Hashtable;

public class StateMachine
{
	/** Maps state enum ordinal to index in states ArrayList */
	Hashtable<Integer, Integer> indexByOrdinal = new Hashtable();
	/** Sequence of state indices to play through */
	int[] sequence;
	/** Current position in the sequence (counts down toward 0) */
	int sequencePos = 0;

	/** True when auto-advancing through a sequence */
	boolean chaining = false;
	/** All defined animation states */
	ArrayList<KeyframeTrack> states = new ArrayList(10);
	/** Currently active animation state */
	KeyframeTrack current;
	/** Next state queued for transition */
	KeyframeTrack next;
	/** Recently visited state ids, newest first */
	ArrayList<Integer> history = new ArrayList<Integer>(3);
	/** Groups of similar tracks used for weighted state selection */
	ArrayList<TrackGroup> choices = new ArrayList(3);
	/** How many recent states to remember */
	int historySize = 1;
	/** Seconds elapsed since the current state started */
	float elapsed;
	/** Total duration for the current animation */
	float duration = 10.0F;
	/** True when the machine is idle (not animating) */
	boolean stopped = true;
	/** Overlay track used while the machine is stopped */
	KeyframeTrack overlay;
	/** True while the overlay track is playing */
	boolean overlayPending = false;
	/** True while blending between current and next state */
	boolean transitioning = false;
	/** Transition phase: 1 = fading out current, 2 = fading in next */
	int transitionPhase = 0;
	/** Current blend weight during a transition (0 to 1) */
	float blendWeight = 1.0F;
	/** Duration of each transition blend phase */
	float blendTime = 0.4F;
	/** Time spent in the current transition */
	float transitionTime = 0.0F;

	public StateMachine()
	{
	}

	/**
	 * Estimate the distance between two keyframe tracks by comparing their current poses.
	 * Returns a positive value when tracks are far apart, used to detect when a transition is needed.
	 */
	static float poseDistance(KeyframeTrack a, KeyframeTrack b)
	{
		// A null track on either side counts as no distance, so a missing next state never forces
		// a blend on its own.
		if (a == null || b == null)
			return 0.0f;
		float distance = 0;
		float[] posA = a.getPosition();
		float[] posB = b.getPosition();
		// The differences are written into the arrays returned by the getters, so the subtraction
		// assumes three position and three rotation components.
		for (int i = 0; i < 3; i++)
		{
			posA[i] -= posB[i];
		}
		distance = Vectors.magnitude(posA);
		float[] rotA = a.getRotation();
		float[] rotB = b.getRotation();
		for (int i = 0; i < 3; i++)
		{
			rotA[i] -= rotB[i];
		}
		distance += Vectors.magnitude(rotA);
		float[] extraA = a.getExtraValues();
		float[] extraB = b.getExtraValues();
		// Only the shared prefix of the extra values is differenced; any tail of the longer array
		// enters the magnitude unchanged.
		int len = extraA.length;
		if (len > extraB.length)
			len = extraB.length;
		for (int i = 0; i < len; i++)
		{
			extraA[i] -= extraB[i];
		}
		distance += Vectors.magnitude(extraA);
		return distance;
	}

	/** Pick a random index among the enabled states */
	private int pickRandomActive()
	{
		int activeCount = 0;
		for (int i = 0; i < states.size(); i++)
		{
			if (states.get(i).enabled)
			{
				activeCount++;
			}
		}
		// With no enabled state the scan below finds nothing and the method falls through to index
		// 0.
		if (activeCount == 0)
		{
			for (int i = 0; i < states.size(); i++)
			{
				if (states.get(i).enabled)
				{
					return i;
				}
			}
		}
		else
		{
			// target lies in 0..activeCount-1; a draw of k returns the k-th enabled state counting
			// from zero.
			int target = (int) (Math.random() * activeCount);
			for (int i = 0; i < states.size(); i++)
			{
				if (states.get(i).enabled)
				{
					if (target == 0)
					{
						return i;
					}
					target--;
				}
			}
		}
		return 0;
	}

	/**
	 * Optional hook that subclasses can override to change which track id
	 * is chosen during weighted state selection. Return the original id to leave it unchanged.
	 */
	int pickIndex(int newIndex, int previousIndex, TrackGroup group)
	{
		return newIndex;
	}

	/** Advance the state machine each frame: progress the current track, handle transitions, and advance sequences. */
	public void update(float delta)
	{
		if (stopped)
		{
			if (overlayPending)
			{
				overlayPending = overlay.advance(delta);
			}
			return;
		}
		elapsed += delta;
		boolean trackActive = current.advance(delta);
		float remaining = current.getRemainingTime();
		// A looping track (mode 2) longer than the configured duration is cut short so its
		// blend-out starts when the duration runs out.
		if (!chaining && current.mode == 2 && duration < current.getLoopLength() && duration - elapsed < remaining)
		{
			remaining = duration - elapsed;
		}
		// Modes 0 and 1 are timed only by the machine's duration, not by the track.
		if (current.mode == 1 || current.mode == 0)
		{
			remaining = duration - elapsed;
		}
		// A blend starts only in the last blendTime of a state, and only when the next pose
		// differs enough or a non-timed track is about to repeat itself.
		if (!transitioning && (remaining < blendTime) &&
			((poseDistance(current, next) > 1.0
			  || (current.getRemainingTime() < blendTime && current == next && next.mode != 0 && next.mode != 1))))
		{
			transitioning = true;
			transitionPhase = 1;
			transitionTime = 0.0f;
		}
		if (transitioning)
		{
			transitionTime += delta;
			// Phase 1 lasts until the state switch resets elapsed below blendTime; from then on
			// the weight rises with elapsed.
			if (transitionPhase == 1 && (elapsed < blendTime))
			{
				transitionPhase = 2;
			}
			if (transitionPhase == 2)
			{
				remaining = elapsed;
				if (elapsed > blendTime)
				{
					remaining = blendTime;
					transitioning = false;
				}
			}
			if (transitionPhase == 1)
			{
				if (remaining < 0)
				{
					remaining = 0;
				}
				if (remaining > blendTime)
				{
					remaining = 0;
				}
			}
			// Example with blendTime 0.4: remaining 0.1 gives weight 0.25.
			blendWeight = remaining / blendTime;
			// The cutoff ends a blend that never reaches phase 2, so blendWeight cannot stay
			// partial.
			if (transitionTime > 2.1 * blendTime)
			{
				transitioning = false;
				blendWeight = 1;
			}
		}
		// Mode 3 ends only when its track finishes; other modes end when the track stops while
		// chaining or in mode 2, or when the duration elapses outside a chain or in mode 1.
		if ((current.mode != 3 && ((!trackActive && current.mode == 2) || (chaining && !trackActive) || ((!chaining || current.mode == 1) && (elapsed >= duration)))) || (current.mode == 3 && !trackActive))
		{
			if (sequencePos > 0)
			{
				// sequencePos counts the entries left, so sequence.length - sequencePos is the
				// next entry from the front.
				if (states.get(sequence[sequence.length - sequencePos]).enabled)
				{
					setCurrentState(sequence[sequence.length - sequencePos]);
					sequencePos--;
					if (sequencePos > 0 && states.get(sequence[sequence.length - sequencePos]).enabled)
					{
						setNext(sequence[sequence.length - sequencePos]);
					}
					else
					{
						scheduleNext();
					}
				}
				else
				{
					// A disabled entry abandons the rest of the sequence and falls back to
					// weighted selection.
					chaining = false;
					sequencePos = 0;
					advanceState();
				}
			}
			else
			{
				chaining = false;
				advanceState();
			}
			elapsed = 0;
		}
	}

	/** Make the state at the given index current, restart it and record it in the history. */
	public void setCurrentState(int index)
	{
		current = states.get(index);
		current.reset();
		pushHistory(current.stateId);
	}

	/** Call padEnds on the track of a named state. */
	public void triggerState(Enum trackName)
	{
		states.get(indexByOrdinal.get(trackName.ordinal())).padEnds();
	}

	/**
	 * Create and register a new named animation state.
	 */
	public void addState(Enum trackName, int stateType, boolean bias)
	{
		KeyframeTrack track = new KeyframeTrack(this, trackName.ordinal(), stateType, bias);
		states.add(track);
		indexByOrdinal.put(trackName.ordinal(), states.size() - 1);
	}

	/** Enable or disable a state so it participates in weighted selection or not. */
	public void setStateEnabled(Enum trackName, boolean enabled)
	{
		Integer idx = indexByOrdinal.get(trackName.ordinal());
		if (idx == null)
			return;
		states.get(idx).setEnabled(enabled);
	}

	/**
	 * Append a pose keyframe to a named state.
	 */
	public void setStatePose(Enum trackName, float[] pos, float[] rot, float[] values, float time)
	{
		KeyframeTrack track = states.get(indexByOrdinal.get(trackName.ordinal()));
		track.addKeyframe(pos, rot, values, time);
	}

	/** Append a keyframe with explicit ease-in and ease-out values to a named state. */
	public void setStatePoseSpan(Enum trackName, float[] pos, float[] rot, float[] values, float time, float easeIn, float easeOut)
	{
		KeyframeTrack track = states.get(indexByOrdinal.get(trackName.ordinal()));
		track.addEasedKeyframe(pos, rot, values, time, easeIn, easeOut);
	}

	/** Start or stop animation playback. Starting picks a sequence position and begins from there. */
	public void setPlaying(boolean playing)
	{
		if (playing && stopped)
		{
			// Playback starts at sequence[0], so one fewer entry remains to be played.
			sequencePos = sequence.length - 1;
			stopped = false;
			int stateIndex;
			if (sequencePos > 0 && states.get(sequence[0]).enabled)
			{
				stateIndex = sequence[0];
				if (states.get(sequence[0]).mode == 1)
				{
					// Mode 1 starts ten seconds before its duration ends.
					elapsed = duration - 10;
				}
			}
			else
			{
				sequencePos = 0;
				stateIndex = pickRandomActive();
				if (states.get(stateIndex).mode == 1)
				{
					elapsed = duration - 10;
				}
				else
				{
					elapsed = 0;
				}
			}
			if (sequencePos > 0)
			{
				chaining = true;
			}
			else
			{
				chaining = false;
			}
			setCurrentState(stateIndex);
		}
		else if (!playing && !stopped)
		{
			sequencePos = 0;
			overlay.time = 0;
			overlay.reset();
			current.time = 0;
			current.reset();
			chaining = false;
			stopped = true;
		}
	}

	/** Apply the pose of the active state (or of the overlay when stopped) to the provided arrays. */
	public void applyPose(float[] outPos, float[] outRot)
	{
		if (stopped)
		{
			overlay.applyPose(outPos, outRot);
		}
		else
		{
			current.applyPose(outPos, outRot);
		}
	}

	/** Append a keyframe to the overlay track, three time units after the previous one, with explicit easing. */
	public void setOverlayPose(float[] pos, float[] rot, float[] values, float easeIn, float easeOut)
	{
		// Overlay keyframes are spaced three units apart: the fourth added sits at time 9.
		overlay.addEasedKeyframe(pos, rot, values, 3 * overlay.keyframes.size(), easeIn, easeOut);
	}

	/** Build the internal state chain array from enum values. The sequence drives which animations play in order. */
	public void setSequence(Enum[] trackNames)
	{
		// A sequence of one entry leaves sequencePos at 0, so no chaining takes place.
		sequencePos = trackNames.length - 1;
		sequence = new int[trackNames.length];
		for (int i = 0; i < trackNames.length; i++)
		{
			sequence[i] = indexByOrdinal.get(trackNames[i].ordinal());
		}
		int stateIndex;
		if (!states.get(sequence[0]).enabled)
		{
			sequencePos = 0;
			stateIndex = pickRandomActive();
			if (states.get(stateIndex).mode == 1)
			{
				elapsed = duration - 10;
			}
			else
			{
				elapsed = 0;
			}
		}
		else
		{
			stateIndex = sequence[0];
			if (states.get(sequence[0]).mode == 1)
			{
				elapsed = duration - 10;
			}
		}
		if (sequencePos > 0)
		{
			chaining = true;
		}
		else
		{
			chaining = false;
		}
		setCurrentState(stateIndex);
	}

	public boolean isTransitioning()
	{
		return transitioning;
	}

	/** Return a cosine-shaped blend curve for smooth ease-in during transitions. */
	public float getBlendCurve()
	{
		return (float) Math.cos(blendWeight * (Math.PI / 2));
	}

	public void setDuration(float newDuration)
	{
				// The time still left is kept across the change: duration 10, elapsed 7, new
				// duration 5 gives elapsed 2.
				float remaining = duration - elapsed;
				if (remaining < 0)
					remaining = 0;
				duration = newDuration;
				elapsed = duration - remaining;
				if (elapsed < 0)
					elapsed = 0;
	}

	/** Make the queued next state current, restart it and record it in the history. */
	public void transitionToNext()
	{
		current = next;
		current.reset();
		pushHistory(current.stateId);
	}

	public void setNext(int stateIndex)
	{
		next = states.get(stateIndex);
	}

	public void setOverlay(Enum trackName, int stateType, boolean bias)
	{
		// The overlay is always built as a mode 4 track; stateType and bias are not used.
		overlay = new KeyframeTrack(this, trackName.ordinal(), 4, true);
	}

	public void playOverlay()
	{
		overlay.padEnds();
	}

	public void requestOverlay()
	{
		// An overlay is started only while stopped and not already playing.
		if (!stopped || overlayPending)
			return;
		overlayPending = true;
	}

	/** Insert a state index at the front of history and trim older entries beyond historySize. */
	void pushHistory(int stateIndex)
	{
		history.add(0, stateIndex);
		// Entries are removed from the end until at most historySize remain, so a size of 0 keeps
		// nothing.
		for (int i = history.size(); i > historySize; i--)
		{
			history.remove(i - 1);
		}
	}

	/** Create the track groups if needed, compute history size, and replace disabled current or next states. */
	public void initialize()
	{
		int totalTracks = 0;
		if (choices.size() == 0)
		{
			choices.add(new TrackGroup(this, 1));
			choices.add(new TrackGroup(this, new int[]{0, 3}));
			choices.add(new TrackGroup(this, 2));
		}
		for (int i = 0; i < choices.size(); i++)
		{
			totalTracks += choices.get(i).countActiveTracks();
		}
		// With fewer than two active tracks in total the history size is 0.
		historySize = totalTracks / 2;
		history.clear();
		if (next != null && !next.enabled)
		{
			scheduleNext();
		}
		if (current != null && !current.enabled)
		{
			advanceState();
		}
		transitioning = false;
		transitionPhase = 0;
	}

	/** Queue the next animation to blend in. */
	void scheduleNext()
	{
		setNext(chooseWeightedState());
	}

	/** Move to the queued next state. */
	void advanceState()
	{
		if (next != null)
		{
			transitionToNext();
		}
		else
		{
			int nextIndex = chooseWeightedState();
			setCurrentState(nextIndex);
		}
		scheduleNext();
	}

	/** Select the next state index using weighted random choice over the track groups. */
	int chooseWeightedState()
	{
		float exitChance = computeExitProbability();
		float rand = (float) Math.random();
		if (rand < exitChance)
		{
			float weightFactor = getInverseWeight(current.findGroup());
			// rand is below exitChance here, so rand / exitChance lies in [0, 1) and multiplying
			// by the active count picks a slot in the current group.
			int choice = (int) Math.floor(rand / exitChance / weightFactor);
			float scale = 1f / exitChance / weightFactor;
			int state = pickIndex(choices.get(current.findGroup()).trackIdAt(choice), (int) Math.floor(scale), choices.get(current.findGroup()));
			int stateIndex = indexByOrdinal.get(state);
			return stateIndex;
		}
		float[] weights = computeWeights();
		// Rescales the leftover part of the draw to [0, 1) for choosing among the other groups.
		rand = (rand - exitChance) / (1 - exitChance);
		int bestWeightIndex = weights.length - 1;
		float totalWeight = 0;
		for (int i = 0; i < weights.length; i++)
		{
			totalWeight += weights[i];
			if (rand < totalWeight)
			{
				bestWeightIndex = i;
				break;
			}
		}
		float bestWeightStart = 0;
		if (bestWeightIndex > 0)
		{
			bestWeightStart = (totalWeight - weights[bestWeightIndex]);
		}
		int focusIndex = bestWeightIndex;
		// The weights skip the current group, so indexes at or past it are shifted up by one.
		if (focusIndex >= this.current.findGroup())
		{
			focusIndex += 1;
		}
		float scale = (rand - bestWeightStart) / (totalWeight - bestWeightStart);
		float weightFactorPerGroup = getInverseWeight(focusIndex);
		scale = scale / weightFactorPerGroup;
		int choice = (int) Math.floor(scale);
		// The clamp keeps choice below the active count, on the last zero-based slot.
		if (choice >= choices.get(focusIndex).countActiveTracks())
		{
			choice = choices.get(focusIndex).countActiveTracks() - 1;
		}
		if (choice < 0)
		{
			choice = 0;
		}
		int state = choices.get(focusIndex).trackIdAt(choice);
		int interchoice = (int) Math.floor(1 / weightFactorPerGroup);
		state = pickIndex(state, interchoice, choices.get(focusIndex));
		int stateIndex = indexByOrdinal.get(state);
		return stateIndex;
	}

	float getInverseWeight(int groupIndex)
	{
		int matching = choices.get(groupIndex).countActiveTracks();
		return (1.0f / matching);
	}

	/** Probability that the next state should stay in the same type rather than branch to a different type group. */
	float computeExitProbability()
	{
		TrackGroup matchedType = choices.get(0);
		for (int i = 0; i < choices.size(); i++)
		{
			if (choices.get(i).matchesType(current.mode))
			{
				matchedType = choices.get(i);
				break;
			}
		}
		int matchedTracks = matchedType.countActiveTracks();
		int otherTracks = 0;
		for (int i = 0; i < choices.size(); i++)
		{
			if (!choices.get(i).matchesType(current.mode))
			{
				otherTracks += choices.get(i).countActiveTracks();
			}
		}
		int totalTracks = matchedTracks + otherTracks;
		// Share of the matching group, halved when other groups have tracks
		return (totalTracks == 0 ? 0.0f : (float) matchedTracks / totalTracks) * (otherTracks == 0 ? 1.0f : 0.5f);
	}

	/** Compute normalized probabilities for each other group from its active track count. */
	float[] computeWeights()
	{
		int i;
		int exits = 0;
		// One weight per group other than the current one; with all tracks matching, the first
		// slot takes the full weight.
		float[] weights = new float[choices.size() - 1];
		int k = 0;
		for (i = 0; i < choices.size(); i++)
		{
			if (!choices.get(i).matchesType(current.mode))
			{
				exits += choices.get(i).countActiveTracks();
				weights[k] = choices.get(i).countActiveTracks();
				k++;
			}
		}
		if (exits == 0)
		{
			weights[0] = 1;
		}
		else
		{
			for (i = 0; i < k; i++)
			{
				weights[i] /= exits;
			}
		}
		return weights;
	}
}
