package ValviFen;

import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;

/**
 * Textures loaded from scrambled ".HCt" images; models pick one by mesh user ID.
 */
public final class TextureSet extends Disposable {
    public Texture2D[] textures;

    public TextureSet(String[] names) {
        this.textures = new Texture2D[names.length];
        for (int i = 0; i < names.length; i++) {
            this.textures[i] = new Texture2D(new Image2D(Image2D.RGBA, AssetLoader.loadImage(names[i] + ".HCt", true)));
        }
    }

    /**
     * Own texture objects over the same images.
     */
    public TextureSet(TextureSet other) {
        this.textures = new Texture2D[other.textures.length];
        for (int i = 0; i < this.textures.length; i++) {
            this.textures[i] = (Texture2D) other.textures[i].duplicate();
        }
    }

    public final void dispose() {
        this.textures = null;
    }
}
