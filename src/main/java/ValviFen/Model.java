/*
 * Loads an M3G scene from a resource, splits its drawable nodes into an opaque list and a blended
 * list, and plays their keyframe animation at render time. The constructor fills both lists
 * through addNode and records the longest track duration as maxFrame. update(long) turns elapsed
 * time into currentFrame within the frame..endFrame range. update() then draws the opaque nodes
 * and reset() draws the blended ones, both posed at that frame and placed with the transformedBox
 * matrix. attachTo and applyMaterials give every mesh a fresh material and a skin texture. A
 * duplicated texture also turns on per-frame texture scrolling.
 */
package ValviFen;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.KeyframeSequence;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

/**
 * Animated, textured M3G model loaded from a .HCm resource.
 */
public final class Model extends GameObject {

    /**
     * Opaque nodes drawn by update(); null when none were loaded or loading failed.
     */
    private Node[] nodes;
    /**
     * Nodes whose material marks them as blended, drawn by reset() with alpha compositing; null
     * when there are none.
     */
    private Node[] blendedNodes;
    /**
     * Longest animation duration in the loaded scene; 0 means the model is static and the render
     * loops skip animate().
     */
    private int maxFrame;
    /**
     * First frame of the playing range; for textured models it also selects the texture cell.
     */
    private int frame;
    private int endFrame;
    /**
     * Frame reached by the last update(long), clamped to endFrame when playback stops.
     */
    private int currentFrame;
    /**
     * -1 means the next update(long) takes its time argument as the start of playback.
     */
    private long startTime;
    private boolean playing;
    /**
     * 2 loops the range; 3 plays it backwards at render time; any other value stops at endFrame.
     */
    private byte loopMode;
    /**
     * Set by applyTextures once a mesh receives its own duplicated texture; enables texture
     * offsets and locks the frame range rules in onKey and onMessage.
     */
    private boolean textured = false;
    private int id;
    /**
     * Time units per frame used by update(long); never below 1 once setPriority has run.
     */
    private int frameTime = 40;
    private Texture2D[] skins;
    private int[] materials;
    /**
     * Per-frame row offsets and flips used only for id 6781 in reset(); indexed by frame, so
     * frames 0 to 9 read these tables and 10 to 12 are handled by the switch.
     */
    private static int[] rowOffsets = {1, 2, 2, 2, 1, 2, 1, 0, 0, 2};
    private static int[] flipFlags = {0, 0, 0, 0, 1, 0, 0, 1, 0, 1};
    /**
     * Static scratch objects shared by all models and reused on every render call.
     */
    private static Transform transform = new Transform();
    private static float[] matrix = new float[16];
    /**
     * The texture most recently duplicated by applyTextures; it is the one moved by update() and
     * reset().
     */
    private Texture2D texture = null;
    private static Transform identity = new Transform();
    /**
     * Created once by initStates and shared by every model's appearances.
     */
    private static PolygonMode opaqueMode;
    private static PolygonMode blendedMode;
    private static CompositingMode compositing;

