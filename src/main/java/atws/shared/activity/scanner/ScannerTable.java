/*
 * Base list adapter for scanner results, built from an optional set of columns. The constructor
 * packs the non-null columns into an array in a fixed order and hands it to the bound adapter.
 * createModel makes the adapter's model a ScannerTableScreen, which getScanModel casts back.
 * updateLabels shows the localized scan name and detail in the change and last columns and
 * refreshes the list.
 */
package atws.shared.activity.scanner;

import android.app.Activity;

import app.LogUtils;
import app.scanner.ScannerTableModel;

import atws.shared.ui.table.AskColumn;
import atws.shared.ui.table.BidColumn;
import atws.shared.ui.table.BoundTableAdapter;
import atws.shared.ui.table.ChangeColumn;
import atws.shared.ui.table.ErrorColumn;
import atws.shared.ui.table.LastColumn;
import atws.shared.ui.table.OrderColumn;
import atws.shared.ui.table.ProxyTableModel;
import atws.shared.ui.table.TableColumn;

public abstract class ScannerTable extends BoundTableAdapter {

    /**
     * Shows the localized scan name; it must be non-null whenever updateLabels runs.
     */
    private final ChangeColumn summaryModel;

    public ScannerTableScreen getScanModel() {
        return (ScannerTableScreen) getModel();
    }

    @Override
    protected ProxyTableModel createModel(BoundTableAdapter adapter) {
        return new ScannerTableScreen((ScannerTable) adapter);
    }

    /**
     * Shows the localized scan detail; it must be non-null whenever updateLabels runs.
     */
    private final LastColumn headerModel;

    protected ScannerTable(Activity activity,
                           ScannerTableScreen scanModel,
                           int layoutId, OrderColumn orderColumn,
                           LastColumn headerModel,
                           ChangeColumn summaryModel,
                           BidColumn bidColumn,
                           AskColumn askColumn,
                           ErrorColumn errorColumn) {
        super(activity, scanModel, layoutId, collectComponents(orderColumn, headerModel,
                summaryModel, bidColumn, askColumn, errorColumn));
        this.headerModel = headerModel;
        this.summaryModel = summaryModel;
        // Labels need the scanner model, so they are filled in only when a model is supplied.
        if (scanModel != null)
            updateLabels();
    }

    /**
     * Counts the non-null columns first so the array has no gaps, then fills it in the order
     * order, last, change, bid, ask, error. For example, with bid and error null the result holds
     * order, last, change, ask.
     */
    private static TableColumn[] collectComponents(OrderColumn orderColumn,
                                                   LastColumn headerModel,
                                                   ChangeColumn summaryModel,
                                                   BidColumn bidColumn,
                                                   AskColumn askColumn,
                                                   ErrorColumn errorColumn) {
        int index = 0;
        int length = 0;
        if (orderColumn != null) {
            length++;
        }
        if (headerModel != null) {
            length++;
        }
        if (summaryModel != null) {
            length++;
        }
        if (bidColumn != null) {
            length++;
        }
        if (askColumn != null) {
            length++;
        }
        if (errorColumn != null) {
            length++;
        }

        TableColumn[] components = new TableColumn[length];
        if (orderColumn != null) {
            components[index++] = orderColumn;
        }
        if (headerModel != null) {
            components[index++] = headerModel;
        }
        if (summaryModel != null) {
            components[index++] = summaryModel;
        }
        if (bidColumn != null) {
            components[index++] = bidColumn;
        }
        if (askColumn != null) {
            components[index++] = askColumn;
        }
        if (errorColumn != null) {
            components[index++] = errorColumn;
        }

        return components;
    }

    /**
     * Call again after the scanner changes so the name and detail follow it; notifyDataSetChanged
     * redraws the rows.
     */
    public void updateLabels() {
        ScannerTableModel model = getScanModel().getScannerModel();
        summaryModel.setItems(new String[]{LogUtils.localize(model.getScanName())});
        headerModel.setItems(new String[]{LogUtils.localize(model.getScanDetail())});
        notifyDataSetChanged();
    }
}
