/*
 * Handshake payload base that adds one "CEX" field, holding the constructor's value, to the JSON
 * object the superclass builds.
 */
package atws.activity.webdrv.binding;

import app.net2.HandshakePayload;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for subscription request which carries a CEX parameter.
 */
public abstract class CexRequest extends HandshakePayload {
    private final String cex;

    public CexRequest( String messageType, String cex ) {
        super( messageType, null );
        this.cex = cex;
    }

    @Override
    protected void addFields( JSONObject object ) throws JSONException {
        // With org.json, putting a null cex removes the key.
        object.put( "CEX", cex );
    }
}
