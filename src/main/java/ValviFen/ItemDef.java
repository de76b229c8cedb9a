/*
 * Holds one station's name, id, level, slot index and quality, plus three lists that start null:
 * cargo stacks, item instances and missions. Unlock state is kept in MapUtils' visited array
 * indexed by id, and GameState is told of the first unlock. refresh fills only the lists that are
 * still null. addComponent merges stacks of the same type, so the cargo list holds at most one
 * stack per type added through it.
 */
package ValviFen;

import java.util.Random;

public final class ItemDef {
	private String name;
	private int id;
	private int level;
	private int slot;
	private int rank;
	private ItemStack components[];
	private ItemInstance targets[];
	private Mission effects[];

	public ItemDef(String name, int id, int revealLevel, int quality, int slot) {
		this.name = name;
		this.id = id;
		level = revealLevel;
		rank = quality;
		this.slot = slot;
		components = null;
		targets = null;
		effects = null;
	}

	public ItemDef() {
		this("", -1, -1, 0, 0);
	}

	public int getLevel() {
		return level;
	}

	public String getName() {
		return name;
	}

	public int getId() {
		return id;
	}

	public boolean isCurrent() {
		return id == GameState.getStation().getId();
	}

	public int getTextureIndex() {
		return slot;
	}

	/**
	 * Reads MapUtils' visited array at id, so an id outside its bounds, such as the default -1,
	 * throws.
	 */
	public boolean isUnlocked() {
		return MapUtils.getVisited()[id];
	}

	/**
	 * GameState.onUnlock runs only on the first unlock, before the visited flag is set.
	 */
	public void unlock() {
		if (!isUnlocked()) {
			GameState.onUnlock();
			MapUtils.markVisited(id);
		}
	}

	public int getRank() {
		return rank;
	}

	public ItemInstance[] getTargets() {
		return targets;
	}

	public ItemStack[] getComponents() {
		return components;
	}

	public void setComponents(ItemStack components[]) {
		this.components = components;
	}

	public void setTargets(ItemInstance targets[]) {
		this.targets = targets;
	}

	public void setEffects(Mission effects[]) {
		this.effects = effects;
	}

	/**
	 * A stack of a type already present adds its quantity to that stack in place. Otherwise the
	 * array is copied into one a slot longer with the new stack last; e.g. three stacks with no
	 * match become four.
	 */
	public void addComponent(ItemStack adding) {
		if (components == null) {
			components = new ItemStack[] { adding };
			return;
		}
		for (int i = 0; i < components.length; i++)
			if (components[i].sameType(adding)) {
				components[i].addQuantity(adding.getQuantity());
				return;
			}

		ItemStack result[] = new ItemStack[components.length + 1];
		System.arraycopy(components, 0, result, 0, components.length);
		result[result.length - 1] = adding;
		components = result;
	}

	public Mission[] getEffects() {
		return effects;
	}

	/**
	 * Stocks the station when the hub opens: the ships and agents LootGenerator rolls for it, and
	 * goods drawn from the item table by the station id (the same on each visit), with the star
	 * charts of the systems its system links to.
	 */
	public void refresh() {
		if (targets == null)
			targets = LootGenerator.rollItems(this);
		if (effects == null)
			effects = new LootGenerator().generateQuests(this);
		// Stock that is already set is kept, so goods are drawn at most once per instance.
		if (components != null)
			return;
		ItemStack table[] = AssetCatalog.getItemTable();
		// Makes 16 to 23 draws from the first 132 table entries. Filtered draws add nothing and
		// repeated types merge, so fewer stacks may result; kind 4 entries get a quantity of 5 to
		// 24.
		Random random = new Random(id);
		for (int n = 16 + random.nextInt(8); n > 0; n--) {
			ItemStack item = table[random.nextInt(132)];
			if (item.getDataA() == null && item.getTypeId() != 116 && item.getTypeId() != 117 && item.getTypeId() != 131)
				addComponent(item.copyWithQuantity(item.getKind() == 4 ? 5 + random.nextInt(20) : 1));
		}
		// Adds one of the table entry at 132 plus each alternate id of the tile at this level.
		int links[] = MapUtils.getTile(level).getAlternates();
		for (int i = 0; links != null && i < links.length; i++)
			addComponent(table[132 + links[i]].copyOne());
	}

	public String toString() {
		return name;
	}

	/**
	 * Compares names only, so definitions with different ids but equal names match.
	 */
	public boolean isSameAs(ItemDef blueprint) {
		return name.equals(blueprint.name);
	}
}
