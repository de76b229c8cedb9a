package ValviFen;

/**
 * Drives the scripted camera sequences of a level.
 * Each scripted step advances through a phase counter and moves the
 * camera rig accordingly.
 */
public final class CutsceneDirector
{
	/** Current level being narrated. */
	private Level level;
	/** Step within the current scene, advanced by time and conditions. */
	private int phase;
	/** Whether scripted playback should continue advancing. */
	private boolean running;
	/** Whether this scene owns the camera (rather than live gameplay). */
	private boolean active;
	/** Whether the overall cutscene has reached its conclusion. */
	private boolean finished;
	/** Camera used to drive scripted shots (set on a target). */
	private AimController camera;
	/** Scene-local elapsed time, used to gate transitions. */
	private int timer;
	/** Scratch vector for a spawn/aim point in world space. */
	private Vec3 spawnPoint = new Vec3();
	/** Scratch vector for the narration camera's position. */
	private Vec3 cameraPos = new Vec3();
	/** General-purpose scratch vector. */
	private Vec3 tmpVec = new Vec3();
	/** Heads-up display, hidden during scripted shots. */
	private HudOverlay hud;
	/** Target information display, hidden during scripted shots. */
	private TargetHud state;
	/** Transient overlay graphic spawned for narrative effect (nullable). */
	private GameObject overlay;
	/** Size of the stage 29 overlay; it shrinks to 0 while the overlay fades. */
	private int overlaySize = 768;
	/** Health cap read from the level and passed on to the stage 29 condition. */
	public int ckState0;
	/** Elapsed time counter, reset by the scripted sequences. */
	public long elapsedTime;


	/**
	 * Builds the cinematic director for the given level and immediately
	 * stages the opening shot for the current stage.
	 * 
	 * @param rigCamera camera rig switched between scripted and live play.
	 * @param selectorCamera camera controller used to drive scripted shots.
	 * @param probe level being introduced, whose player is directed.
	 * @param sequence HUD toggled during the cinematic.
	 * @param targetHUD target information panel toggled as well.
	 */
	public CutsceneDirector(CameraRig rigCamera, AimController selectorCamera, Level probe, HudOverlay sequence, TargetHud targetHUD)
	{
		// The stage branches below dereference the player, so they rely on the level having one.
		this.hud = sequence;
		this.state = targetHUD;
		this.level = probe;
		this.phase = 0;
		this.running = true;
		
		this.active = true;
		this.finished = false;

		this.camera = selectorCamera;
		
		ckState0 = probe.getSpawnRadius();
		elapsedTime = 0;
		
		// Scripted shots start with the rig not tracking and the scripted camera enabled. Stages 0
		// and 1 then adjust this.
		rigCamera.setTracking(false);
		selectorCamera.setEnabled(true);
		
		
		if (probe.getPlayer() == null)
			active = false;

		// Stage 0 places the camera at the origin looking up toward y 1800 and pushes the player
		// 120000 along z.
		if(GameState.getStage() == 0)
		{
			hud.visible = false;
			targetHUD.visible = false;
			probe.getPlayer().setFrozen(true);
			probe.getPlayer().setInputLocked(true);
			Game.scene.getCamera().setPosition(0, 0, 0);
			Game.scene.getCamera().setTarget(0, 1800, 0);
			finished = true;
			rigCamera.setTracking(false);
			selectorCamera.setEnabled(false);
			probe.getPlayer().setPosition(0, 0, 120000);
			
		}
		else if(GameState.getStage() == 1)
		{
			hud.visible = false;
			targetHUD.visible = false;
			probe.getPlayer().root.setRotation(300, 300, 1000);
			probe.getPlayer().setFrozen(true);
			probe.getPlayer().setInputLocked(true);
			probe.getPlayer().setPosition(0, 0, 0);
			probe.getPlayer().setNodesVisible(false);
			Game.scene.getCamera().setPosition(1500, 600, -3000);
			finished = true;
			selectorCamera.setEnabled(true);
			selectorCamera.setSource(probe.getPlayer().root);
		}
		else
		{
			//sets the camera distance.
			if(Level.enabled)
			{
				// nextInt(n) yields 0..n-1. With Level.enabled, x and y fall in 500..999 at z
				// 10000. Otherwise x is 1000..2999 and y is 500..2499 at z 9000.
				spawnPoint.x = 500 + Game.random.nextInt(500);
				spawnPoint.y = 500 + Game.random.nextInt(500);
				spawnPoint.z = 10000;
			}
			else
			{
				spawnPoint.x = 1000 + Game.random.nextInt(2000);
				spawnPoint.y = 500 + Game.random.nextInt(2000);
				spawnPoint.z = 9000;
			}
			
			// Each axis independently lands on either side of the player with equal chance.
			if(Game.random.nextInt(2) == 0)
				spawnPoint.x = -spawnPoint.x;
			if(Game.random.nextInt(2) == 0)
				spawnPoint.y = -spawnPoint.y;
			
			Formation form = new Formation();
			
			form.setRotation(0, probe.getPlayer().root.getLocalMax(), 0);
			this.cameraPos = form.transform(spawnPoint, this.cameraPos);

			this.cameraPos.set(probe.getPlayer().root.toLocalPoint(spawnPoint));
			Game.scene.getCamera().lookAt(cameraPos);
			rigCamera.setPosition(cameraPos);
			selectorCamera.align(probe.getPlayer().root.getLocalOrigin(), 2);

			//Places backdrop element 3 relative to the player.
			if(GameState.hasFlag() || Level.forced)
			{
				// Backdrop element 3 is placed only below stage 43, but Level.forced is cleared
				// either way.
				if(GameState.getStage() < 43 && probe.getBackdrop()[3] != null)
				{
					this.tmpVec = probe.getPlayer().root.toLocalVector(this.tmpVec);
					this.tmpVec.scale(8192);
					spawnPoint.add(this.tmpVec);
					
					((Coin)probe.getBackdrop()[3]).setActive(true);
					probe.getBackdrop()[3].onPosition(spawnPoint.x, spawnPoint.y, spawnPoint.z);
					probe.getBackdrop()[3].setEnabled(true);
				}
				
				Level.forced = false;
			}
		}
		// Every branch ends with the player's automatic camera turned off.
		probe.getPlayer().setAutoCamera(false);
		
	}
	
