package ValviFen;

/**
 * The static game state of one campaign: money, story stage, station and system, the ship, the
 * story mission, the contract and the mission in flight, standings, star charts and tallies.
 * reset() starts a new game; SaveData.apply() restores a saved one.
 */
public final class GameState {
   private static int money;
   private static int stage;
   private static long playTime;
   private static ItemDef station;
   private static ItemInfo system;
   private static ItemDef target;
   private static ItemDef[] areas = new ItemDef[3];
   private static ItemInstance ship;
   private static GameMessage currentMessage = GameMessage.EMPTY;
   private static GameMessage mainMission = GameMessage.EMPTY;
   private static GameMessage sideMission = GameMessage.EMPTY;
   private static GameMessage lastMessage;
   private static Joystick joystick = new Joystick();
   private static ProfileData profile = new ProfileData();
   /** Star charts bought or found, by system id (item type - 132). */
   private static boolean[] unlocked = new boolean[22];
   /** Systems shown on the star map, by system id. */
   private static boolean[] discovered = new boolean[22];

   /** The station the game returns to from the vortex and after a crash in the open. */
   public static ItemDef homeStation;
   /** Id of the last station left in normal space. */
   public static int savedZone;
   public static ItemDef focusPlanet;
   /** What MapUtils.getZone gives for a negative index. */
   public static ItemDef fallbackItem = new ItemDef();
   public static int routeItem = -1, routeSystem = -1, routePlanet = -1;
   /** The ship's hull, shield and armor kept across screen changes; -1 = none kept. */
   public static int lastX = -1, lastY = -1, lastZ = -1;
   /**
    * The story step that began at the hub (its stage and station) during this docking: it waits
    * until the player has left, which clears these (GameScreen's launch).
    */
   public static int pendingStage = -1, pendingLevel = -1, pendingSlot = -1;

   /** Station agents. */
   public static Mission[] missions;
   /** Blueprint progress, one entry per craftable item. */
   public static ItemProgress[] items;
   /** Deliveries waiting at a station: id = item, level = station id, count = quantity. */
   public static ItemData[] itemData;

   /** Hired wingmen: names, countdown in ms, ship kind and portrait. */
   public static String[] partyNames;
   public static int partyTimer, partyKind, guestCount;
   public static byte[] partyData;
   /** Passengers carried for a type-11 contract. */
   public static int passengers;

   /** Mission deadline in ms, the station id it points at and its reward. */
   public static long timer;
   public static int[] pendingTarget;
   public static int rewardAmount;

   public static int score, kills, bonusPoints, rewardCredits, lockCount;
   public static int escapedCount, asteroidsDestroyed, hitCount;
   private static int stationsVisited;
   public static long saveTime, loadingTime, loadCount;
   public static int[] stageCodes, scores;
   public static int[] maxPower = new int[176], minPower = new int[176];
   public static byte[] maxPowerLocation = new byte[176], minPowerLocation = new byte[176];

   /** The story stages Level has a scene for (its scripted stages), in order. */
   private static final int[] FLIGHT_STAGES = {0, 1, 4, 7, 14, 16, 21, 24, 25, 26, 28, 29, 36, 38, 40, 41};
   /** A story step's reward per stage reached. */
   private static final int STORY_REWARD = 500;

   public static boolean docked, gpsMode, safeZone, skirmish, skipped, vortexOpen, menuOpen;
   public static boolean extendedRange;

   // Saved values with no reader in this game.
   private static int rating, missionCount, lastWorth, threatLevel, dangerLevel, hullTier, shieldTier, armorTier,
         cargoUnits;
   public static int primaryMission, secondaryMission, tierCounter, unlockCount;
   public static int modeIndex, subModeIndex, extraIndex, mapIndex, sectorIndex;
   public static int dockCount, rescueCount, killStreak, lootCount, deathCount, pickupCount, dockedCount, scanCount,
         jumpCount;
   public static long elapsedTicks, autoSaveTime, sessionTime;
   public static boolean[] weaponsOwned = new boolean[11], weaponsEnabled = new boolean[11];
   public static String[] playerNames;
   public static int playerCount, playerIndex, rawOffset;
   public static byte[] rawData, blob, extra;
   public static boolean[] flags;
   public static int[] counters, indexes;

