package javax.microedition.m3g;

import java.io.IOException;

/* Stand-in for the JSR-184 (M3G) Loader: no package serves M3G. It reads the project's placeholder
 * model text (tools/make_meshes.py writes it), not the M3G file format. One node a line:
 *   group <duration>                      a Group under the World; later meshes go into it
 *   mesh <userID> <specular hex> <duration>  a Mesh under the last group (or the World)
 * A duration above 0 gives the node one AnimationTrack whose KeyframeSequence lasts that long. */
public class Loader {

    public static Object3D[] load(byte[] data, int offset) throws IOException {
        World world = new World();
        Group current = world;
        String[] lines = new String(data, offset, data.length - offset, "ISO-8859-1").split("\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            String[] f = line.split("\\s+");
            try {
                if (f[0].equals("group") && f.length == 2) {
                    Group group = new Group();
                    animate(group, Integer.parseInt(f[1]));
                    world.addChild(group);
                    current = group;
                } else if (f[0].equals("mesh") && f.length == 4) {
                    Mesh mesh = createMesh(Integer.parseInt(f[1]), (int) Long.parseLong(f[2], 16));
                    animate(mesh, Integer.parseInt(f[3]));
                    current.addChild(mesh);
                } else {
                    throw new IOException("bad model line: " + line);
                }
            } catch (NumberFormatException e) {
                throw new IOException("bad model line: " + line);
            }
        }
        return new Object3D[] {world};
    }

    private static void animate(Object3D node, int duration) {
        if (duration > 0) {
            KeyframeSequence sequence = new KeyframeSequence(2, 3, KeyframeSequence.LINEAR);
            sequence.setDuration(duration);
            node.addAnimationTrack(new AnimationTrack(sequence, AnimationTrack.TRANSLATION));
        }
    }

    /** One textured triangle whose material carries the given specular colour. */
    private static Mesh createMesh(int userID, int specular) {
        VertexArray positions = new VertexArray(3, 3, 2);
        positions.set(0, 3, new short[] {0, 0, 0, 1, 0, 0, 0, 1, 0});
        VertexBuffer vertices = new VertexBuffer();
        vertices.setPositions(positions, 1.0f, null);
        Material material = new Material();
        material.setColor(Material.SPECULAR, specular);
        Appearance appearance = new Appearance();
        appearance.setMaterial(material);
        appearance.setTexture(0, new Texture2D(new Image2D(Image2D.RGB, null)));
        Mesh mesh = new Mesh(vertices, new TriangleStripArray(new int[] {0, 1, 2}, new int[] {3}), appearance);
        mesh.setUserID(userID);
        return mesh;
    }
}
