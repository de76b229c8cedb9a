/*
 * Builds and runs one play area: the asteroid field, the mission targets, the backdrop objects and
 * the player's ship, then advances, draws and tears them down. loadLevel works in two steps. The
 * first call (loadPhase 0) makes the overlays, the backdrop, the world bounds and, for level type
 * 3, the player and one emitter per equipped item. The second call (loadPhase 1) builds the
 * asteroids and the targets through spawnWave, spawnFormation or a scripted stage, then links them
 * and sets the counters. After loading, each frame runs update, then render or renderPaused, then
 * postRender, while callbacks such as onAllyLost and onEnemyKilled lower the counters. Game.random
 * is seeded from station ids wherever placement must repeat per station, then reseeded from the
 * clock.
 */
package ValviFen;

public final class Level {

	// x, y, z triples of the marker slots used by spawnFormation
	private final int[] spawnPoints;

	/**
	 * Middle of the outer asteroid zone. It is rolled in phase 1 from a station-seeded random, is
	 * the point every asteroid heads for, and is one of the two route choices of mission type 4.
	 */
	private Vec3 center;
	/**
	 * Same point as center, wrapped as a PointObject for getZone.
	 */
	private PointObject zone;

	/**
	 * Made fresh in each phase 0. render and renderPaused bracket their drawing with begin/end,
	 * and postRender presents it. release leaves it alone.
	 */
	private SpaceScene renderer;

	/**
	 * Either the stage table from buildPickups or a one-entry dialogue list from showDialogue;
	 * whichever ran last wins.
	 */
	private TriggerCondition[] pickups;
	/**
	 * Asteroid field of enemyCount entries. The first half surrounds (0,0,20000) and the rest
	 * surround center, so code that indexes from enemies.length/2 upward reaches only the outer
	 * zone.
	 */
	private SpaceObject[] enemies;

	/**
	 * Loaded once, only while null, so it survives reloads. Both render paths add it to the scene
	 * before anything else.
	 */
	private GameObject background;

	/**
	 * Set by enable(). When true, loadLevel keeps the player's yaw spread and puts the player at a
	 * system body or at the second spawn effect instead of a fixed point.
	 */
	public static boolean enabled = false;
	/**
	 * Forces the two-player flag handed to the Coin, unless the stage is above 42.
	 */
	public static boolean forced = false;
	public static boolean optionFlag = false;

	/**
	 * Filled from the current system's offsets, or 10, 136, 10 when there is no system.
	 */
	public static float worldWidth;
	public static float worldHeight;
	public static float worldDepth;
	
	/**
	 * World size divided by 3 and truncated; the default height of 136 gives 45 cells.
	 */
	public static int cellsX;
	public static int cellsY;
	public static int cellsZ;
	
	/**
	 * Level type. Type 3 is the flown level with a player. Types 4 and 23 are the fixed scenery of
	 * spawnFormation, after which phase 1 switches the value to 3.
	 */
	private int level;
	private boolean loaded;

	public static int bgRed;
	public static int bgGreen;
	public static int bgBlue;
	
	/**
	 * Shared WaterPlanes handed to emitters. Styles 4 to 7 use secondaryOverlay and every other
	 * style uses overlay.
	 */
	private WaterPlane overlay, secondaryOverlay;
	/**
	 * sprites holds one node per equipped emitter and is only ever grown. hitMarkers holds one
	 * effect node per counted target, plus one per secondary.
	 */
	private GameObject[] sprites, hitMarkers;

	private PlayerController player;
	
	/**
	 * Mission units. In free roam, spawnWave lays them out as primary, escort, reserve, guard,
	 * then carry-over blocks, and update finds each block by those counts.
	 */
	private SpaceObject[] targets;
	/**
	 * Four slots: 0 the carrier, 1 and 2 spawn effects, 3 the coin. Slots 1 and 3 can stay null,
	 * and levels 4 and 23 leave the whole array unset.
	 */
	private SpaceObject[] backdrop;
	/**
	 * Yaw handed to the player root. After the backdrop is built it is raised by 2048, or set to 0
	 * when Level.enabled is false.
	 */
	private int spread;
	
	/**
	 * A ProximityBox of 50000 around center, tested by insideBoundary.
	 */
	private Box boundary;
	/**
	 * Routes of the scripted and message missions. release hands each back through release()
	 * before clearing it.
	 */
	private CheckpointTrack route, altRoute, patrolRoute;

	/**
	 * Fifteen asteroids, so enemies.length/2 is 7: indexes 0 to 6 fill the central zone and 7 to
	 * 14 the outer one.
	 */
	private int enemyCount = 15;

	/**
	 * targetsLeft starts at targets.length and drops in onAllyLost and targetEscaped. pendingCount
	 * and enemiesLeft start at the asteroid count and drop in enemyRemoved and onEnemyKilled.
	 */
	private int targetsLeft, pendingCount, killCount;
	private int enemiesLeft;

	/**
	 * One-shot flags for the two dialogue prompts of reportDefeat and reportHit, both cleared on
	 * each load.
	 */
	private boolean secondaryDone, primaryDone;
		
	public int phase;	
	public int hits, misses;
	/**
	 * Mission conditions polled by checkSpawner and checkEscortSpawner. When one is null its check
	 * returns false.
	 */
	public Condition spawner, escortSpawner;
	
	/**
	 * Millisecond totals built up from elapsed in update, each emptied when its interval passes.
	 */
	private int bonusTimer, spawnTimer;
	private int respawnTimer;

	/**
	 * Counts the loadLevel calls. Phase 0 runs at 0 and phase 1 at 1. release puts it back to 0.
	 */
	private int loadPhase;
	/**
	 * Set to 121000 only by mission type 7, otherwise kept from earlier loads. Read through
	 * getSpawnRadius.
	 */
	private int spawnRadius;
	private boolean paused;
	
	/**
	 * Current fade color. flash raises it and update scales it back toward the background color.
	 */
	private float fadeR, fadeG, fadeB;
	
	/**
	 * fadeTimer counts down from fadeDuration; their ratio is the fade factor used in update.
	 */
	private int fadeTimer, fadeDuration;
	private boolean fading = false;
	private int fadeMode;
	
	/**
	 * Block sizes of the free-roam target layout. update uses them to decide which dying units
	 * come back and where.
	 */
	private int primaryCount, escortCount, reserveCount, guardCount;
	/**
	 * Counts the guard rebuild passes in update, capped at 2. It is reset on each load.
	 */
	private int rebuildCount;

	public static ItemDef config;

	/**
	 * Health given to the stage-41 escort.
	 */
	public static int unitHealth;

	/**
	 * ready starts the finale departure once the intro is over; the other two are raised on a
	 * return to the home station.
	 */
	public static boolean ready, needsReload, needsRespawn;

	// the leader of a type-3/5 convoy
	private SpaceObject convoy;

	/**
	 * Scratch vector reused for the spawn-effect offsets, the coin position and the player's
	 * target position. Its contents carry over between those uses.
	 */
	private Vec3 focusPoint = new Vec3();
	private CheckpointTrack wanderRoute;

	/**
	 * Defaults to level type 3, the flown level with a player.
	 */
	public Level()
	{ this(3); }

	public Level(int world)
	{
		// Five x, y, z marker slots, read three at a time by slot index in spawnFormation.
		spawnPoints = new int[]{
			630,0,175,
			1570,0,340,
			1024,0,600,
			1260,0,650,
			880,0,950
		};
		// loaded starts false, so the first two loadLevel calls run the phases one at a time.
		level = world;
		loadPhase = 0;
		loaded = false;
	}
	
	public static void enable()
	{ enabled = true; }
	