   // Read by the profile and online stats; nothing in this game writes them.
   public static int bonusCount, penaltyCount, secretsFound, perfectRuns, lapCount, dailyCount;
   private static int raceCount, winCount, crashCount, retryCount, bestStreak, topSpeed;
   private static int fuel, energy;
   public static int lives, armor, ammo, sector, shipKind, shipTier, levelIndex, missionDone, chapter;
   // Values of the save record with no use in this game (see SaveData); arrays hold nothing.
   public static int experience, health, maxHealth, stamina, maxStamina, reputation, posX, posY, direction, mode,
         bonus, deaths, wins, losses, draws, rank, shopIndex, difficulty, maxAmmo, weaponIndex, maxArmor, continues,
         bossIndex, eventIndex, nameSelection, nameCursor, extraInt;
   public static long lastSaveTime, startTime, totalTime;
   public static boolean[] weaponFlags = new boolean[0], skillFlags = new boolean[0], eventFlags = new boolean[0];
   public static int[] itemCounts = new int[0], killCounts = new int[0];
   public static byte[] areaStates = new byte[0], doorStates = new byte[0];
   public static String[] names;
   // Counted by the agents' offers, read by nothing.
   public static int missionsViewed, declinedCount, rereadCount, skippedRatingChecks, skippedLocationChecks;

   /**
    * A new game: stage 0 at the starter station with the first ship of the table, the starting
    * money, the agents, no missions but the story one, and fresh standings and charts. The game
    * starts at the station of stage 1 (the arrival after the intro flight, and the first hub).
    */
   public static void reset() {
      stage = 0;
      playTime = 0L;
      money = 1000;
      score = 0;
      kills = 0;
      bonusPoints = 0;
      stationsVisited = 0;
      jumpCount = dockCount = hitCount = lootCount = pickupCount = 0;
      profile = new ProfileData();
      joystick = new Joystick();
      unlocked = new boolean[22];
      MapUtils.setVisited(new boolean[100]);
      // Seeded from the systems table by MapUtils.getTile while the play time is 0.
      discovered = new boolean[22];
      areas = new ItemDef[3];
      homeStation = GameDataLoader.getStation(stageCodes[1]);
      pendingStage = pendingLevel = -1;
      setStation(homeStation);
      // The chart of the home system is known from the start.
      unlocked[homeStation.getLevel()] = true;
      savedZone = homeStation.getId();
      target = null;
      // The first ship of the table carries the catalog's first gun and first target radar (61,
      // function 17: ship markers and locks), for the intro's instructors and after it, when the
      // hub hands out a fresh copy of that ship at stage 1.
      AssetCatalog.getShipTable()[0].install(AssetCatalog.getItemTable()[0].copyOne(), 0);
      AssetCatalog.getShipTable()[0].install(AssetCatalog.getItemTable()[61].copyOne(), 0);
      ship = AssetCatalog.getShipTable()[0].copy();
      lastX = lastY = lastZ = -1;
      missions = GameDataLoader.loadAgents();
      // One blueprint entry per catalog item that has a recipe.
      ItemStack[] catalog = AssetCatalog.getItemTable();
      int count = 0;
      for (int i = 0; i < catalog.length; i++) {
         if (catalog[i].getDataA() != null) {
            ++count;
         }
      }
      items = new ItemProgress[count];
      for (int i = 0, n = 0; i < catalog.length; i++) {
         if (catalog[i].getDataA() != null) {
            items[n++] = new ItemProgress(i);
         }
      }
      itemData = null;
      partyNames = null;
      partyTimer = 0;
      passengers = 0;
      timer = 0L;
      pendingTarget = null;
      sideMission = GameMessage.EMPTY;
      lastMessage = null;
      mainMission = storyMission();
      currentMessage = mainMission;
      Defaults.resetUpgrades();
   }

   public static int getMoney() {
      return money;
   }

   public static void setMoney(int value) {
      money = value;
   }

   /** A negative amount charges the player. */
   public static void addMoney(int amount) {
      money += amount;
   }

   public static int getStage() {
      return stage;
   }

   public static void setStage(int value) {
      stage = value;
   }

   /**
    * A gate departure (not the finale): the game goes on at the jump's destination. The story
    * stage moves only through its own steps (completeMission).
    */
   public static void advanceStage() {
      setStation(target);
   }

