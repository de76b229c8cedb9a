package ValviFen;

/**
 * This class represents a game session of Hard
 * Inside the game there are a few subgaming modes determined
 * by the attribute 'mode'
 */
public final class GameStage  extends Listener {


	//Main control
	private long startTime, lastTime,deltaTime,elapsed;
	private boolean active;
	private Camera2 groundScene, skyScene;
	private Overlay overlay;
	private PlayerController script;
	public Level sequence;

	//Instance configuration
	private int mode;
	

	//Level 23
	private ContainerNode rig;
	private float tiltA;
	private float tiltB;
	private float height;
	private int startX;
	private int startY;
	
	

	/**
	 * Initializes the instance in specific mode
	 * @param mode the level state to handle
	 */
	public GameStage(int mode) {
		this.mode=mode;
	}
	


	/**
	 * Releases the level and its resources
	 */
	public final void onStop() {

		//Full reset
		if (script!=null) script.dispose();
		// Setting active to false stops onKey from advancing frames until onStart runs again.
		script=null;
		groundScene=null;
		if (sequence!=null) sequence.release();
		sequence=null;
		active=false;
		System.gc();
	}



	/**
	 * Puts the scene root of the current mode back in place
	 */
	public final void refresh() {

		switch (mode) {

			case 23:
				Game.scene.setCamera(skyScene);
				// The level must have at least one target.
				final SpaceObject[] objects=this.sequence.getTargets();
				if (objects[0].getTypeId()>=0) {
					((TrackingUnit)objects[0]).setProjectilesVisible(false);
				}
				break;

			case 4:

				// The ground camera is created once and reused; translate and scale are applied on
				// every refresh.
				if (this.groundScene==null) {
					this.groundScene=Camera2.create(Game.screenWidth,Game.screenHeight,1024,200,28000);
					this.groundScene.setScale((short)2);
				}
				Game.scene.setCamera(groundScene);
				this.groundScene.translate(920,500,-1240);
				this.groundScene.setRotation(-160, 2048, 0);
				break;


			default:
				if (this.overlay!=null) {
					Game.scene.setCamera(this.overlay.getRoot());
				}
					break;
		}

	}



	//**************************************************************************
	// Level loading
	//**************************************************************************

	/**
	 * Loads the level and sets up the scene for the current mode
	 */
	public final void onStart() {

		try {

			if (sequence==null) {
				sequence=new Level(mode);
			}

			
			// A failed load returns before the stage is marked active.
			if (!sequence.loadLevel()) return;
			script=sequence.getPlayer();

			if (script!=null) script.releaseWorld();

			//Additional objects concerning the level
			switch (mode) {
				case 23:
					this.skyScene = Camera2.create(Game.screenWidth,Game.screenHeight,900,10,31768);
					this.skyScene.translate(0,1700,1500);
					this.skyScene.setRotation(-256, 0, 0);
					Game.scene.setCamera(this.skyScene);
					
					//Node holding the sky camera
					this.rig=new ContainerNode();
					
					this.rig.addChild(skyScene);
					this.rig.setPosition(0,0,10240);
					this.height=1536.0f;
					this.rig.update(true);


					final SpaceObject[] objects=this.sequence.getTargets();

					// The start offsets are only read when the first target has a non-negative
					// type id.
					if (objects[0].getTypeId()>=0) {
						this.startX=objects[0].alternateNode.getY();
						this.startY=objects[0].alternateNode.getZ();
					}
					break;

				case 0:
					this.overlay=new Overlay(1);
					Game.scene.setCamera(this.overlay.getRoot());
					break;

				case 2:
					this.overlay=new Overlay(0);
					Game.scene.setCamera(this.overlay.getRoot());
					break;
					
				case 4:
					this.refresh();
					break;
			}

		} catch (Exception e) {e.printStackTrace();}

		// Timing and the active flag are reset even when loading threw, since the catch falls
		// through to here.
		System.gc();

		this.elapsed=0;

		this.startTime=System.currentTimeMillis();
		this.lastTime=System.currentTimeMillis();

		this.active=true;

	}



