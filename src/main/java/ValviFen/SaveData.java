/*
 * Holds one saved game as public fields and, through apply, pushes them into the running game.
 * GameState receives progress, counters, missions, equipment and the record values, Game receives
 * the display and tracking toggles, MapUtils the visited map and Defaults the upgrade levels.
 * apply starts with GameState.reset, so each value it sets replaces a fresh default rather than
 * mixing with the game in progress. toString gives a short text summary of a save.
 */
package ValviFen;

public final class SaveData {
	/**
	 * Progress and selection values; apply hands each to the GameState member of matching meaning,
	 * such as credits to setMoney and level to setStage.
	 */
	public int credits, playerIndex, playerCount,
		sectorIndex, subModeIndex, rating, extraIndex, threatLevel, dangerLevel,
		primaryMission, secondaryMission, tierCounter, unlockCount, cargoUnits, mapIndex;
	public int kills, missionCount, lastWorth, shieldTier, hullTier, armorTier, rescueCount, dockedCount;
	public int level, score, stationsVisited, killStreak, dockCount, lootCount, hitCount, 
		deathCount, pickupCount, scanCount, jumpCount;
	public int[] counters;

	/**
	 * In apply, stash becomes GameState's ship and secondaryItem its station, while equipment goes
	 * to setAreas.
	 */
	public ItemInstance stash;
	public ItemDef[] equipment;
	public int modeIndex, rawOffset;
	public ItemDef  secondaryItem;

	public int[] upgradeLevels;

	public long playTime, elapsedTicks;
	public String[] playerNames;

	public Joystick joystick;
	public ItemProgress[] itemProgress;
	public ItemData[] itemData;
	public Mission[] missions;
	public GameMessage primaryShip, secondaryShip;

	/**
	 * apply hands these to GameState as the same arrays, with rawOffset alongside rawData.
	 */
	public byte[] rawData, blob, extra;

	/**
	 * weaponsOwned and weaponsEnabled get 11 entries in the constructor; apply gives these very
	 * arrays to GameState, so later changes there show up here too.
	 */
	public boolean[] flags, weaponsOwned, weaponsEnabled;
	public int[] indexes;

	/**
	 * Display and tracking toggles, copied one for one onto the same-named Game fields.
	 */
	public boolean hudVisible, radarVisible, 
						soundEnabled, musicEnabled, 
						vibrationEnabled, helpShown, 
						autoTarget, invertLook,
						mirrorLook, showNames,
						showBars, showMarkers, 
						showTrails, shadowsEnabled, 
						lowDetail, fullscreen, 
						smoothing, trackShip, 
						trackEnemies, trackCargo, 
						trackStations, trackMissions,
						trackWaypoints, trackPlayers, 
						trackSectors, trackNav, trackEvents;

	public long autoSaveTime, sessionTime;

	/**
	 * 22 flags each: sectorsCleared goes to GameState.setUnlocked and sectorsVisited to
	 * setDiscovered.
	 */
	public boolean[] sectorsCleared = new boolean[22];
	public boolean[] sectorsVisited = new boolean[22];
	/**
	 * 100 map flags for MapUtils.setVisited.
	 */
	public boolean[] visited = new boolean[100];

	public String saveName;

	// Record values with no use in this game, kept so that a save loads back as it was written.
	public int experience, health, maxHealth, stamina, maxStamina, reputation, chapter, posX, posY, direction, mode,
		bonus, deaths, wins, losses, draws, rank, shopIndex, difficulty, ammo, maxAmmo, weaponIndex, armor, maxArmor,
		lives, continues, bossIndex, eventIndex, nameSelection, nameCursor, extraInt;
	public long lastSaveTime, startTime, totalTime;
	public boolean[] weaponFlags, skillFlags, eventFlags;
	public int[] itemCounts, killCounts;
	public byte[] areaStates, doorStates;
	public String[] names;

