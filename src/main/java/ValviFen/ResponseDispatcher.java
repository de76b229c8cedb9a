/*
 * Turns a server reply, given as a request code, a status and a raw body, into calls on the
 * current MessageHandler. Bodies are cut with AssetLoader, either into a fixed field count or on
 * '&', '%' or ','. Numbers are parsed from decimal text, and a parse failure mostly becomes status
 * 900 for the handler. Login replies 100, 101 and 106 stash a nonce, user id and secret and
 * enqueue follow-up 800, 801 or 802. Those values reach the queue's transport and buffer only when
 * the follow-up reply succeeds. Request codes without a case go to the optional listener, and
 * three level methods report progress through handler.onByte.
 */
package ValviFen;

/**
 * Decodes the binary body of a server response and routes the result
 * to the {@link MessageHandler}.
 */
public final class ResponseDispatcher {

    /**
     * Taken from a login reply; it becomes the transport token once reply 800, 801 or 802
     * succeeds.
     */
    private byte[] nonce;
    /**
     * Becomes queue.buffer after a successful follow-up and is handed to the handler as block
     * data.
     */
    private byte[] secret;
    /**
     * Parsed from decimal text in a login reply and later set as the transport session id.
     */
    private int userId;
    /**
     * Receives only replies whose code has no case in onMessage; while it is null those replies
     * are dropped.
     */
    private Channel listener;
    private final RequestQueue queue;
    /** The current LoginScreen's handler (set by each new LoginScreen). */
    public MessageHandler handler;

    /**
     * The handler field starts null and must be assigned before onMessage or the level methods
     * run, since they call it directly.
     */
    public ResponseDispatcher(RequestQueue queue) {
        this.queue = queue;
    }

    /** Sets the channel to notify for unhandled request types. */
    public final void setListener(Channel listener) {
        // Replaces any earlier listener.
        this.listener = listener;
    }

