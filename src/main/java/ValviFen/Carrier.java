package ValviFen;

/**
 * The station of the current sector, standing at the origin where the player launches from. Its
 * box (BackdropObject.collidesAt) is the dock volume.
 */
public final class Carrier extends BackdropObject {
	public Carrier(ItemDef station) {
		// The hangar part is picked by the station id, so a station looks the same on each visit.
		super(3313, AssetLoader.getGeometry(3313 + (station != null ? station.getId() % 5 : 0)), 0, 0, 0);
	}
}