	/**
	 * Advances the active cutscene by one scripted step, polling the
	 * current level's trigger conditions to decide when to move the
	 * camera rig to the next shot.
	 * 
	 * @param elapsed milliseconds since the previous frame.
	 * @param rigCamera camera rig switched between scripted and live play.
	 * @return whether scripted playback is still running; false when a
	 *         stage sequence has ended.
	 */
	public final boolean update(int elapsed, CameraRig rigCamera)
	{
		TriggerCondition[] curCond = level.getPickups();
		PlayerController pilot = level.getPlayer();
		Camera2 view = Game.scene.getCamera();
		
		SpaceObject[] objs = level.getTargets();
		
		if(active)
		{
			// The timer only advances while this director is active.
			this.timer += elapsed;
			
			if(GameState.getStage() == 0)
			{
				// Until condition 1 is satisfied, the camera drifts up by elapsed >> 4 per frame
				// (160 ms gives 10 units), and both targets stay docked.
				if(!curCond[1].isSatisfied())
				{
					view.translate(0, elapsed >> 4, 0);
					objs[0].beginDocked();
					objs[1].beginDocked();
				}
				else if(phase == 0)
				{
					camera.setEnabled(true);
					pilot.setFrozen(false);
					pilot.root.setRotation(0, 2048, 0);
					view.setPosition(-1000, -500, 110000);
					phase = 1;
				}
				else
				{
					// These phase checks are separate ifs in ascending order. A step fires only
					// from the phase before it, and several steps can fire in one update if their
					// conditions are already done.
					if(phase < 6)
					{
						for(int i = 0; i < 2; i++)
						{
							// The timer's wobble divided by 1024 bobs targets 0 and 1 by the same
							// vertical offset.
							int off2 = MathUtil.wobble(this.timer) >> 10;
							objs[i].alternateNode.setPosition(0, off2, 0);
						}
						objs[0].beginDocked();
						objs[1].beginDocked();
					}
					if(curCond[2].isDone() && phase == 1)
					{
						pilot.setFrozen(true);
						
						camera.setSource(objs[0].alternateNode);
						view.lookAt(objs[0].transformPoint(spawnPoint));
						view.setPosition(1000, 700, 1500);
						phase = 2;
					}
					if(curCond[3].isDone() && phase == 2)
					{
						camera.setSource(objs[1].alternateNode);
						view.lookAt(objs[1].transformPoint(spawnPoint));
						view.setPosition(-2300, 300, 200);
						phase = 3;
					}
					if(curCond[5].isDone() && phase == 3)
					{
						objs[2].activate();
						camera.setSource(objs[2].alternateNode);
						view.lookAt(objs[2].transformPoint(spawnPoint));
						view.setPosition(1000, 200, 6000);
						phase = 4;
					}
					if(curCond[6].isDone() && phase == 4)
					{
						camera.setSource(objs[1].alternateNode);
						view.lookAt(objs[1].transformPoint(spawnPoint));
						view.setPosition(-1300, 300, 1700);
						phase = 5;
					}
					if(curCond[7].isDone() && phase == 5)
					{
						state.visible = true;
						
						pilot.setAutoCamera(true);
						pilot.setFrozen(false);
						camera.setSource(pilot.root);
						camera.setEnabled(false);
						rigCamera.setTracking(true);
						phase = 6;
						Game.sound.playMusic(3);
					}
					if(curCond[8].isDone() && phase == 6)
					{
						objs[0].activate();
						objs[1].activate();
						objs[2].activate();
						((TrackingUnit)objs[0]).setProjectilesVisible(true);
						((TrackingUnit)objs[1]).setProjectilesVisible(true);
						pilot.setInputLocked(false);
						// Update returns running, so from here update reports false, while the
						// later phase checks still run on each call.
						running = false;
						phase = 7;
					}
					if(curCond[10].isSatisfied() && phase == 7)
					{
						pilot.setAutoCamera(false);
						state.visible = false;
						pilot.setInputLocked(true);
						(pilot.world).slots = null;
						
						rigCamera.setTracking(false);
						camera.setEnabled(true);
						camera.setSource(pilot.root);
						pilot.root.setRotation(0, 2048, 0);
						view.lookAt(pilot.root.getPosition());
						view.setPosition(1000, -200, -60000);
						phase = 8;
						timer = 0;
						
					}
					if(curCond[12].isDone() && phase == 8)
					{
						pilot.setFrozen(true);
						phase = 9;
						pilot.syncCameraToBody();
						level.flash(3);
						pilot.setNodesVisible(false);
					}
					if(phase == 9)
					{
						// The player's scale grows by half the frame time on each axis (32 ms
						// gives 16) until condition 16 is done.
						pilot.root.setScale(elapsed >> 1, elapsed >> 1, elapsed >> 1);
						if(curCond[16].isDone())
							phase = 10;
					}
					if(phase == 10)
					{
						pilot.setFrozen(false);
						view.lookAt(pilot.root.getPosition());
						view.setTarget(0, 0, 0);
						view.setPosition(-1000, -700, -1500);
						if(curCond[14].isDone())
						{
							pilot.setNodesVisible(true);
							phase = 11;
							pilot.root.setRotation(0, 0, 0);
							view.lookAt(pilot.root.getPosition());
							view.setPosition(1000, 200, 15000);
						}
					}
					// This ends the mission from any phase once condition 21 is done, and it
					// returns immediately.
					if(curCond[21].isDone())
					{
						GameState.completeMission();
						Game.screenManager.setScreen(Game.screens[2]);
						Level.enabled = false;
						return false;
					}
				}
			}
			else if(GameState.getStage() == 1)
			{
				pilot.root.setRotation(0, elapsed >> 3, 0);
				// Target 0 keeps spinning while its transformed point lies beyond z -1800. After
				// that, its stage is set to 5 and its projectiles are hidden.
				if(objs[0].transformPoint(spawnPoint).z < -1800)
				{
					objs[0].alternateNode.moveForward(elapsed >> 1);
				}
				else
				{
					((TrackingUnit)objs[0]).state = 5;
					((TrackingUnit)objs[0]).setProjectilesVisible(false);
				}
				if(curCond[2].isDone())
				{
					// Stage 1 ends when condition 2 is done, pushing screen 1.
					Game.screenManager.setScreen(Game.screens[1]);
					return false;
				}
				
			}
			if(level.getPlayer() != null && GameState.getStage() > 1)
			{
				// On stages above 1, the intro ends once scene time exceeds 7000. forceEnd relies
				// on this threshold.
				if(this.timer > 7000)
				{
					this.timer = 0;
					active = false;
					finished = true;
					camera.setEnabled(false);
					rigCamera.setPosition(view.getPosition());
					rigCamera.setTracking(true);
					attachCamera(rigCamera, this.level);
					running = false;
					pilot.setAutoCamera(true);
					// The status message is shown only when a config exists that the current
					// profile has not completed.
					if(Level.config != null)
					{
						if(!GameState.getProfile().hasCompleted(Level.config))
							hud.setStatusMessage(5, level.getPlayer());
					}
					Level.enabled = false;
					// A target is chosen only when Level.ready is false.
					if(!Level.ready)
						chooseTarget();
				}
			}
		}
		//Stage 5 places the first target relative to the player's target position.
		if (GameState.getStage() == 5 && phase == 0)
		{
			spawnPoint = pilot.getTargetPos();
			
			objs[0].onPosition(spawnPoint.x + 5000, spawnPoint.y, spawnPoint.z + 30000);
			objs[0].alternateNode.setRotation(0, 2048, 0);
			objs[0].activate();
			phase = 1;
		}
		// The stage scripts below advance only while the session runs unpaused, so every phase
		// holds during a pause, and only in a flight built with the stage's scene (its lines): a
		// flight of that stage elsewhere, on the way to the scene's station, has none.
		if(!level.isPaused() && curCond != null)
		{
			switch(GameState.getStage())
			{
				case 14:
					if(curCond[1].isDone() && phase == 0)
					{
						hud.visible = false;
						state.visible = false;
						level.flash(4);
						pilot.setInputLocked(true);
						pilot.speedMul = 0;
						(pilot.world).slots = null;
						rigCamera.setTracking(false);
						camera.setEnabled(true);
						camera.setSource(pilot.root);
						view.lookAt(pilot.getTargetPos());
						view.setPosition(1000, 700, 1000);
						// Targets of kind 8 have their hull set to zero.
						for(int i = 0; i < level.getTargets().length; i++)
						{
							if(level.getTargets()[i].kindId == 8)
								level.getTargets()[i].node.setHealth(0);
						}
						phase = 1;
						// Breaking here makes the phase 1 motion start on the next update, not
						// this one.
						break;
					}
					if(phase == 1)
					{
						pilot.root.setRotation(0, elapsed >> 1, 0);
						// In phase 1 the camera moves along z by the frame time each update.
						view.move(0, 0, elapsed);
					}
					break;
				case 40:
					
					if(phase == 0)
					{
						objs[0].kindId = 1;
						
						phase = 1;
					}
					else if(phase == 1 && level.getBackdrop()[3] != null)
					{
						// Phase 1 waits until target 0 reaches the z of backdrop element 3.
						if(objs[0].transformPoint(tmpVec).z >= ((Coin)level.getBackdrop()[3]).positionAt(spawnPoint).z)
						{
							phase = 2;
						}
					}
					else if(phase == 2)
					{
						((TargetTracker)objs[0]).scaleBy(objs[0].transformPoint(tmpVec).z - 200000 - elapsed);
						// Past z 500000, the target is parked at z -200000 and hidden. Phase 3 has
						// no further step.
						if(objs[0].transformPoint(tmpVec).z > 500000)
						{
							objs[0].onPosition(0, 0, -200000);
							objs[0].setNodeVisible(false);
							phase = 3;
						}
					}					
					break;
				case 41:
					
					// Stage 41 has a single step, taken once target 0's node rises above z -10000.
					if(phase == 0 && objs[0].alternateNode.getZ() > -10000)
					{
						phase = 1;
						objs[0].setSpeed(0);
						objs[0].node.setHullMax(9999999);
						level.getBackdrop()[3].onPosition(5000, -40000, 10000);
					}
					break;
				case 29:
					// Stage 29 moves from phase 0 to 1 when condition 0 is satisfied, and from 1
					// to 2 when condition 2 is done.
					if(curCond[0].isSatisfied() && phase == 0)
					{
						phase = 1;
						
						pilot.world.setEnabled(false);
						hud.visible = false;
						state.visible = false;
						camera.setEnabled(true);
						rigCamera.setTracking(false);
						pilot.setInputLocked(true);
						camera.setSource(pilot.root);
						view.lookAt(pilot.root.toLocalPoint(spawnPoint));
						
						//Sets the up-vector.
						spawnPoint = pilot.root.getLocalAxis();
						spawnPoint.scale(16384);
						Vec3 upVector = new Vec3();
						upVector = pilot.root.getLocalCenter();
						upVector.scale(1024);
						spawnPoint.set(upVector);
						view.setUp(spawnPoint);
						
						overlay = AssetLoader.getGeometry(18);
						overlay.setTransform(pilot.root.getLocalTransform());
						overlay.setScale(768, 768, 768);
						
					}
					else if(curCond[2].isDone() && phase == 1)
					{
						phase = 2;
						hud.visible = true;
						state.visible = true;
						camera.setEnabled(false);
						rigCamera.setTracking(true);
						pilot.setInputLocked(false);
						pilot.world.setEnabled(true);
						overlay = null;
						// The cap of 180000 is handed to the new Condition along with kind 3. The
						// elapsed time restarts from zero.
						ckState0 = 180000;
						elapsedTime = 0L;
						level.spawner = new Condition(3, ckState0, level);
					}
					
					// The overlay fades by three times the frame time while it is set. Clearing it
					// in phase 2 stops the fade.
					if(overlay != null)
						overlay.setScale(overlaySize = MathUtil.max(0, overlaySize - elapsed * 3), overlaySize, overlaySize);
					break;
				case 16:	
				case 21:
					if(curCond[0].isSatisfied() && phase == 0)
					{
						hud.visible = false;
						state.visible = false;
						pilot.setInputLocked(true);
						rigCamera.setTarget(objs[0].alternateNode);
						
						spawnPoint.set(300, 400, 3500);
						rigCamera.setLookOffset(spawnPoint);
						spawnPoint.set(0, 0, 0);
						rigCamera.setEyeOffset(spawnPoint);
						phase = 1;
					}
					else if(curCond[GameState.getStage() == 16 ? 1 : 0].isDone() && phase == 1)
					{
						pilot.setInputLocked(false);
						hud.visible = true;
						state.visible = true;
						attachCamera(rigCamera, this.level);
						phase = 2;
					}
					break;
					
				case 24:
					if(curCond[0].isSatisfied() && phase == 0)
					{
						hud.visible = false;
						state.visible = false;
						camera.setEnabled(true);
						rigCamera.setTracking(false);
						// Stage 24 raises the player's hull to 9999999 and clears every target's
						// neighbors before showing backdrop element 3.
						pilot.world.setHealth(9999999);
						pilot.root.setRotation(0, 1024, 0);
						pilot.setInputLocked(true);
						(pilot.world).slots = null;
						camera.setSource(pilot.root);
						view.lookAt(pilot.root.toLocalPoint(spawnPoint));
						view.setPosition(30500, 700, 1000);
						spawnPoint = pilot.root.toLocalPoint(spawnPoint);
						tmpVec = pilot.root.toLocalVector(tmpVec);
						tmpVec.scale(40960);
						spawnPoint.add(tmpVec);
						
						level.getBackdrop()[3].onPosition(spawnPoint.x, spawnPoint.y, spawnPoint.z);
						
						for(int i = 0; i < level.getTargets().length; i++)
							level.getTargets()[i].node.setNeighbors((Ship[])null);
						phase = 1;
					}
					else if(curCond[0].isDone() && phase == 1 && level.getBackdrop()[3] != null)
					{
						((Coin)level.getBackdrop()[3]).setActive(false);
						level.getBackdrop()[3].setEnabled(true);
						phase = 2;
					}
					break;
					
				default:
					break;
			}
		}

		return running;
	}

