/*
 * Callback that is handed a parsed Bulletin.
 */
package app.fixmsg;

public interface BulletinListener {
    void onBulletin(Bulletin bulletin);
}
