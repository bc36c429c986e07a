package atws.shared.activity.optionchain;

/**
 * Notifies views about leg related changes.
 */
public interface  LegChangeListener {
    void onChanged();
}
