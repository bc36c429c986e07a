/*
 * Holds shared login state: a busy flag and the current AuthProcessor.
 */
package atws.shared.activity.login;

import com.connection.auth2.AuthProcessor;

public interface LoginStateHolder {
    void setBusy(boolean flag);

    boolean isBusy();

    AuthProcessor getAuthInfo();
}
