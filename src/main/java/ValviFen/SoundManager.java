package ValviFen;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Sound engine with music playback and sound effect management.
 *
 * Uses {@code Player}/{@code Manager} API.
 * Audio formats: AMR (music), MP3 (sound effects).
 * Implements priority-based SFX filtering to prevent audio flooding.
 */
public final class SoundManager implements PlayerListener {
    private static final String[] musicPaths = new String[]{
        "/Resource/sound/music/[Hanz_Zimmer-Crysis-2]Menu.amr",
        "/Resource/sound/music/[Mr.Trasher-Rape_A_Brain]Hangar.amr",
        "/Resource/sound/music/[mr.Trasher-Useless_Idols]Bar.amr",
        "/Resource/sound/music/[Ndr-Running_March]Battle.amr",
        "/Resource/sound/music/[Ndr-March_In_Space]Gneutral.amr",
        "/Resource/sound/effects/ambient/void_world.mp3"
    };

    private static final String[] effectPaths = new String[]{
        "/Resource/sound/effects/fx_boost_01.mp3",
        "/Resource/sound/effects/fx_explosion_01.mp3",
        "/Resource/sound/effects/sound/fx_message_03.mp3",
        "/Resource/sound/effects/sound/fx_message_02.mp3",
        "/Resource/sound/effects/fx_menu_04.mp3",
        "/Resource/sound/effects/hit/fx_hit_asteroid_01.mp3",
        "/Resource/sound/effects/fx_mining_05.mp3",
        "/Resource/sound/effects/fx_boost_02.mp3",
        "/Resource/sound/effects/wpn_rocket_02.mp3",
        "/Resource/sound/effects/wpn_rocket_03.mp3",
        "/Resource/sound/effects/wpn_rocket_04.mp3",
        "/Resource/sound/effects/fx_thunder_01.mp3",
        "/Resource/sound/effects/wpn_nuke_02.mp3",
        "/Resource/sound/effects/fx_message_05.mp3",
        "/Resource/sound/effects/hit/fx_hit_metal_01.mp3"
    };

    private static int lastSfxIndex = 0;
    private static long lastSfxTime = 0L;

    private static final long[] sfxDelays = new long[]{
        1663L, 1542L, 297L, 551L, 50L, 790L, 2147L, 3087L, 576L, 884L, 892L, 3194L, 1697L, 215L, 790L
    };

    private static short[] sfxPriorities = new short[]{
        100, 95, 60, 70, 50, 80, 100, 100, 60, 60, 60, 100, 100, 80, 80
    };

    private static Player musicPlayer;

    private Player[] sfxPlayers;

    private VolumeControl volumeControl;
    private boolean deviceUnavailable = false;
    private int savedVolume;

    public SoundManager() {
        // One slot per effect path, filled lazily by playSfx.
        this.sfxPlayers = new Player[effectPaths.length];
    }

    /**
     * Sets music volume level (0-100).
     */
    public final void setMusicVolume(int volume) {
        // State 0 is Player.CLOSED. The level is still stored when no usable player exists.
        if(musicPlayer != null && musicPlayer.getState() != 0) {
            this.volumeControl = (VolumeControl)musicPlayer.getControl("VolumeControl");
            this.volumeControl.setLevel(volume);
        }

        Game.musicVolume = volume;
    }

    /**
     * Sets SFX volume level (0-100).
     */
    public final void setSfxVolume(int volume) {
        if(this.sfxPlayers != null) {
            for(int i = 0; i < this.sfxPlayers.length; ++i) {
                // Only effects already loaded are adjusted. playSfxDefault passes the stored level
                // on every play.
                if(this.sfxPlayers[i] != null && this.sfxPlayers[i].getState() != 0) {
                    this.volumeControl = (VolumeControl)this.sfxPlayers[i].getControl("VolumeControl");
                    this.volumeControl.setLevel(volume);
                }
            }
        }

        Game.soundVolume = volume;
    }

    /**
     * Returns current music volume level.
     */
    public final int getMusicVolume() {
        return Game.musicVolume;
    }

    /**
     * Returns the effects volume level.
     */
    public final int getVolume() {
        return Game.soundVolume;
    }

    /**
     * Stops and deallocates the current music Player.
     */
    public final void stopMusic() {
        if(musicPlayer != null) {
            // A closed player is not deallocated, but close() is still called before the reference
            // is dropped.
            if(musicPlayer.getState() != 0) {
                musicPlayer.deallocate();
            }

            musicPlayer.close();
            musicPlayer = null;
        }

        // Cleared so the cached control never refers to a released player.
        this.volumeControl = null;
        Game.musicIndex = -1;
    }

    /**
     * Returns true if music is currently playing.
     */
    public static boolean isMusicPlaying() {
        // 400 is Player.STARTED. Music counts as playing only while it is also enabled.
        if(Game.musicEnabled && musicPlayer != null && musicPlayer.getState() == 400) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Plays music track by index.
     * @param index Music track index from musicPaths array
     */
    public final void playMusic(int index) {
        // Requesting the track already recorded in Game.musicIndex does nothing. Any other track
        // tears down the old player first, and is recorded even when it fails to start.
        if(Game.musicEnabled && Game.musicIndex != index) {
            closeMusicPlayer();
            Game.musicIndex = index;

            try {
                // Create the audio player (AMR, the ambient track MP3)
                musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(musicPaths[index]), musicPaths[index].endsWith(".mp3") ? "audio/mpeg" : "audio/amr");

                // Set up playback
                musicPlayer.addPlayerListener(this);  // Listen for player events
                musicPlayer.setLoopCount(-1);        // Loop forever
                musicPlayer.start();                // Begin playback

                // Configure volume control
                VolumeControl control = (VolumeControl)musicPlayer.getControl("VolumeControl");
                control.setLevel(Game.musicVolume);

                try {
                    control.setMute(false);
                } catch (Exception e) {
                    // Ignore mute errors
                }

                Game.musicRetry = false;
            } catch (Exception e) {
                // Flags a retry for the play state of the game loop.
                Game.musicRetry = true;

                // Clean up on error
                if(musicPlayer != null && musicPlayer.getState() != 0) {
                    musicPlayer.deallocate();
                    musicPlayer.close();
                }

                musicPlayer = null;
            }

        }
    }

