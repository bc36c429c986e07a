/*
 * Fixed set of named product kinds, each a singleton compared by identity; the constructor is
 * private, so only the constants below exist.
 */
package com.connection.connect;

import java.util.ArrayList;
import java.util.List;

public class ProductType {
    /**
     * Declared before the constants, so it exists when each constructor adds itself; instances
     * land here in declaration order.
     */
    private static final List<ProductType> registry = new ArrayList<>();
    public static final ProductType PROD = new ProductType("PROD");
    public static final ProductType DEMO = new ProductType("DEMO");
    public static final ProductType FREE_QUOTES = new ProductType("FREE_QUOTES");
    public static final ProductType FREE_SCANNERS = new ProductType("FREE_SCANNERS");
    public static final ProductType FREE_ALERTS = new ProductType("FREE_ALERTS");
    public static final ProductType FREE_RESEARCH = new ProductType("FREE_RESEARCH");
    public static final ProductType FREE_PROB_LAB = new ProductType("FREE_PROB_LAB");
    public static final ProductType PROB_LAB = new ProductType("PROB_LAB");
    private final String name;

    private ProductType(String name) {
        this.name = name;
        registry.add(this);
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Keeps DEMO and PROD, and maps every other value, including null, to FREE_QUOTES.
     */
    public static ProductType normalize(ProductType productType) {
        return productType == DEMO || productType == PROD ? productType : FREE_QUOTES;
    }
}
