package atws.shared.activity.login;

/**
 * Entry point activities use to put the app's chosen language back on their resources; it is the
 * LocaleManager's locale handling.
 */
public class LocaleHelper extends LocaleManager {
}
