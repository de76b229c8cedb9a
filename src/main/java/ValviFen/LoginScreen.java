/*
 * Runs a menu-and-form screen for a game: code activation, login, registration, score result
 * messages and a TOP table. A numeric state picks the help text, softkeys and widgets. setState
 * stores the state, rebuilds the text panel and often queues a request on the shared RequestQueue.
 * handleKey turns key codes into state changes or requests, and onKeyPressed advances timers and
 * repaints through paintScreen. Replies come back through the handlers the constructor wires up,
 * which write the static fields via the package accessors at the bottom. While busy, every key
 * except 8192 is swallowed.
 */
package ValviFen;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Instance fields hold the form text and widgets; static fields hold state that other classes
 * reach through the accessors at the end, so one state and one busy flag are seen by every
 * instance.
 */
public final class LoginScreen {

    // UI flow states
    private static final int STATE_MENU             = 0;
    private static final int STATE_ENTER_CODE       = 1;
    private static final int STATE_REQUEST_CODE     = 2;
    private static final int STATE_INPUT_CODE       = 3;
    private static final int STATE_MENU_ADVANCED    = 4;
    /**
     * Never stays stored: setState turns it into STATE_INPUT_CODE and opens an error popup.
     */
    private static final int STATE_INPUT_CODE_ERROR = 5;
    private static final int STATE_LOGIN            = 6;
    private static final int STATE_ENTER_LOGIN      = 7;
    private static final int STATE_REGISTER         = 8;

    /**
     * Confirming here moves to state 10, which asks for the score and its limit.
     */
    private static final int STATE_REGISTRATION_SUCCESS = 9;
    /**
     * Entering this state sends requests 140 and 147. The result text is appended only after both
     * numbers arrive.
     */
    private static final int STATE_MENU_TOP_FLOPAWARS  = 10;

    private static final int STATE_MESSAGE_HELP        = 11;
    /**
     * Out of sequence with the others; its confirm key returns to STATE_MENU.
     */
    private static final int STATE_MESSAGE_HELP_QUITABLE = 21;

    private static final int STATE_TOP25       = 12;
    /**
     * Entering this state sends request 122 with the serialized save slot behind a "0&" prefix.
     */
    private static final int STATE_QUIT_GAME   = 13;
    private static final int STATE_WIN_FLOPAWARS     = 14;
    private static final int STATE_LOSE_FLOPAWARS  = 15;
    private static final int STATE_LOSE                 = 16;
    private static final int STATE_WIN             = 17;
    private static final int STATE_MESSAGE           = 18;
    /**
     * Entering this state sends the player statistics from buildStats through the renderer.
     */
    private static final int STATE_LOADING      = 19;
    /**
     * Shows medals, flags and names once request 107 is answered; until then playerNames is null.
     */
    private static final int STATE_TOP25_TABLE  = 20;

    /** Buffer capacity for code characters (16 + 10). */
    private static final int CODE_INPUT_CAPACITY = 26;

    /** Flag sprite frame for each country id; -1 uses the last frame. */
    public static byte[] keyMap = { -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21,
            22, 23, 24, 25, 26, -1, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, -1, 44, 45, 46,
            47, -1, -1, 48, -1, -1, 49, 50, 51, -1, 52, 53, -1, 53, 56, 55, -1, 54 };
    public static String[] labels;
    public static int[] colors;
    public static int[] levels;
    public static int[] ranks;
    /**
     * Static, so the saved login restored by the constructor is also what paintScreen prints
     * beside the player's rank.
     */
    public static String login;
    /**
     * Reset to -1 by the constructor.
     */
    public static int pendingAction;
    /**
     * Cleared by the constructor and set on entering STATE_LOSE_FLOPAWARS.
     */
    public static boolean loaded;
    /** The one request queue of the game, made by the first LoginScreen; it keeps the session. */
    static RequestQueue client;

    /**
     * Built with this screen; renderer wraps it, and router wraps both. All three are recreated
     * per instance while the queue is reused.
     */
    private RequestDispatcher context;
    /**
     * setState(19) sends the statistics through it, and setState(20) stops and then pauses it.
     */
    StreamController renderer;
    /**
     * Handed to the client and then registered as its dispatcher listener in the constructor.
     */
    private ReplyHandler  router;

    /** Multi-line text panel for help content, messages and TOP table. */
    private static ScrollingLabel textPanel;
    /** Confirmation popup. */
    private MenuBox          menu;

    /**
     * Replaced by a new TextInput each time state 7 or 8 is entered; drawField and the form keys
     * read it.
     */
    private TextInput             input;
    /**
     * Cleared on entering state 14. While set, any key in STATE_LOSE calls apply on it and leaves
     * the screen.
     */
    private static SaveData  result;
    /**
     * Static current state. Values 1 and 5 are rewritten by setState to 0 and 3, so neither is
     * ever current.
     */
    private static int            state;

    /**
     * True while the popup is shown. setState clears it, so any state change closes the popup.
     */
    private static boolean menuOpen;
    /**
     * Set when the back key in a form opens the quit question; confirming that popup switches to
     * screens[0].
     */
    private boolean retryPending;
    /**
     * Set when the registration email lacks '@'; confirming that popup sends the registration
     * anyway.
     */
    private boolean confirmPending;

    /**
     * Polled on each tick in STATE_MENU. Its attempts value 1 or 2 moves the screen on and drops
     * the task; other values keep it waiting.
     */
    private ActivationKeyRequester task;

    /**
     * Digits typed in STATE_INPUT_CODE. The first 16 become the app id and the rest is parsed as
     * the integer code.
     */
    private String pinBuffer = "";

    /**
     * Index i is the digit appended when the key equals keyCodes[i]. For example, key 32768
     * appends "1", key 2 appends "2" and key 256 appends "5".
     */
    private int[] keyCodes = { 131072, 32768, 2, 65536, 4, 256, 32, 512, 64, 1024 };

    /**
     * Focused row: 0 login, 1 password, 2 confirm, 3 email, 4 submit. In the login form
     * (fieldCount 3), index 2 acts as the submit row.
     */
    private int fieldIndex;
    /**
     * True while the input widget edits the focused row; key 16384 commits the text and clears it.
     */
    private boolean editing;
    /**
     * Loaded from slot 4 on construction, and copied into passwordConfirm so the match check
     * passes when only logging in.
     */
    private String password;
    private String passwordConfirm;
    private String email;

