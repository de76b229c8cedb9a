package ValviFen;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Random;
import javax.microedition.lcdui.Image;
import org.junit.Test;
import org.junit.runner.RunWith;

/** SCRATCH (FND, not for commit): drives the 3D screens frame by frame. */
@RunWith(MidletRunner.class)
public class FndScratchTest {
    @Test
    public void run() throws Exception {
        Game.random = new Random(3);
        Game.graphics = Image.createImage(640, 360).getGraphics();
        Game.texts = new TextTable();
        Game.texts.load(Game.language);
        Game.renderer = new Renderer3D();
        Game.scene = new LayerStack(Game.renderer);
        Game.scene.addLayer();
        Game.scene.addLayer();
        AssetLoader.initCcTable();
        AssetLoader.initStageCodes();
        AssetCatalog.loadTables();
        AssetCatalog.loadMeshes();
        Game.assetsReady = true;
        Game.screenManager = new AssetLoader(null, null);
        Game.screens = new Listener[4];
        GameState.reset();
        int[] modes = {2, 23, 4};
        for (int m = 0; m < modes.length; m++) {
            if (modes[m] == 2) GameState.setStation(GameDataLoader.getStation(40));
            else { GameState.reset(); GameState.getStation().refresh(); }
            GameStage stage = new GameStage(modes[m]);
            while (!stage.isReady()) stage.onStart();
            for (int f = 0; f < 100; f++) {
                stage.onKey(f % 7 == 0 ? 4 : 0);
                Thread.sleep(10);
            }
            System.out.println("mode " + modes[m] + " camera " + Game.scene.getCamera() + " targets " + (stage.sequence.getTargets() == null ? -1 : stage.sequence.getTargets().length));
            SpaceObject[] t = stage.sequence.getTargets();
            Camera2 cam = Game.scene.getCamera();
            System.out.println("eye " + cam.getEyePosition() + " dir " + cam.getViewDirection());
            for (int i = 0; t != null && i < t.length; i++) {
                GameObject g = t[i].model;
                SceneNode n = t[i].alternateNode;
                System.out.println(" t" + i + " model " + (g == null ? "-" : g.getIndex() + " vis " + cam.classifySphere(g.boundingSphere) + " at " + g.getWorldPosition() + " r " + g.boundingSphere.radius)
                    + " alt " + (n == null ? "-" : n.getWorldPosition() + " vis " + cam.classifySphere(n.boundingSphere)));
            }
            stage.onStop();
        }
    }
}
