package ValviFen;

/**
 * A ship: the nine values of its ships.HCs record, its colour and level, the equipment slots of
 * types 0 to 3 (one flat array, type after type) and the cargo hold.
 */
public final class ItemInstance {
	/**
	 * Length of each ship type, used to stand the docked ship at the hangar wall. The meshes are
	 * placeholders, so every type has the same length.
	 */
	public static final int[] unitLengths = {
		2000, 2000, 2000, 2000, 2000, 2000, 2000, 2000, 2000, 2000,
		2000, 2000, 2000, 2000, 2000, 2000, 2000, 2000, 2000, 2000,
		2000, 2000, 2000, 2000, 2000, 2000, 2000, 2000, 2000, 2000,
		2000, 2000, 2000, 2000, 2000, 2000, 2000 };

	private int typeId;
	private int hull;
	private int capacity;
	private int price;
	private int slotCounts[];
	private int engine;
	private int level;
	private int color;
	private ItemStack equipment[];
	private ItemStack cargo[];

	/**
	 * Slot counts by type: 0 primary weapons, 1 secondary weapons, 2 turrets, 3 equipment. An item
	 * fits the slots of the type equal to its kind.
	 */
	public ItemInstance(int typeId, int hull, int capacity, int price, int slots0, int slots1, int slots2, int slots3, int engine) {
		this.typeId = typeId;
		this.hull = hull;
		this.capacity = capacity;
		this.price = price;
		slotCounts = new int[] { slots0, slots1, slots2, slots3 };
		this.engine = engine;
		equipment = new ItemStack[slots0 + slots1 + slots2 + slots3];
		cargo = null;
	}

	/**
	 * The copy has its own slot and cargo arrays; the stacks in them are shared.
	 */
	public ItemInstance copy() {
		ItemInstance n = new ItemInstance(typeId, hull, capacity, price, slotCounts[0], slotCounts[1], slotCounts[2], slotCounts[3], engine);
		n.level = level;
		n.color = color;
		System.arraycopy(equipment, 0, n.equipment, 0, equipment.length);
		n.setCargo(cargo);
		return n;
	}

	/**
	 * Empties every slot and the cargo hold.
	 */
	public void reset() {
		equipment = new ItemStack[equipment.length];
		cargo = null;
	}

	public int getTypeId() {
		return typeId;
	}

	public int getHull() {
		return hull;
	}

