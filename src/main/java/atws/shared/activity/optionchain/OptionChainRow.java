/*
 * Holds one strike's call and put data for the option chain table, plus the row's request state.
 * Each side is a separate leg data object chosen by the boolean call flag, and the named readers
 * and writers forward to fields of that object. Cell text for the table comes from two field
 * messages, one per side, which setQuote fills. The request state moves from NOT_REQUESTED towards
 * full receipt, and a row with an empty strike starts as received.
 */
package atws.shared.activity.optionchain;

import app.LogUtils;
import app.rows.Row;

import atws.shared.app2.LabelFormatter;
import atws.shared.columns.Flag;

import optionchain.OptionChainLegData;

public class OptionChainRow extends Row implements LabelFormatter {

    /**
     * Inside this class only the constructor, resetRequest and toggleReceived change the state;
     * REQUESTED is set from outside through setRequestState.
     */
    public enum RequestState {NOT_REQUESTED, REQUESTED, RECEIVED_PARTIALLY, RECEIVED}

    private RequestState requestState = RequestState.NOT_REQUESTED;

    private final String strike;
    /**
     * One message per side that collects merged fields; getCellText reads from these.
     */
    private final messages.FieldMessage callQuote = new messages.FieldMessage("");
    private final messages.FieldMessage putQuote = new messages.FieldMessage("");

    private final OptionChainLegData primaryData;
    private final OptionChainLegData secondaryData;

    /**
     * An empty strike marks a placeholder row that needs no data, so it starts as RECEIVED.
     */
    public OptionChainRow(String aStrike) {
        strike = aStrike;


        primaryData = new OptionChainLegData(aStrike);
        secondaryData = new OptionChainLegData(aStrike);


        if (LogUtils.isEmptyText(strike)) {
            requestState = RequestState.RECEIVED;
        }
    }

    public String getStrike() {
        return strike;
    }

    public RequestState getRequestState() {
        return requestState;
    }

    /**
     * true selects the call side (primaryData), false the put side.
     */
    public OptionChainLegData getData(boolean call) {
        return call ? primaryData : secondaryData;
    }

    /**
     * Each reader returns one field of the chosen side. The field read is not always the one the
     * same-named writer sets: bid(true) reads getLast, while bid(v, true) calls setBid.
     */
    public String bid(boolean call) {
        return getData(call).getLast();
    }

    public String ask(boolean call) {
        return getData(call).getBid();
    }

    public String last(boolean call) {
        return getData(call).getAsk();
    }

    public String volume(boolean call) {
        return getData(call).getAskSize();
    }

    public String openInterest(boolean call) {
        return getData(call).getBidSize();
    }

    public String delta(boolean call) {
        return getData(call).getDelta();
    }

    public String gamma(boolean call) {
        return getData(call).getGamma();
    }

    public String theta(boolean call) {
        return getData(call).getTimeValue();
    }

    public String vega(boolean call) {
        return getData(call).getVega();
    }

    public String impliedVol(boolean call) {
        return getData(call).getDescription();
    }

    public String change(boolean call) {
        return getData(call).getExchange();
    }

    public Double theoPrice(boolean call) {
        return getData(call).getPrice();
    }

    public String statusText(boolean call) {
        return getData(call).getStatusText();
    }

    public void setPrice(Double price, boolean call) {
        getData(call).setPrice(price);
    }

    public void setRequestState(RequestState rs) {
        requestState = rs;
    }

    public void setLabel(String val, boolean call) {
        getData(call).setLegConid(val);
    }

    public void setText(String val, boolean call) {
        getData(call).setMultiplier(val);
    }

    public void setStatus(String val, boolean call) {
        getData(call).setLast(val);
    }

    public void bid(String val, boolean call) {
        getData(call).setBid(val);
    }

    public void ask(String val, boolean call) {
        getData(call).setAsk(val);
    }

    public void last(String val, boolean call) {
        getData(call).setAskSize(val);
    }

    public void volume(String val, boolean call) {
        getData(call).setBidSize(val);
    }

    public void openInterest(String val, boolean call) {
        getData(call).setDelta(val);
    }

    public void delta(String val, boolean call) {
        getData(call).setGamma(val);
    }

    public void gamma(String val, boolean call) {
        getData(call).setVega(val);
    }

    public void theta(String val, boolean call) {
        getData(call).setTheta(val);
    }

    public void vega(String val, boolean call) {
        getData(call).setTimeValue(val);
    }

    public void impliedVol(String val, boolean call) {
        getData(call).setDescription(val);
    }

    public void change(String val, boolean call) {
        getData(call).setExchange(val);
    }

    /**
     * Merges msg into the message kept for that side; the message object itself is never replaced.
     */
    public void setQuote(messages.FieldMessage msg, boolean call) {
        if (call) {
            callQuote.mergeFrom(msg);
        } else {
            putQuote.mergeFrom(msg);
        }

    }

    @Override
    public String toString() {
        return "OptionChainRow[strike=" + strike + "] [CALL:" + callQuote + "] [PUT:" + putQuote + "]";
    }

    public boolean isStrikeEmpty() {
        return LogUtils.isEmptyText(strike);
    }

    /**
     * Only an outstanding request is undone; rows that are partially or fully received keep their
     * state.
     */
    public void resetRequest() {
        if (requestState == RequestState.REQUESTED) {
            requestState = RequestState.NOT_REQUESTED;
        }

    }

    /**
     * RECEIVED_PARTIALLY goes to RECEIVED and every other state goes to RECEIVED_PARTIALLY. From
     * NOT_REQUESTED, two calls give RECEIVED, and a third call goes back to RECEIVED_PARTIALLY.
     */
    public void toggleReceived() {
        if (getRequestState() == RequestState.RECEIVED_PARTIALLY) {
            setRequestState(RequestState.RECEIVED);
        } else {
            setRequestState(RequestState.RECEIVED_PARTIALLY);
        }
    }

    /**
     * An enabled flag selects the call message, and a disabled or null flag selects the put
     * message; a null flag is also logged as a failure.
     */
    @Override
    public String getCellText(int tag, Flag params) {
        if (params == null) {
            LogUtils.logFailure("OptionChainRow.getFixValue: params is undefined.");
        }
        return params != null && params.getEnabled() ? callQuote.getFieldValue(tag) : putQuote.getFieldValue(tag);
    }
}
