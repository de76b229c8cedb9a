package ValviFen;

/**
 * Checked exception for engine errors, with or without a message.
 */
public final class EngineException extends Exception {
    // Constructor with no arguments
    public EngineException() {
        super(); // Call to the parent class (Exception) constructor with no arguments
    }

    // Constructor accepting a custom error message
    public EngineException(String s) {
        super(s); // Call to the parent class (Exception) constructor with a custom error message
    }
}
