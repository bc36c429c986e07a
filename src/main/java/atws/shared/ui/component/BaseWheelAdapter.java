/*
 * Stores a WheelAdapter's current index in one field that starts at zero and is set without range
 * checks.
 */
package atws.shared.ui.component;

public abstract class BaseWheelAdapter implements WheelAdapter {

    private int value = 0;

    @Override
    public int getCurrentIndex() {
        return value;
    }

    @Override
    public void setCurrentIndex(int value) {
        this.value = value;
    }
}
