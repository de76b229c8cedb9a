package ValviFen;

/**
 * A weapon and its pool of shots. A dead shot sits at x = z = 50000. Shots fly along offsets at
 * speed units per ms for maxLifetime ms and hit the ships handed over by setShips. Kinds 6 (emp)
 * and 7 (nuke) burst instead, over every ship in getRange.
 */
public final class Emitter {
	public Vec3[] positions;
	/** Flight direction of each shot; only its direction is used. */
	public Vec3[] offsets;
	public int[] lifetimes;
	public int maxLifetime, speed;
	public boolean alive, active, restart;
	/** The style: 4/5 tracking, 6 emp, 7 nuke. */
	public int kind;
	/** Shots left; -1 is unlimited. */
	public int ammo;
	/** Ship indices in burst range of a flying emp/nuke, ended by -1. */
	public int[] targets = { -1 };
	public int ticks, reloadTicks;
	/** The weapon's item type id, which the HUD wheel selects. */
	public int weaponId;

	private int damage, bonus, hitTime;
	private boolean passive, spread;
	private Vec3 offset, tmp = new Vec3();
	private Ship[] ships;
	private WaterPlane overlay;

	/** group is the loadout index of the weapon (NPC guns: 0 or 18); nothing reads it, so it is not kept. */
	public Emitter(int group, int damage, int count, int ammo, int lifetime, int reload, int speed, Vec3 offset) {
		this.damage = damage;
		this.ammo = ammo;
		this.maxLifetime = lifetime;
		this.reloadTicks = reload;
		this.speed = speed;
		this.offset = offset != null ? offset : new Vec3();
		positions = new Vec3[count];
		offsets = new Vec3[count];
		lifetimes = new int[count];
		for (int i = 0; i < count; i++) {
			positions[i] = new Vec3(50000, 0, 50000);
			offsets[i] = new Vec3(0, 0, 4096);
		}
	}

	/** Nothing of the level is needed yet, so nothing is kept. */
	public void attach(Level level) {
	}

	public void setOverlay(WaterPlane overlay) {
		this.overlay = overlay;
	}

	/** Hits by this emitter count as automatic (not the player's), as for NPC guns. */
	public void setPassive() {
		passive = true;
	}

	/** Shots leave with a random scatter. */
	public void setSpread() {
		spread = true;
	}

	/** A weapon level above 0 adds to the damage of each hit. */
	public void setLevel(int level) {
		if (level > 0)
			bonus = level;
	}

	/** Guns of one group sit side by side, 400 apart, centred on the ship. */
	public void setSlot(int index, int size) {
		offset.x += (2 * index - size + 1) * 200;
	}

	public void setShips(Ship[] ships) {
		this.ships = ships;
		targets = new int[ships != null ? ships.length + 1 : 1];
		targets[0] = -1;
	}

	public Ship[] findTargets() {
		return ships;
	}

	/** The distance a shot covers in its lifetime. */
	public int getRange() {
		return speed * maxLifetime;
	}

	/**
	 * Launches one free shot from the ship's transform. False when no shot is free or the ammo is
	 * spent.
	 */
	public boolean fire(Formation tracker, long millis) {
		if (ammo == 0)
			return false;
		for (int i = 0; i < positions.length; i++) {
			if (positions[i].x == 50000 || positions[i].z == 50000) {
				positions[i].set(offset);
				tracker.transformPoint(positions[i]);
				if (spread)
					offsets[i].set(Game.random.nextInt(512) - 256, Game.random.nextInt(512) - 256, 4096);
				else
					offsets[i].set(0, 0, 4096);
				tracker.transformVector(offsets[i]);
				lifetimes[i] = maxLifetime;
				alive = true;
				active = true;
				restart = true;
				if (ammo > 0) {
					ammo--;
					// The secondary's item stack is the ammunition shown on the HUD.
					ItemStack[] items = GameState.getShip().getSlots(1);
					for (int k = 0; items != null && k < items.length; k++)
						if (items[k] != null && items[k].getTypeId() == weaponId) {
							items[k].addQuantity(-1);
							break;
						}
				}
				return true;
			}
		}
		return false;
	}

