package ValviFen;

/**
 * A zero-sized box that also counts points inside a cube around its center.
 */
public final class ProximityBox extends Box {
	private int tolerance;
	private int centerX;
	private int centerY;
	private int centerZ;

	/**
	 * Creates a box with an extra tolerance zone.
	 */
	public ProximityBox(int x, int y, int z, int tolerance) {
		super(x, y, z, 0, 0, 0);
		this.tolerance = tolerance;
		// Places the tolerance cube. It runs after tolerance is stored.
		moveTo(x, y, z);
	}

	public final boolean containsPoint(int x, int y, int z) {
		if(withinTolerance(x, y, z)) {
			return true;
		}

		return super.containsPoint(x, y, z);
	}

	/**
	 * Box tests of this volume go through containsPoint.
	 */
	public final boolean hitTest(int x, int y, int z) {
		return containsPoint(x, y, z);
	}

	public final boolean withinTolerance(int x, int y, int z) {
		// Open cube of half-width tolerance. A tolerance of 0 or less never matches.
		if(x - centerX < tolerance && x - centerX > -tolerance && y - centerY < tolerance && y - centerY > -tolerance && z - centerZ < tolerance && z - centerZ > -tolerance) {
			return true;
		}

		return false;
	}

	public final void moveTo(int x, int y, int z) {
		super.moveTo(x, y, z);

		/* Updates the center of the tolerance zone. */
		centerX = x + offsetX;
		centerY = y + offsetY;
		centerZ = z + offsetZ;
	}
}
