package filters;

import java.util.HashSet;
import java.util.Set;

/**
 * Filters exchanges by a comma-separated spec of exchange names. An empty spec lets every
 * exchange pass. Names are compared without case.
 */
public class ExchangeFilter {
    private final Set<String> exchanges = new HashSet<>();

    public ExchangeFilter(String spec) {
        for (String name : spec.split(",")) {
            String trimmed = name.trim();
            if (!trimmed.isEmpty()) {
                exchanges.add(trimmed.toUpperCase());
            }
        }
    }

    public boolean accepts(String exchange) {
        return exchanges.isEmpty() || (exchange != null && exchanges.contains(exchange.toUpperCase()));
    }
}
