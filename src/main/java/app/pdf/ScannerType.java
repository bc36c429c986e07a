/*
 * Fixed set of six scanner types, each pairing a translated display name with a one-character
 * code. Every constructor call registers the instance by its code, so fromCode maps codes read
 * from replies back to these same constants.
 */
package app.pdf;

import app.i18n.AppStrings;

import java.util.HashMap;
import java.util.Map;

public class ScannerType {

    /**
     * Declared before the constants so the map already exists when their constructors call put
     * during static initialization.
     */
    private final static Map<String, ScannerType> registry = new HashMap<String, ScannerType>();

    public static final ScannerType typeOne = new ScannerType(AppStrings.translate(AppStrings.PNL), "1");
    public static final ScannerType typeTwo = new ScannerType(AppStrings.translate(AppStrings.DELTA), "2");
    public static final ScannerType typeThree = new ScannerType(AppStrings.translate(AppStrings.GAMMA), "3");
    public static final ScannerType typeFour = new ScannerType(AppStrings.translate(AppStrings.VEGA), "4");
    public static final ScannerType typeFive = new ScannerType(AppStrings.translate(AppStrings.THETA), "5");
    public static final ScannerType typeSix = new ScannerType(AppStrings.translate(AppStrings.RHO), "6");

    /**
     * The scanner type used when none is chosen: profit and loss.
     */
    public static final ScannerType DEFAULT = typeOne;

    private final String code;
    private final String name;

    public String getCode() { return code; }

    public String getName() { return name; }

    public String getTitle() { return name; }

    private ScannerType(String name, String code) {
        this.code = code;
        this.name = name;
        registry.put(code, this);
    }

    /**
     * Returns null for any code outside "1" to "6".
     */
    public static ScannerType fromCode(String code) {
        return registry.get(code);
    }
}
