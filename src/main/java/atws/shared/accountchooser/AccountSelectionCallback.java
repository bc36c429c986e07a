package atws.shared.accountchooser;

import app.allocation.Account;

import java.util.List;

/**
 * No default methods are given, so every implementer must supply all three.
 */
public interface AccountSelectionCallback {

    void notifyChanged();

    void setListener(Account c);

    List<String> getIds();
}
