/*
 * Abstract base whose subclasses release their resources in dispose.
 */
package ValviFen;

public abstract class Disposable {
	public abstract void dispose();
}
