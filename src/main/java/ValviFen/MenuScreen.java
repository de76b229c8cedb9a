package ValviFen;

/**
 * The game menu in its three places: the main menu over the title backdrop (GameTimer), the
 * options page opened from the hub (GameScreen) and the pause menu in flight (GameplayScreen).
 * Up and down move the cursor, left and right change an option, fire chooses, the left soft key
 * shows the help page and the right soft key goes back.
 */
public final class MenuScreen {
   public static final int PAGE_MAIN = 0;
   public static final int PAGE_LOAD = 1;
   public static final int PAGE_OPTIONS = 2;
   public static final int PAGE_HELP = 3;
   public static final int PAGE_PAUSE = 4;
   public static final int PAGE_SAVE = 5;

   // Entries, each shown with the text of the same id.
   private static final int CONTINUE = 42;
   private static final int NEW_GAME = 43;
   private static final int LOAD = 44;
   private static final int OPTIONS = 45;
   private static final int HELP = 46;
   private static final int EXIT = 47;
   private static final int RESUME = 48;
   private static final int QUIT = 49;
   private static final int SAVE = 50;
   private static final int SOUND = 6;
   private static final int MUSIC = 51;
   private static final int VIBRATION = 52;
   private static final int SOUND_VOLUME = 53;
   private static final int MUSIC_VOLUME = 54;
   private static final int SLOT = 1000;
   private static final int TEXT_EMPTY_SLOT = 55;
   private static final int TEXT_AUTOSAVE = 56;
   private static final int TEXT_HELP = 57;
   private static final int TEXT_PAUSE = 58;
   private static final int TEXT_ON = 15;
   private static final int TEXT_OFF = 16;
   private static final int TEXT_BACK = 65;

   private int page;
   /** The pages this one was opened from, for back(). */
   private int[] stack = new int[4];
   private int depth;
   private int[] entries;
   private int selected;
   private boolean open;
   private SaveData[] previews;
   private String[] helpLines;
   /** The track that played when music was switched off, to resume it. */
   private static int track = -1;

   /** Opens the menu on a page of its own (main menu 0, options 2). */
   public final void setPage(int page) {
      this.depth = 0;
      this.show(page);
   }

   /** Opens the pause menu. */
   public final void open() {
      this.setPage(PAGE_PAUSE);
   }

   public final void close() {
      this.open = false;
   }

   public final boolean isOpen() {
      return this.open;
   }

   private void go(int page) {
      this.stack[this.depth++] = this.page;
      this.show(page);
   }

   private void show(int page) {
      this.page = page;
      this.open = true;
      this.selected = 0;
      if (page == PAGE_MAIN || page == PAGE_LOAD || page == PAGE_SAVE) {
         this.previews = new SaveManager().loadPreviews();
      }
      this.entries = this.buildEntries();
   }

   private int[] buildEntries() {
      switch (this.page) {
      case PAGE_MAIN:
         return this.previews[3] != null ? new int[]{CONTINUE, NEW_GAME, LOAD, OPTIONS, HELP, EXIT}
               : new int[]{NEW_GAME, LOAD, OPTIONS, HELP, EXIT};
      case PAGE_LOAD:
         return new int[]{SLOT, SLOT + 1, SLOT + 2, SLOT + 3};
      case PAGE_SAVE:
         return new int[]{SLOT, SLOT + 1, SLOT + 2};
      case PAGE_OPTIONS:
         // Saving is offered on the options page of the hub only.
         return this.depth == 0 && Game.screenManager.getCurrent() == Game.screens[1]
               ? new int[]{SOUND, MUSIC, VIBRATION, SOUND_VOLUME, MUSIC_VOLUME, SAVE}
               : new int[]{SOUND, MUSIC, VIBRATION, SOUND_VOLUME, MUSIC_VOLUME};
      case PAGE_PAUSE:
         return new int[]{RESUME, OPTIONS, HELP, QUIT};
      default:
         return new int[0];
      }
   }

