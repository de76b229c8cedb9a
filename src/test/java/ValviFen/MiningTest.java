package ValviFen;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class MiningTest {
    static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
    void tick(int n, int held) throws Exception {
        for (int i = 0; i < n; i++) {
            Game.screenManager.keyPressed(held);
            Thread.sleep(20);
        }
    }
    @Test
    public void probe() throws Exception {
        if (Game.canvas == null) new BaseCanvas(null);
        GameState.reset();
        GameState.setStage(20);
        ItemStack[] items = AssetCatalog.getItemTable();
        for (int i = 0; i < items.length; i++) if (false) System.out.println("item " + i + " kind " + items[i].getKind() + " f" + items[i].getFunction() + " s9=" + items[i].lookup(9) + " s10=" + items[i].lookup(10)+ " s11=" + items[i].lookup(11)+ " s12=" + items[i].lookup(12)+ " s13=" + items[i].lookup(13) + " s30=" + items[i].lookup(30) + " s31=" + items[i].lookup(31) + " s21=" + items[i].lookup(21));
        GameState.getShip().install(items[0].copyOne(), 0);
        GameState.setCurrentMessage(GameMessage.EMPTY);
        GameState.setMainMission(GameMessage.EMPTY);
        Game.screenManager.setScreen(Game.screens[2]);
        tick(3, 0);
        GameplayScreen s = (GameplayScreen) Game.screens[2];
        Level level = (Level) field(s, "arena");
        PlayerController p = (PlayerController) field(s, "world");
        System.out.println("level " + level + " player " + p);
        SpaceObject[] e = level.getEnemies();
        System.out.println("enemies " + (e == null ? -1 : e.length));
        SpaceObject[] t = level.getTargets();
        System.out.println("targets " + (t == null ? -1 : t.length));
        for (int i = 0; t != null && i < t.length; i++) System.out.println(" t " + t[i] + " kind " + t[i].kindId + " hull " + t[i].node.getHull() + " A " + t[i].node.docked + " B " + t[i].node.destroyed + " type " + t[i].getTypeId() + " " + t[i].getClass().getSimpleName());
        for (int i = 0; e != null && i < e.length && i < 5; i++) System.out.println(" e " + e[i]);
        ItemStack[] eq = GameState.getShip().getEquipment();
        for (int i = 0; eq != null && i < eq.length; i++) System.out.println(" eq " + (eq[i] == null ? null : eq[i].getTypeId() + " f" + eq[i].getFunction()+ " k" + eq[i].getKind()));
    }
}
