package atws.shared.ui.component;

/**
 * Row source for a wheel, with rows indexed from 0 to getItemCount() - 1.
 */
public interface WheelAdapter {
    /**
     * Returns the maximum length of an item label
     */
    int getLabelLength();
    void setCurrentIndex(int index);
    int getCurrentIndex();
    String getItemText(int index);
    int getItemCount();
}
