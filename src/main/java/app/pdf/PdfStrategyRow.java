/*
 * One table row of strategy results: a row id plus cells, each tagged with a PdfColumnId and
 * possibly spanning several columns. Header rows are recognized by comparing the id with
 * headerRowId.
 */
package app.pdf;

import app.LogUtils;

import java.util.List;

public class PdfStrategyRow {

    public static String headerRowId = "-1";
    public static String footerRowId = "-2";

    private final String rowId;
    public String getRowId() { return rowId; }
    private final List<StrategyCell> cells;
    public List<StrategyCell> getCells() { return cells; }

    public PdfStrategyRow(String rowId, List<StrategyCell> cells) {
        this.rowId = rowId;
        this.cells = cells;
    }

    /**
     * Linear scan comparing column types by identity; returns the first matching cell's value, or
     * null when no cell has that column.
     */
    public String getCellValue(PdfColumnId type) {
        for (StrategyCell c: cells) {
            if (c.getType() == type) {
                return c.getValue();
            }
        }
        return null;
    }

    public boolean isHeader() {
        return isHeaderRowId(rowId);
    }

    public static boolean isHeaderRowId(String rowId) {
        return LogUtils.equalsIgnoreEmpty(headerRowId, rowId);
    }

    @Override
    public String toString() {
        return "PdfStrategyRow id:" + (isHeader() ? "HEADER" : rowId)+ " data:" + cells;
    }

    public static class StrategyCell {
        private final PdfColumnId type;
        public PdfColumnId getType() { return type; }

        private final String value;
        public String getValue() { return value; }

        /**
         * Number of columns the cell covers; toString appends it only when it is above 1, so a
         * span of 3 adds " s:3".
         */
        private final int span;
        public StrategyCell(PdfColumnId type, String value) {
            this(type, value, 1);
        }

        public StrategyCell(PdfColumnId type, String value, int span) {
            this.type = type;
            this.value = value;
            this.span = span;
        }

        @Override
        public String toString() {
            return type + ":" + value + (span > 1 ? " s:"+span : "");
        }
    }
}
