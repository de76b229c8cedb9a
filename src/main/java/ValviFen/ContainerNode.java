/*
 * Groups scene nodes into a tree, keeping children in a singly linked list through firstChild and
 * each child's nextSibling. addChild and removeChild edit that list and the child's parent link.
 * update pushes world transforms down the tree and pulls bounding spheres up. Input, message, kind
 * and activation calls are forwarded to every child, and onEnter uses the camera's classification
 * of this node's bounding sphere to choose whether children get onEnter or onExit.
 */
package ValviFen;

public class ContainerNode extends SceneNode
{
  protected SceneNode firstChild = null;

  /**
   * Prepends the node, so the newest child is visited first; null, this node itself and an
   * existing child are ignored. Only parent and nextSibling are overwritten, so a node still
   * listed under another parent must be removed there first.
   */
  public final void addChild(SceneNode node)
  {
    if ((node == null) || (node == this))
      return;

    boolean alreadyChild = false;
    for (SceneNode cur = this.firstChild; cur != null; cur = cur.nextSibling) {
      if (cur == node) {
        alreadyChild = true;
        break;
      }

    }

    if (alreadyChild == false)
    {
      node.parent = this;
      node.nextSibling = this.firstChild;
      this.firstChild = node;
    }
  }

  /**
   * Unlinks the node and clears its parent and sibling links; a node not in this list is left
   * untouched.
   */
  public final void removeChild(SceneNode node)
  {
    if ((node == null) || (this.firstChild == null))
      return;

    if (node == this.firstChild)
    {
      this.firstChild = this.firstChild.nextSibling;
      node.parent = null;
      node.nextSibling = null;
      return;
    }
    for (SceneNode cur = this.firstChild; cur != null; cur = cur.nextSibling)
    {
      if (cur.nextSibling == node)
      {
        cur.nextSibling = cur.nextSibling.nextSibling;
        node.parent = null;
        node.nextSibling = null;
        return;
      }
    }
  }

  public final SceneNode getFirstChild()
  {
    return this.firstChild;
  }

  public final void onEnter(Camera2 camera, LayerStack layers)
  {
    if (this.visible == false)
      return;

    // A result of 1 sends onEnter to the children and 2 sends onExit; any other result does
    // nothing.
    switch (camera.classifySphere(this.boundingSphere))
    {
    case 1:
      for (SceneNode cur = this.firstChild; cur != null; cur = cur.nextSibling)
        cur.onEnter(camera, layers);
      return;
    case 2:
      for (SceneNode cur = this.firstChild; cur != null; cur = cur.nextSibling) {
        cur.onExit(camera, layers);
      }
      return;
    }
  }

  public final void onExit(Camera2 camera, LayerStack layers)
  {
    if (this.visible == false) {
      return;
    }
    for (SceneNode cur = this.firstChild; cur != null; cur = cur.nextSibling)
      cur.onExit(camera, layers);
  }

  public void update(boolean parentDirty)
  {
    if ((this.hierarchyDirty == true) || (parentDirty == true))
    {
      if ((this.transformDirty == true) || (parentDirty == true))
      {
        if (this.parent != null)
          this.worldTransform = this.parent.worldTransform.multiply(this.localTransform, this.worldTransform);
        else {
          this.worldTransform.set(this.localTransform);
        }
      }

      for (SceneNode cur = this.firstChild; cur != null; cur = cur.nextSibling) {
        // Children are told whether this node's world transform was recomputed, read before
        // transformDirty is cleared below.
        cur.update((this.transformDirty == true) || (parentDirty == true));
      }
      // Children update first so their spheres are current; the sphere restarts as a point at this
      // node's world position with radius 0, then grows to cover each child.
      this.boundingSphere.set(this.worldTransform.getX(), this.worldTransform.getY(), this.worldTransform.getZ(), 0);
      for (SceneNode cur = this.firstChild; cur != null; cur = cur.nextSibling) {
        this.boundingSphere.include(cur.boundingSphere);
      }
      this.hierarchyDirty = false;
      this.transformDirty = false;
    }
  }

  protected final String describe(String str, int tabs)
  {
    for (int h = 0; h < tabs; h++)
    {
      str = new StringBuffer().append(str).append("  ").toString();
    }

    // Each level adds two spaces of indent before the sphere's centre and radius, and children are
    // printed one level deeper.
    str = new StringBuffer().append(str).append(" |\t").append(this.boundingSphere.center.x).append("\t\t").append(this.boundingSphere.center.y).append("\t\t").append(this.boundingSphere.center.z).append("\t\t").append(this.boundingSphere.radius).append("\n").toString();
    tabs++;
    for (SceneNode cur = this.firstChild; cur != null; cur = cur.nextSibling)
    {
      str = cur.describe(str, tabs);
    }

    return str;
  }

  public final void onKey(int keyCode, int type)
  {
    for (SceneNode cur = this.firstChild; cur != null; cur = cur.nextSibling)
      cur.onKey(keyCode, type);
  }

  public final void onMessage(byte id)
  {
    for (SceneNode cur = this.firstChild; cur != null; cur = cur.nextSibling)
      cur.onMessage(id);
  }

  public final void setKind(int kind)
  {
    for (SceneNode cur = this.firstChild; cur != null; cur = cur.nextSibling)
      cur.setKind(kind);
  }

  public final void onActivate()
  {
    for (SceneNode cur = this.firstChild; cur != null; cur = cur.nextSibling)
      cur.onActivate();
  }

  public final boolean isSolid()
  {
    boolean solid = false;
    for (SceneNode cur = this.firstChild; cur != null; cur = cur.nextSibling) {
      // Uses |= so every child's isSolid runs; an empty list gives false.
      solid |= cur.isSolid();
    }
    return solid;
  }
}
