package ValviFen;

/**
 * Decodes the binary body of a server response and routes the result
 * to the {@link MessageHandler}.
 */
public final class ResponseDispatcher {

    private byte[] nonce;
    private byte[] secret;
    private int userId;
    private Channel listener;

    /** Sets the channel to notify for unhandled request types. */
    public final void setListener(Channel listener) {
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
        switch (request) {
            case 100:
            case 106: {
                if (status == 0) {
                    try {
                        byte[][] parts = Gfx.splitRecords(body, 4);
                        this.nonce = parts[1];
                        this.userId = Integer.parseInt(new String(parts[2]));
                        this.secret = parts[3];
                        if (request != 106) {
                            ((RequestQueue)null).enqueue(800, parts[0], level);
                            return;
                        }
                        ((RequestQueue)null).enqueue(802, parts[0], level);
                        return;
                    } catch (Exception e) {
                        if (request != 106) {
                            ((MessageHandler)null).onDataBlock(900, -1, null);
                            return;
                        }
                        ((MessageHandler)null).onBlock(900, -1, null);
                        return;
                    }
                }
                if (request == 106) {
                    ((MessageHandler)null).onBlock(status, -1, null);
                    return;
                }
                ((MessageHandler)null).onDataBlock(status, -1, null);
                return;
            }
            case 101: {
                if (status == 0) {
                    try {
                        byte[][] parts = Gfx.splitRecords(body, 5);
                        new String(parts[1]);
                        this.userId = Integer.parseInt(new String(parts[2]));
                        this.nonce = parts[3];
                        this.secret = parts[4];
                        ((RequestQueue)null).enqueue(801, parts[0], level);
                    } catch (Exception e) {}
                }
                return;
            }
            case 102: {
                byte[] t = body;
                if (status == 0) {
                    Object client = null;
                    ((HttpTransport)null).setToken(t);
                }
                ((MessageHandler)null).onCode(status);
                return;
            }
            case 103: {
                byte[] token = "0".getBytes();
                Object client = null;
                ((HttpTransport)null).setToken(token);
                return;
            }
            case 107: {
                int n = -1;
                if (status == 0) {
                    try { n = Integer.parseInt(new String(body)); }
                    catch (Exception e) { status = 900; }
                }
                ((MessageHandler)null).onPair(status, n);
                return;
            }
            case 145: {
                int base = -1;
                int[] counts = null;
                byte[][] names = null;
                if (status == 0) {
                    try {
                        byte[][] parts = Gfx.splitRecords(body, 5);
                        base = Integer.parseInt(new String(parts[0]));
                        counts = Gfx.toIntArray(Gfx.splitFields(parts[1], '%'));
                        Gfx.toIntArray(Gfx.splitFields(parts[2], '%'));
                        names = Gfx.unpackByLengths(Gfx.toIntArray(Gfx.splitFields(parts[3], '%')), parts[4]);
                    } catch (Exception e) { status = 900; }
                }
                ((MessageHandler)null).onArrays(status, base, counts, names);
                return;
            }
            case 123: {
                byte[] path = body;
                int code = status;
                int base = -1;
                byte[] subPath = null;
                try {
                    if (status == 0) {
                        byte[][] parts = Gfx.splitRecords(body, 2);
                        base = Integer.parseInt(new String(parts[0]));
                        subPath = parts[1];
                    }
                } catch (Exception e) {
                    code = 900;
                }
                ((MessageHandler)null).onAltBlock(code, base, subPath);
                return;
            }
            case 140: {
                int i = -1;
                if (status == 0) {
                    try {
                        byte[][] parts = Gfx.splitFields(body, '&');
                        i = Integer.parseInt(new String(parts[0]));
                    } catch (Exception e) { status = 900; }
                }
                ((MessageHandler)null).onPairB(status, i);
                return;
            }
            case 181: {
                ((MessageHandler)null).onIndex(status);
                return;
            }
            case 143: {
                int i = -1;
                if (status == 0) {
                    try {
                        byte[][] parts = Gfx.splitFields(body, '&');
                        i = Integer.parseInt(new String(parts[0]));
                        parts = Gfx.splitFields(parts[1], '%');
                        int[] counts = Gfx.toIntArray(parts);
                    } catch (Exception e) { status = 900; }
                }
                ((MessageHandler)null).onPairD(status, i);
                return;
            }
            case 147: {
                int i = -1;
                if (status == 0) {
                    try {
                        byte[][] parts = Gfx.splitRecords(body, 6);
                        int k = Integer.parseInt(new String(parts[0]));
                        int n = Integer.parseInt(new String(parts[1]));
                        i = Integer.parseInt(new String(parts[2]));
                        int[] counts = { Integer.parseInt(new String(parts[3])),
                                         Integer.parseInt(new String(parts[4])) };
                        parts = Gfx.unpackByLengths(counts, parts[5]);
                        String[] lines = { new String((byte[]) parts[0], "UTF-8"),
                                           new String((byte[]) parts[1], "UTF-8") };
                    } catch (Exception e) { status = 900; }
                }
                ((MessageHandler)null).onPairC(status, i);
                return;
            }
            case 122: {
                ((MessageHandler)null).onFlag(status);
                return;
            }
            case 124: {
                int i = -1;
                String name = null;
                if (status == 0) {
                    try {
                        byte[][] parts = Gfx.splitRecords(body, 2);
                        i = Integer.parseInt(new String(parts[0]));
                        name = new String(parts[1], "UTF-8");
                    } catch (Exception e) { status = 900; }
                }
                ((MessageHandler)null).onText(status, i, name);
                return;
            }
            case 180: {
                try {
                    if (status != 0) return;
                    byte[][] parts = Gfx.splitRecords(body, 2);
                    int n = Integer.parseInt(new String(parts[0]));
                    String name = new String(parts[1]);
                } catch (Exception e) {}
                return;
            }
            case 120: {
                return;
            }
            case 148: {
                try {
                    if (status != 0) return;
                    byte[][] parts = Gfx.splitRecords(body, 4);
                    int k = Integer.parseInt(new String(parts[0]));
                    int i = Integer.parseInt(new String(parts[1]));
                    int[] counts = { Integer.parseInt(new String(parts[2])),
                                     Integer.parseInt(new String(parts[3])) };
                    parts = Gfx.unpackByLengths(counts, parts[4]);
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
                try {
                    if (status == 0) {
                        byte[][] parts = Gfx.splitRecords(body, 2);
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
                parseNameList(status, body);
                return;
            }
            case 105: {
                return;
            }
            case 146: {
                try {
                    if (status != 0) return;
                    byte[][] parts = Gfx.splitRecords(body, 3);
                    int k = Integer.parseInt(new String(parts[0]));
                    int n = Integer.parseInt(new String(parts[1]));
                } catch (Exception e) {}
                return;
            }
            case 141:
            case 142: {
                parseWorldData(status, body);
                return;
            }
            case 144: {
                try {
                    if (status != 0) return;
                    byte[][] parts = Gfx.splitFields(body, '&');
                    int k = Integer.parseInt(new String(parts[0]));
                    byte[][] fields = Gfx.splitFields(parts[1], '%');
                    int[] counts = Gfx.toIntArray(fields);
                    Gfx.expandTo(parts[2], fields.length);
                } catch (Exception e) {}
                return;
            }
            case 800:
            case 802: {
                if (status == 0) {
                    ((HttpTransport)null).setSessionId(this.userId);
                    ((RequestQueue)null).secret = this.secret;
                    ((HttpTransport)null).setToken(this.nonce);
                }
                if (request == 802) {
                    ((MessageHandler)null).onBlock(status, this.userId, this.secret);
                } else {
                    ((MessageHandler)null).onDataBlock(status, this.userId, this.secret);
                }
                return;
            }
            case 801: {
                if (status == 0) {
                    ((HttpTransport)null).setSessionId(this.userId);
                    ((RequestQueue)null).secret = this.secret;
                    ((HttpTransport)null).setToken(this.nonce);
                }
                return;
            }
            default: {
                break;
            }
        }

        if (listener != null) {
            listener.receive(request, status, body);
        }
    }

    private static void parseWorldData(int statusCode, byte[] body) {
        if (statusCode == 0) {
            try {
                byte[][] parts = Gfx.splitRecords(body, 8);
                byte[][] parts2 = Gfx.splitFields(parts[0], '%');
                int[] ints = Gfx.toIntArray(parts2);

                parts2 = Gfx.splitFields(parts[1], '%');
                ints = Gfx.toIntArray(parts2);

                parts2 = Gfx.splitFields(parts[2], '%');
                int[][] counts = new int[parts2.length][];
                for (int count = 0; count < parts2.length; count++) {
                    byte[][] parts3 = Gfx.splitFields(parts2[count], ',');
                    counts[count] = Gfx.toIntArray(parts3);
                }

                parts2 = Gfx.splitFields(parts[3], '%');
                ints = Gfx.toIntArray(parts2);

                parts2 = Gfx.splitFields(parts[4], '%');
                int[] rects = Gfx.toIntArray(parts2);

                parts2 = Gfx.splitFields(parts[5], '%');
                int[] sprites = Gfx.toIntArray(parts2);

                parts2 = Gfx.splitFields(parts[6], '%');
                int[] objects = Gfx.toIntArray(parts2);

                byte[][] parts3 = Gfx.unpackByLengths(rects, parts[7]);
                byte[][] parts4 = Gfx.unpackByLengths(sprites, parts3[0]);
                byte[][] parts5 = Gfx.unpackByLengths(objects, parts3[1]);
                String[] strings = Gfx.decodeStrings(parts4, "UTF-8");
                String[] names = Gfx.decodeStrings(parts5, "UTF-8");
            } catch (Exception exception) {}
        }
    }

    private static void parseNameList(int statusCode, byte[] body) {
        if (statusCode == 0) {
            try {
                byte[][] parts = Gfx.splitRecords(body, 3);
                byte[][] parts2 = Gfx.splitFields(parts[0], '%');
                int[] ints = Gfx.toIntArray(parts2);

                parts2 = Gfx.splitFields(parts[1], '%');
                int[] lengths = Gfx.toIntArray(parts2);

                byte[][] parts3 = Gfx.unpackByLengths(lengths, parts[2]);
                String[] titles = new String[parts3.length];

                for (int i = 0; i < parts3.length; i++) {
                    titles[i] = new String((byte[]) parts3[i], "UTF-8");
                }
            } catch (Exception exception) {}
        }
    }

    /** Computes a level from the two values and reports it as a byte. */
    public final synchronized void setVolume(boolean format, int amplitude, int bitDepth) {
        int scaled = 0;

        if (format) {
            int volume = Gfx.scoreOf(amplitude, bitDepth);
            if (volume != 0) {
                scaled = volume / 2;
            }
        } else {
            int volume = Gfx.scoreOf(amplitude, bitDepth);
            if (volume != 0) {
                scaled = volume / 2;
            }
            scaled += 50;
        }

        ((MessageHandler)null).onByte((byte) scaled);
    }

    /** Reports a level of {@code 0}. */
    public final void resetLevel(int ignored) {
        ((MessageHandler)null).onByte((byte) 0);
    }

    /** Reports a level of {@code 100}. */
    public final void setFullLevel() {
        ((MessageHandler)null).onByte((byte) 100);
    }
}
