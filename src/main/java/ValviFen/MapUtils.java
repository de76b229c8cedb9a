/*
 * Static star-map helpers: each lookup loads system or station data through a new GameDataLoader,
 * distances come from an integer square root of squared differences, and rankSpawns orders item
 * entries 154 to 164 by how close their systems lie to a station. scratchA, scratchB and visited
 * are static, so every caller shares them.
 */
package ValviFen;

/**
 * 星图工具类
 * 提供星系、星站查询、距离计算、访问追踪等功能
 */
public final class MapUtils {

    private static Vec3 scratchA = new Vec3();  // 临时向量A
    private static Vec3 scratchB = new Vec3();  // 临时向量B
    private static boolean[] visited = new boolean[100]; // 星图访问标记数组

    /**
     * 获取指定索引的星系信息
     * @param index 星系索引
     * @return 星系信息，索引为负时返回null
     */
    public static ItemInfo getTile(int index) {
        if (index < 0) return null;

        GameDataLoader loader = new GameDataLoader();
        ItemInfo[] systems = loader.loadSystems();
        // 时间为0时初始化星图标记
        if (GameState.getPlayTime() == 0L) {
            // At zero play time the discovered flags are seeded from each system's isFlagged
            // value, indexing systems by the flag array's positions, so there must be at least as
            // many systems as flags.
            boolean[] v = GameState.getDiscovered();
            for (int i = 0; i < v.length; i++) {
                v[i] = systems[i].isFlagged();
            }
        }
        return systems[index];
    }

    /**
     * 获取指定索引的星站定义
     * @param index 星站索引
     * @return 星站定义，索引为负时返回fallbackItem
     */
    public static ItemDef getZone(int index) {
        if (index < 0) return GameState.fallbackItem;
        GameDataLoader loader = new GameDataLoader();
        return loader.getStation(index);
    }

    public static void setVisited(boolean[] v) {
        // Keeps the given array itself, so markVisited then writes into the caller's array.
        visited = v;
    }

    public static boolean[] getVisited() {
        return visited;
    }

    /**
     * 标记指定星系已访问
     * @param index 星系索引
     */
    public static void markVisited(int index) {
        visited[index] = true;
    }

    /**
     * 计算两坐标间距离评分（距离越近评分越高，最高100）
     * @param x1 起点X
     * @param y1 起点Y
     * @param x2 终点X
     * @param y2 终点Y
     * @return 距离评分
     */
    public static int scoreDistance(int x1, int y1, int x2, int y2) {
        // Returns 100 minus the rawDistance value: identical points score 100, and the score goes
        // negative beyond 100 units.
        return 100 - (MathUtil.sqrt((long) ((((x2 - x1) * (x2 - x1)) + ((y2 - y1) * (y2 - y1))) << 12)) >> 12);
    }

    /**
     * 计算两坐标间原始距离
     * @param x1 起点X
     * @param y1 起点Y
     * @param x2 终点X
     * @param y2 终点Y
     * @return 距离值
     */
    public static int rawDistance(int x1, int y1, int x2, int y2) {
        return MathUtil.sqrt((long) ((((x2 - x1) * (x2 - x1)) + ((y2 - y1) * (y2 - y1))) << 12)) >> 12;
    }

    /**
     * 计算两个星系的三维距离（乘以缩放因子）
     * @param fromTile 起始星系
     * @param toTile 目标星系
     * @return 实际距离
     */
    public static float tileDistance(ItemInfo fromTile, ItemInfo toTile) {
        if (fromTile.equals(toTile)) {
            return 0.0F;
        } else {
            // Axes are getLevel, getIcon and getPrice divided by ten; the integer distance is
            // scaled by 18.85, so a distance of 10 returns 188.5.
            scratchA.set(fromTile.getLevel(), fromTile.getIcon(), fromTile.getPrice() / 10);
            scratchB.set(toTile.getLevel(), toTile.getIcon(), toTile.getPrice() / 10);
            scratchA.subtract(scratchB);
            return (MathUtil.sqrt((long) ((((scratchA.x * scratchA.x) + (scratchA.y * scratchA.y)) + (scratchA.z * scratchA.z)) << 12)) >> 12) * 18.85F;
        }
    }

    /**
     * 按距离评分对编号 154~164 的条目降序排序
     * @param d 起点星站
     * @return 编号与评分交替排列的数组
     */
    public static int[] rankSpawns(ItemDef d) {
        boolean skipped = GameState.isSkipped();
        ItemInfo[] systems = skipped ? null : new GameDataLoader().loadSystems();
        ItemStack[] interactive = AssetCatalog.getItemTable();
        int[] scoresTemp = new int[11];
        int[] idxTemp = new int[11];
        int count = 0;
        for (int i = 154; i < 164; i++) {
            idxTemp[count] = i;
            // When skipped, count never advances, so slot 0 is rewritten each pass and ends
            // holding 163 with score 0, while slots 1 to 9 stay 0.
            scoresTemp[count] = skipped ? 0 : (byte) scoreDistance(systems[d.getLevel()].getLevel(), systems[d.getLevel()].getIcon(), systems[interactive[i].getWeight()].getLevel(), systems[interactive[i].getWeight()].getIcon());
            if (skipped) continue;
            if (scoresTemp[count] < 50) {
                scoresTemp[count] = 0;
            }
            count++;
        }
        // Entry 164 fills the last slot, scoring 100 when skipped so it sorts first, otherwise 0.
        idxTemp[10] = 164;
        scoresTemp[10] = skipped ? 100 : 0;
        boolean sorted;
        // Descending bubble sort that swaps only on a strictly lower predecessor, so equal scores
        // keep their order.
        do {
            sorted = true;
            for (int i = 1; i < scoresTemp.length; i++) {
                int prev = scoresTemp[i - 1];
                int atIndex = scoresTemp[i];
                if (prev < atIndex) {
                    int mapSet = scoresTemp[i - 1];
                    int mapFocusET = idxTemp[i - 1];
                    scoresTemp[i - 1] = scoresTemp[i];
                    idxTemp[i - 1] = idxTemp[i];
                    scoresTemp[i] = mapSet;
                    idxTemp[i] = mapFocusET;
                    sorted = false;
                }
            }
        } while (!sorted);
        for (int i = 0; i < scoresTemp.length; i++) {
            if (scoresTemp[i] > 0) {
                // Positive scores lose twice their rank: 90 at rank 0 stays 90, 70 at rank 3
                // becomes 64.
                scoresTemp[i] = (byte) (scoresTemp[i] - (i << 1));
            }
        }
        // 22 values as (entry number, score) pairs in sorted order.
        int[] result = new int[scoresTemp.length << 1];
        for (int i = 0; i < result.length; i += 2) {
            result[i] = idxTemp[i / 2];
            result[i + 1] = scoresTemp[i / 2];
        }
        return result;
    }
}