	/**
	 * Returns false after the first call and true after the second. While loaded is true, each
	 * further call runs both phases again in one go. Callers must call it until it returns true
	 * before they render.
	 */
	public final boolean loadLevel()
	{
		if(loadPhase == 0 || loaded) {
			// Routes and spawners from an earlier mission are dropped, so the scripted stages and
			// spawnWave start from nothing.
			route = null;
			patrolRoute = null;
			altRoute = null;
			escortSpawner = null;
			spawner = null;

			overlay = new WaterPlane(AssetLoader.getEffect(1));
			secondaryOverlay = new WaterPlane(AssetLoader.getEffect(1));
			if(background == null)
				background = AssetLoader.getGeometry(9991);
			
			// levels 23 and 4 get no carrier, spawn effects or coin
			if(level != 23 && level != 4)
			{
				// twoPlayers is passed only to the Coin below.
				boolean twoPlayers = (forced ||
						GameState.hasFlag() ||
						GameState.isGpsMode());
								
				if(GameState.getStage() > 42) twoPlayers = false;
				
				// Four backdrop slots; the comment on the field gives their layout.
				backdrop = new SpaceObject[4];

				if(GameState.isSafeZone()) {
					backdrop[0] = new Carrier(GameState.getStation());
				} else {
					backdrop[0] = new Carrier(GameState.getStation());
				}

				Vec3 axis = new Vec3(focusPoint);				
				Formation formation;
			
				spread = 0;
				// A per-station seed, so the spread offsets and the spawn-effect positions repeat
				// at each visit to the same station. Station id 5 gives seed 10; with no station
				// the seed is -1.
				Game.random.setSeed((GameState.getStation() != null ? GameState.getStation().getId()<<1 : -1));
				
				// Only slots 1 and 2 are built here; slot 0 is the carrier and slot 3 the coin.
				for(int i = 1; i < 3; i++)
				{
					// Slot 1 stays null when there is no current system or the system has no
					// alternates, so insideSpawnEffect then returns false.
					if(i == 1 && (GameState.getCurrentSystem() == null || GameState.getCurrentSystem().getAlternates() == null)) {
						backdrop[i] = null;
					} else {
						if(GameState.getStation() != null) {
							if(i == 0) {
								this.spread = GameState.getStation().getName().length() + GameState.getStation().getRank()*3;
								this.spread %= 16;
								this.spread <<= 8;
							} else {
								// Each spawn effect moves spread by a random 250 to 749 in either
								// direction.
								this.spread += (Game.random.nextInt(2) == 0 ? -250-Game.random.nextInt(500) : 250+Game.random.nextInt(500) );
							}
							
							// Slot 1 sits 90000 out and slot 2 sits 120000 out, plus three times
							// the spread. A spread of 400 puts slot 2 at z 121200 before the
							// rotation.
							focusPoint.z = (i == 1 ? 90000 : 120000);
							focusPoint.z += this.spread*3;
							
							formation = new Formation();
							// The distance vector is turned by the yaw spread and flattened to y
							// 0, so both effects lie in the horizontal plane.
							formation.setRotation(0, this.spread, 0);
							axis = formation.transform(focusPoint,axis);
							axis.y = 0;
						}
						
						// When there is no station, axis keeps its last value. The last argument
						// is true only for slot 1.
						backdrop[i] = new SpawnEffect(AssetLoader.getGeometry(15), axis.x,axis.y,axis.z, (i != 2));
					}
				}

				// Reseeding from the clock makes everything after this differ between visits.
				Game.random.setSeed(System.currentTimeMillis());
								
				// In GPS mode slot 2 is thrown 50000 to 99999 out on each axis with a random sign
				// and given a random rotation of -4096 to 4095 per axis.
				if(GameState.isGpsMode()) {
					int sx = (Game.random.nextInt(2) == 0 ? 1 : -1)*(50000+Game.random.nextInt(50000));
					int sy = (Game.random.nextInt(2) == 0 ? 1 : -1)*(50000+Game.random.nextInt(50000));
					int sz = (Game.random.nextInt(2) == 0 ? 1 : -1)*(50000+Game.random.nextInt(50000));
					
					backdrop[2].onPosition(sx,sy,sz);
					backdrop[2].model.setRotation(-4096+Game.random.nextInt(8192), -4096+Game.random.nextInt(8192), -4096+Game.random.nextInt(8192));
				}

				// Skirmish gets no coin, so slot 3 stays null. Otherwise x falls in -40000..39999,
				// y in -20000..19999 and z in 40000..79999.
				if(!GameState.isSkirmish()) {
					backdrop[3] = new Coin(AssetLoader.getGeometry(6805),-40000+Game.random.nextInt(80000),-20000+Game.random.nextInt(40000),40000+Game.random.nextInt(40000),twoPlayers);
					backdrop[3].attach(this);
				}
				
				spread += 2048;
				
				if(!Level.enabled) spread = 0;
			}
			
			// A new scene each phase 0; release does not dispose the old one.
			this.renderer = new SpaceScene();
			
			// world bounds come from the level info, with defaults when there is none
			ItemInfo nli;
			if((nli = GameState.getCurrentSystem()) == null) {
				worldWidth = 10;
				worldHeight = 136;
				worldDepth = 10;
			} else {
				worldWidth = nli.offsetX;
				worldHeight = nli.offsetY;
				worldDepth = nli.offsetZ;
			}
			
			// Integer truncation: a width of 100 gives 33 cells.
			cellsX = (int)(worldWidth/3.0f);
			cellsY = (int)(worldHeight/3.0f);
			cellsZ = (int)(worldDepth/3.0f);
			
			// player setup: ship, turrets and one emitter per equipped ability
			if(level == 3)
			{
			  // Any exception in the player setup is printed and phase 0 continues, so player can
			  // be null or only partly equipped afterwards.
			  try {
				ItemInstance nsi = GameState.getShip();				
				ItemStack[] nsb = GameState.getShip().getEquipment();
				
				// Slot counts per item kind 0 to 2. They size the emitter groups, then count down
				// as the slots are filled from the back.
				int[] unitCounts = new int[3];

				unitCounts[0] = nsi.getSlotCount(0);
				unitCounts[1] = nsi.getSlotCount(1);
				unitCounts[2] = nsi.getSlotCount(2);

				Ship playerNode;
				playerNode = new Ship(1200,GameState.getShip().getHull(),
						unitCounts[0],unitCounts[1],unitCounts[2]);
				
				playerNode.setShieldMax(
						GameState.getShip().getEnergyCapacity());
				
				player = new PlayerController(playerNode);
				player.setLoadout(GameState.getShip().getTypeId(), GameState.getShip().getColor());
				player.setState(this);
				player.root.setRotation(0, this.spread, 0);
				
				// Three zeros over 3 gives a TurretGroup of size 1.
				int[] turretSlots = new int[]{0,0,0};
				TurretGroup mainTurrets = new TurretGroup(turretSlots.length/3);
				
				player.setEffects(mainTurrets);
				
				Emitter emitter = null;
				// Kinds with no slots leave their group null; the loop at the end skips those.
				Emitter[][] group = new Emitter[3][];
				for(int i = 0; i < 3; i++) {
					if(unitCounts[i] <= 0) continue;
					group[i] = new Emitter[unitCounts[i]];
				}
				
				if(nsb != null)
				for(int i = 0; i < nsb.length; i++) {
					// Only item kinds 0, 1 and 2 get an emitter.
					if(nsb[i] == null || nsb[i].getKind() > 2) continue;

					// Kind 1 items fire at a rate equal to their quantity; the other kinds pass
					// -1.
					int rate = (nsb[i].getKind() == 1 ? nsb[i].getQuantity() : -1);
					int weaponType = nsb[i].getTypeId();
					// Stat lookups 10 to 13 give the emitter style, rounds, damage, projectile
					// size and speed. Lookup 14 sets the emitter level further down.
					int blend = nsb[i].lookup(10);
					int rounds = nsb[i].lookup(9);
					int dmg = nsb[i].lookup(11);
					int psize = nsb[i].lookup(12);
					int lspd = nsb[i].lookup(13);				
					
					Vec3 offset;
					emitter = null;
					GameObject object = null;
					
					// A local copy of the overlay, so that styles 4 to 7 can switch this emitter
					// to secondaryOverlay without touching the field.
					WaterPlane overlay = this.overlay;
					
					// the style decides the emitter offset and the projectile model
					switch(blend)
					{
					case 0:
					case 1:
					case 3:
						// Weapons with a model id of 0 or more get a model node. A negative id
						// falls through to a TrailEffect with one round per burst.
						if(AssetCatalog.weaponModelIds[weaponType] >= 0)
						{
							// Style 0 uses a muzzle offset of 800; styles 1 and 3 use 400.
							int ssize = (blend == 0 ? 800 : 400);
							offset = new Vec3(0,0,ssize);
							new Vec3();
							
							emitter = new Emitter(i, rounds, 15, rate, psize, dmg, lspd, offset);
							object = AssetLoader.getGeometry(AssetCatalog.weaponModelIds[weaponType]);
							
							if(blend == 3) {
								// Style 3 scales the model by weaponType: type 30 gives 300+70*2 =
								// 440 on each axis. Then it replaces the emitter with one at
								// offset 200 and with spread on.
								int sc = 300+70*(weaponType-28);
								object.setScale(sc,sc,sc);
								object.onKey(weaponType-28+10, weaponType-28+10);
								object.onMessage((byte)1);
								
								offset = new Vec3(0,0,200);
								new Vec3();
								emitter = new Emitter(i, rounds, 15, rate, psize, dmg, lspd, offset);
								emitter.setSpread();
							}

							object = new EffectNode(emitter, object);
						} else {
							offset = new Vec3(0,0,400);
							new Vec3();
							emitter = new Emitter(i, rounds, 1, rate, psize, dmg, lspd, offset);
							object = new TrailEffect(emitter, weaponType, this);
						}
						
						break;
					case 2:
						offset = new Vec3(0,0,200);
						new Vec3();
						emitter = new Emitter(i, rounds, 15, rate, psize, dmg, lspd, offset);
						object = AssetLoader.getGeometry(AssetCatalog.weaponModelIds[weaponType]);
						object = new EffectNode(emitter, object);
						break;
					case 4:
					case 5:
						offset = new Vec3();
						new Vec3();
						emitter = new Emitter(i, rounds, 1, rate, psize, dmg, lspd, offset);
						object = AssetLoader.getGeometry(AssetCatalog.weaponModelIds[weaponType]);
						object.setKind(2);
						// Styles 4 and 5 track their target; only style 5 passes true.
						object = new TrackingNode(emitter, object, blend == 5);
						overlay = this.secondaryOverlay;

						break;
					case 6:
					case 7:
						offset = new Vec3(0,-200,400);
						new Vec3();
						emitter = new Emitter(i, rounds, 1, rate, psize, dmg, lspd, offset);
						
						if(blend == 7)
						{
							object = AssetLoader.getGeometry(18);
							// Style 7 scales by weaponType-44 and style 6 by weaponType-41. Type
							// 45 under style 7, or type 42 under style 6, gives (1+1)*512 = 1024.
							int scale = ((weaponType-44)+1)*512;
							object.setScale(scale, scale, scale);
						}
						else
						{
							object = AssetLoader.getGeometry(16);
							int scale = ((weaponType-41)+1)*512;
							object.setScale(scale, scale, scale);
						}

						object.setKind(2);
						object = new TrackingNode(emitter, object, false);
						
						overlay = this.secondaryOverlay;
						break;
					case 8:
						offset = new Vec3(0,0,0);
						new Vec3();
						emitter = new Emitter(i, rounds, 15, rate, psize, dmg, lspd, offset);
						object = AssetLoader.getGeometry(AssetCatalog.weaponModelIds[weaponType]);
						object = new EffectNode(emitter, object);
						
						break;
					default:
						break;
					}

					// The emitter is attached to this level and bound to the overlay chosen for
					// its style.
					emitter.attach(this);
					emitter.setOverlay(overlay);
					
					// sprites grows by one entry per item, copying the old array each time, so the
					// nodes keep equipment order.
					if(sprites == null) sprites = new GameObject[]{ object };
					else {
						GameObject[] temp = new GameObject[sprites.length+1];
						System.arraycopy(sprites, 0, temp, 0, sprites.length);
						temp[temp.length-1] = object;
						sprites = temp;
					}
					
					// weaponId, kind and level are set after construction.
					emitter.weaponId = nsb[i].getTypeId();
					emitter.kind = nsb[i].lookup(10);
					emitter.setLevel(nsb[i].lookup(14));
					
					// emitters fill their slot group from the back
					switch(nsb[i].getKind())
					{
					case 0:
						// Only kind 0 emitters learn their slot index and the total slot count.
						emitter.setSlot(unitCounts[0]-1, nsi.getSlotCount(0));
						group[0][--unitCounts[0]] = emitter;
						break;
					case 1:
						group[1][--unitCounts[1]] = emitter;
						break;
					case 2:
						group[2][--unitCounts[2]] = emitter;
						break;
					default:
						break;
					}
				}
				
				// Each non-null group goes to the player under its kind index.
				for(int i = 0; i < group.length; i++) {
					if(group[i] != null)
						player.setSegments(group[i],i);					
				}
				
			  } catch(Exception e) {
				  e.printStackTrace();
			  }
				
				// With Level.enabled set, the player starts at a system body or at the second
				// spawn effect; otherwise at (10,10,10000).
				if(Level.enabled && player.root != null)
				{
				  ItemDef[] inventory;
				  // The body is used only when the second inventory area exists and the current
				  // system has no alternates.
				  if((inventory = GameState.getAreas()) != null && inventory[1] != null
						  && GameState.getCurrentSystem() != null && GameState.getCurrentSystem().getAlternates() == null) {
					int obii = 0;
					int[] shipTypes = GameState.getCurrentSystem().getMembers();							
					// Finds the area among the system's members. With no match, obii stays 0 and
					// the first body after index 0 is used.
					for(int i = 0; i < shipTypes.length; i++) {
						if(shipTypes[i] == inventory[1].getId()) {
							obii = i;
							break;
						}
					}
				
					Vec3 formationDirection;
					// Bodies are indexed from 1 for members. The body position is scaled to a
					// length of 1<<14 = 16384, the player is moved there, and the negated unit
					// vector makes the player face back toward the origin.
					formationDirection = new Vec3(renderer.getBodies()[obii+1].getPosition());
					formationDirection.setLength(1<<14);			
				
					player.moveTo(formationDirection);
					formationDirection.x = -formationDirection.x;
					formationDirection.y = -formationDirection.y;
					formationDirection.z = -formationDirection.z;
					formationDirection.normalize();
				
					player.root.getLocalTransform().setForward(formationDirection);
				  } else {
					  player.setPosition(backdrop[2].model.getX(), backdrop[2].model.getY(), backdrop[2].model.getZ());
				  }
				} else {
					player.setPosition(10, 10, 10000);
				}
			
				// Stage 1 overrides every placement above with z -110000.
				if(GameState.getStage() == 1) {
					player.setPosition(0, 0, -110000);
				}
			}
		}

		// Phase 1 builds the asteroid field and the targets, then links them and resets the
		// mission counters.
		if(loadPhase == 1 || loaded)
		{
			// Level type 4 gets no asteroid field.
			if(level != 4)
			{
				int waterID = 154;
				
				// The previous field is disposed before it is replaced, since release leaves
				// enemies in place.
				if(this.enemies != null)
				for(int i = 0; i < enemies.length; i++) {
					enemies[i].dispose();
				}
				
				this.enemies = new SpaceObject[enemyCount];
				
				// Flat (id, percent chance) pairs ranked for the station; the water roll below
				// walks them.
				int[] probTable = MapUtils.rankSpawns(GameState.getStation());
				int pti = 0;
				
				// Station-seeded, so the outer zone's center is the same at each visit: x and y in
				// -50000..49999, z in 10000..109999.
				Game.random.setSeed(GameState.getStation().getId());
				int cx = -50000+Game.random.nextInt(100000);
				int cy = -50000+Game.random.nextInt(100000);
				int cz = 10000+Game.random.nextInt(100000);

				Game.random.setSeed(System.currentTimeMillis());

				this.center = new Vec3(cx, cy, cz);				
				this.zone = new PointObject(cx, cy, cz, null);
				this.boundary = new ProximityBox(cx, cy, cz, 50000);
				
				for(int i = 0; i < enemies.length; i++)
				{
					// waterID and pti carry over from one asteroid to the next, so each roll picks
					// up the table where the last one stopped. The first value is 154.
					if(GameState.isGpsMode()) {
						waterID = 164;
					} else if(GameState.isSafeZone()) {
						waterID = 154;
					} else {
						// walk the (id, chance) pairs until an id below 164 is rolled
						int waterRank = 0;
						// A failed roll sends pti back to the first pair, and a taken id of 164 or
						// more moves on to the next pair. If the table holds no id below 164 with a
						// chance above 0, the id stays as it was after 1000 rolls. The table must have
						// an even length, because pti+1 is read.
						int rolls = 0;
						while(waterRank == 0 && rolls++ < 1000) {
							// With pairs (170,100) and (120,40), the first roll always takes 170.
							// That is not below 164, so pti moves to the second pair. A roll under
							// 40 then takes 120 and ends the loop, and a higher roll sends pti
							// back to 0.
							if(Game.random.nextInt(100) < probTable[pti+1]) {
								waterID = probTable[pti];
								if(waterID < 164) waterRank = 1;
								
								pti+=2;
								if(pti >= probTable.length)
									pti = 0;
							} else if(waterRank == 0)
								pti = 0;
						}
					}
					
					PointObject zoneCenter = null;
					// Indexes below 7 go around (0,0,20000) and the rest around center, each
					// within ±30000 on every axis.
					boolean centerZone = (i < enemies.length/2);

					if(centerZone)
					{
						zoneCenter = new PointObject(0, 0, 20000, null);
					} else {
						zoneCenter = new PointObject(cx, cy, cz, null);
					}

					int meshId = (GameState.isGpsMode() ? 6804 : 6769);
					Asteroid asteroid = new Asteroid(meshId, AssetLoader.getGeometry(meshId), waterID, centerZone,
							zoneCenter.x - 30000+Game.random.nextInt(60000),
							zoneCenter.y - 30000+Game.random.nextInt(60000),
							zoneCenter.z - 30000+Game.random.nextInt(60000));

					asteroid.attach(this);
					// Every asteroid heads for the outer zone's center.
					asteroid.setTarget(this.center);

					if(this.level == 23)
						asteroid.model.setKind(1);
					else
						asteroid.model.setKind(2);
						
					asteroid.setTurrets(new TurretGroup(1));
					enemies[i] = asteroid;
				}
			}
			
			// At the target station of the story mission or of the taken contract, that mission is
			// the one in flight, so its scene is built below.
			if(level == 3 && (GameState.getCurrentMessage() == null || GameState.getCurrentMessage().isEmpty())
					&& GameState.getStationMission() != null)
				GameState.setCurrentMessage(GameState.getStationMission());
			// EMPTY stands in for a missing message, so the getCurrentMessage calls that follow do
			// not meet null.
			if(GameState.getCurrentMessage() == null) GameState.setCurrentMessage(GameMessage.EMPTY);
			
			// By precedence this is (type 3 and not cached) or (type 3 and skirmish). Both go to
			// spawnWave. Otherwise type 4 or 23 builds scenery, and a cached non-empty message
			// builds its stage by number.
			if(this.level == 3 && !GameState.getCurrentMessage().isCached() || this.level == 3 && GameState.isSkirmish())
			{
				spawnWave();				
			} else {
				if(level != 3) {
					spawnFormation();						
					// After the scenery is placed the level becomes type 3, so a later reload goes
					// through the mission path.
					level = 3;					
				} else if(!GameState.getCurrentMessage().isEmpty() && GameState.getCurrentMessage().isCached()) {
					// scripted stages place their own targets
					Vec3 vc = new Vec3();
					switch(GameState.getStage())
					{
					case 0:
						targets = new SpaceObject[3];

						for(int i = 0; i < targets.length; i++) {
							// Three kind-8 units of id 10 that are alerted, do not wander and have
							// 150 health each.
							targets[i] = spawnUnit(8,0,10,null);
							targets[i].activate();
							
							targets[i].node.setAlerted(true);

							// vc is fed back in each time, so each of the last three asteroids
							// transforms the point the previous one returned. The unit goes 2000
							// above that point.
							vc = this.enemies[enemies.length-1-i].transformPoint(vc);
							targets[i].onPosition(vc.x,vc.y,vc.z+2000);
							targets[i].wanders = false;
							targets[i].leader = null;
							targets[i].node.setHealth(150);
							
							if(i < 3) ((TrackingUnit) targets[i]).setEvasive(false);
						}
						
						// The third unit is moved to z -40000 and patrols from z -30000 to the
						// origin.
						targets[2].onPosition(0, 0, -40000);
						patrolRoute = new CheckpointTrack(new int[]{ 0,0,-30000, 0,0,0 });
						targets[2].setRoute(patrolRoute);

						// The player is given a very large health value for this stage.
						player.world.setHealth(9999999);
						
						break;
					case 1:
						targets = new SpaceObject[1];
						
						// One faction-3 unit about 8000 ahead, patrolling to the origin on team 0.
						targets[0] = spawnUnit(3,0,1,null);
						targets[0].onPosition(300, 50, -8000);
						
						patrolRoute = new CheckpointTrack(new int[]{ 0,0,-5000, 0,0,0 });
						targets[0].setRoute(patrolRoute);
						targets[0].setTeam(0);
					break;
					case 4:
						targets = new SpaceObject[1];
						
						// A lone untargetable unit parked 200000 away.
						targets[0] = spawnUnit(8,0,1,null);
						targets[0].setTargetable(false);
						targets[0].node.setAlerted(true);
						targets[0].onPosition(0, 0, -200000);
						targets[0].activate();
					break;
					case 7:
						this.route = new CheckpointTrack(new int[]{20000,7000,120000});
						
						targets = new SpaceObject[4];

						for(int i = 0; i < 3; i++) {
							// Three kind-8 units around the single route point 20000,7000,120000.
							targets[i] = spawnUnit(8,0,2,route.getStart());
							targets[i].activate();
						}

						// An allied escort beside the player that follows its own copy of the
						// route, with very large health and text 821 as its label.
						targets[3] = spawnUnit(3,0,1,null);
						targets[3].node.setAlly(true);
						targets[3].onPosition(player.root.getX()+700, player.root.getY()+50, player.root.getZ()+1000);
						targets[3].setRoute(route.copy());
						targets[3].node.setHealth(9999999);
						targets[3].label = Game.texts.get(821);

						targets[3].setTarget(0, null);
						
						// The spawner condition covers target indexes 0 to 3.
						spawner = new Condition(18, 0, 3, this);
						
					break;
					case 14:
						this.patrolRoute = new CheckpointTrack(new int[]{0, 0, 50000});
						
						targets = new SpaceObject[7];
						
						for(int i = 0; i < 3; i++) {
							targets[i] = spawnUnit(8,0,0,patrolRoute.getStart());
						}

						for(int i = 3; i < 5; i++) {
							// Indexes 3 and 4 are faction-0 units. Indexes 5 and 6 are type-1
							// units of id 14, which spawnUnit gives 4 × 5 = 20 times the base
							// health.
							targets[i] = spawnUnit(0,0,1,patrolRoute.getStart());
						}
						
						for(int i = 5; i < 7; i++) {
							targets[i] = spawnUnit(0,1,14,patrolRoute.getStart());
						}
						
						spawner = new Condition(22, 0, this);
						
						break;
					case 16:
						this.patrolRoute = new CheckpointTrack(new int[]{0, 0, 130000});
						this.targets = new SpaceObject[7];
						
						for(int i = 0; i < 4; i++)
						{
							targets[i] = spawnUnit(9, 0, 8, patrolRoute.getStart());
						}
						
						for(int i = 4; i < 7; i++)
						{
							targets[i] = spawnUnit(0, 0, 1, null);

							targets[i].node.setAlly(true);
							targets[i].node.setHealth(600);
							
							((TrackingUnit) targets[i]).onPosition(player.root.getX()-2000+Game.random.nextInt(4000),
									player.root.getY()-1700+Game.random.nextInt(3400),
									player.root.getZ()+2000-2000+Game.random.nextInt(4000));							
						}
						
						spawner = new Condition(18, 0, 4, this);
						break;
					case 21:
						patrolRoute = new CheckpointTrack(new int[]{ 40000,-40000,120000 });
						// route is copied before the loop flag is set on patrolRoute.
						route = patrolRoute.copy();
						patrolRoute.setLooping(true);
						
						targets = new SpaceObject[3];
						
						targets[1] = spawnUnit(0, 0, 0, patrolRoute.getStart());
						targets[2] = spawnUnit(0, 0, 0, patrolRoute.getStart());
						// The labelled leader at index 0 is spawned after the other two, so it
						// takes the third set of random offsets.
						targets[0] = spawnUnit(0, 0, 1, patrolRoute.getStart());

						targets[0].label = Game.texts.get(833);
						
						for(int i = 0; i < targets.length; i++)
						{
							targets[i].activate();
							
							targets[i].setRoute(patrolRoute.copy());
							targets[i].alternateNode.setRotation(0,2048,0);
						}
						
						spawner = new Condition(22, 0, this);
						escortSpawner = new Condition(7, 1, this);
						
						break;
					case 24:
						patrolRoute = new CheckpointTrack(new int[]{ 100000,0,0, 100000,0,-30000 });
						targets = new SpaceObject[3];
						
						for(int i = 0; i < 3; i++)
						{
							targets[i] = spawnUnit(9, 0, 8, patrolRoute.getStart());
							targets[i].setRoute(patrolRoute.copy());
						}
						
						((Coin) backdrop[3]).setActive(false);
						spawner = new Condition(22, 0, this);
						break;
					case 25:
					case 29:
						targets = new SpaceObject[3];

						for(int i = 0; i < 3; i++) {
							targets[i] = spawnUnit(9, 0, 8, null);
							
							// Each axis lands 20000 to 99999 from the origin, with a random sign
							// per axis.
							int x = (Game.random.nextInt(2) == 0 ? 1 : -1)*(20000+Game.random.nextInt(80000));
							int y = (Game.random.nextInt(2) == 0 ? 1 : -1)*(20000+Game.random.nextInt(80000));
							int z = (Game.random.nextInt(2) == 0 ? 1 : -1)*(20000+Game.random.nextInt(80000));
							
							targets[i].onPosition(x,y,z);
						}

						break;
					case 26:
						targets = new SpaceObject[2];

						for(int i = 0; i < 2; i++) {
							targets[i] = spawnUnit(9, 0, 8, null);
							
							((TrackingUnit) targets[i]).alternateNode.getLocalTransform().setRotation(player.root.getLocalTransform());
							
							((TrackingUnit) targets[i]).onPosition(player.root.getX()-700+Game.random.nextInt(1400),
									player.root.getY()-700+Game.random.nextInt(1400),
									player.root.getZ()+2000);	
						}
						
						spawner = new Condition(7, 2, this);
						break;
					case 28:
						// Five units gather around the coin's current position.
						focusPoint = ((Coin) backdrop[3]).positionAt(focusPoint);
						
						patrolRoute = new CheckpointTrack(new int[]{focusPoint.x, focusPoint.y, focusPoint.z });

						targets = new SpaceObject[5];

						for(int i = 0; i < 5; i++) {
							targets[i] = spawnUnit(9, 0, 8, patrolRoute.getStart());
						}
						
						break;
					case 36:
						// Gives the message an owner mission, then spawnWave builds the targets
						// from the message's type.
						GameState.getCurrentMessage().setOwner(new Mission(-1, Game.texts.get(826), 29, 5, 1, true, -1, -1, -1));
						spawnWave();
						break;
					case 38:
						patrolRoute = new CheckpointTrack(new int[]{ 0, 10000, 50000 });
						targets = new SpaceObject[7];
						
						for(int i = 0; i < 2; i++)
						{
							// Two allied type-1 units of id 15 that stay put within ±10000 of the
							// route start. The five after them are alerted faction-3 units.
							targets[i] = spawnUnit(2, 1, 15,patrolRoute.getStart());
							targets[i].node.setAlly(true);
							((TargetTracker) targets[i]).setRoaming(false);
							
							int tx = patrolRoute.getStart().x-10000+Game.random.nextInt(20000);
							int ty = patrolRoute.getStart().y-10000+Game.random.nextInt(20000);
							int tz = patrolRoute.getStart().z-10000+Game.random.nextInt(20000);
							
							((TargetTracker) targets[i]).onPosition(tx, ty, tz);
						}
						
						for(int i = 2; i < targets.length; i++)
						{
							targets[i] = spawnUnit(3, 0, AssetCatalog.pickType(3), patrolRoute.getStart());
							targets[i].activate();
							targets[i].node.setAlerted(true);
						}
						
						spawner = new Condition(18, 2, 7, this);						
						escortSpawner = new Condition(7, 2, this);
						
						break;
					case 40:
						patrolRoute = new CheckpointTrack(new int[]{ -20000,-3000,200000 });
						altRoute = new CheckpointTrack(new int[]{ -20000,-3000,65000 , -20000,-3000,200000 });
						
						targets = new SpaceObject[9];

						targets[0] = spawnUnit(0, 1, 13, null);
						targets[0].node.setAlly(true);
						targets[0].label = Game.texts.get(826);
						// At stage 40 this gives 1200 + 200 = 1400 armor.
						targets[0].node.setArmorMax(1200 + 5*GameState.getStage());
						((TargetTracker) targets[0]).setRoaming(true);
						((TargetTracker) targets[0]).onPosition(altRoute.getPoint(0).x,altRoute.getPoint(0).y,altRoute.getPoint(0).z);
						
						for(int i = 1; i < 5; i++)
						{
							targets[i] = spawnUnit(0, 0, AssetCatalog.pickType(0), null);
							// The four escorts each follow their own copy of altRoute, and index 2
							// gets text 827.
							targets[i].setRoute(altRoute.copy());
							targets[i].node.setAlly(true);
							
							if(i == 2)
							{
								targets[2].label = Game.texts.get(827);
							}
						}
						
						for(int i = 5; i < 9; i++) {
							targets[i] = spawnUnit(9, 0, 8, patrolRoute.getStart());
							targets[i].node.setAlerted(true);							
						}
						
						// The coin is moved to the far end of the route, and with Level.enabled
						// the player starts off to one side.
						backdrop[3].onPosition(-20000, -3000, 200000);
						
						if(Level.enabled) {
							player.setPosition(-65000, 0, 80000);
							player.root.setRotation(0, 1024, 0);
						}
						
						escortSpawner = new Condition(7, 1, this);
						
						break;
					case 41:
						targets = new SpaceObject[5];

						targets[0] = spawnUnit(1, 1, 13, null);
						targets[0].node.setAlly(true);
						targets[0].label = Game.texts.get(826);
						// The escort takes its health from the static unitHealth and is parked
						// 200000 out. The player is placed 20000 behind it.
						targets[0].node.setHealth(unitHealth);
						((TargetTracker) targets[0]).setRoaming(true);
						((TargetTracker) targets[0]).onPosition(0, 0, -200000);
						
						for(int i = 1; i < 5; i++) {
							targets[i] = spawnUnit(9, 0, 8, null);
							targets[i].node.setAlerted(true);
							
							int x = (Game.random.nextInt(2) == 0 ? 1 : -1)*(20000+Game.random.nextInt(80000));
							int y = (Game.random.nextInt(2) == 0 ? 1 : -1)*(20000+Game.random.nextInt(80000));
							int z = (Game.random.nextInt(2) == 0 ? 1 : -1)*(20000+Game.random.nextInt(80000));
							
							targets[i].onPosition(x,y,z);
						}
						
						player.setPosition(3000, 2000, -220000);
						player.root.setRotation(0,0,0);
						
						spawner = new Condition(25, 0, this);
						escortSpawner = new Condition(7, 1, this);
						
						break;
					default:
						break;
					}

					// Stages with no entry in buildPickups leave pickups null.
					pickups = buildPickups(GameState.getStage());
				}
			}
			
			// friendly party members join as extra targets
			if(GameState.partyNames != null && GameState.partyTimer <= 0) {
				GameState.partyNames = (String[])null;
				GameState.partyTimer = 0;
				GameState.partyData = null;
			} else if(GameState.partyNames != null && player != null) {
				SpaceObject[] npcs = new SpaceObject[GameState.partyNames.length];

				for(int i = 0; i < npcs.length; i++) {
					// Seeded by name length, so names of equal length get the same unit type: six
					// letters give seed 30. The clock seed then comes back for the placement.
					Game.random.setSeed(GameState.partyNames[i].length() * 5);
					int tgti = AssetCatalog.pickType(GameState.partyKind);
					Game.random.setSeed(System.currentTimeMillis());
					npcs[i] = spawnUnit(5, 0, tgti, null);
					
					// With Level.enabled the party forms up near the second spawn effect;
					// otherwise within ±700 of the player and 2000 ahead.
					if(Level.enabled && player.root != null) {
						((TrackingUnit) npcs[i]).onPosition(backdrop[2].model.getX()-3000,
								backdrop[2].model.getY()+1000, 
								backdrop[2].model.getZ()+5000);
					} else {
						((TrackingUnit) npcs[i]).onPosition(player.root.getX()-700+Game.random.nextInt(1400),
							player.root.getY()-700+Game.random.nextInt(1400),
							player.root.getZ()+2000);
					}
					
					npcs[i].lockTarget(i);
					npcs[i].node.setAlly(true);
					npcs[i].node.setHealth(600);
					
					npcs[i].label = GameState.partyNames[i];
					npcs[i].kindId = GameState.partyKind;
					
					// In type-12 messages party members are not counted, so they get no hit
					// markers.
					if(GameState.getCurrentMessage().getType() == 12)
						npcs[i].counted = false;
				}
				
				// Party units are appended after the mission targets, so the mission indexes do
				// not shift.
				if(targets != null) {
					SpaceObject[] mixed = new SpaceObject[targets.length + npcs.length];
					System.arraycopy(targets, 0, mixed, 0, targets.length);
					System.arraycopy(npcs, 0, mixed, targets.length, npcs.length);
					targets = mixed;
				} else {
					targets = npcs;
				}
			}
			
			// Markers and neighbor links both read the final targets array, so they must come
			// after every addition to it.
			buildHitMarkers();
			linkShips();

			// The camera follows route, which is null unless a stage or message set it.
			if(player != null) player.setCamera(route);

			// Counters start from the array sizes and fall through the callbacks.
			targetsLeft = (targets != null ? targets.length : 0);			
			pendingCount = (enemies != null ? enemies.length : 0);
			enemiesLeft = pendingCount;

			rebuildCount = 0;
			secondaryDone = primaryDone = false;
			phase = 0;
			killCount = 0;

			paused = false;
			loaded = true;
		}
					
		// loadPhase rises on every call, including calls after loading, so the phase tests rely on
		// loaded once it is true.
		loadPhase++;
		return loaded;
	}

