/*
 * Scene node that holds an ordered list of controllers as well as child nodes. update recomputes
 * the world transform and bounding sphere when the hierarchy is dirty or an update is forced, then
 * runs the enabled controllers. The same hierarchy pass then runs again, so changes the
 * controllers make to the transform take effect in the same call.
 */
package ValviFen;

public final class TransformGroup extends ContainerNode {
    /**
     * Stays null until the first controller is added; each add copies the array into a new one
     * that is one longer, keeps insertion order and allows duplicates.
     */
    private Controller[] children = null;
    public final void addChild(Controller controllerIn) {
        if (children == null) { children = new Controller[1]; children[0] = controllerIn; return; }
        Controller[] newList = new Controller[children.length + 1];
        System.arraycopy(children, 0, newList, 0, children.length);
        newList[children.length] = controllerIn;
        children = newList;
    }

    public final void update(boolean flagIn) {
        boolean tick;
        if (children != null) {
            if (hierarchyDirty || flagIn) {
                // The world transform is recomputed only when this node's own transform changed or
                // the update is forced; children get the same flag so their transforms follow.
                tick = transformDirty || flagIn;
                if (tick) {
                    if (parent != null) worldTransform = parent.worldTransform.multiply(localTransform, worldTransform);
                    else worldTransform.set(localTransform);
                }
                SceneNode nextNode = firstChild;
                while(nextNode != null) { nextNode.update(transformDirty || flagIn); nextNode = nextNode.nextSibling; }
                // The sphere is reset to radius zero at this node's position, then grown by each
                // child's sphere, which the loop above has just updated.
                boundingSphere.set(worldTransform.getX(), worldTransform.getY(), worldTransform.getZ(), 0);
                nextNode = firstChild;
                while(nextNode != null) { boundingSphere.include(nextNode.boundingSphere); nextNode = nextNode.nextSibling; }
                hierarchyDirty = false;
                transformDirty = false;
            }
            // Controllers run in reverse order of registration.
            for(int nextFlag = children.length - 1; nextFlag >= 0; --nextFlag) {
                if (children[nextFlag].isEnabled()) children[nextFlag].update();
            }
        }

        // When controllers ran, the pass above has already cleared the flags, so this pass repeats
        // only if a controller marked the hierarchy dirty or the update is forced. Without
        // controllers, this is the only pass.
        if (hierarchyDirty || flagIn) {
            tick = transformDirty || flagIn;
            if (tick) {
                if (parent != null) worldTransform = parent.worldTransform.multiply(localTransform, worldTransform);
                else worldTransform.set(localTransform);
            }
            SceneNode nextNode = firstChild;
            while(nextNode != null) { nextNode.update(transformDirty || flagIn); nextNode = nextNode.nextSibling; }
            boundingSphere.set(worldTransform.getX(), worldTransform.getY(), worldTransform.getZ(), 0);
            nextNode = firstChild;
            while(nextNode != null) { boundingSphere.include(nextNode.boundingSphere); nextNode = nextNode.nextSibling; }
            hierarchyDirty = false;
            transformDirty = false;
        }
    }
}
