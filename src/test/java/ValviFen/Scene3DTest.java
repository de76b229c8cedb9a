package ValviFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The 3D layer: fixed-point transforms, the camera's projection, the collision volumes and the
 * jump gate's animation as a frame loop drives it.
 */
@RunWith(MidletRunner.class)
public class Scene3DTest {

    private static void assertNear(String what, int expected, int actual) {
        assertTrue(what + ": expected " + expected + " got " + actual, Math.abs(expected - actual) <= 8);
    }

    @Test
    public void rotationAndBackAndTheInversePoint() {
        // a quarter yaw turns the model's forward (+z) onto +x
        Formation yaw = new Formation();
        yaw.setRotation(0, 1024, 0);
        Vec3 forward = yaw.transformPoint(new Vec3(0, 0, 4096));
        assertNear("x", 4096, forward.x);
        assertNear("y", 0, forward.y);
        assertNear("z", 0, forward.z);

        // rotation, scale and translation, then the inverse brings the point back
        Formation f = new Formation();
        f.setRotation(300, -700, 1500);
        f.setScale(8192);
        f.setPosition(1000, -2000, 30000);
        Vec3 p = f.transformPoint(new Vec3(1234, -567, 890));
        Vec3 back = f.invert(new Formation()).transformPoint(new Vec3(p));
        assertNear("inverse x", 1234, back.x);
        assertNear("inverse y", -567, back.y);
        assertNear("inverse z", 890, back.z);
        Vec3 local = f.inverseTransformPoint(new Vec3(p));
        assertNear("local x", 1234, local.x);
        assertNear("local y", -567, local.y);
        assertNear("local z", 890, local.z);

        // rotate adds angles: two eighth turns are one quarter turn; a vector turned and turned back is kept
        Formation twice = new Formation();
        twice.rotate(0, 512, 0);
        twice.rotate(0, 512, 0);
        Vec3 v = twice.transformDirection(new Vec3(0, 0, 4096));
        assertNear("rotate x", 4096, v.x);
        Formation turn = new Formation();
        turn.setRotation(300, -700, 1500);
        Vec3 w = new Vec3(1000, 2000, 3000);
        w.applyRotation(turn);
        w.applyRotation(turn.invert(new Formation()));
        assertNear("back x", 1000, w.x);
        assertNear("back y", 2000, w.y);
        assertNear("back z", 3000, w.z);

        // the signed turn seen along z that levels the player's ship (PlayerController.alignToTrack)
        Vec3 up = new Formation().getDirection();
        assertNear("to right", 1024, up.angleTo(new Vec3(4096, 0, 0)));
        assertNear("to left", -1024, up.angleTo(new Vec3(-4096, 0, -2000)));
        assertEquals(0, up.angleTo(new Vec3(0, 4096, 3000)));
    }

    @Test
    public void cameraProjectsWorldPointsOntoTheScreen() {
        Camera2 camera = Camera2.create(640, 360, 750, 500, 32000);
        camera.update(true);
        Vec3 ahead = new Vec3(0, 0, -10000);
        assertTrue(camera.isOnScreen(ahead));
        assertEquals(320, ahead.x);
        assertEquals(180, ahead.y);
        Vec3 rightUp = new Vec3(1000, 1000, -10000);
        assertTrue(camera.isOnScreen(rightUp));
        assertTrue(rightUp.x > 320);
        assertTrue(rightUp.y < 180);
        assertFalse("behind", camera.isOnScreen(new Vec3(0, 0, 10000)));
        assertFalse("off to the side", camera.isOnScreen(new Vec3(100000, 0, -1000)));
        // culling: inside the frustum, across its side, behind, beyond the far plane
        BoundingSphere sphere = new BoundingSphere((byte) 0);
        sphere.set(0, 0, -10000, 100);
        assertEquals(2, camera.classifySphere(sphere));
        sphere.set(6000, 0, -10000, 2000);
        assertEquals(1, camera.classifySphere(sphere));
        sphere.set(0, 0, 10000, 100);
        assertEquals(0, camera.classifySphere(sphere));
        sphere.set(0, 0, -40000, 100);
        assertEquals(0, camera.classifySphere(sphere));

        // moved and turned a quarter: it now looks along -x from (5000, 0, 0)
        camera.setPosition(5000, 0, 0);
        camera.setRotation(0, 1024, 0);
        camera.update(true);
        Vec3 seen = new Vec3(-5000, 0, 0);
        assertTrue(camera.isOnScreen(seen));
        assertNear("turned x", 320, seen.x);
        assertNear("turned y", 180, seen.y);
        assertFalse("the old view", camera.isOnScreen(new Vec3(5000, 0, -10000)));
    }

    @Test
    public void collisionVolumes() {
        // the world boundary: an open cube around the centre, following the box when it moves
        ProximityBox boundary = new ProximityBox(1000, 0, 0, 50000);
        assertTrue(boundary.contains(50999, 0, 0));
        assertFalse(boundary.contains(51000, 0, 0));
        assertFalse(boundary.contains(1000, -50000, 0));
        boundary.setPosition(100000, 0, 0);
        assertTrue(boundary.contains(140000, 0, 0));
        assertFalse(boundary.contains(1000, 0, 0));

        // a target hull: offsets move the box, the sizes are halved
        Box hull = new BoxCollider(0, 0, 0, 0, 300, 0, 4000, 4000, 15000);
        assertTrue(hull.isHitBy(0, 300, 0));
        assertTrue(hull.contains(1999, 2299, 7499));
        assertFalse(hull.isHitBy(2000, 300, 0));
        assertFalse(hull.isHitBy(0, -1700, 0));
        assertFalse(hull.isHitBy(0, 300, 7500));
        hull.setPosition(10000, 0, 0);
        assertTrue(hull.isHitBy(10000, 300, 0));
        assertFalse(hull.isHitBy(0, 300, 0));
        assertEquals(300, hull.transformPoint(new Vec3()).y);
    }

    @Test
    public void jumpGateAnimationReachesItsDepartureFrames() {
        BaseCanvas.loadAssets();
        Camera2 camera = Camera2.create(640, 360, 750, 500, 32000);
        Game.scene.setCamera(camera);
        GameObject model = AssetLoader.getGeometry(15);
        SpawnEffect gate = new SpawnEffect(model, 0, 0, -20000, true);
        gate.onPosition(0, 0, -20000);
        gate.activateOnce();
        // the autopilot flies at the gate's world point: asking twice gives the same point
        Game.scene.add(model);
        Vec3 first = gate.transformPoint(new Vec3());
        assertEquals(-20000, first.z);
        assertEquals(first.toString(), gate.transformPoint(new Vec3()).toString());

        boolean armed = false, departed = false;
        for (long time = 0; time < 10000 && !departed; time += 40) {
            Game.scene.add(model);
            Game.scene.updateAll(time);
            int frame = model.getDepth();
            armed |= frame > 60 && frame < 79;
            departed = frame == 79;
            gate.update(time);
        }
        assertTrue("frames 61-78 arm the departure", armed);
        assertTrue("frame 79 is reached", departed);
        // then the gate keeps looping 38..60
        for (long time = 10000; time < 13000; time += 40) {
            Game.scene.add(model);
            Game.scene.updateAll(time);
            gate.update(time);
            assertTrue("loop frame " + model.getDepth(), model.getDepth() >= 38 && model.getDepth() <= 60);
        }
        assertTrue(model.isSolid());
    }
}
