package javax.microedition.m3g;

/* Stand-in for the JSR-184 (M3G) class of this name: no package serves M3G. Only the members the
 * game calls; a setter keeps its value only where a getter returns it, and nothing is drawn. */
public class Appearance extends Object3D {
    private Material material;
    private final Texture2D[] textures = new Texture2D[2];

    public void setCompositingMode(CompositingMode mode) {
    }

    public void setPolygonMode(PolygonMode mode) {
    }

    public void setMaterial(Material material) {
        this.material = material;
    }

    public Material getMaterial() {
        return material;
    }

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    public Texture2D getTexture(int index) {
        return textures[index];
    }
}