	// spawns the targets of the current mission message
	private void spawnWave()
	{
		// With no current message nothing is spawned and targets keeps its old value.
		GameMessage sub;
		if((sub = GameState.getCurrentMessage()) == null) return;

		if(!GameState.isGpsMode())
		{
			if(sub.isEmpty())
			{
				// The level type is set to 0 around spawnFormation and restored to 3.
				level = 0;
				spawnFormation();
				level = 3;

				// lowLevel is system 15 below stage 16. specialSector is station 78. Both thin the
				// free-roam blocks below.
				boolean lowLevel = GameState.getCurrentSystem().getId() == 15 && GameState.getStage() < 16;
				boolean specialSector = GameState.getStation().getId() == 78;
				int roll = Game.random.nextInt(100);
				int carryOver = 0;

				GameMessage last;
				if((last = GameState.getLastMessage()) != null && (last.getType() == 0 || last.getType() == 11)) {
					// Follows a finished type 0 or 11 message with difficulty/10*5 extra kind-8
					// units. Difficulty 7 gives 3.5, truncated to 3.
					carryOver = (int)(last.getDifficulty()/10.0f*5.0f);
				}

				int difficulty = GameState.getCurrentSystem().getCategory();
				// The guard chance falls with the system category: 80, 60, 35, then 10 percent for
				// category 3 and up. Low-level systems get no guards.
				boolean guarded = !lowLevel && roll < (difficulty == 0 ? 80 : (difficulty == 1 ? 60 : (difficulty == 2 ? 35 : 10)));

				wanderRoute = new CheckpointTrack(new int[]{ -50000+Game.random.nextInt(100000), 0, 50000+Game.random.nextInt(50000) });

				int faction = GameState.getCurrentSystem().getCost();
				// The other side is kind 8 three times in four, else the faction opposite to this
				// system's.
				int ncfg = (Game.random.nextInt(100) < 75 ? 8 : Joystick.opposite(faction));

				guardCount = (guarded ? 0+Game.random.nextInt(4) : 0);
				escortCount = (specialSector ? 0 : 0+Game.random.nextInt(2));
				reserveCount = (!specialSector && !lowLevel ? 0+Game.random.nextInt(5) : 0);
				// Category 2, a roll of 1 and four reserves give 1 + 2 + 4/4 = 4 primaries.
				primaryCount = (specialSector ? 0 : Game.random.nextInt(2)) + (lowLevel ? 0 : difficulty) + reserveCount/4;

				// Station 10, or an all-zero roll, replaces the primary count with 4 rather than
				// adding to it.
				if(GameState.getStation().getId() == 10 || primaryCount+escortCount+reserveCount+guardCount+carryOver == 0)
				{
					primaryCount = 4;
				}

				// Layout: [primary][escort][reserve][guard][carry-over]. update addresses these
				// blocks by the counts, so the order must hold.
				targets = new SpaceObject[primaryCount+escortCount+reserveCount+guardCount+carryOver];

				CheckpointTrack rt = new CheckpointTrack(new int[]{ 0,0,10000 });

				for(int i = 0; i < primaryCount; i++) {
					// Primaries start within ±20000 of (0,0,10000).
					targets[i] = spawnUnit(faction, 0, AssetCatalog.pickType(faction), rt.getStart());
				}

				GameObject gizmo = null;

				if(escortCount > 0) {
					gizmo = AssetLoader.getGeometry(6783);
					gizmo.setKind(2);
				}

				for(int i = primaryCount; i < primaryCount+escortCount; i++)
				{
					// Escorts are marked done, get a far random patrol point and show a marker
					// with the shared gizmo model.
					targets[i] = spawnUnit(faction, 0, AssetCatalog.pickType(ncfg), null);

					targets[i].markDone();

					CheckpointTrack patrol = new CheckpointTrack(new int[]{ -200000+Game.random.nextInt(400000),-100000+Game.random.nextInt(200000),50000+Game.random.nextInt(100000) });

					targets[i].setRoute(patrol);

					targets[i].showMarker();
					targets[i].setAuxModel(gizmo);
				}

				// Faction 0 has a 30 percent chance that the first reserve is a type-1 unit of id
				// 14.
				boolean bossWave = (faction == 0 && Game.random.nextInt(100) < 30);

				for(int i = primaryCount+escortCount; i < primaryCount+escortCount+reserveCount; i++)
				{
					if(bossWave && i == primaryCount+escortCount) {
						targets[i] = spawnUnit(faction, 1, 14, null);
						((TargetTracker) targets[i]).setRoaming(false);
						targets[i].onPosition(-40000+Game.random.nextInt(80000), -5000+Game.random.nextInt(10000), 40000+Game.random.nextInt(80000));
					} else {
						targets[i] = spawnUnit(faction, 1, (faction == 1 ? 13 : 15), null);
						((TargetTracker) targets[i]).setRoaming(true);
						// Other reserves roam, with x at 20001 to 80000 from the origin on a
						// random side.
						targets[i].onPosition((-80000+Game.random.nextInt(60000))*(Game.random.nextInt(2) == 0 ? 1 : -1),
								-20000+Game.random.nextInt(40000), -80000+Game.random.nextInt(160000));
					}
				}

				if(guarded)
				{
					int type2 = AssetCatalog.pickType(ncfg);

					// Fills the guard block up to the carry-over. Without guards guardCount is 0
					// and the range is empty.
					for(int i = primaryCount+escortCount+reserveCount; i < targets.length-carryOver; i++)
					{
						targets[i] = spawnUnit(ncfg, 0, type2, wanderRoute.getStart());
					}
				}

				// Carry-over units start within ±30000 of the player's target position.
				for(int i = primaryCount+escortCount+reserveCount+guardCount; i < targets.length; i++) {
					targets[i] = spawnUnit(8, 0, AssetCatalog.pickType(8), null);

					focusPoint = player.getTargetPos();
					targets[i].onPosition(-30000+focusPoint.x+Game.random.nextInt(60000),
							-30000+focusPoint.y+Game.random.nextInt(60000),
							-30000+focusPoint.z+Game.random.nextInt(60000));
				}

				return;
			}

			int faction = GameState.getCurrentSystem().getCost();
			int ncfg = (Game.random.nextInt(100) < 75 ? 8 : Joystick.opposite(faction));
			// dir picks which way along z the type 1 and type 2 routes run.
			boolean dir = Game.random.nextInt(2) == 0;

			switch(sub.getType())
			{
				case 1: {
					patrolRoute = new CheckpointTrack(new int[]{ -50000+Game.random.nextInt(100000), 0, (dir ? -50000 : 50000),
							-50000+Game.random.nextInt(100000), 0, (dir ? -75000 : 75000),
							-50000+Game.random.nextInt(100000), 0, (dir ? -100000 : 100000) });

					// Difficulty 10 gives 3+5 = 8 enemies, followed by 2 to 7 allies on random
					// patrol points.
					int count = 3 + (int)(5.0f*(GameState.getCurrentMessage().getDifficulty()/10.0f));
					targets = new SpaceObject[count + (2 + Game.random.nextInt(6))];

					for(int i = 0; i < count; i++) {
						targets[i] = spawnUnit(ncfg, 0, AssetCatalog.pickType(ncfg), null);
						targets[i].node.setAlerted(true);
					}

					for(int i = count; i < targets.length; i++) {
						targets[i] = spawnUnit(faction, 0, AssetCatalog.pickType(faction), patrolRoute.getPoint(Game.random.nextInt(patrolRoute.size())));
						targets[i].node.setAlly(true);
					}

					// The spawner watches the enemy block from index 0 to count.
					spawner = new Condition(7, count, this);
					return;
				}
				case 2: {
					Vec3 vc = new Vec3();
					patrolRoute = new CheckpointTrack(new int[]{ vc.x + (dir ? 1 : -1)*(20000+Game.random.nextInt(20000)), vc.y,
							vc.z + (dir ? 1 : -1)*(20000+Game.random.nextInt(20000)), vc.x, vc.y, vc.z });

					int allies = sub.getY();
					// Difficulty 5 gives 2 + (int)2.0 = 4 enemies. They are staggered 2000 apart
					// along each axis from the first route point and run to the origin.
					int count = 2 + (int)(4.0f*(sub.getDifficulty()/10.0f));
					targets = new SpaceObject[count + allies];

					for(int i = 0; i < count; i++) {
						targets[i] = spawnUnit(ncfg, 0, AssetCatalog.pickType(ncfg), null);
						((TrackingUnit) targets[i]).onPosition(patrolRoute.getPoint(0).x + i*2000, patrolRoute.getPoint(0).y + i*2000, patrolRoute.getPoint(0).z + i*2000);
						targets[i].node.setAlerted(true);
						targets[i].setRoute(patrolRoute.copy());
						targets[i].getController().reset();
					}

					// allies start next to the asteroids of the outer zone
					int next = 0;
					for(int i = count; i < targets.length; i++) {
						targets[i] = spawnUnit(faction, 0, AssetCatalog.pickType(faction), null);
						targets[i].node.setAlly(true);
						// Allies take outer-zone asteroids in turn from index 7. vc is fed back
						// in, so each one transforms the previous result.
						int anchor = enemies.length/2 + next++;
						vc.set(enemies[anchor].transformPoint(vc));
						targets[i].onPosition(vc.x, vc.y+2000, vc.z);
						targets[i].wanders = false;
						targets[i].leader = null;
						targets[i].setTeam(0);
						// Allies get three times their hull value as health.
						targets[i].node.setHealth(targets[i].node.getHull()*3);
					}

					spawner = new Condition(18, 0, count, this);
					escortSpawner = new Condition(18, count, count+allies, this);
					return;
				}
				case 3:
				case 5: {
					route = new CheckpointTrack(new int[]{ (40000+Game.random.nextInt(80000))*(Game.random.nextInt(2) == 0 ? 1 : -1), 0, (40000+Game.random.nextInt(80000))*(Game.random.nextInt(2) == 0 ? 1 : -1) });
					
					// The message's Y value sets the convoy size, and all of it starts around one
					// route point.
					targets = new SpaceObject[sub.getY()];
					for(int i = 0; i < targets.length; i++) {
						targets[i] = spawnUnit(8, 0, AssetCatalog.pickType(8), route.getPoint(0));
						targets[i].activate();
					}
					
					((TrackingUnit) targets[targets.length-1]).setLeader(true);
					((TrackingUnit) targets[targets.length-1]).label = Game.texts.get(833);
					
					spawner = new Condition(11, targets.length-1, this);
					escortSpawner = new Condition(12, targets.length-1, this);
					convoy = targets[targets.length-1];
					return;
				}
				case 4: {
					// Half the time the units wait at the asteroid zone's center, otherwise along
					// a random 2- or 3-point route.
					if(Game.random.nextInt(2) == 0) {
						route = new CheckpointTrack(new int[]{ center.x,center.y,center.z });
					} else {
						route = buildRoute(2+Game.random.nextInt(2));
					}
					
					int ssize = 2+(int)(5.0f*(GameState.getCurrentMessage().getDifficulty()/10.0f));							
					targets = new SpaceObject[ssize];

					for(int i = 0; i < targets.length; i++) {				
						targets[i] = spawnUnit(8, 0, AssetCatalog.pickType(8), route.getPoint(Game.random.nextInt(route.size())));
						targets[i].activate();
					}

					spawner = new Condition(18, 0, ssize, this);
					return;
				}
				case 6: {
					route = new CheckpointTrack(new int[]{ (60000+Game.random.nextInt(80000))*(Game.random.nextInt(2) == 0 ? 1 : -1), 0, (60000+Game.random.nextInt(80000))*(Game.random.nextInt(2) == 0 ? 1 : -1) });
					
					targets = new SpaceObject[1];
					targets[0] = spawnUnit(8, 0, AssetCatalog.pickType(8), route.getPoint(0));
					targets[0].activate();

					// Difficulty 5 at stage 30 gives 5*20 + 300 = 400 armor, since the stage is
					// capped at 20.
					int baseHealth = GameState.getCurrentMessage().getDifficulty()*MathUtil.min(GameState.getStage(), 20);
					
					targets[0].node.setArmorMax(baseHealth+300);
					
					spawner = new Condition(1, 0, this);
					return;
				}
				case 7: {
					CheckpointTrack wave = new CheckpointTrack(new int[]{ -20000+Game.random.nextInt(40000), 0, 20000+Game.random.nextInt(40000) });

					// Difficulty 10 gives 2 fighters and 15+35 = 50 projectile targets.
					int fighters = (int)(2.0f*(GameState.getCurrentMessage().getDifficulty()/10.0f));
					targets = new SpaceObject[15 + (int)(35.0f*(GameState.getCurrentMessage().getDifficulty()/10.0f)) + fighters];

					for(int i = 0; i < targets.length - fighters; i++) {
						PointObject wp = wave.getPoint(0);
						// A wave point of null puts the cluster around the origin.
						int px = (wp != null ? wp.x : 0) + Game.random.nextInt(20000)-10000;
						int py = (wp != null ? wp.y : 0) + Game.random.nextInt(20000)-10000;
						int pz = (wp != null ? wp.z : 0) + Game.random.nextInt(20000)-10000;

						GameObject pm = AssetLoader.getGeometry(9996);
						pm.setKind(2);
						Ship ship = new Ship(1000, 1, 0,0,0);
						
						Projectile proj = new Projectile(ship, pm, px, py, pz);
						proj.setTurrets(new TurretGroup(1));
						proj.model.setPosition(px, py, pz);
						
						proj.attach(this);							
						targets[i] = proj;							
						targets[i].node.setAlerted(true);
					}
					
					for(int i = targets.length - fighters; i < targets.length; i++) {
						targets[i] = spawnUnit(8, 0, AssetCatalog.pickType(8), null);
					}
					
					spawner = new Condition(7, targets.length - fighters, this);
					
					spawnRadius = 121000;
					return;
				}
				case 9: {
					patrolRoute = new CheckpointTrack(new int[]{ 10000,0,100000, 10000,0,150000, 10000,0,200000 });
					
					// Difficulty 5 gives 2+3 = 5 enemies, spread over the three patrol points.
					int i2 = 2 + (int)(6.0f*(GameState.getCurrentMessage().getDifficulty()/10.0f));
					targets = new SpaceObject[i2+5];

					int enemy = Joystick.opposite(sub.getDataOffset());						
					int ally = sub.getDataOffset();
					
					for(int i = 0; i < targets.length; i++)
					{
						if(i < i2) {
							targets[i] = spawnUnit(enemy, 0, AssetCatalog.pickType(enemy), patrolRoute.getPoint(Game.random.nextInt(patrolRoute.size())));
							targets[i].activate();
							
							targets[i].node.setAlerted(true);
						} else {
							targets[i] = spawnUnit(ally, 1, (ally == 1 ? 13 : 15), null);
							// At stage 30 ally armor is 100 + 40 + 60 = 200.
							targets[i].node.setArmorMax(100+(MathUtil.min(GameState.getStage(), 20)<<1)+(GameState.getStage()<<1));
							
							((TargetTracker) targets[i]).setRoaming(true);
							targets[i].node.setAlly(true);
							
							targets[i].wanders = false;
							targets[i].leader = null;
						}
					}
					
					((TargetTracker) targets[i2]).onPosition(-2500,-300,27000);
					((TargetTracker) targets[i2+1]).onPosition(6500,3000,24000);
					((TargetTracker) targets[i2+2]).onPosition(-4000,-2000,19000);
					((TargetTracker) targets[i2+3]).onPosition(9000,-6000,17000);
					((TargetTracker) targets[i2+4]).onPosition(3000,7000,15000);
					
					spawner = new Condition(18, 0, i2, this);
					escortSpawner = new Condition(18, i2, i2+5, this);
					return;
				}
				case 10: {
					route = new CheckpointTrack(new int[]{ -2500+Game.random.nextInt(5000), -2500+Game.random.nextInt(5000),
							80000+Game.random.nextInt(30000), -2500+Game.random.nextInt(5000), -2500+Game.random.nextInt(5000),
							120000+Game.random.nextInt(30000) });

					// 2 or 3 guards hold route point 1, and 2 plus two tenths of the difficulty
					// more units go to random route points.
					int guards = 2 + Game.random.nextInt(2);
					int count = 2 + (int)(2.0f*(GameState.getCurrentMessage().getDifficulty()/10.0f));
					int enemy = Joystick.opposite(sub.getDataOffset());
					targets = new SpaceObject[guards + count];

					for(int i = 0; i < guards; i++) {
						targets[i] = spawnUnit(enemy, 1, (enemy == 1 ? 13 : 15), route.getPoint(1));
						targets[i].activate();
						targets[i].node.setAlerted(true);
						((TargetTracker) targets[i]).setRoaming(false);
						((TargetTracker) targets[i]).onPosition(route.getPoint(1).x-10000+Game.random.nextInt(20000),
								route.getPoint(1).y-10000+Game.random.nextInt(20000),
								route.getPoint(1).z-10000+Game.random.nextInt(20000));
					}

					for(int i = guards; i < targets.length; i++) {
						targets[i] = spawnUnit(enemy, 0, AssetCatalog.pickType(enemy), route.getPoint(Game.random.nextInt(route.size())));
						targets[i].activate();
						targets[i].node.setAlerted(true);
					}

					spawner = new Condition(7, guards, this);
					// break and return end the same way; both leave spawnWave.
					break;
				}
				case 11:
					// Type 11 spawns nothing, so targets keeps its last value.
					return;
				case 12: {
					route = buildRoute(3+Game.random.nextInt(2));

					int counti;
					// The count is made odd: difficulty 3 gives 4, raised to 5, and difficulty 5
					// gives 5, kept.
					if((counti = 3 + (int)(4.0f*(sub.getDifficulty()/10.0f))) % 2 == 0) counti++;
											
					// A cached type-12 message uses 7 raiders and a fixed four-point loop.
					if(sub.isCached()) {
						counti = 7;
						route = new CheckpointTrack(new int[]{ 80000,-20000,80000, 70000,0,-80000, -100000,10000,-80000, -80000,20000,90000 });
					}
					
					targets = new SpaceObject[counti+1];
					// Index 0 is the owner's escorted ship, next to the player, allied and with
					// very large health. The raiders fill indexes 1 to counti.
					targets[0] = spawnUnit(sub.getOwner().getSubtype(), 0, AssetCatalog.pickType(sub.getOwner().getSubtype()),null);

					((TrackingUnit) targets[0]).onPosition(player.root.getX()-700+Game.random.nextInt(1400),player.root.getY()-700+Game.random.nextInt(1400),player.root.getZ()+1000);

					targets[0].setTarget(3, null);
					((TrackingUnit) targets[0]).startEscort();
					targets[0].node.setHealth(9999999);
					targets[0].setRoute(route.copy());
					targets[0].node.setAlly(true);
					
					Mission nc;
					nc = sub.getOwner();
					
					targets[0].label = nc.name;
					targets[0].leader = null;
					
					for(int i = 1; i < targets.length; i++) {
						targets[i] = spawnUnit(8, 0, AssetCatalog.pickType(8), route.getPoint(Game.random.nextInt(route.size())));
						targets[i].activate();
					}
					
					// Both conditions cover the raiders, indexes 1 to counti.
					spawner = new Condition(20, 1, counti+1, this);
					escortSpawner = new Condition(21, 1, counti+1, this);
					return;
				}
				default:
					break;
			}
			return;
		}

		// In GPS mode, 1 to 3 kind-9 units spread within ±40000 of the origin.
		int count = 1 + Game.random.nextInt(3);
		targets = new SpaceObject[count];
					
		for(int i = 0; i < count; i++) {
			targets[i] = spawnUnit(9, 0, AssetCatalog.pickType(9), null);
			targets[i].onPosition(-40000+Game.random.nextInt(80000), -40000+Game.random.nextInt(80000), -40000+Game.random.nextInt(80000));
			targets[i].node.setAlerted(true);
		}
	}