   public static boolean isTutorial() {
      return stage <= 1;
   }

   /** The story's last step is that of stage 44 (GameScreen's hub branch). */
   public static boolean isStoryFinished() {
      return stage > 44;
   }

   public static long getPlayTime() {
      return playTime;
   }

   public static void setPlayTime(long value) {
      playTime = value;
   }

   public static void advanceTime(long delta) {
      playTime += delta;
   }

   /** Counts down the hired wingmen's contract. */
   public static void timeLeft(long delta) {
      if (partyTimer > 0) {
         partyTimer -= (int) delta;
      }
   }

   public static ItemDef getStation() {
      return station;
   }

   /**
    * Also selects the station's system (none for a system index < 0) and keeps it first in the
    * list of the last stations, where the one left before it becomes the second.
    */
   public static void setStation(ItemDef value) {
      station = value;
      system = value == null ? null : MapUtils.getTile(value.getLevel());
      if (value != null) {
         if (areas[0] == null || areas[0].getId() != value.getId()) {
            System.arraycopy(areas, 0, areas, 1, areas.length - 1);
         }
         areas[0] = value;
      }
   }

   /** The star system of the current station, or null. */
   public static ItemInfo getCurrentSystem() {
      return system;
   }

   /** Per station of the current system, its texture index (0..19). */
   public static int[] getBodyTypes() {
      int[] ids = system.getMembers();
      int[] types = new int[ids.length];
      for (int i = 0; i < ids.length; i++) {
         types[i] = MapUtils.getZone(ids[i]).getTextureIndex();
      }
      return types;
   }

   /** The destination of the next jump. */
   public static ItemDef getTarget() {
      return target;
   }

   public static void setTarget(ItemDef value) {
      target = value;
   }

   /** The last stations visited, the current one first; saved with the game. */
   public static ItemDef[] getAreas() {
      return areas;
   }

   public static void setAreas(ItemDef[] value) {
      areas = value;
   }

   public static ItemInstance getShip() {
      return ship;
   }

   public static void setShip(ItemInstance value) {
      ship = value;
   }

   /** The mission in flight; EMPTY for free roam. */
   public static GameMessage getCurrentMessage() {
      return currentMessage;
   }

   /** The replaced message stays readable through getLastMessage. */
   public static void setCurrentMessage(GameMessage value) {
      if (!currentMessage.isEmpty()) {
         lastMessage = currentMessage;
      }
      currentMessage = value;
   }

   public static GameMessage getLastMessage() {
      return lastMessage;
   }

   /** The story mission (a cached message). */
   public static GameMessage getMainMission() {
      return mainMission;
   }

   public static void setMainMission(GameMessage value) {
      mainMission = value;
   }

   /** The contract taken from a station agent. */
   public static GameMessage getSideMission() {
      return sideMission;
   }

   public static void setSideMission(GameMessage value) {
      sideMission = value;
   }

   /**
    * The mission that this station completes on arrival, or null; only docked: the hub hands over a
    * contract to visit or deliver (types 0, 8, 11, 23) and unloads its cargo or passengers, and it
    * ends the story mission and a contract already won.
    */
   public static GameMessage getMessageAt(boolean docked, long time) {
      boolean waiting = pendingStage == stage && pendingLevel == station.getId();
      if (docked && ((isHere(mainMission) || isHubStep()) && !waiting || isHeldStep())) {
         return mainMission;
      }
      if (isHere(sideMission) && !sideMission.isCached() && docked && (sideMission.isLocked() || isVisit(sideMission))) {
         return sideMission;
      }
      return null;
   }

   /**
    * The mission to play in flight at this station: the contract taken for it first (a story step
    * here is also finished at the hub), then the story mission of a stage that Level has a scene
    * for; the other story steps end at the hub.
    */
   public static GameMessage getStationMission() {
      return isHere(sideMission) ? sideMission
            : (isHere(mainMission) || isUnbound(mainMission)) && hasFlightScene() ? mainMission : null;
   }

   /** Level's scripted stages (its story scenes). */
   private static boolean hasFlightScene() {
      return isStageIn(FLIGHT_STAGES);
   }

