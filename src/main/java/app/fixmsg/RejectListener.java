/*
 * Callback that is handed each parsed RejectMessage.
 */
package app.fixmsg;

public interface RejectListener {
    void onReject(RejectMessage reject);
}