    /**
     * Loads a model definition and sets up default animation states.
     */
    public Model(int id, String name, int priority) {
        // index and id are both set from the argument; id selects the special texture paths in
        // update() and reset().
        this.index = this.id = id;
        initStates();
        try {
            Object3D[] scenes;
            // The resource name gets the .HCm extension appended unless it already ends with it.
            if (!name.endsWith(".HCm")) {
                scenes = Loader.load(AssetLoader.openResource(name + ".HCm"), 0);
            } else {
                scenes = Loader.load(AssetLoader.openResource(name), 0);
            }
            // Only World and Group roots are examined; any other root objects are skipped.
            for (int i = 0; i < scenes.length; i++) {
                if (scenes[i] instanceof World) {
                    // World children that are neither Group nor Mesh, such as cameras or lights,
                    // are ignored.
                    for (int j = 0; j < ((World) scenes[i]).getChildCount(); j++) {
                        Node node = ((World) scenes[i]).getChild(j);
                        // Duration covers the node's own tracks and its whole subtree.
                        int maxDuration = getMaxAnimDuration(node, 0);
                        if (node instanceof Group) {
                            if (maxDuration == 0) {
                                // unanimated group: its meshes are added individually
                                for (int k = 0; k < ((Group) node).getChildCount(); k++) {
                                    // The mesh keeps only its own transform; the parent group's
                                    // transform is not carried over.
                                    Node child = ((Group) node).getChild(k);
                                    if (child instanceof Mesh) {
                                        Transform t = new Transform();
                                        child.getTransform(t);
                                        ((Group) node).removeChild(child);
                                        // Removing the child shifts later children down by one, so
                                        // the index steps back to avoid skipping the next one.
                                        k--;
                                        child.setTransform(t);
                                        addNode(child);
                                    }
                                }
                            } else {
                                addNode(node);
                                // maxFrame keeps the largest duration among animated nodes; for
                                // example durations 30 and 50 leave it at 50.
                                maxFrame = maxFrame < maxDuration ? maxDuration : maxFrame;
                            }
                        } else if (node instanceof Mesh) {
                            addNode(node);
                            maxFrame = maxFrame < maxDuration ? maxDuration : maxFrame;
                        }
                    }
                } else if (scenes[i] instanceof Group) {
                    int maxDuration = getMaxAnimDuration((Group) scenes[i], 0);
                    if (maxDuration == 0) {
                        // unanimated group: its meshes are added individually
                        for (int k = 0; k < ((Group) scenes[i]).getChildCount(); k++) {
                            Node child = ((Group) scenes[i]).getChild(k);
                            if (child instanceof Mesh) {
                                Transform t = new Transform();
                                child.getTransform(t);
                                ((Group) scenes[i]).removeChild(child);
                                k--;
                                child.setTransform(t);
                                addNode(child);
                            }
                        }
                    } else {
                        addNode((Group) scenes[i]);
                        maxFrame = maxFrame < maxDuration ? maxDuration : maxFrame;
                    }
                }
            }
            // Animated models start looping over the full range at once; with maxFrame 0, playing
            // stays false.
            if (maxFrame != 0) {
                frame = 0;
                endFrame = maxFrame;
                currentFrame = 0;
                startTime = -1;
                playing = true;
                loopMode = 2;
            }
        } catch (Exception e) {
            // On any load failure both lists are null, so update() and reset() render nothing.
            // radius is still set below.
            nodes = null;
            blendedNodes = null;
        }
        radius = priority;
    }

    /**
     * Copy constructor sharing the source's nodes and animation state.
     */
    private Model(Model source) {
        // The node arrays are shared with the source. This works because every render call
        // animates the nodes to the caller's own frame right before drawing. The materials
        // selection is not copied.
        initStates();
        this.radius = source.radius;
        this.nodes = source.nodes;
        this.blendedNodes = source.blendedNodes;
        this.kind = source.kind;
        visible = source.visible;
        this.maxFrame = source.maxFrame;
        this.frame = source.frame;
        this.endFrame = source.endFrame;
        this.currentFrame = source.currentFrame;
        this.startTime = source.startTime;
        this.playing = source.playing;
        this.loopMode = source.loopMode;
        this.index = this.id = source.id;
        this.textured = source.textured;
        this.texture = source.texture;
        this.skins = source.skins;
    }

    /**
     * Initializes shared polygon and compositing modes.
     */
    private static void initStates() {
        // Each mode is built only on first use, so later models reuse the same objects.
        if (opaqueMode == null) {
            opaqueMode = new PolygonMode();
            opaqueMode.setCulling(PolygonMode.CULL_BACK);
            // Opaque meshes cull back faces and shade smoothly; blended meshes draw both faces
            // with flat shading.
            opaqueMode.setShading(PolygonMode.SHADE_SMOOTH);
        }
        if (blendedMode == null) {
            blendedMode = new PolygonMode();
            blendedMode.setCulling(PolygonMode.CULL_NONE);
            blendedMode.setShading(PolygonMode.SHADE_FLAT);
        }
        if (compositing == null) {
            compositing = new CompositingMode();
            compositing.setBlending(CompositingMode.ALPHA);
            compositing.setDepthTestEnable(true);
            // Blended meshes are depth tested but do not write depth, so they do not hide later
            // blended geometry.
            compositing.setDepthWriteEnable(false);
        }
    }

