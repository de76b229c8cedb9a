package ValviFen;

/**
 * Beam for a weapon without a model: a trail that follows the emitter's single shot.
 */
public final class TrailEffect extends GameObject implements Updatable {
	private Emitter emitter;
	private Trail trail;
	private Vec3 head = new Vec3();

	/**
	 * The weapon type picks one of the two trail looks.
	 */
	public TrailEffect(Emitter emitter, int weaponType, Level level) {
		this.emitter = emitter;
		this.trail = new Trail(weaponType & 1);
	}

	public final void update(long delta) {
		emitter.advance(delta);
		head.set(emitter.positions[0]);
		// A new shot starts the trail over at the muzzle.
		if (emitter.restart) {
			trail.reset(head);
			emitter.restart = false;
		}
		if (head.z != 50000)
			trail.render(head);
		else
			emitter.alive = false;
	}

	public final void update() {
		emitter.step();
		if (emitter.alive)
			trail.addToScene();
	}

	public final SceneNode createNode() {
		return null;
	}

	public final void attachTo(Disposable parent) {
	}

	public final void destroy() {
		emitter.release();
		trail.dispose();
	}
}
