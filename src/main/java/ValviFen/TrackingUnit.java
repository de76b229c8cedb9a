/*
 * Computer-controlled ship that, on each update, picks what to fly at: a ship from its node's
 * enemy list, a checkpoint on a looping patrol track, an escort route, or a formation slot near
 * the player. It then steers toward that point, fires when lined up, and moves. The state field
 * drives update: 0 goes straight to 1, 1 flies and fights, 3 plays the death and moves to 4, 4
 * waits and then hides the unit, 5 waits for the player or a target to come in range, and 6
 * accelerates away until beginDeath. draw adds the models for the current state, and respawn
 * returns a dead unit to state 1.
 */
package ValviFen;

public final class TrackingUnit extends SpaceObject {
	/**
	 * Fallback time in milliseconds for the state 3 death sequence when behavior does not report
	 * ready.
	 */
	private int stateTimeout = 5000;
	/**
	 * Half-width of the axis-aligned box within which a target counts as reachable; the
	 * constructor sets it to 100000 or 50000 depending on GameState.isExtendedRange.
	 */
	private int trackRange = 50000;
	private int aimTolerance = 500;
	/**
	 * Cruise speed; each frame's move is delta times currentSpeed, and an attack run raises
	 * currentSpeed to 3.
	 */
	private float baseSpeed = 2;
	/**
	 * Turn rate outside attack runs; boost raises it to 3, and an attack run uses 1.3 instead.
	 */
	private float boostSpeed = 2;
	/**
	 * Percent chance, at the start of each attack run, of rolling a 5000 to 7999 ms run length
	 * when the unit is not enraged.
	 */
	private int jumpChance = 20;
	private Vec3 position3 = new Vec3();
	private Vec3 origin = new Vec3();
	private Vec3 targetPoint = new Vec3();
	private Vec3 offset = new Vec3();
	private static Formation scratchMatrix = new Formation();
	/**
	 * Index into the node's enemy list of the chosen ship, or -1 for none.
	 */
	private int targetIndex2;
	private boolean autoAim;
	private int strikeTimer;
	private int attackTimer;
	private int attackInterval;
	private int steerTimer;
	private Ship currentTarget;
	private boolean hasLock;
	private long frameDelta;
	private int lastHealth;
	private int healthLost;
	private boolean enraged;
	/**
	 * Shared square patrol templates with corners 20000 (40000 for widePath) out on x and z; each
	 * unit is given a copy.
	 */
	private static CheckpointTrack normalPath = new CheckpointTrack(new int[] {
		20000, 0, 20000,
		20000, 0, -20000,
		-20000, 0, -20000,
		-20000, 0, 20000 });
	private static CheckpointTrack widePath = new CheckpointTrack(new int[] {
		40000, 0, 40000,
		40000, 0, -40000,
		-40000, 0, -40000,
		-40000, 0, 40000 });
	private CheckpointTrack escortRoute;
	private int escortLimit;
	private int rollDirection;
	private Trail steering;
	private boolean fleeing;
	private float currentSpeed;
	private float currentTurnRate;
	private boolean engaged;
	private boolean avoidsObstacles;
	private int fadeTimer;
	private int leaveTimer;
	private boolean stunned, persistent;
	/** Cleared by setEvasive(false): the unit never breaks off to flee. */
	private boolean evasive = true;

	public TrackingUnit(int typeId, int kind, Ship targets, int x, int y, int z) {
		super(typeId, kind, targets, null, x, y, z);
		kindId = kind;
		origin.set(x, y, z);
		isBusy = true;
		// Kinds 8 and 9 get trail type 1; kind 9 also patrols the wide square and starts without a
		// loot table.
		steering = new Trail(kind == 9 || kind == 8 ? 1 : 0);
		steering.setWidth(50);
		steering.reset(origin);
		autoAim = true;
		currentSpeed = baseSpeed;
		currentTurnRate = boostSpeed;
		normalPath.setLooping(true);
		widePath.setLooping(true);
		owner = kind == 9 ? widePath.copy() : normalPath.copy();
		fleeing = false;
		if (kind == 9) {
			lootTable = null;
		} else {
			lootTable = new LootGenerator().rollDrops();
		}
		trackRange = GameState.isExtendedRange() ? 100000 : 50000;
		avoidsObstacles = true;
		lastHealth = node.getHull();
		healthLost = 0;
		enraged = false;
		orderMode = 0;
		persistent = true;
	}

