/*
 * Camera2 subclass that builds a perspective camera from the frustum settings and gives it to the
 * shared 3D graphics context whenever the scene updates.
 */
package ValviFen;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

/**
 * Camera conceived for 3D worlds
 * 
 */
public final class PerspectiveCamera  extends Camera2  {

	public PerspectiveCamera(int width,int height,int fov,int near,int far) {

		super(width,height,fov,near,far);

	}
	
	
	
	/**
	 * @see Camera2#setFrustum(int, int, int)
	 */
	public final void setFrustum(int vAngle, int nearDist, int farDist) {
		super.setFrustum(vAngle,nearDist,farDist);
		
		if (camera==null) camera=new Camera();
		float ratio;
		if ((this.width!=0) && (this.height!=0)) {
			ratio=((float)this.width)/this.height;
		}
			
		else {
			// Fallback ratio used when width or height is zero, so the division above never runs
			// with a zero divisor.
			ratio=0.7979798f;
		}
		// Scales vAngle by 360/4096 into the degrees setPerspective expects, so 1024 becomes 90.
		camera.setPerspective(vAngle*0.087890625f,ratio,nearDist,farDist);
	}
	
	
	
	/**
	 * @see Camera2#updateScene()
	 */
	public final void updateScene() {
		if (Renderer3D.graphics3D!=null) Renderer3D.graphics3D.setCamera (camera, cameraTransform);
	}
	
	
	private Camera camera;
	private static Transform cameraTransform=new Transform();

	
}
