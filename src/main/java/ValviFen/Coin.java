package ValviFen;

/**
 * The vortex (mesh 6805). While active and shown it pulls the player in within 40000 units, and
 * closer than 4096 the player crashes into it (PlayerController.checkObstacles).
 */
public final class Coin extends BackdropObject {
	private boolean active;

	public Coin(GameObject model, int x, int y, int z, boolean active) {
		super(6805, model, x, y, z);
		// canTarget and collidesAt use this as the pull radius.
		node.radius = 40000.0F;
		setActive(active);
		setEnabled(active);
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * A hidden vortex counts as collected and pulls nothing.
	 */
	public boolean isCollected() {
		return !isEnabled();
	}

	public void onPosition(int x, int y, int z) {
		originX = x;
		originY = y;
		originZ = z;
	}

	/**
	 * Writes the current position, moved by onPosition, into out and returns it.
	 */
	public Vec3 positionAt(Vec3 out) {
		out.set(originX, originY, originZ);
		return out;
	}
}
