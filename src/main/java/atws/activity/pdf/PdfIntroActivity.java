/*
 * A full-screen intro that pages through images with a page indicator, prev/next areas and a done
 * button that closes it. The images are loaded in a post to the done button, which runs after the
 * layout pass; the page number saved in the bundle, or 0, picks the start page. Each time the
 * images change or a swipe animation starts, updateGaps is scheduled 300 ms later. It measures the
 * image as drawn and places the done button, indicator and prev/next areas relative to it. The
 * preference that makes PdfActivity open this screen is cleared by PdfIntroController when it
 * unsubscribes.
 */
package atws.activity.pdf;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import app.LogUtils;

import atws.activity.image.AbstractImageActivity;
import atws.activity.image.ImageController;
import atws.app.AppRegistry;
import atws.app.R;
import atws.helper.ActivityUtils;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.lang.ResourceLookup;
import atws.ui.PageIndicator;
import pricing.TradingControl;

public class PdfIntroActivity extends AbstractImageActivity implements PageIndicator.PageIndicatorListener {

    private PageIndicator pageIndicator;
    private View doneButton;

    /**
     * Each call returns a new controller keyed by PdfViewerKey, the same key that
     * getSubscriptionKey reports.
     */
    protected PdfIntroController createController() {
        return new PdfIntroController(AppRegistry.PdfViewerKey);
    }

    @Override
    protected ImageController getImageController() {
        return createController();
    }

    @Override
    public BaseSubscription.SubscriptionKey getSubscriptionKey() {
        return AppRegistry.PdfViewerKey;
    }

    @Override
    protected Rect getImageBounds(DisplayMetrics outMetrics) {
        // Images are sized to the swiper's bounds, not to the display metrics passed in.
        return swiper.getBounds();
    }

    @Override
    public void onNextPage() {
        swiper.showNext();
    }

    @Override
    public void onPrevPage() {
        swiper.showPrevious();
    }

    @Override
    public void onPageSelected(int i) {
        swiper.showPage(i);
    }

    @Override
    protected ImageView.ScaleType getScaleType(int widthPx, int heightPx, int imageWidth, int imageHeight) {
        return ImageView.ScaleType.FIT_CENTER;
    }

    @Override
    protected void onSwiperAnimationStart() {
        super.onSwiperAnimationStart();
        scheduleGapUpdate();
    }

    @Override
    protected void onCreateGuarded(final Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // the base's disableWindowTitle sets up the window (no title bar) for this screen
        disableWindowTitle();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(ActivityUtils.createContentView(this, R.layout.pdf_intro, TradingControl.isTestBuild()));
        createSwiper();
        doneButton = findViewById(R.id.done);
        doneButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Posting waits until the views have been laid out, so the swiper has real bounds when the
        // images are populated.
        doneButton.post(new Runnable() {
            @Override
            public void run() {
                populateImages(savedInstanceState != null ? savedInstanceState.getInt("atws.activity.image.aboutPageNumber") : 0);
                refreshPager();
                scheduleGapUpdate();
            }
        });

        // The dots use the PDF drawables and a gap taken from a dimension resource.
        pageIndicator = new PageIndicator(this, this) {
            @Override
            protected int getDotDrawable(boolean selected) {
                return selected ? R.drawable.pdf_page_circle_selected: R.drawable.pdf_page_circle;
            }

            @Override
            protected int getDotPadding() {
                return ResourceLookup.getDimensionPixels(R.dimen.pdf_intro_pages_indicator_gap);
            }
        };
    }

    @Override
    protected void refreshPager() {
        pageIndicator.showPage(currentIndex(), viewsCount());
    }

    @Override
    public void onImagesUpdatedInt() {
        super.onImagesUpdatedInt();
        scheduleGapUpdate();
    }

