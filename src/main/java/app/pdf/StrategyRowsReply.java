/*
 * Turns a reply message into strategy rows. Tokens are grouped by row identifier, and each group
 * gives a row id and a '|'-separated content string. Cells take their column types from a header
 * row. Without a given header, a first pass pulls the reply's own header row and a recursive
 * second pass parses data rows against it; with a given header, header rows in the message are
 * skipped. Duplicate ids are removed afterwards.
 */
package app.pdf;

import app.LogUtils;
import com.connection.util.FieldTokenizer;
import messages.FixToken;
import messages.MessageParser;
import messages.MessageProxy;
import messages.core.FixTags;
import app.pdf.PdfStrategyRow.StrategyCell;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class StrategyRowsReply extends PdfMessage {

    /**
     * The row identifier is the only tag passed to MessageParser for grouping.
     */
    private static final int[] rowTags = new int[] { FixTags.pdfRowIdentifier.getTag() };
    private final List<PdfStrategyRow> rows = new ArrayList<PdfStrategyRow>();

    public StrategyRowsReply(MessageProxy msg, PdfStrategyRow headerRow) {
        super(msg.getFields());
        final Vector groupped = MessageParser.groupByTagsOrdered(rowTags, msg.getNormalized(), false);
        // A null header means the reply must carry its own header row, which the first pass finds.
        parseRows(groupped, rows, headerRow, headerRow == null);
        removeDuplicateRows();
    }

    public List<PdfStrategyRow> getRows() { return rows; }

    /**
     * Walks backwards so the last row with a given id is kept: ids A, B, A become rows B, A.
     */
    private void removeDuplicateRows() {
        final Set<String> ids = new HashSet<String>();
        for (int i=rows.size()-1; i>=0; --i) {
            if (!ids.add(rows.get(i).getRowId())) {
                rows.remove(i);
            }
        }
    }

    public PdfStrategyRow findHeaderRow() {
        for (PdfStrategyRow r: rows) {
            if (r.isHeader()) return r;
        }
        return null;
    }

    private void parseRows(Vector groups, List<PdfStrategyRow> rows, PdfStrategyRow header, boolean firstPass) {
        for (int i=0; i<groups.size(); ++i) {
            Vector group = (Vector)groups.get(i);
            String id = null;
            String values = null;
            for (int j=0; j<group.size(); ++j) {
                FixToken token = (FixToken)group.get(j);
                FixTags.FixTag tag = FixTags.findTagById(token.getTag());
                if (tag == FixTags.pdfRowIdentifier) {
                    id = token.getValue();
                } else if (tag == FixTags.pdfRowContent) {
                    values = token.getValue();
                }
            }
            // The first pass keeps only header rows, and the second pass keeps only non-header
            // rows.
            if ((!firstPass && !PdfStrategyRow.isHeaderRowId(id)) || (firstPass && PdfStrategyRow.isHeaderRowId(id))) {
                rows.add(new PdfStrategyRow(id, buildCells(id, values, header)));
            }
            // Only the first header found is used; later groups are left to the second pass.
            if (PdfStrategyRow.isHeaderRowId(id) && firstPass) {
                break;
            }
        }
        if (firstPass) {
            if (rows.size() != 1) {
                // The first pass collects the header row only; data rows are parsed in a second pass.
                LogUtils.logFailure("Incorect rows count on PDF header row location. Aborting!");
            } else {
                // The header stays at index 0 of rows, where findHeaderRow finds it, and data rows
                // are appended after it.
                parseRows(groups, rows, rows.get(0), false);
            }
        }
    }

    private static List<StrategyCell> buildCells(String id, String values, PdfStrategyRow header) {
        final List<String> vals = splitValues(values);
        final List<StrategyCell> result = new ArrayList<StrategyCell>();
        boolean isHeader = PdfStrategyRow.isHeaderRowId(id);
        for (int i=0, k=0; i<vals.size(); i++) {
            String val = vals.get(i);
            // k is the header column index and is advanced past every column a spanning cell
            // covers. With header columns A, B, C, D and values "x#colspan:2|y|z", x gets A with
            // span 2, y gets C and z gets D. More values than header columns make get(k) throw.
            PdfColumnId columnType = header != null ? header.getCells().get(k).getType() : null;
            int span = 1;
            if (val.contains("#colspan:")) {
                String sp = val.substring(val.indexOf("#colspan:") + "#colspan:".length());
                val = val.substring(0, val.indexOf("#colspan:"));
                try {
                    span = Integer.valueOf(sp);
                } catch (NumberFormatException nfe) {
                    // An unparsable span is logged and treated as 1, and the marker has already
                    // been cut from the value.
                    LogUtils.logFailure("Failed to parse colspan! colspan :" + sp);
                }
            }
            if (span > 1) {
                k += (span - 1);
            }

            if (isHeader) {
                // For header we construct cells from header values
                result.add(new StrategyCell(PdfColumnId.fromName(val), null));
            } else {
                // Data cells take the type of header column k and keep their span.
                result.add(new StrategyCell(columnType, val, span));
            }
            k++;
        }
        return result;
    }

    // Splits the row content on '|' separators
    private static List<String> splitValues(String v) {
        final FieldTokenizer tk = new FieldTokenizer(v, "|", true);
        List<String> result = new ArrayList<String>();
        while (tk.hasMoreTokens()) {
            final String t = tk.nextToken();
            result.add(t);
        }
        return result;
    }

    @Override
    public String toString() {
        return "m_rows=" + rows;
    }
}
