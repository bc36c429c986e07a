/*
 * Wraps a payment request for display in a list and parcels it between Android components. The
 * constructor and updateRequest both pass through applyRequest, which copies the optional flags,
 * derives the date fields, sets the status message through updateStatus, and builds one child
 * wrapper for each aggregate request. The display, status and detail strings are spanned text that
 * is built lazily on first access and cached in fields. writeToParcel and the private Parcel
 * constructor must read and write the same fields in the same order.
 */
package atws.ibkey.model.directdebit;

import AlvoVik.PaymentRequest;
import AlvoVik.PaymentRequest.RequestState;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;

import app.LogUtils;

import atws.shared.AppResources.StringRes;
import atws.shared.lang.ResourceLookup;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DirectDebitRequest implements RequestType {
    /**
     * Shared by every instance; applyRequest sets it to the request date before reading the month
     * and day from it.
     */
    private static final Calendar calendar = Calendar.getInstance();
    private static final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

    private String monthName;
    private String dayOfMonth;
    private String dateText;
    private SpannableStringBuilder detailText;
    /**
     * Cached result of buildDisplayText; it is package-visible, unlike the other cached strings.
     */
    CharSequence displayText;
    /**
     * Null means it is built on demand with colors. It holds the plain message for states whose
     * status needs no coloring.
     */
    private CharSequence statusText;

    @Deprecated
    private boolean legacy;
    private boolean allowsCancel;
    private boolean allowsAmend;

    private String statusMessage;
    /**
     * One wrapper per aggregate of the request; this is an empty array, not null, when there are
     * none.
     */
    private DirectDebitRequest[] children;
    private boolean formatAsDate;
    private boolean selected;
    private PaymentRequest request;
    private Account listener;

    public Account getListener() {
        return listener;
    }

    public long getRequestId() {
        return request.requestId;
    }

    public String getMonthName() {
        return monthName;
    }

    public String getDayOfMonth() {
        return dayOfMonth;
    }

    public String getDateText() {
        return dateText;
    }

    public long getTimestamp() {
        return request.updateDeadline;
    }

    /**
     * Built and cached on the first call, so the color given on later calls has no effect until
     * the cache is cleared.
     */
    public CharSequence getDisplayText(int affirmedColor) {
        return displayText != null ? displayText : buildDisplayText(affirmedColor);
    }

    public CharSequence getStatusText(int rejectedColor, int neuteralColor) {
        return statusText != null ? statusText : buildStatusText(rejectedColor, neuteralColor);
    }

    public CharSequence getDetailText(int rejectedColor) {
        return detailText != null ? detailText : buildDetailText(rejectedColor);
    }

    public boolean allowsCancel() {
        return allowsCancel;
    }

    public boolean allowsAmend() {
        return allowsAmend;
    }

    public boolean isSelected() {
        return selected;
    }

    public DirectDebitRequest[] getChildren() {
        return children;
    }

    /**
     * Gives the list row kind: 1 for the month/day layout, 2 for the full date-time layout, and 3
     * for that layout while selected.
     */
    @Override
    public int getType() {
        return formatAsDate ? (selected ? 3 : 2) : 1;
    }

    public void setSelected(boolean value) {
        selected = value;
    }

    public DirectDebitRequest(PaymentRequest request, Account listener) {
        this.listener = listener;
        applyRequest(request);
    }

    /**
     * Restores the fields in the exact order writeToParcel wrote them. The request date is not
     * parcelled and comes back as Long.MIN_VALUE.
     */
    private DirectDebitRequest(Parcel in) {
        long requestId = in.readLong();
        // The state travels as its ordinal, so both ends depend on the same constant order in
        // RequestState.
        RequestState state = PaymentRequest.RequestState.values()[in.readInt()];
        float amount = in.readFloat();
        String currency = in.readString();
        String bank = in.readString();

        monthName = in.readString();
        dayOfMonth = in.readString();
        dateText = in.readString();

        long updateDeadline = in.readLong();

        formatAsDate = in.readByte() != 0;
        legacy = in.readByte() != 0;
        allowsCancel = in.readByte() != 0;
        allowsAmend = in.readByte() != 0;

        selected = in.readByte() != 0;

        statusMessage = in.readString();
        // Matches updateStatus: canceled, pending and rejected requests leave the status text null
        // so that it is colored on demand. The other states show the message as it is.
        statusText = state == RequestState.CANCELED || state == RequestState.PENDING || state == RequestState.REJECTED
                ? null
                : statusMessage;

        // Children are restored from their own parcelled form. The rebuilt request has null
        // aggregates, and the listener is not parcelled.
        children = in.createTypedArray(CREATOR);

        request = new PaymentRequest(requestId, state, amount, currency, bank, Long.MIN_VALUE, updateDeadline, formatAsDate, legacy, allowsCancel, allowsAmend, null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(request.requestId);
        dest.writeInt(request.state.ordinal());
        dest.writeFloat(request.amount);
        dest.writeString(request.currency);
        dest.writeString(request.fromBank);

        dest.writeString(monthName);
        dest.writeString(dayOfMonth);
        dest.writeString(dateText);

        dest.writeLong(request.updateDeadline);

        dest.writeByte((byte) (formatAsDate ? 1 : 0));
        dest.writeByte((byte) (legacy ? 1 : 0));
        dest.writeByte((byte) (allowsCancel ? 1 : 0));
        dest.writeByte((byte) (allowsAmend ? 1 : 0));

        dest.writeByte((byte) (selected ? 1 : 0));

        dest.writeString(statusMessage);

        dest.writeTypedArray(children, flags);
    }

    /**
     * Lets Android rebuild instances, and arrays of them through createTypedArray, from a parcel.
     */
    public static final Parcelable.Creator<DirectDebitRequest> CREATOR = new Parcelable.Creator<DirectDebitRequest>() {
        @Override
        public DirectDebitRequest createFromParcel(Parcel in) {
            return new DirectDebitRequest(in);
        }

        @Override
        public DirectDebitRequest[] newArray(int size) {
            return new DirectDebitRequest[size];
        }
    };

    /**
     * A null flag from the server keeps the current value; on first construction the current
     * values are the false defaults.
     */
    private boolean pickFlag(boolean currenValue, Boolean newValue) {
        return newValue != null ? newValue : currenValue;
    }

    /**
     * Flag fields must be set before the date branch and updateStatus, since both read
     * formatAsDate.
     */
    private void applyRequest(PaymentRequest request) {
        this.request = request;

        formatAsDate = pickFlag(formatAsDate, this.request.updateAllowed);
        legacy = pickFlag(legacy, this.request.updateRequired);
        allowsCancel = pickFlag(allowsCancel, this.request.allowAuthAction);
        allowsAmend = pickFlag(allowsAmend, this.request.allowDenyAction);

        // With the full format, only dateText is set, for example a short date and time. Otherwise
        // the month name and day are set, for example "Mar" and "5" for a 5 March date in an
        // English locale.
        if (formatAsDate) {
            monthName = null;
            dayOfMonth = null;

            dateText = dateFormat.format(new Date(this.request.requestDate));

        } else {
            calendar.setTimeInMillis(request.requestDate);

            monthName = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
            dayOfMonth = Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));

            dateText = null;
        }

        // Resets statusMessage and statusText for the new state, which also drops any previously
        // colored status text.
        updateStatus(dateFormat);

        // Built anew on each apply, so existing children are replaced rather than updated in
        // place.
        children = new DirectDebitRequest[request.aggregates == null ? 0 : request.aggregates.size()];

        for (int i = 0; i < children.length; i++) {
            children[i] = new DirectDebitRequest(request.aggregates.get(i), listener);
        }
    }

    /**
     * Fills the resource's format argument with the update deadline rendered in the shared short
     * date-time format.
     */
    private void formatStatus(int resourceId, DateFormat dateFormat) {
        statusMessage = ResourceLookup.getFormattedString(resourceId, dateFormat.format(new Date(request.updateDeadline)));
    }

    private void updateStatus(DateFormat dateFormat) {
        switch (request.state) {
            case AFFIRMED:
                statusMessage = ResourceLookup.getString(StringRes.IBKEY_DIRECTDEBIT_REQUEST_AFFIRMED);
                statusText = statusMessage;
                break;

            case CANCELED:
                statusMessage = ResourceLookup.getString(StringRes.IBKEY_DIRECTDEBIT_REQUEST_CANCELLED);
                statusText = null;
                break;

            case CONFIRMED:
                statusMessage = ResourceLookup.getString(StringRes.IBKEY_DIRECTDEBIT_REQUEST_CONFIRMED);
                statusText = statusMessage;
                break;

            // A pending request shows its update deadline. Its status text stays null so
            // buildStatusText colors it.
            case PENDING:
                formatStatus(StringRes.IBKEY_DIRECTDEBIT_UPDATE_REQUIED_TITLE, dateFormat);
                statusText = null;
                break;

            // With the full date format, a processed request shows the deadline message; otherwise
            // it shows the plain processed message.
            case PROCESSED:
                if (formatAsDate) {
                    formatStatus(StringRes.IBKEY_DIRECTDEBIT_UPDATE_POSSIBLE_TITLE, dateFormat);
                } else {
                    statusMessage = ResourceLookup.getString(StringRes.IBKEY_DIRECTDEBIT_REQUEST_PROCESSED);
                }
                statusText = statusMessage;
                break;

            case REJECTED:
                statusMessage = ResourceLookup.getString(StringRes.IBKEY_DIRECTDEBIT_REQUEST_REJECTED);
                statusText = null;
                break;

            // Unexpected states are logged and shown by their enum name without coloring.
            default:
                LogUtils.logFailure("Unknown sate is arrived for a Direct Debit request: " + request.state.name());
                statusMessage = request.state.name();
                statusText = statusMessage;
                break;
        }
    }

    /**
     * Spans the whole text with one foreground color.
     */
    private SpannableString colorize(CharSequence text, int color) {
        SpannableString result = new SpannableString(text);
        result.setSpan(new ForegroundColorSpan(color), 0, result.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return result;
    }

    /**
     * Only canceled and rejected requests get the bank name colored; other states show it plain.
     */
    private CharSequence buildDisplayText(int affirmedColor) {
        displayText = request.state == RequestState.CANCELED || request.state == RequestState.REJECTED
                ? colorize(request.fromBank, affirmedColor)
                : request.fromBank;
        return displayText;
    }

    /**
     * Reached only while statusText is null, that is for canceled, pending and rejected states:
     * canceled uses the neutral color, and the other two use the rejected color.
     */
    private CharSequence buildStatusText(int rejectedColor, int neuteralColor) {
        statusText = (CharSequence) (request.state == RequestState.CANCELED ? colorize(statusMessage, neuteralColor) : colorize(statusMessage, rejectedColor));
        return statusText;
    }

    /**
     * Builds, for example, "12.5 EUR" from amount 12.5 and currency "EUR". The span then covers
     * the last 3 characters, so the currency code draws at 80% size.
     */
    private SpannableStringBuilder buildDetailText(int rejectedColor) {
        detailText = new SpannableStringBuilder()
                .append(Float.toString(request.amount)).append(" ").append(request.currency);
        RelativeSizeSpan ss = new RelativeSizeSpan(0.8f);
        detailText.setSpan(ss, detailText.length() - request.currency.length(), detailText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Canceled and rejected amounts are struck through and colored across the full text.
        if (request.state == RequestState.CANCELED || request.state == RequestState.REJECTED) {
            detailText.setSpan(new StrikethroughSpan(), 0, detailText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            detailText.setSpan(new ForegroundColorSpan(rejectedColor), 0, detailText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return detailText;
    }

    /**
     * Walks every child recursively so the whole tree shares the same listener.
     */
    public void setListener(Account value) {
        listener = value;

        for (int i = children.length - 1; i >= 0; i--) {
            children[i].setListener(value);
        }
    }

    /**
     * Clears the cached detail text and the selection so they are rebuilt and reset for the new
     * data. The status text is reset by applyRequest itself.
     */
    public void updateRequest(PaymentRequest request) {
        detailText = null;

        selected = false;

        applyRequest(request);
    }
}