	public void apply() {
		// Everything below overwrites values reset here, so the reset must stay first.
		GameState.reset();
		MapUtils.setVisited(visited);
		GameState.setLastWorth(lastWorth);
		GameState.setMoney(credits);
		GameState.setRating(rating);
		GameState.setPlayTime(playTime);
		GameState.kills = kills;
		GameState.setMissionCount(missionCount);
		GameState.setStage(level);
		GameState.setLastWorth(lastWorth);
		GameState.setThreatLevel(threatLevel);
		GameState.setDangerLevel(dangerLevel);
		GameState.setHullTier(hullTier);
		GameState.setShieldTier(shieldTier);
		GameState.setArmorTier(armorTier);
		GameState.setStationsVisited(stationsVisited);
		GameState.primaryMission = primaryMission;
		GameState.secondaryMission = secondaryMission;
		GameState.tierCounter = tierCounter;
		GameState.unlockCount = unlockCount;
		GameState.setCargoUnits(cargoUnits);
		GameState.setMainMission(primaryShip);
		GameState.setSideMission(secondaryShip);

		GameState.setAreas(equipment);

		// These and the later array and table fields are assigned by reference, so GameState and
		// this record share them from here on.
		GameState.weaponsOwned = weaponsOwned;
		GameState.weaponsEnabled = weaponsEnabled;
		GameState.modeIndex = modeIndex;
		GameState.subModeIndex = subModeIndex;
		GameState.extraIndex = extraIndex;
		GameState.mapIndex = mapIndex;

		GameState.setUnlocked(sectorsCleared);
		GameState.sectorIndex = sectorIndex;
		GameState.setDiscovered(sectorsVisited);

		GameState.score = score;
		GameState.elapsedTicks = elapsedTicks;
		GameState.dockCount = dockCount;
		GameState.rescueCount = rescueCount;
		GameState.killStreak = killStreak;
		GameState.hitCount = hitCount;
		GameState.lootCount = lootCount;
		GameState.deathCount = deathCount;
		GameState.pickupCount = pickupCount;
		GameState.dockedCount = dockedCount;
		GameState.scanCount = scanCount;
		GameState.jumpCount = jumpCount;

		// Upgrades go back to their defaults first, so a save with no upgradeLevels loads with
		// default upgrades rather than those of the previous game.
		Defaults.resetUpgrades();
		if (this.upgradeLevels != null) {
			Defaults.setUpgrades(upgradeLevels);
		}

		GameState.setShip(stash);
		GameState.setStation(secondaryItem);

		GameState.setCurrentMessage(GameMessage.EMPTY);
		// The intro's story step is the mission in flight wherever it starts, as after GameState.reset.
		if (level == 0) {
			GameState.setCurrentMessage(GameState.getMainMission());
		}
		GameState.setJoystick(joystick);
		GameState.items = itemProgress;
		GameState.itemData = itemData;
		GameState.missions = missions;
		GameState.playerNames = playerNames;
		GameState.playerCount = playerCount;
		GameState.playerIndex = playerIndex;
		GameState.rawData = rawData;
		GameState.rawOffset = rawOffset;
		GameState.flags = flags;
		GameState.counters = counters;
		GameState.indexes = indexes;
		GameState.blob = blob;
		GameState.extra = extra;

		// Game's settings are overwritten as saved; since the constructor sets them all false, a
		// record that was never filled in turns every toggle off.
		Game.hudVisible = hudVisible;
		Game.radarVisible = radarVisible;
		Game.soundEnabled = soundEnabled;
		Game.musicEnabled = musicEnabled;
		Game.vibrationEnabled = vibrationEnabled;
		Game.helpShown = helpShown;
		Game.autoTarget = autoTarget;
		Game.invertLook = invertLook;
		Game.mirrorLook = mirrorLook;
		Game.showNames = showNames;
		Game.showBars = showBars;
		Game.showMarkers = showMarkers;
		Game.showTrails = showTrails;
		Game.shadowsEnabled = shadowsEnabled;
		Game.lowDetail = lowDetail;
		Game.fullscreen = fullscreen;
		Game.smoothing = smoothing;
		Game.trackShip = trackShip;
		Game.trackEnemies = trackEnemies;
		Game.trackCargo = trackCargo;
		Game.trackStations = trackStations;
		Game.trackMissions = trackMissions;
		Game.trackWaypoints = trackWaypoints;
		Game.trackPlayers = trackPlayers;
		Game.trackSectors = trackSectors;
		Game.trackNav = trackNav;
		Game.trackEvents = trackEvents;
		GameState.autoSaveTime = autoSaveTime;

		GameState.sessionTime = sessionTime;
		GameState.chapter = chapter;
		GameState.experience = experience;
		GameState.health = health;
		GameState.maxHealth = maxHealth;
		GameState.stamina = stamina;
		GameState.maxStamina = maxStamina;
		GameState.reputation = reputation;
		GameState.posX = posX;
		GameState.posY = posY;
		GameState.direction = direction;
		GameState.mode = mode;
		GameState.bonus = bonus;
		GameState.deaths = deaths;
		GameState.wins = wins;
		GameState.losses = losses;
		GameState.draws = draws;
		GameState.rank = rank;
		GameState.shopIndex = shopIndex;
		GameState.lastSaveTime = lastSaveTime;
		GameState.difficulty = difficulty;
		GameState.ammo = ammo;
		GameState.maxAmmo = maxAmmo;
		GameState.weaponIndex = weaponIndex;
		GameState.armor = armor;
		GameState.maxArmor = maxArmor;
		GameState.lives = lives;
		GameState.continues = continues;
		GameState.bossIndex = bossIndex;
		GameState.eventIndex = eventIndex;
		GameState.names = names;
		GameState.nameSelection = nameSelection;
		GameState.nameCursor = nameCursor;
		GameState.extraInt = extraInt;
		GameState.eventFlags = eventFlags;
		GameState.itemCounts = itemCounts;
		GameState.killCounts = killCounts;
		GameState.areaStates = areaStates;
		GameState.doorStates = doorStates;
		GameState.startTime = startTime;
		GameState.totalTime = totalTime;

		// Once MapUtils has the flags, the reference is dropped, so apply runs once per record; a
		// second call would hand MapUtils null.
		visited = null;
	}