	/**
	 * Adds any transient overlay graphic spawned by the cutscene to
	 * this frame's scene, so it is drawn.
	 */
	public final void removeOverlay()
	{
		if(overlay != null)
			Game.scene.add(overlay);
	}

	/**
	 * Pushes the scene timer past its limit so that, on later stages,
	 * the intro ends on the next update.
	 */
	public final void skip()
	{
		// Stage 0 is left alone because its scene ends through conditions, not the timer. 7001 is
		// just past the 7000 limit checked in update.
		if(GameState.getStage() > 0)
			timer = 7001;
	}
	
	/**
	 * Clears the finished flag and resets the scene timer, allowing the
	 * sequence to be replayed or re-entered from the beginning.
	 */
	public final void advance()
	{
		// Only finished and the timer are reset. Phase, active and running keep their values.
		finished = false;
		timer = 0;
	}
	
	/**
	 * Whether the cutscene sequence has reached its conclusion.
	 * 
	 * @return true once playback is complete.
	 */
	public final boolean isFinished()
	{
		return finished;
	}
			
	/**
	 * Whether this director still owns scripted camera control rather
	 * than handing it to gameplay.
	 * 
	 * @return true while the scripted sequence is in progress.
	 */
	public final boolean isActive()
	{
		return active;
	}
	
