package atws.activity.closeallpositions;

/**
 * A screen that offers closing the positions of its contract; closing one side of a combo is asked
 * of it through {@link CloseAllPositionsListener}.
 */
public interface CloseAllPositionsHost extends CloseAllPositionsListener {
}
