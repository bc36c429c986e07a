package atws.activity.config;

/**
 * The settings screen as its presenter sees it: told when the user chose another time zone, and
 * asked to open the account management.
 */
public interface TimeZoneCallback {

    /**
     * @param timeZoneToShow the summary of the chosen time zone, as shown in the settings.
     */
    void onTimeZoneChanged(String timeZoneToShow);

    /**
     * Opens the account management of the logged in user.
     */
    void startAccountManagement();
}
