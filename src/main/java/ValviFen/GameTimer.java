/*
 * A Listener that drives a session in two stages. onStart builds a GameStage on first use and
 * forwards to it until it reports ready. Once it is ready, onStart creates the MenuScreen and
 * starts the clock. onKey times each call and ticks the stage and the menu, and onKeyReleased
 * routes key codes to menu navigation. The running flag set in onStart gates both input methods,
 * and onStop releases the stage.
 */
package ValviFen;

public final class GameTimer extends Listener {
   private long startTime;
   private long lastTime;
   private long frameDelta;
   private long totalTime;
   private boolean running;
   private GameStage tracker;
   private MenuScreen recorder;
   private boolean recording = true;
   /**
    * Static, so it is shared by all instances; it is drawn again only when onStart builds a fresh
    * stage.
    */
   private static int seed = 0;

   public final void onStop() {
      if(this.tracker != null) {
         this.tracker.onStop();
      }

      // Clearing the stage makes the next onStart draw a new seed and station and load from
      // scratch.
      this.tracker = null;
      this.running = false;
      System.gc();
   }

   public final void onStart() {
      if(this.tracker == null) {
         // A value from 0 to 99 that picks the station handed to GameState.
         seed = Game.random.nextInt(100);
         // Constructed only for its side effects; the instance is discarded before getStation is
         // called.
         new GameDataLoader();
         GameState.setStation(GameDataLoader.getStation(seed));
         this.tracker = new GameStage(2);
      }

      // Callers keep calling onStart: each call while the stage isn't ready forwards to it, and a
      // call once it is ready recreates the menu and resets the clock.
      if(!this.tracker.isReady()) {
         this.tracker.onStart();
      } else {
         GameState.setPlayTime(0L);
         this.recorder = new MenuScreen();
         this.recorder.setPage(MenuScreen.PAGE_MAIN);
         System.gc();
         // Both timestamps are set to the same moment, so the first onKey delta measures from this
         // setup.
         this.startTime = System.currentTimeMillis();
         this.lastTime = System.currentTimeMillis();
         this.running = true;
         this.recording = true;
      }
   }

   public final boolean isReady() {
      return this.running;
   }

   public final void onKey(int key) {
      if(this.running) {
         this.startTime = System.currentTimeMillis();
         // Delta from the previous call, e.g. lastTime 1000 and now 1033 give frameDelta 33, which
         // is added to totalTime and passed to the menu as an int.
         this.frameDelta = this.startTime - this.lastTime;
         this.lastTime = this.startTime;
         this.totalTime += this.frameDelta;
         GameStage stage = this.tracker;
         // The stage always receives 0, never the key passed in.
         this.tracker.onKey(0);
         if(this.recording) {
            this.recorder.update(key, (int)this.frameDelta);
            this.recorder.render();
            return;
         }
      }

   }

   public final void onKeyReleased(int key) {
      if(this.running && this.recording) {
         // When handleKey returns false, none of the dispatch below runs.
         if(!this.recorder.handleKey(key)) {
            return;
         }

         // Keys are compared with ==, so a value with several bits set matches no branch; 262144
         // and 16384 both toggle help.
         if(key == 4) {
            this.recorder.selectPrevious();
         }

         if(key == 32) {
            this.recorder.selectNext();
         }

         if(key == 2) {
            // The scroll amount is the last frameDelta, so scrolling depends on the time between
            // the two most recent onKey calls.
            this.recorder.scrollUp((int)this.frameDelta);
         }

         if(key == 64) {
            this.recorder.scrollDown((int)this.frameDelta);
         }

         if(key == 256) {
            this.recorder.confirm();
         }

         if(key == 262144) {
            this.recorder.toggleHelp();
         }

         if(key == 16384) {
            this.recorder.toggleHelp();
         }

         if(key == 8192) {
            this.recorder.back();
         }

      }
   }
}
