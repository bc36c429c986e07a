/*
 * Wraps an AlvoVik.DebitCard so that a card can be passed between Android components as a
 * Parcelable and shown with its number partly masked. Every constructor derives the masked number
 * once, from the card number. Lock state is read from and written to the wrapped object, so a
 * change made through setLocked is seen by anything else holding that same AlvoVik.DebitCard.
 */
package atws.ibkey.model.debitcard;

import android.os.Parcel;
import android.os.Parcelable;

import app.LogUtils;

public class DebitCard implements Parcelable {
    /**
     * The constructor that takes an AlvoVik.DebitCard keeps that object as it is instead of
     * building a new one.
     */
    private final AlvoVik.DebitCard card;

    public String getMaskedNumber() {
        return maskedNumber;
    }

    private String maskedNumber;

    public String getNumber() {
        return card.prn;
    }

    public boolean isLocked() {
        return card.locked;
    }

    public void setLocked(boolean value) {
        this.card.locked = value;
    }

    public DebitCard(AlvoVik.DebitCard card) {
        this.card = card;
        maskedNumber = maskNumber(card.prn);
    }

    public DebitCard(String number, boolean isLocked) {
        card = new AlvoVik.DebitCard(number, isLocked);
        maskedNumber = maskNumber(number);
    }

    /**
     * Fields are read in the order writeToParcel writes them: first the number string, then one
     * byte where any non-zero value means locked.
     */
    private DebitCard(Parcel source) {
        String number = source.readString();
        boolean b = source.readByte() != 0;
        card = new AlvoVik.DebitCard(number, b);
        maskedNumber = maskNumber(number);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must stay in step with the Parcel constructor, or the fields are read
        // back mismatched.
        dest.writeString(card.prn);
        dest.writeByte((byte) (card.locked ? 1 : 0));
    }

    public static final Parcelable.Creator<DebitCard> CREATOR = new Parcelable.Creator<DebitCard>() {
        @Override
        public DebitCard createFromParcel(Parcel source) {
            return new DebitCard(source);
        }

        @Override
        public DebitCard[] newArray(int size) {
            return new DebitCard[size];
        }
    };

    /** masks the leading half of the number (the first 7 characters for 12-character numbers) */
    public static String maskNumber(String value) {
        if (LogUtils.isNotEmpty(value)) {
            int len = value.length();
            // For example, the 10-character "1234567890" gives i=5 and becomes "xxxxx67890". A
            // 12-character number masks 7 and shows 5. An odd length of 9 masks 4.
            int i = len / 2;
            if (len == 12) {
                i = 7;
            }

            StringBuilder maskedWallet = new StringBuilder(value);
            for (int j = 0; j < i; j++) {
                maskedWallet.setCharAt(j, 'x');
            }
            return maskedWallet.toString();
        }
        // Null or empty input is returned unchanged.
        return value;
    }
}
