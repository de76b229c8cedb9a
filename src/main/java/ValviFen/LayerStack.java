package ValviFen;

/**
 * Container for a number of rendering layers; each layer is rendered
 * in order and, when active, followed by an update of the owner widget.
 */
public final class LayerStack {
	
	
	private Camera2 root=null;
	private SceneNode cursor;
	/**
	 * Layer lists and their active flags are parallel arrays; addLayer grows both together so
	 * every layer index stays valid in both.
	 */
	private UpdateList[] layers=new UpdateList[1];
	private boolean[] layerActive;
	private Widget owner;
	
	
	
	public LayerStack(Widget owner) {
		
		layers[0]=new UpdateList();
		layerActive=new boolean[1];
		layerActive[0]=true;
		this.owner=owner;
	}
	
	
	
	/**
	 * Set the root of the scene hierarchy 
	 */
	public final void setCamera(Camera2 root) {
		
		this.root=root;
		// A null root throws here. The scene is updated as soon as the root is set.
		this.root.updateScene();
		// The cursor climbs to the topmost ancestor of the root. dispatch updates that node rather
		// than the root.
		this.cursor=this.root;
		while (cursor.getParent()!=null) cursor=cursor.getParent();
	}
	
	
	
	/**
	 * Obtains the current root
	 */
	public final Camera2 getCamera() {
		
		return root;
	}
	
	
	
	/**
	 * Dispatches the given node into the scene under the current root
	 */
	public final void add(SceneNode obj) {
		try {
		// Nothing happens until a root is set. Any exception is printed and swallowed.
		if ((obj!=null) && (layers!=null) && (root!=null)) {
			
			obj.update(false);
			
			if (cursor!=null) {
				cursor.update(false);
			}
			else {
				root.update(false);
			}
			obj.onEnter(root,this);
		}
		}catch (Exception e) {e.printStackTrace();}
	}
	
	
	
	/**
	 * Render all the layers in order
	 */
	public final void renderAll() {

		// Each layer is rendered, the owner is updated if the layer is active, and then the layer
		// is cleared. Content must be added again for every frame.
		for (int i=0;i<layers.length;i++) {
			
			
			layers[i].renderAll();
			if (layerActive[i]) {
				owner.update();
			}
			layers[i].clear();
			
		}
	}
	
	
	
	/**
	 * Updates and renders all the layes in order
	 */
	public final void updateAll(long d) {

		for (int i=0;i<layers.length;i++) {
			
			layers[i].updateAll(d);
			layers[i].renderAll();
			if (layerActive[i]) {
				owner.update();
			}
			layers[i].clear();
		}
		
	}
	

	
	/**
	 * Add a new layer
	 */
	public final void addLayer() {
		
		UpdateList[] nl=new UpdateList[layers.length+1];
		System.arraycopy(layers, 0, nl, 0, layers.length);
		nl[layers.length]=new UpdateList();
		layers=nl;
		
		boolean[] nlA=new boolean[layerActive.length+1];
		System.arraycopy(layerActive, 0, nlA, 0, layerActive.length);
		nlA[layerActive.length]=true;
		layerActive=nlA;
	}
	

	
	/**
	 * Set an object to render in a specified layer
	 */
	public final void setLayerContent(int l, GameObject o) {
		
		// l is not range-checked; it must be below the current layer count.
		layers[l].add(o);
		
	}
}