    /**
     * Parses the server response and forwards the decoded data to
     * the {@link MessageHandler}.
     *
     * @param request request code
     * @param status  status code returned by the server
     * @param body    raw response body
     * @param level   value passed on with follow-up requests
     */
    public final void onMessage(int request, int status, byte[] body, int level) {
        // Each case returns, so only the default branch falls through to the listener.
        switch (request) {
            case 100:
            case 106: {
                if (status == 0) {
                    try {
                        // Field 0 is sent with the follow-up, field 1 is the nonce, field 2 the
                        // decimal user id and field 3 the secret. Request 106 enqueues 802 and
                        // request 100 enqueues 800.
                        byte[][] parts = AssetLoader.splitFields(body, 4);
                        this.nonce = parts[1];
                        this.userId = Integer.parseInt(new String(parts[2]));
                        this.secret = parts[3];
                        if (request != 106) {
                            queue.enqueue(800, parts[0], level);
                            return;
                        }
                        queue.enqueue(802, parts[0], level);
                        return;
                    } catch (Exception e) {
                        if (request != 106) {
                            handler.onDataBlock(900, -1, null);
                            return;
                        }
                        handler.onBlock(900, -1, null);
                        return;
                    }
                }
                // A nonzero status skips parsing and is passed on unchanged.
                if (request == 106) {
                    handler.onBlock(status, -1, null);
                    return;
                }
                handler.onDataBlock(status, -1, null);
                return;
            }
            case 101: {
                if (status == 0) {
                    try {
                        // Field 0 goes with follow-up 801, field 2 is the user id, field 3 the
                        // nonce and field 4 the secret. A failed parse or a nonzero status
                        // produces no handler call.
                        byte[][] parts = AssetLoader.splitFields(body, 5);
                        new String(parts[1]);
                        this.userId = Integer.parseInt(new String(parts[2]));
                        this.nonce = parts[3];
                        this.secret = parts[4];
                        queue.enqueue(801, parts[0], level);
                    } catch (Exception e) {}
                }
                return;
            }
            case 102: {
                byte[] t = body;
                if (status == 0) {
                    Object client = null;
                    // On success the whole body becomes the transport token; onCode runs for every
                    // status.
                    queue.transport.setToken(t);
                }
                handler.onCode(status);
                return;
            }
            case 103: {
                // Resets the token to the bytes of "0" whatever the status, with no handler call.
                byte[] token = "0".getBytes();
                Object client = null;
                queue.transport.setToken(token);
                return;
            }
            case 107: {
                // Worked example: status 0 with body "42" gives onPair(0, 42), while body "x"
                // gives onPair(900, -1).
                int n = -1;
                if (status == 0) {
                    try { n = Integer.parseInt(new String(body)); }
                    catch (Exception e) { status = 900; }
                }
                handler.onPair(status, n);
                return;
            }
            case 145: {
                int base = -1;
                int[] counts = null;
                byte[][] names = null;
                if (status == 0) {
                    try {
                        // The body has five fields: a decimal base, a '%' list of record types, a
                        // '%' list that is converted, a '%' list of lengths and the data cut by
                        // those lengths into blocks.
                        byte[][] parts = AssetLoader.splitFields(body, 5);
                        base = Integer.parseInt(new String(parts[0]));
                        counts = AssetLoader.toInts(AssetLoader.split(parts[1], '%'));
                        AssetLoader.toInts(AssetLoader.split(parts[2], '%'));
                        names = AssetLoader.splitByLengths(AssetLoader.toInts(AssetLoader.split(parts[3], '%')), parts[4]);
                    } catch (Exception e) { status = 900; }
                }
                handler.onArrays(status, base, counts, names);
                return;
            }
            case 123: {
                byte[] path = body;
                int code = status;
                int base = -1;
                byte[] subPath = null;
                // Status 0 is parsed into base and subPath; a nonzero status is passed through
                // with -1 and null.
                try {
                    if (status == 0) {
                        byte[][] parts = AssetLoader.splitFields(body, 2);
                        base = Integer.parseInt(new String(parts[0]));
                        subPath = parts[1];
                    }
                } catch (Exception e) {
                    code = 900;
                }
                handler.onAltBlock(code, base, subPath);
                return;
            }
            case 140: {
                int i = -1;
                if (status == 0) {
                    try {
                        // Only the first '&' field is used as the number.
                        byte[][] parts = AssetLoader.split(body, '&');
                        i = Integer.parseInt(new String(parts[0]));
                    } catch (Exception e) { status = 900; }
                }
                handler.onPairB(status, i);
                return;
            }
            case 181: {
                handler.onIndex(status);
                return;
            }
            case 143: {
                int i = -1;
                if (status == 0) {
                    try {
                        // The second field must also convert to ints, so a malformed '%' list
                        // turns the status into 900 even though only the first field is forwarded.
                        byte[][] parts = AssetLoader.split(body, '&');
                        i = Integer.parseInt(new String(parts[0]));
                        parts = AssetLoader.split(parts[1], '%');
                        int[] counts = AssetLoader.toInts(parts);
                    } catch (Exception e) { status = 900; }
                }
                handler.onPairD(status, i);
                return;
            }
            case 147: {
                int i = -1;
                if (status == 0) {
                    try {
                        // All six fields, including both UTF-8 pieces, must parse, or the status
                        // becomes 900; only field 2 reaches the handler.
                        byte[][] parts = AssetLoader.splitFields(body, 6);
                        int k = Integer.parseInt(new String(parts[0]));
                        int n = Integer.parseInt(new String(parts[1]));
                        i = Integer.parseInt(new String(parts[2]));
                        int[] counts = { Integer.parseInt(new String(parts[3])),
                                         Integer.parseInt(new String(parts[4])) };
                        parts = AssetLoader.splitByLengths(counts, parts[5]);
                        String[] lines = { new String((byte[]) parts[0], "UTF-8"),
                                           new String((byte[]) parts[1], "UTF-8") };
                    } catch (Exception e) { status = 900; }
                }
                handler.onPairC(status, i);
                return;
            }
            case 122: {
                handler.onFlag(status);
                return;
            }
            case 124: {
                int i = -1;
                String name = null;
                if (status == 0) {
                    try {
                        // Two fields: a decimal number and UTF-8 text.
                        byte[][] parts = AssetLoader.splitFields(body, 2);
                        i = Integer.parseInt(new String(parts[0]));
                        name = new String(parts[1], "UTF-8");
                    } catch (Exception e) { status = 900; }
                }
                handler.onText(status, i, name);
                return;
            }
            case 180: {
                try {
                    // Replies 180, 148, 146 and 144 are parsed under a catch-all and reach neither
                    // the handler nor the listener.
                    if (status != 0) return;
                    byte[][] parts = AssetLoader.splitFields(body, 2);
                    int n = Integer.parseInt(new String(parts[0]));
                    String name = new String(parts[1]);
                } catch (Exception e) {}
                return;
            }
            // Code 120 ends here and never reaches the listener; the same holds for 104 and 105.
            case 120: {
                return;
            }
            case 148: {
                try {
                    if (status != 0) return;
                    byte[][] parts = AssetLoader.splitFields(body, 5);
                    int k = Integer.parseInt(new String(parts[0]));
                    int i = Integer.parseInt(new String(parts[1]));
                    int[] counts = { Integer.parseInt(new String(parts[2])),
                                     Integer.parseInt(new String(parts[3])) };
                    parts = AssetLoader.splitByLengths(counts, parts[4]);
                    String[] titles = { new String((byte[]) parts[0], "UTF-8"),
                                        new String((byte[]) parts[1], "UTF-8") };
                } catch (Exception e) {}
                return;
            }
            case 121: {
                byte[] n = body;
                int k = status;
                int value = -1;
                byte[] extra = null;
                // Reply 121 makes no handler call for any status.
                try {
                    if (status == 0) {
                        byte[][] parts = AssetLoader.splitFields(body, 2);
                        value = Integer.parseInt(new String(parts[0]));
                        extra = parts[1];
                    }
                } catch (Exception e) {
                    k = 900;
                }
                byte[] data = extra;
                return;
            }
            case 104: {
                return;
            }
            case 125: {
                // Reply 125 is handled by parseNameList, which calls nothing on the handler.
                parseNameList(status, body);
                return;
            }
            case 105: {
                return;
            }
            case 146: {
                try {
                    if (status != 0) return;
                    byte[][] parts = AssetLoader.splitFields(body, 3);
                    int k = Integer.parseInt(new String(parts[0]));
                    int n = Integer.parseInt(new String(parts[1]));
                } catch (Exception e) {}
                return;
            }
            case 141:
            case 142: {
                // Replies 141 and 142 share one parser and make no handler call.
                parseWorldData(status, body);
                return;
            }
            case 144: {
                try {
                    if (status != 0) return;
                    byte[][] parts = AssetLoader.split(body, '&');
                    int k = Integer.parseInt(new String(parts[0]));
                    byte[][] fields = AssetLoader.split(parts[1], '%');
                    int[] counts = AssetLoader.toInts(fields);
                    AssetLoader.toBits(parts[2], fields.length);
                } catch (Exception e) {}
                return;
            }
            case 800:
            case 802: {
                // Session values are installed only on success. The handler still receives the
                // stored user id and secret on failure, as set by the last login reply.
                if (status == 0) {
                    queue.transport.setSessionId(this.userId);
                    queue.buffer = this.secret;
                    queue.transport.setToken(this.nonce);
                }
                if (request == 802) {
                    handler.onBlock(status, this.userId, this.secret);
                } else {
                    handler.onDataBlock(status, this.userId, this.secret);
                }
                return;
            }
            case 801: {
                // Installs the same session values as 800 and 802 but never calls the handler.
                if (status == 0) {
                    queue.transport.setSessionId(this.userId);
                    queue.buffer = this.secret;
                    queue.transport.setToken(this.nonce);
                }
                return;
            }
            default: {
                break;
            }
        }

        // Reached only from the default branch.
        if (listener != null) {
            listener.receive(request, status, body);
        }
    }

