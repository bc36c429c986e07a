package atws.activity.closeallpositions;

/**
 * Implemented by a screen that closes one side of a combo position: the put legs or the call legs.
 */
public interface CloseAllPositionsListener {
    void closeSide(boolean puts);
}