    /** Number of selectable rows in the form. */
    private int fieldCount;

    /** Busy-indicator progress. */
    private static float progress;
    /** True while a request is pending. */
    private static boolean busy;

    /** Score and limit; the result text is chosen once both are set. */
    private static int score;
    /**
     * Both start at -1 and are filled by setScore and setScoreLimit; showResultDialog and
     * paintScreen wait until both are non-negative.
     */
    private static int scoreLimit;
    /** Whether the result text has been appended. */
    private static boolean scoreReported;

    /** Lets state 12 continue to the TOP table. */
    private static boolean ready;

    /**
     * Loaded in the constructor and drawn at the bottom right on every paint.
     */
    private Image    logo;

    /**
     * Null until the TOP reply is stored through setPlayerNames. While null, the table's confirm
     * key is ignored and its softkeys are blank.
     */
    private String[] playerNames;
    /**
     * Parallel to playerNames. Each id indexes keyMap to choose a flag frame.
     */
    private static int[] playerIds;
    /** Player's own rank; -1 when unknown. */
    private static int rank;

    /**
     * Frames of 16 by 11 pixels cut from the flag image loaded on entering state 20.
     */
    private Sprite flagSprite;
    /**
     * Square frames as wide as the image is high; the frame number is the table row.
     */
    private Sprite medalSprite;

    /**
     * Set in states 4 and 6 and cleared in the message states. It decides whether the form's back
     * key returns to state 6 and whether login uses request 102 or 106.
     */
    private static boolean dirty;
    /**
     * Set only by confirm(); makes the confirm key on the TOP table continue to state 14.
     */
    private boolean confirmed;

    /**
     * Builds the panel and popup, resets the form and score fields, wires the request pipeline to
     * this screen and restores saved credentials.
     */
    public LoginScreen() {
        // Leaves a 10-pixel side margin, 20 pixels on top, and 25 + 16 at the bottom for softkeys.
        // A 240 by 320 screen gives a 220 by 279 panel.
        textPanel = new ScrollingLabel(
            10, 20,
            Game.screenWidth  - 20,
            Game.screenHeight - 25 - 16,
            null
        );
        menu = new MenuBox();

        // Needs textPanel and menu to exist, since it sets the panel text. STATE_MENU sends
        // nothing, so running this before the client is wired is harmless.
        setState(STATE_MENU);
        fieldIndex     = 0;
        editing        = false;
        retryPending   = false;
        confirmPending = false;
        login          = "";
        password       = "";
        passwordConfirm = "";
        email          = "";
        progress       = 0.0F;
        busy           = false;
        // -1 marks both numbers as not yet received.
        score   = -1;
        scoreLimit = -1;
        scoreReported = false;
        ready   = false;
        loaded  = false;
        pendingAction = -1;
        dirty   = false;
        confirmed = false;

        if (logo == null) {
            logo = AssetLoader.loadImage("/Resource/interface/logo_0_relief.HCi", true);
        }

        /* Set up the networking pipeline. */
        if (client == null) client = new RequestQueue(Game.midlet.getAppProperty("ValviFen-Server"));
        // The queue survives across screens, but its result handler is replaced so replies reach
        // this instance.
        client.dispatcher.handler = new GameResultHandler(this);
        // Order matters: the renderer needs the dispatcher, and the router needs both.
        context = new RequestDispatcher(this);
        renderer = new StreamController(context);
        router   = new ReplyHandler(renderer, context);

        // When slot 1 and the default bytes are both stored, asks the platform to open a fixed web
        // page. A failure there is only printed.
        SaveManager slots = new SaveManager();
        if (slots.hasSlot(1)) {
            int[] entries = slots.loadIntSlot(1);
            byte[] code   = slots.loadDefaultBytes();
            if (entries != null && code != null) {
                try {
                    GF2FullHD.instance.platformRequest(
                        "http://forum.example/forums/"
                    );
                } catch (ConnectionNotFoundException e) {
                    System.out.println(new StringBuffer("Error: ").append(e).toString());
                }
            }
        }
        // The router receives the client and is then made the dispatcher's listener for replies.
        Channel listener = router;
        if (listener != null) {
            listener.send(client);
        }
        client.dispatcher.setListener(listener);
        // Restores the login from slot 3 and the password from slot 4; the copy to passwordConfirm
        // lets the login form submit at once.
        if (slots.hasSlot(3))    login    = slots.loadCaption(3);
        if (slots.hasSlot(4)) {
            password = slots.loadCaption(4);
            passwordConfirm = password;
        }
    }

    /** Stop the loading indicator and return to the game view. */
    private synchronized void resetCanvas() {
        // Clears both busy flags before resuming, so the next paint does not draw the waiting
        // overlay.
        busy = false;
        Game.busyFlag = false;
        ((GF2FullHD)Game.midlet).requestResume();
        ((GF2FullHD)Game.midlet).state = 2;
        Game.repaintNeeded = false;
        // A full-screen clip makes the repaint cover everything, and serviceRepaints forces it to
        // happen now.
        Game.graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        Game.canvas.repaint();
        Game.canvas.serviceRepaints();
    }

    /** Handles held keys and timers, then repaints. */
    public synchronized boolean onKeyPressed(int keys, int deltaMillis) {
        // keys is a bitmask of held keys. Bit 2 scrolls the panel down and bit 0x40 scrolls it up,
        // both scaled by the elapsed milliseconds.
        if ((keys & 2) != 0) textPanel.scrollDown(deltaMillis);
        if ((keys & 0x40)   != 0) textPanel.scrollUp(deltaMillis);

        switch (state) {
            case STATE_MENU:
                // Attempts 1 means the SMS went out, so the screen asks for the code. Attempts 2
                // goes to state 1, which setState stores as 0 with extra text appended.
                if (task != null) {
                    // Phase 1: the activation SMS went out; 2: it failed.
                    int phase = task.attempts;
                    if (phase == 1) {
                        task = null;
                        setState(STATE_REQUEST_CODE);
                        Game.busyFlag = false;
                    } else if (phase == 2) {
                        task = null;
                        setState(STATE_ENTER_CODE);
                        Game.busyFlag = false;
                    }
                }
                break;

            case STATE_ENTER_LOGIN:
            case STATE_REGISTER:
                // Passes the elapsed time to the text input while a form is open.
                if (input != null) input.releaseKey(deltaMillis);
                break;

            default:
                break;
        }

        // Menu timers advance and the screen repaints on every tick, whatever the state.
        MenuPainter.advanceTimers(deltaMillis);
        paintScreen();
        return true;
    }