    private void scheduleGapUpdate() {
        // The work runs 300 ms later instead of at once, because updateGaps reads the image matrix
        // and view sizes from the flipper's current child.
        doneButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateGaps();
            }
        }, 300);
    }

    // Sizes the done button, page indicator and next/prev areas from the image actually displayed
    // in the ViewFlipper
    private void updateGaps() {
        ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.swipe_ads);
        int displayedChild = viewFlipper.getDisplayedChild();
        LogUtils.logRecord("updateGaps() viewFlipper size = " + viewFlipper.getWidth() + "x" + viewFlipper.getHeight()
                + "; displayedChild=" + displayedChild);
        View child0 = viewFlipper.getChildAt(displayedChild);
        // Only an ImageView child is measured; any other child, or none, leaves the layout
        // unchanged.
        if (child0 != null && child0 instanceof ImageView) {
            LogUtils.logRecord(" child[0] size = " + child0.getWidth() + "x" + child0.getHeight() + "; child=" + child0);
            ImageView imageView = (ImageView) child0;
            Matrix imageMatrix = imageView.getImageMatrix();
            LogUtils.logRecord("  imageMatrix=" + imageMatrix);
            DisplayMetrics metrics = ActivityUtils.getScreenMetrics();
            int smallerScreenDimen = metrics.widthPixels;
            int largerScreenDimen = metrics.heightPixels;

            // what is the size of image in the imageView?
            Drawable drawable = imageView.getDrawable();
            int drawableWidth = drawable.getIntrinsicWidth();
            int drawableHeight = drawable.getIntrinsicHeight();
            LogUtils.logRecord("   drawable[" + drawableWidth + "x" + drawableHeight + "]");
            RectF dRectf = new RectF(0, 0, drawableWidth, drawableHeight);
            // Applies the view's image matrix to the drawable's intrinsic rectangle to get the
            // on-screen size. Example: a 540x960 drawable scaled by 2 maps to 1080x1920.
            imageMatrix.mapRect(dRectf);
            LogUtils.logRecord("     rect transformed=" + dRectf);
            float dWidth = dRectf.width();
            float dHeight = dRectf.height();
            LogUtils.logRecord("      scaled[" + dWidth + "x" + dHeight + "]");
            // now, we know the real size of the image rendered, hence we can determine gaps
            int exthaWidth = (int) (smallerScreenDimen - dWidth);
            int exthaHeight = (int) (largerScreenDimen - dHeight);
            LogUtils.logRecord("       exthaWidth=" + exthaWidth + "; exthaHeight=" + exthaHeight);

            // If the drawn image is larger than the screen in either direction, no margins or
            // sizes are changed.
            if (exthaWidth >= 0 && exthaHeight >= 0) {
                // The gap is half of the spare space plus one fifteenth of the drawn size; the
                // half uses integer division. Example: a 1080x1920 screen and a 1080x1920 image
                // give spare 0 and 0, so xGap = 72 and yGap = 128.
                int xGap = (int) (exthaWidth / 2 + dWidth / 15);
                int yGap = (int) (exthaHeight / 2 + dHeight / 15);
                LogUtils.logRecord("        xGap=" + xGap + "; yGap=" + yGap);

                View doneButton = findViewById(R.id.done);
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) doneButton.getLayoutParams();
                // The gaps become the done button's right and bottom margins.
                params.setMargins(0, 0, xGap, yGap);
                doneButton.requestLayout();

                View pageIndicator = findViewById(R.id.page_indicator);
                ViewGroup.MarginLayoutParams indicatorParams = (ViewGroup.MarginLayoutParams) pageIndicator.getLayoutParams();
                // Only the indicator's left margin is set.
                indicatorParams.setMargins(xGap, 0, 0, 0);
                pageIndicator.requestLayout();

                // With the example above, the prev and next areas become 144 wide and 640 high (a
                // third of the drawn height).
                int nextPrevWidth = xGap * 2;
                int nextPrevHeight = (int) (dHeight / 3);
                LogUtils.logRecord("        nextPrevWidth=" + nextPrevWidth + "; nextPrevHeight=" + nextPrevHeight);
                setButtonSize(R.id.prev_page, nextPrevWidth, nextPrevHeight);
                setButtonSize(R.id.next_page, nextPrevWidth, nextPrevHeight);
            }

        }
    }

    /**
     * Assumes the view's layout params are MarginLayoutParams, as the cast requires.
     */
    private void setButtonSize(int id, int width, int height) {
        View button = findViewById(id);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) button.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        button.requestLayout();
    }
}
