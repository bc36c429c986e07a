package atws.ibkey.model;

import app.LogUtils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Transaction Id class for Ibkey
 */
public class TransactionId {
    private String id; // txnid
    private final AtomicBoolean started = new AtomicBoolean();

    TransactionId(String txnId) {
        id = txnId;
    }

    public boolean isStarted() {
        return started.get();
    }

    public String getId() {
        return id;
    }

    // marks the transaction as started; returns true if it was already started
    public boolean start() {
        // getAndSet makes only the first caller see false, even with concurrent calls.
        boolean duplicate = started.getAndSet(true);
        if (duplicate) {
            LogUtils.logError("IBK:duplicate call of transaction start for id:" + id, new Exception());
        } else {
            LogUtils.logValue("IBK:starting transaction:" + id, true);
        }
        // Returns true for a repeated call, false for the first.
        return duplicate;
    }

    @Override
    public String toString() {
        return "TRID " + id + " st:" + isStarted();
    }
}
