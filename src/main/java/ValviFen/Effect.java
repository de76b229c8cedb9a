/*
 * A leaf scene node whose bounding sphere is centred on its world position, with a radius taken
 * from its radius field and scaled by the world transform.
 */
package ValviFen;

public abstract class Effect extends SceneNode
{
  /**
   * Scratch vector shared by every Effect, so updates must not run concurrently.
   */
  private static Vec3 tmpv3 = new Vec3();

  protected int radius = 0;

  public Effect()
  {
  }

  public Effect(Effect e)
  {
    super(e);
    this.radius = e.radius;
  }

  public void update(boolean parentDirty)
  {
    if (this.transformDirty == true || parentDirty == true)
    {
      if (this.parent != null)
        this.worldTransform = this.parent.worldTransform.multiply(this.localTransform, this.worldTransform);
      else {
        this.worldTransform.set(this.localTransform);
      }
      tmpv3.set(4096, 0, 0);
      tmpv3 = this.worldTransform.transformVector(tmpv3);
      int sqrdist = MathUtil.add(MathUtil.add(MathUtil.square(tmpv3.x), MathUtil.square(tmpv3.y)), MathUtil.square(tmpv3.z));
      // The radius is the squared length of the transformed unit x axis scaled by radius/4096.
      // Example: radius 5000 at scale 1 gives 5000.
      sqrdist *= this.radius;
      sqrdist >>= 12;
      tmpv3.set(0, 0, 0);
      tmpv3 = this.worldTransform.transformPoint(tmpv3);
      this.boundingSphere.set(tmpv3.x, tmpv3.y, tmpv3.z, sqrdist);

      this.transformDirty = false;
      this.hierarchyDirty = false;
    }
  }

  /**
   * Sets radius to 5000; the bounding sphere picks this up only on the next update in which a
   * transform is dirty.
   */
  public final void resetCooldown()
  {
    this.radius = 5000;
  }

  protected final String describe(String str, int tabs) {
    for (int h = 0; h < tabs; h++)
    {
      str = new StringBuffer().append(str).append("  ").toString();
    }

    // Writes only the indentation and a newline, with no sphere data.
    return new StringBuffer().append(str).append("\n").toString();
  }
}
