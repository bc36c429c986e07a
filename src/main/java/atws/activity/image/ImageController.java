package atws.activity.image;

import android.graphics.Bitmap;

import app.LogUtils;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.image.CachedBitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the images of an image screen and the page shown, so both survive activity recreation.
 * The images are the stored ad images of the controller's image mode, named "MODE_0", "MODE_1", ...
 */
public abstract class ImageController<T extends AbstractImageActivity> extends BaseSubscription<T> {
    private static final int MAX_IMAGES = 32;

    private final List<Bitmap> images = new ArrayList<Bitmap>();
    private int currentPage;

    protected ImageController(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    /**
     * @return the image set whose stored images are shown.
     */
    protected abstract ImageMode getImageCache();

    public List<Bitmap> getImages() {
        return images;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int page) {
        currentPage = page;
    }

    /**
     * Reads the stored images of the image set, stopping at the first one missing.
     */
    public void loadImages() {
        images.clear();
        for (int i = 0; i < MAX_IMAGES; i++) {
            Bitmap bitmap = new CachedBitmap(getImageCache() + "_" + i, null, "image/png", 0).getBitmap();
            if (bitmap == null) {
                break;
            }
            images.add(bitmap);
        }
        LogUtils.logRecord("ImageController.loadImages(" + getImageCache() + "): " + images.size() + " images");
        T activity = getHost();
        if (activity != null) {
            activity.onImagesUpdatedInt();
        }
    }

    @Override
    protected void onActivityBound(T activity) {
    }

    @Override
    protected void onActivityUnbound(T activity) {
    }

    @Override
    protected void subscribe() {
        if (images.isEmpty()) {
            loadImages();
        }
    }

    @Override
    protected void unsubscribe() {
        images.clear();
    }
}
