package ValviFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The two text tables load as the start loads them, for Game.language.
 */
@RunWith(MidletRunner.class)
public class TextTablesTest {

    @Test
    public void mainTableHasEveryIdTheCodeReaches() {
        TextTable texts = new TextTable();
        texts.load(Game.language);
        assertEquals("Да", texts.get(38));
        assertEquals("Нет", texts.get(39));
        // up to the last dialogue line of the levels
        for (int id = 0; id <= 1164; id++) {
            assertNotNull("text " + id, texts.get(id));
        }
        // "\n" in the file is a line break
        assertTrue(texts.get(57).indexOf('\n') > 0);
    }

    @Test
    public void raceNamesAndTheIntrosLinesAreWritten() {
        // names 229 + race for races 0-8, the intro's lines up to its fight and at its end
        TextTable texts = new TextTable();
        texts.load(Game.language);
        assertEquals("Наёмники", texts.get(237));
        for (int id = 844; id <= 852; id++) {
            assertFalse("text " + id, texts.get(id).startsWith("Реплика"));
        }
        assertEquals("Все три инструктора сбиты.", texts.get(854));
    }

    @Test
    public void stringTableReadsItsFileOnlyForLanguage6() {
        StringTable table = new StringTable();
        table.load(0);
        assertEquals("<ERROR|LANG>", StringTable.getString(62));
        table.load(6);
        assertEquals("Нет доступа к сети.", StringTable.getString(1));
        assertEquals("Сессия истекла. Войдите снова.", StringTable.getString(62));
    }
}
