/*
 * Runs the star map screen, which has two views: a scrollable galaxy view of discovered systems
 * and a planet view of one system's orbits, with camera transitions in between. The constructor
 * loads images and places one model per system, then calls enter, which sets the per-visit state
 * and picks the starting view. onDrag takes a bit mask of held keys and an elapsed time, steps the
 * state machine, moves the camera, and paints the background, the 3D scene and then drawHud. onKey
 * handles single key presses: it opens confirmation boxes and sets arrived or Level.config when a
 * choice is accepted. The fields pos and tmpPos are scratch vectors shared by the projection and
 * drawing code.
 */
package ValviFen;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class StarMap
{
	/**
	 * Scale for each planet model, looked up with the planet's getTextureIndex in buildOrbits, so
	 * that index must lie in 0..19.
	 */
	private final int[] orbitSizes = new int[]{
		320, 192, 256, 256, 192, 256, 192, 192, 320, 256, 192, 192, 320, 256, 320, 256, 256, 256, 320, 192
	};
	/**
	 * Map rectangle on screen: it starts 15 px from the top, ends 14 px above the bottom, and
	 * leaves a 2 px margin on each side.
	 */
	private int mapBottom;
	private int mapX;
	private int mapY;
	private int mapWidth;
	private int mapHeight;

	// 0 = galaxy view, 3 = planet view, 1 and 2 = camera transitions between them
	private int state;

	/**
	 * Cursor position in screen pixels. It starts in the middle of the map rectangle and leaves
	 * the middle only while the scroll is pinned at an edge (see clampScroll).
	 */
	private float centerX;
	private float centerY;
	/**
	 * Map scroll in pixels, kept at or below zero by clampScroll. The camera sits at offset times
	 * 20 in world units, and the fog image is drawn at mapX/mapY plus this offset.
	 */
	private float offsetX;
	private float offsetY;
	/**
	 * Scrollable area in pixels, twice the fog image because the fog is tiled 2x2.
	 */
	private int worldWidth;
	private int worldHeight;

	/**
	 * Elapsed time passed to the last onDrag call; it drives the interpolators, the size pulse and
	 * the blink timer.
	 */
	private int lastDelta;

	private boolean movingLeft;
	private boolean movingRight;
	private boolean movingUp;
	private boolean movingDown;

	/**
	 * Current scroll speeds as magnitudes; lastSpeedX/lastSpeedY keep the sign of the last held
	 * direction, so the drift after release continues the same way.
	 */
	private float speedX;
	private float speedY;
	private float lastSpeedX;
	private float lastSpeedY;
	private Image fogImage;
	private Image blueprintImage;
	private Image mainMissionImage;
	private Image sideMissionImage;
	private Image jumpGateImage;
	private Image visitedImage;
	private Sprite directionSprite;
	private Sprite sunSprite;
	private Sprite logoSprite;
	/**
	 * Indexed like systemModels and GameState.getDiscovered().
	 */
	private ItemInfo[] systems;
	private ItemDef[] planets;
	private MenuBox dialog;
	/**
	 * In the galaxy view, the discovered system under the cursor, recomputed by drawHud each
	 * frame, or -1 for none. During transitions and in the planet view, it is the system whose
	 * orbits are shown.
	 */
	private int selectedIndex;
	/**
	 * Index into planets; plus 2, it is the index into orbitModels.
	 */
	private int planetIndex;
	private GameObject[] systemModels;
	private TransformGroup galaxyGroup;
	private Camera2 camera;
	private Camera2 savedCamera;
	private Vec3 pos;
	private Vec3 tmpPos;
	private Formation formation;
	/**
	 * Entries 0 and 1 are hidden central models, and entry i from 2 up belongs to planets[i-2].
	 * orbitAngles, orbitRadii and ringModels are indexed by planet.
	 */
	private GameObject[] orbitModels;
	private GameObject[] ringModels;
	private int[] orbitAngles;
	private int[] orbitRadii;
	/**
	 * System indices from the current system to escortSystem as returned by PathFinder; null when
	 * there is no route.
	 */
	private int[] routePath;
	private ContainerNode orbitGroup;
	/**
	 * Direction of the next pass through states 1 and 2: true zooms into the selected system,
	 * false zooms back out to the galaxy.
	 */
	private boolean warping;
	/**
	 * Copy of enter's first argument. When true, the select key opens no system or planet box, the
	 * hint texts are blank and the escort system's name blinks.
	 */
	private boolean locked;
	private boolean dialogOpen;
	private boolean selectMode;
	private boolean restricted;
	private Interpolator smoothX;
	private Interpolator smoothY;
	private Interpolator smoothZ;
	private boolean zooming;
	private Image sunGlowImage;
	private int animTime;
	private int blinkTimer;
	private int blinkPhase;
	/**
	 * Set to -1 on each galaxy frame unless the cursor is within 20 px of a system; it then
	 * becomes 10 minus the larger axis distance, and drawHud turns it into the cursor diamond
	 * size.
	 */
	private float hoverRadius;
	private boolean canJump;
	public boolean arrived;
	private GameObject markerModel;
	private GameObject shipModel;
	/**
	 * Icons for one label, rebuilt by drawSystemLabel in the fixed order visited, main mission,
	 * side mission, jump gate, blueprint. usedSlots marks which of the ten orbit angle slots are
	 * taken while orbits are built.
	 */
	private Image[] iconSlots = new Image[5];
	private boolean[] usedSlots = new boolean[10];
	/**
	 * Index of the system whose members contain the portal target's level, or -1.
	 */
	private int escortSystem;
	private boolean showLegend;
	private int legendWidth;
	private int targetIndex;
	/**
	 * In focus mode, steering and the legend are off, and the system at targetIndex stays hidden
	 * until focusTimer (summed elapsed time) reaches 4000. Over the same time, the system at
	 * selectedIndex grows to full size.
	 */
	private boolean focusMode;
	private int focusTimer;
	/**
	 * Set by promptJump. The next accepted galaxy-view box then sends the player to
	 * GameState.focusPlanet.
	 */
	private boolean pendingWarp;
	/**
	 * True while the open box is the full-version prompt, so accepting it opens the LoginScreen
	 * popup instead of running the jump logic.
	 */
	private boolean confirming = false;
	/**
	 * While non-null, the popup receives every key and frame update in place of the map.
	 */
	private LoginScreen popup;
	private int fleetValue;

	/**
	 * Builds what is kept between visits: images, one model per system and the current-system
	 * marker. The per-visit setup is left to enter, which runs last.
	 */
	public StarMap(boolean canAccess, GameMessage portalTarget, boolean useFocus, int focusTarget)
	{
		mapBottom = Game.screenHeight - 14;
		state = 0;
		selectedIndex = -1;
		int screenWidth = Game.screenWidth;
		mapX = 2;
		mapY = 15;
		mapWidth = screenWidth - 4;
		mapHeight = mapBottom - mapY;
		fogImage = AssetLoader.loadImage("/Resource/textures/Fog_GalaxyMap.HCt", true);
		jumpGateImage = AssetLoader.loadImage("/Resource/interface/menu_map_jumpgate.HCi", true);
		mainMissionImage = AssetLoader.loadImage("/Resource/interface/menu_map_mainmission.HCi", true);
		sideMissionImage = AssetLoader.loadImage("/Resource/interface/menu_map_sidemission.HCi", true);
		blueprintImage = AssetLoader.loadImage("/Resource/interface/map_blueprint.HCi", true);
		visitedImage = AssetLoader.loadImage("/Resource/interface/menu_map_visited.HCi", true);
		Image image = AssetLoader.loadImage("/Resource/interface/menu_map_direction.HCi", true);
		directionSprite = new Sprite(image);
		image = AssetLoader.loadImage("/Resource/interface/logos_small.HCi", true);
		// Frames are squares as tall as the strip, so frame n is the nth logo; drawSystemLabel
		// picks the frame by the system's getCost.
		logoSprite = new Sprite(image, image.getHeight(), image.getHeight());
		worldWidth = (fogImage.getWidth() << 1);
		worldHeight = (fogImage.getHeight() << 1);
		new GameDataLoader();
		systems = GameDataLoader.loadSystems();
		sunGlowImage = AssetLoader.loadImage("/Resource/interface/map_sun_glow.HCi", true);
		galaxyGroup = new TransformGroup();
		systemModels = new GameObject[systems.length];

		for (int i = 0; i < systemModels.length; ++i)
		{
			int tier = systems[i].getTier();
			// Each system uses geometry 6781 keyed by its tier, the same geometry buildOrbits uses
			// for the central models.
			systemModels[i] = AssetLoader.getGeometry(6781);
			systemModels[i].onKey(tier, tier);
			systemModels[i].onMessage((byte)1);
			systemModels[i].setKind(2);
			systemModels[i].onActivate();
			systemModels[i].setRotation(0, 2048, 0);
			systemModels[i].setLocalOrigin(1024, 1024, 1024);
			// Each coordinate maps a 0..100 value onto a range, with 100 giving the low end. For
			// example, level, icon and price all at 50 give x = -8000 + 5000 = -3000, y = -7000 +
			// 4500 = -2500 and z = 2000 + 1250 = 3250.
			int x = -8000 + (int)(((float)(100 - systems[i].getLevel()) / 100.0F) * 10000.0F);
			int y = -7000 + (int)(((float)(100 - systems[i].getIcon()) / 100.0F) * 9000.0F);
			int z = 2000 + (int)(((float)(100 - systems[i].getPrice()) / 100.0F) * 2500.0F);
			systemModels[i].translate(x, y, z);
			galaxyGroup.addChild(systemModels[i]);
		}

		// systemModels is indexed with GameState.getCurrentSystem().getId() here, so the marker exists only
		// once that index is valid.
		if (GameState.getStage() >= 32 && GameState.getCurrentSystem().getId() >= 0)
		{
			markerModel = AssetLoader.getGeometry(6805);
			markerModel.setVisible(true);
			markerModel.setPriority(30);
			markerModel.setLocalOrigin(512, 512, 512);
			markerModel.onMessage((byte)2);
			markerModel.translate(systemModels[GameState.getCurrentSystem().getId()].getPosition());
			galaxyGroup.addChild(markerModel);
		}

		galaxyGroup.update(true);
		pos = new Vec3();
		tmpPos = new Vec3();
		new Vec3();
		formation = new Formation();
		// Seeded from the clock here; buildOrbits seeds with a fixed value and restores a clock
		// seed afterwards.
		Game.random.setSeed(System.currentTimeMillis());
		enter(canAccess, portalTarget, useFocus, focusTarget);
	}

	/**
	 * Resets per-visit state and picks the start view. When GameState.getStage() is below 16, it
	 * opens the current system's planet view; otherwise it opens the galaxy view centred on the
	 * current system, or on system focusTarget when useFocus is set.
	 */
	public final void enter(boolean canAccess, GameMessage portalTarget, boolean useFocus, int focusTarget)
	{
		locked = canAccess;
		focusMode = useFocus;
		targetIndex = focusTarget;
		// A box left open when the map was left would keep the planet search below from moving.
		dialogOpen = false;
		centerX = (float)(Game.screenWidth >> 1);
		centerY = (float)(mapY + (mapHeight >> 1));
		offsetX = 0.0F;
		offsetY = 0.0F;
		// The scene camera is saved here and restored whenever onKey leaves the map or accepts a
		// jump.
		savedCamera = Game.scene.getCamera();

		// The map camera is built once and kept across visits until reset() clears it.
		if (camera == null)
		{
			camera = Camera2.create(mapWidth, mapHeight + 20, 1000, 10, 31768);
			camera.translate(0, 0, -2500);
			camera.setRotation(0, 2048, 0);
			camera.setPosition((int)offsetX * 20, (int)offsetY * 20, 0);
			camera.update(true);
		}

		Game.scene.setCamera(camera);
		canJump = GameState.getStage() >= 16;
		state = canJump ? 0 : 3;
		selectedIndex = GameState.getCurrentSystem().getId();

		if (state == 3)
		{
			buildOrbits();
			camera.setFieldOfView(500);
			warping = false;
			planetIndex = 0;

			// Steps forward through the same path as the next-planet key until the highlighted
			// planet is the current station. This needs no popup, and the station must be among
			// the loaded planets for the loop to stop.
			while (planets[planetIndex].getId() != GameState.getStation().getId())
			{
				this.onKey(32);
			}

			updateCameraPosition();
		}
		else
		{
			// Set to true so that the first system opened from the galaxy zooms inwards.
			warping = true;

			if (useFocus)
			{
				pos.set(systemModels[focusTarget].getPosition());
			}
			else
			{
				pos.set(systemModels[GameState.getCurrentSystem().getId()].getPosition());
			}

			camera.setPosition(pos.x, pos.y, 0);
			// Offsets are the world position divided by 20, the inverse of the camera scale in
			// clampScroll; clampScroll(0, 0) then pins them inside the scroll bounds.
			offsetX = (float)(pos.x / 20);
			offsetY = (float)(pos.y / 20);
			this.clampScroll(0.0F, 0.0F);
			camera.update(true);
			camera.isOnScreen(pos);
			// After isOnScreen, pos is read as the system's screen point. Scrolling by its
			// distance from the cursor brings the system under the cursor, or near an edge moves
			// the cursor onto it.
			this.clampScroll(pos.x - centerX, pos.y - centerY);
			zooming = false;
		}

		showLegend = false;
		selectMode = false;
		restricted = false;
		arrived = false;

		for (int i = 0; i < systemModels.length; ++i)
		{
			// Undiscovered systems are hidden, and the draw and selection loops skip them.
			systemModels[i].setVisible(GameState.getDiscovered()[i]);
		}

		routePath = null;
		escortSystem = -1;

		if (canAccess)
		{
			GameMessage message = portalTarget;

			// Runs only with access, a non-empty enabled portal target and a current system that
			// has links. The outer loop keeps scanning, so escortSystem ends as the last system
			// whose members contain the target level.
			if (!portalTarget.isEmpty() && portalTarget.isEnabled() && GameState.getCurrentSystem().getAlternates() != null)
			{
				for (int i = 0; i < systems.length; ++i)
				{
					if (systems[i].getMembers() != null)
					{
						for (int j = 0; j < systems[i].getMembers().length; ++j)
						{
							if (message.getLevel() == systems[i].getMembers()[j])
							{
								escortSystem = i;
								break;
							}
						}
					}
				}

				if (escortSystem >= 0)
				{
					routePath = (new PathFinder()).findPath(systems, GameState.getCurrentSystem().getId(), escortSystem);
				}
			}
		}

		legendWidth = 0;
		// The legend panel is as wide as the widest of its title and five row labels, plus 32 for
		// the icon column and margins.
		short[] legendStrings = new short[]{
			223, 224, 271, 279, 278, 132
		};

		for (int i = 0; i < legendStrings.length; ++i)
		{
			int width;

			if ((width = AssetLoader.measureTextAt(Game.texts.get(legendStrings[i]), 1)) > legendWidth)
			{
				legendWidth = width;
			}
		}

		legendWidth += 32;
		focusTimer = 0;
		confirming = false;
	}

	/**
	 * Drops the camera, marker and ship. enter and buildOrbits recreate the camera and ship, but
	 * the marker is made only by the constructor, so it stays absent afterwards.
	 */
	public final void reset()
	{
		camera = null;
		markerModel = null;
		shipModel = null;
	}

	/**
	 * Returns false only for key 8192 in the galaxy view, or in the planet view when jumping isn't
	 * allowed, after restoring the saved camera. Every other path returns true.
	 */
	public final boolean onKey(int keyCode)
	{
		if (popup != null)
		{
			if (!popup.handleKey(keyCode))
			{
				popup = null;
				int[] slot;

				// When the popup ends, save slot 5 is read again, and a first value of 1 sets the
				// full-version flag.
				if ((slot = (new SaveManager()).loadIntSlot(5)) != null && slot.length > 0)
				{
					Game.fullVersion = slot[0] == 1;
				}
			}

			return true;
		}
		else
		{
			String text;

			if (keyCode == 256)
			{
				// Selecting in the galaxy needs a system under the cursor, no lock and no focus
				// mode.
				if (state == 0 && selectedIndex >= 0 && !locked && !focusMode)
				{
					if (dialogOpen)
					{
						// An accepted full-version prompt opens LoginScreen in state 9; either
						// answer closes the box.
						if (confirming)
						{
							if (dialog.isActive())
							{
								popup = new LoginScreen();
								popup.setState(9);
								confirming = false;
							}

							dialogOpen = false;
							return true;
						}

						dialogOpen = false;

						// This branch resolves a box raised by promptJump.
						if (pendingWarp && dialog.isActive())
						{
							Level.config = GameState.focusPlanet;
							arrived = true;
							Game.scene.setCamera(savedCamera);
						}

						pendingWarp = false;
						return true;
					}

					// Without the full version, only systems 3, 8, 9, 14 and 19 can be opened; the
					// same set decides the lock icon in drawSystemLabel.
					if (!Game.fullVersion && selectedIndex != 3 && selectedIndex != 8 && selectedIndex != 19 && selectedIndex != 9 && selectedIndex != 14)
					{
						if (dialog == null)
						{
							dialog = new MenuBox();
						}

						text = (new StringBuffer(StringTable.getString(34))).append("\n\n").append(StringTable.getString(38)).toString();
						dialog.show(text, true);
						dialogOpen = true;
						confirming = true;
						return true;
					}

					// Outside restricted mode, only the current system can be entered, and any
					// other system gets message 241 instead. Otherwise state 1 starts the zoom
					// toward selectedIndex.
					if (!restricted && !GameState.getCurrentSystem().matchesId(systems[selectedIndex].getId()))
					{
						if (dialog == null)
						{
							dialog = new MenuBox();
						}

						dialog.show(Game.texts.get(241), false);
						dialogOpen = true;
					}
					else
					{
						state = 1;
					}
				}
				else if (state == 3)
				{
					if (dialogOpen)
					{
						// On acceptance, a lock ignores the answer, and select mode hands the
						// planet to Level.config and leaves. Otherwise, unless the stage is 3, the
						// route fields are cleared, Level.config is set when the planet differs
						// from the station, and Defaults.apply runs.
						if (dialog.isActive())
						{
							if (locked)
							{
								;
							}
							else if (selectMode)
							{
								Level.config = planets[planetIndex];
								arrived = true;
								Game.scene.setCamera(savedCamera);
								return true;
							}
							else
							{
								if (selectMode)
								{
									GameState.setStation(planets[planetIndex]);
									Level.config = null;
									Level.enable();
									GameState.save();
								}
								else if (GameState.getStage() != 3)
								{
									GameState.routeItem = -1;
									GameState.routeSystem = -1;
									GameState.routePlanet = -1;
									GameState.setStation(GameState.getStation());

									if (!planets[planetIndex].isSameAs(GameState.getStation()))
									{
										Level.config = planets[planetIndex];
									}

									if (restricted)
									{
										Level.ready = true;
									}

									Defaults.apply();
								}

								Game.sound.playSfxDefault(Game.sfxIds[2]);
							}

							dialogOpen = false;
							return true;
						}

						dialogOpen = false;
						return true;
					}

					// The planet confirmation names the highlighted planet and appears only when
					// that planet isn't the current station.
					if (!locked && planets[planetIndex].getId() != GameState.getStation().getId())
					{
						if (dialog == null)
						{
							dialog = new MenuBox();
						}

						text = (new StringBuffer()).append(Game.texts.get(295)).append(": ").append(planets[planetIndex].getName()).append("\n").append(Game.texts.get(242)).toString();
						dialog.show(text, true);
						dialogOpen = true;
					}
				}
			}

			if (keyCode == 16384 && !dialogOpen && !focusMode)
			{
				showLegend = !showLegend;
			}

			if (keyCode == 8192)
			{
				if (state == 0)
				{
					Game.scene.setCamera(savedCamera);
					return false;
				}

				if (state == 3)
				{
					if (!canJump)
					{
						Game.scene.setCamera(savedCamera);
						return false;
					}

					// The camera glides to central model 0 at a Z offset of -6000. onDrag switches
					// to state 1 when the glide ends, and since warping is false that transition
					// zooms out.
					zooming = true;
					planetIndex = 0;
					updateCameraPosition();
				}
			}

			// While a box is open, keys 4 and 32 go to it and don't move the planet highlight.
			if (dialogOpen)
			{
				if (keyCode == 4)
				{
					dialog.activate();
				}
				else if (keyCode == 32)
				{
					dialog.deactivate();
				}
			}
			else if (state == 3)
			{
				// Keys 64 and 32 step to the next planet and keys 2 and 4 to the previous one,
				// both wrapping; for example, with three planets, stepping back from 0 gives 2.
				if (keyCode != 64 && keyCode != 32)
				{
					if (keyCode == 2 || keyCode == 4)
					{
						--planetIndex;

						if (planetIndex < 0)
						{
							planetIndex = planets.length - 1;
						}

						updateCameraPosition();
					}
				}
				else
				{
					++planetIndex;

					if (planetIndex >= planets.length)
					{
						planetIndex = 0;
					}

					updateCameraPosition();
				}
			}

			return true;
		}
	}

	/**
	 * Aims the three interpolators from the camera's current coordinates to a target read from the
	 * origin of an orbit model: the highlighted planet's model offset by -4000 in Z, or model 0
	 * offset by -6000 while zooming. onDrag advances the interpolators in state 3.
	 */
	private void updateCameraPosition()
	{
		int modelIndex = zooming ? 0 : planetIndex + 2;
		int zOffset = zooming ? -6000 : -4000;
		// toWorldPoint and toLocalPoint transform the vector they are given, so a position is read
		// from the origin.
		pos.set(0, 0, 0);
		pos = orbitModels[modelIndex].toWorldPoint(pos);
		smoothX.reset(camera.getX(), pos.x);
		smoothY.reset(camera.getY(), pos.y);
		smoothZ.reset(camera.getZ(), pos.z + zOffset);
	}

	/**
	 * Runs one frame: keyState is a bit mask of held keys and dragRange the elapsed time. It moves
	 * the camera for the current state, then paints the background, the 3D scene and the HUD.
	 */
	public final void onDrag(int keyState, int dragRange)
	{
		if (popup != null)
		{
			popup.onKeyPressed(keyState, dragRange);
		}
		else
		{
			if (focusMode)
			{
				// In focus mode, steering is ignored and the elapsed time adds to focusTimer.
				keyState = 0;
				focusTimer += dragRange;
			}

			lastDelta = dragRange;

			if (state == 0)
			{
				movingLeft = false;
				movingRight = false;
				movingUp = false;
				movingDown = false;
				float moveX = 0.0F;
				float moveY = 0.0F;

				// Bits 4 and 32 move in negative and positive X, bits 2 and 64 in negative and
				// positive Y. With both keys of a pair held, the positive one wins because it is
				// checked second.
				if ((keyState & 4) != 0)
				{
					moveX = -speedX;
					movingLeft = true;
				}

				if ((keyState & 32) != 0)
				{
					moveX = speedX;
					movingRight = true;
				}

				if ((keyState & 2) != 0)
				{
					moveY = -speedY;
					movingUp = true;
				}

				if ((keyState & 64) != 0)
				{
					moveY = speedY;
					movingDown = true;
				}

				// While held, speed starts at 0.8 or more and grows by 1.5 each frame up to 5.5,
				// for example 1.2, 1.8, 2.7, 4.05, then 5.5; this frame's move uses the speed from
				// before the increase. After release, the speed decays by 0.8 per frame.
				if (movingLeft || movingRight)
				{
					lastSpeedX = moveX;

					if (speedX < 0.8F)
					{
						speedX = 0.8F;
					}

					speedX *= 1.5F;

					if (speedX > 5.5F)
					{
						speedX = 5.5F;
					}
				}
				else
				{
					speedX *= 0.8F;
					moveX = lastSpeedX < 0.0F ? -speedX : speedX;
				}

				if (movingUp || movingDown)
				{
					lastSpeedY = moveY;

					if (speedY < 0.8F)
					{
						speedY = 0.8F;
					}

					speedY *= 1.5F;

					if (speedY > 5.5F)
					{
						speedY = 5.5F;
					}
				}
				else
				{
					speedY *= 0.8F;
					moveY = lastSpeedY < 0.0F ? -speedY : speedY;
				}

				clampScroll(moveX, moveY);
				hoverRadius = -1.0F;

				for (int i = 0; i < systems.length; ++i)
				{
					if (GameState.getDiscovered()[i])
					{
						pos.set(0, 0, 0);
						camera.isOnScreen(systemModels[i].toWorldPoint(pos));

						// Only the first discovered system that passes the pos.z < 0 test and lies
						// within 20 px counts. For example, a system 8 px right and 4 px down
						// gives steps 2 and 1 and hoverRadius 10 - 8 = 2.
						if (pos.z < 0 && centerX > pos.x - 20 && centerX < pos.x + 20 && centerY > pos.y - 20 && centerY < pos.y + 20)
						{
							// snap the cursor towards a nearby system
							float stepX = (pos.x - centerX) / 4.0F;
							float stepY = (pos.y - centerY) / 4.0F;
							float distX = stepX < 0.0F ? -stepX : stepX;
							distX *= 4.0F;
							float distY = stepY < 0.0F ? -stepY : stepY;
							distY *= 4.0F;
							hoverRadius = distX > distY ? distX : distY;
							hoverRadius = 10.0F - hoverRadius;

							if (pos.x < centerX)
							{
								moveX = stepX;
							}
							else if (pos.x > centerX)
							{
								moveX = stepX;
							}

							if (pos.y > centerY)
							{
								moveY = stepY;
							}
							else if (pos.y < centerY)
							{
								moveY = stepY;
							}

							if (MathUtil.abs((int)moveX) > MathUtil.abs((int)(pos.x - centerX)))
							{
								moveX = moveX * 0.5F;
							}

							if (MathUtil.abs((int)moveY) > MathUtil.abs((int)(pos.y - centerY)))
							{
								moveY = moveY * 0.5F;
							}

							// The snap is applied only while no direction is held, so steering can
							// pull the cursor away from a system.
							if (!movingLeft && !movingRight && !movingUp && !movingDown)
							{
								this.clampScroll(moveX, moveY);
							}
							break;
						}
					}
				}
			}
			else if (state == 1)
			{
				pos.set(0, 0, 0);
				pos = camera.toLocalPoint(pos);

				// The camera's point is compared with the system's world Z: more than 150 below
				// it, the camera is moved onto the system; otherwise the transition goes on to
				// state 2.
				if (pos.z < systemModels[selectedIndex].getWorldZ() - 150)
				{
					pos.set(systemModels[selectedIndex].getWorldPosition());
					camera.setPosition(pos);
				}
				else
				{
					if (warping)
					{
						buildOrbits();
						camera.setFieldOfView(500);
					}
					else
					{
						// Zooming out drops the orbit models and sets orbitGroup to null, which
						// switches painting back to the galaxy. The camera regains the galaxy
						// field of view, rotation and scroll position, and the marker goes back
						// onto the current system with a fresh transform.
						for (int i = 0; i < orbitModels.length; ++i)
						{
							orbitModels[i] = null;
						}

						orbitModels = null;

						if (markerModel != null && orbitGroup != null)
						{
							orbitGroup.removeChild(markerModel);
						}

						orbitGroup = null;

						for (int i = 0; i < ringModels.length; ++i)
						{
							ringModels[i] = null;
						}

						ringModels = null;
						camera.setFieldOfView(1000);
						camera.setRotation(0, 2048, 0);
						camera.setPosition((int)offsetX * 20, (int)offsetY * 20, camera.getZ());

						if (markerModel != null && galaxyGroup != null)
						{
							galaxyGroup.addChild(markerModel);
							markerModel.getLocalTransform().reset();
							markerModel.setLocalOrigin(512, 512, 512);
							markerModel.translate(systemModels[GameState.getCurrentSystem().getId()].getPosition());
						}
					}

					state = 2;
				}
			}
			else if (state == 2)
			{
				pos.set(0, 0, 0);
				pos = camera.toWorldPoint(pos);

				// Zooming in places the camera 6000 Z units behind the system, then enters state 3
				// with a glide to the highlighted planet.
				if (warping)
				{
					if (pos.z > systemModels[selectedIndex].getZ() - 6000)
					{
						tmpPos.set(0, 0, 0);
						tmpPos.set(systemModels[selectedIndex].toLocalPoint(tmpPos));
						tmpPos.z -= 6000;
						pos.set(tmpPos);
						camera.setPosition(pos);
					}
					else
					{
						warping = false;
						state = 3;
						updateCameraPosition();
					}
				}
				else if (pos.z > 0)
				{
					tmpPos.set(0, 0, 0);
					tmpPos.set(systemModels[selectedIndex].toLocalPoint(tmpPos));
					tmpPos.z = 0;
					pos.set(tmpPos);
					camera.translate(0, 0, pos.z);
				}
				else
				{
					// The zoom-out ends here, with warping set true again so the next system
					// opened zooms inwards.
					warping = true;
					state = 0;
				}
			}
			else if (state == 3)
			{
				// The interpolators advance by twice the elapsed time.
				smoothX.advance(lastDelta << 1);
				smoothY.advance(lastDelta << 1);
				smoothZ.advance(lastDelta << 1);
				camera.setPosition(smoothX.getValue(), smoothY.getValue(), smoothZ.getValue());

				if (zooming && smoothX.isComplete() && smoothY.isComplete() && smoothZ.isComplete())
				{
					state = 1;
					zooming = false;
				}
			}

			// Each planet's point is its orbit radius along Z rotated by its fixed angle,
			// recomputed every frame and passed to translate.
			if (orbitGroup != null)
			{
				for (int i = 2; i < orbitModels.length; ++i)
				{
					formation.reset();
					int angle = orbitAngles[i - 2];
					formation.rotate(0, angle, 0);
					pos.set(0, 0, orbitRadii[i - 2]);
					tmpPos.set(0, 0, 0);
					tmpPos = formation.transform(pos, tmpPos);
					orbitModels[i].translate(tmpPos);
					pos.set(orbitModels[i].toLocalPoint(tmpPos));
					pos.normalize();
				}
			}

			Game.graphics.setColor(0);
			Game.graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);

			if (state == 3)
			{
				MenuPainter.drawMessageScreen((new StringBuffer()).append(Game.texts.get(72)).append(": ").append(systems[selectedIndex].getName()).append(" ").append(Game.texts.get(41)).toString());
			}
			else
			{
				MenuPainter.drawMessageScreen(Game.texts.get(72));
			}

			// The background takes the system's colour from its offsetX/Y/Z fields. The sun is one
			// image painted four times: the reference pixel is its bottom-right corner, and MIDP
			// transforms 0, 5, 3 and 6 (none, 90, 180 and 270 degrees) turn that corner onto the
			// sun centre, with 1 px shifts between copies.
			if (orbitGroup != null)
			{
				ItemInfo info = systems[selectedIndex];
				Game.graphics.setColor(info.offsetX, info.offsetY, info.offsetZ);
				Game.graphics.fillRect(mapX, mapY, mapWidth, mapHeight);
				pos.set(0, 0, 0);
				pos = orbitModels[0].toWorldPoint(pos);
				camera.isOnScreen(pos);
				int sunX = pos.x;
				int sunY = pos.y;
				sunSprite.setTransform(0);
				sunSprite.setRefPixelPosition(sunX, sunY);
				sunSprite.paint(Game.graphics);
				sunSprite.setTransform(5);
				sunSprite.setRefPixelPosition(sunX - 1, sunY);
				sunSprite.paint(Game.graphics);
				sunSprite.setTransform(3);
				sunSprite.setRefPixelPosition(sunX - 1, sunY - 1);
				sunSprite.paint(Game.graphics);
				sunSprite.setTransform(6);
				sunSprite.setRefPixelPosition(sunX, sunY - 1);
				sunSprite.paint(Game.graphics);
			}
			else
			{
				// The fog is tiled 2x2 at the scroll offset; link lines and sun glows then skip
				// hidden systems, and skip the focus target until focusTimer reaches 4000.
				Game.graphics.drawImage(fogImage, (int)((float)mapX + offsetX), (int)((float)mapY + offsetY), 0);
				Game.graphics.drawImage(fogImage, (int)((float)mapX + offsetX) + (worldWidth >> 1), (int)((float)mapY + offsetY), 0);
				Game.graphics.drawImage(fogImage, (int)((float)mapX + offsetX), (int)((float)mapY + offsetY) + (worldHeight >> 1), 0);
				Game.graphics.drawImage(fogImage, (int)((float)mapX + offsetX) + (worldWidth >> 1), (int)((float)mapY + offsetY) + (worldHeight >> 1), 0);

				for (int i = 0; i < systemModels.length; ++i)
				{
					if (systemModels[i].isVisible() && (!focusMode || targetIndex != i || focusTimer >= 4000))
					{
						int[] alternates;

						if ((alternates = systems[i].getAlternates()) != null)
						{
							pos.set(0, 0, 0);
							camera.isOnScreen(systemModels[i].toWorldPoint(pos));
							Game.graphics.setColor(MenuPainter.colorHighlight);

							for (int j = 0; j < alternates.length; ++j)
							{
								if (systemModels[alternates[j]].isVisible() && (!focusMode || targetIndex != alternates[j] || focusTimer >= 4000))
								{
									tmpPos.set(0, 0, 0);
									camera.isOnScreen(systemModels[alternates[j]].toWorldPoint(tmpPos));
									Game.graphics.drawLine(pos.x, pos.y, tmpPos.x, tmpPos.y);
								}
							}
						}

						pos.set(0, 0, 0);
						Game.scene.getCamera().isOnScreen(systemModels[i].toWorldPoint(pos));

						if (pos.z < 0)
						{
							Game.graphics.drawImage(sunGlowImage, pos.x, pos.y, 3);
						}
					}
				}
			}

			// If painting throws, the renderer is still reinitialised and the frame goes on to the
			// HUD.
			try
			{
				Game.renderer.paint(Game.graphics);

				if (orbitGroup != null)
				{
					Game.scene.add(orbitGroup);
				}
				else
				{
					animTime += lastDelta;

					// Each system's scale pulses around 1024 by MathUtil.sin shifted right 5, with
					// a phase offset of 256 time units per index so systems pulse out of step. The
					// focused system multiplies that by focusTimer/4000, for example half size at
					// 2000.
					for (int i = 0; i < systemModels.length; ++i)
					{
						int scale;

						// the focused system grows in while the focus timer runs
						if (i == selectedIndex && focusMode && focusTimer < 4000)
						{
							scale = (int)((float)focusTimer / 4000.0F * (1024 + (MathUtil.sin(animTime + (i << 8)) >> 5)));
						}
						else
						{
							scale = 1024 + (MathUtil.sin(animTime + (i << 8)) >> 5);
						}

						systemModels[i].setLocalOrigin(scale, scale, scale);
					}

					Game.scene.add(galaxyGroup);
				}

				Game.scene.updateAll(System.currentTimeMillis());
				Game.renderer.init();
			}
			catch (Exception e)
			{
				Game.renderer.init();
				e.printStackTrace();
			}

			this.drawHud();
		}
	}

	/**
	 * Builds the planet view of system selectedIndex: two hidden central models and one model and
	 * ring per planet, all in a new orbitGroup placed at the camera's world point. A non-null
	 * orbitGroup is what switches onDrag and drawHud to planet-view drawing.
	 */
	private void buildOrbits()
	{
		int count = systems[selectedIndex].getMembers().length;
		planets = new ItemDef[count];
		new GameDataLoader();
		planets = GameDataLoader.loadStationsFor(systems[selectedIndex]);
		orbitAngles = new int[count];
		orbitRadii = new int[count];
		// Seeding with the system id makes the layout repeat on every visit.
		Game.random.setSeed((long)(systems[selectedIndex].getId() * 1000));
		orbitModels = new GameObject[count + 2];
		orbitGroup = new ContainerNode();

		for (int i = 0; i < usedSlots.length; ++i)
		{
			usedSlots[i] = false;
		}

		for (int i = 0; i < orbitModels.length; ++i)
		{
			if (i > 1)
			{
				orbitModels[i] = AssetLoader.getGeometry(6778);
			}
			else
			{
				int tier = systems[selectedIndex].getTier();
				orbitModels[i] = AssetLoader.getGeometry(6781);
				orbitModels[i].onKey(tier, tier);
			}

			orbitModels[i].onMessage((byte)1);
			orbitModels[i].onActivate();

			if (i > 1)
			{
				Formation rotation = new Formation();
				int angle = 0;
				int placed = 0;

				// pick a free angle slot for the orbit
				while (placed == 0)
				{
					// Angle slot n gives 4096 / 10 * n = 409 * n after integer division, for
					// example 1227 for slot 3. Redrawing until a free slot appears needs a system
					// to have at most ten planets for the loop to end.
					int candidate = Game.random.nextInt(usedSlots.length);

					if (!usedSlots[candidate])
					{
						usedSlots[candidate] = true;
						angle = 4096 / usedSlots.length * candidate;
						placed = 1;
					}
				}

				orbitAngles[i - 2] = angle;
				rotation.rotate(0, angle, 0);
				// The first radius is 512 + 128 + 0..375, that is 640..1015, and each next one
				// lies 128..503 beyond the previous, so the rings never cross.
				int previousRadius = i == 2 ? 512 : orbitRadii[i - 3];
				orbitRadii[i - 2] = previousRadius + 128 + Game.random.nextInt(376);
				Vec3 orbitPos = rotation.transform(new Vec3(0, 0, orbitRadii[i - 2]), new Vec3());
				orbitModels[i].setPosition(orbitPos);
				// The planet's texture index both picks the scale from orbitSizes and keys the
				// model.
				int slot = planets[i - 2].getTextureIndex();
				int size = orbitSizes[slot];
				orbitModels[i].setLocalOrigin(size, size, size);
				new Vec3(orbitModels[i].getPosition()).normalize();
				orbitModels[i].onKey(slot, slot);
			}
			else
			{
				// Central model 0 sits at the origin and model 1 at Z 32; both are hidden below,
				// and model 0 serves as the sun position and the zoom-out target.
				orbitModels[i].setPosition(0, 0, i << 5);
				orbitModels[i].setRotation(0, 2048, 256);
				orbitModels[i].setLocalOrigin(256, 256, 256);
			}

			orbitModels[i].setKind(2);
			orbitGroup.addChild(orbitModels[i]);
		}

		orbitModels[1].setVisible(false);
		orbitModels[0].setVisible(false);
		ringModels = new GameObject[count];

		for (int i = 0; i < ringModels.length; ++i)
		{
			ringModels[i] = AssetLoader.getGeometry(6779);
			ringModels[i].setKind(2);
			ringModels[i].setRotation(-1024, 0, 0);
			orbitGroup.addChild(ringModels[i]);
			int radius = orbitRadii[i];
			// The ring's scale is twice its orbit radius, for example 1280 for a radius of 640.
			ringModels[i].setLocalOrigin(radius << 1, radius << 1, radius << 1);
		}

		pos.set(0, 0, 0);
		orbitGroup.translate(camera.toWorldPoint(pos));
		orbitGroup.setRotation(-256, 0, 256);
		smoothX = new Interpolator(0, 0);
		smoothY = new Interpolator(0, 0);
		smoothZ = new Interpolator(0, 0);
		orbitGroup.update(true);
		Image sunImage = AssetLoader.loadImage((new StringBuffer("/Resource/textures/space/suns/sun_")).append(systems[selectedIndex].getTier()).append(".HCt").toString(), true);
		sunSprite = new Sprite(sunImage);
		sunSprite.defineReferencePixel(sunSprite.getWidth(), sunSprite.getHeight());

		if (markerModel != null)
		{
			// Only in the current system does the marker move from the galaxy group into the orbit
			// group, at the home station's planet.
			if (selectedIndex == GameState.getCurrentSystem().getId())
			{
				if (galaxyGroup != null)
				{
					galaxyGroup.removeChild(markerModel);
				}

				markerModel.setLocalOrigin(256, 256, 256);
				markerModel.translate(orbitModels[systems[selectedIndex].indexOf(GameState.homeStation.getId()) + 2].getPosition());
				orbitGroup.addChild(markerModel);
			}
		}

		if (shipModel == null)
		{
			shipModel = AssetLoader.getGeometry(13999);
		}

		if (systems[selectedIndex].getId() == GameState.getCurrentSystem().getId())
		{
			// The ship copies the transform of the current station's planet model.
			shipModel.setTransform(orbitModels[systems[selectedIndex].indexOf(GameState.getStation().getId()) + 2].getLocalTransform());
			shipModel.setRotation(512, 0, -1024);
			orbitGroup.addChild(shipModel);
		}

		Game.random.setSeed(System.currentTimeMillis());
	}

	/**
	 * Applies a scroll step. The map scrolls while the cursor is at centre; once the offset hits 0
	 * or its far limit, the step moves the cursor instead, within 5 px of the map edge and never
	 * back past centre. For example, at the left edge with the cursor left of centre, moving right
	 * first returns the cursor to centre. It does nothing while a box is open.
	 */
	private void clampScroll(float dx, float dy)
	{
		if (!dialogOpen)
		{
			if (centerX >= (Game.screenWidth >> 1) && dx > 0.0F || centerX <= (Game.screenWidth >> 1) && dx < 0.0F)
			{
				offsetX -= dx;
			}

			if (centerY >= (mapY + (mapHeight >> 1)) && dy > 0.0F || centerY <= (mapY + (mapHeight >> 1)) && dy < 0.0F)
			{
				offsetY -= dy;
			}

			if (offsetX >= 0.0F)
			{
				offsetX = 0.0F;
				centerX += dx;

				if (centerX > (Game.screenWidth >> 1))
				{
					centerX = (float)(Game.screenWidth >> 1);
				}

				if (centerX <= mapX + 5)
				{
					centerX = (float)(mapX + 5);
				}
			}

			if (offsetY >= 0.0F)
			{
				offsetY = 0.0F;
				centerY += dy;

				if (centerY > (mapY + (mapHeight >> 1)))
				{
					centerY = (float)(mapY + (mapHeight >> 1));
				}

				if (centerY <= mapY + 5)
				{
					centerY = (float)(mapY + 5);
				}
			}

			// For example, a 200 px fog image gives worldWidth 400, and with mapWidth 236 offsetX
			// stops at -164.
			if (offsetX <= -worldWidth + mapWidth)
			{
				offsetX = (float)(-worldWidth + mapWidth);
				centerX += dx;

				if (centerX < (Game.screenWidth >> 1))
				{
					centerX = (float)(Game.screenWidth >> 1);
				}

				if (centerX >= mapX + mapWidth - 5)
				{
					centerX = (float)(mapX + mapWidth - 5);
				}
			}

			if (offsetY <= -worldHeight + mapHeight)
			{
				offsetY = (float)(-worldHeight + mapHeight);
				centerY += dy;

				if (centerY < (mapY + (mapHeight >> 1)))
				{
					centerY = (float)(mapY + (mapHeight >> 1));
				}

				if (centerY >= mapY + mapHeight - 5)
				{
					centerY = (float)(mapY + mapHeight - 5);
				}
			}

			camera.setPosition((int)offsetX * 20, (int)offsetY * 20, 0);
		}
	}

	public final boolean isInPlanetView()
	{
		return state == 3;
	}

	/**
	 * onKey and drawHud read these flags. restricted lets any system be entered and turns off link
	 * dots and blinking.
	 */
	public final void setSelectMode(boolean selectMode, boolean restricted)
	{
		this.selectMode = selectMode;
		this.restricted = restricted;
	}

	/**
	 * Paints the 2D overlay after the 3D scene. In the galaxy view it also recomputes
	 * selectedIndex from the cursor, which onKey then reads.
	 */
	private void drawHud()
	{
		switch (state)
		{
			case 0:
			{
				Game.graphics.setColor(MenuPainter.colorHighlight);
				tmpPos.set(0, 0, 0);
				camera.isOnScreen(systemModels[GameState.getCurrentSystem().getId()].toWorldPoint(tmpPos));
				// When nothing was under the cursor last frame, every discovered system is
				// labelled; otherwise only the selected one is, after the loop.
				int previousSelection = selectedIndex;
				selectedIndex = -1;
				int[] alternates = GameState.getCurrentSystem().getAlternates();

				for (int i = 0; i < systems.length; ++i)
				{
					if (GameState.getDiscovered()[i])
					{
						pos.set(0, 0, 0);
						camera.isOnScreen(systemModels[i].toWorldPoint(pos));

						if (pos.z < 0)
						{
							// If several systems are within 10 px, the last one in index order
							// wins.
							if (centerX > pos.x - 10 && centerX < pos.x + 10 && centerY > pos.y - 10 && centerY < pos.y + 10)
							{
								selectedIndex = i;
							}

							if (alternates != null && !restricted)
							{
								boolean linked = false;

								for (int j = 0; j < alternates.length; ++j)
								{
									if (alternates[j] == i)
									{
										linked = true;
										break;
									}
								}

								if (linked)
								{
									// Eight dots are placed from 0.2 to 0.9 of the way from the
									// current system toward a linked one, and the dot equal to
									// blinkPhase gets the bright colour.
									float stepX = (pos.x - tmpPos.x) / 10.0F;
									float stepY = (pos.y - tmpPos.y) / 10.0F;
									float dotX = stepX * 2.0F;
									float dotY = stepY * 2.0F;

									for (int dot = 0; dot < 8; ++dot)
									{
										Game.graphics.setColor(dot == blinkPhase ? -4138775 : -12950906);
										Game.graphics.fillArc((int)(tmpPos.x + dotX) - 2, (int)(tmpPos.y + dotY) - 2, 4, 4, 0, 360);
										dotX += stepX;
										dotY += stepY;
									}
								}
							}
						}

						if (previousSelection < 0)
						{
							drawSystemLabel(i, false);
						}
					}
				}

				if (routePath != null)
				{
					for (int i = 0; i < routePath.length - 1; ++i)
					{
						tmpPos.set(0, 0, 0);
						camera.isOnScreen(systemModels[routePath[i]].toWorldPoint(tmpPos));
						pos.set(0, 0, 0);
						camera.isOnScreen(systemModels[routePath[i + 1]].toWorldPoint(pos));
						float stepX = (pos.x - tmpPos.x) / 10.0F;
						float stepY = (pos.y - tmpPos.y) / 10.0F;
						float dotX = stepX * 2.0F;
						float dotY = stepY * 2.0F;

						for (int dot = 0; dot < 8; ++dot)
						{
							// Dots are numbered leg * 8 + dot, so one bright dot travels along the
							// whole route as blinkPhase grows.
							Game.graphics.setColor((i << 3) + dot == blinkPhase ? -1 : -4740812);
							Game.graphics.fillArc((int)(tmpPos.x + dotX) - 2, (int)(tmpPos.y + dotY) - 2, 4, 4, 0, 360);
							dotX += stepX;
							dotY += stepY;
						}
					}
				}

				if (selectedIndex >= 0 && (!focusMode || focusTimer >= 4000))
				{
					drawSystemLabel(selectedIndex, false);
				}

				if (!restricted)
				{
					// blinkPhase advances once more than 400 time units have passed, and wraps
					// after 20, or after route length × 8 (24 for a three-system route).
					blinkTimer += lastDelta;

					if (blinkTimer > 400)
					{
						blinkTimer = 0;
						++blinkPhase;

						if (blinkPhase > (routePath == null ? 20 : routePath.length << 3))
						{
							blinkPhase = 0;
						}
					}
				}

				break;
			}

			case 3:
			{
				fleetValue = GameState.getShip().getCargoWeight();
				boolean overloaded;

				// When cargo weight exceeds capacity, the text shows only on pulse phases.
				if ((overloaded = fleetValue > GameState.getShip().getCargoCapacity()) && MenuPainter.isPulsePhase() || !overloaded)
				{
					AssetLoader.drawTextAnchored((new StringBuilder()).append(fleetValue).append("/").append(GameState.getShip().getCargoCapacity()).append("t").toString(), 515, 3, overloaded ? 4 : 6, 17);
				}

				for (int i = 0; i < planets.length; ++i)
				{
					if (i != planetIndex)
					{
						drawSystemLabel(i, true);
					}
				}

				// The highlighted planet is drawn last so its label paints over the others.
				drawSystemLabel(planetIndex, true);
				break;
			}

			default:
				MenuPainter.drawSoftkeys("", "");
		}

		if (orbitGroup == null && !focusMode)
		{
			int radius;

			// The radius is hoverRadius × 1.5, for example 3 for 2. The diamond is drawn only when
			// the radius is positive, while the four arrow sprites are always drawn, pushed out by
			// the radius.
			if ((radius = (int)(hoverRadius * 1.5F)) > 0)
			{
				Game.graphics.setColor(-8086094);
				Game.graphics.drawLine((int)centerX, (int)centerY + radius, (int)centerX - radius, (int)centerY);
				Game.graphics.drawLine((int)centerX - radius, (int)centerY, (int)centerX, (int)centerY - radius);
				Game.graphics.drawLine((int)centerX, (int)centerY - radius, (int)centerX + radius, (int)centerY);
				Game.graphics.drawLine((int)centerX + radius, (int)centerY, (int)centerX, (int)centerY + radius);
			}

			directionSprite.setTransform(0);
			directionSprite.setRefPixelPosition((int)centerX, (int)centerY + radius);
			directionSprite.paint(Game.graphics);
			directionSprite.setTransform(3);
			directionSprite.setRefPixelPosition((int)centerX, (int)centerY - radius);
			directionSprite.paint(Game.graphics);
			directionSprite.setTransform(5);
			directionSprite.setRefPixelPosition((int)centerX - radius, (int)centerY);
			directionSprite.paint(Game.graphics);
			directionSprite.setTransform(6);
			directionSprite.setRefPixelPosition((int)centerX + radius, (int)centerY);
			directionSprite.paint(Game.graphics);
		}

		if (state == 3)
		{
			MenuPainter.drawMessageScreen((new StringBuffer()).append(Game.texts.get(72)).append(": ").append(systems[selectedIndex].getName()).append(" ").append(Game.texts.get(41)).toString(), false);
			MenuPainter.drawSoftkeys(Game.texts.get(223), Game.texts.get(65));
			String hint = "";

			// Hint 222 appears only when not locked, when the shown system is the current one and
			// when the highlighted planet isn't the current station.
			if (!locked && GameState.getCurrentSystem().matchesId(systems[selectedIndex].getId()) && planets[planetIndex].getId() != GameState.getStation().getId())
			{
				hint = Game.texts.get(222);
			}

			AssetLoader.drawTextAnchored(hint, Game.screenWidth >> 1, Game.screenHeight - 4, 1, 40);
		}
		else
		{
			MenuPainter.drawMessageScreen(Game.texts.get(72), false);

			if (focusMode)
			{
				MenuPainter.drawSoftkeys("", Game.texts.get(65));
			}
			else
			{
				MenuPainter.drawSoftkeys(Game.texts.get(223), Game.texts.get(65));
				AssetLoader.drawTextAnchored(locked ? "" : Game.texts.get(221), Game.screenWidth >> 1, Game.screenHeight - 4, 1, 40);
			}
		}

		if (showLegend && (state == 0 || state == 3))
		{
			// Legend rows are drawn from the bottom up, 15 px apart.
			MenuPainter.drawPanel(Game.texts.get(223), 1, Game.screenHeight - 16 - 90 - 4, legendWidth, 94);
			int y = Game.screenHeight - 3 - 16 - 13;
			Game.graphics.drawImage(blueprintImage, 10, y, 20);
			AssetLoader.drawTextAnchored(Game.texts.get(132), 25, y, 1, 17);
			y -= 15;
			Game.graphics.drawImage(visitedImage, 10, y, 20);
			AssetLoader.drawTextAnchored(Game.texts.get(224), 25, y, 1, 17);
			y -= 15;
			Game.graphics.drawImage(jumpGateImage, 10, y, 20);
			AssetLoader.drawTextAnchored(Game.texts.get(271), 25, y, 1, 17);
			y -= 15;
			Game.graphics.drawImage(sideMissionImage, 10, y, 20);
			AssetLoader.drawTextAnchored(Game.texts.get(279), 25, y, 1, 17);
			y -= 15;
			Game.graphics.drawImage(mainMissionImage, 10, y, 20);
			AssetLoader.drawTextAnchored(Game.texts.get(278), 25, y, 1, 17);
		}

		// The box is painted last, over everything else.
		if (dialogOpen)
		{
			dialog.paint();
		}
	}

	/**
	 * Draws one label, either for a planet (an index into planets) or for a system (an index into
	 * systems). The icons collected in iconSlots follow it left to right, each advancing by its
	 * width plus 2.
	 */
	private void drawSystemLabel(int index, boolean planetView)
	{
		for (int i = 0; i < iconSlots.length; ++i)
		{
			iconSlots[i] = null;
		}

		if (planetView && planets[index].isUnlocked() || !planetView && systems[index].allUnlocked())
		{
			iconSlots[0] = visitedImage;
		}

		GameMessage primary = GameState.getMainMission();
		GameMessage secondary = GameState.getSideMission();

		// The icon also goes to the home station's planet or system after stage 32 when the
		// mission level is -1.
		if (primary != null && !primary.isEmpty() && (planetView && planets[index].getId() == primary.getLevel() || !planetView && systems[index].indexOf(primary.getLevel()) >= 0 || (GameState.getStage() > 32 && (planetView && planets[index].getId() == GameState.homeStation.getId() && primary.getLevel() == -1 || !planetView && systems[index].indexOf(GameState.homeStation.getId()) >= 0 && primary.getLevel() == -1))))
		{
			iconSlots[1] = mainMissionImage;
		}

		if (secondary != null && !secondary.isEmpty() && (planetView && planets[index].getId() == secondary.getLevel() || !planetView && systems[index].indexOf(secondary.getLevel()) >= 0))
		{
			iconSlots[2] = sideMissionImage;
		}

		// The jump gate icon goes to the planet whose id equals the system's getKind value.
		if (planetView && systems[selectedIndex].getKind() == planets[index].getId())
		{
			iconSlots[3] = jumpGateImage;
		}

		ItemData[] items;

		if ((items = GameState.itemData) != null)
		{
			for (int i = 0; i < items.length; ++i)
			{
				if (items[i] != null && (planetView && items[i].level == planets[index].getId() || !planetView && systems[index].indexOf(items[i].level) >= 0))
				{
					iconSlots[4] = blueprintImage;
					break;
				}
			}
		}

		if (planetView)
		{
			pos.set(0, 0, 0);
			camera.isOnScreen(orbitModels[index + 2].toWorldPoint(pos));
		}
		else
		{
			pos.set(0, 0, 0);
			camera.isOnScreen(systemModels[index].toWorldPoint(pos));
		}

		int labelY;
		int iconX;

		if (planetView)
		{
			labelY = pos.y - 4;
			iconX = pos.x + 10 + AssetLoader.measureTextAt(planets[index].getName(), 0) + 7;
			AssetLoader.drawTextAnchored(planets[index].getName(), pos.x + 10, labelY, planetIndex == index ? 2 : planets[index].isUnlocked() ? 0 : 1, 17);

			if (index == planetIndex)
			{
				AssetLoader.drawString((new StringBuilder()).append(Game.texts.get(37)).append(": ").append(planets[index].getRank()).toString(), pos.x + 10, labelY + AssetLoader.getLineHeight(), planets[index].isUnlocked() ? 0 : 1);
			}
		}
		else
		{
			labelY = pos.y - AssetLoader.getLineHeight() - 4;
			int textOffset = 10;

			// The selected system shows the logo frame given by getCost, and its name moves right
			// to offset 27.
			if (selectedIndex == index)
			{
				logoSprite.setFrame(systems[index].getCost());
				logoSprite.setPosition(pos.x + 10, labelY - 4);
				logoSprite.paint(Game.graphics);
				textOffset = 27;
			}

			iconX = pos.x + textOffset + AssetLoader.measureTextAt(systems[index].getName(), 0) + 7;
			boolean showName = true;

			if (locked && !planetView && escortSystem == systems[index].getId())
			{
				showName = MenuPainter.isPulsePhase();
			}

			if (showName)
			{
				if (!Game.fullVersion && index != 3 && index != 8 && index != 19 && index != 9 && index != 14)
				{
					Game.graphics.drawImage(MenuPainter.getLockIcon(), pos.x + textOffset - (index == selectedIndex ? 25 : 10), labelY - 1, 20);
				}

				AssetLoader.drawTextAnchored(systems[index].getName(), pos.x + textOffset, labelY - 2, selectedIndex != index && index != GameState.getCurrentSystem().getId() ? 1 : 2, 17);
			}

			if (index == selectedIndex)
			{
				// Two label/value pairs follow, with value text ids offset by the system's cost
				// and category.
				AssetLoader.drawString((new StringBuilder()).append(Game.texts.get(219)).append(": ").toString(), pos.x + 10, labelY + 2 * AssetLoader.getLineHeight(), 0);
				AssetLoader.drawString(Game.texts.get(229 + systems[selectedIndex].getCost()), pos.x + 10, labelY + 3 * AssetLoader.getLineHeight(), 1);
				AssetLoader.drawString((new StringBuilder()).append(Game.texts.get(220)).append(": ").toString(), pos.x + 10, labelY + 4 * AssetLoader.getLineHeight(), 0);
				AssetLoader.drawString(Game.texts.get(225 + systems[selectedIndex].getCategory()), pos.x + 10, labelY + 5 * AssetLoader.getLineHeight(), 1);
			}
		}

		for (int i = 0; i < iconSlots.length; ++i)
		{
			if (iconSlots[i] != null)
			{
				Game.graphics.drawImage(iconSlots[i], iconX, labelY - 1, 20);
				iconX += iconSlots[i].getWidth() + 2;
			}
		}
	}

	/**
	 * Opens box 243 as a jump prompt. The next select key in the galaxy view, with a system under
	 * the cursor, no lock and no focus mode, resolves it by setting Level.config to
	 * GameState.focusPlanet and setting arrived.
	 */
	public final void promptJump()
	{
		pendingWarp = true;

		if (dialog == null)
		{
			dialog = new MenuBox();
		}

		dialog.show(Game.texts.get(243), true);
		dialogOpen = true;
	}
}
