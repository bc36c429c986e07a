package AlvoVik;

/**
 * A debit card linked to the key: its number (PRN) and whether it is locked (disabled).
 */
public final class DebitCard {
    public String prn;
    public boolean locked;

    public DebitCard(String prn, boolean locked) {
        this.prn = prn;
        this.locked = locked;
    }

    @Override
    public String toString() {
        return "DebitCard{locked=" + locked + "}";
    }
}
