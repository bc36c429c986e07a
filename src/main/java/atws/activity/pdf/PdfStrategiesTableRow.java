/*
 * Holds one strategy's display values, copied as text from a reply row, together with its expanded
 * state and chart data. The constructor takes the expanded state and data from an old row with the
 * same key, which is how updateRows keeps the selection across refreshes. The key also backs the
 * lazily built ConnectionHolder that serves as the row's payload.
 */
package atws.activity.pdf;

import app.LogUtils;

import app.rows.Row;

import app.pdf.PdfColumnId;
import app.pdf.PdfStrategyRow;
import app.pdf.ScannerType;

import app.session.ConnectionHolder;

public class PdfStrategiesTableRow extends Row {
    private final String key;
    private final String name;
    private final String pnlFrom;
    private final String pnlTo;
    private final String expectedProfit;
    private final String sharpeRatio;
    private final String price;
    private ConnectionHolder cachedKey;

    @Override
    public Object getPayload() {
        return getKeyObject();
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    public String getPnlFrom() {
        return pnlFrom;
    }

    public String getPnlTo() {
        return pnlTo;
    }

    public String getExpectedProfit() {
        return expectedProfit;
    }

    public String getSharpeRatio() {
        return sharpeRatio;
    }

    public String getPrice() {
        return price;
    }

    public PdfStrategiesTableRow(PdfStrategyRow soruce, PdfStrategiesTableRow oldRow) {
        this.key = soruce.getRowId();
        this.name = soruce.getCellValue(PdfColumnId.strategy);
        this.pnlFrom = replaceInfinity(soruce.getCellValue(PdfColumnId.maximumLoss));
        this.pnlTo = replaceInfinity(soruce.getCellValue(PdfColumnId.maximumReturn));
        this.expectedProfit = soruce.getCellValue(PdfColumnId.expectedProfit);
        this.sharpeRatio = soruce.getCellValue(PdfColumnId.sharpeRatio);
        this.price = soruce.getCellValue(PdfColumnId.price);

        // A key mismatch leaves the new row collapsed and without data, even when the old row was
        // expanded.
        if (oldRow != null && LogUtils.isSameText(key, oldRow.getKey())) {
            setExpanded(oldRow.isExpanded());
            setData(oldRow.getData());
        }
    }

    /**
     * Replaces every "inf", so "-inf" becomes "-∞"; a null value throws NullPointerException.
     */
    private static String replaceInfinity(String value) {
        return value.replace("inf", "∞");
    }

    @Override
    public String getCaption() {
        return key.toString();
    }

    @Override
    public Object getValue() {
        return key;
    }

    /**
     * Built once and cached, so getPayload returns the same instance on every call.
     */
    public ConnectionHolder getKeyObject() {
        if (cachedKey == null) {
            cachedKey = new ConnectionHolder(key, ScannerType.DEFAULT);
        }
        return cachedKey;
    }

    @Override
    public String toString() {
        return "PdfStrategiesTableRow[name=" + name + ", key=" + key + "; expanded=" + isExpanded() + "]";
    }
}