	/**
	 * This is called when the state is ready to go
	 * @return true/false
	 */
	public final boolean isReady() {
		
		return this.active;
	}
	


	public final void swapShipModel(int shipType,int color) {
		// Swaps the first target's node while keeping its formation; nothing happens when it has
		// no alternate node. sequence must be non-null.
		if ((sequence.getTargets()!=null) && (sequence.getTargets()[0]!=null)) {
			if (sequence.getTargets()[0].alternateNode!=null) {
				final Formation gm=sequence.getTargets()[0].alternateNode.getLocalTransform();
				sequence.getTargets()[0].attachNode(AssetCatalog.buildModelList(shipType,color),shipType);
				sequence.getTargets()[0].alternateNode.setTransform(gm);
				
			}
		}
	}



	//**************************************************************************
	// User interaction
	//**************************************************************************


	public final void onKeyReleased(int key) {


	}
	/**
	 * Advances one frame using the given key state
	 * @param keyCode key state flags
	 */
	public final void onKey(int keyCode) {

		if (this.active) {

		// deltaTime is the wall-clock time since the previous call, or since onStart for the first
		// frame.
		this.startTime=System.currentTimeMillis();
		this.deltaTime=(this.startTime-this.lastTime);
		this.lastTime=this.startTime;
		this.elapsed+=this.deltaTime;
		
		if (this.overlay != null) {
			// The overlay updates only during the first 10000 ms of elapsed time, except in mode
			// 2, where it always updates.
			if ((this.mode==2) || (this.elapsed<10000)) {
				this.overlay.update(this.deltaTime);
			}
		}
		
		try {
			this.sequence.update(this.deltaTime);
			this.sequence.render(this.deltaTime);
			Game.renderer.paint(Game.graphics);
			Game.scene.updateAll(System.currentTimeMillis());
			Game.renderer.init();
		} catch (Exception e) {
			// end runs on both paths so a failed frame still closes the display.
			Game.renderer.init();
			e.printStackTrace();
		}

		if (this.mode==23) {
			// The offset follows the sine of elapsed time, divided by 128 through the shift.
			int delta=MathUtil.sin((int)this.elapsed);
			delta=delta>>7;
			final SpaceObject[] objects=this.sequence.getTargets();
			
			if (objects[0].getTypeId()>=0) {
				objects[0].alternateNode.setPosition(0,this.startX+delta,this.startY);
			}
			
			boolean valid=false;
			// A held key bit 4 or 32 sets its tilt to the frame time; a released tilt decays 10%
			// per frame. For example, a 40 ms frame gives 40, then 36, then 32.4.
			if ((keyCode&4)!=0) {valid=true; tiltA=deltaTime;} else {tiltA*=0.9f;}
			if ((keyCode&32)!=0) {valid=true; tiltB=deltaTime;} else {tiltB*=0.9f;}
			
			this.height+=tiltA-tiltB;
			// With neither key held, height also rises by a sixth of the frame time, rounded down.
			// For example, 40 ms adds 6.
			if (!valid) {
				this.height+=(float)(((int)this.deltaTime) / 6);
			}
			
			this.rig.setRotation(0,(int)this.height,0);
			this.rig.update(true);
			
		}
		
		else if (this.mode==4) {
			
			// About every 500 ms, each unit that is not solid has a 10% chance to receive message
			// 1.
			if (this.elapsed>500) {
				this.elapsed=0;
				final SpaceObject[] arr=this.sequence.getTargets();
				for (int i=0;i<arr.length;i++) {
					
					if ((Game.random.nextInt(100)<10) && (!arr[i].model.isSolid())) {
						arr[i].model.onMessage((byte)1);
					}
				}
			}

		}
		else {
			this.sequence.postRender();
		}

		}
	}


}