    /** Top-level key dispatch across every UI state. */
    public synchronized boolean handleKey(int key) {
        // While a request runs, only 8192 does anything: it cancels every queued request, clears
        // the local busy flag and returns false. Any other key is swallowed with true.
        if (busy) {
            if (key == 8192) {
                client.cancelAll();
                busy = false;
                return false;
            }
            return true;
        }

        // With the popup open, 32 and 4 switch its choice off and on. The state branch below then
        // reads menu.isActive() when 256 confirms.
        if (menuOpen) {
            if (key == 32) {
                menu.deactivate();
            } else if (key == 4) {
                menu.activate();
            }
        }

        switch (state) {
            // STATE 0 -----------------------------------------------------
            case STATE_MENU:
                // The popup here is the quit question from key 8192. Confirming with the active
                // choice switches to screens[0]; otherwise the popup just closes.
                if (menuOpen) {
                    if (key == 256) {
                        if (menu.isActive()) {
                            Game.screenManager.setScreen(Game.screens[0]);
                            return false;
                        }
                        menuOpen = false;
                    }
                } else {
                    // Requests tag 27 with the player code cast to a byte, and shows the busy
                    // overlay until a reply.
                    if (key == 16384) {
                        busy = true;
                        Game.busyFlag = true;
                        client.sendWithTag(27,
                            (byte)Game.playerCode);
                    } else if (key == 8192) {
                        menu.show(StringTable.getString(43), true);
                        menuOpen = true;
                    }
                }
                break;

            // STATE 4 -------------------------------------------------------
            case STATE_MENU_ADVANCED:
                if (key == 16384) setState(STATE_LOGIN);
                break;

            // STATE 6 -------------------------------------------------------
            case STATE_LOGIN:
                // Any key in this state marks the form as dirty, so back in the forms returns
                // here.
                dirty = true;
                if (key == 16384)  setState(STATE_ENTER_LOGIN);
                else if (key == 8192) setState(STATE_REGISTER);
                break;

            // STATES 11, 12, 15-20
            case STATE_MESSAGE_HELP:
            case STATE_TOP25:
            case STATE_LOSE_FLOPAWARS:
            case STATE_LOSE:
            case STATE_WIN:
            case STATE_MESSAGE:
            case STATE_LOADING:
            case STATE_TOP25_TABLE:
                // STATE_WIN leaves on confirm without resetCanvas, and STATE_LOSE leaves on any
                // key when a result is pending.
                if (state == STATE_WIN && key == 16384) {
                    return false;
                }
                if (state == STATE_LOSE && LoginScreen.result != null) {
                    getResult().apply();
                    return false;
                }
                dirty = false;
                if (menuOpen && key == 256) {
                    menuOpen = false;
                    break;
                }
                // Confirm resets the canvas and then moves on: TOP25 goes to the table once ready,
                // and the table goes to state 14 once confirmed. The table stays put while its
                // names are missing; every other case returns false.
                if (key == 16384) {
                    resetCanvas();
                    if (state == STATE_TOP25 && ready) {
                        setState(STATE_TOP25_TABLE);
                    } else if (state == STATE_TOP25_TABLE && confirmed) {
                        setState(STATE_WIN_FLOPAWARS);
                    } else if (state == STATE_TOP25_TABLE && playerNames == null) {
                        break;
                    } else {
                        return false;
                    }
                }
                break;

            // STATE 21 ------------------------------------------------------
            case STATE_MESSAGE_HELP_QUITABLE:
                if (key == 16384) setState(STATE_MENU);
                break;

            // STATE 2 -------------------------------------------------------
            case STATE_REQUEST_CODE:
                if (key == 16384) setState(STATE_INPUT_CODE);
                break;

            // STATE 3 -------------------------------------------------------
            case STATE_INPUT_CODE:
                if (menuOpen) {
                    if (key == 256) {
                        if (menu.isActive()) setState(STATE_MENU);
                        menuOpen = false;
                    }
                } else {
                    // Keys found in keyCodes append their index as a digit while the buffer holds
                    // fewer than 26 characters.
                    if (pinBuffer.length() < CODE_INPUT_CAPACITY) {
                        for (int i = 0; i < keyCodes.length; i++) {
                            if (key == keyCodes[i]) {
                                pinBuffer = new StringBuffer().append(pinBuffer).append(i).toString();
                                break;
                            }
                        }
                    }
                    // Key 524288 deletes the last digit. Key 8192 does too, but on an empty buffer
                    // it opens the cancel popup instead.
                    if (key == 524288 && !pinBuffer.equals("")) {
                        pinBuffer = pinBuffer.substring(0, pinBuffer.length() - 1);
                    }
                    if (key == 8192) {
                        if (!pinBuffer.equals("")) {
                            pinBuffer = pinBuffer.substring(0, pinBuffer.length() - 1);
                        } else {
                            menu.show(StringTable.getString(44), true);
                            menuOpen = true;
                        }
                    }
                    // Needs more than 16 digits. For "1234567890123456" followed by "7890", the
                    // app id is the first 16 and the code is 7890. A tail too large for an int,
                    // such as "9999999999", leaves code at 0.
                    if (key == 16384 && pinBuffer.length() > 16) {
                        String appId = pinBuffer.substring(0, 16);
                        SaveManager slots = new SaveManager();
                        // The uid is the first int of slot 2, turned into text.
                        String uid = new StringBuffer().append(slots.loadIntSlot(2)[0]).toString();
                        int code = 0;
                        try {
                            code = Integer.parseInt(pinBuffer.substring(16, pinBuffer.length()));
                        } catch (NumberFormatException ignored) {
                        }
                        // Stores the app id in slot 7 and the code in slot 8; restoreSession reads
                        // them back to resend the request.
                        slots.saveValue(0, null, appId, 7);
                        slots.saveValue(code, null, null, 8);
                        Game.busyFlag = true;
                        busy = true;
                        client.sendRequest(code, appId, uid);
                    }
                }
                break;

            // STATES 7, 8 ---------------------------------------------------
            case STATE_ENTER_LOGIN:
            case STATE_REGISTER:
                // Confirming a popup in a form either leaves through the quit question or sends
                // the deferred registration. Either way the key is consumed.
                if (menuOpen && key == 256) {
                    menuOpen = false;
                    if (retryPending && menu.isActive()) {
                        retryPending = false;
                        Game.screenManager.setScreen(Game.screens[0]);
                        return false;
                    }
                    retryPending = false;
                    if (confirmPending && menu.isActive()) {
                        confirmPending = false;
                        Game.busyFlag = true;
                        busy = true;
                        client.sendFormatted(login, password, email);
                    }
                    return true;
                }

                // The login form has login, password and submit rows; registration adds confirm,
                // email and its own submit row.
                fieldCount = (state == STATE_ENTER_LOGIN) ? 3 : 5;

                // Commit appends the input's pending character unless it is a space, so "ab" with
                // 'c' pending stores "abc". Row 4 stores an empty value into nothing.
                if (editing) {
                    if (key == 16384) {
                        String value = "";
                        if (fieldIndex < 4) {
                            value = new StringBuffer().append(input.getText())
                                .append(input.getChar() != ' ' ? new StringBuffer().append(input.getChar()).toString() : "")
                                .toString();
                        }
                        switch (fieldIndex) {
                            case 0: login = value; break;
                            case 1: password = value; break;
                            case 2: passwordConfirm = value; break;
                            case 3: email = value; break;
                            default: break;
                        }
                        editing = false;
                        // A mismatch after editing the confirm row only shows a popup; the typed
                        // value is kept.
                        if (fieldIndex == 2 && !password.equals(passwordConfirm)) {
                            menu.show(StringTable.getString(13), false);
                            menuOpen = true;
                        }
                    } else if (input != null && key >= 0) {
                        input.pressKey(key);
                    }
                } else {
                    // Select on rows 0, 1 and 3 loads the stored text into the input and starts
                    // editing. Row 2 edits the confirm text only in registration; there, and on
                    // row 4, it submits the form.
                    if (key == 256 || key == 16384) {
                        switch (fieldIndex) {
                            case 0: input.setText(login);    input.setSecure(false); break;
                            case 1: input.setText(password); input.setSecure(false); break;
                            case 2:
                            case 4:
                        if (fieldIndex == 2 && fieldCount > 3) {
                            input.setText(passwordConfirm);
                            input.setSecure(false);
                        } else {
                                    // Submitting raises the global busy flag before the checks,
                                    // including when a check then only shows a popup.
                                    Game.busyFlag = true;
                                    if (state == STATE_REGISTER) {
                                        // Checks run in this order: passwords match, both login
                                        // and password have at least 3 characters, and the email
                                        // contains '@'. Only the email check can be overridden,
                                        // through the confirm popup.
                                        if (!password.equals(passwordConfirm)) {
                                            menu.show(StringTable.getString(13), false);
                                            menuOpen = true;
                                            return true;
                                        }
                                        if (password.length() < 3 || login.length() < 3) {
                                            menu.show(StringTable.getString(19), false);
                                            menuOpen = true;
                                            return true;
                                        }
                                        if (email.equals("") || email.indexOf('@') == -1) {
                                            menu.show(StringTable.getString(20), true);
                                            confirmPending = true;
                                            menuOpen = true;
                                            return true;
                                        }
                                        busy = true;
                                        client.sendFormatted(login, password, email);
                                    } else {
                                        // Logs in with request 102 when slot 1 exists and the form
                                        // is not dirty, otherwise with 106. Each path reports
                                        // local failures through its own handler method.
                                        busy = true;
                                        SaveManager packages = new SaveManager();
                                        if (packages.hasSlot(1) && !dirty) {
                                            String l = login;
                                            String p = password;
                                            try {
                                                // Credentials go out as "login&password" in UTF-8,
                                                // so '&' or '%' in either one is rejected locally:
                                                // code 24 goes to the handler and the next queued
                                                // request starts.
                                                char[] badChars = new char[] { '&', '%' };
                                                if (AssetLoader.containsAny(l, badChars)
                                                        || AssetLoader.containsAny(p, badChars)) {
                                                    client.dispatcher.handler.onCode(24);
                                                    client.startNext();
                                                } else {
                                                    client.sendKeyedRequest(
                                                        102,
                                                        new StringBuffer().append(l).append('&').append(p)
                                                            .toString()
                                                            .getBytes("UTF-8"),
                                                        client.buffer, 0
                                                    );
                                                }
                                            } catch (Exception e) {
                                                // Any exception while encoding or queuing is
                                                // reported as code 900 before the queue moves on.
                                                client.dispatcher.handler.onCode(900);
                                                client.startNext();
                                            }
                                        } else {
                                            String l = login;
                                            String p = password;
                                            try {
                                                char[] badChars = new char[] { '&', '%' };
                                                if (AssetLoader.containsAny(l, badChars)
                                                        || AssetLoader.containsAny(p, badChars)) {
                                                    client.dispatcher.handler.onBlock(24, -1, (byte[])null);
                                                    client.startNext();
                                                } else {
                                                    client.sendKeyedRequest(
                                                        106,
                                                        new StringBuffer().append(l).append('&').append(p)
                                                            .toString()
                                                            .getBytes("UTF-8"),
                                                        client.buffer, 0
                                                    );
                                                }
                                            } catch (Exception e) {
                                                client.dispatcher.handler.onBlock(900, -1, (byte[])null);
                                                client.startNext();
                                            }
                                        }
                                    }
                                    // Returns before editing is set, because submitting does not
                                    // open the editor.
                                    return true;
                                }
                                break;
                            case 3: input.setText(email);    input.setSecure(true); break;
                            default: break;
                        }
                        // Reached after a row's text is loaded, so the next keys go to the input
                        // widget.
                        editing = true;
                    }
                    // Navigation runs only with no popup. Key 64 moves down and 2 moves up,
                    // clamped to the form's rows. Key 8192 goes back to state 6 when dirty and
                    // otherwise opens the quit question.
                    if (!menuOpen) {
                        if (key == 64 && fieldIndex < fieldCount - 1) fieldIndex++;
                        if (key == 2   && fieldIndex > 0) fieldIndex--;
                        if (key == 8192) {
                            if (dirty) setState(STATE_LOGIN);
                            else {
                                retryPending = true;
                                menu.show(StringTable.getString(43), true);
                                menuOpen = true;
                            }
                        }
                    }
                }
                break;

            // STATE 9 -------------------------------------------------------
            case STATE_REGISTRATION_SUCCESS:
                if (key == 16384)        setState(STATE_MENU_TOP_FLOPAWARS);
                // Back from the success message leaves the screen.
                if (key == 8192) return false;
                break;

            // STATE 10 ------------------------------------------------------
            case STATE_MENU_TOP_FLOPAWARS:
                // Confirm works only after showResultDialog has appended the text. A score at or
                // above the limit sends request 143 with body "14"; otherwise tag 35 with the
                // player code.
                if (key == 16384 && scoreReported) {
                    busy = true;
                    if (score >= scoreLimit) {
                        byte[] body = "14".getBytes();
                        client.sendKeyedRequest(143, body, client.buffer, 0);
                    } else {
                        client.sendWithTag(35, (byte)Game.playerCode);
                    }
                } else if (key == 8192) {
                    return false;
                }
                break;

            default:
                break;
        }
        return true;
    }

