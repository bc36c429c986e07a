package atws.shared.activity.mta;

import android.app.Dialog;

import alerts.AlertInfo;
import atws.shared.activity.options.ContractSelection;

/**
 * Holds the MTA alert being edited together with its UI flags.
 */
public interface MtaAlertHolder {
    Boolean getFlag(int alertId);

    void setFlag(int alertId, Boolean flag);

    void applyContract(ContractSelection contractSelection);

    void saveAlert(boolean close, Runnable onSuccess);

    AlertInfo getAlert();

    AlertInfo getMtaAlert();

    void reset();

    Dialog getDialog();
}
