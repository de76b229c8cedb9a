/*
 * A point that reports its stored origin when no model is set and otherwise uses the inherited
 * transform; it never collides, and its per-frame update does nothing.
 */
package ValviFen;

/**
 * A point in 3D, either fixed or relative to a model
 */
public class Anchor extends SpaceObject {
	
	
	//Temp
	protected static Vec3 tmpVec=new Vec3();
	
	public int originX;
	public int originY;
	public int originZ;
	
	public Anchor(int kind,GameObject model,int anchorX,int anchorY,int anchorZ) {
		super(kind,-1,new Ship(2000.0f,0,0,0,0),model,anchorX,anchorY,anchorZ);
		
		this.originX=anchorX;
		this.originY=anchorY;
		this.originZ=anchorZ;
	}
	
	
	public void update(long d) {
		
	}

	

	public Vec3 transformPoint(Vec3 dy) {
		// Without a model the argument is overwritten in place with the origin and returned.
		if (this.model==null) {
			dy.set(originX,originY,originZ);
		}
		else  {
			return super.transformPoint(dy);
		}
		return dy;
	}
	
	
	
	public void draw() {
		
		Game.scene.add(this.model);
	}

	public boolean collidesAt(int arg0, int arg1, int arg2) {
		
		return false;
	}

}
