package ValviFen;

import javax.microedition.lcdui.Image;

public final class DialogPanel {

    private TriggerCondition[] items;
    private TriggerCondition current;
    private String[] lines;
    private byte[] imageData;
    private long startTime;
    private int duration;
    private String text;
    private long timer;
    private int textY;
    private Image[] images;

    public final void clear() {
        this.items = null;
        this.current = null;
    }

    public final void setItems(TriggerCondition[] items) {
        this.items = items;

        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                items[i].setOwner(this);
            }
        }
    }

    public final void setCurrent(TriggerCondition c) {
        this.current = c;
    }

    public final TriggerCondition getItem(int index) {
        return this.items[index];
    }

    public final void expire() {
        // Pushes the timer past 500 so the next update polls the conditions at once.
        this.timer = 501L;
    }

    public final void update(long time, long delta, PlayerController player) {
        if (this.current == null) {
            this.timer += delta;
            // With no active line, conditions are polled at most once every 500 ms. The first item
            // that matches wins.
            if (this.timer > 500L) {
                this.timer = 0L;
                PlayerController playerView = player;
                DialogPanel panel = this;
                if (items != null) {
                    for (int i = 0; i < panel.items.length; i++) {
                        if (panel.items[i].evaluate(time, playerView)) {
                            int talk = panel.items[i].getY();
                            if(talk >= 21){
                                // Ids 21 and above use a random face, with variant 3 for 21, 0 for
                                // 23, 2 for 24 and 1 otherwise. Lower ids index layoutRows
                                // directly.
                                panel.imageData = FaceTables.randomFaceParts(true, talk == 24 ? 2 : (talk == 23 ? 0 : (talk == 21 ? 3 : 1)));
                            } else {
                                panel.imageData = AssetCatalog.layoutRows[talk];
                            }

                            panel.images = FaceTables.loadFaceImages(panel.imageData);

                            panel.textY = talk == 19 ? 3 : 1;
                            panel.lines = AssetLoader.wrapIndentedText(Game.texts.get(panel.items[i].getX()), Game.screenWidth - 10, panel.textY,FaceTables.BOX_WIDTH + 3, FaceTables.BOX_HEIGHT + 3);

                            panel.startTime = time;
                            // The display time scales with line count and screen width. For
                            // example, 3 lines on a 240-wide screen give 3 × 2000 + 1500 = 7500
                            // ms.
                            panel.duration = panel.lines.length * (int) (2000.0F * (float) Game.screenWidth / 240.0F) + 1500;
                            break;
                        }
                    }
                }
            }
        } else if (time > this.startTime + 2000L) {
            try {

                int talk = this.current.getY();
                // Panel titles are stored at text id + 819. A failure here is printed and the face
                // and lines are still drawn.
                this.text = Game.texts.get(talk + 819);
                MenuPainter.drawPanel(this.text, 0, 0, Game.screenWidth - 1, MathUtil.max(FaceTables.BOX_HEIGHT + 21, (this.lines.length + 2) * AssetLoader.getLineHeight()), true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            FaceTables.drawFaceFrame(this.images, 5, 17, 0);
            AssetLoader.drawIndentedLines(this.lines, 7, 17, this.textY, FaceTables.BOX_WIDTH + 3, FaceTables.BOX_HEIGHT + 3);

            if (time > this.startTime + 2000L + (long) this.duration) {
                this.startTime = 0L;
                // Once finished the item is marked done and the panel goes back to polling.
                this.current.markDone();
                this.current = null;
            }
        }

    }

}
