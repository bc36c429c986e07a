/*
 * Presents a window of 2 * rangeHalf + 1 items centered on another adapter's current item,
 * wrapping around its ends so the wheel seems endless. The window's own current index is always
 * the center. Selecting another window index moves the wrapped adapter's current index instead, so
 * the next read re-centers on the new item.
 */
package atws.shared.ui.component;

public class CyclicWheelAdapter extends BaseWheelAdapter {

    private final WheelAdapter wrapped;

    private final int centerIndex;
    private final int itemCount;

    public WheelAdapter getWrapped() {
        return wrapped;
    }

    public CyclicWheelAdapter(int rangeHalf, WheelAdapter wrapped) {
        this.centerIndex = rangeHalf;
        this.wrapped = wrapped;
        this.itemCount = rangeHalf * 2 + 1;
    }
    
    @Override
    public String getItemText(int index) {
        return wrapped.getItemText(wrapIndex(index - centerIndex));
    }

    /**
     * Turns an offset from the wrapped current index into a wrapped index with at most one add or
     * subtract, so the offset's size must not exceed the wrapped count. e.g. current 8, count 10,
     * offset +3 gives 11, then 1.
     */
    private int wrapIndex(int index) {
        int res = wrapped.getCurrentIndex() + index;
        if (res >= wrapped.getItemCount()) {
            res -= wrapped.getItemCount();
        } else if (res < 0) {
            res += wrapped.getItemCount();
        }
        return res;
    }
    
    @Override
    public int getItemCount() {
        return itemCount;
    }

    @Override
    public int getLabelLength() {
        return wrapped.getLabelLength();
    }
    
    @Override
    public void setCurrentIndex(int index) {
        // e.g. with rangeHalf 2, window index 4 is offset +2 and moves the wrapped current index
        // two items forward.
        wrapped.setCurrentIndex(wrapIndex(index - centerIndex));
    }
    
    @Override
    public int getCurrentIndex() {
        return centerIndex;
    }
}
