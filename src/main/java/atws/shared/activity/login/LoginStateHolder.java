package atws.shared.activity.login;

import com.connection.auth2.AuthMethod2;

/**
 * Holds the busy flag and auth info shared by login steps.
 */
public interface LoginStateHolder {
    /**
     * Marks whether login work is in progress.
     */
    void setBusy(boolean flag);

    boolean isBusy();

    AuthMethod2 getAuthInfo();
}
