/*
 * Installs a NumberFormatter that parses and formats with English symbols, so '.' is always the
 * decimal separator and ',' groups digits, whatever the device locale.
 */
package atws.shared.app;

import app.NumberFormatter;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Locale;

/**
 * This implements formatter which always uses English notation.
 */
public class EnglishNumberFormatter extends NumberFormatter {

    public static void register() {
        setInstance(new EnglishNumberFormatter());
    }

    @Override
    public double parseNumber(String pattern, String value) throws ParseException {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ENGLISH);
        // Parsing stops at the first character that does not fit the pattern and ignores the rest.
        // With "#,##0.00", "1,234.5x" parses to 1234.5; ParseException is thrown only when no
        // number starts the text.
        return new DecimalFormat(pattern, symbols).parse(value).doubleValue();
    }

    @Override
    public String formatNumber(String pattern, double value) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ENGLISH);
        return new DecimalFormat(pattern, symbols).format(value);
    }
}
