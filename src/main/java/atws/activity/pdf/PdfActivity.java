/*
 * The screen where the user types an underlying symbol, picks one of its expiries and moves on to
 * PdfChartActivity. Its PdfController is reused from the window if one was kept, and holds the
 * typed symbol and chosen expiry between instances: onSaveState stores them and resumeDelegate
 * puts them back through showSymbol. Loading a symbol goes through validateSymbol to the
 * controller, and the controller calls resetSymbolAsync when the reply arrives. That call refills
 * the spinner from the contract list held by PdfRequestManager. Test builds change several paths,
 * such as the back key, the about button and the checks for whether the screen may show.
 */
package atws.activity.pdf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.LogUtils;
import app.pdf.PdfExpiry;
import app.pdf.PdfMod;

import atws.activity.base.BaseActivity;
import atws.activity.base.MarkerInterface;
import atws.app.R;
import atws.app.SessionClient;
import atws.app.TwsApp;
import atws.helper.ActivityUtils;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.GatedRefreshable;
import atws.shared.activity.base.WindowHeader;
import atws.shared.app.AutoLogout;
import atws.shared.app.CrashHandler;
import atws.shared.persistent.AppPreferences;
import atws.shared.util.ViewUtils;
import pricing.TradingControl;

import java.util.ArrayList;
import java.util.List;

public class PdfActivity extends BaseActivity<PdfController> implements MarkerInterface, GatedRefreshable {

    /**
     * Set lazily by getController; the rest of the class reads this field directly, so
     * getController must run first, as onCreateGuarded does.
     */
    private PdfController controller;
    private EditText symbolField;
    private Spinner expirySpinner;
    private Button nextButton;
    private PdfOptionsMenu optionsMenu;

    @Override
    protected BaseSubscription getDefaultState() {
        return getController();
    }

    /**
     * Gated refresh is reported as disabled in test builds and as enabled in every other build.
     */
    @Override
    public boolean isEnabled() {
        return !TradingControl.isTestBuild();
    }

    /**
     * Prefers the controller kept by the window, so the symbol and contract saved by an earlier
     * instance are still there after the screen is recreated; only when none exists is a new one
     * built. The result is cached, so later calls return the same object.
     */
    protected PdfController getController() {
        if (controller == null) {
            PdfController retained = getWindowComponent();
            if (retained != null) {
                controller = retained;
            } else {
                controller = new PdfController(this);
            }
        }
        return controller;
    }

    @Override
    protected boolean checkAllowedToShow(boolean enableShowDialog) {
        // In test builds the auto-logout timer is reset on each check, and the base class check is
        // skipped in favour of TwsApp.isReady.
        if (TradingControl.isTestBuild()) {
            AutoLogout.reset();
        }
        return TradingControl.isTestBuild() ? TwsApp.isReady() : super.checkAllowedToShow(enableShowDialog);
    }

    @Override
    protected void onSaveState(Bundle outState) {
        // The view values are read first and then handed to the controller, which outlives this
        // instance; resumeDelegate reads them back from it.
        String symbol = symbolField.getText().toString();
        PdfExpiry selectedItem = (PdfExpiry) expirySpinner.getSelectedItem();
        super.onSaveState(outState);
        controller.setSymbolAndContract(symbol, selectedItem);
    }

