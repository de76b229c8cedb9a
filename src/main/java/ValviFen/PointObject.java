package ValviFen;

/**
 * Invisible point marker. It keeps its own position, and its update and collision do nothing.
 */
public final class PointObject extends SpaceObject
{
	public boolean changed;
	public int posX, posY, posZ;
	
	public PointObject(int x, int y, int z, Group group)
	{
		super(0, -1, new Ship(2000.0F, 0, 0, 0, 0), null, x, y, z);
		this.group= group;
		node.setVisible(false);
		this.posX= x;
		this.posY= y;
		this.posZ= z;
		spawnX= x;
		this.spawnX= y;
		spawnZ= z;
		changed= false;
	}
	
	public final void release()
	{
	}
	
	public final void update(long timestamp)
	{
	}
	
	public final void setNodeVisible(boolean visible)
	{
		this.node.setVisible(visible);
	}
	
	/**
	 * Writes the stored position into the given vector and returns it, so no new vector is made.
	 */
	public final Vector3 transformPoint(Vector3 vec)
	{
		vec.x= this.posX;
		vec.y= this.posY;
		vec.z= this.posZ;

		return vec;
	}
	
	public final boolean collidesAt(int x, int y, int z)
	{
		return false;
	}
	
	public final void deactivate()
	{
		changed= false;
		node.setVisible(false);
	}
}
