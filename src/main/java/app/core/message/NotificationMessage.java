/*
 * Read-only view of a notification entry: its status flags, text, topic, source and interned key,
 * on top of MessageWriter.
 */
package app.core.message;

import app.config.PropertyBounds;
import app.config.PropertyType;

interface NotificationMessage extends MessageWriter {
	
	boolean isArchived();
	
	boolean isRead();

	boolean isVisible();

	boolean isDeleted();

	String getText();

	PropertyType getTopic();

	PropertyBounds getSource();

	InternedKey getKey();

}