	/**
	 * Each line is a label, tabs, the value and a newline, with a blank line after credits;
	 * playTime is formatted by AssetLoader.formatTime.
	 */
	public String toString() {
		return new StringBuffer()
			.append("Playing time: \t\t").append(AssetLoader.formatTime(playTime)).append("\n")
			.append("Level: \t\t").append(level).append("\n")
			.append("Credits: \t\t").append(credits).append("\n\n")
			.append("Rating: \t\t").append(rating).append("\n")
			.append("Kills: \t\t").append(kills).append("\n")
			.append("MissionCount: \t\t").append(missionCount).append("\n")
			.append("LastWorth: \t\t").append(lastWorth).append("\n")
			.append("StationsVisited: \t\t").append(stationsVisited).append("\n")
			.toString();
	}

	/**
	 * Besides the sector and map arrays set at their declarations, only the weapon arrays are
	 * allocated here. The remaining arrays stay null until filled, and apply passes them on as
	 * they are.
	 */
	public SaveData() {
		this.weaponsOwned = new boolean[11];
		this.weaponsEnabled = new boolean[11];
		this.hudVisible = false;
		this.radarVisible = false;
		this.soundEnabled = false;
		this.musicEnabled = false;
		this.vibrationEnabled = false;
		this.helpShown = false;
		this.autoTarget = false;
		this.invertLook = false;
		this.mirrorLook = false;
		this.showNames = false;
		this.showBars = false;
		this.showMarkers = false;
		this.showTrails = false;
		this.shadowsEnabled = false;
		this.lowDetail = false;
		this.fullscreen = false;
		this.smoothing = false;
		this.trackShip = false;
		this.trackEnemies = false;
		this.trackCargo = false;
		this.trackStations = false;
		this.trackMissions = false;
		this.trackWaypoints = false;
		this.trackPlayers = false;
		this.trackSectors = false;
		this.trackNav = false;
		this.trackEvents = false;
		this.autoSaveTime = 0;
		this.sessionTime = 0;
	}
}
