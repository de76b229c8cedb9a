/*
 * Renders a batch of textured quads that share one mesh: triangles holds an x, y, z point per
 * quad, colours one colour each, and scales an optional size each, all written by callers through
 * the getters. onEnter stores the camera view times worldTransform in transformedBox, and update
 * and reset need that matrix before they draw. update draws only type 0, which writes depth; reset
 * draws only the blended types.
 */
package ValviFen;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class Billboard extends GameObject {
	private static Transform tempTransform = new Transform();
	private static PolygonMode polygonMode;
	private static Vec3 tempPoint = new Vec3();
	private Appearance appearance;
	/**
	 * triangles holds count x, y, z triples; scales stays null until getScales, then holds full
	 * sizes that drawing halves.
	 */
	private int[] triangles, colours, scales;
	private Mesh mesh;
	private byte type;
	private int count;
	private float scale;

	public Billboard(int id, int x1, int y1, int x2, int y2, int w, int count, byte type) {
		this.type = type;
		appearance = new Appearance();

		CompositingMode mode = new CompositingMode();
		// Types 1 and 3 alpha-blend and type 2 adds; these test depth but don't write it, so a
		// blended quad doesn't hide those drawn after it. Any other type keeps the CompositingMode
		// defaults.
		switch (type) {
		case 0:
			mode.setBlending(CompositingMode.REPLACE);
			mode.setDepthWriteEnable(true);
			mode.setDepthTestEnable(true);
			break;
		case 1:
		case 3:
			// ALPHA
			mode.setBlending(CompositingMode.ALPHA);
			mode.setDepthWriteEnable(false);
			mode.setDepthTestEnable(true);
			break;
		case 2:
			// ADD
			mode.setBlending(CompositingMode.ALPHA_ADD);
			mode.setDepthWriteEnable(false);
			mode.setDepthTestEnable(true);
			break;
		}
		appearance.setCompositingMode(mode);

		if (polygonMode == null) {
			polygonMode = new PolygonMode();
			polygonMode.setCulling(PolygonMode.CULL_BACK);
			polygonMode.setShading(PolygonMode.SHADE_FLAT);
			polygonMode.setPerspectiveCorrectionEnable(false);
		}
		appearance.setPolygonMode(polygonMode);

		this.count = count;
		triangles = new int[count * 3];
		colours = new int[count];
		for (int k = 0; k < colours.length; k++)
			colours[k] = 0xFFFFFFFF;
		VertexBuffer vertexBuffer = new VertexBuffer();
		VertexArray vertices = new VertexArray(4, 3, 1), textures = new VertexArray(4, 2, 1);

		// Corners (-1, 1), (1, 1), (1, -1), (-1, -1) on z 0, since 0xFF is -1 as a byte, so the
		// quad is two units wide.
		vertices.set(
				0,
				4,
				new byte[] { (byte) 0xFF, 1, 0, 1, 1, 0, 1, (byte) 0xFF, 0, (byte) 0xFF, (byte) 0xFF, 0 });

		// The corners take the texels of the rectangle x1, y1 to x2, y2 in the same order, scaled
		// by 1/256 when set on the buffer below.
		textures.set(0, 4, new byte[] { (byte) x1, (byte) y1, (byte) x2, (byte) y1, (byte) x2, (byte) y2, (byte) x1,
				(byte) y2 });

		vertexBuffer.setPositions(vertices, 1.0f, new float[] { 0, 0, 0 });
		vertexBuffer.setTexCoords(0, textures, 1 / 256.0f, new float[] { 0, 0 });
		int[] indices = new int[] { 0, 2, 1, 3, 2, 0 };
		int[] stripLengths = new int[] { 3, 3 };
		final TriangleStripArray stripArray = new TriangleStripArray(indices, stripLengths);
		mesh = new Mesh(vertexBuffer, stripArray, appearance);
		// A w of 20 gives a radius and scale of 10, stretching the two-unit quad to 20 units.
		radius = w >> 1;
		scale = w >> 1;
		scales = null;
	}

	/**
	 * Each copy gets its own point, colour and scale arrays but shares the mesh and appearance, so
	 * a texture attached to one copy shows on all.
	 */
	private Billboard(Billboard other) {
		this.count = other.count;
		this.triangles = new int[count * 3];
		this.colours = new int[count];
		System.arraycopy(other.colours, 0, colours, 0, colours.length);
		System.arraycopy(other.triangles, 0, triangles, 0, triangles.length);
		this.mesh = other.mesh;
		this.appearance = other.appearance;
		this.type = other.type;
		this.radius = other.radius;
		this.scale = other.scale;

		this.visible = other.visible;
		this.kind = other.kind;
		if (other.scales != null) {
			this.scales = new int[count];
			System.arraycopy(other.scales, 0, scales, 0, scales.length);
		}
	}

	public final SceneNode createNode() {
		return new Billboard(this);
	}

	public final void destroy() {

	}

	public final void onEnter(Camera2 camera, LayerStack layers) {
		if (visible) {
			transformedBox = camera.view.copyTo(transformedBox);
			transformedBox.multiply(worldTransform);
			layers.setLayerContent(kind, this);

		}
	}

	public final void onExit(Camera2 camera, LayerStack layers) {
		this.onEnter(camera, layers);
	}

	public final void update() {
		if (type == 0) {
			// Each point is carried through transformedBox and the quad is drawn there with only
			// translation and uniform scale, so it keeps its own orientation. tempPoint and
			// tempTransform are scratch shared by all billboards.
			for (int k = 0, i = 0; k < this.count; k++, i += 3) {
				tempPoint.set(triangles[i], triangles[i + 1], triangles[i + 2]);
				tempPoint = transformedBox.transformPoint(tempPoint);
				tempTransform.setIdentity();
				tempTransform.postTranslate(tempPoint.x, tempPoint.y, tempPoint.z);
				if (scales != null)
					tempTransform.postScale(scales[k] >> 1, scales[k] >> 1, scales[k] >> 1);
				else
					tempTransform.postScale(scale, scale, scale);
				mesh.getVertexBuffer().setDefaultColor(colours[k]);
				Renderer3D.graphics3D.render(mesh, tempTransform);
			}

		}
	}

	public final void reset() {
		if (type != 0) {
			for (int k = 0, i = 0; k < this.count; k++, i += 3) {
				tempPoint.set(triangles[i], triangles[i + 1], triangles[i + 2]);
				tempPoint = transformedBox.transformPoint(tempPoint);
				tempTransform.setIdentity();
				tempTransform.postTranslate(tempPoint.x, tempPoint.y, tempPoint.z);
				if (scales != null)
					tempTransform.postScale(scales[k] >> 1, scales[k] >> 1, scales[k] >> 1);
				else
					tempTransform.postScale(scale, scale, scale);
				mesh.getVertexBuffer().setDefaultColor(colours[k]);
				Renderer3D.graphics3D.render(mesh, tempTransform);
			}

		}
	}

	public final void attachTo(Disposable entity) {
		TextureSet set = (TextureSet) entity;
		// The new texture lands on the appearance that every copy shares.
		Texture2D texture = new Texture2D(set.textures[0].getImage());
		appearance.setTexture(0, texture);
	}

	public final int[] getTriangles() {
		return triangles;
	}

	public final int[] getColours() {
		return colours;
	}

	public final int[] getScales() {
		if (scales == null) {
			this.scales = new int[count];
			for (int k = 0; k < scales.length; k++) {
				// The cast binds before the shift: a scale of 10 stores 20, which drawing halves
				// back to 10.
				scales[k] = (int) scale << 1;
			}
		}
		return scales;
	}
}
