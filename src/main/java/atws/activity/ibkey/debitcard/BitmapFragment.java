/*
 * Turns the card drawable into a copy with rounded corners and derives locked and small variants
 * from it on demand. onCreate builds the rounded bitmap, and the getters create the other three
 * the first time they are asked for and cache them in fields. getSmallLockedBitmap scales the
 * locked image, so calling it also creates and caches the full-size locked bitmap. onDestroy
 * recycles every bitmap that was created, so callers must not keep drawing them after this
 * fragment is destroyed.
 */
package atws.activity.ibkey.debitcard;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import atws.app.R;
import atws.shared.util.ViewUtils;

public class BitmapFragment extends Fragment {
    /**
     * Each of these three is null until its getter first runs and is reused after that.
     */
    private Bitmap lockedBitmap;
    private Bitmap smallBitmap;
    private Bitmap smallLockedBitmap;
    private Bitmap roundedBitmap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Decoding uses default options, so the drawable may be scaled for the screen density; the
        // corner radius below is computed from the decoded width.
        BitmapFactory.Options options = new BitmapFactory.Options();

        // this is card image
        Bitmap rect = BitmapFactory.decodeResource(getResources(), R.drawable.debitcard_ibkey, options);

        // this is ROUNDED image
        roundedBitmap = Bitmap.createBitmap(rect.getWidth(), rect.getHeight(), Bitmap.Config.ARGB_8888);

        // The mask is drawn into the new bitmap first because the SRC_IN pass below needs it as
        // the destination.
        Canvas newBitmapCanvas = new Canvas(roundedBitmap);
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        paint.setAntiAlias(true);

        // draw the rounded mask, then keep only the card pixels inside it
        newBitmapCanvas.drawRoundRect(
                new RectF(0, 0, roundedBitmap.getWidth(), roundedBitmap.getHeight()),
                calculateCornerRadius(rect.getWidth()), calculateCornerRadius(rect.getWidth()),
                paint);

        // SRC_IN keeps the card's pixels only where the mask is opaque, using the mask's alpha, so
        // the blue mask colour never appears and the corners outside the round rect stay
        // transparent.
        paint.setAntiAlias(false);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        newBitmapCanvas.drawBitmap(rect, 0, 0, paint);

        // The square source is no longer needed once its pixels are copied into roundedBitmap.
        rect.recycle();
    }

    @Override
    public void onDestroy() {
        // roundedBitmap is recycled without a null check because onCreate always assigns it; the
        // lazily built bitmaps are recycled only if their getters ran.
        roundedBitmap.recycle();
        if (lockedBitmap != null) {
            lockedBitmap.recycle();
        }
        if (smallBitmap != null) smallBitmap.recycle();
        if (smallLockedBitmap != null) smallLockedBitmap.recycle();
        super.onDestroy();
    }

    /**
     * Keeps the corner curve in proportion to the card's design size whatever the decoded width.
     */
    private float calculateCornerRadius(float realWidth) {
        Resources res = getResources();
        float realCardWidth = res.getDimension(R.dimen.ibkey_card_width);
        float radiusApi = res.getDimension(R.dimen.ibkey_card_radius);
        // For example, a 300 design width with a 15 radius gives a ratio of 0.05, so a 600 pixel
        // wide bitmap gets a 30 pixel radius.
        float ratio = radiusApi / realCardWidth;
        return realWidth * ratio;
    }

    /**
     * Returns null for null input; otherwise returns a tinted copy with the lock icon centred on
     * it, and leaves the original untouched.
     */
    private Bitmap applyLockOverlay(Bitmap original) {
        Bitmap modified = null;

        if (original != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap lockImage = BitmapFactory.decodeResource(getResources(), R.drawable.debitcard_lock, options);

            // The copy is mutable so the Canvas can draw on it.
            modified = original.copy(original.getConfig(), true);
            Canvas c = new Canvas(modified);
            Paint p = new Paint();
            if (ViewUtils.isLightTheme()) {
                // SRC_ATOP tints only pixels that are already opaque, so the transparent rounded
                // corners stay clear.
                c.drawColor(Color.argb(135, 255, 255, 255), PorterDuff.Mode.SRC_ATOP);
            } else {
                c.drawColor(Color.argb(140, 36, 36, 36), PorterDuff.Mode.SRC_ATOP);
                // In the dark theme the lock icon is recoloured solid white while keeping its own
                // shape.
                p.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
            }
            p.setAlpha(105);
            // For example, a 600 by 380 card with a 100 by 100 lock draws the lock at 250, 140.
            c.drawBitmap(lockImage, (modified.getWidth() - lockImage.getWidth()) / 2f, (modified.getHeight() - lockImage.getHeight()) / 2f, p);

            lockImage.recycle();
        }

        return modified;
    }

    /**
     * Scales to the fixed small width and keeps the aspect ratio; returns null for null input.
     */
    private Bitmap scaleToSmall(Bitmap b) {
        Bitmap scaled = null;
        if (b != null) {
            Resources res = getResources();
            int width = res.getDimensionPixelSize(R.dimen.ibkey_card_small_width);
            // Adding 0.5 before the cast rounds to the nearest pixel: with a 200 wide target and a
            // 600 by 380 source, 126.67 becomes 127.
            int height = (int) (width / (double) b.getWidth() * b.getHeight() + 0.5);     //NOSONAR
            scaled = Bitmap.createScaledBitmap(b, width, height, true);
        }

        return scaled;
    }

    public Bitmap getRoundedBitmap() {
        return roundedBitmap;
    }

    public Bitmap getSmallBitmap() {
        if (smallBitmap == null) {
            smallBitmap = scaleToSmall(roundedBitmap);
        }
        return smallBitmap;
    }

    public Bitmap getLockedBitmap() {
        if (lockedBitmap == null) {
            lockedBitmap = applyLockOverlay(roundedBitmap);
        }
        return lockedBitmap;
    }

    public Bitmap getSmallLockedBitmap() {
        if (smallLockedBitmap == null) {
            smallLockedBitmap = scaleToSmall(getLockedBitmap());
        }
        return smallLockedBitmap;
    }
}
