/*
 * Gathers the owner's enabled states whose mode is one of the group's types, and picks among them
 * while skipping any whose stateId is already in the owner's history. refreshTracks builds the
 * list; countActiveTracks and trackIdAt both skip disabled tracks and tracks already in the
 * history, so they agree on the range of choices.
 */
package com.norlano.lw.xmastree.animation;

import java.util.ArrayList;

class TrackGroup {
	// Fields
	ArrayList<KeyframeTrack> tracks;
	/**
	 * Every mode this group accepts; a track joins when its mode equals any one of them.
	 */
	int types[];
	final StateMachine owner;
	
	// Constructor
	TrackGroup(final StateMachine owner,final int _type)
	{
		super();
		
		this.owner=owner;
		
		tracks = new ArrayList<KeyframeTrack>(10);
		
		types = new int[1];
		types[0] = _type;
		
		// Filled from owner.states here, so the states must exist first; call refreshTracks again
		// after they change.
		refreshTracks();
	}
	
	// Constructor for multiple track types
	TrackGroup(final StateMachine owner,final int _type[])
	{
		super();
		
		this.owner=owner;
		
		tracks = new ArrayList<KeyframeTrack>(10);
		
		types = new int[_type.length];
		for(int i = 0; i < types.length; i++)
			types[i] = _type[i];
		
		refreshTracks();
	}
	
	// Get track ID at index
	int trackIdAt(int idx)
	{
		// Returns the stateId of the idx-th enabled track not in history, or the first track's id
		// if idx is out of range. Example: tracks A, B, C with B in history give A for 0 and C for
		// 1.
		int foundChoice = tracks.get(0).stateId;
		int curChoice = 0;
		for(int i = 0; i < tracks.size(); i++)
		{
			if(tracks.get(i).enabled)
			{
				// Tracks already in the history don't advance the count
				for(int ii = 0; ii < owner.history.size(); ii++)
				{
					if(owner.history.get(ii)==tracks.get(i).stateId)
					{
						curChoice--;
						break;
					}
				}

				if(curChoice == idx)
				{
					foundChoice = tracks.get(i).stateId;
					break;
				}
				curChoice++;
			}	
		}
		
		return foundChoice;
	}

	// Refresh tracks for group
	void refreshTracks()
	{
		tracks.clear();
		
		for(int i = 0; i < owner.states.size(); i++)
		{
			if(owner.states.get(i).enabled)
			{
				for(int ii = 0; ii < types.length; ii++)
				{
					if(owner.states.get(i).mode==types[ii])
					{
						// The group holds the same track objects as owner.states.
						tracks.add(owner.states.get(i));
						break;
					}
				}
			}
		}
	}

	// Count active tracks in group
	int countActiveTracks()
	{
		// Valid indexes for trackIdAt run from 0 to this count minus 1.
		int count = tracks.size();
		
		for(int i = 0; i < tracks.size(); i++)
		{
			boolean compatible = true;
			if(tracks.get(i).enabled)
			{
				for(int ii = 0; ii < owner.history.size(); ii++)
				{
					if(owner.history.get(ii)==tracks.get(i).stateId)
					{
						 compatible = false;
						 break;
					}
				}
			}
			else
			{
				compatible = false;
			}
			
			if(!compatible)
				count--;
		}
		
		return count;
	}
	
	// Check if type matched
	boolean matchesType(int _type)
	{
		boolean matched = false;
		
		for(int i = 0; i < types.length; i++)
		{
			if(types[i] == _type)
			{
				matched = true;
				break;
			}
		}
		
		return matched;
	}
}
