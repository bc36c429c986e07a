package app.storage;

/**
 * Holds a class-wide listing callback that subclasses can set, plus the tag names used to read a
 * bucket listing response.
 */
public abstract class S3Listing {
    private static ListingCallback listener;
    protected static final String[] tags = {
            "ListBucketResult",
            "Contents", "Key"
    };

    protected static void setListener(ListingCallback listener) {
        S3Listing.listener = listener;
    }


    public interface ListingCallback {
    }
}
