/*
 * Keeps the server's contract key text and parses it once, in the constructor, into a
 * ComboContract from which the id, exchange and legs are read. Equality and hashing go by the raw
 * text only.
 */
package contract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A contract id with its exchange as the server writes it ("conid@exchange"), for a combo
 * followed by its legs ("conid;BAG;exchange;leg/ratio,leg/ratio").
 */
public class Conidex {
    private final String text;
    private final ComboContract contract;

    public Conidex(String text) {
        this.text = text;
        // A null text gets ComboContract.EMPTY instead of being parsed, so the accessors still
        // answer.
        this.contract = text != null ? new ComboContract(text, false) : ComboContract.EMPTY;
    }

    public int conid() {
        return contract.getConId();
    }

    public String exchange() {
        // The exchange is read from the symbol field of the parsed contract.
        return contract.getSymbol();
    }

    public ComboContract contract() {
        return contract;
    }

    public boolean hasLegs() {
        return contract.hasLegs();
    }

    /**
     * Each leg becomes a new Conidex built from its contract's full name, so every call parses the
     * legs again and returns a fresh list. A key without legs gives an empty, unmodifiable list.
     */
    public List<Leg> legs() {
        if (!contract.hasLegs()) {
            return Collections.emptyList();
        }
        List<Leg> legs = new ArrayList<Leg>();
        for (ComboContract.ComboLeg leg : contract.getLegs()) {
            legs.add(new Leg(new Conidex(leg.getLeg().getFullName()), leg.getRatio()));
        }
        return legs;
    }

    @Override
    public boolean equals(Object other) {
        // String.valueOf turns null into "null", so two keys built from null are equal.
        return other instanceof Conidex && String.valueOf(text).equals(String.valueOf(((Conidex) other).text));
    }

    @Override
    public int hashCode() {
        return text != null ? text.hashCode() : 0;
    }

    @Override
    public String toString() {
        // Null when the key was built from null.
        return text;
    }

    /**
     * One leg of a combo: its contract and its signed ratio.
     */
    public static class Leg {
        private final Conidex conidex;
        private final int ratio;

        public Leg(Conidex conidex, int ratio) {
            this.conidex = conidex;
            this.ratio = ratio;
        }

        public Conidex conidex() {
            return conidex;
        }

        public int ratio() {
            return ratio;
        }
    }
}
