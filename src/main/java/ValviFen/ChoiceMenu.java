/*
 * Builds a centred menu of up to five text rows held in fixed slots, leaving optional slots null,
 * and keeps a selection that moves only among filled slots. The constructor fills the slots, sizes
 * the panel to the widest row and moves the selection off empty slots. draw then paints the filled
 * rows packed without gaps.
 */
package ValviFen;

public final class ChoiceMenu
{
  /**
   * Each slot index is fixed per row kind, so getSelected returns the slot, not the visible row:
   * with slot 1 empty, slot 2 is drawn second yet reported as 2.
   */
  private String[] lines = new String[5];
  private int selected;
  private int lineCount = 0;
  private int ox;
  private int oy;
  private int width;

  public ChoiceMenu(Level level)
  {
    if (Level.config != null)
    {
      this.lines[0] = new StringBuffer().append(Game.texts.get(270)).append(": ").append(Level.config.getName()).toString();
      this.lineCount += 1;
    }
    if ((GameState.getCurrentSystem().getAlternates() != null))
    {
      this.lines[1] = Game.texts.get(271);
      this.lineCount += 1;
    }

    this.lines[2] = new StringBuffer().append(GameState.getStation().getName()).append(" ").append(Game.texts.get(40)).toString();
    this.lineCount += 1;

    this.lines[3] = Game.texts.get(273);
    this.lineCount += 1;

    if ((level.getConvoy() != null) && (!level.getConvoy().isDying()))
    {
      this.lines[4] = Game.texts.get(294);
      this.lineCount += 1;
    }

    this.width = 0;
    for (int h = 0; h < this.lines.length; h++)
    {
      if (this.lines[h] == null)
        continue;
      int w = AssetLoader.measureTextAt(this.lines[h], 0);
      // Panel width is the widest row plus 19 pixels; for example, a widest text of 81 gives 100.
      if (w + 19 > this.width)
        this.width = (w + 19);
    }
    this.ox = ((Game.screenWidth - this.width) / 2);
    this.oy = ((Game.screenHeight - (10 * this.lineCount + 12)) / 2);

    // Slots 2 and 3 are always filled, so this loop and the wrapping loops in selectPrevious and
    // selectNext always stop.
    while (this.lines[this.selected] == null)
      selectNext();
  }

  public final int getSelected()
  {
    return this.selected;
  }

  public final void selectPrevious()
  {
    do
    {
      if (this.selected > 0)
        this.selected -= 1;
      else
        this.selected = 4;
    }
    while (this.lines[this.selected] == null);
  }

  public final void selectNext()
  {
    do
    {
      if (this.selected < 4)
        this.selected += 1;
      else
        this.selected = 0;
    }
    while (this.lines[this.selected] == null);
  }

  public final void draw() {
    MenuPainter.drawPanel(Game.texts.get(293), this.ox, this.oy, this.width, 12 + (this.lineCount + 1) * 12 - 5);
    int index = 0;
    for (int h = 0; h < this.lines.length; h++)
    {
      if (this.lines[h] == null)
        continue;
      boolean selected = this.selected == h;
      MenuPainter.drawButtonText(this.lines[h], this.ox, this.oy + 14 + 12 * index++, this.width, selected);
    }
  }
}
