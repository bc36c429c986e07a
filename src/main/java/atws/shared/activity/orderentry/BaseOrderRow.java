package atws.shared.activity.orderentry;

/**
 * An order entry row as the order screen sees it across re-creation: whether the user changed it,
 * and a reset of its open editor.
 */
public interface BaseOrderRow {

    /**
     * @return true once the row was changed by the user
     */
    boolean isActive();

    void setActive(boolean active);

    /**
     * Dismisses whatever editor the row has open.
     */
    void reset();
}
