package atws.shared.bulletin;

import atws.shared.activity.options.ContractSelection;

/**
 * Activity able to show a bulletin section and dialog.
 */
public interface BulletinHost {
    void createSection(BulletinsHandler handler);

    void showBulletinDialog();

    void hideBulletinDialog();

    void onBulletinsUpdated();

    /** Takes a contract picked from a bulletin (offered for adding to the watchlists). */
    void addContract(ContractSelection selection);
}
