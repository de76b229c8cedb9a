/*
 * Turns keypad and touch-screen input into action callbacks that subclasses override, and into
 * static flags and joystick coordinates on Game. Key presses go straight to
 * onActionPressed/onActionReleased/onActionRepeated and also track the keypad 2/4/8/6 direction
 * flags. Pointer presses and drags are hit-tested against fixed pixel rectangles. Each region hit
 * sets a Game flag and calls fireAction with a code from actionKeys. fireAction keeps one touch
 * key held at a time, releasing the previous one first. pointerReleased clears every flag,
 * recentres the joystick and releases the held key.
 */
package ValviFen.input;

import ValviFen.Game;

import javax.microedition.lcdui.game.GameCanvas;

public abstract class InputCanvas extends GameCanvas {
	/**
	 * Set by pointerPressed and cleared by pointerReleased; only while it is true does
	 * pointerDragged copy the touch point into the joystick position.
	 */
	private boolean pointerDown;
	/**
	 * Captured at construction and again on every size change (full screen mode).
	 */
	private int screenWidth = getWidth();
	private int screenHeight = getHeight();
	private boolean active;

	/**
	 * Indexed by game action; a zero entry makes getKeyCode defer to the platform mapping.
	 */
	private int[] gameKeyCodes;
	private int[] touchSlots;
	private int[] touchIds;
	/**
	 * Key codes reported to the action callbacks by the touch regions; each region picks its entry
	 * by index.
	 */
	private int[] actionKeys;

	private int repeatCount;
	/**
	 * Together with keyHeld, the one touch key currently reported as pressed and not yet released.
	 */
	private int lastPressedKey;

	private boolean keyHeld;
	private boolean started;
	private boolean dirty;
	private boolean upPressed;
	private boolean downPressed;
	private boolean rightPressed;
	private boolean leftPressed;

	protected InputCanvas(boolean suppressKeyEvents){
		super(suppressKeyEvents);
		initialize();
	}

	private void initialize() {
		active = false;
		started = true;
		dirty = false;
		repeatCount = 0;

		gameKeyCodes = new int[13];
		touchSlots = new int[] {-202, -202, -202,
				-202, -202, -202, -202, -202, -202, -202,
				-202, -202, -202, -202, -202, -202, -202,
				-202, -202, -202, -202};
		touchIds = new int[] {-202, -202, -202,
				-202, -202, -202, -202, -202, -202, -202,
				-202, -202, -202, -202, -202, -202, -202,
				-202, -202, -202, -202};
		actionKeys = new int[] {KEY_NUM1, KEY_NUM2, KEY_NUM3,
				KEY_NUM4, KEY_NUM5, KEY_NUM6, KEY_NUM7, KEY_NUM8, KEY_NUM9,
				-6, KEY_NUM0, -7};

		keyHeld = false;

		setFullScreenMode(false);

		// Slots 0, 3, 4 and 7 always fall back to the platform key code
		for (int i = 0; i < 13; i++) {
			// 0, 3, 4 and 7 are not MIDP game-action constants (UP=1, LEFT=2, RIGHT=5, DOWN=6,
			// FIRE=8, GAME_A..GAME_D=9..12), so passing them to getKeyCode would throw
			// IllegalArgumentException.
			if (i == 0
					|| i == 3
					|| i == 4
					|| i == 7) {

				gameKeyCodes[i] = 0;

			} else {

				gameKeyCodes[i] = super.getKeyCode(i);

			}
		}

	}
	/**
	 * The callback runs before the direction flag is set, so an override sees the flags as they
	 * were before this press.
	 */
	protected void keyPressed(int keyCode) {

		onActionPressed(keyCode);

		switch (keyCode) {
		case KEY_NUM2:
			upPressed = true;
			break;
		case KEY_NUM4:
			leftPressed = true;
			break;
		case KEY_NUM8:
			downPressed = true;
			break;
		case KEY_NUM6:
			rightPressed = true;
			break;
		default:
			break;
		}

	}

	protected void keyReleased(int keyCode) {
		onActionReleased(keyCode);

		switch (keyCode) {
		case KEY_NUM2:
			upPressed = false;
			break;
		case KEY_NUM4:
			leftPressed = false;
			break;
		case KEY_NUM8:
			downPressed = false;
			break;
		case KEY_NUM6:
			rightPressed = false;
			break;
		default:
			break;
		}
	}

	protected void keyRepeated(int keyCode) {
		onActionRepeated(keyCode);
	}

