/*
 * Checked exception that carries an optional message string.
 */
package ValviFen;

public final class GameException2 extends Exception {
	public GameException2() {}

	public GameException2(String info) {
		super(info);
	}
}
