package watch;

/**
 * One watchlist as the server keeps it: its id, name and the hash of its content.
 */
public class WatchItem {
    private final String id;
    private final String name;
    private final String hash;

    public WatchItem(String id, String name, String hash) {
        this.id = id;
        this.name = name;
        this.hash = hash;
    }

    public String id() {
        return id;
    }

    public String name() {
        return name;
    }

    public String hash() {
        return hash;
    }

    @Override
    public String toString() {
        return "WatchItem[" + id + ", " + name + ", " + hash + "]";
    }
}
