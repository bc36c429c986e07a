/*
 * Holds the state behind the close-currency sheet and turns responses into data the sheet can
 * show. A request for the listed symbols runs on a worker when the stage is LOAD_PREVIEW, either
 * on subscribe or when reloadPreview is called. Responses reach ResponseListener, which builds an
 * OrderPreview from the message fields and its JSON payload and hands it to the bound fragment.
 * The preview and the current stage are kept here so onBindFragment can replay them to a new
 * fragment. Submitting builds a prompt request from the stored preview's account and rate, and
 * outcomes reach the fragment through showOrderResult.
 */
package atws.activity.fxconversion;

import app.LogUtils;
import app.UserCredentials;

import atws.activity.base.DialogFragmentHost;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StatefulActivityBinder;
import atws.shared.dialog.ActionDialog;
import atws.shared.util.ViewUtils;

import contract.PromptRequest;

import app.handlers.AbstractFixHandler;

import java.util.ArrayList;
import java.util.List;

import messages.FixFieldMap;
import messages.Message2;
import messages.MessageProxy;
import messages.core.FixTags;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloseCurrencyController extends StatefulActivityBinder {

    public static class OrderPreview {

        private final String accountId;
        private final String date;
        private String rateFrom;
        private String rateTo;
        private final List<ContractRow> contracts = new ArrayList<>();
        private UserCredentials commission;
        private UserCredentials total;
        private String orderType;
        private String routing;

        public OrderPreview(MessageProxy fix) {
            FixFieldMap fields = fix.getFields();
            accountId = FixTags.requestId.get(fields);
            date = FixTags.warningMessage.get(fields);
            final String rates = LogUtils.orEmpty(FixTags.messageOptions.get(fields));
            // Exactly two parts are required, e.g. "1.10;0.91" gives rateFrom 1.10 and rateTo
            // 0.91; any other count leaves both rates null.
            final String[] split = rates.split(";");
            if (split.length == 2) {
                rateFrom = split[0];
                rateTo = split[1];
            }

            final String payload = FixTags.jsonPayload.get(fields);
            // Without a payload, contracts stays empty and commission, total, order type and
            // routing stay null.
            if (payload != null) {
                try {
                    JSONObject json = new JSONObject(payload);
                    final JSONArray contractsJson = json.getJSONArray("contracts");
                    // Each element must be an object with all four ContractRow keys; a missing key
                    // throws and ends the parse.
                    for (int i = 0; i < contractsJson.length(); i++) {
                        JSONObject contractJson = (JSONObject) contractsJson.get(i);
                        contracts.add(new ContractRow(contractJson));
                    }
                    // Only the first commission entry and the first total entry are used.
                    JSONObject commissionJson = (JSONObject) json.getJSONArray("commissions").get(0);
                    commission = new UserCredentials(commissionJson.getString("currency"), commissionJson.getString("value"));
                    JSONObject totalJson = (JSONObject) json.getJSONArray("total").get(0);
                    total = new UserCredentials(totalJson.getString("currency"), totalJson.getString("value"));
                    orderType = json.getString("order_type");
                    routing = json.getString("routing");
                } catch (JSONException e) {
                    LogUtils.logError(e.getMessage(), e);
                }
            }
        }

        public String getAccountId() {
            return accountId;
        }

        public String getRateFrom() {
            return rateFrom;
        }

        public String getRateTo() {
            return rateTo;
        }

        public List<ContractRow> getContracts() {
            return contracts;
        }

        public UserCredentials getCommission() {
            return commission;
        }

        public UserCredentials getTotal() {
            return total;
        }

        public String getOrderType() {
            return orderType;
        }

        public String getRouting() {
            return routing;
        }
    }

    public static class ContractRow {

        private final String amountFrom;
        private final String amountTo;
        private final String currencyFrom;
        private final String currencyTo;

        public String getAmountFrom() {
            return amountFrom;
        }

        public String getAmountTo() {
            return amountTo;
        }

        public String getCurrencyFrom() {
            return currencyFrom;
        }

        public String getCurrencyTo() {
            return currencyTo;
        }

        /**
         * Every key is required: getString throws JSONException when one is absent, and
         * OrderPreview catches it for the whole payload.
         */
        public ContractRow(JSONObject json) throws JSONException {
            amountFrom = json.getString("amount_from");
            amountTo = json.getString("amount_to");
            currencyFrom = json.getString("currency_from");
            currencyTo = json.getString("currency_to");
        }
    }

    /**
     * Last preview received, null until a response arrives; replayed by onBindFragment and read
     * when submitting.
     */
    private OrderPreview preview;

    private ResponseListener listener = new ResponseListener();

    private class ResponseListener extends AbstractFixHandler {

        @Override
        protected void handleMessage(MessageProxy fix) {
            // Tag 35 is the FIX message type; together with the sub type it decides between
            // reporting an order result and building a preview.
            final String msgType = fix.getValue(35);
            final String subType = FixTags.subType.get(fix.getFields());
            if (LogUtils.equalsOrEmpty("", msgType) && LogUtils.equalsOrEmpty("", subType)) {
                // With no fragment bound, the result is dropped; a null result is shown as
                // success.
                if (getFragment() != null) {
                    ((CloseCurrencyBottomSheetFragment) getFragment()).showOrderResult(null);
                }
            } else if ("".equals(msgType) && "".equals(subType)) {
                // Stored before the fragment is notified, so a fragment bound later still receives
                // it through onBindFragment.
                preview = new OrderPreview(fix);
                // the request is done: its state is cleared
                CloseCurrencyController.this.setRow(requestTask);
                if (getFragment() != null) {
                    ((CloseCurrencyBottomSheetFragment) getFragment()).showPreview(preview);
                }
            }
        }

        @Override
        protected void handleText(String message) {
            // Free text is treated as a failure and passed on as the error to show.
            if (getFragment() != null) {
                ((CloseCurrencyBottomSheetFragment) getFragment()).showOrderResult(message);
            }
        }
    }

    public CloseCurrencyController(BaseSubscription.SubscriptionKey key, List<String> currencySymbols) {
        super(key);
        this.currencySymbols = currencySymbols;
        // If the user earlier ticked the box on the warning, the warning page is skipped and the
        // controller starts in LOAD_PREVIEW.
        previewState = ActionDialog.isSuppressed(144) ?
                CloseCurrencyBottomSheetFragment.PreviewState.LOAD_PREVIEW : CloseCurrencyBottomSheetFragment.PreviewState.SHOW_WARNING;
    }

    private CloseCurrencyBottomSheetFragment.PreviewState previewState;

    public CloseCurrencyBottomSheetFragment.PreviewState getPreviewState() {
        return previewState;
    }

    /**
     * Started on a worker through startOnWorker; run2 builds a new OrderRequest from the current
     * symbols on each run.
     */
    private StatefulActivityBinder.ActionState requestTask = new ActionState(false) {
        @Override
        protected void run2() {
            addChild(new OrderRequest(currencySymbols));
        }
    };

    List<String> currencySymbols;

    /**
     * The fragment calls this on every stage change, so getPreviewState reports the page last
     * shown.
     */
    public void setRow(CloseCurrencyBottomSheetFragment.PreviewState state) {
        this.previewState = state;
    }

    @Override
    protected void subscribe() {
        // Only LOAD_PREVIEW starts a request on subscribe; in SHOW_WARNING the request waits for
        // Continue, which calls reloadPreview.
        if (previewState == CloseCurrencyBottomSheetFragment.PreviewState.LOAD_PREVIEW) {
            requestTask.startOnWorker();
        }
    }

    @Override
    protected void onBindFragment(DialogFragmentHost callback) {
        if (callback instanceof CloseCurrencyBottomSheetFragment) {
            CloseCurrencyBottomSheetFragment m_activity = (CloseCurrencyBottomSheetFragment) callback;
            // Replays the stored preview; while it is still null, the fragment shows the stored
            // stage instead.
            m_activity.showPreview(preview);
        }
    }

    @Override
    protected void unsubscribe() {
    }

    public void reloadPreview() {
        requestTask.startOnWorker();
    }

    public void submitOrder() {
        // Passing true selects rateFrom for the prompt request.
        setChildrenSubscribed(true);
    }

    private void setChildrenSubscribed(final boolean placeOrder) {
        // Nothing happens without a preview, so submitting before one has arrived has no effect.
        if (preview != null) {
            new PromptRequest(preview.getAccountId(),
                    placeOrder ? preview.getRateFrom() : preview.getRateTo());
            // Answers with an empty reply after a delay instead of sending the request
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ViewUtils.sleep(3000);
                    // The reply is handled on this background thread, which is why the fragment
                    // posts its view changes to its handler.
                    listener.handleMessage(new MessageProxy(""));
                }
            }).start();
        }
    }

    static class OrderRequest extends Message2 {

        /**
         * Sets the symbols joined by bare commas and the percent amount to 100, e.g. USD and EUR
         * are sent as "USD,EUR".
         */
        public OrderRequest(List<String> currencySymbols) {
            super("");
            assignId();

            add(FixTags.subType.fromString(""));
            add(FixTags.symbol.fromString(joinCsv(currencySymbols)));
            add(FixTags.percentAmount.fromInt(100));
        }

        /**
         * Unlike the sheet's display join, no space follows each comma; an empty list gives an
         * empty string.
         */
        private String joinCsv(List<String> symbols) {
            final StringBuilder joined = new StringBuilder();
            for (int i = 0; i < symbols.size(); i++) {
                joined.append(symbols.get(i));
                if (i < symbols.size() - 1) {
                    joined.append(",");
                }
            }
            return joined.toString();
        }
    }

    public void addChild(Message2 request) {
        // Answers with an empty reply after a delay instead of sending the request
        new Thread(new Runnable() {
            @Override
            public void run() {
                ViewUtils.sleep(4000);
                // handleMessage runs directly on this new thread, not the UI thread, so any view
                // work must be posted by the fragment.
                listener.handleMessage(new MessageProxy(""));
            }
        }).start();
    }
}
