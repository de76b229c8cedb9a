package ValviFen;

/**
 * Per-frame controller. AimController's update does nothing while disabled.
 */
public interface Controller {
    void update();

    /**
     * Gets the enabled state of this Controller.
     * @return The enabled state of this Controller.
     */
    boolean isEnabled();
}
