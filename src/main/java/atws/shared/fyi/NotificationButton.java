/*
 * Draws the notification icon with a text badge and opens the notification menu on click. Each
 * measure and draw checks pending push subscriptions and visible bulletins through static lookups.
 * Pending subscriptions show "IB"; otherwise a visible bulletin shows "!"; otherwise the counter
 * text from FyiCounter is shown. The badge text goes to FyiBadgePainter, and the textBounds passed
 * along with it set the measured width. onSizeChanged fixes where the icon is drawn. In
 * layout-editor mode a fixed "9999" count is used and dimensions come from the view's context.
 */
package atws.shared.fyi;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import app.LogUtils;
import atws.shared.AppResources;
import atws.shared.app.MainActivityHost;
import atws.shared.app2.ComponentLocator;
import atws.shared.bulletin.BulletinsHandler;
import atws.shared.raltara.messages.PushSubscriptionManager;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;

public class NotificationButton extends View {

    private FyiBadgePainter counter;

    private Rect textBounds;
    private Rect badgeBounds;
    private Rect iconSrcRect;
    private Paint paint;
    private Bitmap icon;

    private int alertColor;
    private int normalColor;
    private boolean showRaltaRa;
    private boolean showAlert;


    protected static FyiCounter getNotificationProvider() {
        return FyiCounter.getInstance();
    }

    protected static BulletinsHandler getCurrentAccount() {
        MainActivityHost mainHost = ComponentLocator.getAppHost().getMainHost();
        // Returns null when there is no main host, which callers treat as no alert.
        return mainHost != null ? mainHost.getStatusCallbacks() : null;
    }

    public NotificationButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public NotificationButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NotificationButton(Context context) {
        super(context);
        init();
    }

    /**
     * Set tint color for button icon
     *
     * @param color color used for tinting
     */
    public void setColor(final int color) {
        if (paint != null) {
            // SRC_ATOP tints only the icon's visible pixels; this is the paint used for the bitmap
            // in onDraw.
            paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
            invalidate();
            requestLayout();
        }
    }

    private void init() {
        alertColor = ViewUtils.resolveColor(this, AppResources.ColorIds.bulletin_icon_color);
        normalColor = ViewUtils.resolveColor(this, AppResources.ColorIds.negative_red_100);

        // The icon's full size becomes the source rectangle, which is scaled into badgeBounds when
        // drawn.
        icon = BitmapFactory.decodeResource(getResources(), AppResources.DrawableRes.fyi);
        iconSrcRect = new Rect();
        iconSrcRect.set(0, 0, icon.getWidth(), icon.getHeight());
        paint = new Paint();
        paint.setAntiAlias(true);

        int textSize = getDimension(AppResources.DimenRes.fyi_count_text_size);
        counter = new FyiBadgePainter(textSize);
        // The painter is enabled here only in the layout editor.
        counter.setEnabled(isInEditMode());
        textBounds = new Rect();
        badgeBounds = new Rect();

        // The layout-editor preview gets a fixed count and no listener.
        if (isInEditMode()) {
            getNotificationProvider().setCounterTextWithListener("9999", null);
        }

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtils.logVerbose("NotificationButton click");
                // If openFyiMenu reports that it did not handle the click, the full screen is
                // opened on the current activity instead, when there is one.
                if (!ComponentLocator.getFyiHost().openFyiMenu()) {
                    LogUtils.logFailure("NotificationButton was clicked, but INotificationProvider didn't processed it. It is unexpected.");
                    Activity incomingActivity = ComponentLocator.getCurrentActivityInstance();
                    if (incomingActivity != null) {
                        ComponentLocator.getFyiHost().openFyiScreen(incomingActivity, true);
                    }
                }
            }
        });
    }

    /**
     * In editor mode dimensions are read from the view's context; at runtime they go through
     * ResourceLookup.
     */
    protected int getDimension(int value) {
        if (isInEditMode()) {
            return getContext().getResources().getDimensionPixelSize(value);
        } else {
            return ResourceLookup.getDimensionPixels(value);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getCurrentAccount can return null when there is no main host; no alert is shown then.
        BulletinsHandler account = getCurrentAccount();
        showAlert = account != null && !account.hasNoVisibleBulletin();
        showRaltaRa = !PushSubscriptionManager.getInstance().hasNoPending();

        // Pending subscriptions win over bulletins, and bulletins win over the counter. An empty
        // counter text leaves the painter's previous text in place.
        if (showRaltaRa) {
            counter.setText(textBounds, "IB");
        } else if (showAlert) {
            counter.setText(textBounds, "!");
        } else {
            final String text = getNotificationProvider().getText();
            if (!isEmpty(text)) {
                counter.setText(textBounds, text);
            }
        }

        // super.onMeasure runs first so that getMeasuredHeight is filled. Width is the larger of
        // 2/5 of the height plus 3/5 of the text width, and the minimum width. Example: height 100
        // and text width 50 give 40 + 30 = 70 before resolveSize applies the spec.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int size_desired_width = Math.max(getMeasuredHeight() * 2 / 5 + textBounds.width() * 3 / 5, getSuggestedMinimumWidth());
        int size_desired_height = Math.max(getMeasuredHeight(), getSuggestedMinimumHeight());
        setMeasuredDimension(resolveSize(size_desired_width, widthMeasureSpec), resolveSize(size_desired_height, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The icon box is 0.4*h wide against the right padding and spans 0.3*h to 0.7*h
        // vertically. Example: w 120, h 100 and right padding 10 give (70, 30, 110, 70), a
        // 40-pixel square; integer division truncates.
        badgeBounds.set(w - getPaddingRight() - h * 4 / 10, h * 3 / 10, w - getPaddingRight(), h * 7 / 10);
    }

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The flags are read again here, so the colour follows the current state even without a
        // new measure pass.
        BulletinsHandler account = getCurrentAccount();
        showAlert = account != null && !account.hasNoVisibleBulletin();
        showRaltaRa = !PushSubscriptionManager.getInstance().hasNoPending();
        canvas.drawBitmap(icon, iconSrcRect, badgeBounds, paint);
        // An "IB" badge and a plain count use normalColor; a bulletin alert uses alertColor.
        int textColor = showRaltaRa ? normalColor : showAlert ? alertColor : normalColor;
        // The badge text is drawn at the left padding, aligned with the icon's top.
        counter.draw(canvas, textBounds.height(), getPaddingLeft(), badgeBounds.top, textColor);
    }
}
