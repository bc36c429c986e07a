/*
 * Keeps a single manager between the PdfController taken from TradingControl and one UI listener.
 * Request methods record what was asked for, such as the symbol, selected expiry and flags, and
 * forward it to the controller. Controller callbacks post onto a Handler, store the reply in a
 * field and notify the listener with a change code that it may filter through isAllowed. The
 * no-argument Handler binds to the Looper of the thread that calls init, so replies are stored and
 * delivered there. In test builds a symbol requested before login is held in pendingPdf and
 * replayed by processPendingRequest.
 */
package atws.activity.pdf;

import android.os.Handler;

import app.LogUtils;
import app.pdf.ForecastType;
import app.pdf.PdfContractChange;
import app.pdf.PdfController;
import app.pdf.PdfExpiry;
import app.pdf.PdfListener;
import app.pdf.PdfMod;
import app.pdf.PdfPerformanceDetailsReply;
import app.pdf.PdfRiskMessage;
import app.pdf.PdfStrategiesReply;
import app.pdf.PdfStrategyDetailsReply;
import app.pdf.PdfStrategyValues;
import app.pdf.ScannerType;

import atws.app.AppRegistry;
import atws.app.SessionClient;

import app.login.UserCredentials;
import com.connection.connect.ProductType;
import messages.MessageProxy;
import pricing.TradingControl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * PDF request manager, pass the request to PdfController then process the replies
 */
public class PdfRequestManager implements PdfListener {
    private static PdfRequestManager instance;
    /**
     * Volatile because request methods replace it while posted runnables read it; readers copy it
     * to a local before the null check so it cannot change between the check and the call.
     */
    private volatile PdfRequestListener listener;
    private PdfStrategiesReply update;
    /**
     * Set to null by resetState, so getContractList can return null until the next contract change
     * arrives.
     */
    private List<PdfExpiry> contractList = new ArrayList<PdfExpiry>();
    private String pdfName;
    private PdfRiskMessage status;
    private PdfStrategyValues contract;
    private PdfPerformanceDetailsReply preset;
    private PdfStrategyDetailsReply details;
    private final Handler handler = new Handler();
    /**
     * Taken from the last contract change's isStock; requestForecast honors useBounds only when
     * this is true.
     */
    private boolean hasPricing;
    private String pendingPdf;
    private String selectedContract;
    private boolean contractRequested;

    /**
     * Null until init has run.
     */
    public static PdfRequestManager getInstance() {
        return instance;
    }

    public static PdfRequestManager instance() {
        return getInstance();
    }

    public String getPdfName() {
        return pdfName;
    }

    public List<PdfExpiry> getContractList() {
        return contractList;
    }

    public String getSelectedContract() {
        return selectedContract;
    }

    public boolean isContractRequested() {
        return contractRequested;
    }

    public PdfStrategyValues getContract() {
        return contract;
    }

    public PdfStrategiesReply getUpdate() {
        return update;
    }

    public PdfPerformanceDetailsReply getPreset() {
        return preset;
    }

    public PdfRiskMessage getStatus() {
        return status;
    }

    public PdfStrategyDetailsReply getDetails() {
        return details;
    }

    /**
     * @param listener listener on UI side
     */
    public void setListener(PdfRequestListener listener) {
        this.listener = listener;
    }

    private static TradingControl getAppContext() {
        return TradingControl.getInstance();
    }

    private static PdfController getRequestService() {
        return getAppContext().getSecurityState();
    }

    /**
     * Create the singleton instance if it does not exist yet
     */
    public static void init() {
        if (instance == null) {
            instance = new PdfRequestManager();
        }
    }

    private PdfRequestManager() {
        // Registers itself with the controller so its replies arrive in the callbacks below.
        getRequestService().setListener(this);
    }

    /**
     * Stop contract request
     */
    public void disconnect() {
        // Calls the controller's no-argument requestPdf, then clears local state and drops the
        // listener, so replies arriving afterwards reach no listener until one is set again.
        getRequestService().requestPdf();
        reset();
        listener = null;
    }

    public void reset() {
        resetState(false);
    }

    /**
     * The name, contract list, selected expiry and current values are always cleared; with full
     * set the controller is reset as well.
     */
    public void resetState(boolean full) {
        pdfName = null;
        contractList = null;
        selectedContract = null;
        clearContract();
        if (full) {
            getRequestService().reset();
        }
    }

    public void clearContract() {
        contract = null;
        update = null;
    }

    /**
     * Once the session is ready: requeries the opened PDF subscription and starts a pending
     * request, if any.
     */
    public void refresh() {
        processPendingRequest();
    }

    /** Requery opened PDF subscription and start a pending request, if any */
    public void processPendingRequest() {
        PdfChartSubscription subs = (PdfChartSubscription) AppRegistry.getSubscription(AppRegistry.PdfKey);
        if (subs != null) {
            subs.markForRequery();
        }
        // Cleared before loadPdf so that, if login is still not done, loadPdf can store it again.
        String userSymbol = pendingPdf;
        if (userSymbol != null) {
            pendingPdf = null;
            LogUtils.logValue("Delayed PDF contract request start:" + userSymbol, true);
            loadPdf(userSymbol);
        }
    }

    /**
     * Start contract request for given user symbol
     *
     * @param userSymbol user symbol
     * @param listener   listener where to report progress events
     */
    public void requestPdf(String userSymbol, PdfRequestListener listener) {
        this.listener = listener;
        loadPdf(userSymbol);
    }

