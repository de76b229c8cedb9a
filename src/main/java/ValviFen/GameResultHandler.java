/*
 * Turns decoded server replies into changes on a login screen. Every callback except onByte and
 * onCode first calls LoginScreen.resetUi, then branches on a status code. Status 0 takes the
 * success path: it stores values through SaveManager, sends follow-up codes through
 * LoginScreen.client, or moves the owner to another numbered state. Most methods handle 904 by
 * adding string 1 to the menu, and other codes by adding string 3 with the code in parentheses,
 * after which LoginScreen.enableMenu is called. ResponseDispatcher calls these methods, passing
 * status 900 when it cannot parse a reply body.
 */
package ValviFen;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Handles server responses for a {@link LoginScreen}.
 */
final class GameResultHandler extends MessageHandler {

    /**
     * The screen whose menu, password, state and task the callbacks act on; most other data goes
     * through LoginScreen's static members.
     */
    private final LoginScreen owner;

    GameResultHandler(LoginScreen owner) {
        this.owner = owner;
    }

    /**
     * Called for request 107, where n is the decimal body, or -1 when the status is nonzero or the
     * body fails to parse. On success n only lands in LoginScreen.pendingAction, with no menu line
     * or state change.
     */
    public final void onPair(int statusCode, int n) {
        LoginScreen.resetUi(owner);
        switch (statusCode) {
            case 0:
                LoginScreen.pendingAction = n;
                return;
            case 904:
                LoginScreen.getMenu(owner).addLine(StringTable.getString(1), false);
                LoginScreen.enableMenu();
                return;
            default:
                // Worked example: status 12 adds string 3 followed by "(12)".
                LoginScreen.getMenu(owner).addLine(((String)(StringTable.getString(3) + "(" + statusCode + ")")), false);
                LoginScreen.enableMenu();
                return;
        }
    }

    /**
     * Scales a percentage to a fraction, so 100 gives 1.0f, 50 gives 0.5f and 0 gives 0.0f.
     */
    public final void onByte(byte mode) {
        LoginScreen.setProgress((float) mode / 100.0f);
    }

    /**
     * Called for request 181. Statuses 0 and 30 both count as success: they save 1 under key 6 and
     * go to state 4. Any other status goes to state 5 without adding a menu line.
     */
    public final void onIndex(int statusCode) {
        LoginScreen.resetUi(owner);
        switch (statusCode) {
            case 0:
            case 30:
                new SaveManager().saveValue(1, null, null, 6);
                owner.setState(4);
                return;
            default:
                owner.setState(5);
                return;
        }
    }

    /**
     * The dispatcher uses onBlock for requests 106 and 802 and onDataBlock for 100 and 800, but
     * both routes end in the same handling.
     */
    public final void onBlock(int statusCode, int payload, byte[] data) {
        onDataBlock(statusCode, payload, data);
    }

    /**
     * On success, payload is the dispatcher's user id and slot is its secret. The method saves
     * payload under key 1, slot under key 0, the login under key 3 and the password under key 4.
     * It then marks the game started and the screen busy, sends code 13 and moves to state 12.
     */
    public final void onDataBlock(int statusCode, int payload, byte[] slot) {
        LoginScreen.resetUi(owner);
        switch (statusCode) {
            case 0: {
                SaveManager save;
                (save = new SaveManager()).saveValue(payload, null, null, 1);
                save.saveValue(0, slot, null, 0);
                save.saveValue(0, null, LoginScreen.login, 3);
                save.saveValue(0, null, LoginScreen.getPassword(owner), 4);
                Game.gameStarted = true;
                LoginScreen.setBusy(true);
                LoginScreen.client.sendCode(13);
                owner.setState(12);
                return;
            }
            // Statuses 21 and 22 share string 18; 20, 23 and 24 each show their own string.
            case 20:
                LoginScreen.getMenu(owner).addLine(StringTable.getString(14), false);
                LoginScreen.enableMenu();
                return;
            case 21:
                LoginScreen.getMenu(owner).addLine(StringTable.getString(18), false);
                LoginScreen.enableMenu();
                return;
            case 22:
                LoginScreen.getMenu(owner).addLine(StringTable.getString(18), false);
                LoginScreen.enableMenu();
                return;
            case 23:
                LoginScreen.getMenu(owner).addLine(StringTable.getString(16), false);
                LoginScreen.enableMenu();
                return;
            case 24:
                LoginScreen.getMenu(owner).addLine(StringTable.getString(15), false);
                LoginScreen.enableMenu();
                return;
            case 904:
                LoginScreen.getMenu(owner).addLine(StringTable.getString(1), false);
                LoginScreen.enableMenu();
                return;
            default:
                LoginScreen.getMenu(owner).addLine(((String)(StringTable.getString(3) + "(" + statusCode + ")")), false);
                LoginScreen.enableMenu();
                return;
        }
    }

