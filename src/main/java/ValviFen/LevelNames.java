package ValviFen;

/**
 * Text ids of the loading tips and of the story mission texts (one per stage up to the end of
 * the story), and the names of the current system's stations, kept until the next screen change.
 */
public final class LevelNames {
   public static final int[] tipTextIds = new int[20];
   public static final int[] missionTextIds = new int[45];
   private static String[] names;

   static {
      for (int i = 0; i < tipTextIds.length; i++) {
         tipTextIds[i] = 327 + i;
      }
      // 347..389; the texts after them are the bar's, so the last steps (43, 44) share the last one
      for (int i = 0; i < missionTextIds.length; i++) {
         missionTextIds[i] = 347 + Math.min(i, 42);
      }
   }

   /** The names of the current system's stations, in member order. */
   public static String[] getNames() {
      if (names == null) {
         int[] ids = GameState.getCurrentSystem().getMembers();
         names = new String[ids.length];
         for (int i = 0; i < ids.length; i++) {
            names[i] = MapUtils.getZone(ids[i]).getName();
         }
      }
      return names;
   }

   /** A new screen may be in another system. */
   public static void reset() {
      names = null;
   }
}
