package ValviFen;

/**
 * A station agent and the offer it makes. The type picks the offer: 0 sortie, 1 rumour, 2 cargo,
 * 3 blueprint, 4 system map, 5 delivery, 6 guests, 7 upgrade.
 */
public final class Mission {
	public String name;
	public String name2;
	public String name3;
	/** Number of extra names (name2, name3) in use. */
	public int extraCount;
	public boolean ratingChecked;
	public boolean locationChecked;

	private int type;
	private int stationId;
	private int systemIndex;
	private int subtype;
	private boolean permanent;
	private int titleIndex;
	private int cost;
	private int price;
	private int cargoIndex = -1;
	private int quantity;
	private int status;
	private int cooldown = 1;
	private int sectorId = -1;
	private boolean active = true;
	private boolean completed;
	private String title = "";
	private String text;
	private byte portrait[];
	private GameMessage sortie;

	/**
	 * subtype is the agent's race (0-8), which also picks its names, face and figure; for an
	 * upgrade offer it is the upgrade kind. permanent agents stay active when their sortie is
	 * dropped, and a terran agent that is not permanent is a woman.
	 */
	public Mission(int type, String name, int stationId, int systemIndex, int subtype, boolean permanent, int titleIndex, int cost, int price) {
		this.type = type;
		this.name = name;
		this.stationId = stationId;
		this.systemIndex = systemIndex;
		this.subtype = subtype;
		this.permanent = permanent;
		this.titleIndex = titleIndex;
		this.cost = cost;
		this.price = price;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getSubtype() {
		return subtype;
	}

	/**
	 * The station that offers this mission.
	 */
	public int getTargetId() {
		return stationId;
	}

	public void setStationId(int stationId) {
		this.stationId = stationId;
	}

	public int getSystemIndex() {
		return systemIndex;
	}

	public int getSectorId() {
		return sectorId;
	}

	public void setSectorId(int sectorId) {
		this.sectorId = sectorId;
	}

	/**
	 * The player's standing with the agent's faction (subtype 0-3 are the Joystick directions): 1
	 * friendly, -1 hostile, 0 neutral.
	 */
	public int getStanding() {
		Joystick standings = GameState.getJoystick();
		return standings.isTiltedToward(subtype) ? 1 : (standings.isTiltedAway(subtype) ? -1 : 0);
	}

	public boolean isPermanent() {
		return permanent;
	}

	public int getTitleIndex() {
		return titleIndex;
	}

	public int getCost() {
		return cost;
	}

	public void setCost(int cost) {
		this.cost = cost;
	}

	/**
	 * The goods a cargo offer sells: item index, units and the price of all of them.
	 */
	public void setReward(int cargoIndex, int quantity, int price) {
		this.cargoIndex = cargoIndex;
		this.quantity = quantity;
		this.price = price;
	}

	public int getCargoIndex() {
		return cargoIndex;
	}

	public int getQuantity() {
		return quantity;
	}

	public int getPrice() {
		return price;
	}

	public GameMessage getSortie() {
		return sortie;
	}

	public void setSortie(GameMessage sortie) {
		this.sortie = sortie;
	}

	/**
	 * Face parts for FaceTables.loadFaceImages.
	 */
	public byte[] getPortrait() {
		return portrait;
	}

	public void setParts(byte portrait[]) {
		this.portrait = portrait;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * The offer's text under the name the mission list and the message boxes read it by.
	 */
	public String getDescription() {
		return text;
	}

	public void setDescription(String description) {
		this.text = description;
	}

	// ------------------------------------------------------------------ state

	/**
	 * Status 0 is an offer not acted on yet; 1 once an option was used or a rumour read.
	 */
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isOpen() {
		return status == 0;
	}

	/**
	 * True once the offer's text was made.
	 */
	public boolean isVisited() {
		return text != null;
	}

	public boolean isIdentified() {
		return status != 0;
	}

	/**
	 * A used offer speaks again only when this is 0 or less; nothing lowers it in this game.
	 */
	public int getCooldown() {
		return cooldown;
	}

	public void setCooldown(int cooldown) {
		this.cooldown = cooldown;
	}

	public boolean isFinished() {
		return completed;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