    /**
     * Called for request 102 and does not call resetUi. Every nonzero status breaks out to the
     * final setBusy(false). Success returns early, leaving the busy flag as it was.
     */
    public final void onCode(int statusCode) {
        switch (statusCode) {
            case 0: {
                SaveManager save;
                (save = new SaveManager()).saveValue(0, null, LoginScreen.login, 3);
                save.saveValue(0, null, LoginScreen.getPassword(owner), 4);
                LoginScreen.client.sendCode(13);
                LoginScreen.client.sendCode(14);
                owner.setState(12);
                return;
            }
            case 21:
                LoginScreen.getMenu(owner).addLine(StringTable.getString(18), false);
                LoginScreen.enableMenu();
                break;
            case 22:
                LoginScreen.getMenu(owner).addLine(StringTable.getString(18), false);
                LoginScreen.enableMenu();
                break;
            case 24:
                LoginScreen.getMenu(owner).addLine(StringTable.getString(15), false);
                LoginScreen.enableMenu();
                break;
            case 28:
                LoginScreen.getMenu(owner).addLine(StringTable.getString(17), false);
                LoginScreen.enableMenu();
                break;
            case 904:
                LoginScreen.getMenu(owner).addLine(StringTable.getString(1), false);
                LoginScreen.enableMenu();
                break;
            // Status 907 switches to state 21 without adding a menu line.
            case 907:
                owner.setState(21);
                break;
            default:
                LoginScreen.getMenu(owner).addLine(((String)(StringTable.getString(3) + "(" + statusCode + ")")), false);
                LoginScreen.enableMenu();
                break;
        }
        // Reached only through the break branches, never after success.
        LoginScreen.setBusy(false);
    }

    /**
     * Called for request 140 with score taken from the first '&' field. On success it stores the
     * score, passes the panel text, the score as a string and the marker "#CB" to
     * GameState.replace, writes the result back and shows the result.
     */
    public final synchronized void onPairB(int statusCode, int score) {
        LoginScreen.resetUi(owner);
        switch (statusCode) {
            case 0: {
                LoginScreen.setScore(score);
                String s = GameState.replace(LoginScreen.getTextPanel().getText(), String.valueOf(score), "#CB");
                LoginScreen.getTextPanel().setText(s);
                LoginScreen.showResult(owner);
                return;
            }
            case 904:
                LoginScreen.getMenu(owner).addLine(StringTable.getString(1), false);
                LoginScreen.enableMenu();
                return;
            default:
                LoginScreen.getMenu(owner).addLine(((String)(StringTable.getString(3) + "(" + statusCode + ")")), false);
                LoginScreen.enableMenu();
                return;
        }
    }

