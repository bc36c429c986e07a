/*
 * Maps one-letter type codes to display labels; any code without its own case gets "???".
 */
package app.order;

public class MakerTypeLabels {
    /**
     * The list begins with '?', which describeCode labels "???", followed by the eight codes it
     * names.
     */
    public static final char[] typeCodes = new char[]{'?', 'b', 'c', 'f', 'm', 'n', 'y', 'v', 'p'};

    /**
     * Returns a human-readable label for the given type code, or "???" for an unknown code.
     */
    public static String describeCode(char code) {
        switch (code) {
            case 'b':
                return "Broker Dealer";
            case 'c':
                return "Customer";
            case 'f':
                return "Firm";
            case 'm':
                return "Market Maker";
            case 'n':
                return "FarMM";
            case 'p':
                return "Per Account";
            case 'v':
                return "Professional";
            case 'y':
                return "Specialist";
            default:
                return "???";
        }
    }
}
