/*
 * Drives the player's ship body each frame. A root scene node moves forward and is steered by
 * lateral and turn input. A timed boost pushes a set of marked level nodes outward, and a separate
 * timed "boosted" phase scales the body and sets world.retreating. The body is steered toward a
 * chosen target, pulled toward active coins, and knocks disabled objects aside. A chase ends in a
 * MiningView whose yield collectAll turns into cargo. setLoadout must run before update, which
 * walks levelRoot and indexes baseCoords in the same order; rig and effects must also be set
 * before update and syncView use them.
 */
package ValviFen;

public final class PlayerController {
	/**
	 * Static, so every instance shares them. The constructor reloads them from Game, and
	 * startDocking and the end of a no-bonus boost overwrite them. spinSpeed is the speedMul while
	 * boosting, spinDuration the boost length and recoverTicks the cooldown, both in update's
	 * delta units.
	 */
	private static int spinSpeed = 5, spinDuration = 5000, recoverTicks = 20000;
	/**
	 * Column 0 is matched against Game's type id in setSegments, and columns 1 to 3 are the
	 * position used for the rails and the rail-mode camera node. laneIndex stays 0 when no row
	 * matches.
	 */
	private static int[][] laneData = { { 1, 0, 228, -72 }, {7, 0, 215, 46}, {11, 0, 165, 147}, {17, 0, 224, 404}, {23, 0, 140, -21}, { 24, 0, 195, 88 }, { 28, 0, 269, -69 }, {33, 0, 255, -176}, { 36, 0, 255, 1015} };
	public Ship world;
	public ContainerNode root;
	private ContainerNode levelRoot;
	private GameObject leftRail;
	private GameObject rightRail;
	private Vec3 tmpVec, tmpVec2;
	private Hud audio;
	private TurretGroup effects;
	public Level state;
	private CheckpointTrack camera;
	/**
	 * Forward distance per delta unit: 2 in normal flight, spinSpeed while boosting, and 8 when
	 * docking or entering a station.
	 */
	public int speedMul;
	/**
	 * lateralInput and turnInput are set to ±1 by the strafe and nudge methods and cleared during
	 * update, so each frame needs fresh calls. lateralOffset is the roll given to levelRoot;
	 * nudges only grow it while it is inside ±384.
	 */
	private int lateralInput, turnInput, lateralOffset;
	/**
	 * -1 means no lane is selected; handleInput sets it back to -1 when fireAtTarget fails.
	 */
	private int pendingLane;
	/**
	 * Accumulates delta for the shield refill and resets once it passes 100.
	 */
	private long saveTicks;
	/**
	 * Accumulators for auto repair: hull every 600 and armor every 1000 delta units.
	 */
	private long boostTicks, boostEndTicks;
	private int lastCoins;
	private boolean frozen;
	private long frameDelta;
	/**
	 * Negative values are the cooldown still to run; 0 or more means a boost is running or may
	 * start. update adds delta to it every unfrozen frame.
	 */
	private int countdown;
	private boolean boosting;
	private int turnDelta;
	private boolean autoCamera;
	private boolean stunned;
	private boolean hasBonus;
	private Vec3 targetPos;
	private Formation trail;
	private float speedScale;
	private int bonusPercent;
	private boolean hasTarget;
	private SpaceObject interactable;
	private boolean fixedTarget;
	private Vec3 bouncePos;
	private boolean hasRails;
	private CameraRig rig;
	private Camera2 jumpMesh;
	private ContainerNode rampNode;
	private ContainerNode rampPrevNode;
	private ContainerNode railsNode;
	private boolean railMode = false;
	/**
	 * Rail-mode pitch accumulators: strafeY moves in -500..0 for the right rail, and strafeX in
	 * -250..0 at half rate for the ramp camera.
	 */
	private float strafeX;
	private float strafeY;
	private boolean boosted;
	private ItemStack currentItem;
	private Alarm alarm;
	private SpaceObject targetObstacle;
	private boolean chasing;
	/**
	 * 0 while approaching the chased object, 1 while sliding into place and mining.
	 */
	private int chaseState;
	private Vec3 chasePos;
	private boolean escaped;
	/**
	 * Set in startChase to half the sum of the target model's local origin components.
	 */
	private int chaseDistance;
	private int scrollOffset;
	private int tiltAccum;
	/**
	 * Fixed-point x scale of root, where 4096 is normal size; once it goes negative, syncView
	 * stops adding root to the scene.
	 */
	private int tilt;
	private MiningView attackState;
	private boolean exiting;
	private boolean finished;
	private int finishTicks;
	private boolean inputLocked;
	private int levelCode;
	private int progress;
	private int maxProgress;
	private int maxProgressB;
	private float speedFactor;
	private HudOverlay eventSink;
	private boolean crashed;
	/**
	 * Untouched origins of the marked level nodes, in sibling order, so a boost can offset them
	 * and later restore them exactly.
	 */
	private int[][] baseCoords;
	private int laneIndex;
	private boolean collided;