    /**
     * Expects eight fields. Fields 4, 5 and 6 are '%' length lists: field 7 is cut by the first
     * list, its piece 0 by the second and its piece 1 by the third, and both sets of pieces are
     * decoded as UTF-8. Any exception is swallowed.
     */
    private static void parseWorldData(int statusCode, byte[] body) {
        if (statusCode == 0) {
            try {
                byte[][] parts = AssetLoader.splitFields(body, 8);
                byte[][] parts2 = AssetLoader.split(parts[0], '%');
                int[] ints = AssetLoader.toInts(parts2);

                parts2 = AssetLoader.split(parts[1], '%');
                ints = AssetLoader.toInts(parts2);

                parts2 = AssetLoader.split(parts[2], '%');
                int[][] counts = new int[parts2.length][];
                for (int count = 0; count < parts2.length; count++) {
                    byte[][] parts3 = AssetLoader.split(parts2[count], ',');
                    counts[count] = AssetLoader.toInts(parts3);
                }

                parts2 = AssetLoader.split(parts[3], '%');
                ints = AssetLoader.toInts(parts2);

                parts2 = AssetLoader.split(parts[4], '%');
                int[] rects = AssetLoader.toInts(parts2);

                parts2 = AssetLoader.split(parts[5], '%');
                int[] sprites = AssetLoader.toInts(parts2);

                parts2 = AssetLoader.split(parts[6], '%');
                int[] objects = AssetLoader.toInts(parts2);

                byte[][] parts3 = AssetLoader.splitByLengths(rects, parts[7]);
                byte[][] parts4 = AssetLoader.splitByLengths(sprites, parts3[0]);
                byte[][] parts5 = AssetLoader.splitByLengths(objects, parts3[1]);
                String[] strings = AssetLoader.toStrings(parts4, "UTF-8");
                String[] names = AssetLoader.toStrings(parts5, "UTF-8");
            } catch (Exception exception) {}
        }
    }

