/*
 * Declares a checked exception type that adds no fields or behaviour.
 */
package ValviFen;

public final class GameException extends Exception {
}