    /** Switch UI state and rebuild the help text panel accordingly. */
    public synchronized void setState(int sub) {
        // Storing the state and closing the popup come first; each case then picks the help text
        // and may start a request.
        state = sub;
        menuOpen = false;
        String helpString = "";

        switch (sub) {
            case STATE_MENU:
            case STATE_ENTER_CODE:
                helpString = StringTable.getString(39);
                break;

            case STATE_REQUEST_CODE:
                helpString = StringTable.getString(41);
                // Empties the code buffer, so each new code entry starts blank.
                pinBuffer = new String("");
                break;

            case STATE_INPUT_CODE:
                helpString = StringTable.getString(42);
                break;

            case STATE_MENU_ADVANCED:
                helpString = StringTable.getString(46);
                dirty = true;
                break;

            // Shows the code-entry text with an error popup on top, and stores state 3 so input
            // keeps working behind it.
            case STATE_INPUT_CODE_ERROR:
                helpString = StringTable.getString(42);
                state = STATE_INPUT_CODE;
                menu.show(StringTable.getString(45), false);
                menuOpen = true;
                break;

            case STATE_LOGIN:
                helpString = StringTable.getString(8);
                break;

            case STATE_ENTER_LOGIN:
                helpString = StringTable.getString(4);
                // Jumps straight to the submit row when both a login and a password are already
                // known.
                input = new TextInput(20);
                fieldIndex = 0;
                if (!login.equals("") && !password.equals("")) {
                    fieldIndex = 2;
                }
                break;

            case STATE_REGISTER:
                helpString = StringTable.getString(5);
                input = new TextInput(20);
                break;

            case STATE_REGISTRATION_SUCCESS:
                helpString = StringTable.getString(47);
                break;

            case STATE_MENU_TOP_FLOPAWARS:
                // Resets both numbers to -1 and sends requests 140 and 147. The body "14&" plus
                // the player code as a byte gives, for code 3, "14&3", and for code 200, "14&-56".
                busy = true;
                score   = -1;
                scoreLimit = -1;
                helpString = StringTable.getString(48);
                Game.busyFlag = true;
                scoreReported = false;
                client.requestWithoutPayload(140, 0);
                byte[] body = new StringBuffer("14&").append((byte)Game.playerCode).toString().getBytes();
                client.sendKeyedRequest(147, body, client.buffer, 0);
                break;

            case STATE_MESSAGE_HELP:
                helpString = StringTable.getString(51);
                break;

            case STATE_TOP25:
                // Clears ready and asks for tag 31; setReady later lets the confirm key open the
                // table.
                Game.adEnabled = true;
                busy   = true;
                Game.busyFlag = true;
                ready  = false;
                client.sendWithTag(31, (byte)Game.playerCode);
                helpString = StringTable.getString(21);
                break;

            case STATE_QUIT_GAME:
                busy   = true;
                Game.busyFlag = true;
                // The payload is "0&" followed by the serialized slot; 10 bytes of slot data give
                // a 12-byte payload.
                byte[] tableData = new SaveManager().serializeSlot();
                byte[] prefix = "0&".getBytes();
                byte[] payload;
                if (prefix == null)   payload = tableData;
                else if (tableData == null) payload = prefix;
                else {
                    payload = new byte[prefix.length + tableData.length];
                    System.arraycopy(prefix, 0, payload, 0, prefix.length);
                    System.arraycopy(tableData, 0, payload, prefix.length, tableData.length);
                }
                client.sendKeyedRequest(122, payload, client.buffer, 0);
                helpString = Game.texts.get(2);
                break;

            case STATE_WIN_FLOPAWARS:
                // Drops any pending result and sends request 123 with body "0".
                LoginScreen.result = null;
                busy   = true;
                Game.busyFlag = true;
                byte[] offline = "0".getBytes();
                client.sendKeyedRequest(123, offline, client.buffer, 0);
                helpString = Game.texts.get(1);
                break;

            case STATE_LOSE_FLOPAWARS:
                loaded   = true;
                helpString = Game.texts.get(28);
                break;

            case STATE_LOSE:
                helpString = Game.texts.get(32);
                break;

            case STATE_WIN:
                helpString = StringTable.getString(54);
                break;

            case STATE_MESSAGE:
                helpString = StringTable.getString(3);
                break;

            case STATE_LOADING:
                helpString = StringTable.getString(56);
                busy   = true;
                Game.busyFlag = true;
                // buildStats gathers the data at this moment, so the sent values are those of the
                // current game state.
                renderer.sendData(buildStats());
                break;

            case STATE_TOP25_TABLE:
                helpString = StringTable.getString(57);
                busy   = true;
                Game.busyFlag = true;
                // Clears the old table and rank, loads the medal and flag sprites, and asks for
                // request 107 before stopping the renderer.
                playerNames  = null;
                playerIds = null;
                rank   = -1;
                Image medals = AssetLoader.loadImage("/Resource/interface/medals_on.HCi", true);
                medalSprite = new Sprite(medals, medals.getHeight(), medals.getHeight());
                Image flags  = AssetLoader.loadImage("/Resource/interface/flaggen.HCi", true);
                flagSprite  = new Sprite(flags, 16, 11);
                client.requestWithoutPayload(107, 0);
                renderer.stop();
                renderer.pause();
                break;

            case STATE_MESSAGE_HELP_QUITABLE:
                helpString = StringTable.getString(62);
                break;

            default:
                break;
        }

        // State 1 appends string 40 after a blank line and is then stored as 0, so the menu key
        // handling serves both.
        if (sub == 1) {
            helpString = new StringBuffer().append(helpString).append("\n\n")
                .append(StringTable.getString(40)).toString();
            state = 0;
        }
        textPanel.setText(helpString);
    }

