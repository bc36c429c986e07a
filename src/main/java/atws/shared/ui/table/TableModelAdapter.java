package atws.shared.ui.table;

/**
 * Adapter over a table model that listens to its data only while subscribed.
 */
public interface TableModelAdapter {
    void subscribe();

    void unsubscribe();
}