	public void dispose() {
		super.dispose();
		if (steering != null)
			steering.dispose();
		steering = null;
		currentTarget = null;
	}

	/**
	 * Replaces the rolled loot with a count of one of an item whose id depends on the profile
	 * mode, and flags it as special so that state 4 can mark it as missed.
	 */
	public void setLeader(boolean idle) {
		hasSpecialLoot = true;
		lootTable = null;
		lootTable = new int[2];
		lootTable[0] = GameState.getProfile().getMode() == 5 ? 116 : 117;
		lootTable[1] = 1;
	}

	public boolean isDone2() {
		return specialCollected;
	}

	public boolean isRemovable() {
		return specialMissed;
	}

	public boolean isIdle() {
		return !isBusy;
	}

	public static boolean isHostile() {
		return false;
	}

	public void onPosition(int x, int y, int z) {
		spawnX = x;
		spawnY = y;
		spawnZ = z;
		alternateNode.translate(x, y, z);
		origin.set(x, y, z);
		if (steering != null)
			steering.reset(origin);
	}

	/**
	 * Events 0 and 2 cancel rage and auto-aim, and event 1 flips rollDirection between 0 and 1.
	 * Events 3 and 4 push both timers past 5000 ms, so the next update re-picks a target and
	 * starts an attack run. Speed and turn rate then return to their base values.
	 */
	public void setTarget(int event, SpaceObject target) {
		super.setTarget(event, target);
		switch (event) {
		default:
			break;
		case 1: // '\001'
			rollDirection = rollDirection != 0 ? 0 : 1;
			break;

		case 2: // '\002'
			enraged = false;
			autoAim = false;
			break;

		case 3: // '\003'
		case 4: // '\004'
			strikeTimer = 5001;
			if (currentSpeed != 3F)
				attackTimer = 5001;
			// An escort order keeps the route and its current index; update ends the order once
			// the route index passes this limit.
			if (event == 3 && inventory.getRoute() != null) {
				escortRoute = inventory.getRoute();
				escortLimit = escortRoute.getCurrentIndex();
			}
			break;

		case 0: // '\0'
			enraged = false;
			autoAim = false;
			break;
		}
		currentSpeed = baseSpeed;
		currentTurnRate = boostSpeed;
	}

	public void setSpeed(int speed) {
		autoAim = false;
		baseSpeed = speed;
		currentSpeed = baseSpeed;
	}

	public void boost() {
		autoAim = false;
		boostSpeed = 3F;
		currentTurnRate = boostSpeed;
	}

	public void setEvasive(boolean evasive) {
		this.evasive = evasive;
	}

	/** Marks the unit as the escorted one; no behaviour depends on it yet, so nothing is kept. */
	public void startEscort() {
	}

	public void clearJumpChance() {
		jumpChance = 0;
	}

	/**
	 * Drops the trail reference without disposing of it; later update, draw and dispose calls skip
	 * the trail.
	 */
	public void detachSteering() {
		steering = null;
	}

	public void setProjectilesVisible(boolean visible) {
		for (SceneNode child = alternateNode.getFirstChild(); child != null; child = child.getNextSibling())
			if (child.getIndex() == 13067 || child.getIndex() == 13068 || child.getIndex() == 13070
				|| child.getIndex() == 13064 || child.getIndex() == 13065 || child.getIndex() == 13071)
				child.setVisible(visible);
	}

