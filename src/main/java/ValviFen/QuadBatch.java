package ValviFen;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * 3D rendering of a batch of polygons, applied texture
 * select the sub-image for each polygon
 */
public final class QuadBatch extends GameObject {
	
	
	/**
	 * Scratch storage shared by all instances; its contents only hold meaning within one update
	 * call.
	 */
	private static Transform tempTransform=new Transform();
	private static float[] tempMatrix=new float[16];
	
	private Appearance appearance;
	private int quadCount;
	private Mesh mesh;
	private VertexBuffer vertexBuffer;
	private VertexArray positions;
	private VertexArray texCoords;
	private TriangleStripArray strips;
	private short[] posData;
	private byte[] uvData;
	
	private static float[] zeroPos=new float[]{0,0,0};
	private static float[] zeroUv=new float[]{0,0};
	private int texWidth;
	
	private int defaultColor=0xFFFFFFFF;
	
	
	/**
	 * @param typeId not used
	 * @param quadCount the amount of quads that the mesh will contain
	 * @param mode not used
	 */
	public QuadBatch(int typeId,int quadCount,byte mode) {
		
		this.index=0;

		if (appearance==null) {
			appearance=new Appearance();
			CompositingMode cm= new CompositingMode ();
			cm.setBlending(CompositingMode.ALPHA_ADD);
			// Depth writes are off so overlapping translucent quads blend instead of hiding later
			// ones. The depth test still lets solid geometry cover them.
			cm.setDepthWriteEnable (false);
           	cm.setDepthTestEnable (true);
			appearance.setCompositingMode (cm);
			
			PolygonMode pm =new PolygonMode();
			// Culling is off so quads show from either side.
			pm.setCulling(PolygonMode.CULL_NONE);
			pm.setShading(PolygonMode.SHADE_FLAT);
			pm.setPerspectiveCorrectionEnable(false);
			appearance.setPolygonMode(pm);
		}


		this.quadCount=quadCount;
		// Four vertices per quad, with three shorts of position and two bytes of texture
		// coordinate each. For example, 16 quads give 192 position shorts and 128 uv bytes.
		posData=new short[quadCount*(4*3)];
		uvData=new byte[quadCount*8];
		
		this.vertexBuffer= new VertexBuffer();
		// Positions use 2-byte components and texture coordinates 1-byte components, matching the
		// short and byte arrays.
		this.positions= new VertexArray (quadCount*4, 3, 2);
		this.texCoords= new VertexArray (quadCount*4, 2, 1);
		
		
		this.positions.set (0, quadCount*4,posData);
		this.texCoords.set (0, quadCount*4,uvData);
		
		this.vertexBuffer.setPositions(positions, 1f, zeroPos);
		// This 1/256 scale only lasts until setGeometry, which scales by 1/texWidth. attachTo must
		// therefore run before setGeometry.
		this.vertexBuffer.setTexCoords (0, texCoords, 1f/256, zeroUv);
			
			
		
		int[] indices=new int[quadCount*6];

		int a=0;
		// Each quad's four vertices form two triangles, (a, a+2, a+1) and (a+3, a+2, a). For the
		// second quad, a=4 gives 4,6,5 and 7,6,4.
		for (int i=0;i<indices.length;i+=6) {

			indices[i]=a;
			indices[i+1]=a+2;
			indices[i+2]=a+1;
			indices[i+3]=a+3;
			indices[i+4]=a+2;
			indices[i+5]=a;
			
			a+=4;
			
		}
		// Every strip has length 3, so each strip is a single triangle, two per quad.
		int[] length=new int[quadCount<<1];
		for (int i=0;i<length.length;i++) {
			length[i]=3;
		}
		
		strips= new TriangleStripArray(indices,length);
		mesh = new Mesh (vertexBuffer, strips, appearance);
		
	}
	
	
	/**
	 * Auxiliary constructor to ease the cloning
	 */
	private QuadBatch(QuadBatch source) {
		
		// The copy shares mesh, buffers and data arrays with its source, so setGeometry on either
		// one changes both.
		this.quadCount=source.quadCount;
		this.appearance=source.appearance;
		this.mesh=source.mesh;
		this.vertexBuffer=source.vertexBuffer;
		this.positions=source.positions;
		this.texCoords=source.texCoords;
		this.strips=source.strips;
		this.posData=source.posData;
		this.uvData=source.uvData;
		
		this.texWidth=source.texWidth;
		
		this.radius=source.radius;
		this.visible=source.visible;
		this.kind=source.kind;
	}
	
	
	
