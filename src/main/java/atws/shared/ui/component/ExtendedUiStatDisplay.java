/*
 * Adds three more stat counters to the on-screen view stats. They are cleared together with the
 * base counters, and their totals are appended to the drawn text. Instances are made only while
 * the shared enabled flag is on; otherwise the factory returns null.
 */
package atws.shared.ui.component;

import com.connection.util.DebugLog;

public class ExtendedUiStatDisplay extends UiStatDisplay {

    public DebugLog suffixStat = new DebugLog();
    public DebugLog trackStat = new DebugLog();
    public DebugLog sizeStat = new DebugLog();

    private ExtendedUiStatDisplay(int color) {
        super(color);
    }

    public static ExtendedUiStatDisplay createExtended(int color) {
        return enabled ? new ExtendedUiStatDisplay(color) : null;
    }

    @Override
    public void reset() {
        super.reset();
        suffixStat.reset();
        trackStat.reset();
        sizeStat.reset();
    }

    @Override
    public String describe() {
        // The track and size totals follow the base text after " t:", separated by a colon.
        return super.describe() + " t:" + trackStat.total + ":" + sizeStat.total;
    }

    @Override
    protected String modelText() {
        return super.modelText() + ":" + suffixStat.total;
    }
}