	public void update(long delta) {
		// Dead with no loot left: the unit only hides its node.
		if (state == 4 && !isBusy) {
			setNodeVisible(false);
			return;
		}
		attackTimer += delta;
		strikeTimer += delta;
		if (kindId == 1)
			kindId = 1;
		frameDelta = delta;
		position3 = alternateNode.getPosition(position3);
		// Kinds 8 and 9 are always docked and never destroyed. Other kinds follow the joystick
		// tilt, or count as destroyed while a target is pending. isChanged then forces docked, and
		// isLocked, applied last, forces destroyed.
		node.docked = kindId != 8 && kindId != 9 ? !hasPendingTarget() ? GameState.getJoystick().isTiltedToward(kindId) : false : true;
		node.destroyed = kindId != 8 && kindId != 9 ? !hasPendingTarget() ? GameState.getJoystick().isTiltedAway(kindId) : true : false;
		if (node.isChanged()) {
			node.docked = true;
			node.destroyed = false;
		}
		if (node.isLocked()) {
			node.destroyed = true;
			node.docked = false;
		}
		// With no order and no track, the unit falls back to a fresh copy of the normal patrol.
		if (!hasTarget && owner == null)
			owner = normalPath.copy();
		steerTimer += delta;
		// The trail is sampled at most once every 200 ms.
		if (steerTimer > 200) {
			if (steering != null)
				steering.render(position3);
			steerTimer = 0;
		}
		node.tracker = alternateNode.getLocalTransform();
		// Under an order, the track shrinks to one point at the player. In formation (orderMode
		// 2), slot 0 sits half the right vector to the left plus one forward vector, slot 1 the
		// same on the right, and slot 2 one forward vector behind; e.g. a right vector of
		// (1000,0,0) halves to 500. velocity is used here only as scratch space.
		if (hasTarget && state != 4 && owner != null) {
			position = inventory.getPlayer().root.getPosition(position);
			if (orderMode == 2)
				switch (targetIndex) {
				case 0: // '\0'
					velocity = inventory.getPlayer().root.getRight(velocity);
					velocity.x >>= 1;
					velocity.y >>= 1;
					velocity.z >>= 1;
					position.subtract(velocity);
					position.add(inventory.getPlayer().root.getForward(velocity));
					break;

				case 1: // '\001'
					velocity = inventory.getPlayer().root.getRight(velocity);
					velocity.x >>= 1;
					velocity.y >>= 1;
					velocity.z >>= 1;
					position.add(velocity);
					position.add(inventory.getPlayer().root.getForward(velocity));
					break;

				case 2: // '\002'
					velocity = inventory.getPlayer().root.getForward(velocity);
					position.subtract(velocity);
					break;
				}
			if (owner.size() > 1)
				owner = new CheckpointTrack(new int[] { position.x, position.y, position.z });
			else
				owner.setStart(position);
			owner.setLooping(true);
		}
		if (state != 4 && state != 3) {
			node.update(delta);
			Ship neighbors[];
			if ((neighbors = node.getEnemies()) != null) {
				if (!engaged)
					targetIndex2 = -1;
				else
				if (targetIndex2 >= 0 && !neighbors[targetIndex2].isActive())
					engaged = false;
				currentTarget = null;
				// Every 5000 ms the target is chosen again. Fleeing lasts at most one period: it
				// switches off if it is on, and otherwise switches on with a 20% chance when the
				// unit is evasive.
				if (strikeTimer > 5000) {
					if (fleeing)
						fleeing = false;
					else
						fleeing = evasive && Game.random.nextInt(100) < 20;
					strikeTimer = 0;
					// With a 30% chance and more than one candidate, up to five random picks are
					// tried. Inactive picks are rejected, and so are picks outside the trackRange
					// box, unless the node is changed and the kind is not 8. If every pick fails,
					// index 0 is used.
					if (Game.random.nextInt(100) < 30 && neighbors.length > 1) {
						engaged = false;
						int attempts = 0;
						while (attempts < 5 && !engaged) {
							targetIndex2 = Game.random.nextInt(neighbors.length);
							if (!neighbors[targetIndex2].isActive()) {
								attempts++;
								continue;
							}
							position = neighbors[targetIndex2].applyEffect(position);
							if ((kindId == 8 || !node.isChanged()) && (position3.x - position.x >= trackRange
								|| position3.x - position.x <= -trackRange || position3.y - position.y >= trackRange
								|| position3.y - position.y <= -trackRange || position3.z - position.z >= trackRange
								|| position3.z - position.z <= -trackRange)) {
								attempts++;
								continue;
							}
							engaged = true;
						}
						if (!engaged)
							targetIndex2 = 0;

					} else {
						targetIndex2 = 0;
					}
					// An attack order (orderMode 4) overrides the pick with the ordered ship if it
					// is active and not locked.
					if (hasTarget && orderMode == 4 && target != null) {
						for (int k = 0; k < neighbors.length; k++)
							if (neighbors[k].equals(target.node) && neighbors[k].isActive()
								&& !neighbors[k].isLocked())
								targetIndex2 = k;

					}
					// The final pick must be active, alive and inside the box on every axis;
					// otherwise it is cleared to -1.
					if (neighbors[targetIndex2].isActive()
						&& !neighbors[targetIndex2].isDead()) {
						position = neighbors[targetIndex2].applyEffect(position);
						if (position3.x - position.x >= trackRange || position3.x - position.x <= -trackRange
							|| position3.y - position.y >= trackRange || position3.y - position.y <= -trackRange
							|| position3.z - position.z >= trackRange || position3.z - position.z <= -trackRange)
							targetIndex2 = -1;
					} else {
						targetIndex2 = -1;
					}
				} else
				if (!engaged) {
					for (int i = 0; i < neighbors.length; i++) {
						if (neighbors[i] == null || !neighbors[i].isActive()
							|| neighbors[i].isDead())
							continue;
						position = neighbors[i].applyEffect(position);
						if ((kindId != 8 && node.isChanged()) || position3.x - position.x < trackRange
							&& position3.x - position.x > -trackRange
							&& position3.y - position.y < trackRange
							&& position3.y - position.y > -trackRange
							&& position3.z - position.z < trackRange
							&& position3.z - position.z > -trackRange) {
							targetIndex2 = i;
							engaged = true;
							break;
						}
					}

				}
				// Undocked units never keep index 0; they move to index 1 and disengage.
				if (!node.docked && targetIndex2 == 0) {
					targetIndex2 = 1;
					engaged = false;
				}
				// Without an order, a pick above 0 is replaced by the first neighbour from index 1
				// on that is on the opposing side. While a target is pending, that means a docked
				// one; otherwise it means a kind paired against this one: 8 against non-8, 9
				// against non-9, 0 against 1, and 2 against 3.
				if (!hasTarget && targetIndex2 > 0) {
					targetIndex2 = -1;
					for (int i = 1; i < neighbors.length; i++) {
						if (!neighbors[i].isActive() || neighbors[i].isDead()
							|| neighbors[i].getEntity() == null)
							continue;
						int otherKind = neighbors[i].getEntity().kindId;
						if (!(hasPendingTarget() ? neighbors[i].docked
							: kindId != 8 && otherKind == 8 || kindId == 8 && otherKind != 8 || kindId != 9 && otherKind == 9
								|| kindId == 9 && otherKind != 9 || kindId == 1 && otherKind == 0 || kindId == 0 && otherKind == 1
								|| kindId == 2 && otherKind == 3 || kindId == 3 && otherKind == 2))
							continue;
						targetIndex2 = i;
						engaged = true;
						break;
					}

				}
				if (hasTarget && !engaged && orderMode == 2)
					targetIndex2 = -1;
				hasLock = false;
				// The aim point is the chosen neighbour when there is one or no track exists. If
				// the track has no current point or the node is inactive, it is neighbour 0.
				// Otherwise it is the current checkpoint, and only this track case sets hasLock.
				if (targetIndex2 != -1 || owner == null) {
					if (targetIndex2 < 0)
						targetIndex2 = 0;
					currentTarget = node.getNeighbor(targetIndex2);
					position = currentTarget.applyEffect(position);
					targetPoint.x = position.x;
					targetPoint.y = position.y;
					targetPoint.z = position.z;
				} else
				if (owner.getCurrent() == null || !node.isActive()) {
					targetIndex2 = 0;
					currentTarget = node.getNeighbor(targetIndex2);
					if (currentTarget != null) {
						position = currentTarget.applyEffect(position);
						targetPoint.x = position.x;
						targetPoint.y = position.y;
						targetPoint.z = position.z;
					}
				} else {
					owner.checkIn(node.tracker.getX(), node.tracker.getY(), node.tracker.getZ());
					if (owner.getCurrent() != null) {
						targetPoint.x = owner.getCurrent().x;
						targetPoint.y = owner.getCurrent().y;
						targetPoint.z = owner.getCurrent().z;
						hasLock = true;
					}
				}
			} else
			if (owner != null) {
				owner.checkIn(node.tracker.getX(), node.tracker.getY(), node.tracker.getZ());
				if (owner.getCurrent() != null) {
					targetPoint.x = owner.getCurrent().x;
					targetPoint.y = owner.getCurrent().y;
					targetPoint.z = owner.getCurrent().z;
					hasLock = true;
				}
			} else {
				state = 5;
			}
			// A unit allowed to leave that spends 20000 ms in a row following a track switches to
			// state 6; any frame without the lock resets the count.
			if (canLeave && hasLock) {
				leaveTimer += delta;
				if (leaveTimer >= 20000) {
					leaveTimer = 0;
					state = 6;
					hasLock = false;
				}
			} else {
				leaveTimer = 0;
			}
			// An escort order replaces the aim point with the route checkpoint, and ends through
			// setTarget(0) once the route index passes escortLimit.
			if (hasTarget && orderMode == 3 && escortRoute != null) {
				escortRoute.checkIn(node.tracker.getX(), node.tracker.getY(), node.tracker.getZ());
				if (escortRoute.getCurrentIndex() > escortLimit) {
					escortRoute = null;
					setTarget(0, null);
				} else
				if (escortRoute.getCurrent() != null) {
					targetPoint.x = escortRoute.getCurrent().x;
					targetPoint.y = escortRoute.getCurrent().y;
					targetPoint.z = escortRoute.getCurrent().z;
					hasLock = true;
				}
			}
		}
		offset.x = targetPoint.x - position3.x;
		offset.y = targetPoint.y - position3.y;
		offset.z = targetPoint.z - position3.z;
		// A docked unit that is waiting, or holding under order 0, wakes when the player is within
		// 25000 on every axis; a hold order then becomes formation flying.
		if (node.docked && (state == 5 || hasTarget && orderMode == 0)) {
			position = inventory.getPlayer().root.getPosition(position);
			offset.x = position.x - position3.x;
			offset.y = position.y - position3.y;
			offset.z = position.z - position3.z;
			if (offset.x < 25000 && offset.x > -25000 && offset.y < 25000 && offset.y > -25000 && offset.z < 25000
				&& offset.z > -25000) {
				state = 1;
				node.setActive(true);
				if (hasTarget && orderMode == 0)
					orderMode = 2;
			}
		}
		int hull;
		// Death is handled once, outside states 3 and 4. A docked loss is reported to the
		// inventory: kind 8 also hits the player unless node.dead, and kind 9 drops 1 to 3 of one
		// item. An enemy loss reports the kill and removes the order entry.
		if ((hull = node.getHull()) <= 0 && state != 3 && state != 4) {
			if (node.docked) {
				if (kindId == 8) {
					if (!node.dead)
						GameState.onPlayerHit();
				} else
				if (kindId == 9) {
					lootTable = new int[2];
					lootTable[0] = 131;
					lootTable[1] = 1 + Game.random.nextInt(3);
				}
				inventory.onAllyLost(node.dead);
			} else {
				inventory.onEnemyKilled();
				if (hasTarget)
					Level.removeString(targetIndex);
			}
			state = 3;
			fadeTimer = 0;
			if (behavior != null)
				behavior.aimAt(position3.x, position3.y, position3.z);
			// Volume falls off linearly with the length of offset: at 10000 the factor is 1 -
			// 10000/40000 = 0.75, and at 40000 or more it is 0.
			float falloff = 40000;
			falloff = 1.0F - MathUtil.min((int) falloff, offset.length()) / falloff;
			int volume = Game.sound.getVolume();
			Game.sound.playSfx(1, (int) ((float) volume * falloff));
			// The unit stays busy only while it has loot, and loads the loot's model; a unit that
			// is not busy is hidden by the first check in update.
			isBusy = hasLoot();
			if (isBusy)
				loadModel(kindId != 9 ? 0 : 3);
		}
		switch (state) {
		default:
			break;

		case 0: // '\0'
			state = 1;
			break;

		case 1: // '\001'
			if (autoAim) {
				// Rage counts hull lost since the last drop. lastHealth only moves down, so hull
				// that is healed is not counted again until it falls below the old low. Losing
				// more than 40% of the maximum in total, e.g. 250 then 200 of 1000, enrages the
				// unit and sets attackTimer to 10000, so a run starts at once.
				if (lastHealth > hull) {
					healthLost += lastHealth - hull;
					lastHealth = hull;
					if ((float) healthLost / (float) node.getHullMax() * 100F > 40F) {
						healthLost = 0;
						attackTimer = 10000;
						enraged = true;
					}
				}
				// Every 5000 ms outside a run, a run starts at speed 3 and turn rate 1.3. Its
				// length is re-rolled to 5000 to 7999 ms only when the unit is enraged or wins the
				// jumpChance roll; otherwise the last length is kept, and the initial 0 ends the
				// run on the next frame.
				if (attackTimer > 5000 && currentSpeed != 3F) {
					if (enraged || Game.random.nextInt(100) < jumpChance)
						attackInterval = Game.random.nextInt(3000) + 5000;
					attackTimer = 0;
					currentSpeed = 3F;
					currentTurnRate = 1.3F;
				}
				if (currentSpeed > baseSpeed && attackTimer > attackInterval) {
					attackTimer = 0;
					enraged = false;
					currentSpeed = baseSpeed;
					currentTurnRate = boostSpeed;
				}
			}
			// Within 8000 on every axis of a neighbour target, as opposed to a track point, the
			// unit steers along its right vector instead of straight at the target.
			if (currentTarget != null && !hasLock && offset.x < 8000 && offset.x > -8000 && offset.y < 8000
				&& offset.y > -8000 && offset.z < 8000 && offset.z > -8000)
				offset = alternateNode.getRight(offset);
			offset.normalize();
			velocity.set(offset);
			// The target direction, converted to local space with y flipped, is what the aim check
			// compares against aimTolerance.
			offset = alternateNode.getLocalTransform().toLocalNormal(offset);
			offset.y = -offset.y;
			float knockback = node.getKnockback();
			float stunTime = node.getStunTime();
			// updateSlot fires only when the unit is engaged on a neighbour that is not
			// retreating, the local aim is within tolerance, the target is inside 35000 on each
			// axis, the target is active and alive, and knockback and stun are both under 0.05. A
			// retreating target, or failing the last two conditions, disengages; being off-aim or
			// out of range does not.
			if (engaged && !hasLock && currentTarget != null)
				if (!currentTarget.retreating) {
					if (offset.x < aimTolerance && offset.x > -aimTolerance && offset.y < aimTolerance
						&& offset.y > -aimTolerance && targetPoint.x - position3.x < 35000
						&& targetPoint.x - position3.x > -35000 && targetPoint.y - position3.y < 35000
						&& targetPoint.y - position3.y > -35000 && targetPoint.z - position3.z < 35000
						&& targetPoint.z - position3.z > -35000)
						if (currentTarget.isActive() && !currentTarget.isDead() && knockback < 0.05F && stunTime < 0.05F)
							node.updateSlot(rollDirection, frameDelta);
						else
							engaged = false;
				} else {
					engaged = false;
				}
			// Turns the forward vector toward the target direction by delta times the turn rate;
			// while fleeing, the heading is left unchanged.
			if (!fleeing) {
				position.set(alternateNode.getForward(position));
				velocity.subtract(position);
				velocity.normalize();
				velocity.scale((int) ((float) delta * currentTurnRate));
				offset = position.combine(velocity, offset);
				offset.normalize();
				alternateNode.getLocalTransform().setForward(offset);
			}
			if (hasTarget && orderMode == 0)
				break;
			if (stunTime < 0.05F && knockback < 0.05F) {
				alternateNode.moveForward((int) ((float) delta * currentSpeed));
				break;
			}
			// Knockback pushes the unit 512 times its strength along the stored direction and
			// decays 2% a frame, dropping to 0 below 0.05; from 1.0 it goes to 0.98, then 0.9604.
			if (knockback > 0F) {
				position.set(node.getKnockbackDirection());
				position.scale((int) (512F * knockback));
				alternateNode.move(position);
				int step = (int) delta;
				alternateNode.setScale(step, step, step);
				if ((knockback *= 0.98F) < 0.05F)
					knockback = 0F;
				node.setKnockback(knockback);
			}
			if (stunTime > 0F) {
				stunned = true;
				int step = (int) delta >> 1;
				alternateNode.setScale(step, step, step);
				// stunTime decays by the frame time, not by a factor.
				if ((stunTime -= delta) < 0.05F) {
					stunTime = 0F;
					stunned = false;
				}
				node.setStunTime(stunTime);
			}
			break;

		// Moves to state 4 when behavior is ready, after stateTimeout ms, or at once when there is
		// no behavior.
		case 3: // '\003'
			avoidsObstacles = false;
			int fadeStep = (int) delta >> 1;
			if (effectModel != null)
				effectModel.setScale(fadeStep, fadeStep, fadeStep);
			if (behavior != null) {
				if (behavior.isReady()) {
					state = 4;
					behavior.resetTimer();
				} else {
					fadeTimer += delta;
					if (fadeTimer > stateTimeout) {
						fadeTimer = 0;
						state = 4;
					}
				}
			} else {
				state = 4;
			}
			break;

		// With loot left, after 45000 ms the behavior is aimed here once, and deathTimer jumps to
		// 90000 so that step does not repeat; the node hides once behavior is ready. Without loot,
		// an uncollected special item is marked missed and the node hides after 45000 ms.
		case 4: // '\004'
			deathTimer += delta;
			if (isBusy && node.isActive() && effectModel != null) {
				int step = (int) delta >> 1;
				effectModel.setScale(step, step, step);
				if (deathTimer > 45000 && behavior != null)
					if (deathTimer < 90000) {
						behavior.aimAt(position3.x, position3.y, position3.z);
						if (inventory.getPlayer().listener.combatTarget == this)
							inventory.getPlayer().listener.combatTarget = null;
						deathTimer = 90000;
					} else
					if (behavior.isReady()) {
						if (hasSpecialLoot && !specialCollected)
							specialMissed = true;
						effectModel = null;
						deathTimer = 0;
						setNodeVisible(false);
					}
			} else {
				if (hasSpecialLoot && !specialCollected)
					specialMissed = true;
				if (deathTimer > 45000)
					setNodeVisible(false);
			}
			break;

		case 5: // '\005'
			if (currentTarget != null && !currentTarget.retreating && offset.x < trackRange
				&& offset.x > -trackRange && offset.y < trackRange && offset.y > -trackRange && offset.z < trackRange
				&& offset.z > -trackRange) {
				state = 1;
				node.setActive(true);
			}
			break;

		// Speeds up 10% a frame; starting from 2, it passes 100 after 42 frames and calls
		// beginDeath.
		case 6: // '\006'
			currentSpeed *= 1.1F;
			alternateNode.moveForward((int) ((float) delta * currentSpeed));
			if (currentSpeed > 100F)
				beginDeath();
			break;
		}
		SpaceObject obstacles[];
		// Obstacle avoidance runs only until the unit starts dying, which clears avoidsObstacles.
		if (avoidsObstacles && (obstacles = inventory.getEnemies()) != null) {
			// Each obstacle that returns a push at the unit's position bends the heading toward
			// that push, scaled by delta times 5, and moves the unit forward once more; position3
			// is reused as scratch space.
			for (int k = 0; k < obstacles.length; k++) {
				Vec3 push;
				if (obstacles[k] != null
					&& obstacles[k].canTarget(alternateNode.getPosition(velocity))
					&& (push = obstacles[k].aimAt(alternateNode.getPosition(velocity))) != null) {
					position.set(alternateNode.getForward(position));
					push.subtract(position);
					push.scale((int) ((float) delta * 5F));
					position3 = position.combine(push, position3);
					position3.normalize();
					alternateNode.getLocalTransform().setForward(position3);
					alternateNode.moveForward((int) ((float) delta * currentSpeed));
				}
			}
		}
	}

