package ValviFen;

public final class SpawnEffect extends TargetTracker2 {
	private boolean initialized;
	private GameObject sceneNode;

	public SpawnEffect(GameObject model, int x, int y, int z, boolean riftEffect) {
		super(15, model, x, y, z);
		sceneNode = model;
		if (riftEffect) {
			waypoints = new Box[1];
			waypoints[0] = new ProximityBox(x, y, z, 15000);
			sceneNode.setPriority(100);
			sceneNode.onKey(1, 20);
			sceneNode.onMessage((byte) 2);
		}
		model.setRotation(-1024, 0, 0);
		initialized = false;
	}

	/**
	 * Applies this setup only on the first call.
	 */
	public void activateOnce() {
		if (!initialized) {
			sceneNode.setPriority(50);
			sceneNode.onKey(21, 79);
			sceneNode.onMessage((byte) 1);
			initialized = true;
		}
	}

	public void onPosition(int x, int y, int z) {
		originX = x;
		originY = y;
		originZ = z;
		sceneNode.translate(x, y, z);
	}

	public void update(long timeStep) {
		// Depth 79 is the upper key given in activateOnce. When it is reached, the node switches
		// to priority 100 and keys 38 to 60.
		if (sceneNode.getDepth() == 79) {
			sceneNode.setPriority(100);
			sceneNode.onKey(38, 60);
			sceneNode.onMessage((byte) 2);
		}
		super.update(timeStep);
	}
}