	// places the fixed scenery of level types 4 and 23
	private void spawnFormation()
	{
		// Level types other than 4 and 23 return without reseeding.
		switch(level)
		{
		case 4: {
			// Maps the system cost to a faction index: cost 1 to 2, cost 0 to 0, any other to 1.
			int faction = (GameState.getCurrentSystem().getCost() == 1 ? 2 : (GameState.getCurrentSystem().getCost() == 0 ? 0 : 1));
			int extra = (faction == 0 ? 20 : 6);

			Mission[] missions = GameState.getStation().getEffects();
			int count = missions.length;
			targets = new SpaceObject[count + extra];

			// One flag per spawnPoints triple, five in all.
			boolean[] used = new boolean[spawnPoints.length/3];
			for(int i = 0; i < used.length; i++) {
				used[i] = false;
			}

			// one marker per mission, each on a free slot
			for(int i = 0; i < count; i++) {
				short mesh = AssetCatalog.figureModelIds[missions[i].getSubtype()];
				// Subtype-0 missions that are not permanent use mesh 14224 instead of the catalog
				// model.
				if(missions[i].getSubtype() == 0 && !missions[i].isPermanent()) {
					mesh = 14224;
				}

				int slot;
				// This redraws until a free slot comes up. Past five missions, one per spawnPoints
				// triple, the slots are shared.
				do {
					slot = Game.random.nextInt(used.length);
				} while(used[slot] && i < used.length);
				used[slot] = true;

				// The marker sits at the chosen slot's x, y, z.
				targets[i] = new Anchor(-1, AssetLoader.getGeometry(mesh), spawnPoints[slot*3], spawnPoints[slot*3+1], spawnPoints[slot*3+2]);
				targets[i].model.setKind(2);
				targets[i].model.onActivate();
			}

			if(extra <= 0) return;

			// Seeded per station, so the big models and their ring repeat at each visit.
			Game.random.setSeed(GameState.getStation().getId() + 1000);
			// Turns the big models apart by 4096/extra: 204 each for 20 models, 682 each for 6.
			// All of them sit at the origin.
			int step = 4096 / extra;

			for(int i = count; i < targets.length; i++) {
				short mesh = AssetCatalog.bigModelIds[faction][Game.random.nextInt(AssetCatalog.bigModelIds[faction].length)];
				targets[i] = new Anchor(-1, AssetLoader.getGeometry(mesh), 0,0,0);
				targets[i].model.setKind(2);
				// The angle comes from the array index, so it starts at count times step, not at
				// 0.
				targets[i].model.setRotation(0, i*step, 0);
			}
			
			break;
		}
		case 23: {
			int faction = (GameState.getCurrentSystem().getCost() == 1 ? 2 : (GameState.getCurrentSystem().getCost() == 0 ? 0 : 1));

			targets = new SpaceObject[7];
			// Index 0 is the player's own ship, docked and allied, facing out along a route to z
			// -100000.
			targets[0] = spawnUnit(GameState.getShip().getColor(), 0, GameState.getShip().getTypeId(), null);
			// The ship's length is subtracted from 10240, so its nose ends up at the same spot
			// whatever its type.
			targets[0].onPosition(0, 1200, 10240 - ItemInstance.unitLengths[GameState.getShip().getTypeId()] + 100);
			targets[0].alternateNode.setRotation(0, 2048, 0);
			targets[0].setRoute(new CheckpointTrack(new int[]{0, 500, -100000}));
			targets[0].beginDocked();
			((TrackingUnit) targets[0]).setEvasive(false);
			targets[0].activate();
			targets[0].node.setAlly(true);

			// Station-seeded, so the hull sections repeat per station.
			Game.random.setSeed(GameState.getStation().getId());

			int depth = 0;
			for(int i = 1; i < 6; i++) {
				// The random draw skips the last three meshes and runs for every section,
				// including sections 1 and 5 whose pick is then replaced, so sections 2 to 4
				// depend on those draws.
				short mesh = AssetCatalog.hullSectionIds[faction][Game.random.nextInt(AssetCatalog.hullSectionIds[faction].length - 3)];
				if(i == 5) {
					mesh = AssetCatalog.hullSectionIds[faction][AssetCatalog.hullSectionIds[faction].length - 2];
				} else if(i == 1) {
					mesh = AssetCatalog.hullSectionIds[faction][AssetCatalog.hullSectionIds[faction].length - 1];
				}

				// Sections 1 to 5 are laid 4096 apart along z: 0, 4096, 8192, 12288, 16384.
				targets[i] = new Anchor(-1, AssetLoader.getGeometry(mesh), 0, 0, depth << 12);
				targets[i].model.setKind(1);
				targets[i].model.setRotation(0, 2048, 0);
				depth++;
			}

			short mesh = AssetCatalog.hullSectionIds[faction][AssetCatalog.hullSectionIds[faction].length - 3];
			// The last target uses the third-from-last mesh at z 8192, overlapping section 3.
			targets[targets.length-1] = new Anchor(-1, AssetLoader.getGeometry(mesh), 0, 0, 8192);
			targets[targets.length-1].model.setKind(2);
			targets[targets.length-1].model.setRotation(0, 2048, 0);
			break;
		}
		default:
			return;
		}

		Game.random.setSeed(System.currentTimeMillis());
	}
	