    private synchronized void paintScreen() {
        // Draws the background first and then the logo, anchored with RIGHT|BOTTOM (40) at 20
        // pixels from the right edge and 46 from the bottom.
        MenuPainter.drawMessageScreen("", true);
        Game.graphics.drawImage(logo,
            Game.screenWidth - 20, Game.screenHeight - 30 - 16,
            40);

        // In state 10, the panel is hidden until both score and limit have arrived, so the text
        // never appears without its result line.
        if (state != STATE_MENU_TOP_FLOPAWARS
                || (score >= 0 && scoreLimit >= 0)) {
            textPanel.paint();
        }

        switch (state) {
            case STATE_MENU:
            case STATE_ENTER_CODE:
                MenuPainter.drawSoftkeys(
                    Game.texts.get(38),
                    Game.texts.get(39)
                );
                break;

            case STATE_REQUEST_CODE:
                MenuPainter.drawSoftkeys(Game.texts.get(253), "");
                break;

            case STATE_INPUT_CODE:
                drawPinBoxes();
                // The confirm label appears only beyond 16 digits, matching handleKey's check. The
                // right key reads as delete while digits remain and as back when the buffer is
                // empty.
                MenuPainter.drawSoftkeys(
                    (pinBuffer.length() > 16) ? Game.texts.get(253) : "",
                    (pinBuffer != null && !pinBuffer.equals(""))
                        ? StringTable.getString(29)
                        : Game.texts.get(65)
                );
                break;

            case 4:
                MenuPainter.drawSoftkeys(Game.texts.get(253), "");
                break;

            case STATE_LOGIN:
                MenuPainter.drawSoftkeys(
                    Game.texts.get(38),
                    Game.texts.get(39)
                );
                break;

            case STATE_ENTER_LOGIN:
            case STATE_REGISTER:
                // Rows start 10 pixels below the panel text and step by 3 line heights minus 3;
                // with a 12-pixel line that is 33 pixels. The submit row sits 2 line heights below
                // the last row and is hidden while editing.
                int y = textPanel.getTotalHeight() + 10;
                drawField(StringTable.getString(9), y, 0);
                y += 3 * AssetLoader.getLineHeight() - 3;
                drawField(StringTable.getString(11), y, 1);
                if (state == STATE_REGISTER) {
                    y += 3 * AssetLoader.getLineHeight() - 3;
                    drawField(StringTable.getString(12), y, 2);
                    y += 3 * AssetLoader.getLineHeight() - 3;
                    drawField(StringTable.getString(10), y, 3);
                }
                if (!editing) {
                    drawField("", y + 2 * AssetLoader.getLineHeight(), 4);
                }
                // While editing, the right softkey offers delete only when the input has text.
                // Rows 0 to 3 also show the case hint (aa or AA) and a second hint at the bottom
                // right.
                if (editing) {
                    MenuPainter.drawSoftkeys(
                        Game.texts.get(253),
                        (fieldIndex != 4 && !input.getText().equals(""))
                            ? StringTable.getString(29)
                            : ""
                    );
                    if (fieldIndex < 4) {
                        AssetLoader.drawTextAnchored(
                            StringTable.getString(27)
                                + (TextInput.isLowerCase() ? " (aa)" : " (AA)"),
                            Game.screenWidth - 10,
                            Game.screenHeight - 16 - 25,
                            1, 2
                        );
                        AssetLoader.drawTextAnchored(
                            StringTable.getString(28),
                            Game.screenWidth - 10,
                            Game.screenHeight - 16 - 15,
                            1, 2
                        );
                    }
                } else {
                    // The left label turns into the submit text when the last row is focused.
                    MenuPainter.drawSoftkeys(
                        (fieldIndex == fieldCount - 1)
                            ? Game.texts.get(253)
                            : StringTable.getString(53),
                        Game.texts.get(65)
                    );
                }
                break;

            case STATE_REGISTRATION_SUCCESS:
                MenuPainter.drawSoftkeys(
                    Game.texts.get(73),
                    Game.texts.get(65)
                );
                break;

            case STATE_MENU_TOP_FLOPAWARS:
                MenuPainter.drawSoftkeys(
                    Game.texts.get(73),
                    Game.texts.get(65)
                );
                break;

            case STATE_MESSAGE_HELP_QUITABLE:
                MenuPainter.drawSoftkeys(
                    Game.texts.get(73),
                    ""
                );
                break;

            case STATE_MESSAGE_HELP:
            case STATE_TOP25:
            case STATE_LOSE_FLOPAWARS:
            case STATE_LOSE:
            case STATE_WIN:
            case STATE_MESSAGE:
            case STATE_LOADING:
            case STATE_TOP25_TABLE:
                // Softkeys stay blank while the table or the TOP25 reply is pending, which matches
                // the keys that handleKey ignores then.
                if (state == STATE_TOP25_TABLE && playerNames == null
                        || state == STATE_TOP25 && !ready) {
                    MenuPainter.drawSoftkeys("", "");
                } else {
                    MenuPainter.drawSoftkeys(Game.texts.get(73), "");
                }

                if (state == STATE_TOP25_TABLE) {
                    if (playerNames != null) {
                        // Row col sits at y = 40 + 2·col line heights. keyMap turns the id into a
                        // flag frame: id 3 gives frame 2, and id 28 gives -1, meaning the last
                        // frame. An id outside keyMap draws no flag and moves the name left to x
                        // 40.
                        for (int col = 0; col < playerNames.length; col++) {
                            int textX = 60;
                            int id = playerIds[col];
                            if (id >= 0 && id < keyMap.length) {
                                byte fi = keyMap[id];
                                if (fi >= 0) flagSprite.setFrame(fi);
                                else         flagSprite.setFrame(flagSprite.getRawFrameCount() - 1);
                                flagSprite.setPosition(40, 40 + (col << 1) * AssetLoader.getLineHeight());
                                flagSprite.paint(Game.graphics);
                            } else {
                                textX = 40;
                            }
                            // The medal frame equals the row index, so the table cannot have more
                            // rows than the medal image has frames without setFrame throwing.
                            medalSprite.setFrame(col);
                            medalSprite.setPosition(20, 40 + (col << 1) * AssetLoader.getLineHeight() - 2);
                            medalSprite.paint(Game.graphics);

                            AssetLoader.drawString(
                                playerNames[col], textX,
                                40 + (col << 1) * AssetLoader.getLineHeight(),
                                1
                            );
                        }
                    }
                    // The player's own line sits 7 line heights below the table top, for example
                    // "42. abc" for rank 42.
                    if (rank >= 0) {
                        AssetLoader.drawString(
                            new StringBuffer().append(rank).append(". ").append(login).toString(),
                            20, 40 + 7 * AssetLoader.getLineHeight(),
                            2
                        );
                    }
                }
                break;

            default:
                break;
        }

        // The popup is drawn over the state content, and the busy overlay last, over everything.
        if (menuOpen) menu.paint();

        if (busy) {
            MenuPainter.fillBackgroundPattern();
            MenuPainter.drawPanel(
                StringTable.getString(30),
                1,
                Game.screenHeight - 16 - 36 + 2,
                Game.screenWidth - 3, 33, true
            );
            MenuPainter.drawSoftkeys("", StringTable.getString(25));
            Game.graphics.setColor(MenuPainter.colorFrameInner);
            // The bar width is progress times (screen width − 10); at 0.5 on a 240-pixel screen it
            // is 115 pixels.
            Game.graphics.fillRect(5, Game.screenHeight - 16 - 20 + 2,
                (int)(progress * (Game.screenWidth - 10)), 14);
        }
    }

