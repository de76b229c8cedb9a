/*
 * Tracks one combatant's defences and weapons. Shield, armor and hull absorb damage in that order,
 * a separate charge pool empties under damageCharge and refills over time in update, and the
 * percentage of each pool is recomputed after every change. Weapon emitters sit in up to three
 * slot groups: updateSlotWith fires every ready emitter in a group, while fireAtTarget fires at
 * most one. The neighbors array is handed to every emitter as its list of ships, and damage to a
 * ship with an entity can be reported to that entity's inventory and move the game's joystick.
 */
package ValviFen;

public final class Ship {
	public Emitter[][] slots;
	private Ship[] neighbors;

	/**
	 * The Percent fields are caches refreshed by updatePercents; hullDamage and shieldDamage total
	 * the damage counted for reports, and duration and elapsed drive the charge refill.
	 */
	private int charge, chargeMax, hull, hullMax, armor, armorMax, hullPercent, shieldPercent, armorPercent, chargePercent, timer,
			hullDamage, shieldDamage, duration, elapsed;

	private float shield;
	private boolean active, enabled, running, noTarget, locked, boosted, changed;

	float radius;
	private float knockback, stunTime;
	private int shieldMax;
	private Vec3 knockbackDirection = new Vec3();
	public Formation tracker;

	/**
	 * Without an entity, damage neither reports nor moves the joystick.
	 */
	private SpaceObject entity;
	public boolean docked,destroyed, retreating, collidable, dead;
	public int frame, animFrames, animSpeed;
	/** The object's position, kept by TargetTracker. */
	public int x, y, z;
	/** The model shown for the ship (an asteroid's glow once it breaks). */
	public GameObject displayNode;

	public Ship(float scale, int hull, int slots0Count, int slots1Count, int slots2Count) {
		this.radius = scale;
		this.hull = hull;
		this.hullMax = hull;

		// The shield, armor and charge maxima are still 0 here; 0 / 0f is NaN and casts to 0, so
		// their percentages read 0 instead of throwing.
		updatePercents();
		// Groups given a count of 0 stay null, which hasSlot and the slot loops check for.
		this.slots = new Emitter[3][];
		if (slots0Count > 0)
			this.slots[0] = new Emitter[slots0Count];
		if (slots1Count > 0)
			this.slots[1] = new Emitter[slots1Count];
		if (slots2Count > 0)
			this.slots[2] = new Emitter[slots2Count];

		tracker = new Formation();
		active = true;
		enabled = true;
		entity   = null;
		boosted = false;
		dead = false;
		collidable = false;
	}

	public final boolean isDocked() {
		if(this.entity!=null)
			return this.entity.isDisabled;
		return false;
	}

	public final void setAlerted(boolean docked) {
		// Once set, noTarget turns off the hit and defeat reports; nothing in this class clears
		// it.
		noTarget = true;
		this.docked = docked;
		destroyed = false;
		changed = docked;
		return;
	}

	public final void setAlly(boolean ally) {
		this.locked = ally;
		this.docked = false;
		this.destroyed = true;
		this.changed = false;
		return;
	}

	public final boolean isLocked() {
		return this.locked;
	}

	/**
	 * Sets the current charge, raising chargeMax only when the new charge exceeds it, and stores
	 * chargeTime as the refill duration.
	 */
	public final void setChargeMax(int charge, int chargeTime) {
		this.charge = charge;
		if (this.charge > this.chargeMax)
			this.chargeMax = this.charge;
		this.updatePercents();
		this.duration = chargeTime;
		return;
	}

	public final void enableBoost() {
		this.boosted = true;
	}

	public final void setEntity(SpaceObject obj) {
		this.entity = obj;
	}

	public final SpaceObject getEntity() {
		return this.entity;
	}

	/**
	 * Refills hull and shield only; armor, charge and any refill in progress are left as they are.
	 */
	public final void reset() {
		hull = hullMax;
		shield = shieldMax;
		this.updatePercents();
		active = true;
		enabled = true;
		tracker.reset();
		dead = false;
		changed = false;
		hullDamage = 0;
		shieldDamage = 0;
		retreating = false;
	}

