package atws.shared.activity.scanner;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

/**
 * The scanners list screen's presenter: the list controller under the names the screen uses.
 */
public class ScannersListPresenter extends ScannerListController {

    public void initialize(SessionHost host, View rootView) {
        attach(host, rootView);
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        handleResult(requestCode, resultCode, data);
    }

    /** The adapter of the list; its rows are the scanner rows shown. */
    public ScannerListAdapter getModel() {
        return getAdapter();
    }

    /** The model that holds the scanner rows. */
    public ScannerListView getTable() {
        return getAdapter().getScannerView();
    }

    /** The view the user picks a scanner in (the list). */
    public AdapterView<?> getSpinner() {
        return getListView();
    }

    /** The editor the screen's host created for the list; it is the screen's subscription. */
    public Editor getController() {
        return getEditor();
    }

    /** Asks for confirmation, then removes the scanner at the position. */
    public void deleteScanner(int position) {
        requestRemove(position);
    }

    public void createScanner() {
        addScanner();
    }

    /** The list is hidden (the screen stops): its adapter keeps the rows it shows. */
    public void refresh() {
        onPause();
    }

    /** The list is shown (the screen starts): its adapter reads the rows of the model again. */
    public void editPage() {
        onResume();
    }
}
