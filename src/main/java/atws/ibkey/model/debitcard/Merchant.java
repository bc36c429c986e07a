/*
 * Wraps a debit card merchant from the IB Key API as a parcelable value holding the raw merchant
 * name, a name for display and a formatted expiration period. The public constructor derives the
 * display name, swapping in a localized string when the merchant asks for the standard label, and
 * formats the timeout as a duration. The parcel constructor restores these three strings in the
 * order writeToParcel writes them.
 */
package atws.ibkey.model.debitcard;

import AlvoVik.DebitCardMerchant;

import android.os.Parcel;
import android.os.Parcelable;

import app.DateUtils;
import app.LogUtils;
import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;

public class Merchant implements Parcelable {

    /**
     * Compared ignoring case against the raw merchant name; a match only leads to substitution
     * when the merchant's use-standard-label flag is set.
     */
    private static String standardPurchaseLabel = "standard purchase";

    private final String merchantName;
    private final String displayName;
    private final String expiration;

    public String getMerchantName() {
        return merchantName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getExpiration() {
        return expiration;
    }

    public boolean hasDistinctName() {
        // Compared by reference. resolveName hands back the same object when it does not
        // substitute, and the parcel constructor reuses merchantName when no separate name was
        // written, so both cases give false.
        return merchantName != displayName;
    }

    public Merchant(DebitCardMerchant merchant) {
        this.merchantName = merchant.merchantName;
        this.displayName = resolveName(merchant.merchantName, merchant.useStandardLabel);
        // Seconds are scaled to milliseconds before formatting, e.g. a timeout of 90 becomes
        // 90000; the L suffix keeps the product in long arithmetic.
        this.expiration = DateUtils.formatDuration(1000L * merchant.timeoutSeconds);
        if (expiration == null) {
            LogUtils.logVerbose("Expiration period (timeout) is " + merchant.timeoutSeconds + "ms for " + merchant.merchantName + " merchant.");
        }
    }

    private Merchant(Parcel in) {
        this.merchantName = in.readString();
        String name = in.readString();
        this.expiration = in.readString();
        // A null second string means the display name is the raw name, as written by
        // writeToParcel.
        this.displayName = name == null ? merchantName : name;
    }

    private String resolveName(String name, boolean useLabel) {
        if (useLabel && standardPurchaseLabel.equalsIgnoreCase(name)) {
            return ResourceLookup.getString(AppResources.StringRes.IBKEY_DEBITCARD_MERCHANT_STANDARD);
        } else {
            return name;
        }
    }

    @Override public String toString() {
        return displayName;
    }

    // Parcelable implementation
    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(merchantName);
        // Writes null instead of repeating the name when the display name is not a separate
        // object; the parcel constructor maps that null back to merchantName.
        dest.writeString(hasDistinctName() ? displayName : null);
        dest.writeString(expiration);
    }

    public static final Creator<Merchant> CREATOR = new Creator<Merchant>() {
        @Override public Merchant createFromParcel(Parcel in) {
            return new Merchant(in);
        }

        @Override public Merchant[] newArray(int size) {
            return new Merchant[size];
        }
    };
}