    /**
     * Adds a node to either the opaque or blended node list based on material color.
     */
    private void addNode(Node node) {
        Node n = node;
        boolean isBlended = false;
        if (node instanceof Group) {
            // Only direct Mesh children of a group are checked. One matching submesh marks the
            // whole node as blended.
            for (int i = 0; i < ((Group) n).getChildCount(); i++) {
                Node c = ((Group) n).getChild(i);
                if (c instanceof Mesh) {
                    for (int j = 0; j < ((Mesh) c).getSubmeshCount(); j++) {
                        Material mat = ((Mesh) c).getAppearance(j).getMaterial();
                        // The specular color acts as a flag: either of the two listed values sends
                        // the node to the blended list.
                        if (mat != null && (mat.getColor(Material.SPECULAR) == 0x0000ff00 || mat.getColor(Material.SPECULAR) == 0x000000ff)) {
                            isBlended = true;
                            break;
                        }
                    }
                }
            }
        } else if (node instanceof Mesh) {
            for (int j = 0; j < ((Mesh) n).getSubmeshCount(); j++) {
                Material mat = ((Mesh) n).getAppearance(j).getMaterial();
                if (mat != null && (mat.getColor(Material.SPECULAR) == 0x0000ff00 || mat.getColor(Material.SPECULAR) == 0x000000ff)) {
                    isBlended = true;
                    break;
                }
            }
        }
        // Each list grows by one slot per call, copying the old entries into a new array.
        if (isBlended) {
            if (blendedNodes == null) {
                blendedNodes = new Node[1];
                blendedNodes[0] = node;
            } else {
                Node[] newNodes = new Node[blendedNodes.length + 1];
                System.arraycopy(blendedNodes, 0, newNodes, 0, blendedNodes.length);
                newNodes[blendedNodes.length] = node;
                blendedNodes = newNodes;
            }
        } else if (nodes == null) {
            nodes = new Node[1];
            nodes[0] = node;
        } else {
            Node[] newNodes = new Node[nodes.length + 1];
            System.arraycopy(nodes, 0, newNodes, 0, nodes.length);
            newNodes[nodes.length] = node;
            nodes = newNodes;
        }
    }

    /**
     * Traverses the node hierarchy and returns the longest animation duration found.
     */
    private int getMaxAnimDuration(Node node, int duration) {
        // Takes the longest keyframe sequence on this node, then on each direct child, recursing
        // into child groups with the running maximum. For example, a group track of 30 and a child
        // mesh track of 50 returns 50.
        for (int j = 0; j < node.getAnimationTrackCount(); j++) {
            KeyframeSequence kf = node.getAnimationTrack(j).getKeyframeSequence();
            if (kf.getDuration() > duration) {
                duration = kf.getDuration();
            }
        }
        if (node instanceof Group) {
            for (int k = 0; k < ((Group)node).getChildCount(); k++) {
                Node n = ((Group) node).getChild(k);
                for (int j = 0; j < n.getAnimationTrackCount(); j++) {
                    KeyframeSequence kf = n.getAnimationTrack(j).getKeyframeSequence();
                    if (kf.getDuration() > duration) {
                        duration = kf.getDuration();
                    }
                }
                if (n instanceof Group) {
                    duration = getMaxAnimDuration((Group) n, duration);
                }
            }
        }
        return duration;
    }