    @Override
    protected void onCreateGuarded(final Bundle savedInstanceState) {
        // the base's disableWindowTitle sets up the window (no title bar) for this screen
        disableWindowTitle();
        PdfRequestManager.init();
        // Makes sure the controller field is set before the symbol field is seeded from
        // controller.getSymbol below.
        getController();
        setContentView(ActivityUtils.createContentView(this, R.layout.pdf_contract, TradingControl.isTestBuild()));
        new WindowHeader(this);
        nextButton = (Button) findViewById(R.id.next_btn);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextClicked();
            }
        });
        expirySpinner = (Spinner) findViewById(R.id.date);
        // Stays disabled until setContracts receives a non-empty list.
        expirySpinner.setEnabled(false);
        symbolField = (EditText) findViewById(R.id.symbol);
        ViewUtils.setupSymbolField(symbolField, controller.getSymbol(), "SYMBOL");
        // Adds the no-suggestions flag to the input type chosen by setupSymbolField and keeps its
        // other flags.
        symbolField.setInputType(symbolField.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Pressing Enter hides the keyboard and then starts the same lookup that the Next button
        // uses when its data is stale.
        ActivityUtils.setupOnEnter(this, symbolField, new Runnable() {
            @Override
            public void run() {
                ViewUtils.hideKeyboard(PdfActivity.this, symbolField.getWindowToken());
                validateSymbol();
            }
        });
        // Only release builds show the company name and logo in the header.
        if (TradingControl.isReleaseBuild()) {
            ((TextView) findViewById(R.id.coName)).setText(TradingControl.getInstance().getCompanyName());
            WindowHeader.setLogoImage(getWindow(), R.id.coIcon);
        }

        optionsMenu = new PdfOptionsMenu(this, R.id.options);

        View aboutButton = findViewById(R.id.about);
        // The about button opens the standalone config screen in test builds; every other build
        // hides it.
        if (TradingControl.isTestBuild()) {
            aboutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PdfActivity.this, PdfStandaloneConfigActivity.class);
                    PdfActivity.this.startActivity(intent);
                }
            });
        } else {
            aboutButton.setVisibility(View.GONE);
        }
        findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PdfActivity.refreshNavMenu(PdfActivity.this);
            }
        });
        // The intro opens by itself only on a fresh start, not when the screen is being restored,
        // and only while the preference says it is shown. PdfIntroController clears that
        // preference when it unsubscribes.
        if (savedInstanceState == null && AppPreferences.instance.isPdfIntroShown()) {
            refreshNavMenu(this);
        }
        if (TradingControl.isTestBuild()) {
            CrashHandler.clearCrashLog();
        }
    }

    @Override
    public boolean hasLegacyState() {
        return TradingControl.isTestBuild() || super.hasLegacyState();
    }

    @Override
    public View getLegacyView() {
        // In test builds the legacy view is the header icon, which matches the legacy state
        // reported above.
        return TradingControl.isTestBuild() ? getWindow().findViewById(R.id.coIcon) : super.getLegacyView();
    }

    @Override
    protected void resumeDelegate() {
        super.resumeDelegate();
        final PdfExpiry contract = controller.getContract();
        final String symbol = controller.getSymbol();
        // If the controller has no symbol, the current field text is kept. An empty field passes
        // "" rather than null, so in that case the manager's PDF name is not used.
        showSymbol(symbol == null ? symbolField.getText().toString() : symbol, contract);
        if (TradingControl.isTestBuild()) {
            // In test builds each resume touches the session of the login monitor.
            SessionClient.configureLoginMonitor().getSession().touch();
        }
    }

    @Override
    protected void recycleRootIfNeeded() {
        super.recycleRootIfNeeded();
        // The request manager is disconnected only when the receiver is no longer active.
        if (!getReceiver().isActive()) {
            PdfRequestManager.getInstance().disconnect();
        }
    }

    /**
     * Shows the given symbol, or the requested PDF name when none is given, and selects the expiry.
     */
    public void showSymbol(String symbol, PdfExpiry contract) {
        if (symbol == null) {
            symbol = PdfRequestManager.getInstance().getPdfName();
        }
        // A null symbol, even after the fallback, leaves the field as it is, but selectExpiry
        // still rebuilds the spinner every time.
        if (symbol != null) {
            symbolField.setText(symbol);
        }
        selectExpiry(contract);
    }

    /**
     * Opens the chart only when the manager holds a non-empty contract list, the spinner has items
     * and the field text still equals the manager's PDF name. Example: after "ABC" loads, the user
     * edits the field to "ABCD"; the names differ, so the symbol is loaded again and the chart
     * does not open.
     */
    public void onNextClicked() {
        PdfRequestManager manager = PdfRequestManager.getInstance();
        List<PdfExpiry> contracts = manager.getContractList();
        boolean hasSelection = contracts != null && !contracts.isEmpty() && expirySpinner.getCount() > 0;
        boolean symbolEquals = LogUtils.isSameValue(symbolField.getText().toString(), manager.getPdfName());
        if (!hasSelection || !symbolEquals) {
            validateSymbol();
        } else {
            Intent intent = new Intent(this, PdfChartActivity.class);
            PdfExpiry selectedItem = (PdfExpiry) expirySpinner.getSelectedItem();
            intent.putExtra("atws.intent.expiry", selectedItem.getExpiry());
            PdfRequestManager manager1 = PdfRequestManager.getInstance();
            // If the manager already holds a contract and the chosen expiry is its selected
            // contract, the chart state is reset through loadFromRequest before the contract is
            // cleared.
            if (manager1.getContract() != null && LogUtils.isSameValue(manager1.getSelectedContract(), selectedItem.getExpiry())) {
                LogUtils.logValue("PdfChart reset", true);
                PdfRequestManager.getInstance().loadFromRequest(PdfMod.reset, null);
            }
            manager1.clearContract();
            // start PdfChartActivity
            startActivity(intent);
            // The controller is marked inactive, so late listener callbacks no longer touch this
            // screen.
            controller.markInactive();
        }
    }

    /**
     * Rebuilds the adapter from the manager's list, then selects the expiry given as an argument
     * or, if none, the manager's selected contract. The first entry whose expiry matches wins;
     * when nothing matches, the spinner keeps the adapter's default position.
     */
    private void selectExpiry(PdfExpiry selected) {
        PdfRequestManager manager = PdfRequestManager.getInstance();
        List<PdfExpiry> contractList = manager.getContractList();
        setContracts(contractList);
        String expiry = selected == null ? null : selected.getExpiry();
        if (expiry == null) {
            expiry = manager.getSelectedContract();
        }
        if (expiry != null && contractList != null) {
            int index = -1;
            // The search runs only when getContractList returned a non-null list.
            for (int i = 0; i < contractList.size(); i++) {
                if (LogUtils.isSameValue(contractList.get(i).getExpiry(), expiry)) {
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                expirySpinner.setSelection(index);
            }
        }
    }

    /**
     * A null list is treated as empty. The spinner is enabled only when there is at least one
     * contract.
     */
    public void setContracts(List<PdfExpiry> _cl) {
        if (_cl == null) {
            _cl = new ArrayList<>();
        }
        PdfExpiry[] cl_ = _cl.toArray(new PdfExpiry[_cl.size()]);
        ContractAdapter adapter = new ContractAdapter(cl_);
        expirySpinner.setAdapter(adapter);
        expirySpinner.setEnabled(!_cl.isEmpty());
    }

    /**
     * Surrounding spaces are trimmed. The spinner is emptied before the request, so stale expiries
     * cannot be picked while it loads, and an empty symbol only shows a toast.
     */
    private void validateSymbol() {
        String symbol = symbolField.getText().toString().trim();
        if (LogUtils.isNotEmpty(symbol)) {
            setContracts(new ArrayList<PdfExpiry>());
            controller.loadSymbol(symbol);
        } else {
            Toast.makeText(this, R.string.ENTER_SYMBOL, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called by the controller's listener; the refresh is posted to the UI thread, and with both
     * arguments null showSymbol takes the name and the list from the request manager.
     */
    public void resetSymbolAsync() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showSymbol(null, null);
            }
        });
    }

    public void clearSymbol() {
        showSymbol(null, null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In test builds the back key does not close the screen; it opens dialog 2, which
        // onCreateDialog maps to the exit dialog.
        if (TradingControl.isTestBuild() && keyCode == KeyEvent.KEYCODE_BACK) {
            showDialog(2);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        if (id == 2) {
            dialog = ActivityUtils.createExitDialog(this);
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return optionsMenu.inflateMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return optionsMenu.updateMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that PdfOptionsMenu does not handle fall back to the base class.
        return optionsMenu.handleMenuItem(item) || super.onOptionsItemSelected(item);
    }

    /**
     * Despite its name, this only opens the intro screen.
     */
    public static void refreshNavMenu(Activity activity) {
        activity.startActivity(new Intent(activity, PdfIntroActivity.class));
    }

    /**
     * Shows each expiry as its text, in bold when the contract is regular. The closed spinner uses
     * padding 1/2 and the drop-down list uses 8/8.
     */
    protected class ContractAdapter extends ArrayAdapter<PdfExpiry> {

        private final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        protected ContractAdapter(PdfExpiry[] objects) {
            super(PdfActivity.this, android.R.layout.simple_spinner_item, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return buildItemView(position, convertView, parent, 1, 2);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return buildItemView(position, convertView, parent, 8, 8);
        }

        private View buildItemView(int position, View convertView, ViewGroup parent, int padLeft, int padTop) {
            TextView text = null;
            // A recycled view is reused; otherwise one is inflated from simple_spinner_item, whose
            // root is cast to TextView below.
            if (convertView == null) {
                convertView = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
            }
            text = (TextView) convertView;
            PdfExpiry contract = getItem(position);
            text.setText(contract.getExpiry());
            text.setTypeface(contract.isRegular() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            // The padding values are raw pixels, and the bottom padding equals the top.
            convertView.setPadding(padLeft, padTop, 0, padTop);
            return convertView;
        }
    }
}