   private static boolean isStageIn(int[] stages) {
      for (int i = 0; i < stages.length; i++) {
         if (stages[i] == stage) {
            return true;
         }
      }
      return false;
   }

   /**
    * The step of stage 6 ends at the hub where the one before it ended, at once: GameScreen lets
    * no one leave at stage 6, so it cannot wait for a launch nor for its own station.
    */
   private static boolean isHeldStep() {
      return stage == 6 && !mainMission.isEmpty() && mainMission.isEnabled();
   }

   /**
    * A step bound to no station that Level has no scene for ends at the next hub; above stage 32
    * at the home station's (StarMap marks it there).
    */
   private static boolean isHubStep() {
      return isUnbound(mainMission) && !hasFlightScene() && (stage <= 32 || station.getId() == homeStation.getId());
   }

   /** A story step bound to no station (with a scene, it plays in the next flight, wherever it is). */
   private static boolean isUnbound(GameMessage message) {
      return !message.isEmpty() && message.isEnabled() && message.getLevel() < 0;
   }

   private static boolean isHere(GameMessage message) {
      return !message.isEmpty() && message.isEnabled() && station != null && message.getLevel() == station.getId();
   }

   private static boolean isVisit(GameMessage message) {
      int type = message.getType();
      return type == 0 || type == 8 || type == 11 || type == 23;
   }

   /** The current mission's success: its reward is paid when its box closes. */
   public static void markRead() {
      if (!currentMessage.isEmpty()) {
         currentMessage.setLocked(true);
      }
   }

   /**
    * The story step of this stage is done: the next stage's story mission starts, and takes over
    * as the mission in flight if the finished one was.
    */
   public static void completeMission() {
      ++stage;
      GameMessage next = storyMission();
      if (currentMessage == mainMission) {
         currentMessage = next;
      }
      mainMission = next;
   }

   /**
    * The story mission of the stage: a cached message at the stage's station (-1 and the stages
    * past the table have none, level -1) with the stage's mission text, as the mission list shows
    * it, and its reward as data length (paid when it is done). Like every cached message it has no
    * title: the save keeps a cached message's text, not its title (SaveManager.readBranch).
    */
   private static GameMessage storyMission() {
      if (isStoryFinished()) {
         return GameMessage.EMPTY;
      }
      // Stage 36's scene has the escort (type 12) spawned for its leader (Level.spawnWave's cached case).
      GameMessage story = new GameMessage(stage == 36 ? 12 : 0, STORY_REWARD * (stage + 1), stage < stageCodes.length ? stageCodes[stage] : -1);
      story.setDescription(replace(Game.texts.get(LevelNames.missionTextIds[stage]), story.getLevelName()));
      return story;
   }

   /**
    * A mission handled at a station: the story one completes (the next step, even here, waits
    * until the player has left), a contract is closed. Either stops being the mission in flight.
    */
   public static void consumeEvent(GameMessage message) {
      boolean inFlight = message == currentMessage;
      if (message == mainMission) {
         completeMission();
         pendingStage = stage;
         pendingLevel = station.getId();
      } else if (message == sideMission) {
         cancelEvent();
      }
      if (inFlight) {
         lastMessage = message;
         currentMessage = GameMessage.EMPTY;
      }
   }

   /** Closes the contract; its agent leaves unless permanent. */
   public static void cancelEvent() {
      if (!sideMission.isEmpty() && sideMission.getOwner() != null && !sideMission.getOwner().isPermanent()) {
         sideMission.getOwner().setActive(false);
      }
      sideMission = GameMessage.EMPTY;
   }

   public static void setPassengers(int count) {
      passengers = count;
   }

   /** Faction standings. */
   public static Joystick getJoystick() {
      return joystick;
   }

   public static void setJoystick(Joystick value) {
      joystick = value;
   }

   public static ProfileData getProfile() {
      return profile;
   }

   public static boolean[] getUnlocked() {
      return unlocked;
   }

   public static void setUnlocked(boolean[] value) {
      unlocked = value;
   }

   public static boolean[] getDiscovered() {
      return discovered;
   }

   public static void setDiscovered(boolean[] value) {
      discovered = value;
   }

   /** A station visited for the first time. */
   public static void onUnlock() {
      ++stationsVisited;
   }

   /** An escort lost or a target missed. */
   public static void onPlayerHit() {
      ++hitCount;
   }

