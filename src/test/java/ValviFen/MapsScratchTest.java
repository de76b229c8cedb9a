package ValviFen;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.junit.runner.RunWith;

/** SCRATCH (MAPS, not for commit): writes save slot 3 at a later stage for emulator runs. */
@RunWith(MidletRunner.class)
public class MapsScratchTest {
    static void dump(String store, String dir) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] b = rs.getRecord(1);
        rs.closeRecordStore();
        new java.io.File(dir).mkdirs();
        DataOutputStream out = new DataOutputStream(new FileOutputStream(dir + "/" + store + ".rs"));
        out.writeUTF(store); out.writeInt(1); out.writeLong(System.currentTimeMillis()); out.writeInt(2);
        out.writeInt(1); out.writeInt(b.length); out.write(b); out.close();
    }
    static void make(int stage, int system, int ship, String dir) throws Exception {
        GameState.reset();
        while (GameState.getStage() < stage) GameState.completeMission();
        ItemInfo[] systems = GameDataLoader.loadSystems();
        if (system >= 0) GameState.setStation(GameDataLoader.getStation(systems[system].getMembers()[0]));
        GameState.setShip(AssetCatalog.getShipTable()[ship].copy());
        GameState.setMoney(30000);
        int[] charts = {3, 8, 9, 14, 15, 19, 20, 13};
        for (int i = 0; i < charts.length; i++) { GameState.getUnlocked()[charts[i]] = true; GameState.getDiscovered()[charts[i]] = true; }
        GameState.save();
        dump("GF2_3", dir); dump("GF2_Preview_3", dir);
        System.out.println("DBG saved stage " + GameState.getStage() + " at " + GameState.getStation().getId() + " sys " + GameState.getCurrentSystem().getId() + " main " + GameState.getMainMission().getLevel());
    }
    @Test
    public void run() throws Exception {
        TradeRulesTest.startCanvasAndNewGame();
        make(13, -1, 1, "/tmp/maps/save13");
        make(20, 19, 7, "/tmp/maps/save20");
    }
}