	/** Moves the shots by delta ms, ages them and applies hits. */
	public void advance(long delta) {
		ticks += (int) delta;
		if (hitTime > 0) {
			hitTime -= (int) delta;
			overlay.update(delta);
		}
		boolean flying = false;
		for (int i = 0; i < positions.length; i++) {
			if (positions[i].x == 50000 || positions[i].z == 50000)
				continue;
			if ((lifetimes[i] -= (int) delta) <= 0) {
				if (kind == 6 || kind == 7)
					updateTargets();
				kill(i);
				continue;
			}
			tmp.set(offsets[i]);
			tmp.setLength(speed * (int) delta);
			positions[i].add(tmp);
			flying = true;
			for (int k = 0; ships != null && k < ships.length; k++) {
				if (hits(ships[k], positions[i])) {
					if (kind == 6 || kind == 7) {
						updateTargets();
					} else {
						ships[k].damageHull(damage + bonus, passive);
						puff(positions[i]);
					}
					kill(i);
					break;
				}
			}
		}
		active = flying;
		if (flying && (kind == 6 || kind == 7))
			refreshTargets();
	}

	/** Lists the live ships within getRange of the flying emp or nuke. */
	private void refreshTargets() {
		int n = 0;
		for (int k = 0; ships != null && k < ships.length; k++)
			if (ships[k] != null && ships[k].isActive() && ships[k].getHull() > 0
					&& distance(ships[k], positions[0]) < getRange())
				targets[n++] = k;
		targets[n] = -1;
	}

	/**
	 * Bursts the flying emp or nuke: the emp drains the charge of every ship in range, the nuke
	 * damages the hull and throws the ship back.
	 */
	public void updateTargets() {
		refreshTargets();
		for (int n = 0; targets[n] >= 0; n++) {
			Ship ship = ships[targets[n]];
			if (kind == 6) {
				ship.damageCharge(damage + bonus, passive);
			} else {
				ship.damageHull(damage + bonus, passive);
				tmp.set(ship.tracker.getX(), ship.tracker.getY(), ship.tracker.getZ());
				tmp.subtract(positions[0]);
				tmp.normalize();
				ship.setKnockbackDirection(tmp.x, tmp.y, tmp.z);
				ship.setKnockback(0.7F);
			}
		}
		targets[0] = -1;
		puff(positions[0]);
		kill(0);
		active = false;
	}

	/** Draws the impact puff. */
	public void step() {
		if (hitTime > 0)
			overlay.update();
	}

	public void release() {
		for (int i = 0; i < positions.length; i++)
			kill(i);
		ships = null;
		overlay = null;
		hitTime = 0;
	}

	private void kill(int i) {
		positions[i].set(50000, 0, 50000);
	}

	private void puff(Vec3 at) {
		if (overlay != null) {
			overlay.placeAt(at);
			hitTime = 700;
		}
	}

	private int distance(Ship ship, Vec3 p) {
		tmp.set(ship.tracker.getX() - p.x, ship.tracker.getY() - p.y, ship.tracker.getZ() - p.z);
		return tmp.length();
	}

	/** A live ship is hit inside its radius, or inside its object's own hit volume. */
	private static boolean hits(Ship ship, Vec3 p) {
		if (ship == null || !ship.isActive() || ship.getHull() <= 0)
			return false;
		int r = (int) ship.radius;
		int dx = p.x - ship.tracker.getX(), dy = p.y - ship.tracker.getY(), dz = p.z - ship.tracker.getZ();
		return dx < r && dx > -r && dy < r && dy > -r && dz < r && dz > -r
				|| ship.getEntity() != null && ship.getEntity().collidesAt(p.x, p.y, p.z);
	}
}