    /**
     * Expects three fields: a '%' number list, a '%' list of lengths, and bytes cut by those
     * lengths into UTF-8 titles. Any exception is swallowed.
     */
    private static void parseNameList(int statusCode, byte[] body) {
        if (statusCode == 0) {
            try {
                byte[][] parts = AssetLoader.splitFields(body, 3);
                byte[][] parts2 = AssetLoader.split(parts[0], '%');
                int[] ints = AssetLoader.toInts(parts2);

                parts2 = AssetLoader.split(parts[1], '%');
                int[] lengths = AssetLoader.toInts(parts2);

                byte[][] parts3 = AssetLoader.splitByLengths(lengths, parts[2]);
                String[] titles = new String[parts3.length];

                for (int i = 0; i < parts3.length; i++) {
                    titles[i] = new String((byte[]) parts3[i], "UTF-8");
                }
            } catch (Exception exception) {}
        }
    }

    /** Computes a level from the two values and reports it as a byte. */
    public final synchronized void setVolume(boolean format, int amplitude, int bitDepth) {
        // The percentage is halved, and the false branch adds 50. Worked example: a percentage of
        // 40 reports 20 when format is true and 70 when it is false; a percentage of 0 reports 0
        // or 50.
        int scaled = 0;

        if (format) {
            int volume = AssetLoader.percent(amplitude, bitDepth);
            if (volume != 0) {
                scaled = volume / 2;
            }
        } else {
            int volume = AssetLoader.percent(amplitude, bitDepth);
            if (volume != 0) {
                scaled = volume / 2;
            }
            scaled += 50;
        }

        // The cast to byte keeps only the low eight bits of scaled.
        handler.onByte((byte) scaled);
    }

    /** Reports a level of {@code 0}. */
    public final void resetLevel(int ignored) {
        // The argument is not read.
        handler.onByte((byte) 0);
    }

    /** Reports a level of {@code 100}. */
    public final void setFullLevel() {
        handler.onByte((byte) 100);
    }
}
