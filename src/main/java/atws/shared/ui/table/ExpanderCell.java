/*
 * Holds the state of an expanded table row: its combo contract, its market record and the chart
 * paint data drawn in it. Paint data starts as a placeholder carrying the loading message and is
 * replaced through setPaintData or setChart. As a Selectable, it is matched by contract and keyed
 * by contract plus the current bitmap and error text. refresh recycles the bitmap.
 */
package atws.shared.ui.table;

import android.graphics.Bitmap;

import app.LogUtils;
import app.session.Selectable;
import atws.shared.AppResources;
import atws.shared.chart.ChartPaintData;
import atws.shared.lang.ResourceLookup;
import contract.ComboContract;
import pricing.MarketRecord;

public class ExpanderCell implements Selectable {
    private static final String loadingText = ResourceLookup.getString(AppResources.StringRes.PLEASE_WAIT_WHILE_LOADING_CHART);

    private final ComboContract contract;
    private final MarketRecord marketRecord;
    /**
     * This is set before any constructor body runs, so every new cell starts with loading paint
     * data.
     */
    private ChartPaintData paintData = createLoadingPaintData();

    public ExpanderCell(ExpanderCell expanderCell) {
        contract = expanderCell.contract;
        marketRecord = expanderCell.marketRecord;
        paintData = expanderCell.paintData;

        // When the source cell's paint data is null, the failure is logged and the copy gets the
        // loading placeholder, so getKey and refresh have data to read.
        if (paintData == null) {
            LogUtils.logFailure("Null expander chart paint data! Replace with default loading!");
            paintData = createLoadingPaintData();
        }
    }

    public ExpanderCell(MarketRecord marketRecord, ComboContract contract) {
        this.marketRecord = marketRecord;
        this.contract = contract;
    }

    private ChartPaintData createLoadingPaintData() {
        return new ChartPaintData(loadingText);
    }

    public ComboContract getContract() {
        return contract;
    }

    public MarketRecord getMarketRecord() {
        return marketRecord;
    }

    public ChartPaintData getPaintData() {
        return paintData;
    }

    public void setPaintData(ChartPaintData paintData) {
        this.paintData = paintData;
    }

    public void setChart(ChartPaintData paintData) {
        setPaintData(paintData);
    }

    public ChartPaintData getChartData() {
        return paintData;
    }

    /**
     * The market record of the expanded row.
     */
    public MarketRecord getRecord() {
        return marketRecord;
    }

    /**
     * The position (its market record) the expanded row shows.
     */
    public MarketRecord getPosition() {
        return marketRecord;
    }

    /**
     * The contract of the expanded order, with its legs.
     */
    public ComboContract getOrder() {
        return contract;
    }

    public String getRowKey() {
        return getKey();
    }

    @Override
    public boolean matches(Object otherObject) {
        ComboContract otherContract = otherObject instanceof ComboContract ? (ComboContract) otherObject : null;
        // Any object that is not a ComboContract is compared as null against this cell's contract.
        return LogUtils.equalsNullSafe(otherContract, contract);
    }

    @Override
    public void refresh() {
        // The recycled bitmap stays referenced by the paint data, so new paint data has to be set
        // before a chart can be drawn again.
        Bitmap bitmap = paintData.getBitmap();
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    @Override
    public String getKey() {
        // The key changes as the chart arrives or fails, because it includes the bitmap and the
        // error text along with the contract.
        return contract + " img=" + paintData.getBitmap() + " text " + paintData.getErrorText();
    }

    @Override
    public String getLabel() {
        return String.valueOf(contract);
    }
}
