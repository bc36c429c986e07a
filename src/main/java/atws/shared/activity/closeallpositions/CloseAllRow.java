package atws.shared.activity.closeallpositions;

/**
 * "Close All Positions" screen generic row.
 * <p/>
 */
public interface CloseAllRow<T> {

    /**
     * @return serialized value.
     */
    public String getStringValue();

    /**
     * Applies a value to this row.
     */
    public void applyValue(T value);

    /**
     * @return default value for this row.
     */
    public T getDefaultValue();

    /**
     * Sets the value the row starts from and resets to.
     */
    public void setDefaultValue(T value);

    /**
     * Resets this row.
     */
    public void reset();

    /**
     * Sets the identifier of this row.
     */
    public void setLabel(String label);

    /**
     * Converts a stored string value, as given by getStringValue, to the internal object
     * representation.
     */
    public T parseValue3(String text);

    /**
     * Updates visibility of this row.
     */
    public void updateVisibility();

    /**
     * @return key under which this row's value is stored.
     */
    public String getKey();
}
