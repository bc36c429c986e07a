package pricing;

/**
 * Quote columns asked for on top of the market data columns when order presets are on.
 */
public final class PresetFields {
    /**
     * The order preset that applies to the contract.
     */
    public static final Integer PRESET = 301;

    private PresetFields() {
    }
}
