/*
 * Keeps a bitmap and its error text under a key, and acts as a Selectable that is matched and
 * labelled by that key alone. The copy constructor shares the same Bitmap object with the source,
 * so refresh on either holder recycles the bitmap both of them refer to.
 */
package atws.shared.ui.table;

import android.graphics.Bitmap;
import app.LogUtils;
import app.session.Selectable;

public class BitmapHolder implements Selectable {
    private final String key;
    private Bitmap bitmap;
    private String error;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap, String error) {
        this.bitmap = bitmap;
        this.error = error;
    }

    public BitmapHolder(String key) {
        this.key = key;
    }

    public BitmapHolder(BitmapHolder other) {
        key = other.key;
        bitmap = other.bitmap;
        error = other.error;
    }

    @Override
    public boolean matches(Object thatKey) {
        return LogUtils.equalsValue(thatKey, key);
    }


    @Override
    public void refresh() {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    /**
     * The key followed by the bitmap and the error; before setBitmap is called, both print as null
     * through string concatenation.
     */
    @Override
    public String getKey() {
        return key + " img=" + bitmap + " err " + error;
    }

    @Override
    public String getLabel() {
        return key;
    }
}
