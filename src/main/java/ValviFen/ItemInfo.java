/*
 * Stores one catalogue entry's attributes together with a list of member ids and an optional list
 * of alternate ids. The query methods check whether an id is among the members, whether it equals
 * the entry's own id or an alternate, and whether MapUtils has marked every member as visited.
 */
package ValviFen;

public final class ItemInfo {
	private String name;
	private int id;
	private int category;
	private int cost;
	private int level;
	private int icon;
	private int price;
	private int kind;
	private int tier;
	private int members[];
	private int alternates[];
	private boolean flagged;
	public int offsetX;
	public int offsetY;
	public int offsetZ;

	/**
	 * Only the first three palette values are read, into the public offsets; a shorter array
	 * throws.
	 */
	public ItemInfo(int id, String name, int category, boolean flagged, int cost, int level, int icon, int price, int kind, int tier, int palette[], int members[], int alternates[]) {
		this.id = id;
		this.name = name;
		this.category = category;
		this.flagged = flagged;
		this.cost = cost;
		this.level = level;
		this.icon = icon;
		this.price = price;
		this.kind = kind;
		this.tier = tier;
		offsetX = palette[0];
		offsetY = palette[1];
		offsetZ = palette[2];
		this.members = members;
		this.alternates = alternates;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getCategory() {
		return category;
	}

	public int getCost() {
		return cost;
	}

	public int getLevel() {
		return level;
	}

	public int getIcon() {
		return icon;
	}

	public int getPrice() {
		return price;
	}

	public int getTier() {
		return tier;
	}

	public int getKind() {
		return kind;
	}

	public int getKindIndex() {
		return indexOf(kind);
	}

	/**
	 * Linear search for the first position of the value in members, or -1; getKindIndex passes
	 * this entry's own kind. A null members array throws here, in hasMember and in allUnlocked.
	 */
	public int indexOf(int kind) {
		for (int i = 0; i < members.length; i++)
			if (members[i] == kind)
				return i;

		return -1;
	}

	public boolean isCurrentKind() {
		return kind == GameState.getStation().getId();
	}

	public boolean hasMember(int assemblyId) {
		for (int i = 0; i < members.length; i++)
			if (members[i] == assemblyId)
				return true;

		return false;
	}

	/**
	 * True when every member is marked visited; an empty member list gives true.
	 */
	public boolean allUnlocked() {
		for (int i = 0; i < members.length; i++)
			if (!MapUtils.getVisited()[members[i]])
				return false;

		return true;
	}

	public int[] getMembers() {
		return members;
	}

	public int[] getAlternates() {
		return alternates;
	}

	/**
	 * Checks the entry's own id first, then each alternate; a null alternates array counts as
	 * none.
	 */
	public boolean matchesId(int assemblyId) {
		if (assemblyId == id)
			return true;
		if (alternates != null) {
			for (int i = 0; i < alternates.length; i++)
				if (alternates[i] == assemblyId)
					return true;

		}
		return false;
	}

	public boolean isFlagged() {
		return flagged;
	}
}