    /** Draw one selectable form row with optional inline editor. */
    private synchronized void drawField(String caption, int y, int fieldId) {
        // A row counts as focused when its id equals fieldIndex. In the login form, the submit row
        // 4 also lights up at index 2, since that form's third row is the submit.
        int lineHeight = AssetLoader.getLineHeight();
        boolean focused = (fieldId == fieldIndex
            || (fieldId == 4 && fieldCount == 3 && fieldIndex == 2));

        AssetLoader.drawString(caption, 12, y, 1);
        // Focused rows take the highlight colour while editing or in the pulse phase, so an idle
        // focused row blinks.
        if (focused && (MenuPainter.isPulsePhase() || editing)) {
            Game.graphics.setColor(fieldId < 4
                ? MenuPainter.colorFrameInner : MenuPainter.colorPanel);
        } else {
            Game.graphics.setColor(fieldId < 4
                ? MenuPainter.colorHighlight : MenuPainter.colorAccent);
        }
        Game.graphics.fillRect(12, y + lineHeight + 2,
            Game.screenWidth - 24, lineHeight);

        String text = "";
        String cursor = null;

        // While editing, the row shows the input text with the pending character as a cursor;
        // otherwise it shows the stored value.
        if (focused && editing && fieldId < 4) {
            text   = input.getText();
            cursor = new StringBuffer().append(input.getChar()).toString();
        } else {
            switch (fieldId) {
                case 0: text = login; break;
                case 1:  text = password; break;
                case 2:  text = passwordConfirm; break;
                case 3: text = email; break;
                case 4: text = Game.texts.get(73); break;
                default: break;
            }
        }

        // Both password rows show one star per character, even while editing, so "abc" is drawn as
        // "***".
        if (fieldId == 1 || fieldId == 2) {
            String masked = "";
            for (int i = 0; i < text.length(); i++) {
                masked = new StringBuffer().append(masked).append("*").toString();
            }
            text = masked;
        }

        AssetLoader.drawString(text, 14, y + lineHeight + 2, 0);
        // The cursor goes after the drawn text's width. A space cursor blinks as an underscore.
        if (cursor != null) {
            AssetLoader.drawString(
                (cursor.equals(" "))
                    ? (MenuPainter.isPulsePhase() ? "_" : " ")
                    : cursor,
                14 + AssetLoader.measureTextAt(text, 0),
                y + lineHeight + 2,
                0
            );
        }
    }