	public TargetHud listener;
	public DialogPanel renderer;
	public PlayerController (Ship world) {
		trail = new Formation();
		pendingLane = -1;
		this.world = world;
		this.world.enableBoost();
		tmpVec = new Vec3();
		tmpVec2 = new Vec3();
		bouncePos = new Vec3();
		targetPos = new Vec3();
		lateralOffset = 1;
		new Formation();
		audio = new Hud();
		lastCoins = this.world.getTotalHealth();
		speedMul = 2;
		boosting = false;
		autoCamera = true;
		hasTarget = false;
		interactable = null;
		recoverTicks = Game.getInstance().getBoostRecoverTime();
		// Boost speed rises from 2 by up to 2 with the percent and is truncated to an int, e.g.
		// 50% gives 2+1=3 and 100% gives 4.
		spinSpeed = 2+(int)((Game.getInstance().getBoostSpeedPercent()/100.0f)*2.0f);
		spinDuration = Game.getInstance().getBoostDuration();
		// With no recovery time, startBoost never fires; only startDocking can boost.
		hasBonus = recoverTicks > 0;
		speedScale = Game.getInstance().getSteering();
		bonusPercent = Game.getInstance().getSteeringBonus();
		// The bonus percent is added as a fraction, e.g. steering 1.0 with bonus 25 gives 1.25.
		speedScale += (float) bonusPercent / 100.0f;
		try {
			// Shield added per refill tick as regen over one percent of capacity, e.g. regen 5 and
			// capacity 200 give 5/2 = 2.5. If this throws, speedFactor stays 0.
			speedFactor = (float) Game.getInstance().getEnergyRegen()
					/ (float) (Game.getInstance().getEnergyCapacity() / 100.0f);
		} catch (Exception e) {
			speedFactor = 0f;
		}
		chasing = false;
		escaped = false;
		crashed = false;
		// The item with function 21 supplies the boosted-phase length (lookup 33) and the cooldown
		// after it (lookup 34). Both are 0 without the item.
		currentItem = Game.getInstance().findByFunction(21);
		// -1 marks the boosted phase as ready; 0 or more means it is running or cooling down.
		progress = -1;
		maxProgress = ((currentItem == null) ? 0 : currentItem.lookup(33));
		maxProgressB = ((currentItem == null) ? 0 : currentItem.lookup(34));
		boosted = false;
		inputLocked = false;
	}

