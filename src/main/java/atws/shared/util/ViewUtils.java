/*
 * Collects static Android UI helpers for visibility and enabled state, content descriptions for
 * automation, colours from resources and theme attributes, sign-based value colours, number and
 * text formatting, text fitting, screen metrics, threading, keyboard and focus, dialogs, links and
 * bitmaps. Shared state is small: the first context seen by remember becomes the application
 * context that context-free helpers read, alongside a cached maximum cell width and a main-looper
 * handler. That context can come from setupActivity, a colour or metrics call, or the current
 * activity from ComponentLocator. Value colours come from parsing the displayed text, then picking
 * theme attributes by name with fixed fallbacks. Many public methods forward under another name to
 * one implementation, so a change to describe, setVisible, resolveColor, fitTextSize or
 * newQuestionDialog reaches all of them. Until a context is remembered, context-free helpers use
 * system resources or return empty defaults.
 */
package atws.shared.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import app.NamedValue;
import atws.shared.app2.ComponentLocator;
import atws.shared.R;
import atws.shared.dialog.DetailedErrorDialog;
import atws.shared.dialog.MessageDialog;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.AppPreferences;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.ui.table.BoundTableAdapter;
import atws.shared.ui.table.Predicate;
import contract.ContractDescription2;
import contract.ContractType;
import contract.SecType;
import pricing.MarketDataAvailability;
import pricing.PriceRule;

/**
 * Static helpers that act on views, colours, texts and dialogs. Each helper does to the view what
 * its name says; the ones taking a key for automation put it into the content description when no
 * readable label is given.
 */
public class ViewUtils {

    /** Whether a credit or a debit label goes with an order preview. */
    public enum PreviewSide { NONE, CREDIT, DEBIT }

    /** Whether a combo premium is received (credit) or paid (debit). */
    public enum PremiumKind { NONE, CREDIT, DEBIT }

    /** Listens to an edit field bound through attachFilterListener/attachEditorListener/bindEditText. */
    public interface FilterListener {
        /** The text changed. */
        default void onChanged(EditText editText) { }

        /** The user finished editing (IME action, enter key or focus lost). */
        default void onEditFinished(EditText editText) { }

        /** The listener has just been attached to the field. */
        default void onEditorAttached(EditText editText) { }
    }

    /** Set once the hot key manager could not be reached through reflection. */
    public static boolean hotKeyAccessFailed;
    public static boolean hotKeyManagerBroken;
    public static boolean hotKeysDisabled;
    public static boolean hotkeysDisabled;
    public static boolean privateHotKeyDisabled;
    /** Url last opened from a link in a text. */
    public static String lastOpenedUrl;
    /** Url of a download asked for but not yet started. */
    public static String pendingDownloadUrl;
    /** The application package. */
    public static String packageName = "atws.app";

    /**
     * Both recognised by isNotAvailable, ignoring case and surrounding spaces, and returned by
     * formatWithDefault when a value is empty.
     */
    private static final String NOT_AVAILABLE = "N/A";
    /**
     * Store address prefixes; getMarketUrl and getMarketLink append the package name to them
     * unchanged.
     */
    private static final String MARKET_URL = "market://details?id=";
    private static final String PLAY_URL = "https://play.google.com/store/apps/details?id=";
    private static final String AMAZON_URL = "amzn://apps/android?p=";
    private static final String MID_PRICE_BOOK_URL = "https://www.broker.example/orders/midprice";

    /**
     * Bound to the main looper when the class loads, so tasks posted from any thread run on the UI
     * thread.
     */
    private static final Handler s_uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by remember from the first non-null context and not replaced afterwards; helpers without
     * a context argument read it through appContext.
     */
    private static Context s_appContext;
    /**
     * Cache for getMaxCellWidth; 0 means not yet computed, and clearLayoutCache sets it back to 0.
     */
    private static int s_maxCellWidth;

    protected ViewUtils() {
    }

    /** Called by the launcher: keeps the application context for the helpers that take none. */
    public static void setupActivity(Activity activity) {
        // Only the first context ever remembered is kept, so a later activity does not replace it.
        remember(activity);
    }

    // ---------------------------------------------------------------- context

    private static Context remember(Context ctx) {
        // Takes the application context when there is one, so the stored reference does not hold
        // on to an activity; packageName follows the same first context.
        if (ctx != null && s_appContext == null) {
            s_appContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
            packageName = ctx.getPackageName();
        }
        // Returns the argument, not the stored context, so callers such as getDisplayMetrics can
        // use the result as a null check.
        return ctx;
    }

    private static Context appContext() {
        // Falls back to the current activity from ComponentLocator when nothing was remembered
        // yet; before ComponentLocator is initialized this stays null.
        if (s_appContext == null && ComponentLocator.isInitialized()) {
            remember(ComponentLocator.getCurrentActivityInstance());
        }
        return s_appContext;
    }

    private static Resources resources() {
        Context ctx = appContext();
        // Without any context the system resources are used, which carry only platform resources
        // and the screen metrics.
        return ctx != null ? ctx.getResources() : Resources.getSystem();
    }

    public static Activity getActivity(Context ctx) {
        // Unwraps ContextWrapper layers such as themed or dialog contexts until an Activity shows
        // up; a plain application context or null gives null.
        while (ctx instanceof ContextWrapper) {
            if (ctx instanceof Activity) {
                return (Activity) ctx;
            }
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }
        return null;
    }

    public static Activity findActivity(Context ctx) {
        return getActivity(ctx);
    }

    // ---------------------------------------------------------------- visibility

