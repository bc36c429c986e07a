package atws.shared.gcm;

import atws.shared.AppResources.StringRes;
import atws.shared.lang.ResourceLookup;

import com.google.android.gms.common.ConnectionResult;

/**
 * Outcome of the last Play Services check or registration attempt, with a display message.
 */
public enum GcmAvailability {
    /** GCM has been successfully enabled*/
    AVAILABLE(true, ResourceLookup.getString(StringRes.GCM_AVAILABILITY_GPS_AVAILABLE)),
    /** GCM is disabled for all apps*/
    DISABLED_GPS(false, ResourceLookup.getString(StringRes.GCM_AVAILABILITY_GPS_DISABLED)),
    /** GCM is missing on this device*/
    MISSING_GPS(false, ResourceLookup.getString(StringRes.GCM_AVAILABILITY_GPS_MISSING)),
    /** App is not registered for GCM*/
    INVALID_GPS(false, ResourceLookup.getString(StringRes.GCM_AVAILABILITY_GPS_INVALID)),
    /** GCM service is out of date and update is required*/
    OUTDATED_GPS(false, ResourceLookup.getString(StringRes.GCM_AVAILABILITY_GPS_VERSION_UPDATE_REQUIRED)),
    /** GCM is currently updating*/
    UPDATING_GPS(false, ResourceLookup.getString(StringRes.GCM_AVAILABILITY_GPS_UPDATING)),
    /** Could be a temporary issue, like internet connectivity*/
    CONNECTIVITY_ISSUE(false, ResourceLookup.getString(StringRes.GCM_AVAILABILITY_CONNECTIVITY_ISSUE)),
    /** Registration id could not be retrieved because of technical issues*/
    INTERNAL_ISSUE(false, ResourceLookup.getString(StringRes.GCM_AVAILABILITY_INTERNAL_ISSUE));

    /**
     * Is GCM currently available and working
     */
    private boolean available;
    /**
     * Human readable availability details, a message, explaining what's going on
     */
    private String message;

    public boolean isAvailable() {
        return available;
    }

    public String getMessage() {
        return message;
    }

    GcmAvailability(boolean available, String message) {
        this.available = available;
        this.message = message;
    }

    /**
     * Codes not listed below are treated as INTERNAL_ISSUE, for example any other ConnectionResult
     * error.
     */
    public static GcmAvailability fromPlayServicesCode(int code) {
        GcmAvailability result;
        switch (code) {
            case ConnectionResult.SERVICE_DISABLED:
                result = DISABLED_GPS;
                break;
            case ConnectionResult.SERVICE_INVALID:
                result = INVALID_GPS;
                break;
            case ConnectionResult.SERVICE_MISSING:
                result = MISSING_GPS;
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                result = OUTDATED_GPS;
                break;
            case ConnectionResult.SUCCESS:
                result = AVAILABLE;
                break;
            case ConnectionResult.SERVICE_UPDATING:
                result = UPDATING_GPS;
                break;
            default:
                result = INTERNAL_ISSUE;
        }
        return result;
    }
}
