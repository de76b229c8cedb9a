package ValviFen;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Lifecycle callbacks only set state; the game thread started in startApp acts on it in run().
 */
public class GF2FullHD extends MIDlet implements Runnable
{
    // Поля
    public int state;
    private Display display;
    private BaseCanvas canvas;
    private Thread gameThread;
    private boolean started = false;
    private boolean destroyed = false;
    
    /**
     * Единственный экземпляр MIDlet.
     */
    public static GF2FullHD instance;

    public GF2FullHD() {

        // Assigned before the try block, so the static instance exists even if the setup below
        // throws.
        GF2FullHD.instance = this;

        try
        {
            this.display = Display.getDisplay(this);
            Game.display = this.display;
            Game.midlet = this;

            this.canvas = new BaseCanvas(this);
            this.gameThread = new Thread(this);
            // State 1 is play. If any step above throws, state stays 0, which run() matches with
            // no case and only sleeps.
            this.state = 1;
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Getter for display object.
     */
    public final Display getDisplay()
    {
        return this.display;
    }

    @Override
    public void startApp()
    {
        try
        {
            this.display.setCurrent(this.canvas);
            this.canvas.setFullScreenMode(true);
            this.display = Display.getDisplay(this);

            // startApp runs again after every pause, and a Thread may be started only once, so the
            // flag prevents a second start.
            if (!this.started)
            {
                this.gameThread.start();
                this.started = true;
            }
            else
            {
                // A later start ends a pause: the paused loop resumes once the canvas is shown.
                Game.pendingResume = true;
            }
        }
        catch (Exception e)
        {

        }
    }

    @Override
    public void pauseApp()
    {
        // Same request as requestPause(); the game loop pauses the canvas on its next tick.
        this.state = 4;
    }

    /**
     * Requests resuming: the game loop restores sound and returns to state 1.
     */
    public final void requestResume()
    {
        this.state = 2;
    }

    /**
     * Requests pausing: the game loop pauses the canvas and moves to state 3.
     */
    public final void requestPause()
    {
        this.state = 4;
    }

    @Override
    public void destroyApp(boolean unconditional)
    {
        try
        {
            // Set first so run() stops restarting music while the canvas is torn down.
            this.destroyed = true;

            this.canvas.destroy();
            this.notifyDestroyed();
        }
        catch (Exception e)
        {

        }
    }

    @Override
    public void run() {
            // States: 1 play, 2 resume request, 3 paused, 4 pause request. The loop never exits on
            // its own; an exception ends only the tick it happens in.
            while (true) {
                try {
                switch (this.state) {
                case 1:
                    // Restart music if needed; playMusic ignores the track already recorded.
                    if (Game.musicRetry && !this.destroyed && Game.musicIndex != -1) {
                        int track = Game.musicIndex;
                        Game.musicIndex = -1;
                        Game.sound.playMusic(track);
                    }
                    this.canvas.update();
                    this.canvas.render();
                    break;

                case 2:
                    if (Game.sound != null && Game.musicEnabled) {
                        Game.sound.resumeAll();
                    }
                    Game.pendingResume = false;
                    this.state = 1; // STATE_PLAY
                    break;

                case 3:
                    // Paused
                    this.canvas.resume();
                    this.canvas.render();
                    break;

                case 4:
                    // Transition: STATE_PLAY → STATE_WAITING
                    this.canvas.pause();
                    this.state = 3; // STATE_WAITING
                    break;
                }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // A short sleep between ticks; an interrupt just starts the next tick early.
                    Thread.sleep(2L);
                } catch (InterruptedException ignored) {
                }
            }
    }

    /**
     * Exit the game.
     */
    public final void exit() {
        this.destroyApp(false);
    }
}
