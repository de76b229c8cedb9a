/*
 * A fixed point that belongs to a CheckpointTrack: it keeps its own integer coordinates and hides
 * its scene node when created and when deactivated. It does nothing on draw or update and never
 * collides. transformPoint copies the stored coordinates into the given vector and returns it.
 */
package ValviFen;

public final class PointObject extends SpaceObject
{
	public boolean changed;
	public int x, y, z;
	
	public PointObject(int x, int y, int z, CheckpointTrack group)
	{
		super(0, -1, new Ship(2000.0F, 0, 0, 0, 0), null, x, y, z);
		owner= group;
		node.setActive(false);
		this.x= x;
		this.y= y;
		this.z= z;
		spawnX= x;
		this.spawnY= y;
		spawnZ= z;
		changed= false;
	}
	
	public final void draw()
	{
	}
	
	public final void update(long timestamp)
	{
	}
	
	public final void setNodeVisible(boolean visible)
	{
		this.node.setActive(visible);
	}
	
	public final Vec3 transformPoint(Vec3 vec)
	{
		vec.x= this.x;
		vec.y= this.y;
		vec.z= this.z;

		return vec;
	}
	
	public final boolean collidesAt(int x, int y, int z)
	{
		return false;
	}
	
	public final void deactivate()
	{
		changed= false;
		node.setActive(false);
	}
}
