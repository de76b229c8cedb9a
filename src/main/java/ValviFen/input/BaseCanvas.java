/*
 * Abstract canvas base that always builds its input handling with key-event suppression turned
 * off.
 */
package ValviFen.input;

public abstract class BaseCanvas extends InputCanvas {

	protected BaseCanvas(boolean suppressKeyEvents) {
		super(false);
	}
}
