/*
 * Single-projectile form of EffectNode. It passes a null parent, so no children are made, and
 * instead moves one given model and a Trail with emitter position 0. update(long) advances the
 * emitter, places and orients the model, and when tracking bends the first offset towards a
 * target. update() adds the trail and the model to the scene while alive.
 */
package ValviFen;

public final class TrackingNode extends EffectNode {
	private Trail trail;
	private static Vec3 targetPosition;
	private static Vec3 targetRef;
	private static Vec3 tempVector = new Vec3();
	private static int deltaX;
	private static int deltaY;
	private static int deltaZ;
	private boolean tracking;
	private TargetHud targetListener;

	public TrackingNode(Emitter emitter, GameObject parent, boolean tracking) {
		super(emitter, null);
		this.trail = new Trail(1);
		this.trail.setWidth(100);
		this.parentNode = parent;
		this.tracking = tracking;
		this.targetPosition = new Vec3();
	}
	public final void destroy() {
		super.destroy();
		if(trail != null) {
			this.trail.dispose();
		}
		this.trail = null;
	}
	public final void update() {
		node.step();
		if(node.alive) {
			this.trail.addToScene();
			this.parentNode.update(true);
			Game.scene.add(this.parentNode);
		}
	}
	public final void resetTrail() {
		if(node.alive) {
			// Projects the point held in targetPosition, taken in the model's space, through the
			// camera; nothing is drawn here.
			Game.scene.getCamera().isOnScreen(this.parentNode.toWorldPoint(targetPosition));
		}
	}
	public final void setListener(TargetHud listener) {
		this.targetListener = listener;
	}
	public final void update(long time) {
		node.advance(time);
		targetPosition.set(node.positions[0]);
		// A restarted emitter jumps, so the trail restarts at the new point, and clearing the flag
		// makes this happen once per restart.
		if(node.restart) {
			this.trail.reset(targetPosition);
			node.restart = false;
		}
		this.parentNode.translate(targetPosition);
		scratchVector.set(node.offsets[0]);
		scratchVector.normalize();
		this.parentNode.getLocalTransform().setForward(scratchVector);
		if(node.alive) {
			lookup:{
				// Steering starts only once lifetimes[0] has dropped more than 1500 below
				// maxLifetime.
				if(this.tracking && node.lifetimes[0] < node.maxLifetime - 1500) {
					int step = (int) time;
					TrackingNode self = this;
					Ship[]
						ships;
					if((ships = node.findTargets()) != null) {
						// Without a listener, the nearest ship that is active, not dead and not
						// docked is chosen. With a listener, its current target is used. If no
						// ship qualifies, steering is skipped for this step.
						if(this.targetListener == null) {
							// home in on the nearest active ship within range
							int best = -1;
							int bestDist = Integer.MAX_VALUE;
							for(int k = 0; k < ships.length; k++) {
								if(ships[k].isActive() && !ships[k].isDead() && !ships[k].isDocked()) {
									targetRef = self.node.positions[0];
									targetPosition = ships[k].applyEffect(targetPosition);
									TrackingNode.deltaX = targetRef.x - targetPosition.x;
									TrackingNode.deltaY = targetRef.y - targetPosition.y;
									TrackingNode.deltaZ = targetRef.z - targetPosition.z;
									int distSq;
									// Only ships inside a 15000 box on each axis count. This also
									// keeps each square under 2.25e8 and the sum within int range.
									if(TrackingNode.deltaX < 15000 && TrackingNode.deltaX > -15000 && TrackingNode.deltaY < 15000 && TrackingNode.deltaY > -15000 && TrackingNode.deltaZ < 15000 && TrackingNode.deltaZ > -15000 && (distSq = TrackingNode.deltaX * TrackingNode.deltaX + TrackingNode.deltaY * TrackingNode.deltaY + TrackingNode.deltaZ * TrackingNode.deltaZ) < bestDist) {
										best = k;
										bestDist = distSq;
									}
								}
							}
							if(best >= 0) {
								targetPosition = ships[best].applyEffect(targetPosition);
							}else {
								break lookup;
							}
						}else if(this.targetListener.getCurrentTarget() != null) {
							targetPosition = this.targetListener.getCurrentTarget().transformPoint(targetPosition);
						}
						// The new heading is the pull towards the target plus the current offset,
						// times the step. After combine and normalize it is scaled by
						// (speed*step)<<12, and the shifts remove the 4096 again. For example,
						// speed 2 and step 16 pass 131072.
						scratchVector.x = targetPosition.x - self.node.positions[0].x;
						scratchVector.y = targetPosition.y - self.node.positions[0].y;
						scratchVector.z = targetPosition.z - self.node.positions[0].z;
						this.tempVector.set(node.offsets[0]);
						scratchVector.add(this.tempVector);
						scratchVector.scale(step);
						node.offsets[0] = this.tempVector.combine(scratchVector, node.offsets[0]);
						node.offsets[0].normalize();
						node.offsets[0].scale((int) (node.speed * step) << 12);
						node.offsets[0].x = node.offsets[0].x >> 12;
						node.offsets[0].y = node.offsets[0].y >> 12;
						node.offsets[0].z = node.offsets[0].z >> 12;
					}
				}
			}
			targetPosition.set(node.positions[0]);
			this.trail.render(targetPosition);
			// A z of 50000 marks the projectile as spent.
			if(targetPosition.z == 50000) {
				node.alive = false;
			}
		}
	}
}
