package javax.microedition.m3g;

/* Stand-in for the JSR-184 (M3G) class of this name: no package serves M3G. Only the members the
 * game calls; a setter keeps its value only where a getter returns it, and nothing is drawn. */
public class Group extends Node {
    private Node[] children = new Node[0];

    public void addChild(Node child) {
        if (child.parent != null) {
            child.parent.removeChild(child);
        }
        Node[] grown = new Node[children.length + 1];
        System.arraycopy(children, 0, grown, 0, children.length);
        grown[children.length] = child;
        children = grown;
        child.parent = this;
    }

    public void removeChild(Node child) {
        for (int i = 0; i < children.length; i++) {
            if (children[i] == child) {
                Node[] shrunk = new Node[children.length - 1];
                System.arraycopy(children, 0, shrunk, 0, i);
                System.arraycopy(children, i + 1, shrunk, i, shrunk.length - i);
                children = shrunk;
                child.parent = null;
                return;
            }
        }
    }

    public int getChildCount() {
        return children.length;
    }

    public Node getChild(int index) {
        return children[index];
    }

    public int animate(int time) {
        for (int i = 0; i < children.length; i++) {
            children[i].animate(time);
        }
        return 0;
    }
}