    /**
     * Mirrors onPairB for request 147 but sets the score limit and uses the marker "#CT". Its
     * score comes from the third field of that reply.
     */
    public final void onPairC(int statusCode, int score) {
        LoginScreen.resetUi(owner);
        switch (statusCode) {
            case 0: {
                LoginScreen.setScoreLimit(score);
                String s = GameState.replace(LoginScreen.getTextPanel().getText(), String.valueOf(score), "#CT");
                LoginScreen.getTextPanel().setText(s);
                LoginScreen.showResult(owner);
                return;
            }
            case 904:
                LoginScreen.getMenu(owner).addLine(StringTable.getString(1), false);
                LoginScreen.enableMenu();
                return;
            default:
                LoginScreen.getMenu(owner).addLine(((String)(StringTable.getString(3) + "(" + statusCode + ")")), false);
                LoginScreen.enableMenu();
                return;
        }
    }

    /**
     * Called for request 145. Here i is the status, payload is the first field, recs holds the '%'
     * numbers of the second field, and blocks holds the byte pieces cut from the fifth field. On
     * success, payload 13 loads the ship table from the first block and payload 14 scans the
     * records. Other payloads do nothing.
     */
    public final void onArrays(int i, int payload, int[] recs, byte[][] blocks) {
        LoginScreen.resetUi(owner);
        switch (i) {
            case 0: {
                switch (payload) {
                    case 13:
                        AssetCatalog.loadShipTable(blocks[0]);
                        break;
                    case 14: {
                        byte[] ids = null;
                        int i2 = 0;
                        // recs and blocks are read at the same index, so entry i2 of recs
                        // describes blocks[i2].
                        while (i2 < recs.length) {
                            // Block type 57 carries the score table as a sequence of ints.
                            if (recs[i2] == 57) {
                                ids = blocks[i2];
                                try {
                                    ByteArrayInputStream stream = new ByteArrayInputStream(ids);
                                    DataInputStream input = new DataInputStream(stream);
                                    // Fills exactly GameState.scores.length big-endian ints, so a
                                    // table of 3 needs 12 bytes. A shorter block throws
                                    // EOFException, which is caught and printed, and the entries
                                    // already read stay overwritten.
                                    int index = 0; {
                                        for (; index < GameState.scores.length;) {
                                            GameState.scores[index] = input.readInt();
                                            index++;
                                        }
                                        input.close();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            i2++;
                        }
                        // Runs after the scan whether or not a type-57 block was found or parsed.
                        new SaveManager().saveValue(1, null, null, 5);
                        break;
                    }
                }
                return;
            }
            // Status 25 stores 0 under key 5, where payload 14 stores 1.
            case 25:
                new SaveManager().saveValue(0, null, null, 5);
                return;
            case 904:
                LoginScreen.getMenu(owner).addLine(StringTable.getString(1), false);
                LoginScreen.enableMenu();
                return;
            default:
                // Unlike most handlers, the fallback writes the error to the text panel as well as
                // to the menu.
                LoginScreen.getTextPanel().setText(((String)(StringTable.getString(3) + "(" + i + ")")));
                LoginScreen.getMenu(owner).addLine(((String)(StringTable.getString(3) + "(" + i + ")")), false);
                LoginScreen.enableMenu();
                return;
        }
    }

    /**
     * Called for request 143 with slot taken from the first '&' field. Slot 13 sends code 13 and
     * keeps the current state, slot 14 sends code 14 and moves to state 11, and any other slot
     * does nothing beyond resetUi.
     */
    public final void onPairD(int statusCode, int slot) {
        LoginScreen.resetUi(owner);
        switch (statusCode) {
            case 0:
                switch (slot) {
                    case 13:
                        LoginScreen.setBusy(true);
                        Game.gameStarted = true;
                        LoginScreen.client.sendCode(13);
                        return;
                    case 14:
                        LoginScreen.setBusy(true);
                        Game.gameStarted = true;
                        LoginScreen.client.sendCode(14);
                        owner.setState(11);
                        break;
                }
                return;
            // Status 26 shows string 3 without appending the code.
            case 26:
                LoginScreen.getMenu(owner).addLine(StringTable.getString(3), false);
                LoginScreen.enableMenu();
                return;
            case 904:
                LoginScreen.getMenu(owner).addLine(StringTable.getString(1), false);
                LoginScreen.enableMenu();
                return;
            default:
                LoginScreen.getTextPanel().setText(((String)(StringTable.getString(3) + "(" + statusCode + ")")));
                LoginScreen.getMenu(owner).addLine(((String)(StringTable.getString(3) + "(" + statusCode + ")")), false);
                LoginScreen.enableMenu();
                return;
        }
    }

    /**
     * Called for request 124. Here i is the status, i1 the first field and content the second
     * field decoded as UTF-8.
     */
    public final void onText(int i, int i1, String content) {
        LoginScreen.resetUi(owner);
        switch (i) {
            case 0:
                switch (i1) {
                    case 31:
                        // Appends content only while not ready and in state 12. Because setReady
                        // follows, a repeated 31 does not append the text a second time.
                        if (!LoginScreen.isReady() && LoginScreen.getState() == 12) {
                            String s = LoginScreen.getTextPanel().getText();
                            s = s + "\n\n" + content;
                            LoginScreen.getTextPanel().setText(s);
                            LoginScreen.setReady();
                        }
                        break;
                    case 35:
                        try {
                            // Any exception from platformRequest shows string 3, re-enables the
                            // menu and moves to state 9.
                            Game.midlet.platformRequest(content);
                        } catch (Exception e) {
                            LoginScreen.getMenu(owner).addLine(StringTable.getString(3), false);
                            LoginScreen.enableMenu();
                            owner.setState(9);
                        }
                        break;
                    case 27:
                        Game.gameStarted = true;
                        // The new ActivationKeyRequester is installed before requestActivation so
                        // that getTask returns it.
                        LoginScreen.setTask(owner, new ActivationKeyRequester());
                        LoginScreen.getTask(owner).requestActivation(content);
                        break;
                }
                break;
            case 904:
                LoginScreen.getMenu(owner).addLine(StringTable.getString(1), false);
                LoginScreen.enableMenu();
                break;
            default:
                LoginScreen.getMenu(owner).addLine(((String)(StringTable.getString(3) + "(" + i + ")")), false);
                LoginScreen.enableMenu();
        }
    }

    /**
     * Called for request 122. Success moves to state 15, while 904 and other failures show their
     * message and move to state 18.
     */
    public final void onFlag(int i) {
        LoginScreen.resetUi(owner);
        switch (i) {
            case 0:
                owner.setState(15);
                return;
            case 904:
                LoginScreen.getMenu(owner).addLine(StringTable.getString(1), false);
                LoginScreen.enableMenu();
                owner.setState(18);
                return;
            default:
                LoginScreen.getMenu(owner).addLine(((String)(StringTable.getString(3) + "(" + i + ")")), false);
                LoginScreen.enableMenu();
                owner.setState(18);
                return;
        }
    }

    /**
     * Called for request 123, with payload from the first field and data from the second. Status 0
     * acts only when payload is 0: it stores the decoded slot and moves to state 16. Status 2
     * moves to state 17.
     */
    @Override
    public final void onAltBlock(int i, int payload, byte[] data) {
        LoginScreen.resetUi(owner);
        switch (i) {
            case 0:
                if (payload == 0) {
                    LoginScreen.setResult(new SaveManager().decodeSlot(data));
                    owner.setState(16);
                }
                return;
            case 2:
                owner.setState(17);
                return;
            case 904:
                LoginScreen.getMenu(owner).addLine(StringTable.getString(1), false);
                LoginScreen.enableMenu();
                owner.setState(18);
                return;
            default:
                LoginScreen.getMenu(owner).addLine(((String)(StringTable.getString(3) + "(" + i + ")")), false);
                LoginScreen.enableMenu();
                owner.setState(18);
        }
    }
}
