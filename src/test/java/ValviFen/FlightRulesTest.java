package ValviFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class FlightRulesTest {

    @Before
    public void startGame() {
        if (Game.canvas == null) {
            new BaseCanvas(null);
        }
        GameState.reset();
    }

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
    public void scratch() throws Exception {
        System.out.println("IMG " + AssetLoader.loadImage("/Resource/controls/virtual_keys.png", false)+ " " + AssetLoader.loadImage("/Resource/interface/quickmenu.HCi", true));
        try { javax.microedition.lcdui.Image.createImage("/Resource/controls/virtual_keys.png"); } catch (Throwable t) { System.out.println("EXC " + t); }
        if (true) return;
        GameState.setStage(2);
        GameState.setCurrentMessage(GameMessage.EMPTY);
        Game.screenManager.setScreen(Game.screens[2]);
        tick(3, 0);
        GameplayScreen s = (GameplayScreen) Game.screens[2];
        assertTrue(s.isReady());
        PlayerController p = (PlayerController) field(s, "world");
        System.out.println("POS " + p.getTargetPos().x + "," + p.getTargetPos().y + "," + p.getTargetPos().z + " busy=" + field(s, "busy"));
        tick(50, 0);
        System.out.println("POS " + p.getTargetPos().x + "," + p.getTargetPos().y + "," + p.getTargetPos().z + " busy=" + field(s, "busy"));
        Thread.sleep(3000);
        tick(1, 0);
        Game.screenManager.keyReleased(256);
        tick(5, 0);
        System.out.println("POS " + p.getTargetPos().x + "," + p.getTargetPos().y + "," + p.getTargetPos().z + " busy=" + field(s, "busy")+ " paused=" + field(s, "paused"));
        Game.screenManager.keyReleased(1024);
        tick(2, 0);
        System.out.println("inItemMenu=" + field(s, "inItemMenu"));
        Game.screenManager.keyReleased(64);
        Game.screenManager.keyReleased(64);
        Game.screenManager.keyReleased(256);
        tick(2, 0);
        System.out.println("target=" + p.getTarget() + " onB=" + p.isOnTargetB());
        for (int i = 0; i < 100 && Game.screenManager.getCurrent() == s; i++) {
            tick(10, 0);
            System.out.println("POS " + p.getTargetPos().x + "," + p.getTargetPos().y + "," + p.getTargetPos().z);
        }
        System.out.println("screen=" + Game.screenManager.getCurrent());
    }
}