	public final void setNeighbors(Ship[] ships) {
		neighbors = ships;
		if (slots!=null)
			for (int i = 0; i < slots.length; i++)
				if (slots[i]!=null)
					for (int j = 0; j < slots[i].length; j++)
						if (slots[i][j]!=null)
							slots[i][j].setShips(neighbors);		
	}

	/**
	 * Old neighbors come first: 2 existing and 3 added give a new 5-entry array, which is passed
	 * to every emitter.
	 */
	public final void addNeighbors(Ship[] ships) {
		if (neighbors==null) {
			this.setNeighbors(ships);
			return;
		}
		Ship[] result = new Ship[neighbors.length + ships.length];
		
		for (int i = 0; i < neighbors.length; i++) {
			result[i] = neighbors[i];
		}
		for (int i = 0; i < ships.length; i++) {
			result[neighbors.length + i] = ships[i];
		}
		this.setNeighbors(result);
	}

	public final Ship[] getEnemies() {
		return neighbors;
	}

	public final Ship getNeighbor(int index) {
		// No bounds or null check; neighbors must be set and index must lie within it.
		return neighbors[index];
	}

	/**
	 * Unlike setShield and setArmor, which clamp to their maximum, a larger hull raises hullMax.
	 */
	public final void setHealth(int hp) {
		this.hull = hp;
		if (this.hull > this.hullMax)
			this.hullMax = this.hull;
		this.updatePercents();
	}

	public final void setShield(int shield) {
		this.shield = shield;
		if (this.shield > this.shieldMax)
			this.shield = this.shieldMax;
		this.updatePercents();
	}

	public final void setArmor(int armor) {
		this.armor = armor;
		if (this.armor > this.armorMax)
			this.armor = this.armorMax;
		this.updatePercents();
	}

	public final void setHullMax(int hull) {
		this.hullMax = hull;
		this.hull = this.hullMax;
		this.updatePercents();
	}

	public final void setShieldMax(int shield) {
		this.shieldMax = shield;
		this.shield = this.shieldMax;
		this.updatePercents();
	}

	public final void setArmorMax(int armor) {
		this.armorMax = armor;
		this.armor = this.armorMax;
		this.updatePercents();
	}

	public final int getShield() {
		return (int)this.shield;
	}

	public final int getTotalHealth() {
		return (int)this.shield + this.armor + this.hull;
	}

	public final int getArmor() {
		return armor;
	}

	public final int getArmorMax() {
		return armorMax;
	}

	/**
	 * Clamped to shieldMax; shield is a float, so fractional gains accumulate.
	 */
	public final void addShield(float shield) {
		if (this.shield + shield < shieldMax)
			this.shield += shield;
		else
			this.shield = shieldMax;
		this.updatePercents();
	}

	public final void incrementArmor() {
		if (this.armor + 1 < this.armorMax)
			this.armor++;
		else
			this.armor = this.armorMax;
		this.updatePercents();
	}

	public final void incrementHull() {
		if (hull + 1 < hullMax)
			hull++;
		else
			hull = hullMax;
		this.updatePercents();
	}

	public final int getHull() {
		return hull;
	}

	public final int getHullMax() {
		return hullMax;
	}

	private void updatePercents() {
		hullPercent = (int) (((float) hull / (float) hullMax) * 100);
		shieldPercent = (int) ((shield / (float) shieldMax) * 100);
		armorPercent = (int) ((armor / (float) armorMax) * 100);
		chargePercent = (int) (((float) charge / (float) chargeMax) * 100);

	}

	public final int getHullPercent() {
		return hullPercent;
	}

	public final int getChargePercent() {
		return chargePercent;
	}

	public final int getShieldPercent() {
		return shieldPercent;
	}

	public final int getArmorPercent() {
		return armorPercent;
	}

	public final void setEnabled(boolean flag) {
		this.enabled = flag;
	}

