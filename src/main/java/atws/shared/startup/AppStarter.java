/*
 * Registers an empty ListingCallback as the S3Listing listener on start.
 */
package atws.shared.startup;

import app.storage.S3Listing;

public class AppStarter extends S3Listing {

    public static void start() {
        setListener(new ListingCallback() {});
    }
}
