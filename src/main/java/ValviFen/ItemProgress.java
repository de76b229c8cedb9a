package ValviFen;

/**
 * Tracks the remaining per-id amounts of one catalog entry and what
 * has been spent on it.
 */
public final class ItemProgress {

    public String sourceId;
    public boolean active;
    public int boughtAt;
    /** Remaining amount for each id of this entry. */
    public int[] counts;
    public int spent;
    /** Number of times {@link #reset()} has been called. */
    public int resets;

    private int maxLevel;
    int itemIndex;
    int initialLimit;

    public ItemProgress(int catalogIndex) {
        this.itemIndex = catalogIndex;
        // Entries of kind 1 allow 10 levels, all others 1.
        this.maxLevel = AssetCatalog.getItemTable()[catalogIndex].getKind() == 1 ? 10 : 1;
        this.boughtAt = -1;
        ItemStack t = AssetCatalog.getItemTable()[catalogIndex];
        int[] costs = AssetCatalog.getItemTable()[catalogIndex].getDataB();
        if (t.getDataA() != null) {
            this.counts = new int[t.getDataA().length];
            for (int i = 0; i < counts.length; i++) {
                this.counts[i] = costs[i];
            }
        }
        this.active = false;
        this.resets = 0;
        this.initialLimit = maxLevel;
    }

    /**
     * Records the first valid {@code boughtAt}, then subtracts
     * {@code count} from the matching id and adds its price times
     * {@code count} to {@link #spent}.
     */
    public final void applyPurchase(ItemStack it, int count, int boughtAt) {
        if (this.boughtAt < 0 && boughtAt >= 0) {
            this.boughtAt = boughtAt;
            this.sourceId = GameState.getProfile().getName();
        }
        it.setPendingOut(0);
        int[] ids = getIds();
        if (ids == null) return;
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] != it.getTypeId()) continue;
            counts[i] -= count;
            spent += it.getPower() * count;
            return;
        }
    }

    public final boolean isComplete() {
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] > 0) return false;
        }
        return true;
    }

    public final int[] getIds() {
        return AssetCatalog.getItemTable()[itemIndex].getDataA();
    }

    private int[] getCosts() {
        return AssetCatalog.getItemTable()[itemIndex].getDataB();
    }

    /** Initial amount for the given id, or {@code 0} if absent. */
    public final int costOf(int gradeId) {
        int[] ids = getIds();
        int[] costs = getCosts();
        for (int i = 0; i < costs.length; i++) {
            if (ids[i] == gradeId) {
                return costs[i];
            }
        }
        return 0;
    }

    public final int levelOf(int gradeId) {
        int[] ids = getIds();
        for (int i = 0; i < counts.length; i++) {
            if (ids[i] == gradeId) {
                return counts[i];
            }
        }
        return 0;
    }

    /**
     * Average fractional completion over all ids:
     * {@code (initial - current) / initial}, divided by the id count.
     */
    public final float progress() {
        float r = 0f;
        int[] costs = getCosts();
        for (int i = 0; i < costs.length; i++) {
            r += (float) (costs[i] - this.counts[i]) / (float) costs[i]
                    / this.counts.length;
        }
        return r;
    }

    public final int getMaxLevel() {
        return this.maxLevel;
    }

    public final boolean isUntouched() {
        return this.spent == 0;
    }

    /** Restores the entry to its initial state and counts the reset. */
    public final void reset() {
        this.resets++;
        // Restore counts to their initial amounts.
        int[] costs = getCosts();
        for (int i = 0; i < this.counts.length; i++) {
            this.counts[i] = costs[i];
        }
        this.spent = 0;
        this.boughtAt = -1;
        this.initialLimit = this.maxLevel;
        GameState.save();
    }
}
