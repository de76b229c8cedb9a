/*
 * A mutable record for one message entry. It holds a type code, a name, a window (offset and
 * length) into a byte array, a level with its zone name, a difficulty value, and position, slot,
 * mode, owner and status flags. The full constructor makes an uncached entry with data, and the
 * short constructor makes a cached entry without data. The private constructor builds only the
 * EMPTY sentinel, whose type is -1.
 */
package ValviFen;

public final class GameMessage {
    /**
     * isEmpty tests type -1, not identity, so a public constructor given type -1 also produces an
     * instance that reports empty.
     */
    public static final GameMessage EMPTY = new GameMessage();
    private int x;
    private int flags;
    private int y;
    private int level;
    /**
     * Kept in step with level: both public constructors and setLevel refresh it from
     * MapUtils.getZone, so getLevelName needs no lookup.
     */
    private String levelName = "";
    private boolean cached;
    private boolean locked = false;
    private boolean finished = false;
    private int slot;
    private int type;
    private byte[] data;
    private int dataOffset;
    private int dataLength;
    private boolean enabled;
    private String name = "";
    private String description = "";
    private Mission owner;
    private int mode;

    /**
     * The array is stored by reference together with its offset/length window, so later changes to
     * the caller's array show through getData.
     */
    public GameMessage(int type, String name, byte[] data, int dataOffset, int length, int level, int flags) {
        this.type = type;
        this.name = name;
        this.data = data;
        this.dataOffset = dataOffset;
        this.dataLength = length;
        this.level = level;
        // Requires MapUtils.getZone to return a zone for this level, because its name is read
        // immediately.
        this.levelName = MapUtils.getZone(this.level).getName();
        this.flags = flags;
        this.cached = false;
        this.enabled = true;
    }

    /**
     * This form leaves data null, dataOffset 0 and name and description as their field defaults;
     * only dataLength describes a payload.
     */
    public GameMessage(int type, int length, int level) {
        this.type = type;
        this.dataLength = length;
        this.level = level;
        this.levelName = MapUtils.getZone(this.level).getName();
        this.cached = true;
        this.enabled = true;
    }

    private GameMessage() {
        this.type = -1;
        this.cached = false;
        this.enabled = false;
    }

    public final boolean isEmpty() {
        return this.type == -1;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void setFinished() {
        this.finished = true;
    }

    public final boolean isFinished() {
        return this.finished;
    }

    public final void setLocked(boolean locked) {
        this.locked = locked;
    }

    public final boolean isLocked() {
        return this.locked;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final int getMode() {
        return this.mode;
    }

    public final int getType() {
        return this.type;
    }

    /**
     * Accepts exactly eleven codes, 0 to 7 plus 9, 10 and 11. It rejects 8 and the EMPTY
     * sentinel's -1.
     */
    public final boolean isValidType() {
        return this.type == 10 || this.type == 9 || this.type == 0 || this.type == 1
                || this.type == 7 || this.type == 11 || this.type == 4
                || this.type == 2 || this.type == 3 || this.type == 5
                || this.type == 6;
    }

    public final String getName() {
        return this.name;
    }

    public final byte[] getData() {
        return this.data;
    }

    public final int getDataOffset() {
        return this.dataOffset;
    }

    public final int getDataLength() {
        return this.dataLength;
    }

    public final int getSlot() {
        return this.slot;
    }

    public final void setSlot(int slot) {
        this.slot = slot;
    }

    public static boolean isSupported() {
        return false;
    }

    public final boolean isCached() {
        return this.cached;
    }

    /**
     * A contract is an agent's message; story messages are the cached ones.
     */
    public final boolean isContract() {
        return !this.cached;
    }

    /**
     * This switch is one-way: no method sets cached back to false, so isContract stays false from
     * here on.
     */
    public final void markCached() {
        this.cached = true;
    }

    public final int getLevel() {
        return this.level;
    }

    public final String getLevelName() {
        return this.levelName;
    }

    /**
     * The star system of the level's station.
     */
    public final int getSystemIndex() {
        // Two lookups: the zone of this level supplies an index through getLevel, and
        // getSystemName passes that index to MapUtils.getTile.
        return MapUtils.getZone(this.level).getLevel();
    }

    public final String getSystemName() {
        return MapUtils.getTile(getSystemIndex()).getName();
    }

    public final void setLevel(int level) {
        this.level = level;
        this.levelName = MapUtils.getZone(this.level).getName();
    }

    /**
     * The difficulty is the flags constructor argument; it has no setter, and the short
     * constructor leaves it 0.
     */
    public final int getDifficulty() {
        return this.flags;
    }

    public final Mission getOwner() {
        return this.owner;
    }

    public final void setOwner(Mission mission) {
        this.owner = mission;
    }

    /**
     * Name of the agent that gave this message.
     */
    public final String getSender() {
        // Reads the owner's name field directly, so setOwner must have been called first.
        return this.owner.name;
    }

    public final String getDescription() {
        return this.description;
    }

    public final void setDescription(String desc) {
        this.description = desc;
    }

    public final void setDeleted() {
        // Deletion only overwrites the type with 11. Data and flags are kept, and isValidType
        // still returns true afterwards.
        this.type = 11;
    }
}
