package login;

/**
 * Told when the access of the session changes between read-only and full access.
 */
public interface AccessChangeListener {
    /**
     * @param readOnly the access the session has now
     * @param notify whether the user should be told of the change
     */
    void onAccessChanged(boolean readOnly, boolean notify);
}