	/**
	 * Attaches the camera to follow the player's ship from a fixed
	 * offset, used to return to a conventional chase view.
	 * 
	 * @param cameraConfig rig to retarget and position.
	 * @param base level whose player is followed.
	 */
	public static void attachCamera(CameraRig cameraConfig, Level base)
	{
		// With no player, the rig is left unchanged.
		if (base.getPlayer() != null)
		{
			cameraConfig.setTarget(base.getPlayer().root);
			// Chase view: the rig offset is 850 up, and the look offset is at (0, 700, -2000).
			cameraConfig.setEyeOffset(new Vec3(0, 850, 0));
			cameraConfig.setLookOffset(new Vec3(0, 700, -2000));
			cameraConfig.reset();
		}
	}

	/**
	 * Assigns a target to the player when the current level calls for
	 * one, or clears the stale target when the level's quest has already
	 * been completed.
	 */
	public final void chooseTarget()
	{
		if(Level.config == null)
			return;

		// A config the profile has already completed is dropped, and no target is set.
		if(GameState.getProfile().hasCompleted(Level.config))
		{
			Level.config = null;
			return;
		}
		
		// Arrived at the course's own station, whose body has no ships entry: the course ends at
		// the station in the zone, which docks.
		if(Level.config.isSameAs(GameState.getStation()))
		{
			level.getPlayer().setTarget(level.getBackdrop()[0]);
			return;
		}

		// The order matters. A selected config id wins, then a secondary selection, then the first
		// found index. A negative index sets nothing.
		if(GameState.getCurrentSystem().hasMember(Level.config.getId()))
		{
			level.getPlayer().setTarget(level.getRenderer().getShips()[GameState.getCurrentSystem().indexOf(Level.config.getId())]);
			return;
		}
		
		if (GameState.getCurrentSystem().getAlternates() != null)
			level.getPlayer().setTarget(level.getBackdrop()[1]);
		else
		{
			int index = GameState.getCurrentSystem().getKindIndex();
			
			if(index >= 0)
				level.getPlayer().setTarget(level.getRenderer().getShips()[index]);
		}
	}
}
