package atws.shared.image;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Decoded ad images by symbol, so a bitmap is decoded once while it is shown repeatedly. The
 * cache is bounded by the bytes of the bitmaps it holds and is cleared when the platform stops.
 */
public final class ImageCache {

    /** Upper bound of the bitmap bytes kept: an eighth of the heap the VM may use. */
    private static final int MAX_BYTES = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8);

    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(MAX_BYTES) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };

    private ImageCache() {
    }

    public static Bitmap get(String symbol) {
        return symbol == null ? null : CACHE.get(symbol);
    }

    public static void put(String symbol, Bitmap bitmap) {
        if (symbol != null && bitmap != null) {
            CACHE.put(symbol, bitmap);
        }
    }

    public static void clearCache() {
        CACHE.evictAll();
    }
}
