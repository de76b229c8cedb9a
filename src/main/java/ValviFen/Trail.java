/*
 * Draws a fading strip of quads behind a moving point. Each render writes a quad spanning the
 * previous and current positions, copies quads one slot down the strip, turns the coordinates into
 * offsets from the current point and uploads them to the sprite. Texture coordinates are fixed at
 * construction. Call reset before the first render.
 */
package ValviFen;

/**
 * Trail drawn as a strip of quads following a moving point
 */
public final class Trail {

	private static int[] TABLE={80,255,95,254,32,240,63,239};
	private int width = 60;
	private int[] localVerts;
	private int[] worldVerts;
	private int[] texCoords;
	private GameObject strip;
	private Vec3 lastPos=new Vec3();
	private boolean dirty=false;

	public Trail(int kind) {

		int nSegments = ((kind==0) ? 16 : 13);
		this.strip=GameObject.createSprite(nSegments);
		this.strip.attachTo(AssetLoader.getEffect(1));
		this.strip.setKind(2);
		
		this.worldVerts=new int[nSegments*(2*3*2)];
		this.localVerts=new int[nSegments*(2*3*2)];
		
		// kind must be 0 or 1: it picks a block of four TABLE entries, and any larger kind reads
		// past the table's eight values.
		int b=kind<<2;int y1=TABLE[b+1];int y2=TABLE[b+3];
		this.texCoords= new int[nSegments<<3];
		// Each quad takes the same u range, while v steps down per segment: for kind 0 the first
		// quad spans rows 255 to 254, the next 253 to 252.
		for (int i=0;i<this.texCoords.length;i+=8) {
			this.texCoords[i]=TABLE[b];
			this.texCoords[i+1]=y1;
			this.texCoords[i+2]=TABLE[b+2];
			this.texCoords[i+3]=y1;
			this.texCoords[i+4]=TABLE[b+2];
			this.texCoords[i+5]=y2;
			this.texCoords[i+6]=TABLE[b];
			this.texCoords[i+7]=y2;
			if (kind==1) {
				y1--;
				y2--;
			}
			else {
				y1-=2;
				y2-=2;
			}
		}
	}
	
	
	
	public final void dispose() {
		this.strip.destroy();
		this.strip=null;
	}
	
	
	public final void setWidth(int w) {
		this.width=w;
	}
	
	
	
	public final void render(Vec3 tracking) {

		// After a reset, the first render starts from the tracked point itself, so the new quad
		// has zero length.
		if (dirty) {
			this.lastPos.set(tracking);
			this.dirty=false;
		}

		final int z2 = this.lastPos.z;
		final int y1 = this.lastPos.y;
		final int x1 = this.lastPos.x;

		final int z1 = tracking.z;
		final int y2 = tracking.y;
		final int x2 = tracking.x;

		//Build the first quad
		worldVerts[0]=(x2-this.width);
		worldVerts[1]=y2;
		worldVerts[2]=z1;

		worldVerts[3]=(x2+this.width);
		worldVerts[4]=y2;
		worldVerts[5]=z1;

		worldVerts[6]=(x1+this.width);
		worldVerts[7]=y1;
		worldVerts[8]=z2;

		worldVerts[9]=(x1-this.width);
		worldVerts[10]=y1;
		worldVerts[11]=z2;
				
		//Shift the vertices
		for (int i=this.worldVerts.length-1;i>=23;i-=12) {
			// The loop walks from the end so each quad is read before it is overwritten.
			this.worldVerts[i]=this.worldVerts[i-12];
			this.worldVerts[i-1]=this.worldVerts[(i-1)-12];
			this.worldVerts[i-2]=this.worldVerts[(i-2)-12];
			this.worldVerts[i-3]=this.worldVerts[(i-3)-12];
			this.worldVerts[i-4]=this.worldVerts[(i-4)-12];
			this.worldVerts[i-5]=this.worldVerts[(i-5)-12];
			this.worldVerts[i-6]=this.worldVerts[(i-6)-12];
			this.worldVerts[i-7]=this.worldVerts[(i-7)-12];
			this.worldVerts[i-8]=this.worldVerts[(i-8)-12];
			this.worldVerts[i-9]=this.worldVerts[(i-9)-12];
			this.worldVerts[i-10]=this.worldVerts[(i-10)-12];
			this.worldVerts[i-11]=this.worldVerts[(i-11)-12];
		}
		
		//Make the vertices relative to the current position
		for (int i=0;i<this.worldVerts.length;i+=3) {
			// setGeometry narrows values to short, so offsets from the current point keep them
			// small while the translation carries the absolute position.
			this.localVerts[i]=this.worldVerts[i]-x2;
			this.localVerts[i+1]=this.worldVerts[i+1]-y2;
			this.localVerts[i+2]=this.worldVerts[i+2]-z1;
		}

		//Set the mesh	
		this.strip.translate(x2, y2, z1);
		((QuadBatch)strip).setGeometry(localVerts,texCoords);
		this.lastPos.set(tracking);
	}
	
	
	public final void addToScene() {
		Game.scene.add(this.strip);
	}
	
	
	public final void reset(Vec3 position) {
		for (int i=0;i<worldVerts.length;i+=3) {
			this.worldVerts[i]=position.x;
			this.worldVerts[i+1]=position.y;
			this.worldVerts[i+2]=position.z;
		}
		this.lastPos.set(position);
		this.dirty=true;
	}
}
