package chart;

/**
 * Formats a scaled chart value: the value divided by the multiplier, as text.
 */
public interface RuleProvider {
    String format(long value, long multiplier);
}
