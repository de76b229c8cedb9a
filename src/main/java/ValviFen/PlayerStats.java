package ValviFen;

/**
 * The player's progress as sent for the online ranking (built by LoginScreen.buildStats): the
 * single values in argument order, then the type lists of three inventory groups (null when empty).
 */
public final class PlayerStats {
	final int[] values;
	final int[][] lists;

	public PlayerStats(int score, int lives, int level, int kills, int sector, int fuel, int unlockCount,
			int missionsDone, int armor, int cargo, int energy, int ammo, int minX, int maxX, int minY,
			int maxY, int sectorId, int shipKind, int shipTier, int levelIndex, int missionDone,
			int chapter, int selectedSlot, int slot8Type, int[] weapons, int[] devices, int[] sectors,
			int current) {
		values = new int[] { score, lives, level, kills, sector, fuel, unlockCount, missionsDone, armor,
				cargo, energy, ammo, minX, maxX, minY, maxY, sectorId, shipKind, shipTier, levelIndex,
				missionDone, chapter, selectedSlot, slot8Type, current };
		lists = new int[][] { weapons, devices, sectors };
	}
}
