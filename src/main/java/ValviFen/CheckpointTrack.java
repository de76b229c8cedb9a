package ValviFen;

/**
 * Ordered checkpoints that the player passes one at a time. currentIndex runs from 0 to
 * getCount(), and getCount() means the last checkpoint has been passed.
 */
public final class CheckpointTrack {
	private PointObject[] checkpoints;
	private boolean looping = false;
	private int currentIndex = 0;

	/**
	 * Creates a track of checkpoints (triplets of x,y,z coordinates).
	 */
	public CheckpointTrack(int[] data) {
		// The data length must be a multiple of three. Each x,y,z triplet becomes one checkpoint,
		// so 9 values give 3 checkpoints.
		checkpoints = new PointObject[data.length/3];

		for(int i = 0; i < data.length; i += 3) {
			checkpoints[i/3] = new PointObject(data[i], data[i+1], data[i+2], this);
		}
	}

	/**
	 * Destroys the checkpoints.
	 */
	public final void release() {
		checkpoints = null;
	}

	/**
	 * Sets the first checkpoint to the given location.
	 */
	public final void setStart(Vec3 location) {
		checkpoints[0].x = location.x;
		checkpoints[0].y = location.y;
		checkpoints[0].z = location.z;
	}

	/**
	 * Resets the track.
	 */
	public final void reset() {
		for(int i = 0; i < checkpoints.length; i++) {
			checkpoints[i].deactivate();
		}

		currentIndex = 0;
	}

	/**
	 * Makes the last checkpoint lead back to the start; the flag is ignored.
	 */
	public final void setLooping(boolean flag) {
		looping = true;
	}

	/**
	 * Returns the checkpoint at the given index.
	 */
	public final PointObject getPoint(int index) {
		// Any index at or past the count returns null instead of throwing.
		if(index < checkpoints.length) {
			return checkpoints[index];
		}

		return null;
	}

	/**
	 * Returns the first checkpoint.
	 */
	public final PointObject getStart() {
		return checkpoints[0];
	}

	/**
	 * Returns the current checkpoint.
	 */
	public final PointObject getCurrent() {
		if(currentIndex < checkpoints.length) {
			return checkpoints[currentIndex];
		}

		return null;
	}

	/**
	 * Returns the last checkpoint.
	 */
	public final PointObject getLast() {
		return checkpoints[checkpoints.length - 1];
	}

	/**
	 * Returns the index of the current checkpoint.
	 */
	public final int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * Makes the first checkpoint invisible.
	 */
	public final void begin() {
		// Skips checkpoint 0, treating it as the start. A track with only one checkpoint keeps
		// index 0.
		if(currentIndex < checkpoints.length - 1) {
			currentIndex = 1;
		}

		checkpoints[0].setNodeVisible(false);
		checkpoints[0].changed = true;
	}

	/**
	 * Returns the number of checkpoints in the track.
	 */
	public final int size() {
		return checkpoints.length;
	}

	/**
	 * Checks if the given location is within the current checkpoint.
	 */
	public final void checkIn(int x, int y, int z) {
		if(currentIndex < checkpoints.length) {
			// The hit zone is an open cube of half-width 2000 around the checkpoint. An offset of
			// exactly 2000 on any axis does not count.
			if(x - checkpoints[currentIndex].x < 2000 && x - checkpoints[currentIndex].x > -2000 && y - checkpoints[currentIndex].y < 2000 && y - checkpoints[currentIndex].y > -2000 && z - checkpoints[currentIndex].z < 2000 && z - checkpoints[currentIndex].z > -2000) {
				checkpoints[currentIndex].setNodeVisible(false);
				checkpoints[currentIndex].changed = true;

				currentIndex++;

				// On a looping track, passing the last checkpoint wraps to 0 and deactivates every
				// checkpoint, which starts a new lap.
				if(looping && currentIndex > checkpoints.length - 1) {
					currentIndex = 0;

					for(int i = 0; i < checkpoints.length; i++) {
						checkpoints[i].deactivate();
					}
				}

				// On a non-looping track the index now equals the count, so there is nothing left
				// to show. getCurrent() returns null and checkIn does nothing.
				if(currentIndex < checkpoints.length) {
					checkpoints[currentIndex].setNodeVisible(true);
				}
			}
		}
	}

	/**
	 * Returns whether the checkpoint track will lead back to the start.
	 */
	public final boolean isLooping() {
		return looping;
	}

	/**
	 * Returns a deeper copy of this track which includes the current checkpoint index.
	 */
	public final CheckpointTrack snapshot() {
		// copy() rebuilds only the coordinates and the looping flag, so the changed flags and the
		// index are carried over here.
		CheckpointTrack copy = copy();

		for(int i = 0; i < copy.checkpoints.length; i++) {
			if(checkpoints[i].changed) {
				copy.checkpoints[i].changed = true;
			}
		}

		copy.currentIndex = currentIndex;
		return copy;
	}

	/**
	 * Returns a deep copy of this track.
	 */
	public final CheckpointTrack copy() {
		int[] data = new int[checkpoints.length*3];

		for(int i = 0; i < checkpoints.length; i++) {
			data[i*3] = checkpoints[i].x;
			data[i*3 + 1] = checkpoints[i].y;
			data[i*3 + 2] = checkpoints[i].z;
		}

		CheckpointTrack copy;

		(copy = new CheckpointTrack(data)).looping = looping;
		return copy;
	}
}
