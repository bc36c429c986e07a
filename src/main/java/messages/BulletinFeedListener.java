package messages;

import app.fixmsg.Bulletin;

/**
 * Receives the bulletins the server sends.
 */
public interface BulletinFeedListener {

	void onBulletin(Bulletin bulletin);
}