	public final void setLoadout (int levelId, int bgId) {
		root = new ContainerNode();
		levelRoot = AssetCatalog.buildModelList(levelId, bgId);
		int count = 0;
		// The first pass only counts marked nodes so baseCoords has exactly one row per node. The
		// second pass fills the rows in the same sibling order that update later relies on. With
		// no marked nodes baseCoords stays null, and update's loops never index it.
		for (SceneNode node = levelRoot.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getIndex() == 13067 || node.getIndex() == 13068 || node.getIndex() == 13070 || node.getIndex() == 13064 || node.getIndex() == 13065 || node.getIndex() == 13071 ) {
				count++;
			}
		}
		if (count > 0) {
			baseCoords = new int[count][3];
		}
		int slot = 0;
		for (SceneNode node = levelRoot.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getIndex() == 13067 || node.getIndex() == 13068 || node.getIndex() == 13070 || node.getIndex() == 13064 || node.getIndex() == 13065 || node.getIndex() == 13071) {
				tmpVec = node.getLocalOrigin(tmpVec);
				baseCoords[slot][0] = tmpVec.x;
				baseCoords[slot][1] = tmpVec.y;
				baseCoords[slot][2] = tmpVec.z;
				slot++;
			}
		}
		root.addChild(levelRoot);
		if (Game.getInstance().findByFunction(13) != null) {
			// The item with function 13 selects the Alarm, offset by 68 from its type id.
			alarm = new Alarm(Game.getInstance().findByFunction(13).getTypeId() - 68);
		}
	}
	/**
	 * Hides the marked nodes while the mining view is shown; collectAll shows them again.
	 */
	public final void setNodesVisible (boolean enabled) {
		for (SceneNode node = levelRoot.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getIndex() == 13067 || node.getIndex() == 13068 || node.getIndex() == 13070 || node.getIndex() == 13064 || node.getIndex() == 13065 || node.getIndex() == 13071) {
				node.setVisible(enabled);
			}
		}
	}
	 public final void refreshCoinCount (){
		 lastCoins = world.getTotalHealth();
	 }
	 /**
	  * Toggles the boosted phase. Cancelling leaves progress as it is, so update counts it on as a
	  * cooldown up to maxProgressB. Starting needs progress below 0, meaning the cooldown has
	  * ended. Returns the new state.
	  */
	 public final boolean requestBoost (){
		 if (boosted) {
			world.retreating = false;
			boosted = false;
		 } else if (progress < 0) {
			 world.retreating = true;
			 boosted = true;
			 progress = 0;
		 }
		return boosted;
	 }
	 public final boolean hasItem () {
		 if (currentItem != null)
			 return true;
		 return false;
	 }
	 public final boolean isRailMode () {
		 return railMode;
	 }
	 public final void attachCamera (CameraRig r) {
		rig = r;
	 }
	 /**
	  * Refused, returning false, without rails or while mining. The first enable builds a rail
	  * camera on rampNode at the laneData row, nested in rampPrevNode, which follows the body.
	  * Disabling gives the scene back to the rig's camera.
	  */
	 public final boolean setRailMode (boolean railMode) {
		 if (hasRails && !isAttacking()) {
			this.railMode = railMode;
			if (this.railMode) {
				if (jumpMesh== null) {
					jumpMesh = Camera2.create(Game.screenWidth, Game.screenHeight, 700, 100, 31768);
					jumpMesh.setPosition(0, 500, -1400);
					jumpMesh.rotate(0, 2048, 0);
					rampNode = new ContainerNode();
					rampNode.addChild(jumpMesh);
					rampNode.setKind((short) 2);
					rampNode.setPosition(laneData[laneIndex][1], laneData[laneIndex][2], laneData[laneIndex][3]);
					rampNode.rotate(0, 2048, 0);
					rampPrevNode = new ContainerNode();
					rampPrevNode.addChild(rampNode);
				}
				rampPrevNode.setPosition(targetPos);
				rampPrevNode.setTransform(root.getLocalTransform());
				Game.scene.setCamera(jumpMesh);
			} else {
				Game.scene.setCamera((Camera2)rig.getCamera());
				CutsceneDirector.attachCamera(rig, state);
			}
			return true;
		}
		return false;
	 }
	public final void startBoost () {
		// Needs a finished cooldown (countdown not negative) and a positive recovery time.
		if (!boosting && hasBonus && countdown >= 0) {
			Game.sound.playSfxDefault(0);
			countdown = 0;
			speedMul = spinSpeed;
			boosting = true;
		}
	}

	/**
	 * Starts a boost at speed 8 for 10000 units with no cooldown. These are static writes, so they
	 * last for every instance until the next constructor call.
	 */
	public final void startDocking () {
		countdown = 0;
		boosting = true;
		speedMul = 8;
		spinDuration = 10000;
		recoverTicks = 0;
	}

	public final int getAttackProgress () {
		if (attackState != null)
			return attackState.getYield();
			return 0;
	}

	public final boolean isBoosting () {
		return boosting;
	}

	public final boolean isCountdownActive () {
		if (countdown >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Maps boost time to a ramp: countdown over one sixth of spinDuration runs 0..6. The first
	 * sixth rises, the last sixth falls, and the middle stays 1. E.g. spinDuration 6000 gives 0.5
	 * at 500, 1 at 3000 and 0.5 at 5500.
	 */
	public final float getSpeedFactor () {
		float pct = 0f;
		pct = (float) countdown / (spinDuration / 6);
		if (pct < 1f)
			return pct;
		if (pct > 5f) {
			pct = 6f - pct;
			return pct;
		}
		return 1f;
	}

	/**
	 * During cooldown countdown runs from -recoverTicks up to 0, giving 0..1. E.g. recoverTicks
	 * 20000 and countdown -5000 give -0.25+1 = 0.75. At 0 or above it returns 1.
	 */
	public final float getBoostRatio () {
		float pct = 0f;
		pct = (float) countdown / (float) recoverTicks;
		if (pct > 0f)
			return 1f;
		else
			return pct + 1f;
	}

	/**
	 * Boosted, it divides by the phase length; otherwise by the cooldown length. Any ratio of 0 or
	 * less, including progress -1 when ready, returns 1.
	 */
	public final float getProgressRatio () {
		float pct = 0f;
		if (boosted)
			pct = (float) progress / (float) maxProgress;
		else
			pct = (float) progress / (float) maxProgressB;
		if (pct > 0f)
			return pct;
		return 1f;
	}

	public final boolean isReady () {
		if (!boosted && progress == -1)
			return true;
		return false;
	}

	public final boolean isBoostActive () {
		return boosted;
	}

	public final void setAutoCamera (boolean b) {
		autoCamera = b;
	}

	public final void setState (Level ingame) {
		state = ingame;
	}

	public final void setCamera (CheckpointTrack rig) {
		camera = rig;
	}

	public final CheckpointTrack getCamera () {
		return camera;
	}

	public final void clearCamera () {
		camera = null;
	}

	private boolean isOutOfFuel () {
		if (world.getHull() <= 0)
			return true;
		return false;
	}

	/**
	 * In rail mode the right rail's transform is handed to slot 2 and the direction is ignored.
	 * Direction 1 fires at pendingLane; every other direction updates that slot.
	 */
	public final void handleInput (int deltaTimeMs, int direction) {
		if (railMode) {
			trail.set(rightRail.getLocalTransform());
			world.updateSlotWith(2, deltaTimeMs, false, trail);
			return;
		}
		if (direction == 1) {

			if (!world.fireAtTarget(direction, pendingLane, (long) deltaTimeMs))
				pendingLane = -1;
		} else
			world.updateSlot(direction, (long) deltaTimeMs);

	}

	public final void setSegments (Emitter[] slotObjects, int slotId) {
		Ship position2 = world;
		// Only slots 0 to 3 are replaced, and only when the ship has a slots array.
		if (world.slots != null && slotId <= 3 && slotId >= 0) {
			position2.slots[slotId] = new Emitter[slotObjects.length];
			position2.slots[slotId]= slotObjects;
		}
		// Rails are built once, on the first call that finds a usable rail slot. Later calls only
		// replace emitters.
		if (!hasRails) {
			hasRails = world.hasSlot(2);
			// The rail models come from the first rail slot, so an empty one fits no rails.
			hasRails = hasRails && Game.getInstance().getSlots(2)[0] != null;
			if (hasRails) {
				ItemStack[] items = Game.getInstance().getSlots(2);
				int leftModel = -1;
				int rightModel = -1;
				int rightYOffset = -1;
				// Kept as the divisor base for rail-mode nudges.
				levelCode = items[0].lookup(15);
				// Type ids 47 to 49 each pick a left/right model pair and the right rail's height
				// above the left. Other ids leave both models at -1.
				switch (items[0].getTypeId()) {
				case 47:
					leftModel = 6770;
					rightModel = 6771;
					rightYOffset = 91;
					break;
				case 48:
					leftModel = 6772;
					rightModel = 6773;
					rightYOffset = 75;
					break;
				case 49:
					leftModel = 6774;
					rightModel = 6775;
					rightYOffset = 121;
					break;
				default:
					break;
				}
				leftRail = AssetLoader.getGeometry(leftModel);
				rightRail = AssetLoader.getGeometry(rightModel);
				leftRail.setKind(2);
				rightRail.setKind(2);
				rightRail.setKind((short) 2);
				railsNode = new ContainerNode();
				rightRail.setPosition(0, rightYOffset, 0);
				// The row whose first column equals the game's type id places both rails, the
				// right one raised by rightYOffset. laneIndex remembers the row for the rail
				// camera.
				for (int i = 0; i < laneData.length; i++) {

					if (laneData[i][0] == Game.getInstance().getTypeId()) {
						leftRail.setPosition(laneData[i][1], laneData[i][2],
								laneData[i][3]);
						rightRail
								.setPosition(laneData[i][1], laneData[i][2] + rightYOffset, laneData[i][3]);
						laneIndex = i;
						break;
					}
				}
				leftRail.rotate(0, 2048, 0);
				rightRail.rotate(0, 2048, 0);
				railsNode.addChild(leftRail);
				railsNode.addChild(rightRail);
			}
		}
	}

	public final int getCoins () {
		return world.getHull();
	}

	public final int getEnergy () {
		return world.getHullPercent();
	}

	public final int getPendingLane () {
		return pendingLane;
	}

	public final void selectItem (int p) {
		pendingLane = p;
	}

	public final Vec3 getTargetPos () {
		return root.getPosition(tmpVec);
	}

	public final void releaseWorld () {
		world.setActive(false);
	}

	public final void setInputLocked (boolean b) {
		inputLocked = b;
	}

	/**
	 * Applies a profile flag (ProfileData.hasFlag) to the ship; Game.FLAG_INTRO changes nothing here.
	 */
	public final void applyFlag (int flag) {
	}

	public final boolean isInputLocked () {
		return inputLocked;
	}

	/**
	 * Drops the steering input of the current frame, so a key that closed a menu does not steer.
	 */
	public final void resetInput () {
		turnInput = 0;
		lateralInput = 0;
	}

	/**
	 * There is no lock shared by all controllers to release, so this does nothing.
	 */
	public static void releaseLock () {
	}

	public final void setFrozen (boolean freeze) {
		frozen = freeze;
	}

	/**
	 * A PointObject target is marked fixed; update then swaps it each frame for its owner's
	 * current object.
	 */
	public final void setTarget (SpaceObject o) {
		interactable = o;
		fixedTarget = false;
		hasTarget = interactable != null;
		if (interactable != null && interactable instanceof PointObject)
			fixedTarget = true;
	}

	public final SpaceObject getTarget () {
		return interactable;
	}

	/**
	 * Blocked while a target is held that is neither backdrop slot 1 nor slot 0 and not fixed.
	 */
	public final boolean isScanBlocked () {
		if (hasTarget && !isOnTargetA() && !isOnTargetB() && !fixedTarget)
			return true;
		return false;
	}

	public final boolean hasTarget () {
		return hasTarget;
	}

	/**
	 * The null check keeps a missing target from matching an empty backdrop slot; slots 1 and 0
	 * below get the same guard.
	 */
	public final boolean isOnFixedTarget () {
		if (interactable != null && interactable == state.getBackdrop()[3])
			return true;
		return false;
	}

	public final boolean isOnTargetA () {
		if (interactable != null && interactable == state.getBackdrop()[1])
			return true;
		return false;
	}

	public final boolean isOnTargetB () {
		if (state.getBackdrop()[0] != null) {
			if (interactable == state.getBackdrop()[0])
				return true;
			return false;
		}
		return false;
	}

	public final boolean isFixed () {
		return fixedTarget;
	}

	/**
	 * Moves the body and the ship tracker together. update later rebinds world.tracker to
	 * levelRoot's world transform.
	 */
	public final void setPosition (int fwdBias, int sens, int rotVel) {
		root.setPosition(fwdBias, sens, rotVel);
		world.tracker.setPosition(fwdBias, sens, rotVel);
		tmpVec.set(fwdBias, sens, rotVel);

	}

	public final void moveTo (Vec3 pos) {
		root.setPosition(pos);
		world.tracker.setPosition(pos);
	}

	public final boolean isCrashed () {
		return crashed;
	}

	public final void update (int delta, TargetHud listener2, HudOverlay overlay,
			DialogPanel r, int mat) {
		// Only the first call stores the overlay, listener and panel; collectAll and getEventSink
		// use this stored overlay.
		if (eventSink == null) {
			eventSink = overlay;
			listener = listener2;
			renderer = r;
		}
		if (!frozen) {
			targetPos = root.getPosition(targetPos);
			frameDelta = delta;
			// When the cooldown is within three frames of ending, status 4 is sent and countdown
			// jumps to 0. E.g. countdown -50 and delta 20 give -50+60 > 0.
			if (countdown < 0
					&& countdown + (((delta) * 3)) > 0) {
				overlay.setStatusMessage(4, this);
				countdown = 0;
			}
			countdown += delta;
			if (boosting) {
				int index = 0;
				// At full ramp each marked node moves 2048 on x and y and 4096 on z from its base
				// origin. The index walks nodes in the order used to fill baseCoords.
				int offset = (int) (getSpeedFactor() * 2048f);
				// stretch the marked level nodes while boosting
				for (SceneNode node = levelRoot.getFirstChild(); node != null; node = node
						.getNextSibling()) {
					if (node.getIndex() == 13067 || node.getIndex() == 13068 || node.getIndex() == 13070  || node.getIndex() == 13064 || node.getIndex() == 13065 || node.getIndex() == 13071) {
						int[] coords =baseCoords[index++];

						node.setLocalOrigin(coords[0] + offset, coords[1] + offset, coords[2] + (offset << 1));

					}
				}
				// Ending the boost restores speed, starts a cooldown of recoverTicks and puts
				// every marked node back at its base origin. Without a recovery time, all boost
				// parameters are zeroed.
				if (countdown > spinDuration) {
					int index2 = 0;
					speedMul = 2;
					boosting = false;
					countdown = -recoverTicks;
					if (!hasBonus) {
						spinDuration = 0;
						spinSpeed = 2;
						recoverTicks = 0;
					}
					for (SceneNode node = levelRoot.getFirstChild(); node != null; node = node
							.getNextSibling()) {
						if (node.getIndex() == 13067 || node.getIndex() == 13068 || node.getIndex() == 13070 || node.getIndex() == 13064 || node.getIndex() == 13065 || node.getIndex() == 13071) {
							int[] coords = baseCoords[index2++];

							node.setLocalOrigin(coords[0], coords[1], coords[2]);

						}
					}

				}
			}

			if (boosted) {

				// tilt follows 12288 - (tiltAccum-4096)²/2048. tiltAccum 0 gives 4096 (normal),
				// 4096 gives 12288 (three times wider) and 8192 gives 4096 again. Past about 9112
				// tilt turns negative, and growth stops with the scale reset.
				if (tilt >= 0) {
					tiltAccum += (frameDelta << 3);
					tilt = (int) (-0.00048828125f
							* ((tiltAccum - 4096) * (tiltAccum - 4096)) + 8192f + 4096f);
					root.setScale(tilt, 4096, 4096);
				} else {
					root.setScale(4096, 4096, 4096);
				}

				// Game.boostTime keeps a running total. Passing maxProgress ends the phase and
				// starts its cooldown at progress 0.
				progress += frameDelta;
				Game.boostTime += frameDelta;
				if (progress > maxProgress) {
					progress = 0;
					boosted = false;
					world.retreating = false;
				}
			} else {
				// Unwinding runs the same curve backwards at the same rate until tiltAccum reaches
				// 0.
				if (tiltAccum > 0) {
					tiltAccum -= (frameDelta << 3);
					tilt = (int) (-0.00048828125f * ((tiltAccum - 4096) * (tiltAccum - 4096))
							+ 8192f + 4096f);
					root.setScale(tilt, 4096, 4096);
				} else {
					tiltAccum = 0;
					root.setScale(4096, 4096, 4096);
				}
				// The cooldown ends by setting progress to -1, which isReady reports.
				if (progress >= 0) {
					progress += frameDelta;
					if (progress > maxProgressB) {
						progress = -1;
					}
				}
			}

			if (alarm != null) {
				alarm.update(frameDelta, listener2, state, overlay);
			}
			rig.update((int) frameDelta);
			stunned = false;
			// While locked, finished or exiting, the body only moves straight ahead. finishTicks
			// counts toward the 3000 that isFinished checks.
			if (inputLocked || finished || exiting) {
				stunned = true;
				if (finished) {
					finishTicks += frameDelta;
				}

				root.moveForward(delta * speedMul);
			}
			// The backdrop is checked first, so collided, set only for index 0, refers to a
			// backdrop object.
			if (autoCamera) {
				collided = false;
				checkObstacles(state.getBackdrop());
				checkObstacles(state.getEnemies());
				checkObstacles(state.getTargets());
			}
			if (chasing) {
				stunned = true;
				if (targetObstacle.isDying()) {
					startChase(null, rig, listener2);
					return;
				}
				if (targetObstacle != null) {
					switch (chaseState) {
					case 0: {
						if (railMode) {
							setRailMode(false);
						}
						tmpVec2.set(targetObstacle.model.getWorldPosition(tmpVec2));
						tmpVec2.subtract(root.getWorldPosition(targetPos));
						int distance;
						// Far from the target, the body steers at it. Inside chaseDistance it
						// waits until the sideways move has set escaped, then switches to mining.
						if ((distance = tmpVec2.length()) >= chaseDistance) {
							moveBody(targetObstacle.model.getWorldPosition(tmpVec2));
						} else if (escaped) {
							if (targetObstacle instanceof Asteroid) {
								((Asteroid) targetObstacle).setSelectable(false);
							}
							chaseState = 1;
						}
						// On first coming within 2000 of chaseDistance, countdown jumps to five
						// sixths of spinDuration, into the ramp-down part of a running boost.
						// Tracking stops, and the right vector at that moment is stored as
						// chasePos.
						if (distance < chaseDistance + 2000) {
							if (chasePos == null) {
								countdown = spinDuration - spinDuration / 6;
								rig.setTracking(false);
								chasePos = new Vec3(root.getRight(tmpVec));
								chasePos.normalize();
							}
							tmpVec.set(root.getForward(tmpVec));
							tmpVec.normalize();
							tmpVec.subtract(chasePos);
							// While forward still differs from chasePos by more than 1500, the
							// body slides by half of frameDelta per frame until scrollOffset
							// reaches -1024.
							if (MathUtil.abs(tmpVec.length()) > 1500) {
								if (scrollOffset > -1024) {
									int step = -(int) frameDelta >> 1;
									scrollOffset += step;
									root.slide(step);
									break;
								}
								escaped = true;
								break;
							}
							escaped = true;
						}
						break;
					}
					case 1:
						// The slide to -1024 is finished before the mining view opens. The view is
						// made once, with the marked nodes hidden and sound 6 played.
						if (scrollOffset > -1024) {
							int step = -(int) frameDelta >> 1;
							scrollOffset += step;
							root.slide(step);
							break;
						}
						if (attackState == null) {
							attackState = new MiningView(((Asteroid) targetObstacle).getTypeClass(),
									((Asteroid)targetObstacle).spawnId, overlay);
							setNodesVisible(false);
							Game.sound.playSfxDefault(6);
							break;
						}
						// A run with yield and no cancel collects, and a cancel collects and fires
						// event 8. A finish with zero yield collects nothing and ends the chase.
						if (!attackState.update((int) frameDelta, mat)) {
							boolean cancelled = attackState.isCancelled();
							collectAll();
							if (cancelled) {
								overlay.setStatusMessage(8, this);
							}
						}
						break;
					default:
						break;
					}
				}
			}
			// Target steering runs only when no lock, finish, exit, chase or avoidance stunned the
			// body this frame. A target that vanishes, or an exit in progress, clears it.
			if (hasTarget && interactable != null && !stunned) {
				if (fixedTarget && ((PointObject) interactable).owner != null) {
					interactable = ((PointObject) interactable).owner.getCurrent();
				}
				if (interactable != null && !exiting) {
					tmpVec2 = interactable.transformPoint(tmpVec2);
					moveBody(tmpVec2);
				} else {
					setTarget((SpaceObject) null);
				}
			} else if (!stunned) {
				// In rail mode the rail camera node sits 512 to the right of the body, and
				// steering input is discarded.
				if (railMode) {
					((Camera2) rig.getCamera()).update(true);
					rig.reset();
					rampPrevNode.setPosition(targetPos);
					tmpVec = root.getRight(tmpVec);
					tmpVec.setLength(512);
					rampPrevNode.move(tmpVec);
					turnInput = 0;
					lateralInput = 0;
					alignToTrack((int) frameDelta);
				} else {
					// Input is scaled by speedScale times delta/3, e.g. delta 30, input 1 and
					// speedScale 1.25 give 10×1.25 = 12. With no input at all, the roll eases back
					// toward level.
					root.slide((int) (speedScale * (lateralInput * delta / 3)));
					turnDelta = (int) (speedScale * (turnInput * delta / 3));
					root.turn(turnDelta);
					if (lateralInput == 0 && turnInput == 0) {
						alignToTrack((int) frameDelta);
					}
				}
				root.moveForward(delta * speedMul);
			}
			if (chasing || !stunned && !railMode) {
				levelRoot.setRotation(0, 0, -lateralOffset);
				// Without turn input the roll decays by delta/2 per frame. The positive side can
				// reach zero or below, but the negative side stops within delta/2 of zero.
				if (lateralOffset > 0 && turnInput == 0) {
					lateralOffset -= delta / 2;
				} else if (lateralOffset < -delta / 2 && turnInput == 0) {
					lateralOffset += delta / 2;
				}
				turnInput = 0;
				lateralInput = 0;
			}
			// The rails, and in rail mode the camera node, copy the body's transform and the same
			// roll as levelRoot.
			if (hasRails) {
				railsNode.setTransform(root.getLocalTransform());
				railsNode.roll(-lateralOffset);
				if (railMode) {
					rampPrevNode.setTransform(root.getLocalTransform());
					rampPrevNode.roll(-lateralOffset);
					rampPrevNode.update(true);
				}
			}
			if (Game.getInstance().getEnergyCapacity() > 0) {
				saveTicks += (long) delta;
				// Any delta beyond 100 is dropped when the counter resets, so refills come at most
				// once per frame.
				if (saveTicks > 100L) {
					saveTicks = 0L;
					world.addShield(speedFactor);
				}
			}
			if (Game.getInstance().hasAutoRepair()) {
				boostTicks += (long) delta;
				boostEndTicks += (long) delta;
				if (boostTicks > 600L) {
					boostTicks = 0L;
					if (world.getHull() < world.getHullMax()) {
						world.incrementHull();
					}
				}
				if (boostEndTicks > 1000L) {
					boostEndTicks = 0L;
					if (world.getArmor() < world.getArmorMax()) {
						world.incrementArmor();
					}
				}
			}
			world.update((long) delta);
			if (railMode) {
				// In rail mode the Hud follows the right rail instead of the body.
				audio.update(rightRail.getLocalTransform(), Game.scene.getCamera());
			} else {
				audio.update(root.getLocalTransform(), Game.scene.getCamera());
			}
			world.tracker = levelRoot.getWorldTransform();
			if (camera != null) {
				int checkpoint = camera.getCurrentIndex();
				camera.checkIn(root.getX(), root.getY(), root.getZ());
				// A new checkpoint index sends status 24 when it is index 0 with a current
				// checkpoint, otherwise 23.
				if (camera.getCurrentIndex() != checkpoint) {
					if (camera.getCurrent() != null && camera.getCurrentIndex() == 0) {
						overlay.setStatusMessage(24, this);
					} else {
						overlay.setStatusMessage(23, this);
					}
				}
			}
			// Any drop in total health vibrates, raises a banner and stores the new total, so each
			// loss reports once.
			if (lastCoins > world.getTotalHealth()) {
				Game.vibrate(110);
				overlay.requestBanner();
				lastCoins = world.getTotalHealth();
			}
			// Beyond 500000 from the origin the body is put back at x and z 20000, keeping its
			// height.
			if (targetPos.length() > 500000) {
				root.setPosition(20000, targetPos.y, 20000);
			}
			if (isOutOfFuel()) {
				// effects are aimed only on the frame the ship turns inactive.
				if (world.isActive()) {
					effects.aimAt(root.getX(), root.getY(), root.getZ());
				}
				world.setActive(false);
			}
		}
	}

	public final boolean isCollided () {
		return collided;
	}

	public final boolean isAttacking () {
		if (attackState != null)
			return true;
		return false;
	}

	private void checkObstacles (SpaceObject[] objects) {
		if (objects != null) {
			for (int i = 0; i < objects.length; ++i) {
				SpaceObject ob;
				// Each object is tested from the body's world position. Coins pull, disabled
				// objects are rammed, and any other one in range bends the course and ends the
				// scan.
				if ((ob = objects[i]) != null && ob.canTarget(root.getWorldPosition(tmpVec2))) {
					if (ob.getTypeId() == 6805 && ((Coin) ob).isActive()) {
						if (!((Coin) ob).isCollected() && !isAttacking()) {
							tmpVec2 = ob.transformPoint(tmpVec2);
							tmpVec2.subtract(root.getWorldPosition(tmpVec));
							int length = tmpVec2.length();
							int n = 40000 - length;
							int speed;
							// n = 40000 - distance sets both the jitter and the pull. E.g.
							// frameDelta 20 at distance 20000 give speed 20, jitter -20..19 on
							// each axis, and a pull of 20000>>8 = 78. Closer than 4096 sets
							// crashed.
							int dist = (speed = MathUtil.max(1, (int) ((frameDelta << 1) * (n / 40000.0f)))) << 1;
							root.move(-speed + Game.random.nextInt(dist), -speed + Game.random.nextInt(dist), -speed + Game.random.nextInt(dist));
							int factor = n >> 8;
							tmpVec2.normalize();
							tmpVec.set(tmpVec2);
							tmpVec.setLength(factor);
							root.move(tmpVec);
							if (length < 0x1000) {
								crashed = true;
							}
						}
					} else if (ob.isDisabled) {
						Vec3 vec_;
						// The chase target is skipped, as are retreating and dying objects. A
						// boost raises knockback from 0.4 to 0.7, and an object above 30 percent
						// size also costs the ship 40 hull and shakes the camera.
						if (!ob.isRetreating() && !ob.isDying() && (!chasing || ob != targetObstacle)
								&& (vec_ = ob.aimAt(root.getWorldPosition(tmpVec2))) != null) {
							ob.node.setKnockbackDirection(vec_.x, vec_.y, vec_.z);
							ob.node.setKnockback(boosting ? .7f : .4f);
							ob.node.damageHull(9999, false);
							if (((Asteroid) ob).getSizePercent() > 0x1e) {
								world.damageHull(0x28, false);
								rig.shake();
							}
						}
					} else {
						Vec3 vec_;
						if ((vec_ = ob.aimAt(root.getWorldPosition(tmpVec2))) != null) {
							tmpVec.set(root.getForward(tmpVec));
							vec_.subtract(tmpVec);
							int length = vec_.length();
							// Forward is bent toward the aimAt direction by frameDelta/4 times
							// length/128. The body moves and levels, and stunned stops this
							// frame's normal steering. Both exits return, so only the first such
							// object in each array acts.
							vec_.setLength((int) (((float) (frameDelta >> 2) * (length >> 7))));
							tmpVec2.set(tmpVec);
							tmpVec2.add(vec_);
							tmpVec2.normalize();
							root.getLocalTransform().setForward(tmpVec2);
							root.moveForward((int) frameDelta * speedMul);
							alignToTrack((int) frameDelta);
							stunned = true;
							if (i == 0) {
								collided = true;
								return;
							}
							return;
						}
					}
				}
			}
		}
	}

	public final void nudgeRight (int v) {
		if (railMode) {
			// In rail mode the step is divided by 200/levelCode in integer math, e.g. levelCode 50
			// gives 4, so 40 becomes 10. The ramp camera and both rails turn together.
			v /= (200 / levelCode);
			rampNode.rotate(0, v, 0);
			leftRail.rotate(0, v, 0);
			rightRail.rotate(0, v, 0);
		} else if (!chasing && lateralOffset < 384) {
			
			lateralOffset += (int)((float) v * (float) (speedScale));
			
		}
		// Set in every mode; it holds off roll decay and auto-levelling for this frame.
		turnInput = 1;
	}

	public final void nudgeLeft (int v) {
		if (railMode) {
			v /= (200 / levelCode);
			rampNode.rotate(0, -v, 0);
			leftRail.rotate(0, -v, 0);
			rightRail.rotate(0, -v, 0);
		} else if (!chasing && lateralOffset > -384) {
			
			lateralOffset -= (int)((float) v * (float) (speedScale));
		}
		turnInput = -1;
	}

	public final void strafeRight (int v) {
			// Bounds are checked before each step, so one step can pass 0 by up to v. Strafing
			// left mirrors this against -500 and -250.
			if (railMode) {
				if (strafeY < 0) {
					strafeY += v;
					rightRail.rotate(v, 0, 0);
				}
				if (strafeX < 0) {
					float retard = v / 2f;
					strafeX += retard;
					rampNode.rotate((int) retard, 0, 0);
				}

			}
		lateralInput = 1;
	}

	public final void strafeLeft (int v) {
			if (railMode) {
				if (strafeY > -500) {
					strafeY -= v;
					rightRail.rotate(-v, 0, 0);
				}
				if (strafeX > -250) {
					float retard = v / 2f;
					strafeX -= retard;
					rampNode.rotate(-(int) retard, 0, 0);
				}
			}
		lateralInput = -1;
	}

	/**
	 * Rolls toward level by half of min(v, 60), so at most 30 per call. Level is judged from the
	 * angle between the trail's reference direction and the body's up. The dead band accepts
	 * factors within 128 of 0 or of ±4096, and the sign of the angle to the right vector decides
	 * which way to roll.
	 */
	private void alignToTrack(int v) {
		trail.reset();
		final int tiltMax = 60;
		int angle = MathUtil.min(v, tiltMax);
		tmpVec = root.getRight(tmpVec);
		tmpVec2 = root.getUp(tmpVec2);
		trail.reset();
		int factor = trail.getDirection().angleTo(tmpVec2);
		if (trail.getDirection().angleTo(tmpVec) < 0) {
			if (factor <= 0) {
				root.roll(angle >> 1);
				return;
			}
		} else {
			// already level enough
			if ((factor <= 128 || factor >= 3968) && (factor >= -128 || factor <= -3968)) {
				return;
			}
			if (factor < 0) {
				root.roll(angle >> 1);
				return;
			}
		}
		root.roll(-angle >> 1);
	}

	public final void syncCameraToBody () {
		effects.aimAt(root.getX(), root.getY(), root.getZ());
		 
	}

	public final void setEffects (TurretGroup s) {
		effects = s;
		
	}

	public final void resetMotion () {
		world.resetCharges();
		
	}

	/**
	 * True only in the approach phase; mining (state 1) counts as not chasing.
	 */
	public final boolean isChasing () {
		if (chasing && chaseState != 1) {
			return true;
		}
		return false;
	}

	public static boolean isDebugStatic () {
		return false;
	}

	public final boolean isAligned () {
		return exiting;
	}

	/**
	 * Speed 8 with tracking off; isFinished turns true after 3000 delta units have accumulated.
	 */
	public final void enterStation (CameraRig o) {
		o.setTracking(false);
		finished = true;
		speedMul = 8;
		finishTicks = 0;
	}

	public final boolean isJumping () {
		return finished;
	}

	public final boolean isFinished () {
		if (finishTicks > 3000)
			return true;
		return false;
	}

	public final void alignTo(CameraRig rig, boolean success) {
		// Key object 1 must be the gate. On failure the body is placed 8192 units ahead of its
		// dock along the current forward.
		tmpVec = ((SpawnEffect)state.getBackdrop()[1]).fillPosition(tmpVec);
		// Success only sets exiting, which keeps update moving the body straight ahead with
		// steering blocked.
		if (success) {
			exiting = true;
			return;
		}
		speedMul = 2;
		tmpVec2 = root.getForward(tmpVec2);
		tmpVec2.setLength(8192);
		tmpVec.add(tmpVec2);
		moveTo(tmpVec);
		stunned = false;
		frozen = false;
		rig.setTracking(true);
		exiting = false;
		setTarget((SpaceObject) null);
	}
	public final boolean isLockBlocked() {
		return chasing;
	}
	public final void collectAll() {
		// The rare item id is the ore id plus 11. Both ids index the item table and the found
		// flags, counted from 165 and 154.
		final int oreType = ((Asteroid)targetObstacle).spawnId;
		final int rareType = ((Asteroid)targetObstacle).spawnId - 154 + 165;
		int space;
		// The ore amount is capped by free cargo space. A rare find takes a slot first, and amount
		// is then cut to what remains, e.g. space 5, yield 5 and a rare give 4 ore.
		int amount = MathUtil.min(space = Game.getInstance().getPassengerCapacity(), attackState.getYield());
		if (space > 0) {
			space = (space > 0) ? 1 : 0;
			if (attackState.hasRareFind() && space != 0) {
				final ItemStack[] items = AssetCatalog.getItemTable();
				final ItemStack spc = items[rareType].copyWithQuantity(1);
				Game.getInstance().addCargo(spc);
				eventSink.queueMessage(rareType, 1, false, false, false, false);
				++Game.rareFinds;
				Game.rareFound[rareType - 165] = true;
				final int remaining = Game.getInstance().getPassengerCapacity();
				if (remaining < amount) {
					amount = remaining;
				}
			}
			if (amount > 0) {
				final ItemStack[] items2 = AssetCatalog.getItemTable();
				final ItemStack ore = items2[oreType].copyWithQuantity(amount);
				Game.getInstance().addCargo(ore);
				eventSink.queueMessage(oreType, amount, false, false, true, false);
				Game.oreMined += amount;
				Game.oreFound[oreType - 154] = true;
			}
			// A full hold after loading sends a further message with the full flag. The else
			// branch sends it with amount 0 when nothing fit.
			if (Game.getInstance().getPassengerCapacity() <= 0) {
				eventSink.queueMessage(oreType, amount, true, false, true, false);
			}
		} else {
			eventSink.queueMessage(oreType, 0, true, false, true, false);
		}
		// The asteroid is made to die and counted off. startChase then runs its teardown branch,
		// since chasing is still true.
		setNodesVisible(true);
		targetObstacle.lootTable = null;
		targetObstacle.isBusy = false;
		targetObstacle.beginDeath();
		--Game.asteroidsLeft;
		attackState = null;
		startChase(null, rig, listener);
	}
	/**
	 * Blends the normalized forward with the direction to the target, with the difference scaled
	 * to frameDelta*4, so longer frames turn harder. Then it moves forward frameDelta*speedMul.
	 */
	private void moveBody(Vec3 target) {
		int mult = speedMul;
		tmpVec2.set(target);
		tmpVec2.subtract(root.getWorldPosition(targetPos));
		tmpVec2.normalize();
		tmpVec.set(root.getForward(tmpVec));
		tmpVec.normalize();
		tmpVec2.subtract(tmpVec);
		tmpVec2.setLength((int)(frameDelta * 4f));
		bouncePos.set(tmpVec);
		bouncePos.add(tmpVec2);
		bouncePos.normalize();
		root.getLocalTransform().setForward(bouncePos);
		if (lateralInput == 0 && turnInput == 0) {
			alignToTrack((int) frameDelta);
		}
		root.moveForward((int) frameDelta * mult);
	}

	public final void startChase(SpaceObject obstacle, CameraRig rig, TargetHud hud) {
		 // While chasing, any call ends the chase and ignores the obstacle argument. It restores
		 // the rig camera, resets charges and clears the HUD lock.
		 if (chasing) {
			((Asteroid) targetObstacle).setSelectable(true);
			chasing = false;
			stunned = false;
			targetObstacle = null;
			chasePos = null;
			rig.setTracking(true);
			Game.scene.setCamera((Camera2)rig.getCamera());
			CutsceneDirector.attachCamera(rig, state);
			world.resetCharges();
			attackState = null;
			hud.clearLock();
			return;
		}
		if (obstacle != null) {
			scrollOffset = 0;
			this.rig = rig;
			chasing = true;
			targetObstacle = obstacle;
			tmpVec = obstacle.model.getLocalOrigin(tmpVec);
			// E.g. a local origin of (1000, 2000, 3000) gives chaseDistance 3000. A null obstacle
			// when not chasing changes nothing.
			chaseDistance = (tmpVec.x + tmpVec.y + tmpVec.z) / 2;
			stunned = true;
			chaseState = 0;
		}
	}

	/**
	 * Releases effects, the Hud and both rail models, and drops the level reference.
	 */
	public final void dispose () {
		state = null;
		if (effects != null)
			effects.dispose();
		effects = null;
		if (audio != null)
			audio.release();
		audio = null;
		if (leftRail != null)
			leftRail.destroy();
		leftRail = null;
		if (rightRail != null)
			rightRail.destroy();
		rightRail = null;
		System.gc();
	}

	public final void syncView () {
		// With no hull left, only the effects keep running; otherwise they advance until ready.
		if (isOutOfFuel()) {
			effects.advance(frameDelta);
			return;
		}
		if (!effects.isReady())
			effects.advance(frameDelta);

		// Non-negative tilt adds the body and rails to the scene. Otherwise they are only updated,
		// not added.
		if (tilt >= 0) {
			Game.scene.add(root);
			if (hasRails)
				Game.scene.add(railsNode);

		} else {
			root.update(true);
			if (hasRails)
				railsNode.update(true);
		}
		if (alarm != null)
			alarm.draw();

	}

	public final void updateAttack (boolean up) {
		// The mining view replaces all other drawing. The Hud is drawn only in free, unlocked
		// flight with no target.
		if (attackState != null) {
			attackState.draw();
			return;
		}
		if (!inputLocked && !isOutOfFuel() && !frozen && up && !chasing && !finished && !exiting && !hasTarget) {
			audio.draw();
		}
	}

	public final void onHit () {
		rig.shake();
		
	}

	/**
	 * Null until the first update call stores the overlay.
	 */
	public final HudOverlay getEventSink() {
		return eventSink;
	}
}
