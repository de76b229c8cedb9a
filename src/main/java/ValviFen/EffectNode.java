/*
 * Drives an Emitter and, when given a parent, mirrors each emitter position with a scene node of
 * its own. The no-argument update steps the emitter, then moves and orients each child and adds it
 * to Game.scene. update(long) only advances emitter time. destroy releases the emitter, and
 * neither update may run after it.
 */
package ValviFen;

public class EffectNode extends GameObject implements Updatable {
	protected Emitter node;
	private GameObject[] children;
	protected GameObject parentNode;
	protected static Vec3 scratchVector;

	public EffectNode(Emitter emitter, GameObject parent) {
		node = emitter;
		scratchVector = new Vec3();
		if(parent == null) {
			children = null;
			return;
		}
		// Makes one child per emitter position; the parent creates each one and places it at the
		// parent's local bounds.
		children = new GameObject[emitter.positions.length];
		for(int i = 0; i < children.length; i = i + 1) {
			scratchVector.set(parent.getLocalBounds());
			children[i] = (GameObject) parent.createNode();
			children[i].setLocalOrigin(scratchVector.x, scratchVector.y, scratchVector.z);
			children[i].setKind(2);
		}
	}
	public void destroy() {
		node.release();
		node = null;
	}
	public void update() {
		node.step();
		if(node.alive && children != null) {
			int deadCount = 0;
			for(int i = 0; i < node.positions.length; i = i + 1) {
				// Positions whose x equals 50000 are skipped and counted. Once that count reaches
				// the number of lifetimes, the emitter is marked dead.
				if(node.positions[i].x != 50000) {
					children[i].translate(node.positions[i]);
					scratchVector.set(node.offsets[i]);
					scratchVector.normalize();
					children[i].getLocalTransform().setForward(scratchVector);
					Game.scene.add(children[i]);
				}else {
					deadCount++;
				}
			}
			if(deadCount >= node.lifetimes.length) {
				node.alive = false;
			}
		}
	}
	public void update(long delta) {
		node.advance(delta);
	}
	@Override
	public final SceneNode createNode() {
		return null;
	}
	public final void attachTo(Disposable parent) {}
}
