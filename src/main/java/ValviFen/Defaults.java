package ValviFen;

/**
 * Ship upgrades bought from agents, saved with the game: kind 0 for subtypes 0 and 1, kind 1 for
 * subtypes 2 and 3. Also the medal levels seen at the last hub save, to tell which are new.
 */
public final class Defaults {
   /** Highest level of each upgrade kind. */
   public static final int MAX_LEVEL = 3;
   private static int[] values = new int[2];
   private static int[] seenMedals;
   public static boolean guestsPay;

   public static int[] getValues() {
      return values;
   }

   public static void setUpgrades(int[] levels) {
      values = levels;
   }

   public static void resetUpgrades() {
      values = new int[2];
   }

   private static int kindOf(int subtype) {
      return subtype != 2 && subtype != 3 ? 0 : 1;
   }

   public static int getLevel(int kind) {
      return values[kind];
   }

   public static boolean canUpgrade(int subtype) {
      return values[kindOf(subtype)] < MAX_LEVEL;
   }

   public static void upgrade(int subtype) {
      ++values[kindOf(subtype)];
   }

   /** Per medal, the level reached since the last save(); 0 where none. */
   public static int[] getCounts() {
      int[] levels = ProfileData.medalLevels();
      int[] counts = new int[levels.length];
      for (int i = 0; i < levels.length; i++) {
         if (seenMedals == null || levels[i] > seenMedals[i]) {
            counts[i] = levels[i];
         }
      }
      return counts;
   }

   public static boolean hasNewBadge() {
      int[] counts = getCounts();
      for (int i = 0; i < counts.length; i++) {
         if (counts[i] > 0) {
            return true;
         }
      }
      return false;
   }

   /** Marks the current medal levels as seen. */
   public static void save() {
      seenMedals = ProfileData.medalLevels();
   }

   /** Sum of all medal levels. */
   public static int getCurrent() {
      int[] levels = ProfileData.medalLevels();
      int sum = 0;
      for (int i = 0; i < levels.length; i++) {
         sum += levels[i];
      }
      return sum;
   }

   /** The hub marks the play time it was last shown at; cargo ages while the ship is away. */
   public static void setSaveTime(long time) {
      GameState.saveTime = time;
   }

   /** Whether guests taken aboard pay the player rather than being paid. */
   public static boolean paysPlayer() {
      return guestsPay;
   }

   /** Gathers the statistics the medals count; the hub does it on each visit. */
   public static void reset() {
      long[] stats = ProfileData.medalStats;
      stats[0] = GameState.getPlayTime();
      stats[1] = GameState.score;
      stats[2] = GameState.winCount();
      stats[3] = GameState.raceCount();
      stats[4] = GameState.getStage();
      stats[5] = GameState.topSpeed();
      stats[6] = GameState.bestStreak();
      stats[7] = GameState.crashCount();
      stats[8] = GameState.secretsFound;
      stats[9] = GameState.perfectRuns;
      stats[10] = GameState.jumpCount;
      stats[11] = GameState.bonusCount;
      stats[12] = GameState.penaltyCount;
      stats[13] = GameState.lapCount;
      stats[14] = GameState.dailyCount;
   }

   /** A destination chosen on the star map. */
   public static void apply() {
      ++GameState.jumpCount;
   }

   /** The ship docks at the station. */
   public static void apply(PlayerController world) {
      ++GameState.dockCount;
   }
}
