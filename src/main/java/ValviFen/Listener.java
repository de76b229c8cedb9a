/*
 * Abstract callbacks for readiness, key presses and releases, start and stop.
 */
package ValviFen;

public abstract class Listener {

	public abstract boolean isReady();

	public abstract void onKey(int keyState);

	public abstract void onKeyReleased(int keyState);

	public abstract void onStart();

	public abstract void onStop();
}
