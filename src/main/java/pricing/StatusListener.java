/*
 * Receives status both as an object vector and as a description string.
 */
package pricing;

import app.ObjectVector;

public interface StatusListener {

    void onUpdate(ObjectVector status);

    void onStatus(String statusDescription);

}