    /**
     * Plays sound effect with priority-based filtering.
     * @param index Sound effect index from effectPaths array
     * @param volume Volume level (0-100)
     */
    public final void playSfx(int index, int volume) {
        // Play if the last SFX has had its time or this one has at least its priority
        if(Game.soundEnabled && (System.currentTimeMillis() > lastSfxTime + sfxDelays[lastSfxIndex] || sfxPriorities[index] >= sfxPriorities[lastSfxIndex])) {
            // An effect plays when the previous effect's delay has passed or its priority is at
            // least the previous one's. For example, a priority-60 effect right after a
            // priority-100 effect is dropped until that delay expires.
            try {
                // Lazy-load sound on first use
                if(this.sfxPlayers[index] == null) {
                    try {
                        // If loading fails the slot stays null, the calls below throw into the
                        // outer catch, and the next call tries the load again.
                        InputStream stream = this.getClass().getResourceAsStream(effectPaths[index]);
                        this.sfxPlayers[index] = Manager.createPlayer(stream, "audio/mpeg");
                        this.sfxPlayers[index].setLoopCount(1);
                        this.sfxPlayers[index].prefetch();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Set volume (reduced by a third from requested volume)
                ((VolumeControl)this.sfxPlayers[index].getControl("VolumeControl")).setLevel(volume - volume / 3);

                // Play the sound
                this.sfxPlayers[index].stop();
                // Rewinding after stop() makes a repeat request restart the effect from the start,
                // even while it is still playing.
                this.sfxPlayers[index].setMediaTime(0L);
                this.sfxPlayers[index].start();

                // Track this SFX for priority filtering
                lastSfxIndex = index;
                // Taken after start(), so this effect's delay window counts from when it began.
                lastSfxTime = System.currentTimeMillis();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Plays sound effect at current SFX volume setting.
     */
    public final void playSfxDefault(int index) {
        // playSfx cuts the level by a third using integer division: 100 becomes 67, 50 becomes 34.
        this.playSfx(index, Game.soundVolume);
    }

    /**
     * Pauses all audio (music and SFX).
     * Saves music volume before pausing.
     */
    public final void pauseAll() {
        try {
            // Save music volume and mute
            try {
                VolumeControl control = (VolumeControl)musicPlayer.getControl("VolumeControl");
                // The level is read before muting so that resumeAll() can restore it.
                this.savedVolume = control.getLevel();
                control.setMute(true);
            } catch (Exception e) {
                // Ignore volume errors
            }

            if (musicPlayer != null) {
                musicPlayer.stop();
            }

            // Stop all sound effects
            for(int i = 0; i < this.sfxPlayers.length; ++i) {
                if(this.sfxPlayers[i] != null) {
                    this.sfxPlayers[i].stop();
                }
            }
        } catch (Exception e) {
            // Ignore errors during pause
        }
    }

    /**
     * Resumes music.
     * Restores saved music volume level.
     */
    public final void resumeAll() {
        try {
            if(Game.musicEnabled) {
                try {
                    VolumeControl control = (VolumeControl)musicPlayer.getControl("VolumeControl");
                    control.setMute(false);
                    // Restores the level saved by pauseAll(). Before any pause, savedVolume is 0.
                    control.setLevel(this.savedVolume);
                } catch (Exception e) {
                    System.out.println("Ошибка в sub_2c6(): " + e);
                }

                musicPlayer.start();
            }

            Game.musicRetry = false;
        } catch (Exception e) {
            // On failure the player is dropped and a retry is flagged for the game loop.
            Game.musicRetry = true;

            // Clean up on error
            if(musicPlayer != null) {
                try {
                    musicPlayer.deallocate();
                    musicPlayer.close();
                } catch (Exception e1) {
                    // Ignore cleanup errors
                }
            }

            musicPlayer = null;
        }

    }

    /**
     * Stops and closes current music player.
     */
    public static void closeMusicPlayer() {
        try {
            // Any player not yet CLOSED (state 0) is torn down. A null player throws here and the
            // exception is ignored.
            if(musicPlayer.getState() != 0) {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
            }
        } catch (Exception e) {
            // Ignore state check errors
        }
    }

    /**
     * Handles player events like DeviceUnavailable/DeviceAvailable.
     */
    public final void playerUpdate(Player player, String event, Object data)
    {
        // Detect when audio device becomes unavailable
        if (event.compareTo("deviceUnavailable") == 0)
        {
            // Flagged only while a non-closed music player exists, so a deviceAvailable event
            // without an earlier loss changes nothing.
            if (musicPlayer != null && musicPlayer.getState() != 0)
            {
                this.deviceUnavailable = true;
            }
        }

        // Detect when audio device becomes available again
        if (event.compareTo("deviceAvailable") == 0)
        {
            if (this.deviceUnavailable)
            {
                this.deviceUnavailable = false;

                // Trigger music restart
                Game.musicRetry = true;
            }
        }
    }
}
