/*
 * Collects the three repeated groups of a scanner params reply and passes them to the callback as
 * arrays. The groups are instrument types, scan types and locations, read from the tags
 * ScannerMessage writes a query's matching values to. An error text goes to onError.
 */
package scanner;

import app.handlers.AbstractFixHandler;
import commands.Command;
import messages.FixFieldMap;
import messages.MessageProxy;
import messages.core.FixTags;

/**
 * Reads the repeated instrument, scan type and location fields of the reply and hands them on.
 */
public class ScannerParamsHandler extends AbstractFixHandler implements Command {
    private final ScannerParamsCallback callback;

    public ScannerParamsHandler(ScannerParamsCallback callback) {
        this.callback = callback;
    }

    @Override
    public void handleMessage(MessageProxy msg) {
        FixFieldMap fields = msg.getFields();
        callback.onParams(fields.getGroup(FixTags.instrumentType.getTag()).toStringArray(),
                fields.getGroup(FixTags.scanType.getTag()).toStringArray(),
                fields.getGroup(FixTags.exchangeType.getTag()).toStringArray());
    }

    @Override
    public void handleText(String errorMsg) {
        callback.onError(errorMsg);
    }
}
