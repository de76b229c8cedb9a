/*
 * Loads a fixed table of 63 localized strings from a language resource read as consecutive
 * modified UTF-8 entries, and serves them by index through the static getString.
 */
package ValviFen;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Localized string storage.
 *
 * 63 localized strings (indices 0–62).
 * Languages without a resource leave strings as "&lt;ERROR|LANG&gt;".
 */
public final class StringTable
{
    private static String[] strings = new String[63];
    /**
     * Set from Game.language when the class is initialized and replaced by each load call.
     */
    private static int language = Game.language;

    /**
     * Loads localized strings for the given language.
     */
    public final void load(int lang) {
        language = lang;
        InputStream stream = null;

        try {
            switch (language) {
            case 0:
                stream = null;
                break;

            case 1:
                stream = null;
                break;

            case 2:
                stream = null;
                break;

            case 3:
                stream = null;
                break;

            case 4:
                stream = null;
                break;

            case 5:
                stream = null;
                break;

            case 6:  // Russian
                stream = this.getClass().getResourceAsStream("/Resource/lang/ru/RUInfo.lang");
                break;

            case 7:
                stream = null;
                break;

            case 8:
                stream = null;
                break;
            }

            // Only language 6 opens a resource; for every other value stream stays null, the first
            // readUTF throws, and the catch fills the table with the error marker.
            DataInputStream dis = new DataInputStream(stream);

            for (int i = 0; i < strings.length; i++) {
                strings[i] = dis.readUTF();
            }

            dis.close();
        } catch (Exception e) {
            // Any failure, including a resource with fewer than 63 entries, overwrites all 63
            // slots, even ones already read.
            for (int i = 0; i < strings.length; i++) {
                strings[i] = "<ERROR|LANG>";
            }
        }
    }

    /**
     * Returns the localized string at the given index.
     */
    public static String getString(int index) {
        // Before any load the slots are null; an index outside 0 to 62 throws.
        return strings[index];
    }
}