	protected void onActionPressed(int keyCode) {
	}

	protected void onActionReleased(int keyCode) {
	}

	protected void onActionRepeated(int keyCode) {
	}

	/**
	 * Example: holding key 50 and then dragging into a region for 52 calls onActionReleased(50)
	 * and then onActionPressed(52).
	 */
	private void fireAction(int key) {
		int oldKey = lastPressedKey;
		// A drag inside the region of the key already held keeps it held.
		if (keyHeld && key == lastPressedKey) {
			return;
		}

		// started is only ever set to true, so in practice any held key is released here.
		if (keyHeld && started) {
			onActionReleased(lastPressedKey);
			keyHeld = false;
		}

		onActionPressed(key);

		lastPressedKey = key;
		keyHeld = true;
	}

	/**
	 * The clamping below runs even when no press is active, so it also reclamps a stale position.
	 * Example: a drag to (200, 100) becomes (145, 200), which then lands in the y 100..235 region
	 * and fires actionKeys[1].
	 */
	public void pointerDragged(int x, int y){

		if(pointerDown){ 
			Game.joystickX = x; 
			Game.joystickY = y;
			Game.joystickDragged = true;
		}

		if (Game.joystickX > 145){
			Game.joystickX = 145;
		}
		if (Game.joystickX < 5){
			Game.joystickX = 5;
		}
		if (Game.joystickY > 330){
			Game.joystickY = 330;
		}
		if (Game.joystickY < 200){
			Game.joystickY = 200;
		}

		// Centre dead zone: directions still flagged are re-fired once, then cleared so that later
		// drags there fire nothing.
		if((Game.joystickX >=45)&&(Game.joystickX <= 117)&&(Game.joystickY >= 227) &&(Game.joystickY < 295)){

			fireHeldActions();
			rightPressed=false;
			leftPressed=false;
			downPressed=false;
			upPressed=false;

		}

		// The region tests are not exclusive; when several match, each fires in turn and the last
		// one stays held.
		if((Game.joystickX >=0)&&(Game.joystickX <= 164)&&(Game.joystickY >= 100) &&(Game.joystickY <= 235)){

			fireAction(actionKeys[1]);

		}

		if((Game.joystickX >=0)&&(Game.joystickX <= 164)&&(Game.joystickY >= 296) &&(Game.joystickY <= 350)){

			fireAction(actionKeys[7]);

		}

		if((Game.joystickX >=0)&&(Game.joystickX <= 40)&&(Game.joystickY >= 236) &&(Game.joystickY <= 296)){

			fireAction(actionKeys[3]);

		}

		if((Game.joystickX >=110)&&(Game.joystickX <= 163)&&(Game.joystickY >= 236) &&(Game.joystickY <= 296)){

			fireAction(actionKeys[5]);

		}
	}

	/**
	 * Fired in the order right, left, down, up; each fireAction releases the one before, so the
	 * last flagged direction is left held.
	 */
	private void fireHeldActions(){
		if (rightPressed) fireAction(actionKeys[1]);
		if (leftPressed) fireAction(actionKeys[7]);
		if (downPressed) fireAction(actionKeys[3]);
		if (upPressed) fireAction(actionKeys[5]);
	}

