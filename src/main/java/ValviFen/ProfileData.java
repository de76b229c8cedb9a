package ValviFen;

/**
 * The pilot's profile (GameState.getProfile()) and the medal table: 15 medals of 3 levels, one
 * per profile statistic.
 */
public final class ProfileData {
   /** Per medal, the statistic value each of its three levels needs (see Defaults.reset for the statistics). */
   public static int[][] medalThresholds = {
         {3600000, 36000000, 180000000}, {100, 1000, 10000}, {10, 50, 200}, {10, 50, 200}, {10, 25, 42},
         {100, 200, 300}, {5, 15, 40}, {1, 10, 50}, {1, 5, 10}, {1, 10, 50}, {10, 100, 500}, {10, 50, 200},
         {1, 10, 50}, {10, 100, 500}, {1, 7, 30}};
   /** Per medal, the statistic it counts. */
   public static long[] medalStats = new long[15];

   private String name = "";
   private int mode;
   private int rank;
   private int experience;
   private int reputation;
   private boolean recordA, recordB, recordC;
   private int flags;

   /** Per medal, the number of levels its statistic reaches. */
   public static int[] medalLevels() {
      int[] levels = new int[medalThresholds.length];
      for (int i = 0; i < levels.length; i++) {
         while (levels[i] < medalThresholds[i].length && medalStats[i] >= medalThresholds[i][levels[i]]) {
            ++levels[i];
         }
      }
      return levels;
   }

   public static boolean isFlying() {
      return !GameState.isDocked();
   }

   /** Every medal at its top level. */
   public static boolean hasGoldenGlasses() {
      return lowestMedal() == 3;
   }

   /** Every medal at level 2 or more. */
   public static boolean hasBlackGlasses() {
      return lowestMedal() >= 2;
   }

   private static int lowestMedal() {
      int[] levels = medalLevels();
      int low = 3;
      for (int i = 0; i < levels.length; i++) {
         low = Math.min(low, levels[i]);
      }
      return low;
   }

   public String getName() {
      return name;
   }

   public int getMode() {
      return mode;
   }

   public int rankIndex() {
      return rank;
   }

   public int experience() {
      return experience;
   }

   public int reputation() {
      return reputation;
   }

   public boolean hasRecordA() {
      return recordA;
   }

   public boolean hasRecordB() {
      return recordB;
   }

   public boolean hasRecordC() {
      return recordC;
   }

   public boolean hasFlag(int flag) {
      return (flags & flag) != 0;
   }

   /** The ship values to carry into the next flight: none. */
   public int getX() {
      return -1;
   }

   public int getY() {
      return -1;
   }

   public int getZ() {
      return -1;
   }

   public boolean hasCompleted(ItemDef station) {
      return station != null && station.isUnlocked();
   }
}