    /**
     * Renders opaque nodes using their current animation frame and transform.
     */
    public final void update() {
        if (nodes != null) {
            // Texture offsets follow frame, the range start, not currentFrame. For id 6778, frame
            // 7 gives x = 2 * 0.01171875 and y = 1 * 0.01171875. The default path with frame 3
            // gives y = 0.1875.
            if (textured) {
                if (id == 6769) {
                    texture.setTranslation(0.0f, frame * 0.0118f, 0.0f);
                } else if (id == 6778) {
                    texture.setTranslation((frame % 5) * 0.01171875f, (frame / 5) * 0.01171875f, 0.0f);
                } else {
                    texture.setTranslation(0.0f, frame * 0.0625f, 0.0f);
                }
            }
            // The inherited transformedBox matrix places every node of this model.
            transformedBox.getMatrix(matrix);
            transform.set(matrix);
            if (maxFrame > 0) {
                for (int i = 0; i < nodes.length; i++) {
                    // loopMode 3 plays backwards. With frame 0, endFrame 20 and currentFrame 5,
                    // the nodes animate at 15.
                    if (loopMode == 3) {
                        nodes[i].animate(endFrame + frame - currentFrame);
                    } else {
                        try {
                            // An animate failure is logged and the node is still drawn with its
                            // previous pose.
                            nodes[i].animate(currentFrame);
                        } catch (Exception e) {
                            System.out.println("JSRMesh.render() Exception id: " + id);
                        }
                    }
                    Renderer3D.graphics3D.render(nodes[i], transform);
                }
            } else {
                for (int i = 0; i < nodes.length; i++) {
                    Renderer3D.graphics3D.render(nodes[i], transform);
                }
            }
        }
    }

    /**
     * Renders blended nodes after resetting texture transforms and applying animation state.
     */
    public final void reset() {
        if (blendedNodes != null) {
            if (textured) {
                // The texture transform is cleared and its scale reset first, so a flip or
                // negative scale from an earlier frame does not carry over.
                identity.setIdentity();
                texture.setTransform(identity);
                texture.setScale(1.0f, 1.0f, 1.0f);
                if (id == 6769) {
                    texture.setTranslation(0.0f, frame * 0.0118f, 0.0f);
                } else if (id == 6781) {
                    switch (frame) {
                        case 10:
                            texture.setTranslation(7.0f / 16.0f, 15.0f / 16.0f, 0.0f);
                            texture.setOrientation(180.0f, 1.0f, 0.0f, 0.0f);
                            break;
                        case 11:
                            texture.setTranslation(6.0f / 16.0f, 15.0f / 16.0f, 0.0f);
                            texture.setOrientation(180.0f, 1.0f, 0.0f, 0.0f);
                            break;
                        case 12:
                            texture.setTranslation(8.0f / 16.0f, 16.0f / 16.0f, 0.0f);
                            texture.setOrientation(180.0f, 1.0f, 0.0f, 0.0f);
                            break;
                        default:
                            // For example, frame 4 reads row offset 1, giving y 0.0625. Its flip
                            // flag 1 rotates 180 degrees about X, shifts by 1.0625 and 0.0625, and
                            // mirrors X with scale -1.
                            texture.setTranslation(0.0f, rowOffsets[frame] * 0.0625f, 0.0f);
                            texture.setOrientation(flipFlags[frame] * 180.0f, 1.0f, 0.0f, 0.0f);
                            if (flipFlags[frame] > 0) {
                                texture.translate(1.0625f, 0.0625f, 0.0f);
                                texture.setScale(-1.0f, 1.0f, 1.0f);
                            }
                            break;
                    }
                } else {
                    texture.setTranslation(0.0f, frame * 0.0625f, 0.0f);
                }
            }
            transformedBox.getMatrix(matrix);
            transform.set(matrix);
            if (maxFrame > 0) {
                for (int i = 0; i < blendedNodes.length; i++) {
                    if (loopMode == 3) {
                        // Backward playback uses the same mapping as update().
                        blendedNodes[i].animate(endFrame + frame - currentFrame);
                    } else {
                        try {
                            blendedNodes[i].animate(currentFrame);
                        } catch (Exception e) {
                            System.out.println(e.getMessage() + "\n\nid: " + id);
                        }
                    }
                    Renderer3D.graphics3D.render(blendedNodes[i], transform);
                }
            } else {
                for (int i = 0; i < blendedNodes.length; i++) {
                    Renderer3D.graphics3D.render(blendedNodes[i], transform);
                }
            }
        }
    }