	/**
	 * Regions are tested independently. For example, (30, 330) matches both "Left" (actionKeys[7])
	 * and the menu button (actionKeys[9]), so -6 ends up as the held key.
	 */
	protected void pointerPressed(int x, int y) {

		int width = getWidth();
		int height = getHeight();
		pointerDown = true;

		//--------------------------------------------------------------------------------------------------
		//MOVIMIENTO

		//-----------------------------------------------------------------------------------------------------	
		//Right
		if ((x >=0)&&(x <= 164)&&(y >= 180) &&(y <= 235)){
			// Re-fires any directions still flagged from an earlier press before this one takes
			// over.
			fireHeldActions();
			rightPressed=true;
			Game.keyUpPressed = true;
			fireAction(actionKeys[1]);

		}

		//Left
		if ((x >=0)&&(x <= 164)&&(y >= 296) &&(y <= 350)){
			fireHeldActions();
			leftPressed=true;
			Game.keyDownPressed = true;
			fireAction(actionKeys[7]);

		}

		//Down
		if ((x >=0)&&(x <= 40)&&(y >= 236) &&(y <= 296)){
			fireHeldActions();
			downPressed=true;
			Game.keyLeftPressed = true;
			fireAction(actionKeys[3]);

		}

		//Up
		if ((x >=110)&&(x <= 163)&&(y >= 236) &&(y <= 296)){
			fireHeldActions();
			upPressed=true;
			Game.keyRightPressed = true;
			fireAction(actionKeys[5]);

		}



		//--------------------------------------------------------------------------------------------------
		//ACCIONES

		//Del
		if ((x >=172)&&(x <= 249)&&(y >= 284) &&(y <= 352)){
			Game.deleteTouched = true;
			fireAction(actionKeys[2]);

		}

		//------MENU------
		//Load
		if ((x >=0)&&(x <= 55)&&(y >= 118) &&(y <= 179)){
			Game.keySelectPressed = true;
			fireAction(actionKeys[8]);

		}
		//Save
		if ((x>=459)&&(x <= 537)&&(y >= 285) &&(y <= 351)){
			Game.saveTouched = true;
			fireAction(actionKeys[6]);

		}
		//Exit
		if ((x>=584)&&(x <= 640)&&(y >= 138) &&(y <= 189)){
			Game.exitTouched = true;
			fireAction(actionKeys[0]);

		}
		//Bag
		if ((x>=539)&&(x <= 613)&&(y >= 216) &&(y <= 292)){
			Game.keyFirePressed = true;
			fireAction(actionKeys[4]);

		}
		//Info
		if ((x>=514)&&(x <= 573)&&(y >= 188) &&(y <= 215)){
			Game.infoTouched = true;
			fireAction(actionKeys[10]);

		}
		//Option
		if ((x>=579)&&(x <= 640)&&(y >= 293) &&(y <= 321)){
			Game.optionTouched = true;
			fireAction(actionKeys[11]);

		}

		//Ingresa al menu con boton
		if ((x>0)&&(x <37)&&(y > 320) &&(y <361)){
			fireAction(actionKeys[9]);

		}

		//Usa item
		if ((x>=198)&&(x <= 424)&&(y >= 130) &&(y <= 240)){
			fireAction(actionKeys[4]);

		}

		System.out.println("Coordinates(" + x +  "," + y +")");

	}

	/**
	 * The joystick is reset to (75, 265), which lies inside the centre dead zone tested in
	 * pointerDragged.
	 */
	protected void pointerReleased(int x, int y) {

		rightPressed=false;
		leftPressed=false;
		downPressed=false;
		upPressed=false;
		pointerDown = false;
		Game.keyUpPressed = false;  
		Game.keyDownPressed = false;
		Game.keyLeftPressed = false;
		Game.keyRightPressed = false; 
		Game.joystickDragged = false;
		Game.keyFirePressed = false;
		Game.exitTouched = false;
		Game.saveTouched = false;
		Game.deleteTouched = false;
		Game.optionTouched = false;
		Game.infoTouched = false;
		Game.keySelectPressed = false;
		Game.joystickX = 75;
		Game.joystickY = 265;

		// lastPressedKey is 0 only before the first fireAction, because none of the actionKeys
		// values is 0.
		if ((lastPressedKey != 0) && keyHeld && started) {
			onActionReleased(lastPressedKey);
			keyHeld = false;
		}

	}



	/**
	 * Called for its side effect as well: it sets Game.selectedAction from the last known screen
	 * size. A 640x360 or larger screen takes largeScreenAction, while 240x320 or 320x240 and
	 * smaller take 128. Sizes in between leave it unchanged.
	 */
	public int getGameAction(int keyCode) {

		if((screenWidth >= 640)&&(screenHeight >= 360)){

			Game.selectedAction = Game.largeScreenAction;
		}

		if((screenWidth <= 240)&&(screenHeight <= 320)){

			Game.selectedAction = 128;
		}

		if((screenWidth <= 320)&&(screenHeight <= 240)){

			Game.selectedAction = 128;
		}


		return super.getGameAction(keyCode);


	} 

	/**
	 * gameAction indexes the 13-entry table directly, so values outside 0..12 throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public int getKeyCode(int gameAction) {

		return gameKeyCodes[gameAction] != 0 ? gameKeyCodes[gameAction]
				: super.getKeyCode(gameAction);

	}

	/**
	 * Keeps the dimensions that getGameAction compares against up to date.
	 */
	protected void sizeChanged(int w, int h) {
		screenWidth = w;
		screenHeight = h;
	}

	public String getKeyName(int keyCode) {

		return super.getKeyName(keyCode);

	}

}
