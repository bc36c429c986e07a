package AlvoVik;

/**
 * A phone number the service knows for the user, offered as second factor (SMS).
 */
public final class ChallengeInfo {
    public final String number;
    public final PhoneType type;
    public final String locale;

    public ChallengeInfo(String number, PhoneType type, String locale) {
        this.number = number;
        this.type = type;
        this.locale = locale;
    }

    @Override
    public String toString() {
        return type + " " + locale;
    }
}
