package atws.activity.config;

/**
 * Told when the user chose another time zone.
 */
public interface TimeZoneCallback {

    /**
     * @param timeZoneToShow the summary of the chosen time zone, as shown in the settings.
     */
    void onTimeZoneChanged(String timeZoneToShow);
}
