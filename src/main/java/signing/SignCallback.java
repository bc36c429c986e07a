/*
 * Receives either the parsed sign responses or an error text for one request.
 */
package signing;

import app.ObjectVector;

public interface SignCallback {
    void onResponses(ObjectVector responses);

    void onError(String error);
}
