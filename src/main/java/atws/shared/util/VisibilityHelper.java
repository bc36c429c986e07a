package atws.shared.util;

/**
 * Visibility checks under the name some callers use; setVisibleIfEligible is that of
 * OptionExerciseHelper (shown in read-only state for a key that is set and not "false").
 */
public class VisibilityHelper extends OptionExerciseHelper {
}
