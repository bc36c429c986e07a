package app;

public class LegsFormatter {

    /**
     * Applies the text replacements of StringUtils to a legs text for the given order side.
     */
    public static String applyReplacements(String legsText, char side) {
        return StringUtils.applyReplacements(legsText, side);
    }
}
