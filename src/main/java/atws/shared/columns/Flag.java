/*
 * Mutable on/off holder whose setter returns the same instance, so calls can be chained.
 */
package atws.shared.columns;

public class Flag {
    private boolean _enabled;

    public boolean getEnabled() {
        return _enabled;
    }

    public Flag setEnabled(boolean aEnabled) {
        _enabled = aEnabled;
        return this;
    }
}
