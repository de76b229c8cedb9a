package javax.microedition.m3g;

/* Stand-in for the JSR-184 (M3G) class of this name: no package serves M3G. Only the members the
 * game calls; setters keep their values and nothing is drawn. */
public class VertexBuffer extends Object3D {
    private VertexArray positions;
    private float positionScale = 1;
    private float[] positionBias;
    private final VertexArray[] texCoords = new VertexArray[2];
    private final float[] texCoordScale = new float[2];
    private final float[][] texCoordBias = new float[2][];
    private int defaultColor = 0xFFFFFFFF;

    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
        this.positionScale = scale;
        this.positionBias = bias;
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        this.texCoords[index] = texCoords;
        this.texCoordScale[index] = scale;
        this.texCoordBias[index] = bias;
    }

    public void setDefaultColor(int argb) {
        defaultColor = argb;
    }
}
