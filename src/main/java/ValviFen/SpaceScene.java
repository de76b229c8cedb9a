/*
 * Builds and draws the star-system backdrop around the current station. The constructor seeds
 * Game.random from the station id and places the sun (body 0), one body per system member and zero
 * to seven fog billboards on fixed orbit slots, then reseeds from the clock. begin projects those
 * bodies through the camera and draws sprites for them. end repositions the scene node and sets
 * Level's background colour from how far the view faces the sun, and present draws the lens flare
 * at the sun's screen point. Every method reuses cameraPosition as scratch and reads screen x, y
 * and z from it after toWorldPoint and isOnScreen, so those calls must write into the vector they
 * are given.
 */
package ValviFen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.m3g.Transform;

public final class SpaceScene {
	/**
	 * Twenty x, y, z triples; each fog node takes an unused one.
	 */
	private final int[] fogPositions = {-4616, -10639, -13667, -2949, -17362, 7030, -398, -7882, 15401, 7177, 3255, -16472, 12676, 6461, -10634, -10046, 12526, -7558, -10697, -13537, -5158, 18625, 4517, -684, -10685, -11195, 8126, 5693, -4063, 16472, 3209, 11007, 13435, 9044, -11172, 10999, 1211, -19330, 1470, -9770, 4503, 16022, -7591, 6356, -16362, 5962, 16281, -9492, 11976, -9221, -8374, 11035, 9992, 9033, -16959, -5712, -3570, -12936, 12109, 3078};
	/**
	 * Maps a body type from GameState.getBodyTypes to one of six small planet images.
	 */
	private final int[] planetTextureIndex = {5, 1, 2, 3, 0, 2, 4, 5, 4, 4, 1, 5, 2, 3, 2, 3, 2, 2, 2, 5};
	private GameObject[] planetBodies;
	private TransformGroup sceneNode;
	private Vec3 cameraPosition;
	private LensFlare effectLayer;
	private Sprite sunSprite;
	private Sprite planetSprite;
	private Image[] smallPlanetImages;
	private SpaceObject[] ships;
	private GameObject[] fogNodes;
	private Image[] fogImages;
	private boolean[] usedFogTextures;
	private boolean[] usedFogPositions;
	/**
	 * Index in planetBodies that is drawn with planetSprite instead of a small image.
	 */
	public static int planetSpriteIndex;
	private boolean hasNoSystem;
	private Image planetImage;
	public SpaceScene() {
		Transform affineTransform = new Transform();
		Formation actionGroup = new Formation();
		Formation materialGroup = new Formation();
		this.sceneNode = new TransformGroup();
		this.hasNoSystem = GameState.getCurrentSystem() == null;
		if(!this.hasNoSystem) {
			int[]
				bodyTypes = GameState.getCurrentSystem().getMembers();
			this.planetBodies = new GameObject[bodyTypes.length + 1];
			this.ships = new SpaceObject[bodyTypes.length];
			this.planetImage = AssetLoader.resizeImage(AssetLoader.loadImage(new StringBuffer("/Resource/textures/space/planets/planet_").append(GameState.getStation().getTextureIndex()).append(".HCt").toString(), true), Game.planetSize, Game.planetSize);
			this.planetSprite = new Sprite(planetImage);
			this.planetSprite.defineReferencePixel(this.planetSprite.getWidth() / 2, this.planetSprite.getHeight() / 2);
			// Seeding by station id repeats the same layout for each station. Every random draw up
			// to the reseed below belongs to that sequence, so adding or reordering a draw changes
			// every station's layout.
			Game.random.setSeed(GameState.getStation().getId() << 12);
			// Orbit slots 0 to 23, each marked once taken.
			boolean[]
				used = new boolean[24];
			int orbit = 0;
			int homeOrbit = 0;
			for(int bodyIndex = 0; bodyIndex < this.planetBodies.length; bodyIndex = bodyIndex + 1) {
				this.planetBodies[bodyIndex] = AssetLoader.getGeometry(6781);
				this.planetBodies[bodyIndex].setKind(1);
				// Body 0 is the sun, and its orbit becomes the home orbit the others keep away
				// from. Every other body is hidden as geometry and drawn as a sprite in begin.
				if(bodyIndex == 0) {
					this.planetBodies[bodyIndex].onMessage((byte) 1);
					this.planetBodies[bodyIndex].setLocalOrigin(64, 64, 64);
					homeOrbit = orbit = Game.random.nextInt(24);
				}else if(bodyTypes[bodyIndex - 1] == GameState.getStation().getId()) {
					this.planetBodies[bodyIndex].setVisible(false);
					int tries = 0;
					int systemType;
					// Stations with texture 17 or 18 share the home orbit. Others take a free slot
					// whose MathUtil.distance from home is over three. When that distance is below
					// 12, the planet sprite is mirrored with Sprite transform 2.
					if((systemType = GameState.getStation().getTextureIndex()) != 17 && systemType != 18) {
						// pick a free orbit more than three slots away from the home orbit
						for(; tries == 0; tries = MathUtil.distance((orbit = Game.random.nextInt(24)) - homeOrbit) > 3 && !used[orbit] ? 1:0) {
						}
						if(MathUtil.distance(orbit - homeOrbit) < 12) {
							this.planetSprite.setTransform(2);
						}
					}else {
						orbit = homeOrbit;
					}
					this.planetSpriteIndex = bodyIndex;
				}else {
					// Every other member gets an Anchor, so ships holds null at the station's
					// index. These members take a free slot from 7 to 17 that lies more than two
					// from home.
					this.ships[bodyIndex - 1] = new Anchor(0, this.planetBodies[bodyIndex], 0, 0, 0);
					this.planetBodies[bodyIndex].setVisible(false);
					int tries = 0;
					for(; tries == 0; tries = MathUtil.distance((orbit = 7 + Game.random.nextInt(11)) - homeOrbit) > 2 && !used[orbit] ? 1:0) {
					}
				}
				used[orbit] = true;
				// A non-sun body on the home orbit gets yaw orbit*640+360. The sun and ordinary
				// members get a random pitch of -360 to -105 and yaw orbit*640. A station
				// elsewhere gets yaw orbit*170. Example: orbit 5 gives yaw 3200 for a member and
				// 850 for the station.
				if(orbit == homeOrbit && bodyIndex != 0) {
					this.planetBodies[bodyIndex].setRotation(0,  orbit * 640 + 360,  0);
				}else if(bodyIndex <= 0 || bodyTypes[bodyIndex - 1] != GameState.getStation().getId()) {
					this.planetBodies[bodyIndex].setRotation(-360 + Game.random.nextInt(256), orbit * 640, 0);
				}else {
					this.planetBodies[bodyIndex].setRotation(0, orbit * 170, 0);
				}
				// Each body is then pushed 20000 back along its own facing, out from the scene
				// node's centre.
				this.planetBodies[bodyIndex].moveForward(-20000);
				this.planetBodies[bodyIndex].update(true);
				this.planetBodies[bodyIndex].update(1L);
				this.sceneNode.addChild(this.planetBodies[bodyIndex]);
			}
			int moonCount;
			// Zero moons leaves fogNodes null, which begin checks for.
			if((moonCount = Game.random.nextInt(8)) > 0) {
				this.fogNodes = new GameObject[moonCount];
				this.usedFogTextures = new boolean[8];
				this.usedFogPositions = new boolean[this.fogPositions.length / 3];
				this.fogImages = new Image[this.fogNodes.length];
				for(int moonIndex = 0; moonIndex < this.fogNodes.length; moonIndex++) {
					this.fogNodes[moonIndex] = AssetLoader.getGeometry(6781);
					this.fogNodes[moonIndex].setKind(1);
					this.fogNodes[moonIndex].setVisible(false);
					int posTries = 0;
					int posIndex = 0;
					// Retries until an unused position turns up. At most seven moons share the 20
					// triples, so a free one always exists. Example: posIndex 2 uses
					// fogPositions[6] to [8].
					while(posTries == 0) {
						posIndex = Game.random.nextInt(this.fogPositions.length / 3);
						if((posTries = !this.usedFogPositions[posIndex] ? 1:0) != 0) {
							this.usedFogPositions[posIndex] = true;
						}
					}
					this.fogNodes[moonIndex].translate(this.fogPositions[posIndex * 3], this.fogPositions[posIndex * 3 + 1], this.fogPositions[posIndex * 3 + 2]);
					int texDone = 0;
					int texIndex = 0;
					// The same retry over eight textures, so no two fog nodes share an image.
					while(texDone == 0) {
						texIndex = Game.random.nextInt(8);
						if((texDone = !this.usedFogTextures[texIndex] ? 1:0) != 0) {
							this.usedFogTextures[texIndex] = true;
						}
					}
					this.fogImages[moonIndex] = AssetLoader.resizeImage(AssetLoader.loadImage(new StringBuffer("/Resource/textures/space/fogs/fog").append(texIndex).append(".HCt").toString(), true), Game.fogSize, Game.fogSize);
					this.sceneNode.addChild(this.fogNodes[moonIndex]);
				}
			}
		}
		// Later random use is no longer tied to the station.
		Game.random.setSeed(System.currentTimeMillis());
		this.cameraPosition = new Vec3();
		this.effectLayer = new LensFlare();
		Image sunImage = AssetLoader.loadImage(new StringBuffer("/Resource/textures/space/suns/sun_").append(!this.hasNoSystem ? GameState.getCurrentSystem().getTier():0).append(".HCt").toString(), true);
		this.sunSprite = new Sprite(sunImage);
		// The reference pixel is the image's bottom-right corner, the point the four sun quadrants
		// turn around.
		this.sunSprite.defineReferencePixel(this.sunSprite.getWidth(), this.sunSprite.getHeight());
		if(!this.hasNoSystem) {
			Image[] smallImages = new Image[6];
			int[] planetIndices = GameState.getBodyTypes();
			this.smallPlanetImages = new Image[planetIndices.length];
			for(int index = 0; index < planetIndices.length; index = index + 1) {
				int type = this.planetTextureIndex[planetIndices[index]];
				// Each of the six types is loaded and resized once, then shared by every body of
				// that type.
				if(smallImages[type] == null) {
					smallImages[type] = AssetLoader.resizeImage(AssetLoader.loadImage(new StringBuffer("/Resource/textures/space/planets/planet(small)_").append(type).append(".HCt").toString(), true), Game.smallPlanetSize, Game.smallPlanetSize);
				}
				this.smallPlanetImages[index] = smallImages[type];
			}
		}
	}
	public final GameObject[] getBodies() {
		return this.planetBodies;
	}
	public final SpaceObject[] getShips() {
		return this.ships;
	}
	public final void end() {
		if(this.hasNoSystem) {
			this.cameraPosition.x = 0;
			this.cameraPosition.y = 0;
			this.cameraPosition.z = -4096;
		}else {
			// The same fixed vector, turned by the sun's transform.
			this.cameraPosition.set(0, 0, -4096);
			this.cameraPosition = this.planetBodies[0].toWorldVector(this.cameraPosition);
		}
		// The vector is reversed and normalized, then brought into camera space with x mirrored.
		// It comes back out as a camera-relative world point, where the scene node is placed.
		this.cameraPosition.x = -this.cameraPosition.x;
		this.cameraPosition.y = -this.cameraPosition.y;
		this.cameraPosition.z = -this.cameraPosition.z;
		this.cameraPosition.normalize();
		this.cameraPosition = Game.scene.getCamera().getWorldTransform().toLocalNormal(this.cameraPosition);
		this.cameraPosition.x = -this.cameraPosition.x;
		this.cameraPosition = Game.scene.getCamera().toWorldPoint(this.cameraPosition);
		this.sceneNode.setPosition(this.cameraPosition);
		this.sceneNode.update(true);
		// The second pass finds the direction from the eye to the sun, or to (0, 0, 20000) when
		// there is no system.
		if(this.hasNoSystem) {
			this.cameraPosition.x = 0;
			this.cameraPosition.y = 0;
			this.cameraPosition.z = 20000;
		}else {
			this.cameraPosition.set(0, 0, 0);
			this.cameraPosition = this.planetBodies[0].toWorldPoint(this.cameraPosition);
		}
		this.cameraPosition.subtract(Game.scene.getCamera().getEyePosition());
		this.cameraPosition.normalize();
		Vec3 viewDirection;
		(viewDirection = new Vec3(Game.scene.getCamera().getViewDirection())).normalize();
		// With both vectors normalized to the same length L, their sum runs from 0 when facing
		// away from the sun to 2L when facing it. The resulting brightness scales each world
		// dimension before it is passed with Level's cell counts to MathUtil.clamp.
		this.cameraPosition.add(viewDirection);
		// light intensity grows as the view turns towards the sun
		float brightness = this.cameraPosition.length() / 8192.0F;
		Level.bgRed = 0;
		Level.bgGreen = 0;
		Level.bgBlue = 0;
		Level.bgRed = MathUtil.clamp(Level.cellsX, (int) (Level.worldWidth * brightness));
		Level.bgGreen = MathUtil.clamp(Level.cellsY, (int) (Level.worldHeight * brightness));
		Level.bgBlue = MathUtil.clamp(Level.cellsZ, (int) (Level.worldDepth * brightness));
	}
	public final void begin() {
		// The scene node sits at the camera origin while sprites are drawn, so bodies project
		// relative to the viewer.
		this.cameraPosition.set(0, 0, 0);
		this.sceneNode.setPosition(Game.scene.getCamera().toWorldPoint(this.cameraPosition));
		this.sceneNode.update(true);
		if(this.fogNodes != null) {
			for(int i = 0; i < this.fogNodes.length; i++) {
				this.cameraPosition.set(0, 0, 0);
				Game.scene.getCamera().isOnScreen(this.fogNodes[i].toWorldPoint(this.cameraPosition));
				// A point is drawn only when its projected z is negative.
				if(this.cameraPosition.z < 0) {
					Game.graphics.drawImage(this.fogImages[i], this.cameraPosition.x, this.cameraPosition.y, Graphics.HCENTER|Graphics.VCENTER);
				}
			}
		}
		// Without a system, a single pass draws the sun at the origin.
		for(int i = 0; i < (this.hasNoSystem ? 1:this.planetBodies.length); i++) {
			if(this.hasNoSystem) {
				this.cameraPosition.x = 0;
				this.cameraPosition.y = 0;
				this.cameraPosition.z = 0;
				Game.scene.getCamera().isOnScreen(this.cameraPosition);
			}else {
				this.cameraPosition.set(0, 0, 0);
				Game.scene.getCamera().isOnScreen(this.planetBodies[i].toWorldPoint(this.cameraPosition));
			}
			if(this.cameraPosition.z < 0) {
				if(i == 0) {
					// the sun is drawn as four rotated quadrants around its reference pixel
					this.sunSprite.setTransform(0);
					this.sunSprite.setRefPixelPosition(this.cameraPosition.x, this.cameraPosition.y);
					this.sunSprite.paint(Game.graphics);
					this.sunSprite.setTransform(5);
					this.sunSprite.setRefPixelPosition(this.cameraPosition.x - 1, this.cameraPosition.y);
					this.sunSprite.paint(Game.graphics);
					this.sunSprite.setTransform(3);
					this.sunSprite.setRefPixelPosition(this.cameraPosition.x - 1, this.cameraPosition.y - 1);
					this.sunSprite.paint(Game.graphics);
					this.sunSprite.setTransform(6);
					this.sunSprite.setRefPixelPosition(this.cameraPosition.x, this.cameraPosition.y - 1);
					this.sunSprite.paint(Game.graphics);
				}else if(i == SpaceScene.planetSpriteIndex) {
					this.planetSprite.setRefPixelPosition(this.cameraPosition.x, this.cameraPosition.y);
					this.planetSprite.paint(Game.graphics);
				}else {
					// Body i uses small image i - 1, following the order of
					// GameState.getBodyTypes.
					Game.graphics.drawImage(this.smallPlanetImages[i - 1], this.cameraPosition.x, this.cameraPosition.y, Graphics.HCENTER|Graphics.VCENTER);
				}
			}
		}
	}
	public final void present() {
		// Without a system the sun is drawn here as well. With one, only the sun's screen position
		// is found, for the flare.
		if(this.hasNoSystem) {
			this.cameraPosition.x = 0;
			this.cameraPosition.y = 0;
			this.cameraPosition.z = 0;
			Game.scene.getCamera().isOnScreen(this.cameraPosition);
			this.sunSprite.setTransform(0);
			this.sunSprite.setRefPixelPosition(this.cameraPosition.x, this.cameraPosition.y);
			this.sunSprite.paint(Game.graphics);
			this.sunSprite.setTransform(5);
			this.sunSprite.setRefPixelPosition(this.cameraPosition.x - 1, this.cameraPosition.y);
			this.sunSprite.paint(Game.graphics);
			this.sunSprite.setTransform(3);
			this.sunSprite.setRefPixelPosition(this.cameraPosition.x - 1, this.cameraPosition.y - 1);
			this.sunSprite.paint(Game.graphics);
			this.sunSprite.setTransform(6);
			this.sunSprite.setRefPixelPosition(this.cameraPosition.x, this.cameraPosition.y - 1);
			this.sunSprite.paint(Game.graphics);
		}else {
			this.cameraPosition.set(0, 0, 0);
			Game.scene.getCamera().isOnScreen(this.planetBodies[0].toWorldPoint(this.cameraPosition));
		}
		this.effectLayer.draw(this.cameraPosition);
	}
}