	// one hit marker per counted target, plus one more for targets with a secondary marker
	private void buildHitMarkers() {
		// Old markers are destroyed before new ones are built.
		if(hitMarkers != null)
		for(int i = 0; i < hitMarkers.length; i++) {
			hitMarkers[i].destroy();
		}
		hitMarkers = null;

		int size = 0;

		// Stage 30 gives (int)(20/1.8) + 30/5 = 11 + 6 = 17, so a marker's bonus is 19.
		int basePower = (int)(MathUtil.min(GameState.getStage(), 20)/1.8f) + (int)(GameState.getStage()/5.0f);
		
		if(targets != null) {
			// The size is counted with the same tests the fill loop uses, so c ends exactly at
			// size.
			for(int i = 0; i < targets.length; i++)
				if(targets[i] != null && targets[i].counted) {
					size++;
					if(targets[i].hasSecondary()) {
						size++;
					}
				}
		
			hitMarkers = new GameObject[size];
		
			int c = 0;
				
			int bonus;
			for(int i = 0; i < targets.length; i++) {
				if(targets[i] != null && targets[i].counted)
				{
					bonus = basePower+2;
					
					// Locked units in type-12 messages take the ship level + 2 instead; stage 4
					// uses 1.
					if(GameState.getCurrentMessage().getType() == 12
					&& targets[i].node.isLocked()) {
						bonus = GameState.getShip().getLevel() + 2;
					} else if(GameState.getStage() == 4) {
						bonus = 1;
					}
					
					Emitter em = new Emitter(0,bonus,4,-1,3000,600-(GameState.getStage()<<1),16,null);
					em.setPassive();
					em.attach(this);
					em.setOverlay(overlay);
						
					// Marker model by kindId: 9 uses 7, 0 uses 1, 1 uses 3, and any other uses 4.
					int markerMesh = (targets[i].kindId == 9 ? 7 : (targets[i].kindId == 0 ? 1 : (targets[i].kindId == 1 ? 3 : 4)));
					
					hitMarkers[c] = new EffectNode(em, AssetLoader.getGeometry(AssetCatalog.weaponModelIds[markerMesh]));
					hitMarkers[c].setKind(2);
					c++;
					
					// The primary marker is part 0 of the target and the secondary is part 1.
					targets[i].setPart(em, 0);
				}
				
				if(targets[i].hasSecondary() && targets[i].counted)
				{
					Emitter em = new Emitter(18,0,4,-1,3000,400,16,null);
					em.setPassive();
					em.attach(this);
					em.setOverlay(overlay);

					em.weaponId = 18;
					em.kind = 1;
					hitMarkers[c] = new EffectNode(em, AssetLoader.getGeometry(AssetCatalog.weaponModelIds[18]));
					hitMarkers[c].setKind(2);
					c++;
					
					targets[i].setPart(em, 1);
				}
			}
		}
	}

