/*
 * Shows the about screen. The activity lays out the swipe area and a done button, then fills the
 * pages with the default image set, using an AboutController. The shared ImageController keeps the
 * images and the current page. On a restore, the saved page number is used instead.
 */
package atws.activity.image;

import android.os.Bundle;
import android.view.View;

import atws.app.AppRegistry;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;

/**
 * The about screen: the default image set, swiped through, with a done button.
 */
public class AboutActivity extends AbstractImageActivity {

    /**
     * Only picks the image set. Loading and paging come from ImageController.
     */
    private static class AboutController extends ImageController<AboutActivity> {
        AboutController(BaseSubscription.SubscriptionKey key) {
            super(key);
        }

        @Override
        protected ImageMode getImageCache() {
            return ImageMode.DEFAULT;
        }
    }

    @Override
    protected ImageController getImageController() {
        return new AboutController(getSubscriptionKey());
    }

    @Override
    public BaseSubscription.SubscriptionKey getSubscriptionKey() {
        return AppRegistry.ImageActivityKey;
    }

    @Override
    protected void onCreateGuarded(final Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        setContentView(R.layout.about_images);
        // createSwiper must run before populateImages, because populateImages uses the swiper
        // field to add pages.
        createSwiper();
        findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The saved page uses the key that AbstractImageActivity.onSaveState writes.
        // populateImages clamps the page to the pages that exist, so for example 5 with three
        // images shows page 2.
        populateImages(savedInstanceState != null ? savedInstanceState.getInt("atws.activity.image.aboutPageNumber")
                : imageController().getCurrentPage());
    }
}
