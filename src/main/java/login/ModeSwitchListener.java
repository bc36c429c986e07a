package login;

/**
 * Told when the session switches between read-only and read-write mode.
 */
public interface ModeSwitchListener {
    /**
     * @param readOnly the mode the session is in now
     * @param notify whether the user should be told of the switch
     */
    void onModeSwitch(boolean readOnly, boolean notify);
}
