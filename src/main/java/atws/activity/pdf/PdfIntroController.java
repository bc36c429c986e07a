/*
 * Image controller for the intro in the default image mode; unsubscribing clears the intro-shown
 * preference, so PdfActivity stops opening the intro on a fresh start.
 */
package atws.activity.pdf;

import atws.activity.image.ImageController;
import atws.shared.activity.base.BaseSubscription;
import atws.activity.image.ImageMode;
import atws.shared.persistent.AppPreferences;

public class PdfIntroController extends ImageController<PdfIntroActivity> {

    @Override
    protected ImageMode getImageCache() {
        return ImageMode.DEFAULT;
    }

    public PdfIntroController(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    @Override
    protected void unsubscribe() {
        AppPreferences.instance.setPdfIntroShown(false);
    }
}