	public final void setKnockbackDirection(int x, int y, int z) {
		knockbackDirection.x = x;
		knockbackDirection.y = y;
		knockbackDirection.z = z;
	}

	public final void setKnockback(float value) {
		this.knockback = value;
	}

	public final void setStunTime(float value) {
		this.stunTime = value;
	}

	public final float getKnockback() {
		return this.knockback;
	}

	public final float getStunTime() {
		return this.stunTime;
	}

	public final Vec3 getKnockbackDirection() {
		return knockbackDirection;
	}

	public final void damageCharge(int damage, boolean auto) {
		// Nothing happens once charge or hull is gone, or while the ship is disabled or inactive.
		// Reports need a non-auto hit, an entity not of kind 9, and an entity kind equal to the
		// current message's data offset.
		if (enabled && active && charge > 0 && hull > 0) {
			if (!auto && entity!=null && !noTarget && entity.kindId != 9) {
				if (GameState.getCurrentMessage()!=null && entity.kindId == GameState.getCurrentMessage().getDataOffset()) {
					shieldDamage += damage;
					// With chargeMax 90, a hit is reported once shieldDamage passes 30, and again
					// on every later hit.
					if (shieldDamage > chargeMax / 3) {
						changed = true;
						entity.inventory.reportHit(entity.kindId);
					}
				}
			}

			charge -= damage;
			// Depleting the charge starts the refill that tick runs. stunTime receives the refill
			// duration.
			if (charge <= 0) {
				if (entity!=null && !auto) {

					if (!noTarget && entity.kindId != 9) {
						if (GameState.getCurrentMessage()!=null && entity.kindId == GameState.getCurrentMessage().getDataOffset())
							entity.inventory.reportDefeat(entity.kindId, false);
					}

					if (!entity.isDisabled && !entity.isDestroyed)
						GameState.getJoystick().nudge(Joystick.opposite(entity.kindId));
				}
				stunTime = duration;
				running = true;
				charge = 0;
				elapsed = 0;
			}
			this.updatePercents();
		}
	}

	public final void damageHull(int damage, boolean auto) {
		if (enabled && active && hull > 0) {

			if (!auto && entity!=null) {
				if (!noTarget && entity.kindId != 9) {
					if (GameState.getCurrentMessage()!=null && entity.kindId == GameState.getCurrentMessage().getDataOffset()) {
						hullDamage += damage;
						// hullDamage counts the full damage, including what shield and armor
						// absorb; with hullMax 90, a hit is reported past 30 and a defeat past 60.
						if (hullDamage > hullMax / 3) {
							changed = true;
							entity.inventory.reportHit(entity.kindId);
						}

						if (entity!=null && hullDamage > this.hullMax - this.hullMax / 3)
							entity.inventory.reportDefeat(entity.kindId, true);
					}
				}
			}
			// damage spills over from the shield into the armor, then into the hull
			int remaining;
			// Shield is truncated to int first. With shield 10, armor 5, hull 20 and damage 18,
			// remaining is -8 and armor becomes 5 - 8 = -3, so shield and armor drop to 0 and hull
			// to 17.
			if ((remaining = (int) shield - damage) < 0) {
				shield = 0;
				int tempDamage;
				if ((tempDamage = armor - -remaining) < 0) {
					armor = 0;
					hull -= -tempDamage;
				} else
					armor = tempDamage;
			} else
				shield = remaining;
			// Auto damage marks the ship dead; other damage tilts the joystick unless the entity
			// is already disabled or destroyed.
			if (hull <= 0) {
				hull = 0;
				if (auto)
					dead = true;
				else if (entity!=null && !entity.isDisabled && !entity.isDestroyed)
					GameState.getJoystick().tiltByKey(Joystick.opposite(entity.kindId));
			}
			this.updatePercents();
		}
	}

	public final boolean isChanged() {
		return this.changed;
	}

	public final void markChanged() {
		this.changed = true;
	}

	public final boolean hasSlot(int slot) {
		if (slot < 3 && slot >= 0) {
			if (slots[slot] != null)
				return true;
			return false;
		}
		return false;
	}

