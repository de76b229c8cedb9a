package ValviFen;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * The game's main text table, reached as Game.texts.get(id).
 *
 * The file holds one entry per line, "id=text", in UTF-8; "\n" in a text stands for a line break.
 * Only language 6 (Russian) has a file.
 */
public final class TextTable
{
    private String[] texts = new String[0];

    /**
     * Loads the texts of the given language.
     */
    public final void load(int lang) {
        InputStream stream = null;
        if (lang == 6) {
            stream = this.getClass().getResourceAsStream("/Resource/lang/ru/Texts.lang");
        }

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = stream.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
            stream.close();
            String all = new String(bytes.toByteArray(), "UTF-8");

            int start = 0;
            while (start < all.length()) {
                int end = all.indexOf('\n', start);
                if (end < 0) {
                    end = all.length();
                }
                String line = all.substring(start, end);
                int sep = line.indexOf('=');
                if (sep > 0) {
                    int id = Integer.parseInt(line.substring(0, sep));
                    if (id >= texts.length) {
                        String[] grown = new String[id + 1];
                        System.arraycopy(texts, 0, grown, 0, texts.length);
                        texts = grown;
                    }
                    texts[id] = GameState.replace(line.substring(sep + 1), "\n", "\\n");
                }
                start = end + 1;
            }
        } catch (Exception e) {
            System.out.println("TextTable.load: " + e);
        }
    }

    /**
     * Returns the text with the given id.
     */
    public final String get(int id) {
        return texts[id];
    }
}
