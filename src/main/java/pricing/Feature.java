package pricing;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * One allowed feature: its bit in the server's feature mask and its name for the log.
 */
public class Feature {
    /**
     * Every feature created, so a mask can be described by the names of its set bits.
     */
    private static final List<Feature> ALL = new ArrayList<Feature>();

    private final int index;
    private final String name;

    public Feature(int index, String name) {
        this.index = index;
        this.name = name;
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    /**
     * The names of the known features whose bits are set, for example " [HOT_BACKUP, ALLOW_NEWS]".
     * Set bits without a named feature are listed by number.
     */
    public static String describeFeatures(BigInteger features) {
        StringBuilder out = new StringBuilder(" [");
        boolean first = true;
        for (int bit = 0; features != null && bit < features.bitLength(); bit++) {
            if (!features.testBit(bit)) {
                continue;
            }
            String label = null;
            synchronized (ALL) {
                for (Feature feature : ALL) {
                    if (feature.index == bit && feature.name.length() > 0) {
                        label = feature.name;
                        break;
                    }
                }
            }
            if (!first) {
                out.append(", ");
            }
            out.append(label != null ? label : "#" + bit);
            first = false;
        }
        return out.append(']').toString();
    }

    @Override
    public String toString() {
        return name + "(" + index + ")";
    }
}