   /** A contract's finished blueprint waits at the station where it was started. */
   public static void addDelivery(ItemProgress recipe) {
      int n = itemData == null ? 0 : itemData.length;
      ItemData[] list = new ItemData[n + 1];
      if (n > 0) {
         System.arraycopy(itemData, 0, list, 0, n);
      }
      list[n] = new ItemData(recipe);
      itemData = list;
   }

   public static boolean isDocked() {
      return docked;
   }

   /**
    * The story stages that fly by the vortex: 28 (its guards wait at it), 29 and 41 (flying into
    * it is fatal), 40 (the ally leads the way into it, and the player follows into stage 41).
    */
   private static final int[] VORTEX_STAGES = { 28, 29, 40, 41 };

   /**
    * A flight of this stage has the vortex open where the stage's scene puts it: GameplayScreen
    * turns GPS mode on for it (Level builds the vortex active; CutsceneDirector would move it before
    * the player only for hasFlag or Level.forced).
    */
   public static boolean isVortexStage() {
      return isStageIn(VORTEX_STAGES);
   }

   public static boolean isGpsMode() {
      return gpsMode;
   }

   public static boolean isSafeZone() {
      return safeZone;
   }

   public static boolean isSkirmish() {
      return skirmish;
   }

   public static boolean isSkipped() {
      return skipped;
   }

   /** The vortex is open in this system. */
   public static boolean hasFlag() {
      return vortexOpen;
   }

   public static boolean isMenuOpen() {
      return menuOpen;
   }

   public static boolean isLocked() {
      return lockCount > 0;
   }

   public static boolean isExtendedRange() {
      return extendedRange;
   }

   /** The ship's scanner is its fitted radar (function 17), by which TargetHud also times its locks. */
   public static int getScannerLevel() {
      return ship.findByFunction(17) != null ? 1 : 0;
   }

   public static void setRating(int value) {
      rating = value;
   }

   public static void setMissionCount(int value) {
      missionCount = value;
   }

   public static void setLastWorth(int value) {
      lastWorth = value;
   }

   public static void setThreatLevel(int value) {
      threatLevel = value;
   }

   public static void setDangerLevel(int value) {
      dangerLevel = value;
   }

   public static void setHullTier(int value) {
      hullTier = value;
   }

   public static void setShieldTier(int value) {
      shieldTier = value;
   }

   public static void setArmorTier(int value) {
      armorTier = value;
   }

   public static void setStationsVisited(int value) {
      stationsVisited = value;
   }

   public static void setCargoUnits(int value) {
      cargoUnits = value;
   }

   public static int getExperience() {
      return experience;
   }

   public static int getHealth() {
      return health;
   }

   public static int getMaxHealth() {
      return maxHealth;
   }

   public static int getStamina() {
      return stamina;
   }

   public static int getMaxStamina() {
      return maxStamina;
   }

   public static int getReputation() {
      return reputation;
   }

   public static int getPosX() {
      return posX;
   }

   public static int getPosY() {
      return posY;
   }

   public static int getDirection() {
      return direction;
   }

   public static int getMode() {
      return mode;
   }

   public static int raceCount() {
      return raceCount;
   }

   public static int winCount() {
      return winCount;
   }

   public static int crashCount() {
      return crashCount;
   }

   public static int retryCount() {
      return retryCount;
   }

   public static int bestStreak() {
      return bestStreak;
   }

   public static int topSpeed() {
      return topSpeed;
   }

   public static int getLives() {
      return lives;
   }

   public static int getFuel() {
      return fuel;
   }

   public static int getArmor() {
      return armor;
   }

   public static int getEnergy() {
      return energy;
   }

   /** Autosave to slot 3. */
   public static void save() {
      new SaveManager().saveSlot(3);
   }

   /** Fills the "#" placeholder. */
   public static String replace(String text, String value) {
      return replace(text, value, "#");
   }

   /** Replaces every occurrence of token in text by value. */
   public static String replace(String text, String value, String token) {
      StringBuffer sb = new StringBuffer();
      int from = 0;
      int at;
      while ((at = text.indexOf(token, from)) >= 0) {
         sb.append(text.substring(from, at)).append(value);
         from = at + token.length();
      }
      return sb.append(text.substring(from)).toString();
   }
}