	// tells every ship which other ships it has to deal with
	private void linkShips() {
		// Nothing is linked while screens[1] is the current screen.
		if(Game.screenManager.getCurrent() != Game.screens[1]) {
			// The player's neighbors are every target, then every asteroid.
			if(targets != null && player != null) {
				Ship[] ships = new Ship[targets.length];
				for(int i = 0; i < ships.length; i++) {
					ships[i] = targets[i].node;
				}
				player.world.setNeighbors(ships);
			}

			if(enemies != null && player != null) {
				Ship[] ships = new Ship[enemies.length];
				for(int i = 0; i < ships.length; i++) {
					ships[i] = enemies[i].node;
				}
				player.world.addNeighbors(ships);
			}

			if(targets != null) {
				for(int i = 0; i < targets.length; i++) {
					int kind = targets[i].kindId;
					boolean secondary = targets[i].hasSecondary();

					// A target lists the targets of other kinds. One with a secondary lists every
					// other target.
					int others = 0;
					for(int j = 0; j < targets.length; j++) {
						if(targets[j] != targets[i] && (targets[j].kindId != kind || secondary)) {
							others++;
						}
					}

					Ship[] ships = new Ship[(player == null ? 0 : 1) + others];

					GameMessage sub;
					// By precedence: type 12 at odd indexes, type 2, type 9, or a cached stage 40
					// or 41. These put the player last, and a locked target gets only the player.
					if((sub = GameState.getCurrentMessage()).getType() == 12 && i % 2 == 1 || sub.getType() == 2 || sub.getType() == 9
							|| sub.isCached() && GameState.getStage() == 40 || sub.isCached() && GameState.getStage() == 41) {
						if(targets[i].node.isLocked()) {
							ships = new Ship[1];
						} else {
							int n = 0;
							for(int j = 0; j < targets.length; j++) {
								if(targets[j] != targets[i] && (targets[j].kindId != kind || secondary)) {
									ships[n++] = targets[j].node;
								}
							}
						}
						ships[ships.length-1] = player.world;
					} else {
						// Otherwise the player comes first, when there is one, and the other
						// targets follow.
						int n = 0;
						if(player != null) {
							ships[0] = player.world;
							n = 1;
						}
						for(int j = 0; j < targets.length; j++) {
							if(targets[j] != targets[i] && (targets[j].kindId != kind || secondary)) {
								ships[n++] = targets[j].node;
							}
						}
					}

					targets[i].node.addNeighbors(ships);
				}
			}
		}
	}

