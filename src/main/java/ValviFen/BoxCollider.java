package ValviFen;

public final class BoxCollider extends Box {
    private int halfWidth;
    private int halfHeight;
    private int halfDepth;

    public BoxCollider(int x, int y, int z, int width, int height, int depth, int halfWidth, int halfHeight, int halfDepth) {
        super(x, y, z, width, height, depth);
        // The given sizes are halved again, so passing 20 gives a reach of 10 on each side. Signs
        // are ignored by isInsideBox.
        this.halfWidth = halfWidth >> 1;
        this.halfHeight = halfHeight >> 1;
        this.halfDepth = halfDepth >> 1;
    }

    public final boolean hitTest(int x, int y, int z) {
        // A point must pass the box test before the inherited test runs.
        return this.isInsideBox(x, y, z) ? super.hitTest(x, y, z) : false;
    }

    public final boolean isInsideBox(int x, int y, int z) {
        // Comparisons are strict, so points exactly on a face count as outside.
        return x > this.x + this.offsetX - (this.halfWidth < 0 ? -this.halfWidth : this.halfWidth) && x < this.x + this.offsetX + (this.halfWidth < 0 ? -this.halfWidth : this.halfWidth) && y > this.y + this.offsetY - (this.halfHeight < 0 ? -this.halfHeight : this.halfHeight) && y < this.y + this.offsetY + (this.halfHeight < 0 ? -this.halfHeight : this.halfHeight) && z > this.z + this.offsetZ - (this.halfDepth < 0 ? -this.halfDepth : this.halfDepth) && z < this.z + this.offsetZ + (this.halfDepth < 0 ? -this.halfDepth : this.halfDepth);
    }

    public final void setPosition(int x, int y, int z) {
        super.setPosition(x, y, z);
    }
}
