package ValviFen;

/**
 * Modal text box over a ScrollingLabel: hints, the deadline warning and mission messages with
 * the sender's face. Keys 2 and 64 scroll it; handleKey closes it on 256.
 */
public final class MessageBox {

    /**
     * Story stages that end in flight once their scene's success condition (Level.spawner) is met:
     * the story box opens, and closing it completes the stage (GameplayScreen then treats the
     * stages after 14, 21 and 41 apart).
     */
    private static final int[] STORY_STAGES = { 7, 14, 16, 21, 24, 26, 29, 36, 38, 41 };
    private ScrollingLabel label;
    private String title;
    private GameMessage message;
    private int mode;
    private int x;
    private int y;
    private int width;
    private int height;

    /**
     * An empty box; show fills it.
     */
    public MessageBox() {
        this.x = 10;
        this.y = 20;
        this.width = Game.screenWidth - 20;
    }

    /**
     * A hint box with the text alone.
     */
    public MessageBox(String text) {
        this();
        this.setText(null, "", text);
    }

    /**
     * The deadline warning: #N takes the name of the target station and #C the amount in money.
     */
    public MessageBox(String text, int stationId, int amount) {
        this(GameState.replace(GameState.replace(text, MapUtils.getZone(stationId).getName(), "#N"), MenuPainter.formatNumber(amount), "#C"));
    }

    /**
     * Mode 0 is a briefing in flight, 1 an incoming message (a dock event passes no level).
     */
    public MessageBox(GameMessage message, Level level, int mode) {
        this();
        this.show(message, mode);
    }

    /**
     * Mode 1 shows an incoming message, mode 2 a failure; closing a failure finishes the message.
     * A story message shown in mode 1 is its stage's success, so it is locked (as GameState.markRead
     * locks a contract) and closing the box completes it.
     * The title is the message name; the text and face are its owner's when it has one.
     */
    public final void show(GameMessage message, int mode) {
        this.message = message;
        this.mode = mode;
        if (mode == 1 && message.isCached()) {
            message.setLocked(true);
        }
        Mission owner = message.getOwner();
        this.setText(owner != null ? owner.getPortrait() : null, message.getName(), owner != null ? owner.getDescription() : message.getDescription());
    }

    private void setText(byte[] face, String title, String text) {
        this.title = title;
        // Leaves room for the title strip above and the soft keys below.
        this.label = new ScrollingLabel(this.x + 7, this.y + 17, this.width - 14, Game.screenHeight - this.y - 17 - 30, null);
        if (face != null) {
            this.label.setImage(face, title);
        }
        this.label.setText(text);
        this.height = this.label.getTotalHeight() + 21;
    }

    /**
     * Held key 2 scrolls back, 64 on, by delta/10 px.
     */
    public final void update(int key, int delta) {
        if (this.label != null) {
            if ((key & 2) != 0) {
                this.label.scrollDown(delta);
            }
            if ((key & 64) != 0) {
                this.label.scrollUp(delta);
            }
        }
    }

    public final void render() {
        if (this.label != null) {
            MenuPainter.drawPanel(this.title, this.x, this.y, this.width, this.height);
            this.label.paint();
        }
    }

    /**
     * True while the box stays open; 256 closes it and gives false.
     */
    public final boolean handleKey(int key) {
        if (key != 256) {
            return true;
        }
        if (this.message != null && this.mode == 2) {
            this.message.setFinished();
        }
        return false;
    }

    /**
     * Drops the text and face; the box draws nothing until shown again.
     */
    public final void close() {
        this.label = null;
        this.message = null;
    }

    /**
     * True on a story stage that ends in flight: there a cached message gets its briefing box.
     */
    public static boolean isLockedStage(int stage) {
        return isRestricted(stage);
    }

    /**
     * True on a story stage that ends in flight: there the cached message's success is shown in a
     * box.
     */
    public static boolean isRestricted(int stage) {
        for (int i = 0; i < STORY_STAGES.length; i++) {
            if (STORY_STAGES[i] == stage) {
                return true;
            }
        }
        return false;
    }
}
