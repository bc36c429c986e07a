/*
 * A symbol's image that turns its bytes into an Android Bitmap, loading the bytes from component
 * storage and optionally keeping the decoded result in ImageCache.
 */
package atws.shared.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import ads.AdImage;

import app.LogUtils;

import atws.shared.app2.ComponentLocator;

public class CachedBitmap extends AdImage {


    /**
     * Defaults to false; getBitmap then skips ImageCache and passes false to loadBinary.
     */
    private boolean useCache;

    public CachedBitmap(String symbol, byte[] imageData, String mime, long receivedAt) {
        super(symbol, imageData, mime, receivedAt);
    }

    /**
     * The stored image of the symbol; with useCache the decoded bitmap is kept in the ImageCache
     * and reused.
     */
    public Bitmap getBitmap() {
        Bitmap bitmap = useCache ? ImageCache.get(getSymbol()) : null;
        if (bitmap == null) {
            byte[] data = ComponentLocator.getStorage().loadBinary(getSymbol(), useCache);
            // Missing data gives null; with caching on, a null result is stored as well.
            bitmap = data != null ? decode(data) : null;
            if (useCache) {
                ImageCache.put(getSymbol(), bitmap);
            }
        }
        return bitmap;
    }

    /**
     * Returns null when decoding fails, whether BitmapFactory returns null or throws; exceptions
     * are logged.
     */
    public Bitmap decode(byte[] imageData) {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        } catch (Exception e) {
            LogUtils.trace("Failed to decode image:" + getSymbol() + ", mime=" + getMime(), true);
        }
        return bitmap;
    }

    @Override
    public boolean isValid() {
        // An image with no bytes counts as valid; otherwise the bytes must decode, which means a
        // full decode on every call.
        return LogUtils.isNotEmpty((CharSequence) getSymbol()) && LogUtils.isNotEmpty((CharSequence) getMime()) &&
                (getImageData() == null || decode(getImageData()) != null);
    }

}
