package scanner;

import app.StringVector;
import messages.FixFieldMap;
import messages.MessageProxy;
import messages.core.FixTags;

/**
 * One scanner reply: a run of rows starting at a row number, each a conidex with its label, and
 * the total number of rows the scan has.
 */
public class ScannerUpdate {
    private final int firstRow;
    private final String[] conidexes;
    private final String[] labels;
    private final int total;

    public ScannerUpdate(MessageProxy msg) {
        FixFieldMap fields = msg.getFields();
        Integer row = FixTags.rowNumber.readIntIn(fields);
        firstRow = row != null ? row : 0;
        StringVector ids = fields.getGroup(FixTags.conidex.getTag());
        StringVector names = fields.getGroup(FixTags.contractDescription1.getTag());
        conidexes = ids.toStringArray();
        labels = new String[conidexes.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = i < names.size() ? names.getString(i) : null;
        }
        Integer size = FixTags.listSize.readIntIn(fields);
        // Without a size the rows sent are all there is.
        total = size != null ? size : firstRow + conidexes.length;
    }

    public int firstRow() {
        return firstRow;
    }

    public String[] conidexes() {
        return conidexes;
    }

    public String[] labels() {
        return labels;
    }

    public int total() {
        return total;
    }
}
