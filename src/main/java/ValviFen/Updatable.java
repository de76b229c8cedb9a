package ValviFen;

/**
 * Interface for objects updated with a time step.
 */
public interface Updatable
{
    /**
     * Updates the object with the given time delta.
     * @param dT time step.
     */
    void update(long dT);
}