	public final Vec3 applyEffect(Vec3 vec) {
		return tracker.getPosition(vec);
	}

	public final void setActive(boolean value) {
		this.active = value;
	}

	public final boolean isActive() {
		return active;
	}

	public final boolean isDead() {
		if (hull <= 0)
			return true;
		else
			return false;
	}


	/**
	 * Resets group 0 only; empty entries are skipped.
	 */
	public final void resetCharges() {
			if (slots == null || 0 >= slots.length || slots[0] == null)
				return;
			for (int i = 0; i < slots[0].length; i++)
				if (slots[0][i] != null)
				slots[0][i].ticks = 0;
	}

	public final void updateSlotWith(int slot, long millis, boolean boosted, Formation tracker) {
		if (slots == null || slot >= slots.length || slot < 0 || slots[slot] == null)
			return;
		for (int i = 0; i < slots[slot].length; i++) {
			if (slots[slot][i] == null)
				continue;
			// Ready means ticks strictly above reloadTicks, and every ready emitter in the group
			// fires in one call. Once enableBoost has been called, a firing plays sound 8 for kind
			// 4, 9 for kind 5 and 10 for kinds 6 and 7.
			if (slots[slot][i].ticks > slots[slot][i].reloadTicks) {
				if (slots[slot][i].fire(tracker, millis)) {
					slots[slot][i].ticks = 0;
					if (this.boosted) {
						switch (slots[slot][i].kind) {
						case 4:
							Game.sound.playSfxDefault(8);
							break;
						case 5:
							Game.sound.playSfxDefault(9);
							break;
						case 6:
						case 7:
							Game.sound.playSfxDefault(10);
							break;
						}
					}
				}
			}
		}

	}

	public final void updateSlot(int slot, long millis) {
		updateSlotWith(slot, millis, false, tracker);
	}
	
	/**
	 * Fires at most one ready emitter whose weaponId equals mask, then returns true. Kinds 6 and 7
	 * with a target set are not fired here; their targets are refreshed instead. Returns false
	 * only if a matching ready emitter failed to fire with no ammo left.
	 */
	public final boolean fireAtTarget(int slot, int mask, long millis) {
		Formation tracker= this.tracker;
		boolean full=true;
		if (slots == null || slot >= slots.length || slot < 0 || slots[slot] == null) 
			return full;
		for (int i = 0; i < slots[slot].length; i++) {
			Emitter e;
			if (slots[slot][i] == null)
				continue;
			// Precedence groups the test as (not 6 and not 7) or targets[0] < 0.
			if ((e=slots[slot][i]).kind != 7 && e.kind != 6 || e.targets[0] < 0) {
				if (e.weaponId == mask && e.ticks > e.reloadTicks) {
					if (e.fire(tracker, millis)) {
						if (this.boosted) {
							switch (slots[slot][i].kind) {
							case 4:
								Game.sound.playSfxDefault(8);
								break;
							case 5:
								Game.sound.playSfxDefault(9);
								break;
							case 6:
							case 7:
								Game.sound.playSfxDefault(10);
								break;
							}
						}
						e.ticks = 0;
						return full;
					}
					
					// A failed emitter with no ammo clears full, but the loop goes on, and a later
					// emitter that fires still returns true.
					if (e.ammo <=0)
						full = false;
				}
			} else
				e.updateTargets();
		}
		return full;
	}
	
	public final void update(long millis) {
		timer += (int) millis;
		// timer wraps to 0 once it passes 3000 ms.
		if(timer > 3000)
			timer = 0;
		if (running) {
			elapsed += (int) millis;
			// The refill is linear: duration 2000, chargeMax 90 and elapsed 500 give 22. It ends
			// only when the result exceeds chargeMax, here from elapsed 2023. A duration of 0 with
			// a positive tick yields Infinity, which casts above chargeMax and ends the refill at
			// once.
			charge = (int) ((float) elapsed / duration * chargeMax);

			if (charge > chargeMax) {
				charge = chargeMax;
				running = false;
				elapsed = 0;
			}
			this.updatePercents();
		}
	}
}
