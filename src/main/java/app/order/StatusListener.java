/*
 * Receives a vector of status objects with a flag, or an error message.
 */
package app.order;

import app.ObjectVector;

public interface StatusListener {
    void onStatus(ObjectVector objectVector, boolean flag);

    void onError(String message);
}
