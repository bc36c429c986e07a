/*
 * Pairs a primitive timestamp with a list of item groups; both are fixed at construction and
 * returned as given by the getters.
 */
package ah.data.model;

import java.util.List;

public class TimedSnapshot {
    private final long timestamp;
    private final List<ItemGroup> groups;

    public long getTimestamp() {
        return timestamp;
    }

    public List<ItemGroup> getGroups() {
        return groups;
    }

    public TimedSnapshot(long timestamp, List<ItemGroup> groups) {
        this.timestamp = timestamp;
        this.groups = groups;
    }
}
