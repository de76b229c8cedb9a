package ValviFen;

public abstract class Effect extends SceneNode
{
  /**
   * A scratch vector shared by all instances to avoid allocating during update.
   */
  private static Vec3 tmpv3 = new Vec3();

  protected int cooldown = 0;

  public Effect()
  {
  }

  public Effect(Effect e)
  {
    super(e);
    this.cooldown = e.cooldown;
  }

  /**
   * Recomputes only when its own transform or the parent changed, then clears both dirty flags.
   */
  public void update(boolean parentDirty)
  {
    if (this.transformDirty == true || parentDirty == true)
    {
      if (this.parent != null)
        this.worldTransform = this.parent.worldTransform.multiply(this.localTransform, this.worldTransform);
      else {
        this.worldTransform.set(this.localTransform);
      }
      tmpv3 = this.worldTransform.transformPoint(tmpv3);
      int sqrdist = MathUtil.add(MathUtil.add(MathUtil.square(tmpv3.x), MathUtil.square(tmpv3.y)), MathUtil.square(tmpv3.z));
      // The radius is the squared length of the transformed point scaled by cooldown/4096.
      // Example: cooldown 5000 scales it by about 1.22.
      sqrdist *= this.cooldown;
      sqrdist >>= 12;
      tmpv3 = this.worldTransform.transformVector(tmpv3);
      this.boundingSphere.set(tmpv3.x, tmpv3.y, tmpv3.z, sqrdist);

      this.transformDirty = false;
      this.hierarchyDirty = false;
    }
  }

  public final void resetCooldown()
  {
    this.cooldown = 5000;
  }

  protected final String describe(String str, int tabs) {
    for (int h = 0; h < tabs; h++)
    {
      str = new StringBuffer().append(str).append("  ").toString();
    }

    return new StringBuffer().append(str).append("\n").toString();
  }
}