    /**
     * Advances model animation playback based on elapsed time.
     */
    public final void update(long time) {
        // With frame 0, frameTime 40 and startTime 1000, time 1500 gives currentFrame 12. If
        // endFrame is 10, loop mode 2 returns to frame 0 and restarts timing at 1500. Otherwise
        // playback stops at 10 and startTime returns to -1.
        if (playing) {
            if (startTime == -1) {
                startTime = time;
            }
            currentFrame = frame + (int) ((time - startTime) / frameTime);
            if (currentFrame > endFrame) {
                if (loopMode == 2) {
                    currentFrame = frame;
                    startTime = time - (currentFrame - frame) * frameTime;
                } else {
                    playing = false;
                    currentFrame = endFrame;
                    startTime = -1;
                }
            }
        }
    }

    /**
     * Returns current animation frame.
     */
    public final int getDepth() {
        // Returns the frame from the last update(long), not a depth.
        return currentFrame;
    }

    /**
     * Sets the time per animation frame, at least 1.
     */
    public final void setPriority(int priority) {
        // Sets frameTime; for example 0 becomes 1, which keeps update(long) from dividing by zero.
        frameTime = (priority > 0 ? priority : 1);
    }

    /**
     * Sets the range of frames to play.
     */
    public final void onKey(int minFrame, int maxFrame) {
        // For untextured models, an out-of-range minimum becomes 0 and an out-of-range maximum
        // becomes maxFrame; textured models take both arguments as given.
        frame = minFrame >= 0 && minFrame <= this.maxFrame || textured ? minFrame : 0;
        endFrame = maxFrame >= 0 && maxFrame <= this.maxFrame || textured ? maxFrame : this.maxFrame;
        // currentFrame stays if it is at or above the new start, clamped by the raw maxFrame
        // argument; otherwise it jumps to minFrame. With maxFrame 20, onKey(5, 30) at currentFrame
        // 25 gives endFrame 20 but currentFrame stays 25.
        currentFrame = ((currentFrame >= minFrame) && (!textured) ? (currentFrame > maxFrame ? maxFrame : currentFrame) : minFrame);
        startTime = -1;
    }

    /**
     * Sets the loop mode and restarts playback if the model is animated.
     */
    public final void onMessage(byte messageID) {
        // Textured models keep their loop mode and play state; for others playback restarts only
        // if the model has animation.
        if (!textured) {
            loopMode = messageID;
            startTime = -1;
            playing = (maxFrame > 0);
        }
    }

    /**
     * Stops the animation.
     */
    public final void onActivate() {
        playing = false;
    }

    /**
     * Returns true if animation is in progress.
     */
    public final boolean isSolid() {
        return playing;
    }

    public final void destroy() {
    }

    /**
     * Creates a copy of this model.
     */
    public final SceneNode createNode() {
        // The copy shares nodes, textures and skins with this model but keeps its own animation
        // state.
        return new Model(this);
    }

    /**
     * Applies the supplied texture set to all loaded meshes.
     */
    public final void attachTo(Disposable resources) {
        // The cast requires a TextureSet. Its textures are kept for applyMaterials, then applied
        // to the opaque nodes and the blended nodes.
        this.skins = ((TextureSet) resources).textures;
        if (nodes != null) {
            for (int i = 0; i < nodes.length; i++) {
                applyTextures(nodes[i], ((TextureSet) resources).textures, false);
            }
        }
        if (blendedNodes != null) {
            for (int i = 0; i < blendedNodes.length; i++) {
                applyTextures(blendedNodes[i], ((TextureSet) resources).textures, true);
            }
        }
    }