	private SpaceObject spawnUnit(int boss, int type, int id, PointObject origin) {
		// A null origin spawns around (0,0,0). Each axis then gets ±20000.
		int x = (origin != null ? origin.x : 0);
		int y = (origin != null ? origin.y : 0);
		int z = (origin != null ? origin.z : 0);

		x += (Game.random.nextInt(40000)-20000);
		y += (Game.random.nextInt(40000)-20000);
		z += (Game.random.nextInt(40000)-20000);
		
		SpaceObject targetController = null;
		TurretGroup t = null;
		
		// Stage 10 gives 20 + 150 + 40 = 210 health and 40 + 50 = 90 speed. The stage term in the
		// multiplier stops at 20.
		int health = (20+MathUtil.min(GameState.getStage(), 20)*15) + (GameState.getStage()<<2);
		int velocity = 40+MathUtil.min(GameState.getStage(), 20)*5;
		int turnRange = 15000;

		// type 1 units are tougher and faster
		if(type == 1) {
			// Type 1 has four times the health, three times the speed and three times the turn
			// range. Id 14 adds another ×5, so 210 becomes 4200.
			health <<= 2;
			velocity *= 3;
			turnRange = 45000;

			if(id == 14)
				health *= 5;
		}
		
		Ship stats;
		stats = new Ship(2000,health,1,1,0);
		
		stats.setChargeMax(velocity, turnRange);

		switch(type)
		{
		// Type 0 is a TrackingUnit. Type 1 is a TargetTracker with a fixed collision volume around
		// its spawn point.
		case 0:
			targetController = new TrackingUnit(id, boss, stats, x, y, z);
			t = new TurretGroup(1);
			
			targetController.attachNode(AssetCatalog.buildModelList(id, boss), id);
			break;
		case 1:
			targetController = new TargetTracker(id, boss, stats, x, y, z);
			
			Box[] volume = new Box[1];
			volume[0] = new BoxCollider(x,y,z,0,300,0,4000,4000,15000);

			((TargetTracker) targetController).setTargets( volume );
			
			t = new TurretGroup(1);
			t.stopMotion();
			
			targetController.attachNode(AssetCatalog.buildModelList(id, boss), id);
			break;
		default:
			break;
		}
		
		// Every unit is attached to this level before it is returned.
		targetController.attach(this);
		targetController.setTurrets(t);
		
		return targetController;
	}

	// random route of `size` points, each one further along z
	private static CheckpointTrack buildRoute(int size) {
		// Three ints per point. x lies 50000 to 79999 from the origin on a random side and y in
		// -10000..9999.
		int[] input = new int[size*3];
		
		int sign;
	
		for(int i = 0; i < input.length; i+=3)
		{
			sign = (Game.random.nextInt(2) == 0 ? 1 : -1);
			input[i] = 50000+Game.random.nextInt(30000);
			input[i] *= sign;
			input[i+1] = -10000+Game.random.nextInt(20000);
			if(i != 0) {
				// Each z builds on the one before it: a first z of 60000 and a step of 55000 give
				// 115000.
				input[i+2] = input[(i-3)+2] + 50000+Game.random.nextInt(30000);
			} else {
				input[i+2] = 50000+Game.random.nextInt(30000);
			}
		}
		
		return new CheckpointTrack(input);
	}
	
	private TriggerCondition[] buildPickups(int stage) {
		// Sets the field as well as returning it. Stages with no entry leave null.
		pickups = null;
		
		switch (stage)
		{
		case 0:
			pickups = new TriggerCondition[22];
			
			pickups[0] = new TriggerCondition(844,17,5,15000);
			pickups[1] = new TriggerCondition(845,0,6,0);
			pickups[2] = new TriggerCondition(846,0,6,1);
			pickups[3] = new TriggerCondition(847,10,6,2);
			pickups[4] = new TriggerCondition(848,9,6,3);
			pickups[5] = new TriggerCondition(849,9,6,4);
			pickups[6] = new TriggerCondition(850,11,6,5);
			pickups[7] = new TriggerCondition(851,9,6,6);
			pickups[8] = new TriggerCondition(852,0,6,7);
			pickups[9] = new TriggerCondition(new int[]{ 0,1,2 });
			pickups[10] = new TriggerCondition(855,0,6,9);
			pickups[11] = new TriggerCondition(856,0,6,10);
			pickups[12] = new TriggerCondition(857,15,6,11);
			pickups[13] = new TriggerCondition(858,0,6,12);
			pickups[14] = new TriggerCondition(859,0,6,13);
			pickups[15] = new TriggerCondition(860,15,6,14);
			pickups[16] = new TriggerCondition(861,0,6,15);
			pickups[17] = new TriggerCondition(862,15,6,16);
			pickups[18] = new TriggerCondition(863,0,6,17);
			pickups[19] = new TriggerCondition(864,0,6,18);
			pickups[20] = new TriggerCondition(865,15,6,19);
			pickups[21] = new TriggerCondition(866,0,6,20);

			break;
		case 1:
			pickups = new TriggerCondition[3];
			
			pickups[0] = new TriggerCondition(867,2,5,10000);
			pickups[1] = new TriggerCondition(868,2,6,0);
			pickups[2] = new TriggerCondition(869,2,6,1);
			
			break;
		case 7:
			pickups = new TriggerCondition[2];
			
			pickups[0] = new TriggerCondition(909,2,16,0);
			pickups[1] = new TriggerCondition(910,0,6,0);
			
			break;
		case 14:
			pickups = new TriggerCondition[4];
			
			pickups[0] = new TriggerCondition(968,18,5,6000);
			pickups[1] = new TriggerCondition(969,0,20,2);
			pickups[2] = new TriggerCondition(970,0,6,1);
			pickups[3] = new TriggerCondition(971,18,6,2);
			
			break;
		case 16:
			pickups = new TriggerCondition[2];
			
			pickups[0] = new TriggerCondition(983,19,5,6000);
			pickups[1] = new TriggerCondition(984,0,6,0);
			
			break;
		case 21:
			pickups = new TriggerCondition[3];
			
			pickups[0] = new TriggerCondition(1018,14,8,0);
			pickups[1] = new TriggerCondition(1019,0,6,0);
			pickups[2] = new TriggerCondition(1020,14,21,0);
			
			break;
		case 24:
			pickups = new TriggerCondition[2];

			pickups[0] = new TriggerCondition(1047,6,22,3);
			pickups[1] = new TriggerCondition(1048,6,6,0);

			break;
		case 29:
			pickups = new TriggerCondition[5];
			
			pickups[0] = new TriggerCondition(1073,0,23,0);
			pickups[1] = new TriggerCondition(1074,0,6,0);
			pickups[2] = new TriggerCondition(1075,0,6,1);
			pickups[3] = new TriggerCondition(1076,19,5,120000);
			pickups[4] = new TriggerCondition(1077,0,6,3);
			break;
		case 38:
			pickups = new TriggerCondition[1];
			
			pickups[0] = new TriggerCondition(1146,21,5,5000);
			
			break;
		case 40:
			pickups = new TriggerCondition[2];
			
			pickups[0] = new TriggerCondition(1163,7,12,0);
			pickups[1] = new TriggerCondition(1164,0,24,0);
			
			break;
		case 41:
			pickups = new TriggerCondition[1];
			
			pickups[0] = new TriggerCondition(1163,7,12,0);
			
			break;
		default:
			break;
		}
		
		return pickups;
	}
	
	public final PlayerController getPlayer()
	{ return player; }
	
	public final SpaceObject[] getTargets()
	{ return targets; }
	
	public final SpaceObject[] getBackdrop()
	{ return backdrop; }
	
	public final SpaceObject[] getEnemies()
	{ return enemies; }
	
	public final PointObject getZone()
	{ return zone; }
	
	public final CheckpointTrack getRoute()
	{ return route; }
	
	public final void clearRoute()
	{ route = null; }

	public final SpaceObject getConvoy()
	{ return convoy; }

	/**
	 * Once a mission has ended, the targets are rebuilt for the current (empty) message, as free
	 * roam, and linked again.
	 */
	public final void respawn()
	{
		// Cleared first, since only a type 3 or 5 message sets convoy again.
		convoy = null;
		// The previous targets are replaced without being disposed.
		spawnWave();
		buildHitMarkers();
		linkShips();
		targetsLeft = (targets != null ? targets.length : 0);
	}

	public final void flash(int style) {
		// a strong flash is only replaced once it has faded halfway
		if(fadeMode < 3 || fadeTimer <= fadeDuration >> 1)
		{
			fading = true;
			fadeMode = style;

			// Style 3 and up lasts 10000, style 1 lasts 7000, others 2000. A style-3 flash
			// therefore blocks new ones until it is down to 5000.
			fadeDuration = (style >= 3 ? 10000 : (style == 1 ? 7000 : 2000));
			fadeTimer = fadeDuration;
			
			if(style == 3) {
				fadeR = 255;
				fadeG = 255;
				fadeB = 255;
				
				// Only the white flash notifies the player.
				this.player.onHit();
			} else if(style == 2) {
				// Style 2 is not clamped, so bright backgrounds can give values above 255.
				fadeR = bgRed*1.5f;
				fadeG = bgGreen*1.5f;
				fadeB = bgBlue*1.5f;
			} else if(style == 4) {
				fadeR = 0;
				fadeG = 0;
				fadeB = 255;
			} else {
				// Other styles multiply the background and clamp to 10..255: bgRed 20 under style
				// 1 gives 160, and 40 gives 320, clamped to 255.
				float mult = (style == 1 ? 8 : 5);
				
				fadeR = MathUtil.max(10,MathUtil.min(255,(int)(bgRed*mult)));
				fadeG = MathUtil.max(10,MathUtil.min(255,(int)(bgGreen*mult)));
				fadeB = MathUtil.max(10,MathUtil.min(255,(int)(bgBlue*mult)));
			}
		}
	}
	
	public final void onAllyLost(boolean mode) {
		// Each loss lowers the target count. A false mode counts as a miss and a player hit, true
		// as a hit.
		targetsLeft--;
		killCount++;
		
		if(!mode) {
			GameState.onPlayerHit();
			misses++;
		} else hits++;
		
		this.flash(1);
	}
	
	public final void targetEscaped() {
		GameState.escapedCount++;
		targetsLeft--;
	}
	
	public final void onEnemyKilled() {
		enemiesLeft--;
	}
	
	public static void removeString(int payload) {
		// Nulls the entry, then compacts the rest. [a, b, c] with payload 1 becomes [a, c]. The
		// last name left clears the party data as well.
		if(GameState.partyNames.length > 1) {
			GameState.partyNames[payload] = null;
			
			String[] temp = new String[GameState.partyNames.length-1];
			for(int j = 0, si = 0; j < GameState.partyNames.length; j++) {
				if(GameState.partyNames[j] == null) continue;
				temp[si++] = GameState.partyNames[j];
			}
			
			GameState.partyNames = temp;
		} else {
			GameState.partyNames = null;
			GameState.partyData = null;
		}
	}
	
	public final void enemyRemoved() {
		pendingCount--;
	}
	
	public final int getTargetsLeft() {
		return targetsLeft;
	}
	
	public final int getEnemiesLeft() {
		return enemiesLeft;
	}
	
	public final TriggerCondition[] getPickups() {
		return pickups;
	}
	
	public final int getSpawnRadius() {
		return spawnRadius;
	}
	
	public final SpaceScene getRenderer() {
		return this.renderer;
	}
	
	public final boolean insideBoundary(Vec3 p) {
		// boundary is set only in phase 1 outside level type 4.
		return boundary.contains(p.x,p.y,p.z);
	}
	
	public final boolean insideSpawnEffect(Vec3 p) {
		if(backdrop[1] != null)
			return backdrop[1].collidesAt(p.x,p.y,p.z);
		else
			return false;
	}
	