    /** Draw the PIN/code entry grid used by {@link #STATE_INPUT_CODE}. */
    private synchronized void drawPinBoxes() {
        // Draws five groups: four of 4 digits and a last one of 10, which matches the 26-digit
        // capacity. Groups 0 to 2 share the first line, and 3 to 4 the second.
        int y = textPanel.getTotalHeight() + 10;
        int boxWidth   = AssetLoader.measureTextAt("5555", 0) + 3;
        int sepWidth = AssetLoader.measureTextAt("-", 0) + 4;
        // Centers three boxes and three separators plus 6 pixels of padding.
        int xOrigin = Game.screenWidth / 2 - (boxWidth * 3 + sepWidth * 3 + 6) / 2;
        int x = xOrigin;
        int width  = boxWidth;

        for (int i = 0; i < 5; i++) {
            int charCount = (i == 4) ? 10 : 4;
            // The last box is two boxes plus a separator and 2 pixels wide, to hold 10 digits.
            if (i == 4) width = (width << 1) + sepWidth + 2;

            Game.graphics.setColor(MenuPainter.colorFrameInner);
            Game.graphics.fillRect(x - 2, y, width, AssetLoader.getLineHeight());

            // Group i shows characters 4i up to 4i plus its size, clamped to the buffer; with 18
            // digits, group 4 shows characters 16 and 17.
            String segment = pinBuffer.substring(
                Math.min(pinBuffer.length(), i << 2),
                Math.min(pinBuffer.length(), (i << 2) + charCount)
            );
            AssetLoader.drawString(segment, x, y, 0);

            // The blinking underscore marks where the next digit will go: with 5 digits, group 0
            // is full and group 1 holds 1, so it appears in group 1.
            if (MenuPainter.isPulsePhase()
                    && i <= pinBuffer.length() / 4
                    && segment.length() < charCount) {
                AssetLoader.drawString("_", x + AssetLoader.measureTextAt(segment, 0), y, 0);
            }

            if (i < 4) {
                int sepX = x + width + 2;
                AssetLoader.drawString("-", sepX, y, 0);
                x = sepX + sepWidth;
            }

            // After group 2, the drawing wraps to the next line at the left edge of the block.
            if (i == 2) {
                y += AssetLoader.getLineHeight() + 4;
                x = xOrigin;
            }
        }
    }

