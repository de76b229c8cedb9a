package ValviFen;

import static ValviFen.Play.field;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import ValviFen.Informer.Informer;

/**
 * The Informer's "RMS backup" and restore, through its own commands, on MicroEmulator's JSR-75 file system in a
 * temporary root.
 */
@RunWith(MidletRunner.class)
public class InformerRmsBackupTest {

    private static final String STORE = "NET_Backup";
    private File root;
    private File archive;

    @After
    public void cleanUp() throws Exception {
        Play.dropStores(STORE);
        if (archive != null) archive.delete();
        new File(root, "e:/others").delete();
        new File(root, "e:").delete();
        root.delete();
    }

    @Test
    public void backupAndRestoreKeepRecordIdsAcrossGaps() throws Exception {
        root = Files.createTempDirectory("informer").toFile();
        new File(root, "e:/others").mkdirs();
        Map<String, String> config = new HashMap<String, String>();
        config.put("fsRoot", root.getPath());
        new org.microemu.cldc.file.FileSystem().registerImplementation(config);

        // Ids 1..5, then 2 and 5 deleted: gaps inside and at the end; id 3 is empty.
        RecordStore rs = RecordStore.openRecordStore(STORE, true);
        for (int i = 1; i <= 5; i++) rs.addRecord(new byte[] { (byte) i, 7 }, 0, i == 3 ? 0 : 2);
        rs.deleteRecord(2);
        rs.deleteRecord(5);
        rs.closeRecordStore();

        Informer informer = new Informer();
        informer.startApp();
        // Main list entry 2 (the game) -> "Save RMS" -> "Save".
        ((List) field(informer, "mainList")).setSelectedIndex(2, true);
        informer.commandAction(List.SELECT_COMMAND, null);
        command(informer, "saveRmsCommand");
        command(informer, "saveCommand");
        archive = new File(root, "e:/others/" + informer.getAppProperty("MIDlet-Name") + ".rms");
        assertTrue(archive.getPath(), archive.length() > 8);

        RecordStore.deleteRecordStore(STORE);
        command(informer, "restoreCommand");

        rs = RecordStore.openRecordStore(STORE, false);
        assertArrayEquals(new byte[] { 1, 7 }, rs.getRecord(1));
        assertEquals(0, rs.getRecordSize(3));
        assertArrayEquals(new byte[] { 4, 7 }, rs.getRecord(4));
        assertEquals(3, rs.getNumRecords());
        assertEquals(6, rs.getNextRecordID());
        try {
            rs.getRecord(2);
            throw new AssertionError("id 2 came back");
        } catch (InvalidRecordIDException expected) {
        }
        rs.closeRecordStore();
    }

    private static void command(Informer informer, String name) throws Exception {
        informer.commandAction((Command) field(informer, name), null);
    }
}
