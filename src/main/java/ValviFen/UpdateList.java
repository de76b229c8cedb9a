package ValviFen;

/**
 * Resizable array of updatable game objects.
 *
 * Grows by 1 slot on each overflow (no exponential growth).
 * Supports clear-without-dealloc for per-frame recycling.
 */
public final class UpdateList {
    private GameObject[] items = null;
    private int count = 0;

    /**
     * Adds an item to the list.
     *
     * First add: allocates array of size 1.
     * On overflow: grows array by exactly 1 slot.
     *
     * @param obj the object to add
     */
    public final void add(GameObject obj) {
        if (this.items == null) {
            this.items = new GameObject[1];
            this.items[0] = obj;
            this.count = 1;
            return;
        }

        // Growing by one slot copies the whole array on every add once it is full, so n adds cost
        // O(n²) element copies.
        if (this.count == this.items.length) {
            // Array full — grow by 1
            GameObject[] newArray = new GameObject[this.items.length + 1];
            System.arraycopy(this.items, 0, newArray, 0, this.items.length);
            newArray[this.items.length] = obj;
            this.items = newArray;
            this.count++;
        } else {
            // Write to next free slot
            this.items[this.count] = obj;
            this.count++;
        }
    }

    /**
     * Clears the list without deallocating the array.
     * Next add will overwrite existing slots.
     */
    public final void clear() {
        // Old references stay in their slots until they are overwritten.
        this.count = 0;
    }

    /**
     * Updates all stored items with the given time delta.
     *
     * @param delta time step
     */
    public final void updateAll(long delta) {
        // Only the first count slots are visited. Before the first add count is 0, so the null
        // array is never read.
        for (int i = 0; i < this.count; i++) {
            this.items[i].update(delta);
        }
    }

    /**
     * Renders all stored items.
     */
    public final void renderAll() {
        // Every item gets update() before any item gets reset().
        int i;
        for (i = 0; i < this.count; ++i) {
            this.items[i].update();
        }

        for (i = 0; i < this.count; ++i) {
            this.items[i].reset();
        }
    }
}