   /** Whether the menu takes keys now. */
   public final boolean handleKey(int key) {
      return this.open;
   }

   public final void update(int keys, int delta) {
      MenuPainter.advanceTimers(delta);
   }

   public final void scrollUp(int delta) {
      if (this.entries.length > 0) {
         this.selected = (this.selected + this.entries.length - 1) % this.entries.length;
      }
   }

   public final void scrollDown(int delta) {
      if (this.entries.length > 0) {
         this.selected = (this.selected + 1) % this.entries.length;
      }
   }

   /** Left: the previous value of an option, elsewhere the entry above. */
   public final void selectPrevious() {
      if (this.page == PAGE_OPTIONS) {
         this.change(-1);
      } else {
         this.scrollUp(0);
      }
   }

   public final void selectNext() {
      if (this.page == PAGE_OPTIONS) {
         this.change(1);
      } else {
         this.scrollDown(0);
      }
   }

   /** Switches or steps the selected option by 10 percent, applies and stores it. */
   private void change(int step) {
      switch (this.entries[this.selected]) {
      case SOUND:
         Game.soundEnabled = !Game.soundEnabled;
         break;
      case MUSIC:
         Game.musicEnabled = !Game.musicEnabled;
         if (Game.musicEnabled) {
            Game.sound.playMusic(track < 0 ? 0 : track);
         } else {
            track = Game.musicIndex;
            Game.sound.stopMusic();
         }
         break;
      case VIBRATION:
         Game.vibrationEnabled = !Game.vibrationEnabled;
         Game.vibrate(200);
         break;
      case SOUND_VOLUME:
         Game.soundVolume = Math.max(0, Math.min(100, Game.soundVolume + step * 10));
         Game.sound.setSfxVolume(Game.soundVolume);
         break;
      case MUSIC_VOLUME:
         Game.musicVolume = Math.max(0, Math.min(100, Game.musicVolume + step * 10));
         Game.sound.setMusicVolume(Game.musicVolume);
         break;
      default:
         return;
      }
      new SaveManager().saveOptions();
   }

   /**
    * Chooses the selected entry. Returns true when the menu has closed: resume, a game started or
    * loaded, or quit.
    */
   public final boolean confirm() {
      if (this.entries.length == 0) {
         return false;
      }
      int entry = this.entries[this.selected];
      switch (entry) {
      case CONTINUE:
         return this.load(3);
      case NEW_GAME:
         // Saved at once, so that continuing after a lost first flight finds the autosave.
         GameState.reset();
         GameState.save();
         this.open = false;
         Game.screenManager.setScreen(Game.screens[2]);
         return true;
      case LOAD:
         this.go(PAGE_LOAD);
         return false;
      case OPTIONS:
         this.go(PAGE_OPTIONS);
         return false;
      case HELP:
         this.toggleHelp();
         return false;
      case SAVE:
         this.go(PAGE_SAVE);
         return false;
      case EXIT:
         Game.screenManager.exit();
         return true;
      case RESUME:
         this.open = false;
         return true;
      case QUIT:
         this.open = false;
         Game.screenManager.setScreen(Game.screens[0]);
         Game.sound.playMusic(0);
         return true;
      default:
         if (entry >= SLOT) {
            if (this.page == PAGE_LOAD) {
               return this.load(entry - SLOT);
            }
            new SaveManager().saveSlot(entry - SLOT);
            this.back();
            return false;
         }
         this.change(1);
         return false;
      }
   }

   /** Loads a saved game and goes to its station. A missing slot does nothing. */
   private boolean load(int slot) {
      // The record's unprefixed lists take their lengths from a game in progress.
      GameState.reset();
      SaveData data = new SaveManager().loadSlot(slot);
      if (data == null) {
         return false;
      }
      data.apply();
      // Slots 0-2 are saved at the hub, after it ended the step here (the autosave is made on
      // arrival, before that): the current step waits until the player has left, as in play.
      if (slot != 3) {
         GameState.pendingStage = GameState.getStage();
         GameState.pendingLevel = GameState.getStation().getId();
      }
      this.open = false;
      Game.screenManager.setScreen(Game.screens[1]);
      return true;
   }