	/**
	 * Units that are live or in state 5 add their node and trail when visible, and otherwise only
	 * update the node's transform. Dying or dead units advance their behavior until it is ready.
	 * The effect model is added whenever one is present.
	 */
	public void draw() {
		if (effectModel != null)
			Game.scene.add(effectModel);
		if (node.isActive() || state == 5) {
			if (state != 4 && state != 3) {
				if (visible) {
					Game.scene.add(alternateNode);
					if (steering != null)
						steering.addToScene();
				} else {
					alternateNode.update(true);
				}
			} else
			if ((state == 3 || state == 4) && behavior != null && !behavior.isReady())
				behavior.advance(frameDelta);
			if (state == 6)
				Game.scene.add(auxModel);
		}
	}

	public boolean collidesAt(int x, int y, int z) {
		if (state != 4) {
			short oldState = state;
		}
		return false;
	}

	/**
	 * Restores the live state while keeping the node's changed mark across node.reset. owner is
	 * reset without a null check, so the unit must have a track.
	 */
	public void respawn() {
		AssetCatalog.applyLayout(alternateNode, slotIndex);
		boolean flag = node.isChanged();
		node.reset();
		if (flag)
			node.markChanged();
		state = 1;
		effectModel = null;
		engaged = false;
		targetIndex2 = -1;
		owner.reset();
		lastHealth = node.getHull();
		healthLost = 0;
		enraged = false;
		avoidsObstacles = true;
		deathTimer = 0;
		setNodeVisible(true);
		leaveTimer = 0;
		currentSpeed = baseSpeed;
		setProjectilesVisible(true);
		if (kindId == 9)
			lootTable = null;
		else
			lootTable = new LootGenerator().rollDrops();
	}
}
