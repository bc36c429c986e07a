package app.core.message;

import org.json.JSONObject;

/**
 * List message whose items are parsed as notification payloads.
 */
public class NotificationListMessage extends ItemListRequest{

    /**
     * Each item gets the list's version, so every payload from one message shares it.
     */
    @Override
    protected NotificationMessage parseItem( JSONObject json ) {
        return new NotificationPayload( getVersion() , json );
    }

    NotificationListMessage(int version, JSONObject map) {
        super(version, map);
    }
}