	public int getPrice() {
		return price;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	/**
	 * Colour codes 0, 2, 8 and any other value pick the ship's material set (AssetCatalog.typePair).
	 */
	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	// ------------------------------------------------------------------ slots

	public ItemStack[] getEquipment() {
		return equipment;
	}

	/**
	 * The array must hold the ship's slot count, laid out type after type.
	 */
	public void setEquipment(ItemStack equipment[]) {
		this.equipment = equipment;
	}

	/**
	 * Number of slot types 0 to 3 that have at least one slot.
	 */
	public int getSlotTypeCount() {
		int n = 0;
		for (int t = 0; t < slotCounts.length; t++)
			if (slotCounts[t] > 0)
				n++;

		return n;
	}

	public int getSlotCount(int type) {
		return slotCounts[type];
	}

	public int getUsedSlotCount(int type) {
		int n = 0;
		for (int i = 0; i < slotCounts[type]; i++)
			if (equipment[firstSlot(type) + i] != null)
				n++;

		return n;
	}

	/**
	 * The slots of one type, empty ones null. The stacks are the installed ones themselves.
	 */
	public ItemStack[] getSlots(int type) {
		ItemStack slots[] = new ItemStack[slotCounts[type]];
		System.arraycopy(equipment, firstSlot(type), slots, 0, slots.length);
		return slots;
	}

	/**
	 * Puts the stack into slot index of the type given by its kind.
	 */
	public void install(ItemStack stack, int index) {
		equipment[firstSlot(stack.getKind()) + index] = stack;
	}

	/**
	 * Empties the slot that holds this very stack.
	 */
	public void uninstall(ItemStack stack) {
		for (int i = 0; i < equipment.length; i++)
			if (equipment[i] == stack) {
				equipment[i] = null;
				return;
			}
	}

	/**
	 * Empties slot index of the type given by the stack's kind.
	 */
	public void clearSlot(ItemStack stack, int index) {
		equipment[firstSlot(stack.getKind()) + index] = null;
	}

	/**
	 * The first installed item with this function code, or null.
	 */
	public ItemStack findByFunction(int function) {
		for (int i = 0; i < equipment.length; i++)
			if (equipment[i] != null && equipment[i].getFunction() == function)
				return equipment[i];

		return null;
	}

	// ------------------------------------------------------------------ equipment stats

	/**
	 * Shield of the fitted shield generator (function 8), 0 without one.
	 */
	public int getEnergyCapacity() {
		return statOf(8, 16);
	}

	public int getEnergyRegen() {
		return statOf(8, 17);
	}

	/**
	 * Afterburner (function 9): ms to recover, 0 when none is fitted; speed gain in percent; ms of boost.
	 */
	public int getBoostRecoverTime() {
		return statOf(9, 18);
	}

	public int getBoostSpeedPercent() {
		return statOf(9, 19);
	}

	public int getBoostDuration() {
		return statOf(9, 20);
	}

	/**
	 * Turn factor of the hull: the record's handling, 100 = 1.0.
	 */
	public float getSteering() {
		return engine / 100.0f;
	}

	/**
	 * Percent the fitted thrusters (function 10) add to the steering.
	 */
	public int getSteeringBonus() {
		return statOf(10, 23);
	}

	public boolean hasAutoRepair() {
		return findByFunction(14) != null;
	}

	private int statOf(int function, int code) {
		ItemStack item = findByFunction(function);
		return item == null ? 0 : item.lookup(code);
	}

	private int firstSlot(int type) {
		int first = 0;
		for (int t = 0; t < type; t++)
			first += slotCounts[t];

		return first;
	}

	// ------------------------------------------------------------------ cargo

	/**
	 * The cargo stacks, or null for an empty hold.
	 */
	public ItemStack[] getCargo() {
		return cargo;
	}

	/**
	 * Keeps a copy of the array, so later changes to the caller's array do not reach the hold.
	 */
	public void setCargo(ItemStack cargo[]) {
		if (cargo == null || cargo.length == 0) {
			this.cargo = null;
			return;
		}
		this.cargo = new ItemStack[cargo.length];
		System.arraycopy(cargo, 0, this.cargo, 0, cargo.length);
	}

	/**
	 * A stack of a type already in the hold adds its quantity to it; otherwise it is appended.
	 */
	public void addCargo(ItemStack adding) {
		cargo = ItemStack.mergeInto(cargo, new ItemStack[] { adding });
	}

	/**
	 * Takes quantity units of the type out of the hold; a stack left with none is dropped.
	 */
	public void removeCargo(int typeId, int quantity) {
		if (cargo == null)
			return;
		for (int i = 0; i < cargo.length; i++)
			if (cargo[i].getTypeId() == typeId) {
				cargo[i].addQuantity(-quantity);
				break;
			}

		recalculate();
	}

	/**
	 * Drops the cargo stacks that hold no units.
	 */
	public void recalculate() {
		if (cargo == null)
			return;
		int n = 0;
		for (int i = 0; i < cargo.length; i++)
			if (cargo[i].getQuantity() > 0)
				cargo[n++] = cargo[i];

		ItemStack result[] = new ItemStack[n];
		System.arraycopy(cargo, 0, result, 0, n);
		cargo = n == 0 ? null : result;
	}

	/**
	 * Every unit in the hold weighs 1.
	 */
	public int getCargoWeight() {
		int weight = 0;
		if (cargo != null)
			for (int i = 0; i < cargo.length; i++)
				weight += cargo[i].getQuantity();

		return weight;
	}

	public int getCargoCapacity() {
		return capacity;
	}

	public boolean hasCargoSpace(int quantity) {
		return getCargoWeight() + quantity <= capacity;
	}

	/**
	 * Passengers travel in the free part of the hold.
	 */
	public int getPassengerCapacity() {
		return capacity - getCargoWeight();
	}
}
