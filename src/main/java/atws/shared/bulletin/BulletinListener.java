package atws.shared.bulletin;

import app.fixmsg.Bulletin;

/**
 * Receives the bulletin to display and loading state changes.
 */
public interface BulletinListener {
    void onBulletin(Bulletin bulletin);
    void onLoadingChanged(boolean isLoading);
}