    /** Appends the result text once score and limit have both arrived. */
    private synchronized void showResultDialog() {
        // Appends the result text once per entry to state 10, since setState resets scoreReported:
        // string 49 when the score reaches the limit, 50 otherwise. This also enables the confirm
        // key there.
        if (score >= 0 && scoreLimit >= 0 && !scoreReported) {
            if (score >= scoreLimit) {
                String s = textPanel.getText();
                textPanel.setText(new StringBuffer().append(s).append("\n\n").append(StringTable.getString(49)).toString());
            } else {
                String s = textPanel.getText();
                textPanel.setText(new StringBuffer().append(s).append("\n\n").append(StringTable.getString(50)).toString());
            }
            scoreReported = true;
        }
    }

    public synchronized SaveData getResult() {
        return result;
    }

    /** Makes the next confirm on the TOP table switch to state 14. */
    public synchronized void confirm() {
        confirmed = true;
    }

    /** Makes the back key in the login forms return to state 6. */
    public synchronized void markDirty() {
        dirty = true;
    }

    /** Re-submit the stored activation code and id. */
    public synchronized void restoreSession() {
        SaveManager slots = new SaveManager();
        // Needs slots 8 and 2 and a caption in slot 7, which the code-entry confirm writes.
        // Without them, nothing is sent.
        if (!slots.hasSlot(8) || !slots.hasSlot(2) || slots.loadCaption(7) == null) {
            return;
        }
        String uid = new StringBuffer().append(slots.loadIntSlot(2)[0]).toString();
        int id = slots.loadIntSlot(8)[0];
        String appId = slots.loadCaption(7);
        Game.busyFlag = true;
        busy = true;
        client.sendRequest(id, appId, uid);
    }

    /** Collects the player's progress for sending. */
    private synchronized PlayerStats buildStats() {
        // Counts the unlocked flags and the finished missions. subtype is the type id of the item
        // with function 8, or -1 when there is none.
        int mode = 0;
        for (int i = 0; i < GameState.getUnlocked().length; i++) {
            if (GameState.getUnlocked()[i]) mode++;
        }
        int mid = 0;
        for (int i = 0; i < GameState.missions.length; i++) {
            if (GameState.missions[i].isFinished()) mid++;
        }
        ItemStack item = GameState.getShip().findByFunction(8);
        int subtype = (item == null) ? -1 : item.getTypeId();

        // Slot groups 0, 1 and 3 are packed into type-id arrays without null slots: [A, null, B]
        // gives [idA, idB]. A missing or empty group stays null.
        int[] weapons = null;
        ItemStack[] group = GameState.getShip().getSlots(0);
        if (group != null) {
            int n = 0;
            for (int i = 0; i < group.length; i++) if (group[i] != null) n++;
            if (n == 0) { weapons = null; }
            else {
                weapons = new int[n];
                int idx = 0;
                for (int i = 0; i < group.length; i++) {
                    if (group[i] != null) weapons[idx++] = group[i].getTypeId();
                }
            }
        }
        int[] devices = null;
        group = GameState.getShip().getSlots(1);
        if (group != null) {
            int n = 0;
            for (int i = 0; i < group.length; i++) if (group[i] != null) n++;
            if (n == 0) { devices = null; }
            else {
                devices = new int[n];
                int idx = 0;
                for (int i = 0; i < group.length; i++) {
                    if (group[i] != null) devices[idx++] = group[i].getTypeId();
                }
            }
        }
        int[] sectors = null;
        group = GameState.getShip().getSlots(3);
        if (group != null) {
            int n = 0;
            for (int i = 0; i < group.length; i++) if (group[i] != null) n++;
            if (n == 0) { sectors = null; }
            else {
                sectors = new int[n];
                int idx = 0;
                for (int i = 0; i < group.length; i++) {
                    if (group[i] != null) sectors[idx++] = group[i].getTypeId();
                }
            }
        }

        // Each joystick axis is passed twice, once negated and once as is.
        return new PlayerStats(
            GameState.score, GameState.getLives(), GameState.getStage(),
            GameState.kills, GameState.getStation().getId(), GameState.getFuel(),
            mode, mid, GameState.getArmor(), GameState.getShip().getCargoWeight(),
            GameState.getEnergy(), GameState.ammo,
            -GameState.getJoystick().getAxis(0),  GameState.getJoystick().getAxis(0),
            -GameState.getJoystick().getAxis(1), GameState.getJoystick().getAxis(1),
            GameState.sector, GameState.shipKind, GameState.shipTier,
            GameState.levelIndex, GameState.missionDone, GameState.chapter,
            GameState.getShip().getTypeId(), subtype,
            weapons, devices, sectors, Defaults.getCurrent()
        );
    }

    // Package-level accessors for other classes.
    static void resetUi(LoginScreen screen) { screen.resetCanvas(); }
    /**
     * Sets only the local busy flag; Game.busyFlag is left as it is.
     */
    static boolean setBusy(boolean value) { return busy = value; }
    static MenuBox getMenu(LoginScreen screen) { return screen.menu; }
    /**
     * Only raises the flag; the popup shows whatever menu content was set last.
     */
    static boolean enableMenu() { menuOpen = true; return menuOpen; }
    static int setRank(int value) { return rank = value; }
    static String[] setPlayerNames(LoginScreen screen, String[] names) { screen.playerNames = names; return names; }
    static int[] setPlayerIds(int[] value) { return playerIds = value; }
    static float setProgress(float value) { return progress = value; }
    static String getPassword(LoginScreen screen) { return screen.password; }
    static int setScore(int value) { return score = value; }
    static ScrollingLabel getTextPanel() { return textPanel; }
    /**
     * Lets reply handlers append the result text once both numbers are stored.
     */
    static void showResult(LoginScreen screen) { screen.showResultDialog(); }
    static int setScoreLimit(int value) { return scoreLimit = value; }
    static ActivationKeyRequester setTask(LoginScreen screen, ActivationKeyRequester value) { screen.task = value; return screen.task; }
    static ActivationKeyRequester getTask(LoginScreen screen) { return screen.task; }
    static boolean isReady() { return ready; }
    static int getState() { return state; }
    /**
     * Lets the TOP25 confirm key continue to the table.
     */
    static boolean setReady() { return ready = true; }
    /**
     * While a result is set, any key in STATE_LOSE applies it.
     */
    static SaveData setResult(SaveData value) { LoginScreen.result = value; return LoginScreen.result; }
}

/* Authentication UI: login, registration, code entry and high-score table. */