	/**
	 * @see GameObject#createNode()
	 */
	public final SceneNode createNode() {
		
		return new QuadBatch(this);
	}
	
	
	
	
	/**
	 * @see GameObject#destroy()
	 */
	public final void destroy() {
		
		this.mesh=null;
		this.vertexBuffer=null;
		this.positions=null;
		this.texCoords=null;
		this.strips=null;
		this.posData=null;
		this.uvData=null;
	}
	
	
	
	/**
	 * @see GameObject#update()
	 */
	public final void update() {
		
		// transformedBox is filled in onEnter, which must run before update.
		transformedBox.getMatrix(tempMatrix);
		tempTransform.set(tempMatrix);
		
		Renderer3D.graphics3D.render(mesh,tempTransform);

	}
	
	
	
	/**
	 * @see SceneNode#onEnter(Camera2, LayerStack)
	 */
	public final void onEnter(Camera2 root,LayerStack context) {
		if (this.visible) {
			
			// The matrix is the root's view times the local transform. The batch
			// is queued in the layer numbered by kind, so kind must be a valid layer index.
			this.transformedBox=root.view.copyTo(this.transformedBox);
			this.transformedBox.multiply(localTransform);
			context.setLayerContent(this.kind, this);
		}
	}

	
	
	/**
	 * Assigns the coordinates to the mesh given the current information available
	 * @param mesh vertex coordinates, three per vertex
	 * @param texPos a table containing the offsets to use for existent quads in the atlas
	 */
	public final void setGeometry(int[] mesh,int[] texPos) {

		// mesh holds three values per vertex for up to 4*quadCount vertices. Values are cut to
		// short, and texture offsets to byte.
		for (int i=0;i<mesh.length;i++) {
			this.posData[i]=(short)(mesh[i]);
		}
		this.positions.set (0, 4*quadCount,posData);
		this.mesh.getVertexBuffer().setPositions(this.positions, 1f, zeroPos);
		
		for (int i=0;i<texPos.length;i++) {
			this.uvData[i]=(byte)texPos[i];
		}
		this.texCoords.set (0, 4*quadCount,uvData);
		this.mesh.getVertexBuffer().setTexCoords (0, this.texCoords, 1f/this.texWidth, zeroUv);
		this.mesh.getVertexBuffer().setDefaultColor(this.defaultColor);
		
		this.radius=0;
		// radius becomes the largest squared vertex distance from the origin, then its square
		// root. For example, vertices (3,4,0) and (1,1,1) give 25, so the radius is 5.
		for (int i=0;i<mesh.length;i+=3) {
		                                                                                  
			int d=(mesh[i]*mesh[i])+(mesh[i+1]*mesh[i+1])+(mesh[i+2]*mesh[i+2]);
			if (this.radius<d) {
				this.radius=d;
			}
		}
		this.radius=MathUtil.sqrt((long)this.radius);
		
	}
	
	
	
	/**
	 * @see GameObject#attachTo(Disposable)
	 */
	public final void attachTo(Disposable dp) {
		
		// dp must be a TextureSet, and only its first texture is used. Nearest filtering samples a
		// single texel, so sub-images sharing the texture do not mix.
		TextureSet ress=(TextureSet)dp;
		Texture2D t=new Texture2D(ress.textures[0].getImage());
		t.setBlending(Texture2D.FUNC_MODULATE);
		t.setFiltering(Texture2D.FILTER_BASE_LEVEL,Texture2D.FILTER_NEAREST);
		t.setWrapping(Texture2D.WRAP_CLAMP,Texture2D.WRAP_CLAMP);
		
		appearance.setTexture(0,t);
		
		// setGeometry divides texture coordinates by this width, so they are given in texels.
		this.texWidth=t.getImage().getWidth();
	}
}
