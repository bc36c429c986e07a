package scanner;

import app.LogUtils;
import app.handlers.AbstractFixHandler;
import commands.Command;
import messages.FixFieldMap;
import messages.MessageProxy;
import messages.core.FixTags;

/**
 * Sorts scanner replies: one naming the columns ("," separated) gives the columns, any other is
 * an update of the rows.
 */
public class ScannerHandler extends AbstractFixHandler implements Command {
    private final ScannerListener listener;

    public ScannerHandler(ScannerListener listener) {
        this.listener = listener;
    }

    @Override
    public void handleMessage(MessageProxy msg) {
        FixFieldMap fields = msg.getFields();
        String columns = FixTags.columnName.readStringIn(fields);
        if (columns != null) {
            listener.onColumns(columns.split(","));
        } else {
            listener.onUpdate(new ScannerUpdate(msg));
        }
    }

    @Override
    public void handleText(String errorMsg) {
        LogUtils.logFailure("Scanner failed: " + errorMsg);
    }
}