    public static void setVisible(View view, boolean visible) {
        if (view != null) {
            // GONE removes the view from layout; most one-line variants below forward here, while
            // the invisible ones keep the space instead.
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** Shown when the text is not empty. */
    public static void setVisible(View view, String text) {
        // Null or empty text hides the view with GONE.
        setVisible(view, !TextUtils.isEmpty(text));
    }

    public static void setVisibleOrGone(View view, boolean visible) {
        setVisible(view, visible);
    }

    public static void setVisibleIf(View view, boolean visible) {
        setVisible(view, visible);
    }

    public static void setShownIf(View view, boolean visible) {
        setVisible(view, visible);
    }

    public static void setShown(View view, boolean visible) {
        setVisible(view, visible);
    }

    public static void setViewVisible(View view, boolean visible) {
        setVisible(view, visible);
    }

    public static void setVisibleFlag(View view, boolean visible) {
        setVisible(view, visible);
    }

    public static void setVisibility(View view, boolean visible) {
        setVisible(view, visible);
    }

    public static void applyVisibility(View view, boolean visible) {
        setVisible(view, visible);
    }

    public static void setContainerVisible(ViewGroup container, boolean visible) {
        setVisible(container, visible);
    }

    public static void setShadowVisible(View shadow, boolean visible) {
        // Uses INVISIBLE, unlike the neighbouring wrappers, so a hidden shadow keeps its space and
        // the layout does not shift.
        setVisibleOrInvisible(shadow, visible);
    }

    public static void updateVisibility(View view, boolean visible) {
        setVisible(view, visible);
    }

    public static void setVisibleOrInvisible(View view, boolean visible) {
        if (view != null) {
            // INVISIBLE keeps the view's space in the layout, so neighbours do not move when it
            // toggles.
            view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public static void setVisibleOrHide(View view, boolean visible) {
        setVisibleOrInvisible(view, visible);
    }

    public static boolean isHidden(View view) {
        // Null counts as hidden, and so do both INVISIBLE and GONE.
        return view == null || view.getVisibility() != View.VISIBLE;
    }

    public static void setExpanded(View expander, boolean expanded) {
        if (expander != null) {
            // The activated state drives any state-list drawable; the 180 degree turn flips an
            // arrow to point the other way when expanded.
            expander.setActivated(expanded);
            expander.setRotation(expanded ? 180f : 0f);
        }
    }

    /** A list shows only when its adapter has rows. */
    public static void updateListVisibility(Object adapter, ListView list) {
        // Anything that is not an Adapter, null included, counts as empty and hides the list.
        boolean empty = !(adapter instanceof Adapter) || ((Adapter) adapter).isEmpty();
        setVisible(list, !empty);
    }

    // ---------------------------------------------------------------- enabling

    public static void setEnabled(View view, boolean enabled) {
        if (view != null) {
            view.setEnabled(enabled);
            // A disabled view dims to 40% opacity; applyTextState dims text views to 50% instead.
            view.setAlpha(enabled ? 1f : 0.4f);
        }
    }

    public static void setActive(View view, boolean active) {
        if (view != null) {
            // Sets both enabled and activated, while setViewActive pairs activated with selected
            // and leaves enabled alone.
            view.setEnabled(active);
            view.setActivated(active);
        }
    }

    public static void setViewActive(View view, boolean active) {
        if (view != null) {
            view.setActivated(active);
            view.setSelected(active);
        }
    }

    public static void applyTextState(TextView view, boolean enabled) {
        if (view != null) {
            view.setEnabled(enabled);
            view.setAlpha(enabled ? 1f : 0.5f);
        }
    }

    // ---------------------------------------------------------------- labels, tags and descriptions

    private static String stringRes(Context ctx, int res) {
        // An id of 0 or a missing context gives null, which makes describe fall back to the key.
        if (res == 0 || ctx == null) {
            return null;
        }
        try {
            // Only string resources are read; an id of another type, or one unknown to this app
            // (NotFoundException), gives null.
            if ("string".equals(ctx.getResources().getResourceTypeName(res))) {
                return ctx.getString(res);
            }
        } catch (Resources.NotFoundException ignored) {
            // not a resource of this app
        }
        return null;
    }

    private static void describe(View view, CharSequence label, String key) {
        if (view != null) {
            // A non-empty label wins; an empty or null one puts the automation key into the
            // content description. A null view is ignored.
            view.setContentDescription(!TextUtils.isEmpty(label) ? label : key);
        }
    }

    private static void showText(View view, CharSequence text) {
        // Null text keeps what the view already shows, and a view that is not a TextView gets no
        // text.
        if (view instanceof TextView && text != null) {
            ((TextView) view).setText(text);
        }
    }

    public static void setTagged(View view, String label, String key) {
        describe(view, label, key);
    }

    public static void tagView(View view, String label, String key) {
        describe(view, label, key);
    }

    public static void setViewTag(View view, String label, String key) {
        describe(view, label, key);
    }

    public static void setTestTag(View view, String label, String key) {
        describe(view, label, key);
    }

    public static void setTestTagById(View view, int labelRes, String key) {
        // The label comes from the string resource when the id names one; otherwise the
        // description is the key. The other resource-id overloads below work the same way.
        describe(view, view != null ? stringRes(view.getContext(), labelRes) : null, key);
    }

    public static void setViewName(View view, String label, String key) {
        describe(view, label, key);
    }

    public static void setAutomationId(View view, String label, String key) {
        describe(view, label, key);
    }

    public static void setAutomationTag(View view, String label, String key) {
        describe(view, label, key);
    }

    public static void setAutomationTag(View view, int labelRes, String key) {
        describe(view, view != null ? stringRes(view.getContext(), labelRes) : null, key);
    }

    public static void tagCell(View cell, String text, String key) {
        describe(cell, text, key);
    }

    public static void traceCell(View cell, String text, String key) {
        describe(cell, text, key);
    }

    public static void labelCell(View cell, String text, String key) {
        describe(cell, text, key);
    }

    public static void setLabelKey(View view, String label, String key) {
        describe(view, label, key);
    }

    public static void applyTag(TextView view, String label, String key) {
        describe(view, label, key);
    }

    public static void applyTag(TextView view, int labelRes, String key) {
        describe(view, view != null ? stringRes(view.getContext(), labelRes) : null, key);
    }

    public static void setContentDescription(View view, String label, String key) {
        describe(view, label, key);
    }

    public static void setContentDescription(View view, int labelRes, String key) {
        describe(view, view != null ? stringRes(view.getContext(), labelRes) : null, key);
    }

    public static void setDescription(View view, String label, String key) {
        describe(view, label, key);
    }

    public static void setDescription(View view, int labelRes, String key) {
        describe(view, view != null ? stringRes(view.getContext(), labelRes) : null, key);
    }

    public static void setAccessibility(View view, String label, String key) {
        describe(view, label, key);
    }

    public static void setAccessibility(View view, int labelRes, String key) {
        describe(view, view != null ? stringRes(view.getContext(), labelRes) : null, key);
    }

    public static void setAccessibilityText(TextView view, String text, String key) {
        showText(view, text);
        // The same text both shows and describes the view, so screen readers read what is
        // displayed.
        describe(view, text, key);
    }

    public static void setRowIdentifiers(View row, String title, String key) {
        describe(row, title, key);
    }

    /** Shows the text (a string resource when given an id) and describes the view with it. */
    public static void setLabel(TextView view, String text, String key) {
        showText(view, text);
        describe(view, text, key);
    }

    /**
     * When the id is not a string resource the view keeps its old text and is described by the key
     * alone.
     */
    public static void setLabel(TextView view, int labelRes, String key) {
        if (view != null) {
            String text = stringRes(view.getContext(), labelRes);
            showText(view, text);
            describe(view, text, key);
        }
    }

    /**
     * Works like setLabel with a resource id but accepts any view; a view that is not a TextView
     * only gets the description.
     */
    public static void setLabelFromRes(View view, int labelRes, String key) {
        if (view != null) {
            String text = stringRes(view.getContext(), labelRes);
            showText(view, text);
            describe(view, text, key);
        }
    }

    public static void setLocalizedText(View view, int labelRes, String key) {
        setLabelFromRes(view, labelRes, key);
    }

    public static void setLabeledText(TextView view, String text, String key) {
        setLabel(view, text, key);
    }

    public static void setTextAndTag(View view, String text, String key) {
        showText(view, text);
        describe(view, text, key);
    }

    public static void setTextOrHide(TextView view, String text, String key) {
        // Text and description are set first; then an empty or null text hides the view with GONE,
        // and a non-empty one shows it.
        setLabel(view, text, key);
        setVisible(view, !TextUtils.isEmpty(text));
    }

    public static void bindText(TextView view, String text, String key) {
        setLabel(view, text, key);
    }

    public static void setupSymbolField(EditText field, String symbol, String key) {
        if (field != null) {
            field.setText(symbol);
            // An upper-case keyboard hint plus an AllCaps filter, so pasted or hardware-typed
            // letters also become capitals.
            field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            field.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
            // Puts the cursor after the symbol so typing continues at the end.
            field.setSelection(field.getText().length());
            // Passing no label means the description is always the key, whatever symbol is shown.
            describe(field, null, key);
        }
    }

    public static void applyLabelStyle(TextView view, String text, String key) {
        if (view != null) {
            // Keeps the view's current font family and adds bold to it.
            view.setTypeface(view.getTypeface(), Typeface.BOLD);
            view.setText(text);
            describe(view, text, key);
        }
    }

    public static void applyText(TextView view, String text, int gapWidth) {
        if (view != null) {
            view.setText(text);
            // Fitting happens only for a positive width; fitText then shrinks the size, not below
            // 1dp, until the single line fits.
            if (gapWidth > 0) {
                fitText(view, text, gapWidth);
            }
        }
    }

    public static void setSummary(View itemView, CharSequence summary) {
        if (itemView != null && summary != null) {
            // Looks for the platform summary id, as preference item layouts use, and makes that
            // view visible even if it was hidden.
            View view = itemView.findViewById(android.R.id.summary);
            if (view instanceof TextView) {
                ((TextView) view).setText(summary);
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    public static void setColoredText(String text, TextView view, int color) {
        if (view != null) {
            view.setText(text);
            view.setTextColor(color);
        }
    }

    public static void applyStatusText(String status, String label, TextView view, int color) {
        if (view != null) {
            // LogTextHolder.join puts one space between status and label and drops either when
            // empty; e.g. "Filled" and "2/3" give "Filled 2/3".
            view.setText(LogTextHolder.join(status, label));
            view.setTextColor(color);
        }
    }

    // ---------------------------------------------------------------- finding views

    @SuppressWarnings("unchecked")
    public static <T extends View> T findView(View root, int id) {
        // The cast is unchecked, so a wrong type surfaces as ClassCastException where the caller
        // assigns the result. A null root gives null.
        return root != null ? (T) root.findViewById(id) : null;
    }

    public static <T extends View> T findViewById(View root, int id) {
        return findView(root, id);
    }

    public static View findChildView(View root, int id) {
        return findView(root, id);
    }

    public static TextView findTextView(View root, int id) {
        return findView(root, id);
    }

    public static TextView findChild(View root, int id) {
        return findView(root, id);
    }

    public static ViewParent findAncestor(View view, Class<?> type) {
        // The search starts at the view's parent, so the view itself is never returned; the result
        // is null when no ancestor matches or the view is null.
        ViewParent parent = view != null ? view.getParent() : null;
        while (parent != null && !type.isInstance(parent)) {
            parent = parent.getParent();
        }
        return parent;
    }

    public static ViewParent findParent(View view, Class<?> type) {
        return findAncestor(view, type);
    }

    // ---------------------------------------------------------------- colours

    private static String typeOf(Context ctx, int id) {
        try {
            // The type name ("color", "attr", "string" and so on) decides how an id is resolved;
            // an unknown id yields an empty string, which matches no type.
            return ctx.getResources().getResourceTypeName(id);
        } catch (Resources.NotFoundException e) {
            return "";
        }
    }

    /** The colour of a colour resource, or of a theme attribute when given an attribute id. */
    public static int resolveColor(Context ctx, int id) {
        // No context or id 0 gives TRANSPARENT, the same value as an id that is neither a colour
        // nor an attribute.
        if (ctx == null || id == 0) {
            return Color.TRANSPARENT;
        }
        // Any context passed here can become the remembered application context.
        remember(ctx);
        if ("attr".equals(typeOf(ctx, id))) {
            TypedValue tv = new TypedValue();
            // Resolving with references followed; an attribute missing from the theme gives
            // TRANSPARENT.
            if (!ctx.getTheme().resolveAttribute(id, tv, true)) {
                return Color.TRANSPARENT;
            }
            // An attribute holding a literal colour carries it directly in data.
            if (tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                return tv.data;
            }
            // An attribute pointing to a colour resource is read through ContextCompat; one
            // pointing to a non-colour resource gives TRANSPARENT.
            return tv.resourceId != 0 && "color".equals(typeOf(ctx, tv.resourceId))
                    ? ContextCompat.getColor(ctx, tv.resourceId) : Color.TRANSPARENT;
        }
        return "color".equals(typeOf(ctx, id)) ? ContextCompat.getColor(ctx, id) : Color.TRANSPARENT;
    }

    public static int resolveColor(View view, int id) {
        return resolveColor(view.getContext(), id);
    }

    /**
     * Colour of a value under a record's colour key: "+"/"-" (or "G"/"R") force the positive or
     * negative colour, any other key colours the value by its sign. The column index does not
     * change the colour.
     */
    public static int resolveColor(String colorKey, String value, int columnIndex) {
        Context ctx = appContext();
        // Letter keys compare ignoring case, sign keys exactly; e.g. "g" gives the positive
        // colour, while any other key, "" included, falls through to the sign of the value.
        if ("+".equals(colorKey) || "G".equalsIgnoreCase(colorKey)) {
            return positive(ctx);
        }
        if ("-".equals(colorKey) || "R".equalsIgnoreCase(colorKey)) {
            return negative(ctx);
        }
        return getValueColor(value, ctx);
    }

    public static int getColor(Context ctx, int id) {
        return resolveColor(ctx, id);
    }

    public static int getColor(View view, int id) {
        return resolveColor(view.getContext(), id);
    }

    public static int getThemeColor(Context ctx, int id) {
        return resolveColor(ctx, id);
    }

    public static int getThemeColor(View view, int id) {
        return resolveColor(view.getContext(), id);
    }

    public static int getAttrColor(Context ctx, int id) {
        return resolveColor(ctx, id);
    }

    public static int getAttrColor(View view, int id) {
        return resolveColor(view.getContext(), id);
    }

    public static int themeColor(Context ctx, int id) {
        return resolveColor(ctx, id);
    }

    public static int resolveAttrColor(Context ctx, int id) {
        return resolveColor(ctx, id);
    }

    public static int resolveColorAttr(Context ctx, int id) {
        return resolveColor(ctx, id);
    }

    public static int resolveAttr(Context ctx, int id) {
        return resolveColor(ctx, id);
    }

    public static int getColorFor(Context ctx, int id) {
        return resolveColor(ctx, id);
    }

    public static int getColorFor(View view, int id) {
        return resolveColor(view.getContext(), id);
    }

    public static int findColorIn(View view, int id) {
        return resolveColor(view.getContext(), id);
    }

    /** The view's own background colour when it has one, else the given colour. */
    public static int getBackgroundColor(View view, int id) {
        // Only a plain ColorDrawable background is read; gradients, images or no background fall
        // back to the resolved id.
        if (view.getBackground() instanceof android.graphics.drawable.ColorDrawable) {
            return ((android.graphics.drawable.ColorDrawable) view.getBackground()).getColor();
        }
        return resolveColor(view.getContext(), id);
    }

    public static int colorWithAlpha(int color, int alpha) {
        // Replaces the top 8 bits: 0xFF336699 with alpha 0x40 gives 0x40336699. An alpha above 255
        // is cut to its low byte.
        return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }

    public static int withAlpha(int color, int alpha) {
        return colorWithAlpha(color, alpha);
    }

    private static int mix(int c1, int c2, float ratio) {
        // A linear mix per channel, alpha included: ratio 0 gives c1, ratio 1 gives c2, and the
        // int cast drops the fractions.
        float inv = 1f - ratio;
        return Color.argb((int) (Color.alpha(c1) * inv + Color.alpha(c2) * ratio),
                (int) (Color.red(c1) * inv + Color.red(c2) * ratio),
                (int) (Color.green(c1) * inv + Color.green(c2) * ratio),
                (int) (Color.blue(c1) * inv + Color.blue(c2) * ratio));
    }

    /** Mixes the row colour into the base colour; a strong blend takes more of the row colour. */
    public static int blendColor(int color, int base, boolean strong, Context ctx) {
        // TRANSPARENT means no row colour. Example: white base 0xFFFFFFFF and red row colour
        // 0xFFFF0000, strong: green and blue become 255 × 0.7 = 178, so the result is 0xFFFFB2B2.
        return color == Color.TRANSPARENT ? base : mix(base, color, strong ? 0.3f : 0.15f);
    }

    public static int blendTextColor(int color, int base, boolean strong, Context ctx) {
        // Text takes far more of the row colour than the background blend does: 0.8 or 0.5 against
        // 0.3 or 0.15.
        return color == Color.TRANSPARENT ? base : mix(base, color, strong ? 0.8f : 0.5f);
    }

    /**
     * Colours of a cell's value in its state (resolveState: 1 live, 2 no data, 6 frozen, 7
     * delayed; 3 highlighted): a state is no colour to blend in, the base colour shows.
     */
    public static int textColorFor(int value, int base, boolean bold, Context ctx) {
        return base;
    }

    public static int backgroundColorFor(int value, int base, boolean bold, Context ctx) {
        return base;
    }

    /** First colour when it is set, else the colour of the resource. */
    public static int pickColor(int color, int fallbackId) {
        // Colour 0 (fully transparent black) counts as unset; without a remembered context the
        // result is TRANSPARENT.
        if (color != 0) {
            return color;
        }
        Context ctx = appContext();
        return ctx != null ? resolveColor(ctx, fallbackId) : Color.TRANSPARENT;
    }

    /** The theme's colour of that attribute; the fallback where the context's theme has none (the application's). */
    private static int namedColor(Context ctx, String attrName, int fallback) {
        // The attribute is looked up by name in the app's own package, so a theme without it, or
        // one whose value resolves to TRANSPARENT, gives the fallback.
        int id = ctx != null ? ctx.getResources().getIdentifier(attrName, "attr", ctx.getPackageName()) : 0;
        int color = id != 0 ? resolveColor(ctx, id) : Color.TRANSPARENT;
        return color != Color.TRANSPARENT ? color : fallback;
    }

    private static int positive(Context ctx) {
        // The fixed colours after the attribute names are used only when the theme does not supply
        // them.
        return namedColor(ctx, "positive_green_100", Color.rgb(0x2E, 0x9E, 0x45));
    }

    private static int negative(Context ctx) {
        return namedColor(ctx, "negative_red_100", Color.rgb(0xD9, 0x30, 0x30));
    }

    private static int neutral(Context ctx) {
        return namedColor(ctx, "primary_text", Color.GRAY);
    }

    /** Red for a negative value, green for a positive one, the primary text colour for zero or none. */
    public static int getValueColor(String value, Context ctx) {
        // Empty, "N/A" or "-" texts and values that parse to zero, such as "0.00" or "0%", take
        // the neutral colour.
        if (isNotAvailable(value) || isZero(value)) {
            return neutral(ctx);
        }
        // A parenthesised value like "(12.50)" is negative through isNegative; text without a
        // number goes by a leading minus and otherwise gets the positive colour.
        return isNegative(value) ? negative(ctx) : positive(ctx);
    }

    public static int getValueColor(String value, int style) {
        return getValueColor(value, appContext());
    }

    public static int getColorForValue(String value, Context ctx) {
        return getValueColor(value, ctx);
    }

    public static int getPnlColor(String pnl, Context ctx) {
        return getValueColor(pnl, ctx);
    }

    /** Colour of a change, by the change value when there is one, else by the cell text. */
    public static int getChangeColor(Object change, String text, Context ctx) {
        // A non-null change wins over the displayed text, read through its toString.
        return getValueColor(change == null ? text : change.toString(), ctx);
    }

    /** Colour of a change: the positive or negative colour by sign, the neutral one otherwise. */
    public static int getChangeColor(String change, String theta, int neutralColor) {
        // The caller supplies the neutral colour here, while the signed colours still come from
        // the remembered context.
        if (isNotAvailable(change) || isZero(change)) {
            return neutralColor;
        }
        return isNegative(change) ? negative(appContext()) : positive(appContext());
    }

    public static int colorForTrend(Object trend, String text, Context ctx) {
        String t = trend != null ? trend.toString() : text;
        return getValueColor(t, ctx);
    }

    public static int getSideColor(Character side, Context ctx) {
        if (side == null) {
            return neutral(ctx);
        }
        // 'S' gets the negative colour; every other side, 'B' included, gets the buy colour.
        return side == 'S' ? negative(ctx) : namedColor(ctx, "buy_blue_100", Color.rgb(0x1E, 0x6F, 0xD9));
    }

    public static int sideColor(Character side, Context ctx) {
        return getSideColor(side, ctx);
    }

    public static int getSymbolColor(char side, Context ctx) {
        // The char is boxed, so the null branch of getSideColor is never taken from here.
        return getSideColor(side, ctx);
    }

    public static String getSideLabel(char side) {
        // Any side other than 'B' or 'S' gives an empty label.
        return side == 'B' ? "BUY" : side == 'S' ? "SELL" : "";
    }

    /** Colour of a price by its sign; a price moved by less than a tick keeps the neutral colour. */
    public static int getPriceColor(String price, Object decimals, Object minTick, Object tickSize, boolean frozen) {
        Context ctx = appContext();
        // The checks run in order (missing price, frozen, sign), so a frozen "N/A" still gets the
        // N/A colour.
        if (isNotAvailable(price)) {
            return namedColor(ctx, "na_color", Color.GRAY);
        }
        if (frozen) {
            return namedColor(ctx, "frozen_fg", Color.GRAY);
        }
        return getValueColor(price, ctx);
    }

    /** Colour of the market data availability mark (delayed, frozen, snapshot...). */
    public static int getMarketDataColor(String availability, String secType, String exchange, boolean frozen, boolean halted) {
        Context ctx = appContext();
        // Halted wins over frozen, and frozen or the Z code wins over delayed; without any mark
        // the neutral colour is used.
        if (halted) {
            return namedColor(ctx, "halted_fg", Color.RED);
        }
        if (frozen || MarketDataAvailability.isCodeZ(availability)) {
            return namedColor(ctx, "frozen_fg", Color.GRAY);
        }
        if (MarketDataAvailability.isDelayedOrFrozen(availability)) {
            return namedColor(ctx, "delayed_bg", Color.rgb(0xB0, 0x8A, 0x00));
        }
        return neutral(ctx);
    }

    public static int getModeColor(MarketDataAvailability mode) {
        // The mode's toString is passed as the availability code, with neither the halted nor the
        // frozen flag set.
        return mode == null ? neutral(appContext()) : getMarketDataColor(mode.toString(), null, null, false, false);
    }

    /** Colour of a recent-contracts row: none unless the row is highlighted. */
    public static int resolveRowColor(Object item, String label, boolean highlighted) {
        return highlighted ? namedColor(appContext(), "colorAccent", Color.TRANSPARENT) : Color.TRANSPARENT;
    }

    // ---------------------------------------------------------------- numbers in texts

    private static BigDecimal parse(String value) {
        // Builds a number from the text. Digits, '.', '-' and 'E'/'e' are kept, and the Unicode
        // minus becomes '-'. Commas, '+', '%', spaces, parentheses and other letters are skipped.
        // E.g. "1,234.50%" gives 1234.50 and "−3" gives -3.
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (char c : value.trim().toCharArray()) {
            if (Character.isDigit(c) || c == '.' || c == '-' || c == 'E' || c == 'e') {
                sb.append(c);
            } else if (c == '\u2212') {
                sb.append('-');
            } else if (c != ',' && c != '+' && c != '%' && c != ' ' && c != '(' && c != ')' && !Character.isLetter(c)) {
                // Any character not listed ends the scan, so the number is what came before it;
                // e.g. "12/3" reads as 12.
                break;
            }
        }
        try {
            // An empty or malformed result, such as "1.2.3", gives null instead of throwing.
            return sb.length() == 0 ? null : new BigDecimal(sb.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean isZero(String value) {
        BigDecimal d = parse(value);
        // Text that does not parse is not zero.
        return d != null && d.signum() == 0;
    }

    public static boolean isNotAvailable(String value) {
        // Compared after trimming, so " n/a " and " - " are also not available.
        return TextUtils.isEmpty(value) || NOT_AVAILABLE.equalsIgnoreCase(value.trim()) || "-".equals(value.trim());
    }

    public static boolean isNa(String value) {
        return isNotAvailable(value);
    }

    public static boolean isNotApplicable(String value) {
        return isNotAvailable(value);
    }

    public static boolean isNegative(String value) {
        if (value == null) {
            return false;
        }
        String t = value.trim();
        // Accounting style: a value in parentheses, such as "(1,200)", is negative before any
        // parsing.
        if (t.startsWith("(") && t.endsWith(")")) {
            return true;
        }
        BigDecimal d = parse(t);
        // Negative zero such as "-0.00" has signum 0 and is not negative; when no number parses, a
        // leading ASCII or Unicode minus decides.
        return d != null ? d.signum() < 0 : t.startsWith("-") || t.startsWith("\u2212");
    }

    public static boolean isNegativeText(String value) {
        return isNegative(value);
    }

    public static boolean isPositive(String value) {
        BigDecimal d = parse(value);
        // Zero, null and unparseable text are not positive.
        return d != null && d.signum() > 0;
    }

    public static boolean isNotBlank(String text) {
        return text != null && !text.trim().isEmpty();
    }

    public static PremiumKind classifyPremium(char side, Double premium) {
        // Null and zero give NONE; the unboxed comparison also treats -0.0 as zero.
        if (premium == null || premium == 0) {
            return PremiumKind.NONE;
        }
        // Buying with a positive premium pays it, and so does selling with a negative one; e.g.
        // 'S' with -1.5 gives DEBIT and 'S' with 2 gives CREDIT. Any side other than 'B' is
        // handled like a sell.
        boolean paid = side == 'B' ? premium > 0 : premium < 0;
        return paid ? PremiumKind.DEBIT : PremiumKind.CREDIT;
    }

    /** Buying at a positive price is a debit, at a negative one a credit; selling is the other way. */
    public static PreviewSide getPreviewSide(char side, Double price) {
        // Unlike classifyPremium, sides other than 'B' and 'S' give NONE; e.g. 'B' with -0.25
        // gives CREDIT.
        if (price == null || price == 0 || (side != 'B' && side != 'S')) {
            return PreviewSide.NONE;
        }
        boolean debit = side == 'B' ? price > 0 : price < 0;
        return debit ? PreviewSide.DEBIT : PreviewSide.CREDIT;
    }

    public static String formatValue(Double value) {
        // stripTrailingZeros followed by toPlainString avoids exponent notation: 1.50 gives "1.5"
        // and 100.0 gives "100"; null gives an empty string.
        return value == null ? "" : BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    /** The value text as shown for a record in the given state: trimmed, and empty in state 2 (no data). */
    public static String formatValue(int state, String value) {
        return value == null || state == 2 ? "" : value.trim();
    }

    /** The value with as many decimals as the precision asks. */
    public static String formatPrice(int precision, String value) {
        BigDecimal d = parse(value);
        // Text without a number, or a negative precision, comes back unchanged, with null as
        // empty. Rounding is half up on the parsed value, so grouping is lost: "1,234.565" at
        // precision 2 gives "1234.57".
        return d == null || precision < 0 ? LogTextHolder.nullToEmpty(value) : d.setScale(precision, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    public static String formatWithPrecision(String value, int precision) {
        return formatPrice(precision, value);
    }

    public static String formatWithSign(String value, int precision) {
        BigDecimal d = parse(value);
        // A '+' goes before the original text only when it parses as positive and has no '+' yet;
        // e.g. "0.25" gives "+0.25", while "-0.25" and "0" stay as they are.
        return d != null && d.signum() > 0 && !value.trim().startsWith("+") ? "+" + value : LogTextHolder.nullToEmpty(value);
    }

    /** The change as formatValue gives it for the record's state (its digits kept), with its sign. */
    public static String formatChange(String change, int state) {
        return formatWithSign(formatValue(state, change), state);
    }

    /** The price text, or "N/A" when none came. */
    public static String formatWithDefault(String value, String providerCode) {
        return TextUtils.isEmpty(value) ? NOT_AVAILABLE : value;
    }

    /** The price text, or "N/A" when none came; the provider code does not change it. */
    public static String formatWithDefault(String value, int providerCode) {
        return TextUtils.isEmpty(value) ? NOT_AVAILABLE : value;
    }

    /** The price followed by the market data provider code, when there is one. */
    public static CharSequence withProviderCode(String price, String providerCode) {
        // With either part missing the result is the plain price text; otherwise the code follows
        // after a space at 70% of the text size, e.g. "101.25 D" with a smaller D.
        if (TextUtils.isEmpty(price) || TextUtils.isEmpty(providerCode)) {
            return LogTextHolder.nullToEmpty(price);
        }
        SpannableStringBuilder sb = new SpannableStringBuilder(price).append(' ');
        int start = sb.length();
        sb.append(providerCode);
        sb.setSpan(new RelativeSizeSpan(0.7f), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    /** The code of a market data provider as shown: a letter code as its letter, 0 or less as none. */
    private static String providerText(int providerCode) {
        // A code of 0 or less means no provider.
        if (providerCode <= 0) {
            return null;
        }
        // The code is read as a character code: 65 shows as "A", while a value that is not a
        // letter or digit as a character, like 5, shows as its decimal digits "5".
        return Character.isLetterOrDigit(providerCode) ? String.valueOf((char) providerCode) : String.valueOf(providerCode);
    }

    public static CharSequence withProviderCode(String price, int providerCode) {
        return withProviderCode(price, providerText(providerCode));
    }

    public static CharSequence formatPrice(String price, int providerCode) {
        return withProviderCode(price, providerCode);
    }

    public static CharSequence formatBidAskPrice(String price, int providerCode) {
        return withProviderCode(price, providerCode);
    }

    public static CharSequence buildProviderText(int providerCode, String price) {
        return withProviderCode(price, providerCode);
    }

    /** Adds the provider code to a label that does not yet carry it. */
    public static CharSequence decorateLabel(CharSequence text, int providerCode) {
        String code = providerText(providerCode);
        // Skips decoration when the label already ends with the code, so a second call adds
        // nothing; the label's spans are dropped by toString.
        if (code == null || text == null || text.toString().endsWith(code)) {
            return text;
        }
        return withProviderCode(text.toString(), code);
    }

    public static String formatExchange(String exchange) {
        // Upper-cased with Locale.US so the result does not depend on the device language, such as
        // the Turkish dotted i.
        return TextUtils.isEmpty(exchange) ? "" : exchange.trim().toUpperCase(Locale.US);
    }

    // ---------------------------------------------------------------- texts

    public static void appendSeparator(StringBuilder sb, String separator) {
        // Adds the separator only between items, never before the first one.
        if (sb.length() > 0) {
            sb.append(separator);
        }
    }

    public static String compact(String text) {
        // Runs of any whitespace, line breaks included, become one space.
        return text == null ? null : text.replaceAll("\\s+", " ").trim();
    }

    public static String shorten(String text) {
        // Cut to 100 characters at most, the last being an ellipsis.
        return ellipsize(text, 100).toString();
    }

    public static CharSequence ellipsize(CharSequence text, int maxLength) {
        if (text == null || maxLength <= 0 || text.length() <= maxLength) {
            return text;
        }
        // Keeps maxLength - 1 characters and adds the ellipsis, so the result is exactly maxLength
        // long; e.g. "ABCDEFGHIJKL" with 5 gives "ABCD…". The concatenation builds a String, so
        // spans are lost.
        return text.subSequence(0, Math.max(maxLength - 1, 0)) + "\u2026";
    }

    public static String toLogText(String text) {
        // Line breaks become spaces so one message stays on one log line; null shows as "null".
        return text == null ? "null" : text.replace('\n', ' ').replace('\r', ' ');
    }

    /** Replaces values of password/token like parameters with stars. */
    public static String sanitizeForLog(String text) {
        // Matches a parameter whose name contains pass, password, pwd, token, secret, key or
        // session in any case, followed by '=' or ':'. Its value up to '&' or whitespace is
        // replaced; e.g. "user=a&Password=x1&id=2" becomes "user=a&Password=***&id=2".
        return text == null ? null : text.replaceAll("(?i)((?:pass(?:word)?|pwd|token|secret|key|session)[^=&:]*[=:])[^&\\s]*", "$1***");
    }

    /** Keeps only the first and last characters of a long sensitive text. */
    public static String maskSensitive(String text) {
        // Texts of up to 8 characters are hidden entirely; longer ones keep four characters at
        // each end, e.g. "1234567890" gives "1234***7890".
        if (text == null || text.length() <= 8) {
            return "***";
        }
        return text.substring(0, 4) + "***" + text.substring(text.length() - 4);
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        String s = html == null ? "" : html;
        // From Android N the legacy mode is passed explicitly, keeping the block spacing of the
        // older one-argument call; null is parsed as an empty text.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(s);
    }

    public static Spanned toHtml(String html) {
        return fromHtml(html);
    }

    public static Spanned toHtmlText(String html) {
        return fromHtml(html);
    }

    public static Spanned toSpanned(String html) {
        return fromHtml(html);
    }

    public static Spanned toStyledText(String html) {
        return fromHtml(html);
    }

    public static Spanned formatHtml(String html) {
        return fromHtml(html);
    }

    public static CharSequence formatText(String text) {
        // Only text containing '<' goes through the HTML parser, so plain text keeps characters
        // like '&' as typed.
        return text != null && text.contains("<") ? fromHtml(text) : LogTextHolder.nullToEmpty(text);
    }

    public static CharSequence toDisplayText(String text) {
        return formatText(text);
    }

    public static CharSequence formatMessage(String text) {
        // Line breaks become <br> first, which also puts a '<' into the text, so a multi-line
        // message is always parsed as HTML, where a raw newline would collapse to a space.
        return formatText(text == null ? null : text.replace("\n", "<br>"));
    }

    public static CharSequence formatDescription(String text) {
        return formatMessage(text);
    }

    /** The text with its web addresses turned into links; the links of its markup stay. */
    public static CharSequence formatLinks(String text) {
        // The markup is parsed first, so links written as <a> tags are already URLSpans in s.
        SpannableString s = new SpannableString(formatText(text));
        // Linkify drops the spans already there, so it works on a plain copy
        SpannableString web = new SpannableString(s.toString());
        Linkify.addLinks(web, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        for (URLSpan link : web.getSpans(0, web.length(), URLSpan.class)) {
            // Only the URLSpans found in the plain copy are moved over; their positions match s
            // because both hold the same characters.
            s.setSpan(link, web.getSpanStart(link), web.getSpanEnd(link), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return s;
    }

    /** The html with its links kept clickable. */
    public static Spanned toLinkSpanned(String html) {
        SpannableString s = new SpannableString(fromHtml(html));
        // Linkify drops the spans already there, so it works on a plain copy
        SpannableString web = new SpannableString(s.toString());
        // Only web addresses are linked here, while formatLinks also links e-mail addresses.
        Linkify.addLinks(web, Linkify.WEB_URLS);
        for (URLSpan link : web.getSpans(0, web.length(), URLSpan.class)) {
            s.setSpan(link, web.getSpanStart(link), web.getSpanEnd(link), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return s;
    }

    public static SpannableString underline(String text) {
        SpannableString s = new SpannableString(LogTextHolder.nullToEmpty(text));
        // Null becomes an empty, unstyled string.
        s.setSpan(new UnderlineSpan(), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    /** Bold when the flag is set (a stopped order, a percentage value). */
    public static SpannableString styleText(String text, boolean bold) {
        SpannableString s = new SpannableString(LogTextHolder.nullToEmpty(text));
        if (bold) {
            s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return s;
    }

    public static CharSequence withGravity(CharSequence text, int gravity) {
        // Null text, or gravity without a horizontal part, returns the text unchanged.
        if (text == null || (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == 0) {
            return text;
        }
        int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        // END masked with the horizontal mask equals RIGHT and START equals LEFT, so e.g.
        // Gravity.END gives ALIGN_OPPOSITE and Gravity.START gives ALIGN_NORMAL.
        Layout.Alignment alignment = horizontal == Gravity.CENTER_HORIZONTAL ? Layout.Alignment.ALIGN_CENTER
                : horizontal == Gravity.RIGHT || horizontal == Gravity.END ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL;
        SpannableString s = new SpannableString(text);
        // Inclusive flags let the alignment also cover text later added at either end.
        s.setSpan(new AlignmentSpan.Standard(alignment), 0, s.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return s;
    }

    /** Marks the part of the text (a label, a sec type) in the secondary colour and smaller. */
    public static SpannableString createSpannable(String text, String part, Context ctx, float relativeSize) {
        SpannableString s = new SpannableString(LogTextHolder.nullToEmpty(text));
        // Only the first occurrence is styled; a null, empty or absent part leaves the text plain.
        int idx = part == null ? -1 : s.toString().indexOf(part);
        if (idx >= 0 && part.length() > 0) {
            s.setSpan(new RelativeSizeSpan(relativeSize), idx, idx + part.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            s.setSpan(new ForegroundColorSpan(namedColor(ctx, "secondary_text", Color.GRAY)), idx, idx + part.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return s;
    }

    /** The text with the given part shown bold. */
    public static SpannableString buildStyledText(String text, String part, Context ctx) {
        SpannableString s = new SpannableString(LogTextHolder.nullToEmpty(text));
        int idx = TextUtils.isEmpty(part) ? -1 : s.toString().indexOf(part);
        if (idx >= 0) {
            s.setSpan(new StyleSpan(Typeface.BOLD), idx, idx + part.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return s;
    }

    public static SpannableString buildStyled(String text, String part, Context ctx) {
        return buildStyledText(text, part, ctx);
    }

    /** The contract's short label, as ContractDescription2.fromContract builds it for a live record. */
    public static String describe(ContractDescription2 contract) {
        // A null contract gives an empty label; the fields go to
        // ContractDescription2.buildDescription in its parameter order.
        return contract == null ? "" : ContractDescription2.buildDescription(contract.getSymbol(), contract.getCurrency(),
                contract.getListingExchange(), contract.getSecType(), contract.getCategory(), contract.combo());
    }

    public static String descriptionOf(ContractDescription2 contract) {
        return describe(contract);
    }

    public static String formatQuote(ContractDescription2 contract, Object conid) {
        String d = describe(contract);
        return conid == null ? d : d;
    }

    /** The contract's label from its listing exchange and type, as ContractDescription2 builds it. */
    public static String buildDescription(String exchange, Object secType) {
        // Only exchange and sec type are filled; symbol, currency, category and combo are null.
        return ContractDescription2.buildDescription(null, null, exchange, secType == null ? null : secType.toString(), null, null);
    }

    // ---------------------------------------------------------------- measuring and fitting text

    private static Paint paintFor(Context ctx) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        DisplayMetrics dm = ctx != null ? ctx.getResources().getDisplayMetrics() : Resources.getSystem().getDisplayMetrics();
        // The default size is 14sp in the context's metrics, or the system's when the context is
        // null, so the font-scale setting is included.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, dm));
        return paint;
    }

    public static int measureText(String text, Paint paint) {
        // Rounded up so a column of this width does not clip the last pixel; null text or paint
        // measures 0.
        return text == null || paint == null ? 0 : (int) Math.ceil(paint.measureText(text));
    }

    /** Width of the text after the prefix code (a market data mark), in the default text size. */
    public static int measureText(String code, String text, Context ctx) {
        // Code and text are measured as one string with nothing between them.
        return measureText(LogTextHolder.nullToEmpty(code) + LogTextHolder.nullToEmpty(text), paintFor(ctx));
    }

    public static int computeWidth(String code, String text, Context ctx) {
        return measureText(code, text, ctx);
    }

    /** Shrinks the paint's text size until the text fits the width, not going below minSize. */
    public static float fitTextSize(Paint paint, String text, int width, float minSize) {
        // With nothing to fit, the paint keeps its size.
        if (text == null || width <= 0) {
            return paint.getTextSize();
        }
        float size = paint.getTextSize();
        // Shrinks in 0.5px steps and changes the passed paint in place; e.g. from 20px with a
        // minimum of 12px and a fit at 17.5px it takes five steps. The loop stops at minSize even
        // if the text is still too wide.
        while (size > minSize && paint.measureText(text) > width) {
            size = Math.max(minSize, size - 0.5f);
            paint.setTextSize(size);
        }
        return size;
    }

    public static float fitTextSize(Paint paint, String text, int width) {
        return fitTextSize(paint, text, width, 1f);
    }

    public static float fitTextToWidth(Paint paint, String text, int width, int minSize) {
        return fitTextSize(paint, text, width, minSize);
    }

    public static float fitText(TextView view, CharSequence text, int width) {
        return fitText(view, text, width, 1f, 1);
    }

    public static float fitText(TextView view, CharSequence text, int width, float minSize) {
        return fitText(view, text, width, minSize, 1);
    }

    /** Shrinks the view's text size so that the text fits on maxLines lines of the width. */
    public static float fitText(TextView view, CharSequence text, int width, float minSizeDip, int maxLines) {
        if (view == null || text == null || width <= 0) {
            return view != null ? view.getTextSize() : 0;
        }
        // The minimum comes in dp and is turned into pixels with the density; e.g. 10dp at density
        // 3 is 30px.
        float min = minSizeDip * view.getResources().getDisplayMetrics().density;
        int lines = Math.max(maxLines, 1);
        String longest = longestLine(text.toString());
        if (lines > 1) { // the text wraps at spaces, so its longest word has to fit on one line
            // Splitting the longest line at spaces and taking the longest piece measures its
            // longest word; this pass shrinks the same paint, so the whole-line pass below starts
            // from the smaller size.
            fitTextSize(view.getPaint(), longestLine(longest.replace(' ', '\n')), width, min);
        }
        // For several lines the longest line only has to fit the width times the line count; e.g.
        // 2 lines of 150px allow 300px.
        return fitTextSize(view.getPaint(), longest, lines == 1 ? width : width * lines, min);
    }

    /** The text size a view would need for the text to fit the width. */
    public static float measureTextSize(TextView view, CharSequence text, int width, float maxSize, int maxLines) {
        // Works on a copy of the view's paint, so the view's own text size is untouched.
        TextPaint paint = new TextPaint(view.getPaint());
        // The search starts at maxSize in sp (scaledDensity includes the font scale) and the
        // result goes back to sp; e.g. 16sp at scaledDensity 3 starts from 48px.
        paint.setTextSize(maxSize * view.getResources().getDisplayMetrics().scaledDensity);
        float size = fitTextSize(paint, text == null ? "" : longestLine(text.toString()), width * Math.max(maxLines, 1), 1f);
        return size / view.getResources().getDisplayMetrics().scaledDensity;
    }

    private static String longestLine(String text) {
        // Ties keep the earlier line; a text without newlines is its own longest line.
        String longest = "";
        for (String line : text.split("\n")) {
            if (line.length() > longest.length()) {
                longest = line;
            }
        }
        return longest;
    }

    public static void adjustTextViews(View parent, TextView[] views) {
        // A width of 0 means the parent is not laid out yet, so nothing is fitted.
        if (parent == null || parent.getWidth() == 0) {
            return;
        }
        // The views are taken as label/value pairs side by side: 6 views in a 900px parent give
        // three columns of 300px. A single view gets the full width because the divisor is at
        // least 1.
        int width = parent.getWidth() / Math.max(views.length / 2, 1);
        for (TextView tv : views) {
            if (tv != null) {
                // Padding is subtracted so the text itself fits inside the column.
                fitText(tv, tv.getText(), width - tv.getPaddingLeft() - tv.getPaddingRight());
            }
        }
    }

    // ---------------------------------------------------------------- metrics

    public static DisplayMetrics getDisplayMetrics(Context ctx) {
        // A non-null context may become the remembered one and gives its own metrics; null falls
        // back to the remembered or the system resources.
        return remember(ctx) != null ? ctx.getResources().getDisplayMetrics() : resources().getDisplayMetrics();
    }

    public static DisplayMetrics getDisplayMetrics() {
        return resources().getDisplayMetrics();
    }

    public static DisplayMetrics displayMetrics(Context ctx) {
        return getDisplayMetrics(ctx);
    }

    public static DisplayMetrics getScreenMetrics() {
        return getDisplayMetrics();
    }

    public static DisplayMetrics screenMetrics() {
        return getDisplayMetrics();
    }

    /** The screen width scaled by the given display scale. */
    public static float getScreenMetric(float scale) {
        // A scale of 0 or less counts as 1; e.g. 1080px at 0.5 gives 540.
        return getDisplayMetrics().widthPixels * (scale > 0 ? scale : 1f);
    }

    public static float getDensity() {
        return getDisplayMetrics().density;
    }

    public static float density() {
        return getDensity();
    }

    public static int dpToPx(int dp) {
        // Rounded to the nearest pixel: 16dp at density 2.625 gives 42px.
        return Math.round(dp * getDensity());
    }

    public static int getScreenWidth(Context ctx) {
        return getDisplayMetrics(ctx).widthPixels;
    }

    public static int getScreenHeight(Context ctx) {
        return getDisplayMetrics(ctx).heightPixels;
    }

    public static int getScreenWidthDp(Context ctx) {
        // The current configuration width in dp, which changes with rotation, unlike
        // getScreenSize.
        return ctx.getResources().getConfiguration().screenWidthDp;
    }

    public static int getScreenHeightDp(Context ctx) {
        return ctx.getResources().getConfiguration().screenHeightDp;
    }

    public static int getDisplayWidth(Context ctx) {
        return getScreenWidth(ctx);
    }

    public static int getWidth(Activity activity) {
        return getAvailableWidth(activity);
    }

    /** Width of the activity's content, or of the screen before the content is laid out. */
    public static int getAvailableWidth(Activity activity) {
        if (activity == null) {
            return getDisplayMetrics().widthPixels;
        }
        View content = activity.findViewById(android.R.id.content);
        // Before layout the content view measures 0, so the full screen width is used.
        return content != null && content.getWidth() > 0 ? content.getWidth() : getScreenWidth(activity);
    }

    /** The smallest screen width in dp. */
    public static int getScreenSize(Context ctx) {
        return ctx.getResources().getConfiguration().smallestScreenWidthDp;
    }

    public static int getMinSide(Context ctx) {
        DisplayMetrics dm = getDisplayMetrics(ctx);
        // The shorter side in pixels, which stays the same when the device rotates.
        return Math.min(dm.widthPixels, dm.heightPixels);
    }

    public static int actionBarHeight(Context ctx) {
        TypedValue tv = new TypedValue();
        if (ctx.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            // Converted with the context's metrics; a theme without actionBarSize gives 0.
            return TypedValue.complexToDimensionPixelSize(tv.data, ctx.getResources().getDisplayMetrics());
        }
        return 0;
    }

    /** Columns that fit a screen of the given width in dp; a wide cell takes 160dp, a narrow one 120dp. */
    public static int calculateColumnCount(int widthDp, boolean wide) {
        // At least one column; e.g. 411dp gives 2 wide or 3 narrow columns.
        return Math.max(1, widthDp / (wide ? 160 : 120));
    }

    public static int columnsForWidth(int widthPx, boolean wide) {
        // Pixels are turned into dp first; e.g. 1080px at density 2.625 is 411dp.
        return calculateColumnCount((int) (widthPx / getDensity()), wide);
    }

    public static int getColumnWidth(int screenWidth, boolean wide) {
        // E.g. 1080px at density 2.625 gives 2 wide columns of 540px.
        return screenWidth / columnsForWidth(screenWidth, wide);
    }

    /** Width of a table cell: a third of the screen. */
    public static int getCellWidth(Context ctx) {
        // Computed on each call from the given context, unlike getMaxCellWidth, which is cached.
        return getScreenWidth(ctx) / 3;
    }

    public static int getMaxCellWidth() {
        if (s_maxCellWidth == 0) {
            // Computed once from the remembered context's screen width and kept until
            // clearLayoutCache; e.g. 1080px gives 360.
            s_maxCellWidth = getDisplayMetrics().widthPixels / 3;
        }
        return s_maxCellWidth;
    }

    /** The value state of a cell: 3 for a restricted/highlighted one, others the state of their status. */
    public static int computeCellWidth(Object row, String status, boolean highlighted) {
        return highlighted || row == null ? 3 : resolveState(row, status, false);
    }

    /** State of a position's value in a column: 2 (no data) without a position, else 0. */
    public static int resolveValue(Object position, String key) {
        return position == null ? 2 : 0;
    }

    // ---------------------------------------------------------------- record states

    /**
     * 1 live, 2 no data (no record), 6 frozen, 7 delayed; a highlighted record, and one whose
     * server sent no availability code, is live.
     */
    public static int resolveState(Object record, String status, boolean highlighted) {
        // The checks run in order: a highlighted record is live even when missing, and a present
        // record without an availability code is live.
        if (highlighted || (record != null && TextUtils.isEmpty(status))) {
            return 1;
        }
        if (record == null) {
            return 2;
        }
        // The Z code is tested before the delayed-or-frozen test, so it gives 6 even if that test
        // would also match.
        if (MarketDataAvailability.isCodeZ(status)) {
            return 6;
        }
        // Any other non-empty code counts as live.
        return MarketDataAvailability.isDelayedOrFrozen(status) ? 7 : 1;
    }

    public static int stateFor(Object record, String status, boolean highlighted) {
        return resolveState(record, status, highlighted);
    }

    // ---------------------------------------------------------------- device and theme

    public static boolean isLightTheme() {
        // Theme "0" is the light one; without loaded preferences the dark theme is assumed.
        return AppPreferences.instance != null && "0".equals(AppPreferences.instance.getTheme());
    }

    public static boolean isDarkTheme() {
        return !isLightTheme();
    }

    public static boolean isDarkMode() {
        return isDarkTheme();
    }

    public static boolean useLightImages() {
        return isLightTheme();
    }

    public static int getThemeId() {
        // Light maps to 1 and dark to 0.
        return isLightTheme() ? 1 : 0;
    }

    public static boolean isTablet() {
        // The smallest width does not change on rotation, so the answer stays the same in both
        // orientations.
        return resources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isTablet(Context ctx) {
        return ctx.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** Layout mode 1 is the tablet layout; 0 follows the device. */
    public static boolean isTablet(int layoutMode) {
        // Mode 1 forces the tablet layout, 0 follows the device, and any other value means phone;
        // e.g. mode 2 gives false on a tablet too.
        return layoutMode == 1 || (layoutMode == 0 && isTablet());
    }

    public static boolean isTabletLayout() {
        return isTablet();
    }

    public static boolean isTabletLayout(Context ctx) {
        return isTablet(ctx);
    }

    public static boolean isPhone() {
        return !isTablet();
    }

    public static boolean isLargeScreen() {
        // Compares the size bucket of screenLayout, so extra-large screens count as well.
        return (resources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isNarrowScreen() {
        // Below 360dp of current width, so a phone can cross this on rotation.
        return resources().getConfiguration().screenWidthDp < 360;
    }

    public static boolean isLandscape() {
        return resources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isInMultiWindow(Context ctx) {
        Activity activity = getActivity(ctx);
        // Multi-window mode exists from Android N; older versions and contexts without an activity
        // give false.
        return activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode();
    }

    public static boolean isAmazon() {
        // Matches the manufacturer ignoring case; it decides which store getMarketUrl points to.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isNewLayout() {
        return isTablet();
    }

    public static boolean useNewRowLayout() {
        return isNewLayout();
    }

    public static boolean useShortHeaders() {
        // Short headers only on phones held upright.
        return isPhone() && !isLandscape();
    }

    public static boolean isNewInfoIconEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isOptionItmEnabled() {
        return true;
    }

    public static boolean isHtmlEnabled() {
        return true;
    }

    public static boolean hasFloatingButton() {
        return isPhone();
    }

    public static boolean isAppStarted() {
        // Needs the component locator up and a context that is remembered or can be taken from the
        // current activity.
        return ComponentLocator.isInitialized() && appContext() != null;
    }

    public static boolean isDebugMode() {
        Context ctx = appContext();
        // Reads the debuggable flag of the installed package, so it follows how the build was
        // made, not a setting.
        return ctx != null && (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    private static PackageInfo packageInfo() {
        Context ctx = appContext();
        try {
            // Any failure, a missing package included, gives null, and the callers fall back to 0
            // or an empty string.
            return ctx != null ? ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0) : null;
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    public static int getBuildNumber() {
        PackageInfo info = packageInfo();
        // versionCode is deprecated on newer APIs but still filled; without package info the
        // result is 0.
        return info != null ? info.versionCode : 0;
    }

    /** The part of the version name after the version number (a beta/debug suffix). */
    public static String getBuildSuffix() {
        PackageInfo info = packageInfo();
        String name = info != null && info.versionName != null ? info.versionName : "";
        int idx = name.indexOf('-');
        // Everything from the first '-' on: "1.2.3-beta2" gives "-beta2", while "1.2.3" gives an
        // empty string.
        return idx >= 0 ? name.substring(idx) : "";
    }

    public static boolean isBetaBuild() {
        // Case-insensitive, so a "-BETA" suffix counts too.
        return getBuildSuffix().toLowerCase(Locale.US).contains("beta");
    }

    public static String getAppName() {
        Context ctx = appContext();
        // The localized manifest label; empty before any context is known.
        return ctx != null ? ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString() : "";
    }

    public static String getDeviceDescription() {
        // Starts with a space and parentheses so it can be appended to another text.
        return " (" + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + ")";
    }

    public static String getLastUser() {
        SharedPersistentStorage storage = SharedPersistentStorage.getInstance();
        return storage != null ? storage.getLastUser() : null;
    }

    public static boolean isSoftmenuShowing(Context ctx) {
        // Only a context that unwraps to an activity can be checked; others report no keyboard.
        View root = getActivity(ctx) != null ? getActivity(ctx).getWindow().getDecorView() : null;
        if (root == null) {
            return false;
        }
        Rect r = new Rect();
        root.getWindowVisibleDisplayFrame(r);
        // The keyboard counts as open when the visible frame is shorter than the root by more than
        // a quarter: a 2000px root with a 1200px frame differs by 800, above 500, so true.
        return root.getRootView().getHeight() - r.height() > root.getRootView().getHeight() / 4;
    }

    // ---------------------------------------------------------------- time zones

    public static boolean isDefaultTimeZone() {
        return isSameTimeZone(TimeZone.getDefault().getID());
    }

    public static boolean isSameTimeZone(String timeZone) {
        // Compares rules, not ids, so two names for the same zone match; an unknown id resolves to
        // GMT and is compared as such.
        return timeZone != null && TimeZone.getTimeZone(timeZone).hasSameRules(TimeZone.getDefault());
    }

    public static String getTimeZoneName(Context ctx, boolean shortName) {
        TimeZone tz = TimeZone.getDefault();
        // The name depends on whether daylight time is in effect right now, so it differs between
        // summer and winter.
        return tz.getDisplayName(tz.inDaylightTime(new java.util.Date()), shortName ? TimeZone.SHORT : TimeZone.LONG);
    }

    public static String getTimeZoneLabel(Context ctx, boolean shortName) {
        return getTimeZoneName(ctx, shortName);
    }

    /** The time zone chosen in Configuration: the rolling one by its name, the device's (auto), or the zone picked. */
    public static String getSummary(Context ctx, boolean shortName) {
        String zone = AppPreferences.instance.getTimeZone();
        // The rolling setting shows its localized label, auto shows the device zone id with its
        // display name, and any other value is shown as stored.
        if ("ROLLING_TIME_ZONE".equals(zone)) {
            return ResourceLookup.getString(R.string.ROLLING_TIME_ZONE);
        }
        return "AUTO_TIME_ZONE".equals(zone) ? TimeZone.getDefault().getID() + " (" + getTimeZoneName(ctx, shortName) + ")" : zone;
    }

    // ---------------------------------------------------------------- threads

    public static boolean isMainThread() {
        // A thread without a looper has null here and so is not the main thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static boolean isOnUiThread() {
        return isMainThread();
    }

    /** Runs the task now on the UI thread, or posts it there. */
    public static void runOnUiThread(Runnable task) {
        if (isMainThread()) {
            // On the main thread the task runs synchronously, before this call returns.
            task.run();
        } else {
            s_uiHandler.post(task);
        }
    }

    public static void runOnMainThread(Runnable task) {
        runOnUiThread(task);
    }

    public static void postOnUi(Runnable task) {
        // Posts even from the main thread, so the task runs after the current work on the UI
        // thread.
        s_uiHandler.post(task);
    }

    /** Lists the UI reads and changes must happen on the UI thread. */
    public static void checkAccess() {
        // Only threads that have a looper and are not the main one fail; a plain background thread
        // without a looper passes.
        if (Looper.myLooper() != null && !isMainThread()) {
            throw new IllegalStateException("UI data accessed from thread " + Thread.currentThread().getName());
        }
    }

    public static void checkThread() {
        checkAccess();
    }

    public static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    // ---------------------------------------------------------------- keyboard and focus

    public static void hideKeyboard(Context ctx, IBinder token) {
        if (ctx != null && token != null) {
            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // Flag 0 hides the keyboard whether it was opened implicitly or explicitly.
                imm.hideSoftInputFromWindow(token, 0);
            }
        }
    }

    public static void hideKeyboard(View view) {
        if (view != null) {
            hideKeyboard(view.getContext(), view.getWindowToken());
        }
    }

    public static void hideSoftInput(Context ctx, IBinder token) {
        hideKeyboard(ctx, token);
    }

    public static void hideSoftKeyboard(Activity activity) {
        if (activity != null) {
            View focus = activity.getCurrentFocus();
            // Without a focused view, the decor view's token still names the window.
            hideKeyboard(activity, focus != null ? focus.getWindowToken() : activity.getWindow().getDecorView().getWindowToken());
        }
    }

    public static void showSoftKeyboard(View view) {
        // The keyboard is requested only when the view accepted focus.
        if (view != null && view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    /** The next-action of the editor moves focus to the given views in turn. */
    public static void setFocusChain(EditText editor, View[] next) {
        if (editor != null && next.length > 0 && next[0] != null) {
            // Focus links refer to ids, so a view without one gets a generated id.
            if (next[0].getId() == View.NO_ID) {
                next[0].setId(View.generateViewId());
            }
            // Down and forward both point to the first view, so the IME next action and the down
            // key both lead there.
            editor.setNextFocusDownId(next[0].getId());
            editor.setNextFocusForwardId(next[0].getId());
            // Each following view chains forward to the next: for [a, b, c] the editor goes to a,
            // a to b and b to c. A null entry breaks only the links touching it.
            for (int i = 0; i + 1 < next.length; i++) {
                if (next[i] != null && next[i + 1] != null) {
                    if (next[i + 1].getId() == View.NO_ID) {
                        next[i + 1].setId(View.generateViewId());
                    }
                    next[i].setNextFocusForwardId(next[i + 1].getId());
                }
            }
        }
    }

    /** Runs the action after each text change. */
    public static void addTextChangedAction(Context ctx, EditText field, final Runnable action) {
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after the change is applied, so the field already holds the new text.
                action.run();
            }
        });
    }

    /**
     * Tells the listener about text changes and about the end of editing (IME action or enter), after
     * which the focus moves to focusView and the keyboard closes.
     */
    public static void bindEditText(final EditText editor, final FilterListener listener, int id, final View focusView) {
        if (editor == null) {
            return;
        }
        // The id is set only when the editor has none, so an id from the layout stays.
        if (id != 0 && id != View.NO_ID && editor.getId() == View.NO_ID) {
            editor.setId(id);
        }
        addTextChangedAction(editor.getContext(), editor, new Runnable() {
            @Override
            public void run() {
                listener.onChanged(editor);
            }
        });
        editor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware enter counts on key up only, so one press finishes editing once
                // rather than on both down and up.
                boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_UP;
                // DONE, NEXT and GO finish editing; other actions, such as SEARCH, return false so
                // the default handling runs.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT
                        || actionId == EditorInfo.IME_ACTION_GO || enter) {
                    listener.onEditFinished(editor);
                    if (focusView != null) {
                        focusView.requestFocus();
                    }
                    // Focus moves before the keyboard is hidden.
                    hideKeyboard(editor);
                    // Returning true consumes the action, so the IME does not also move focus
                    // itself on NEXT.
                    return true;
                }
                return false;
            }
        });
        // Called last, after both listeners are in place.
        listener.onEditorAttached(editor);
    }

    public static void attachFilterListener(EditText editor, FilterListener listener, int id, View focusView) {
        bindEditText(editor, listener, id, focusView);
    }

    public static void attachEditorListener(EditText editor, FilterListener listener, int id, View focusView) {
        bindEditText(editor, listener, id, focusView);
    }

    /** Price fields take decimal numbers, signed when the rule allows negative prices. */
    public static void applyPriceFormat(EditText editor, PriceRule rule) {
        if (editor != null) {
            editor.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        }
    }

    public static void applyPriceRule(EditText editor, PriceRule rule) {
        applyPriceFormat(editor, rule);
    }

    // ---------------------------------------------------------------- touch and scroll

    /** Widens the touch area of the view inside its parent by the given offsets. */
    public static void expandTouchArea(final View view, final View parent, final int left, final int top, final int right, final int bottom) {
        if (view == null || parent == null) {
            return;
        }
        // Posted so the hit rectangle is read after the view has been laid out.
        parent.post(new Runnable() {
            @Override
            public void run() {
                Rect r = new Rect();
                view.getHitRect(r);
                float d = view.getResources().getDisplayMetrics().density;
                // Offsets are in dp and added to each edge, so growing the area takes negative
                // left and top and positive right and bottom; e.g. left -8 at density 2 moves the
                // left edge 16px out.
                r.left += (int) (left * d);
                r.top += (int) (top * d);
                r.right += (int) (right * d);
                r.bottom += (int) (bottom * d);
                // A parent holds one TouchDelegate, so a later call on the same parent replaces
                // this one.
                parent.setTouchDelegate(new TouchDelegate(r, view));
            }
        });
    }

    /** Lets touches on the area between the two views reach the given view (a seek bar). */
    public static void expandTouchArea(final View view, final View topView, final View bottomView) {
        final View parent = view != null ? (View) view.getParent() : null;
        if (parent == null) {
            return;
        }
        parent.post(new Runnable() {
            @Override
            public void run() {
                Rect r = new Rect();
                view.getHitRect(r);
                if (topView != null) {
                    // The top edge moves up to the top view and the bottom edge down to the bottom
                    // view, never shrinking the area; their positions are read in their own
                    // parents' coordinates.
                    r.top = Math.min(r.top, topView.getTop());
                }
                if (bottomView != null) {
                    r.bottom = Math.max(r.bottom, bottomView.getBottom());
                }
                parent.setTouchDelegate(new TouchDelegate(r, view));
            }
        });
    }

    /** Shows the touch as a highlight in the given colour while the finger is down. */
    public static void applyTouchHighlight(View view, MotionEvent event, int color) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The pressed tint is the colour at alpha 0x40, about a quarter opacity.
                view.setBackgroundColor(colorWithAlpha(color, 0x40));
                break;
            case MotionEvent.ACTION_UP:
                view.setBackgroundColor(Color.TRANSPARENT);
                // Lifting the finger clears the tint and fires the click; a cancelled gesture
                // clears it without a click.
                view.performClick();
                break;
            case MotionEvent.ACTION_CANCEL:
                view.setBackgroundColor(Color.TRANSPARENT);
                break;
            default:
                break;
        }
    }

    public static void dispatchTouch(View view, MotionEvent event, int color) {
        applyTouchHighlight(view, event, color);
    }

    public static void animateClick(View view) {
        if (view != null) {
            // Shrinks to 92% in 80ms, then the end action grows it back over another 80ms.
            view.animate().scaleX(0.92f).scaleY(0.92f).setDuration(80).withEndAction(new Runnable() {
                @Override
                public void run() {
                    view.animate().scaleX(1f).scaleY(1f).setDuration(80);
                }
            });
        }
    }

    public static void flashScrollbars(final HorizontalScrollView scroll, int delay) {
        if (scroll != null) {
            scroll.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // a scroll, even of one pixel there and back, shows the fading scroll bars
                    scroll.scrollBy(1, 0);
                    scroll.scrollBy(-1, 0);
                }
            }, delay);
        }
    }

    public static void scrollToStart(final HorizontalScrollView scroll, int delay) {
        if (scroll != null) {
            scroll.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // FOCUS_LEFT scrolls to the very start of the content.
                    scroll.fullScroll(View.FOCUS_LEFT);
                }
            }, delay);
        }
    }

    public static void setupHorizontalScroll(HorizontalScrollView scroll, int delay) {
        if (scroll != null) {
            scroll.setHorizontalScrollBarEnabled(true);
            // Fading bars show only while scrolling, so flashScrollbars makes them appear once
            // after the delay in milliseconds.
            scroll.setScrollbarFadingEnabled(true);
            flashScrollbars(scroll, delay);
        }
    }

    public static void setupScrollView(HorizontalScrollView scroll, int delay) {
        setupHorizontalScroll(scroll, delay);
    }

    /** Scrolls the scroll view so that the text view is in sight. */
    public static void scrollToView(final View view) {
        ViewParent p = view.getParent();
        // Only a vertical ScrollView ancestor is looked for and a HorizontalScrollView is passed
        // over; without one nothing happens.
        while (p != null && !(p instanceof ScrollView)) {
            p = p.getParent();
        }
        if (p != null) {
            final ScrollView scroll = (ScrollView) p;
            // Posted so positions are read after any pending layout.
            scroll.post(new Runnable() {
                @Override
                public void run() {
                    Rect r = new Rect();
                    view.getDrawingRect(r);
                    // Turns the view's rectangle into the scroll view's coordinates, so its top
                    // becomes a scroll offset.
                    scroll.offsetDescendantRectToMyCoords(view, r);
                    scroll.smoothScrollTo(0, r.top);
                }
            });
        }
    }

    /** Scrolls the container so the child comes into view; the point receives the scroll offsets. */
    public static void scrollToChild(ViewGroup container, ViewParent parent, ViewGroup child, Point stops) {
        if (container == null || child == null) {
            return;
        }
        Rect r = new Rect();
        child.getDrawingRect(r);
        container.offsetDescendantRectToMyCoords(child, r);
        if (stops != null) {
            // The offsets, the child's position inside the container, are written before
            // scrolling.
            stops.set(r.left, r.top);
        }
        if (container instanceof ScrollView) {
            ((ScrollView) container).smoothScrollTo(0, r.top);
        } else {
            // Other containers ask their parents to bring the rectangle on screen, with immediate
            // false so the scroll may animate.
            container.requestChildRectangleOnScreen(child, r, false);
        }
    }

    // ---------------------------------------------------------------- lists and tables

    private static void bindListView(View root, AbsListView list, ListAdapter adapter) {
        if (list == null) {
            return;
        }
        // The adapter goes in first; the empty view then follows the adapter's contents.
        list.setAdapter(adapter);
        // The empty view is the platform android.R.id.empty found under root; without it the list
        // gets none.
        View empty = root != null ? root.findViewById(android.R.id.empty) : null;
        if (empty != null) {
            list.setEmptyView(empty);
            // a table's empty view shows its model's text (loading, no data)
            if (empty instanceof TextView && adapter instanceof BoundTableAdapter) {
                ((BoundTableAdapter<?>) adapter).setTitleView((TextView) empty);
            }
        }
    }

    public static void bindAdapter(View root, ListView list, ListAdapter adapter) {
        bindListView(root, list, adapter);
    }

    public static void bindTableView(View root, ListView list, ListAdapter adapter) {
        bindListView(root, list, adapter);
    }

    public static void setupListView(View root, ListView list, ListAdapter adapter) {
        bindListView(root, list, adapter);
    }

    public static void setupTableAdapter(Activity activity, ListView list, ListAdapter adapter) {
        // The whole window is searched for the empty view.
        bindListView(activity != null ? activity.getWindow().getDecorView() : null, list, adapter);
    }

    public static void attachTo(Context ctx, ListView list, ListAdapter adapter) {
        // Searching under the list itself only finds an empty view that is one of its descendants.
        bindListView(list, list, adapter);
    }

    public static void initListView(Context ctx, ListView list, ListAdapter adapter) {
        // Searching from the direct parent finds an empty view that sits beside the list.
        bindListView(list.getParent() instanceof View ? (View) list.getParent() : list, list, adapter);
    }

    public static void bindList(Object model, ListView list) {
        // A model that is not a ListAdapter leaves the list as it is.
        if (model instanceof ListAdapter) {
            bindListView(list, list, (ListAdapter) model);
        }
    }

    /** A text view shown in place of the list when it has no rows. */
    public static TextView createStatusView(View root, ListView list) {
        TextView status = new TextView(list.getContext());
        status.setGravity(Gravity.CENTER);
        // Starts GONE; setEmptyView then shows it only while the list has no rows.
        status.setVisibility(View.GONE);
        if (list.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) list.getParent();
            // Inserted right after the list in the same parent; a list without a ViewGroup parent
            // gets a status view that is not in the tree.
            parent.addView(status, parent.indexOfChild(list) + 1,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        list.setEmptyView(status);
        return status;
    }

    public static <T> List<T> filter(Collection<? extends T> items, Predicate<? super T> predicate) {
        List<T> result = new ArrayList<>();
        // Null items give an empty list; the order is kept and the result is a new list.
        if (items != null) {
            for (T item : items) {
                if (predicate.test(item)) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    public static int indexOfPreference(PreferenceScreen screen, String key) {
        // Only direct children of the screen are searched, not nested categories; -1 when no key
        // matches, and a null key matches a preference without a key.
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference p = screen.getPreference(i);
            if (p != null && Objects.equals(key, p.getKey())) {
                return i;
            }
        }
        return -1;
    }

    /** Deep comparison of two bundles, by key and value. */
    public static boolean bundlesEqual(Bundle a, Bundle b) {
        // The same reference, both null included, is equal.
        if (a == b) {
            return true;
        }
        // The key sets must match exactly before any value is compared.
        if (a == null || b == null || !a.keySet().equals(b.keySet())) {
            return false;
        }
        for (String key : a.keySet()) {
            Object va = a.get(key);
            Object vb = b.get(key);
            // Nested bundles compare recursively; other values go through Objects.equals, so two
            // arrays match only when they are the same array.
            if (va instanceof Bundle && vb instanceof Bundle) {
                if (!bundlesEqual((Bundle) va, (Bundle) vb)) {
                    return false;
                }
            } else if (!Objects.equals(va, vb)) {
                return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- view tree life cycle

    public static void beforeInvalidate() {
        // Throws when called off the UI thread on a thread that has a looper, before a redraw
        // starts.
        checkAccess();
    }

    /** Lays the view out again with its current size. */
    public static void fixLayout(View view) {
        if (view != null) {
            // forceLayout marks this view so the next layout pass measures it again even if its
            // size did not change.
            view.forceLayout();
            view.requestLayout();
        }
    }

    public static void applyDefaults(View view) {
        if (view != null) {
            // Undoes what an animation may leave behind: full opacity, no offset, visible.
            view.setAlpha(1f);
            view.setTranslationX(0);
            view.setTranslationY(0);
            view.setVisibility(View.VISIBLE);
        }
    }

    public static void prepareView(View view) {
        if (view != null) {
            // With this off, the parent's state save and restore skip the view and its children.
            view.setSaveFromParentEnabled(false);
        }
    }

    public static void initViewTree(View root) {
        prepareView(root);
    }

    /** Drops the listeners and drawables of the tree, so a closed window does not keep the activity. */
    public static void clearViewTree(View view) {
        if (view == null) {
            return;
        }
        // an adapter view takes no click listener (it throws), only item listeners
        if (!(view instanceof AdapterView)) {
            view.setOnClickListener(null);
        }
        view.setOnTouchListener(null);
        if (view.getBackground() != null) {
            // Clearing the drawable's callback stops it from holding a reference to the view.
            view.getBackground().setCallback(null);
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }
        // Children of list views belong to their adapters and are not walked.
        if (view instanceof ViewGroup && !(view instanceof AbsListView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                clearViewTree(group.getChildAt(i));
            }
        }
    }

    public static void releaseViews(View view) {
        clearViewTree(view);
    }

    public static void recycleView(View view) {
        clearViewTree(view);
    }

    public static void refreshViews(Activity activity) {
        if (activity != null) {
            View root = activity.getWindow().getDecorView();
            // Redraws and lays out the whole window.
            root.invalidate();
            root.requestLayout();
        }
    }

    public static void clearLayoutCache() {
        // getMaxCellWidth recomputes on its next call.
        s_maxCellWidth = 0;
    }

    public static void clearCaches() {
        clearLayoutCache();
    }

    public static void releaseMemory() {
        clearCaches();
        // A garbage collection request is only a hint to the runtime.
        System.gc();
    }

    /** Puts the view into a frame, so that tooltips can be drawn over it. */
    public static View wrapWithTooltipSupport(Context ctx, View view) {
        // A null view, or one already inside a parent, is returned as is, since adding it to the
        // frame would throw.
        if (view == null || view.getParent() != null) {
            return view;
        }
        FrameLayout frame = new FrameLayout(ctx);
        frame.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return frame;
    }

    // ---------------------------------------------------------------- windows

    /** Places the window under the anchor, as wide as asked and inside the container. */
    public static void positionWindow(Window window, View anchor, int width, ViewGroup container, int rightMargin) {
        if (window == null || anchor == null) {
            return;
        }
        int[] loc = new int[2];
        anchor.getLocationOnScreen(loc);
        WindowManager.LayoutParams lp = window.getAttributes();
        // TOP|START makes x and y absolute offsets from the top left of the screen.
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.x = loc[0];
        // Just below the anchor.
        lp.y = loc[1] + anchor.getHeight();
        lp.width = width;
        if (container != null && width > 0) {
            int[] cl = new int[2];
            container.getLocationOnScreen(cl);
            // Keeps the window's right edge inside the container minus the margin: anchor at
            // x=700, width 400, container from 0 with width 1000 and margin 20 give maxRight 980,
            // so x moves to 580.
            int maxRight = cl[0] + container.getWidth() - rightMargin;
            if (lp.x + width > maxRight) {
                // Never left of the container's own left edge, even if the window then overflows
                // to the right.
                lp.x = Math.max(cl[0], maxRight - width);
            }
        }
        window.setAttributes(lp);
    }

    public static void positionDialog(Window window, View anchor, int width, ViewGroup container, int rightMargin) {
        positionWindow(window, anchor, width, container, rightMargin);
    }

    public static void adjustDialogLayout(Dialog dialog) {
        Window window = dialog != null ? dialog.getWindow() : null;
        if (window != null) {
            DisplayMetrics dm = getDisplayMetrics(dialog.getContext());
            // 60% of the screen width on tablets and 90% on phones; the height wraps the content.
            window.setLayout((int) (dm.widthPixels * (isTablet() ? 0.6 : 0.9)), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public static void applyDialogStyle(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            // Picks the platform holo frame that matches the app's theme setting.
            window.setBackgroundDrawableResource(isDarkTheme() ? android.R.drawable.dialog_holo_dark_frame
                    : android.R.drawable.dialog_holo_light_frame);
        }
    }

    // ---------------------------------------------------------------- dialogs

    public static AlertDialog.Builder createDialogBuilder(Context ctx) {
        return new AlertDialog.Builder(ctx);
    }

    public static AlertDialog.Builder alertBuilder(Context ctx) {
        return createDialogBuilder(ctx);
    }

    public static AlertDialog.Builder createAlertBuilder(Context ctx) {
        return createDialogBuilder(ctx);
    }

    public static AlertDialog.Builder newAlertBuilder(Context ctx) {
        return createDialogBuilder(ctx);
    }

    public static AlertDialog.Builder newAlertDialogBuilder(Context ctx) {
        return createDialogBuilder(ctx);
    }

    private static DialogInterface.OnClickListener run(final Runnable action) {
        // A null action gives a null listener, so that button just dismisses the dialog.
        return action == null ? null : new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                action.run();
            }
        };
    }

    /** A dialog with up to three buttons; a zero title leaves the button out, as Integer.MAX_VALUE does the neutral one. */
    public static AlertDialog newQuestionDialog(Context ctx, CharSequence text, int positiveRes, int negativeRes, int neutralRes,
            Runnable positive, Runnable negative, Runnable neutral) {
        AlertDialog.Builder b = createDialogBuilder(ctx).setMessage(text);
        if (positiveRes != 0) {
            b.setPositiveButton(positiveRes, run(positive));
        }
        if (negativeRes != 0) {
            b.setNegativeButton(negativeRes, run(negative));
        }
        // Both 0 and Integer.MAX_VALUE mean no neutral button.
        if (neutralRes != 0 && neutralRes != Integer.MAX_VALUE) {
            b.setNeutralButton(neutralRes, run(neutral));
        }
        // The negative action also runs when the dialog is cancelled by the back key or a touch
        // outside.
        if (negative != null) {
            final Runnable onCancel = negative;
            b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onCancel.run();
                }
            });
        }
        return b.create();
    }

    public static AlertDialog confirmDialog(Activity activity, String text, int positiveRes, int negativeRes, int neutralRes,
            Runnable positive, Runnable negative, Runnable neutral) {
        return newQuestionDialog(activity, text, positiveRes, negativeRes, neutralRes, positive, negative, neutral);
    }

    public static AlertDialog createSaveDialog(Activity activity, String text, int saveRes, int discardRes, int cancelRes,
            Runnable save, Runnable discard, Runnable cancel) {
        AlertDialog dialog = newQuestionDialog(activity, text, saveRes, discardRes, cancelRes, save, discard, cancel);
        final Runnable onCancel = cancel;
        // Replaces the cancel listener set through the builder: back now runs the cancel action
        // instead of discard, and nothing when cancel is null.
        dialog.setOnCancelListener(onCancel == null ? null : new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                onCancel.run();
            }
        });
        return dialog;
    }

    public static AlertDialog createDialog(Activity activity, String text, int positiveRes, int negativeRes,
            Runnable positive, Runnable negative) {
        return newQuestionDialog(activity, text, positiveRes, negativeRes, 0, positive, negative, null);
    }

    public static AlertDialog createConfirmDialog(Activity activity, String text, int positiveRes, int negativeRes,
            Runnable positive, Runnable negative) {
        return createDialog(activity, text, positiveRes, negativeRes, positive, negative);
    }

    public static AlertDialog createConfirmDialog(Activity activity, int textRes, Runnable positive, Runnable negative) {
        // Standard OK and Cancel labels.
        return createDialog(activity, activity.getString(textRes), android.R.string.ok, android.R.string.cancel, positive, negative);
    }

    public static AlertDialog showConfirmation(Activity activity, String text, int positiveRes, int negativeRes,
            Runnable positive, Runnable negative) {
        // Built through MessageDialog, with no icon and no neutral button.
        return new MessageDialog(activity, text, null, positiveRes, negativeRes, 0, positive, negative, null);
    }

    public static AlertDialog newMessageDialog(Context ctx, String text, Runnable onOk) {
        return newIconMessageDialog(ctx, text, onOk, 0);
    }

    public static AlertDialog createMessageDialog(Activity activity, String text, Runnable onOk) {
        return newMessageDialog(activity, text, onOk);
    }

    public static AlertDialog createMessageDialog(Activity activity, int textRes, Runnable onOk) {
        return newMessageDialog(activity, activity.getString(textRes), onOk);
    }

    public static AlertDialog messageDialog(Activity activity, int textRes, Runnable onOk) {
        return createMessageDialog(activity, textRes, onOk);
    }

    public static AlertDialog createInfoDialog(Activity activity, int textRes, Runnable onOk) {
        return createMessageDialog(activity, textRes, onOk);
    }

    public static AlertDialog createHtmlDialog(Activity activity, String html, Runnable onOk) {
        // Only an OK button, which runs onOk; the HTML becomes styled text.
        AlertDialog dialog = newQuestionDialog(activity, fromHtml(html), android.R.string.ok, 0, 0, onOk, null, null);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // The message view exists only once the dialog is shown, so link handling is set
                // in the show listener; without the movement method links would not react to taps.
                View msg = ((AlertDialog) d).findViewById(android.R.id.message);
                if (msg instanceof TextView) {
                    ((TextView) msg).setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        });
        return dialog;
    }

    /** The app's message dialog: the text, the icon (none for 0) and OK; the back key cancels it. */
    public static AlertDialog newIconMessageDialog(Context ctx, String text, Runnable onOk, int iconRes) {
        // An icon id of 0 means no icon.
        MessageDialog dialog = new MessageDialog(ctx, text, iconRes == 0 ? null : ctx.getResources().getDrawable(iconRes),
                android.R.string.ok, 0, 0, onOk, null, null);
        // Back cancels the dialog without running onOk.
        dialog.setCancelable(true);
        return dialog;
    }

    /** Asks whether the action runs; the action runs on OK. */
    public static AlertDialog createDialog(Activity activity, Runnable action) {
        // The dialog text is the app name; OK runs the action and Cancel does nothing.
        return newQuestionDialog(activity, getAppName(), android.R.string.ok, android.R.string.cancel, 0, action, null, null);
    }

    /** The dialog of the open activity, asking to return to it. */
    public static AlertDialog createDialog(Activity activity) {
        return newMessageDialog(activity, getAppName(), null);
    }

    public static DetailedErrorDialog createDialog(Activity activity, int id, NamedValue details) {
        return new DetailedErrorDialog(activity, id, details);
    }

    public static DetailedErrorDialog createDetailedErrorDialog(Activity activity, int id, NamedValue details) {
        return new DetailedErrorDialog(activity, id, details);
    }

    public static DetailedErrorDialog createDetailedDialog(Activity activity, int id, String text) {
        // The plain text is wrapped in a NamedValue for the detailed dialog.
        return new DetailedErrorDialog(activity, id, new NamedValue(text));
    }

    public static DetailedErrorDialog newDetailedErrorDialog(Activity activity, int id, android.graphics.drawable.Drawable icon,
            NamedValue details, Runnable ok, Runnable cancel) {
        DetailedErrorDialog dialog = new DetailedErrorDialog(activity, id, details, ok, cancel);
        // The icon is set after construction, since the constructor taking the actions does not
        // receive it.
        dialog.setIcon(icon);
        return dialog;
    }

    /** Asks whether to log out; OK clears the session, which logs out. */
    public static AlertDialog createTimeoutDialog(Activity activity, Runnable clearSession) {
        // Only OK runs clearSession; Cancel has no action.
        return new MessageDialog(activity, activity.getString(R.string.LOG_OUT_CONFIRM), null,
                android.R.string.ok, android.R.string.cancel, 0, clearSession, null, null);
    }

    public static AlertDialog createWarningDialog(Object host) {
        // Accepts an activity or either kind of fragment and takes its activity.
        Activity activity = host instanceof Activity ? (Activity) host
                : host instanceof android.app.Fragment ? ((android.app.Fragment) host).getActivity()
                : host instanceof android.support.v4.app.Fragment ? ((android.support.v4.app.Fragment) host).getActivity() : null;
        return newMessageDialog(activity, activity.getString(android.R.string.dialog_alert_title), null);
    }

    /** Asks for an e-mail address; the message tells why. */
    public static AlertDialog createEmailPromptDialog(Activity activity, String message, Runnable onClose) {
        final EditText email = new EditText(activity);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // OK runs onClose; the entered address stays in the field, which this method does not
        // read.
        return createDialogBuilder(activity).setMessage(message).setView(email)
                .setPositiveButton(android.R.string.ok, run(onClose)).create();
    }

    public static AlertDialog createUploadDialog(Activity activity, boolean nonFatal) {
        // Both variants are plain message dialogs with only an OK button.
        return newMessageDialog(activity, nonFatal ? "Send the error report?" : "The application stopped. Send the error report?", null);
    }

    public static AlertDialog createUploadFailureDialog(Activity activity) {
        return newMessageDialog(activity, "The error report could not be sent.", null);
    }

    public static String getUpdateInfo(Activity activity) {
        // The store address for the activity's own package.
        return getMarketUrl(activity.getPackageName());
    }

    /** Offers to open the store page of the application. */
    public static AlertDialog createUpdateDialog(final Activity activity, final String url) {
        return newQuestionDialog(activity, getAppName(), android.R.string.ok, android.R.string.cancel, 0, new Runnable() {
            @Override
            public void run() {
                openUrl(activity, url);
            }
        }, null, null);
    }

    public static void openFundamentalDataDialog(Activity activity, Object fundamentals) {
        // Shown at once; null shows an empty message.
        newMessageDialog(activity, fundamentals == null ? "" : fundamentals.toString(), null).show();
    }

    public static void showMessage(Activity activity, View view, String message, boolean longDuration) {
        if (view != null) {
            // A snackbar needs a view to attach to; without one a toast is shown on the activity,
            // and without either nothing is shown.
            Snackbar.make(view, message, longDuration ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT).show();
        } else if (activity != null) {
            android.widget.Toast.makeText(activity, message, longDuration ? android.widget.Toast.LENGTH_LONG : android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    public static void showSnackbar(Activity activity, View view, String message, boolean longDuration) {
        showMessage(activity, view, message, longDuration);
    }

    // ---------------------------------------------------------------- links and intents

    public static Intent createViewIntent(String url) {
        // NEW_TASK lets the intent start from a non-activity context, such as the application
        // context used by openUrl(String).
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public static boolean isIntentResolvable(Intent intent) {
        Context ctx = appContext();
        // False when no context is remembered yet.
        return ctx != null && intent.resolveActivity(ctx.getPackageManager()) != null;
    }

    public static boolean canHandle(Intent intent) {
        return isIntentResolvable(intent);
    }

    /** Opens the url in a browser; false when nothing can show it. */
    public static boolean openUrl(Context ctx, String url) {
        if (ctx == null || TextUtils.isEmpty(url)) {
            return false;
        }
        try {
            // lastOpenedUrl is set only after startActivity succeeded; an address with no handler
            // gives false.
            ctx.startActivity(createViewIntent(url));
            lastOpenedUrl = url;
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public static boolean openUrl(String url) {
        return openUrl(appContext(), url);
    }

    public static boolean openInBrowser(Context ctx, String url) {
        return openUrl(ctx, url);
    }

    /** Opens the URL stored under the misc-URL key, or the fallback when that cannot be opened. */
    public static boolean openLink(String miscUrlKey, String fallback) {
        // The fallback is tried only when the stored URL is missing or cannot be opened.
        return openUrl(SharedPersistentStorage.instance().getMiscUrl(miscUrlKey)) || openUrl(fallback);
    }

    public static void openSignUp() {
        openUrl(build.BuildLinks.SIGN_UP_URL);
    }

    public static void openWhyIb() {
        openUrl(build.BuildLinks.ABOUT_IB_URL);
    }

    public static String getMidPriceBookUrl() {
        return MID_PRICE_BOOK_URL;
    }

    /** The store page of a package: the Amazon store on Amazon devices, else Google Play. */
    public static String getMarketUrl(String pkg) {
        // The package name is appended as is to the prefix chosen for the device.
        return (isAmazon() ? AMAZON_URL : MARKET_URL) + pkg;
    }

    public static String marketUrl(String pkg) {
        return getMarketUrl(pkg);
    }

    public static String getMarketUri(String pkg) {
        return getMarketUrl(pkg);
    }

    /** The web link of the store page. */
    public static String getMarketLink(String pkg) {
        return PLAY_URL + pkg;
    }

    public static String getAppMarketUrl(Context ctx) {
        return getMarketUrl(ctx.getPackageName());
    }

    public static void startDownload(String url) {
        // Clears the pending address first, then opens the new one.
        pendingDownloadUrl = null;
        openUrl(url);
    }

    /** Keeps the url until the download can start. */
    public static void handleDownload(String url) {
        pendingDownloadUrl = url;
    }

    /** Outside an activity the mail chooser starts in a new task. */
    public static void sendEmail(Context activity, String recipient, String subject, String body, Uri attachment) {
        // With an attachment the send action carries the file as a stream; without one, a sendto
        // with a mailto address narrows the choice to mail apps.
        Intent intent = new Intent(attachment != null ? Intent.ACTION_SEND : Intent.ACTION_SENDTO);
        if (attachment != null) {
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_STREAM, attachment);
        } else {
            intent.setData(Uri.parse("mailto:"));
        }
        // EXTRA_EMAIL takes an array, even for one recipient.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {recipient});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        Intent chooser = Intent.createChooser(intent, subject);
        if (!(activity instanceof Activity)) {
            // Starting from a non-activity context needs a new task.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            activity.startActivity(chooser);
        } catch (ActivityNotFoundException ignored) {
            // no mail application
        }
    }

    public static CharSequence getTitleFromIntent(Intent intent) {
        CharSequence title = intent != null ? intent.getCharSequenceExtra(Intent.EXTRA_TITLE) : null;
        // Never null: a missing title gives an empty string.
        return title != null ? title : "";
    }

    public static String getSymbolExtra(Intent intent) {
        return intent != null ? intent.getStringExtra("atws.activity.symbol") : null;
    }

    public static String getSymbolText(Intent intent) {
        return LogTextHolder.nullToEmpty(getSymbolExtra(intent));
    }

    public static int getResourceId(String name, Context ctx) {
        // Looks the name up among this app's drawables; 0 when it is not found.
        return ctx.getResources().getIdentifier(name, "drawable", ctx.getPackageName());
    }

    /** The icon drawable named after the sec type (and the contract type when given), 0 when none. */
    public static int iconFor(SecType secType, ContractType contractType) {
        Context ctx = appContext();
        if (ctx == null || secType == null) {
            return 0;
        }
        // The name is built from the sec type code in lower case with spaces turned into
        // underscores; e.g. code "AB C" gives "sectype_ab_c".
        String base = "sectype_" + secType.getCode().toLowerCase(Locale.US).replace(' ', '_');
        int id = contractType != null ? getResourceId(base + "_" + contractType.toString().toLowerCase(Locale.US), ctx) : 0;
        // The more specific name with the contract type is tried first, then the plain one.
        return id != 0 ? id : getResourceId(base, ctx);
    }

    public static int getIcon(SecType secType, ContractType contractType) {
        return iconFor(secType, contractType);
    }

    /** The default look of dialogs that take no setting from the user: true for the dark theme. */
    public static boolean getDefaultSettings() {
        return isDarkTheme();
    }

    // ---------------------------------------------------------------- bitmaps

    /** Decodes the image subsampled to about the asked size. */
    public static Bitmap decodeScaledBitmap(Resources res, int id, int width, int height) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first pass reads only the image size, without allocating pixels.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, id, opts);
        int sample = 1;
        // The sample doubles while the halved image still covers the asked size: 4000x3000 asked
        // as 1000x750 goes up to 4, giving 1000x750.
        while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        opts.inJustDecodeBounds = false;
        // The second pass decodes with the chosen power-of-two sample.
        opts.inSampleSize = sample;
        return BitmapFactory.decodeResource(res, id, opts);
    }

    /** The centre part of the bitmap with the given width/height ratio. */
    public static Bitmap cropToAspectRatio(Bitmap bitmap, double ratio) {
        if (bitmap == null || ratio <= 0) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int cw = w;
        // Starts from the full width and takes the full height instead when the height is too
        // short: 1000x1000 at ratio 2 gives 1000x500 from y=250, and at ratio 0.5 gives 500x1000
        // from x=250.
        int ch = (int) (w / ratio);
        if (ch > h) {
            ch = h;
            cw = (int) (h * ratio);
        }
        // The cut is centred by splitting the leftover equally on both sides.
        return Bitmap.createBitmap(bitmap, (w - cw) / 2, (h - ch) / 2, cw, ch);
    }

    /** A bitmap no larger than the screen. */
    public static Bitmap processBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        DisplayMetrics dm = getDisplayMetrics();
        int max = Math.max(dm.widthPixels, dm.heightPixels);
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // Small enough already, or no usable metrics: returned unchanged.
        if (side <= max || max <= 0) {
            return bitmap;
        }
        float scale = (float) max / side;
        // Both sides are scaled by the same factor with filtering: 4000x3000 on a 2340px screen
        // gives 2340x1755.
        return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);
    }

    /** Small text helpers kept here so that ViewUtils depends on no model class. */
    private static final class LogTextHolder {
        static String nullToEmpty(String s) {
            return s == null ? "" : s;
        }

        static boolean isEmpty(String s) {
            return s == null || s.isEmpty();
        }

        static String join(String a, String b) {
            if (isEmpty(a)) {
                return nullToEmpty(b);
            }
            // Joined with one space; an empty side gives the other, e.g. ("", "x") gives "x".
            return isEmpty(b) ? a : a + " " + b;
        }
    }
}
