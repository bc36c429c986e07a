package atws.ibkey.model.directdebit;

import android.os.Parcelable;

/**
 * Interface for types of requests "TypeFour", "TypeFive", "TypeSix" or "Account" holding list of such requests
 */
public interface RequestType extends Parcelable {

    /**
     * Returns 0 for an account, or 4, 5 or 6 for the matching request type.
     */
    int getType();

}
