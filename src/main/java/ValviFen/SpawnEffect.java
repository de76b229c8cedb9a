/*
 * Backdrop object that plays staged ranges on its model. The constructor sets a rotation; for a
 * rift effect it also adds a 15000 proximity box and starts range 1 to 20 at priority 100.
 * activateOnce plays 21 to 79 once, and update switches to 38 to 60 whenever the depth reads 79.
 */
package ValviFen;

public final class SpawnEffect extends BackdropObject {
	private boolean initialized;

	public SpawnEffect(GameObject model, int x, int y, int z, boolean riftEffect) {
		super(15, model, x, y, z);
		if (riftEffect) {
			waypoints = new Box[1];
			waypoints[0] = new ProximityBox(x, y, z, 15000);
			model.setPriority(100);
			model.onKey(1, 20);
			model.onMessage((byte) 2);
		}
		model.setRotation(-1024, 0, 0);
		initialized = false;
	}

	public void activateOnce() {
		if (!initialized) {
			model.setPriority(50);
			model.onKey(21, 79);
			model.onMessage((byte) 1);
			initialized = true;
		}
	}

	public void onPosition(int x, int y, int z) {
		originX = x;
		originY = y;
		originZ = z;
		model.translate(x, y, z);
	}

	public void update(long timeStep) {
		if (model.getDepth() == 79) {
			model.setPriority(100);
			model.onKey(38, 60);
			model.onMessage((byte) 2);
		}
		super.update(timeStep);
	}
}
