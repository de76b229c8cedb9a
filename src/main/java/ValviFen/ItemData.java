/*
 * Holds one item's id, name, level and count, filled either field by field or copied from an
 * ItemProgress.
 */
package ValviFen;

/**
 * Item record: id, name, level and count.
 */
public final class ItemData
{
    public String name;
    public int level;
    public int count;
    public int id;

    public ItemData(ItemProgress model)
    {
        // Maps itemIndex to id, sourceId to name, boughtAt to level and initialLimit to count.
        this.id = model.itemIndex;
        this.name = model.sourceId;
        this.level = model.boughtAt;
        this.count = model.initialLimit;
    }

    public ItemData(int id, String name, int level, int count)
    {
        this.id = id;
        this.name = name;
        this.level = level;
        this.count = count;
    }
}