	public final boolean insideCarrier(Vec3 p) {
		// The carrier counts only outside a safe zone.
		if(backdrop != null && backdrop[0] != null && !GameState.isSafeZone())
			return backdrop[0].collidesAt(p.x,p.y,p.z);
		else
			return false;
	}
	
	public final void render(long elapsed)
	{
		// During a fade the screen clears to the fade color, otherwise to the background color.
		if(fading)
			Game.graphics.setColor((int)(fadeR), (int)(fadeG), (int)(fadeB));
		else
			Game.graphics.setColor(bgRed, bgGreen, bgBlue);
		
		Game.graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
		renderer.begin();
		
		// background is the first layer
		Game.scene.add(background);
		
		if(sprites != null)
		for(int i = 0; i < sprites.length; i++) {
			// Sprites and markers run their no-argument update here. Targets, asteroids and
			// backdrop objects advance by elapsed and then draw.
			sprites[i].update();
		}
		
		if(hitMarkers != null)
		for(int i = 0; i < hitMarkers.length; i++) {
			hitMarkers[i].update();
		}

		if(targets != null)
		for(int i = 0; i < targets.length; i++) {
			targets[i].update(elapsed);
			targets[i].draw();
		}
		
		if(enemies != null)
		for(int i = 0; i < enemies.length; i++) {
			enemies[i].update(elapsed);
			enemies[i].draw();
		}

		if(backdrop != null)
		for(int i = 0; i < backdrop.length; i++) {
			if(backdrop[i] != null) {
				backdrop[i].update(elapsed);
				backdrop[i].draw();
			}
		}
		
		renderer.end();
	}

	public final void postRender() {
		// Presents the scene drawn in render, then clears the trails of tracking nodes for the
		// next frame.
		renderer.present();
		
		if(sprites != null)
		for(int i = 0; i < sprites.length; i++) {
			if(sprites[i] instanceof TrackingNode)
			((TrackingNode) sprites[i]).resetTrail();
		}
	}
	
	// draws the scene without advancing the objects
	public final void renderPaused()
	{
		// Draws the same layers as render, but does not advance the units or use the fade color.
		Game.graphics.setColor(bgRed, bgGreen, bgBlue);
		Game.graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
		
		renderer.begin();
		
		// background is the first layer
		Game.scene.add(background);
		
		if(sprites != null)
		for(int i = 0; i < sprites.length; i++) {
			sprites[i].update();
		}
		
		if(hitMarkers != null)
		for(int i = 0; i < hitMarkers.length; i++) {
			hitMarkers[i].update();
		}

		if(targets != null)
		for(int i = 0; i < targets.length; i++) {
			targets[i].draw();
		}

		if(enemies != null)
		for(int i = 0; i < enemies.length; i++) {
			enemies[i].draw();
		}
		
		if(backdrop != null)
		for(int i = 0; i < backdrop.length; i++) {
			if(backdrop[i] != null)
				backdrop[i].draw();
		}
		
		renderer.end();
	}
	
	public final void update(long elapsed) {
		// In GPS mode, each call has a 1 in 25 chance of a style-2 flash.
		if(GameState.isGpsMode() && Game.random.nextInt(25) == 0) {
			this.flash(2);
		}
		
		if(fading) {
			fadeTimer -= elapsed;
			if(fadeTimer < 0) fading = false;

			// The factor is applied to the current color on every call, so the fade compounds.
			// With a duration of 2000 and 500 elapsed, f is 0.75 and a red of 200 drops to 150,
			// never below the background value.
			float f = ((float)(fadeTimer)/(float)(fadeDuration));
			
			fadeR = MathUtil.atLeast(bgRed, fadeR*(f));
			fadeG = MathUtil.atLeast(bgGreen, fadeG*(f));
			fadeB = MathUtil.atLeast(bgBlue, fadeB*(f));
		}
		
		// The timed respawns below run only in free roam.
		if(GameState.getCurrentMessage() == null || GameState.getCurrentMessage().isEmpty()) {
			respawnTimer += (int)(elapsed);
			spawnTimer += (int)(elapsed);
			
			// every 20 seconds one destroyed unit comes back
			if(respawnTimer > 20000) {
				respawnTimer = 0;
				
				for(int i = 0; targets != null && i < targets.length; i++) {
					SpaceObject enemy = targets[i];
					
					// A unit must be done, dying and not docked. The break brings back one unit
					// per 20-second pass.
					if(enemy.isDone() && enemy.isDying() && !enemy.node.isDocked() ) {
						enemy.respawn();
						
						// Primaries and escorts return at the origin, and any other block at
						// (10000, 0, -70000).
						if(i < (primaryCount+escortCount)) {
							((TrackingUnit) enemy).onPosition(0, 0, 0);
						} else {
							enemy.onPosition(10000	, 0, -70000);
						}
						
						break;
					}
				}
			}
			if(spawnTimer > 40000) {
				spawnTimer = 0;

				boolean rebuild = false;
				int deadFlagships = 0;
				// The guard block starts after the reserves; see the layout in spawnWave.
				int guardStart = primaryCount+escortCount+reserveCount;
				// Counts dying guards without a secondary in the guard block.
				if(guardCount > 0 && targets != null)
					for(int i = 0; i < targets.length; i++) {
						if(i < guardStart || i >= guardStart+guardCount) continue;

						SpaceObject check = targets[i];
						
						if(check.hasSecondary()) continue;
						if(check.isDying() && !check.node.isDocked())
							deadFlagships++;
					}
				
				if(targets != null) {
					for(int i = 0; i < targets.length; i++) {
						SpaceObject squad = targets[i];
						
						// Every dying, undocked primary or escort comes back at the origin, with
						// no limit per pass.
						if((primaryCount > 0 && i < primaryCount || escortCount > 0 && i < primaryCount+escortCount && i >= primaryCount)
								&& squad.isDying() && !squad.node.isDocked() ) {
							
							squad.respawn();
							((TrackingUnit) squad).onPosition(0, 0, 0);
						}
						// With at least two dead plain guards, each dying guard returns at its
						// spawn x and y, 40000 past the player's target z. rebuildCount allows two
						// such passes per load.
						if(deadFlagships >= 2 && rebuildCount < 2 && guardCount > 0 && i >= guardStart && i < guardStart+guardCount && squad.isDying() && !squad.node.isDocked()) {
							rebuild = true;
							
							squad.respawn();
							((TrackingUnit) squad).onPosition(squad.spawnX, squad.spawnY, player.getTargetPos().z+40000);
						}
					}
					
					if(rebuild) rebuildCount++;
				}
			}
		}
		
        // In an occupied sector or GPS mode, dying kind-9 targets come back every 40000. In an
        // occupied sector outside GPS they go near the coin in backdrop[3] when there is one, and
        // near the player otherwise.
        if(GameState.hasFlag() || GameState.isGpsMode())
        {
            bonusTimer += (int)(elapsed);
            if(bonusTimer > 40000)
            {
                bonusTimer = 0;
                
                for(int i = 0; targets != null && i < targets.length; i++)
                {
                    SpaceObject health = targets[i];
                    
                    // Only kind-9 targets take part in this respawn.
                    if(health.kindId == 9 && health.isDying() && !health.node.isDocked() )
                    {
                        health.respawn();
                        
                        if(!GameState.isGpsMode() && GameState.hasFlag() && backdrop[3] != null)
                            ((TrackingUnit) health).onPosition(((Coin) backdrop[3]).positionAt(focusPoint).x-10000+Game.random.nextInt(20000), ((Coin) backdrop[3]).positionAt(focusPoint).y-10000+Game.random.nextInt(20000), ((Coin) backdrop[3]).positionAt(focusPoint).z-10000+Game.random.nextInt(20000));
                        else
                            ((TrackingUnit) health).onPosition(player.getTargetPos().x-30000+Game.random.nextInt(60000), player.getTargetPos().y-30000+Game.random.nextInt(60000), player.getTargetPos().z+(Game.random.nextInt(2) == 0 ? 30000 : -30000));
                    }
                }
                
            }
        }
		
		// Every sprite and hit marker must implement Updatable, or the casts below throw.
		if(sprites != null)
		for(int i = 0; i < sprites.length; i++) {
			((Updatable) sprites[i]).update(elapsed);
		}
		
		if(hitMarkers != null)
		for(int i = 0; i < hitMarkers.length; i++) {
			((Updatable) hitMarkers[i]).update(elapsed);
		}
	}
	
	public final boolean checkSpawner(int layer) {
		if(spawner != null) {
			// Asks the current spawner about the layer; false when there is none.
			return spawner.check(layer);
		}
		
		return false;
	}
	
	public final void pause() {
		// Only sets the flag; loadLevel clears it.
		paused = true;
	}

	public final boolean isPaused() {
		return paused;
	}
	
	public final void clearMission() {
		spawner = null;
		escortSpawner = null;
	}

	public final GameObject[] getSprites() {
		return this.sprites;
	}
	
	public final boolean checkEscortSpawner(int layer) {
		if(escortSpawner != null) {
			return escortSpawner.check(layer);
		}
		
		return false;
	}
	
	private void showDialogue(boolean primary, int group) {
		// Only in free roam and once the player has a renderer.
		if(this.player != null && this.player.renderer != null && GameState.getCurrentMessage().isEmpty())
		{
			pickups = new TriggerCondition[1];
			
			// Speaker by group: 2 uses 24, 0 uses 23, 3 uses 21, and any other uses 22. Primary
			// lines pick from 250 to 252 and others from 247 to 249.
			int unit = (group == 2 ? 24 : (group == 0 ? 23 : (group == 3 ? 21 : 22)));
			short msg = (short)((primary ? 250 : 247)+Game.random.nextInt(3));
			
			// Replaces pickups with this one line and hands it to the player's renderer.
			pickups[0] = new TriggerCondition(msg,unit,5,0);
			
			this.player.renderer.setItems(pickups);
			this.player.renderer.expire();
		}
	}
	
	public final void reportDefeat(int unit, boolean primary) {
		if(this.targets != null)
			for(int i = 0; i < this.targets.length; i++) {
				// Every target of the defeated kind is alerted. The dialogue appears only on the
				// first primary report of a load.
				if(this.targets[i].kindId == unit) {
					this.targets[i].node.setAlerted(true);
				}
			}
		
		if(!primaryDone && primary) {
			primaryDone = true;
			showDialogue(true, unit);
		}
	}
	
	public final void reportHit(int kind) {
		// Only the first hit of a load shows the dialogue.
		if(!secondaryDone) {
			secondaryDone = true;
			showDialogue(false, kind);
		}
	}

	// does not unload the renderer
	public final void release()
	{
		// Assets are released first. Then each owned object is disposed or destroyed, and its
		// field is cleared.
		AssetLoader.releaseResources();

		if(backdrop != null) {
			for(int i = 0; i < backdrop.length; i++) {
				if(backdrop[i] != null) {
					backdrop[i].dispose();
					backdrop[i] = null;
				}
			}
		}
		
		backdrop = null;
		
		if(overlay != null) overlay.destroy();
		overlay = null;
		
		if(secondaryOverlay != null) secondaryOverlay.destroy();
		secondaryOverlay = null;

		if(sprites != null)
		for(int i = 0; i < sprites.length; i++) {
			sprites[i].destroy();
		}
		
		sprites = null;

		if(hitMarkers != null)
		for(int i = 0; i < hitMarkers.length; i++) {
			hitMarkers[i].destroy();
		}
		
		hitMarkers = null;
		
		// The asteroids in enemies are left in place; the next phase 1 disposes them before
		// building a new field.
		if(player != null) player.dispose();
		player = null;
		
		if(targets != null)
		for(int i = 0; i < targets.length; i++) {
			targets[i].dispose();
		}
		
		targets = null;

		if(route != null) route.release();
		route = null;

		if(altRoute != null) altRoute.release();
		altRoute = null;

		if(patrolRoute != null) patrolRoute.release();
		patrolRoute = null;

		pickups = null;
		spawner = null;
		escortSpawner = null;
		
		// loaded stays true, so the next loadLevel call runs phase 0 and phase 1 together.
		loadPhase = 0;
		
		System.gc();
	}
	
}
