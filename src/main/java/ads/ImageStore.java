/*
 * Keeps the latest AdImage for each symbol in a Hashtable keyed by getSymbol(). PairedAdBrowser
 * reads count and limit from here when it builds a request path.
 */
package ads;

import app.LogUtils;

import java.util.Hashtable;

public class ImageStore {

    private Hashtable images = new Hashtable();
    private int count;
    private int limit;

    public int getCount() {
        return count;
    }

    public int getLimit() {
        return limit;
    }

    public void setEnabled(boolean enable) {
    }

    public boolean contains(String symbol) {
        return images.containsKey(symbol);
    }

    public AdImage get(String symbol) {
        return (AdImage)images.get(symbol);
    }

    /**
     * A later image for the same symbol replaces the earlier one, and the method returns whether
     * the image was stored.
     */
    public boolean add(AdImage image) {
        if (image.isValid()) {
            images.put(image.getSymbol(), image);
            return true;
        } else {
            LogUtils.logFailure("Image was ignored"+image.toString());
            return false;
        }
    }

}
