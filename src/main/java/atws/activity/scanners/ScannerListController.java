/*
 * Adapts the shared scanner controller to this screen. It builds a ScannerQuotesView as the table,
 * puts the selected scanner's title in the toolbar when ready, and closes the activity when there
 * are no scanners. It also handles row taps: tapping a plain, collapsed row expands it in place,
 * and tapping any other row that has an extended contract id opens contract details.
 */
package atws.activity.scanners;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import app.LogUtils;

import atws.activity.base.BaseActivity;
import atws.shared.activity.options.ContractSelection;
import atws.shared.activity.scanner.ScannerActivityController;
import atws.shared.activity.scanner.ScannerTable;
import atws.shared.activity.scanner.ScannerTableScreen;
import atws.shared.app2.ComponentLocator;

import app.scanner.ScannerRow;

public class ScannerListController extends ScannerActivityController {
    @Override
    protected ScannerTable createTable(ScannerTableScreen model) {
        return createItemAdapter(model);
    }

    /**
     * Protected, so a subclass can return a different ScannerQuotesView for createTable.
     */
    protected  ScannerQuotesView createItemAdapter(ScannerTableScreen model) {
        return new ScannerQuotesView(getActivity(), model, this);
    }

    @Override
    protected void onReady() {
        ((BaseActivity) getActivity()).getToolbar().setTitleText(selectedScanner.getTitle());
    }

    @Override
    protected void onNoScanners() {
        getActivity().finish();
    }

    @Override
    protected AdapterView.OnItemClickListener createItemClickListener() {
        return new ItemClickListener();
    }

    private void openContractDetails(ScannerRow scannerRow) {
        Intent intent = new Intent(getActivity(), ComponentLocator.getScreenRouter().getContractDetailsClass());
        // The row's quote item already carries the scanned contract's extended id; it is wrapped
        // for the details screen.
        intent.putExtra("atws.contractdetails.data", new ContractSelection(scannerRow.getSource()));
        getActivity().startActivityForResult(intent, 100);
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // The cast relies on createTable having built a ScannerQuotesView.
                ScannerQuotesView sqView = (ScannerQuotesView) getTable();
                ScannerRow scannerRow = (ScannerRow) sqView.getItem(position);
                // Rows without an extended contract id are ignored.
                if (scannerRow.getConIdEx() != null) {
                    if (scannerRow.isPlain() && !scannerRow.isExpanded()) {
                        if (scannerRow.isExpanded()) {
                            sqView.refreshRows();
                            activity.getListView().postInvalidate();
                        } else {
                            // Rows are refreshed and the list redrawn before the tapped position
                            // is expanded.
                            sqView.refreshRows();
                            activity.getListView().postInvalidate();
                            sqView.expandRowAt(position);
                        }
                    } else {
                        openContractDetails(scannerRow);
                    }
                }
            } catch (Exception e) {
                // Any exception from handling the tap, such as a failed cast, is logged and not
                // rethrown.
                LogUtils.logException(e);
            }
        }
    }
}
