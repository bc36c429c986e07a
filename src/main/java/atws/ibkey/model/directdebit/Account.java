/*
 * Wraps one AccountRequest from the IB Key API as a parcelable request-list entry of type 0,
 * turning each raw request into a DirectDebitRequest that points back to this account. The parcel
 * form writes the account's scalar fields followed by the typed request array. On reading, the
 * AccountRequest is rebuilt with a null request list and the back references are set again.
 */
package atws.ibkey.model.directdebit;

import AlvoVik.AccountRequest;

import android.os.Parcel;
import android.os.Parcelable;

import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;

/**
 * Object that wraps AlvoVik AccountRequest object
 */

public class Account implements RequestType {
    private final AccountRequest account;
    private final DirectDebitRequest[] requests;
    /**
     * Filled on the first call to getAccountDisplayName and not parcelled, so a restored account
     * builds it again.
     */
    private String displayName;

    @Override
    public int getType() {
        return 0;
    }

    public String getAccountDisplayName() {
        return displayName != null ? displayName : buildDisplayName();
    }

    public boolean isEnabled() {
        return account.enrolled;
    }

    public DirectDebitRequest[] getRequests() {
        return requests;
    }

    public Account(AccountRequest account) {
        this.account = account;
        // One wrapper per raw request, kept at the same index.
        this.requests = new DirectDebitRequest[account.requests.length];
        for (int i = 0; i < requests.length; i++) {
            requests[i] = new DirectDebitRequest(account.requests[i], this);
        }
    }

    private Account(Parcel in) {
        String acctId = in.readString();
        String ibAcctId = in.readString();
        String routingNum = in.readString();
        boolean enabled = in.readByte() != 0;
        int days = in.readInt();
        requests = in.createTypedArray(DirectDebitRequest.CREATOR);
        // The raw request list is passed as null because the requests live only in the parcelled
        // typed array.
        this.account = new AccountRequest(acctId, ibAcctId, routingNum, enabled, days, null);
        // Each restored request gets this account as its listener again, since that link is not
        // stored in the parcel.
        for (int i = requests.length - 1; i >= 0; i--) {
            requests[i].setListener(this);
        }
    }

    // Parcelable implementation
    @Override public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(account.acctId);
        dest.writeString(account.ibAcctId);
        dest.writeString(account.routingNum);
        dest.writeByte((byte) (account.enrolled ? 1 : 0));
        dest.writeInt(account.days);
        dest.writeTypedArray(requests, flags);
    }

    public static final Parcelable.Creator<Account> CREATOR = new Parcelable.Creator<Account>() {
        @Override public Account createFromParcel(Parcel source) {
            return new Account(source);
        }

        @Override public Account[] newArray(int size) {
            return new Account[size];
        }
    };

    private String buildDisplayName() {
        // Joins the localized account label and the IB account id with one space, then caches the
        // result.
        displayName = ResourceLookup.getString(AppResources.StringRes.ACCOUNT_CAPS) + " " + account.ibAcctId;
        return displayName;
    }
}
