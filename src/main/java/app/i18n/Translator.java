/*
 * Turns keys into display text, plain or formatted, with alternate variants.
 */
package app.i18n;

public interface Translator {
    String translate(String key);

    String translateFormat(String key, Object... args);

    String translateAlt(String key);
    String translateAltFormat(String key, Object... args);
}