   /** Shows the help page, or leaves it. */
   public final void toggleHelp() {
      if (this.page == PAGE_HELP) {
         this.back();
      } else {
         this.go(PAGE_HELP);
      }
   }

   /** Goes to the page this one was opened from. Returns true when that closes the menu. */
   public final boolean back() {
      if (this.depth > 0) {
         this.show(this.stack[--this.depth]);
         return false;
      }
      if (this.page == PAGE_MAIN) {
         return false;
      }
      this.open = false;
      return true;
   }

   public final void render() {
      if (!this.open) {
         return;
      }
      int width = Game.screenWidth >> 1;
      int x = (Game.screenWidth - width) >> 1;
      int line = AssetLoader.getLineHeight() + 4;
      // The hub stops drawing while its menu is open, so the menu covers the screen there.
      if (Game.screenManager.getCurrent() == Game.screens[1]) {
         MenuPainter.drawBackground();
      }
      if (this.page == PAGE_HELP) {
         if (this.helpLines == null) {
            this.helpLines = AssetLoader.wrapText(Game.texts.get(TEXT_HELP), Game.screenWidth - 40);
         }
         MenuPainter.drawMessageScreen(Game.texts.get(HELP), true);
         AssetLoader.drawLines(this.helpLines, 20, 20, 1);
         MenuPainter.drawSoftkeys("", Game.texts.get(TEXT_BACK));
         return;
      }
      int height = 24 + this.entries.length * line;
      int y = (Game.screenHeight - height) >> 1;
      MenuPainter.drawPanel(this.title(), x, y, width, height);
      for (int i = 0; i < this.entries.length; i++) {
         MenuPainter.drawButtonText(this.label(this.entries[i]), x, y + 18 + i * line, width, i == this.selected);
      }
      MenuPainter.drawSoftkeys(Game.texts.get(HELP), this.page == PAGE_MAIN ? "" : Game.texts.get(TEXT_BACK));
   }

   private String title() {
      switch (this.page) {
      case PAGE_LOAD:
         return Game.texts.get(LOAD);
      case PAGE_SAVE:
         return Game.texts.get(SAVE);
      case PAGE_OPTIONS:
         return Game.texts.get(OPTIONS);
      case PAGE_PAUSE:
         return Game.texts.get(TEXT_PAUSE);
      default:
         return "";
      }
   }

   private String label(int entry) {
      switch (entry) {
      case SOUND:
         return Game.texts.get(SOUND) + ": " + Game.texts.get(Game.soundEnabled ? TEXT_ON : TEXT_OFF);
      case MUSIC:
         return Game.texts.get(MUSIC) + ": " + Game.texts.get(Game.musicEnabled ? TEXT_ON : TEXT_OFF);
      case VIBRATION:
         return Game.texts.get(VIBRATION) + ": " + Game.texts.get(Game.vibrationEnabled ? TEXT_ON : TEXT_OFF);
      case SOUND_VOLUME:
         return Game.texts.get(SOUND_VOLUME) + ": " + Game.soundVolume + "%";
      case MUSIC_VOLUME:
         return Game.texts.get(MUSIC_VOLUME) + ": " + Game.musicVolume + "%";
      default:
         if (entry < SLOT) {
            return Game.texts.get(entry);
         }
         // A slot shows its station and playing time, or that it is empty.
         SaveData preview = this.previews[entry - SLOT];
         String name = entry - SLOT == 3 ? Game.texts.get(TEXT_AUTOSAVE) : String.valueOf(entry - SLOT + 1);
         return preview == null ? name + ": " + Game.texts.get(TEXT_EMPTY_SLOT)
               : name + ": " + preview.saveName + " " + AssetLoader.formatTime(preview.playTime);
      }
   }
}