    public final void setMaterials(int primary, int secondary) {
        // Skin indices for mesh user IDs 0 and 1; they take effect only when applyMaterials runs
        // after attachTo.
        this.materials = new int[] {primary, secondary};
    }

    /**
     * Applies the skins chosen by setMaterials: user ID i gets skin materials[i] (skin 0 if missing).
     */
    public final void applyMaterials() {
        if (this.skins == null || this.materials == null) {
            return;
        }
        // For example, materials {3, 1} with two skins picks skins[0] for user ID 0, because 3 is
        // out of range, and skins[1] for user ID 1.
        Texture2D[] chosen = new Texture2D[this.materials.length];
        for (int i = 0; i < chosen.length; i++) {
            chosen[i] = this.skins[this.materials[i] < this.skins.length ? this.materials[i] : 0];
        }
        for (int i = 0; nodes != null && i < nodes.length; i++) {
            applyTextures(nodes[i], chosen, false);
        }
        for (int i = 0; blendedNodes != null && i < blendedNodes.length; i++) {
            applyTextures(blendedNodes[i], chosen, true);
        }
    }

    /**
     * Recursively assigns textures and material properties to mesh appearances.
     */
    private void applyTextures(Node node, Texture2D[] skins, boolean blended) {
        if (node instanceof Mesh) {
            int userID = ((Mesh) node).getUserID();
            for (int i = 0; i < ((Mesh) node).getSubmeshCount(); i++) {
                Appearance app = ((Mesh) node).getAppearance(i);
                if (blended) {
                    // Blended appearances get the shared alpha compositing mode; opaque ones drop
                    // any compositing mode.
                    app.setCompositingMode(compositing);
                    app.setPolygonMode(blendedMode);
                } else {
                    app.setCompositingMode(null);
                    app.setPolygonMode(opaqueMode);
                }
                boolean duplicate = false;
                // The old material's specular flag must be read here, before the next lines
                // replace the material.
                if (app.getMaterial() != null) {
                    duplicate = ((app.getMaterial().getColor(Material.SPECULAR)) != 0x00ff0000) && ((app.getMaterial().getColor(Material.SPECULAR)) != 0x000000ff) ? false : true;
                }
                app.setMaterial(null);
                Material material;
                // Every submesh gets a fresh material with shininess 50; blended ones also glow
                // full white through the emissive color.
                material = new Material();
                material.setShininess(50.0f);
                if (blended) {
                    material.setColor(Material.EMISSIVE, 0xffffffff);
                }
                app.setMaterial(material);
                // A skin replaces the texture only where texture unit 0 is already set. The mesh
                // user ID picks the skin, falling back to skin 0 when the ID is out of range.
                if (app.getTexture(0) != null && skins != null) {
                    if (userID < skins.length) {
                        if (duplicate) {
                            // A flagged submesh gets its own copy of the skin, so texture offsets
                            // set in update() and reset() do not move other meshes sharing that
                            // skin.
                            this.texture = (Texture2D) (skins[userID].duplicate());
                            app.setTexture(0, texture);
                        } else {
                            app.setTexture(0, skins[userID]);
                        }
                    } else {
                        if (duplicate) {
                            this.texture = (Texture2D) (skins[0].duplicate());
                            app.setTexture(0, texture);
                        } else {
                            app.setTexture(0, skins[0]);
                        }
                    }
                }
                ((Mesh) node).setAppearance(i, app);
                if (duplicate && this.texture != null) {
                    textured = true;
                }
            }
        } else if (node instanceof Group) {
            // Groups are walked recursively so nested meshes receive the same treatment.
            for (int i = 0; i < ((Group) node).getChildCount(); i++) {
                applyTextures(((Group) node).getChild(i), skins, blended);
            }
        }
    }
}