    private void loadPdf(String userSymbol) {
        // Only test builds wait for the session: if no session exists a login with empty
        // credentials is started, and the symbol is kept until processPendingRequest retries it.
        if (TradingControl.isTestBuild() && (!SessionClient.getInstance().isSessionReady() || !getAppContext().isConnected())) {
            if (!SessionClient.getInstance().hasSession()) {
                SessionClient.getInstance().login(UserCredentials.EMPTY, ProductType.PROB_LAB);
            }
            pendingPdf = userSymbol;
            LogUtils.logValue("Delaying PDF contract request till login done:" + userSymbol, true);
        } else {
            // Clears the previous symbol's state before the new request so its expiries and values
            // are not shown for the new one.
            reset();
            pdfName = userSymbol;
            pendingPdf = null;
            getRequestService().requestPdfForSymbol(userSymbol);
        }
    }

    /**
     * Start auto refresh request for particular market
     *
     * @param listener       listener where to report progress events
     * @param contractMarket contract market string
     */
    public void loadContract(PdfRequestListener listener, String contractMarket, boolean retry) {
        this.listener = listener;
        selectedContract = contractMarket;
        contract = null;
        contractRequested = true;
        getRequestService().requestMarketPdf(selectedContract, retry);
        // Posted rather than called directly, so the listener hears about the cleared contract
        // after this method returns, on the handler's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyListener("PM_PC");
            }
        });
    }

    public void loadFromRequest(PdfMod request, PdfRequestListener listener) {
        this.listener = listener;
        this.contractRequested = true;
        // Current values are dropped only for a resetting modification; otherwise they stay until
        // the new reply arrives.
        if (request.isReset()) {
            contract = null;
        }
        getRequestService().requestPdfMod(request);
    }

    public void requestForecast(PdfRequestListener listener, boolean markChanged, int timeout, boolean useBounds, ScannerType type) {
        this.listener = listener;
        // Example: useBounds true while the last contract change was not a stock sends false.
        useBounds &= hasPricing;
        // Cleared so getUpdate returns null until onStrategyRows delivers new rows.
        update = null;
        getRequestService().requestStrategyRows(markChanged, timeout, ForecastType.MyForecast,
                useBounds, type);
    }

    public void requestPdfWithFilter(String conId, ScannerType type, PdfRequestListener listener) {
        this.listener = listener;
        List<String> conIds = new ArrayList<String>();
        conIds.add(conId);
        // Asks for one contract's details, scoped to the currently selected expiry.
        getRequestService().requestStrategyDetails(conIds, type, selectedContract);
    }

    /**
     * Load error from PDF controller
     *
     * @param sym     symbol
     * @param message message
     * @param code    code
     * @param critical critical
     * @param msg     message proxy
     */
    @Override
    public void onError(final String sym, final String message, final Integer code, final boolean critical,
                        final MessageProxy msg) {
        // Errors go straight to onLoadError and skip the isAllowed filter.
        handler.post(new Runnable() {
            public void run() {
                PdfRequestListener l = listener;
                if (l != null) {
                    l.onLoadError(sym, message, code, critical, msg);
                }
            }
        });
    }

    /**
     * PDF controller event contract change
     *
     * @param m message containing data
     */
    @Override
    public void onContractChange(final PdfContractChange m) {
        handler.post(new Runnable() {
            public void run() {
                contractList = Arrays.asList(m.getExpiries());
                pdfName = m.getUserSymbol();
                PdfRequestManager.this.hasPricing = m.isStock();
                preset = null;
                // If several expiries are flagged default the last one wins; if none is,
                // selectedContract keeps its earlier value.
                for (PdfExpiry exp : contractList) {
                    if (exp.isDefaultExpiry()) {
                        selectedContract = exp.getExpiry();
                    }
                }
                notifyListener("PU");
            }
        });
    }

    /**
     * PDF contract values reply
     */
    @Override
    public void onStrategyValues(final PdfStrategyValues reply) {
        // Cleared at once on the calling thread, before the posted runnable stores the value.
        contractRequested = false;
        handler.post(new Runnable() {
            public void run() {
                contract = reply;
                notifyListener("PM_PC");
            }
        });
    }

    /**
     * PDF forecast change
     *
     * @param m forecast change message
     */
    @Override
    public void onStrategyRows(final PdfStrategiesReply m) {
        handler.post(new Runnable() {
            public void run() {
                update = m;
                notifyListener(PdfStrategiesReply.strategiesCode);
            }
        });
    }

    /**
     * PDF bounds reply
     *
     * @param m bounds message
     */
    @Override
    public void onBounds(final PdfPerformanceDetailsReply m) {
        handler.post(new Runnable() {
            public void run() {
                preset = m;
                notifyListener(PdfPerformanceDetailsReply.presetCode);
            }
        });
    }

    /**
     * PDF risk reply
     *
     * @param r risk message
     */
    @Override
    public void onRiskReply(final PdfRiskMessage r) {
        handler.post(new Runnable() {
            public void run() {
                status = r;
                notifyListener("PP");
            }
        });
    }

    /**
     * PDF strategy details
     *
     * @param d details message
     */
    @Override
    public void onStrategyDetails(final PdfStrategyDetailsReply d) {
        handler.post(new Runnable() {
            public void run() {
                details = d;
                notifyListener(PdfStrategyDetailsReply.detailsCode);
            }
        });
    }


    /**
     * Notify UI about controller replies
     *
     * @param code change code
     */
    private void notifyListener(String code) {
        PdfRequestListener l = listener;
        if (l != null) {
            // The listener decides per code whether it wants the event; a rejected code is
            // dropped, not queued.
            if (l.isAllowed(code)) {
                l.onSymbolLoaded(code);
            }
        }
    }
}
