package atws.activity.image;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import atws.activity.base.BaseActivity;
import atws.app.AppRegistry;
import atws.app.R;
import atws.helper.ActivityUtils;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.SwipePageFlipper;

import java.util.List;

/**
 * Screen of full-screen images that are swiped through. The images and the page shown are kept by
 * the image controller; subclasses create the views and call createSwiper and populateImages.
 */
public abstract class AbstractImageActivity extends BaseActivity<ImageController<?>> {

    /**
     * The page flipper of the screen, with next/previous that keep the pager in step.
     */
    protected class ImageSwiper extends SwipePageFlipper {
        ImageSwiper() {
            super(AbstractImageActivity.this, R.id.swipe_ads, new PageChangeListener() {
                @Override
                public void onAnimationsFinished() {
                    onPageShown();
                }

                @Override
                public void onNext() {
                    onSwiperAnimationStart();
                }

                @Override
                public void onPrevious() {
                    onSwiperAnimationStart();
                }
            });
        }

        public void showNext() {
            showNext2();
            onPageShown();
        }

        public void showPrevious() {
            showPrevious2();
            onPageShown();
        }
    }

    protected ImageSwiper swiper;

    protected abstract ImageController getImageController();

    public abstract BaseSubscription.SubscriptionKey getSubscriptionKey();

    @Override
    public BaseSubscription.SubscriptionKey getActivityState() {
        return getSubscriptionKey();
    }

    @Override
    protected BaseSubscription<?> getDefaultState() {
        return imageController();
    }

    /**
     * The controller kept in the registry, created and registered on first use.
     */
    protected ImageController<?> imageController() {
        ImageController<?> controller = getWindowComponent();
        if (controller == null) {
            controller = getImageController();
            AppRegistry.addSubscription(controller);
        }
        return controller;
    }

    protected void createSwiper() {
        swiper = new ImageSwiper();
    }

    /**
     * @return the area the images are fitted into.
     */
    protected Rect getImageBounds(DisplayMetrics outMetrics) {
        return new Rect(0, 0, outMetrics.widthPixels, outMetrics.heightPixels);
    }

    protected ImageView.ScaleType getScaleType(int widthPx, int heightPx, int imageWidth, int imageHeight) {
        // Images smaller than the area are shown as they are; larger ones are shrunk to fit.
        return imageWidth <= widthPx && imageHeight <= heightPx ? ImageView.ScaleType.CENTER : ImageView.ScaleType.FIT_CENTER;
    }

    protected void onSwiperAnimationStart() {
    }

    private void onPageShown() {
        imageController().setCurrentPage(currentIndex());
        refreshPager();
    }

    /**
     * Called when the controller's images change; the pages are rebuilt on the UI thread.
     */
    public void onImagesUpdatedInt() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (swiper != null) {
                    populateImages(imageController().getCurrentPage());
                    refreshPager();
                }
            }
        });
    }

    /**
     * Fills the flipper with one image view per image and shows the given page.
     */
    protected void populateImages(int page) {
        List<Bitmap> images = imageController().getImages();
        Rect bounds = getImageBounds(ActivityUtils.getScreenMetrics());
        swiper.removeAllPages();
        for (Bitmap image : images) {
            ImageView view = new ImageView(this);
            view.setScaleType(getScaleType(bounds.width(), bounds.height(), image.getWidth(), image.getHeight()));
            view.setImageBitmap(image);
            swiper.addPage(view);
        }
        if (viewsCount() > 0) {
            int shown = Math.max(0, Math.min(page, viewsCount() - 1));
            swiper.showPage(shown);
            imageController().setCurrentPage(shown);
        }
    }

    protected void refreshPager() {
    }

    protected int currentIndex() {
        return swiper != null ? swiper.getCurrentPage() : 0;
    }

    protected int viewsCount() {
        return swiper != null ? swiper.getPageCount() : 0;
    }

    @Override
    protected void onSaveState(Bundle outState) {
        super.onSaveState(outState);
        outState.putInt("atws.activity.image.aboutPageNumber", currentIndex());
    }
}
