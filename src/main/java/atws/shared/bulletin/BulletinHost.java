package atws.shared.bulletin;

/**
 * Activity able to show a bulletin section and dialog.
 */
public interface BulletinHost {
    void createSection(BulletinsHandler handler);

    void showBulletinDialog();

    void hideBulletinDialog();

    void onBulletinsUpdated();
}
