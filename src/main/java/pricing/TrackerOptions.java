package pricing;

import marketdata.Flags;

/**
 * What a tracked record is subscribed for: its columns, and whether a single snapshot is wanted
 * rather than a stream.
 */
public class TrackerOptions {
    private final Flags fields;
    private final boolean snapshot;

    public TrackerOptions(Flags fields, boolean snapshot) {
        this.fields = fields;
        this.snapshot = snapshot;
    }

    public Flags fields() {
        return fields;
    }

    public boolean isSnapshot() {
        return snapshot;
    }
}
