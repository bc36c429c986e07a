/*
 * A value holding a currency code, a description, a rate and a balance. A missing balance becomes
 * 0.0, which hasBalance treats as no balance. Equality compares codes only. convert moves an
 * amount between two rates, so every rate must share one base unit.
 */
package atws.activity.converter;

public class Currency {
    private String code;
    private String description;
    private double balance;
    private double rate;

    public String getCode() {
        return code;
    }

    public double getBalance() {
        return balance;
    }

    public double getRate() {
        return rate;
    }

    public boolean hasBalance() {
        return balance > 0.0;
    }

    Currency(String code, String description, double rate) {
        this(code, description, rate, null);
    }

    Currency(String code, String description, double rate, Double balance) {
        this.code = code;
        this.description = description;
        // A null balance becomes 0.0. The three-argument constructor always passes null.
        this.balance = balance == null ? 0.0 : balance;
        this.rate = rate;
    }

    /**
     * Description, balance and rate are ignored, so adapter lookups by indexOf and isSameCurrency
     * match on code alone. Two currencies without codes count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Currency) {
            String ownCode = this.getCode();
            String otherCode = ((Currency) o).getCode();
            if (ownCode != null && otherCode != null) {
                return ownCode.equals(otherCode);
            }
            if (ownCode == null && otherCode == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Divides by the source rate and multiplies by the target rate. For example, 150 USD (rate
     * 1.0) to HUF (rate 280.0) gives 150 / 1.0 * 280.0 = 42000.
     */
    public static double convert(double amount, Currency from, Currency to) {
        return amount / from.getRate() * to.getRate();
    }
}
