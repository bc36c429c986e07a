/*
 * Lays out a one-row toolbar whose children are sorted by the role in their ToolbarLayoutParams:
 * at most one navigation button, title, notification button and search button, plus any number of
 * tool views. On each measure pass, enabled roles that no child supplies are filled in from the
 * toolbar's state, which comes from XML attributes or constructor arguments, and the new views are
 * added with addViewInLayout. onMeasure re-scans the children into the role fields and measures
 * them in a fixed order. onLayout then drops duplicate-role children and places navigation and
 * title from the start edge, tools and notification from the end edge, and search from either edge
 * by mode. The public getters and color setters re-scan on demand, so they work before the first
 * measure.
 */
package atws.shared.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.LogUtils;

import atws.shared.R;
import atws.shared.fyi.NotificationButton;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.AdjustableTextView;
import atws.shared.util.ViewUtils;

import java.util.ArrayList;

public class TwsToolbar extends ViewGroup {

    /**
     * NORMAL puts a full-size search button at the end edge next to the notification button; MINI
     * puts a small one right after the title; NONE creates none.
     */
    public static enum SearchMode
    {
        NONE,
        NORMAL,
        MINI
    }

    /**
     * Selects the drawable of the built navigation button; NONE builds no button, and BACK and
     * CLOSE share one accessibility description.
     */
    public static enum NavigationIcon
    {
        NONE,
        HAMBURGER,
        BACK,
        CLOSE
    }

    /**
     * Per-child settings read by TwsToolbar: role decides which slot the child fills, and gravity
     * positions it inside the frame that layoutStartView, layoutEndView or the tool loop gives it.
     */
    public static class ToolbarLayoutParams extends ViewGroup.MarginLayoutParams
    {
        public static enum Role
        {
            NAVIGATION,
            TITLE,
            TOOL,
            APPICON,
            NOTIFICATION,
            SEARCH
        }

        /**
         * These defaults make a child with no role attribute, or one built by a copy constructor,
         * a centered tool view.
         */
        Role role = Role.TOOL;
        int gravity = Gravity.CENTER;

        /**
         * Creates a new set of layout parameters with the specified width, height and gravity.
         *
         * @param width   the width, either {@link #MATCH_PARENT}, {@link #WRAP_CONTENT} or a fixed size in pixels
         * @param height  the height, either {@link #MATCH_PARENT}, {@link #WRAP_CONTENT} or a fixed size in pixels
         * @param gravity the gravity
         * @param role    the role of the child view
         * @see android.view.Gravity
         */
        public ToolbarLayoutParams(int width, int height, int gravity, Role role) {
            super(width, height);
            this.role = role;
            this.gravity = gravity;
        }

        public ToolbarLayoutParams(Context c, AttributeSet attrs)
        {
            super(c, attrs);
            TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.TwsToolbarLayoutParams);
            try
            {
                // The stored integer indexes Role.values(), so the attribute's values must match
                // the Role ordinals (NAVIGATION 0 to SEARCH 5); an out-of-range value throws, is
                // logged below, and leaves role TOOL and gravity unread at CENTER.
                role = Role.values()[a.getInt(R.styleable.TwsToolbarLayoutParams_role, role.ordinal())];
                gravity = a.getInt(R.styleable.TwsToolbarLayoutParams_android_layout_gravity, gravity);
            }
            catch (Exception ex)
            {
                LogUtils.logException(ex);
            }
            finally
            {
                a.recycle();
            }
        }

        /**
         * Copy constructor. Copies the width and height of the source.
         *
         * @param source The layout params to copy from.
         */
        public ToolbarLayoutParams(ViewGroup.LayoutParams source)
        {
            // role and gravity are not taken from the source, even when it is a
            // ToolbarLayoutParams; they keep TOOL and CENTER.
            super(source);
        }

        public ToolbarLayoutParams(ViewGroup.MarginLayoutParams source)
        {
            super(source);
        }
    }

    /**
     * The role slots are cleared and refilled from the children by every onMeasure, so they mirror
     * the child list as of the last scan.
     */
    private View navigationView;
    private View titleView;
    private View notificationView;
    private View searchView;
    /**
     * Tool children are kept in reverse child order because assignChildViews scans from the last
     * child; the first entry is laid out at the end edge.
     */
    private ArrayList<View> toolViews = new ArrayList<View>(2);
    // indices of surplus children that repeat an already taken role; removed on the next layout
    private ArrayList<Integer> extraIndices = new ArrayList<Integer>(0);
    private NavigationIcon navigationIcon;
    private boolean titleEnabled;
    private boolean notificationEnabled;
    private SearchMode searchMode;
    /**
     * Null means icons keep their own colors: each build method checks for null before applying a
     * filter.
     */
    private Integer tintColor;
    /**
     * Title text color; null leaves the color from the windowTitleText appearance in place.
     */
    private Integer colorDefault;

    public TwsToolbar(Context context)
    {
        super(context);
        // Defaults for code-built toolbars: hamburger button, title shown, no notification or
        // search, and green title and icon tint.
        setState(NavigationIcon.HAMBURGER, true, false, SearchMode.NONE, Color.GREEN, Color.GREEN);
    }

    public TwsToolbar(Context c, AttributeSet attrs)
    {
        super(c, attrs);
        readAttributes(c, attrs, 0);
    }

    public TwsToolbar(Context c, AttributeSet attrs, int defStyle)
    {
        super(c, attrs, defStyle);
        readAttributes(c, attrs, defStyle);
    }

    /**
     * Programmatically created toolbar with specified settings
     *
     * @param context             the current context
     * @param navigationIcon      to show navigation button, if not equal to NavigationIcon.NONE
     * @param titleEnabled        show window title
     * @param notificationEnabled show notification button
     * @param searchEnabled       show search button with corresponding arrangement relative to title
     * @param defaultTextColor    color of the title text
     * @param tintColor           tint of the toolbar icons
     */
    public TwsToolbar(Context context, NavigationIcon navigationIcon, boolean titleEnabled, boolean notificationEnabled, SearchMode searchEnabled, int defaultTextColor, int tintColor)
    {
        super(context);
        setState(
                navigationIcon,
                titleEnabled,
                notificationEnabled,
                searchEnabled,
                defaultTextColor,
                tintColor
        );
    }

    public SearchMode getSearchMode() {
        return searchMode;
    }

    private void readAttributes(Context c, AttributeSet attrs, int defStyle)
    {
        // Values come from attrs, then defStyle; a missing titleTextColor leaves colorDefault
        // null, and a missing tint falls back to colorDefault, so with neither attribute no tint
        // or text color is applied.
        TypedArray a = c.getTheme().obtainStyledAttributes(attrs, R.styleable.TwsToolbar, defStyle, 0);
        try
        {
            // Both enum attributes are read as ordinals of NavigationIcon and SearchMode, so their
            // XML values must follow the declaration order.
            navigationIcon = NavigationIcon.values()[a.getInt(R.styleable.TwsToolbar_navigation_default_drawable, NavigationIcon.HAMBURGER.ordinal())];
            titleEnabled = a.getBoolean(R.styleable.TwsToolbar_title_default, true);
            notificationEnabled = a.getBoolean(R.styleable.TwsToolbar_notification_default, false);
            searchMode = SearchMode.values()[a.getInt(R.styleable.TwsToolbar_search_default, SearchMode.NONE.ordinal())];
            if (a.hasValue(R.styleable.TwsToolbar_titleTextColor))
            {
                colorDefault = a.getColor(R.styleable.TwsToolbar_titleTextColor, Color.GREEN);
            }
            if (a.hasValue(R.styleable.TwsToolbar_tint))
            {
                tintColor = a.getColor(R.styleable.TwsToolbar_tint, Color.GREEN);
            }
            else
            {
                tintColor = colorDefault;
            }
        }
        finally
        {
            a.recycle();
        }
    }

    /**
     * Only stores values; children are created from them on the next measure scan.
     */
    private void setState(NavigationIcon navigationIcon, boolean titleEnabled, boolean notificationEnabled,
                          SearchMode searchMode, Integer defaultTextColor, Integer tintColor)
    {
        this.navigationIcon = navigationIcon;
        this.titleEnabled = titleEnabled;
        this.notificationEnabled = notificationEnabled;
        this.searchMode = searchMode;
        this.colorDefault = defaultTextColor;
        this.tintColor = tintColor;
    }

    /**
     * Returns 0 for a missing or GONE view, so onLayout can reserve space for the notification
     * button without a null check; it relies on measured sizes, so it is meaningful only after
     * onMeasure.
     */
    private int getViewWidthWithMargins(View view)
    {
        int width = 0;
        if (view != null && view.getVisibility() != View.GONE)
        {
            ToolbarLayoutParams lp = (ToolbarLayoutParams) view.getLayoutParams();
            width = lp.leftMargin + view.getMeasuredWidth() + lp.rightMargin;
        }
        return width;
    }

    private ImageView createNavigationIcon(int drawable, NavigationIcon icon)
    {
        ImageView backView = new ImageView(getContext(), null, R.attr.toolbarNavigationButtonStyle);
        applyNavigationIcon(backView, drawable, icon);
        return backView;
    }

    /**
     * Tint is applied only when tintColor is set; with null, any filter already on the view stays.
     * NONE would get no description, but no caller in this class passes it.
     */
    private void applyNavigationIcon(ImageView navigationIcon, int drawable, NavigationIcon iconType)
    {
        navigationIcon.setImageResource(drawable);
        if (tintColor != null)
        {
            navigationIcon.setColorFilter(tintColor);
        }
        if (iconType == NavigationIcon.HAMBURGER)
        {
            ViewUtils.setDescription(navigationIcon, R.string.NAV_MENU, "NAV_MENU");
        }
        else if (iconType == NavigationIcon.BACK || iconType == NavigationIcon.CLOSE)
        {
            ViewUtils.setDescription(navigationIcon, R.string.BACK, "BACK");
        }
    }

    /**
     * Builds from the stored navigationIcon field, not from an argument, and clears
     * navigationDirty even for NONE, so a later updateNavigationIcon may update this toolbar-built
     * view in place.
     */
    private View buildNavigationIcon()
    {
        View navigation = null;

        switch (navigationIcon)
        {
            case NONE:
            {
                navigation = null;
                break;
            }
            case HAMBURGER:
            {
                navigation = createNavigationIcon(R.drawable.tws_toolbar_hamburger, NavigationIcon.HAMBURGER);
                break;
            }
            case BACK:
            {
                navigation = createNavigationIcon(R.drawable.tws_toolbar_navigation_up, NavigationIcon.BACK);
                break;
            }
            case CLOSE:
            {
                navigation = createNavigationIcon(R.drawable.tws_toolbar_close, NavigationIcon.CLOSE);
                break;
            }
        }
        if (navigation != null)
        {
            // Every built navigation button carries the same nav_icon id, including one rebuilt by
            // updateNavigationIcon.
            navigation.setId(R.id.nav_icon);
        }
        navigationDirty = false;
        return navigation;
    }

    // stays true until the navigation view has been built by this toolbar
    private boolean navigationDirty = true;

    /**
     * Shows the given navigation icon from now on.
     */
    public void setNavigationIcon(NavigationIcon navigationIconType)
    {
        // The field is set first because the rebuild path in updateNavigationIcon builds from
        // navigationIcon, not from its argument.
        navigationIcon = navigationIconType;
        updateNavigationIcon(navigationIconType);
    }

    /**
     * Returns true when the view was rebuilt or removed, and false when the existing ImageView
     * only got a new drawable and description. Example via setNavigationIcon: a toolbar-built
     * HAMBURGER button switched to BACK keeps its listeners and returns false; a layout-supplied
     * button switched to BACK is replaced and returns true.
     */
    public boolean updateNavigationIcon(NavigationIcon navigationIconType)
    {
        boolean updated = false;
        // A navigation view supplied by the layout XML leaves the flag set, so it is replaced by a
        // built one rather than cast to ImageView. Passing NONE to the in-place path removes the
        // built view.
        if (navigationView != null && !navigationDirty)
        {
            switch (navigationIconType)
            {
                case NONE:
                {
                    removeView(navigationView);
                    navigationView = null;
                    updated = true;
                    break;
                }
                case HAMBURGER:
                {
                    applyNavigationIcon((ImageView) navigationView, R.drawable.tws_toolbar_hamburger, NavigationIcon.HAMBURGER);
                    break;
                }
                case BACK:
                {
                    applyNavigationIcon((ImageView) navigationView, R.drawable.tws_toolbar_navigation_up, NavigationIcon.BACK);
                    break;
                }
                case CLOSE:
                {
                    applyNavigationIcon((ImageView) navigationView, R.drawable.tws_toolbar_close, NavigationIcon.CLOSE);
                    break;
                }
            }
        }
        else
        {
            removeView(navigationView);
            navigationView = buildNavigationIcon();
            if (navigationView != null)
            {
                ToolbarLayoutParams navigationParams = createNavigationParams();
                // Unlike the addViewInLayout used during measure, addView requests a new layout,
                // so the replacement is measured and placed.
                addView(navigationView, -1, navigationParams);
            }
            updated = true;
            // The new button is a different object, so click listeners set on the old one do not
            // carry over.
            LogUtils.logRecord("All listeners should be set again on navigationView");
        }
        return updated;
    }

    private ToolbarLayoutParams createNavigationParams()
    {
        // Fixed width from resources and full height, so the button's frame spans the toolbar's
        // content height.
        int width = getResources().getDimensionPixelSize(R.dimen.toolbar_navigation_width);
        return new ToolbarLayoutParams(width, LayoutParams.MATCH_PARENT, Gravity.CENTER, ToolbarLayoutParams.Role.NAVIGATION);
    }

    private View createTitleView()
    {
        // The title shrinks its text no lower than a minimum size; the pixel dimension is divided
        // by display density to get dips, e.g. 24 px at density 2.0 gives 12.
        AdjustableTextView title = new AdjustableTextView(getContext());
        title.setTextAppearance(getContext(), R.style.windowTitleText);
        if (colorDefault != null) title.setTextColor(colorDefault);
        title.setMinTextSizeDip(getResources().getDimension(R.dimen.window_title_text_size_toolbar_min) / getResources().getDisplayMetrics().density);
        title.setSingleLine();
        title.setEllipsize(TextUtils.TruncateAt.END);
        Activity activity = ViewUtils.getActivity(getContext());
        // Starts with the hosting activity's title, or with empty text when ViewUtils.getActivity
        // finds no activity for the context.
        title.setText((activity == null ? "" : activity.getTitle()));
        return title;
    }

    private ToolbarLayoutParams createTitleParams()
    {
        // Left margin only, which separates the title from the navigation button it follows.
        int margin = getResources().getDimensionPixelSize(R.dimen.toolbar_title_margin_left);
        ToolbarLayoutParams titleParams = new ToolbarLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER, ToolbarLayoutParams.Role.TITLE);
        titleParams.setMargins(margin, 0, 0, 0);
        return titleParams;
    }

    private View createNotificationButton()
    {
        NotificationButton newNotificationButton = new NotificationButton(getContext(), null, R.attr.windowTitleButtonStyle);
        if (tintColor != null) newNotificationButton.setColor(tintColor);
        newNotificationButton.setId(R.id.fyi_icon);
        ViewUtils.setDescription(newNotificationButton, R.string.FYI_FULL, "FYI_FULL");
        return newNotificationButton;
    }

    private ToolbarLayoutParams createNotificationParams()
    {
        ToolbarLayoutParams notificationParams = new ToolbarLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER, ToolbarLayoutParams.Role.NOTIFICATION);
        // These margins are raw pixels, not scaled by density.
        notificationParams.leftMargin = 10;
        notificationParams.rightMargin = 10;
        return notificationParams;
    }

    /**
     * Any mode other than NORMAL gets the smaller button style and the plain search drawable; that
     * mode is MINI, since assignChildViews never calls this for NONE.
     */
    private View createSearchView()
    {
        View newSearchView;
        if (searchMode == SearchMode.NORMAL)
        {
            newSearchView = new ImageView(getContext(), null, R.attr.windowTitleButtonStyle);
            ((ImageView) newSearchView).setImageResource(R.drawable.tws_toolbar_search_plus);
        }
        else
        {
            newSearchView = new ImageView(getContext(), null, R.attr.windowTitleButtonSmallStyle);
            ((ImageView) newSearchView).setImageResource(R.drawable.tws_toolbar_search);
        }
        if (tintColor != null)
        {
            ((ImageView)newSearchView).setColorFilter(tintColor);
        }
        ViewUtils.setDescription(newSearchView, R.string.SEARCH, "SEARCH");
        return newSearchView;
    }

    private ToolbarLayoutParams createSearchParams()
    {
        // NORMAL uses the action-button minimum width with wrapped height; MINI uses a square
        // whose side is the big title text size, with a standard inset on both sides.
        ToolbarLayoutParams searchParams;
        if (searchMode == SearchMode.NORMAL)
        {
            searchParams = new ToolbarLayoutParams(
                    ResourceLookup.getDimensionPixels(R.dimen.abc_action_button_min_width_material),
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER,
                    ToolbarLayoutParams.Role.SEARCH
            );
        }
        else
        {
            searchParams = new ToolbarLayoutParams(
                    ResourceLookup.getDimensionPixels(R.dimen.window_title_text_size_big),
                    ResourceLookup.getDimensionPixels(R.dimen.window_title_text_size_big),
                    Gravity.CENTER,
                    ToolbarLayoutParams.Role.SEARCH
            );
            searchParams.leftMargin = ResourceLookup.getDimensionPixels(R.dimen.standart_inset);
            searchParams.rightMargin = ResourceLookup.getDimensionPixels(R.dimen.standart_inset);
        }
        return searchParams;
    }

    /**
     * Scratch rectangles shared by the layout helpers: contentRect is the free area still left,
     * shrinking from the left as start views are placed and from the right as end views are
     * placed; childFrame and outRect hold each child's frame before and after Gravity.apply.
     */
    private final Rect contentRect = new Rect();
    private final Rect childFrame = new Rect();
    private final Rect outRect = new Rect();

    /**
     * Places a view at the current start edge, then moves contentRect.left past it; GONE views are
     * neither placed nor counted. Example: with contentRect top 0 and bottom 56, a 24 px tall
     * child with CENTER gravity and no margins gets top 16 and bottom 40.
     */
    private void layoutStartView(View view)
    {
        if (view.getVisibility() != View.GONE)
        {
            ToolbarLayoutParams param = (ToolbarLayoutParams)view.getLayoutParams();

            childFrame.left = contentRect.left + param.leftMargin;
            childFrame.top = contentRect.top + param.topMargin;
            childFrame.right = contentRect.left + param.leftMargin + view.getMeasuredWidth();
            childFrame.bottom = contentRect.bottom - param.bottomMargin;
            Gravity.apply(param.gravity, view.getMeasuredWidth(), view.getMeasuredHeight(), childFrame, outRect);
            view.layout(outRect.left, outRect.top, outRect.right, outRect.bottom);
            contentRect.left = contentRect.left + param.leftMargin + view.getMeasuredWidth() + param.rightMargin;
        }
    }

    /**
     * Mirror of layoutStartView: places a view against contentRect.right, then moves that edge
     * left by the view's width plus both margins.
     */
    private void layoutEndView(View view)
    {
        if (view.getVisibility() != View.GONE)
        {
            ToolbarLayoutParams param = (ToolbarLayoutParams) view.getLayoutParams();
            childFrame.left = contentRect.right - param.rightMargin - view.getMeasuredWidth();
            childFrame.top = contentRect.top + param.topMargin;
            childFrame.right = contentRect.right - param.rightMargin;
            childFrame.bottom = contentRect.bottom - param.bottomMargin;
            Gravity.apply(param.gravity, view.getMeasuredWidth(), view.getMeasuredHeight(), childFrame, outRect);
            view.layout(outRect.left, outRect.top, outRect.right, outRect.bottom);
            contentRect.right = contentRect.right - param.rightMargin - view.getMeasuredWidth() - param.leftMargin;
        }
    }

    /**
     * The first view found for a role wins. Because assignChildViews scans from the last child,
     * that is the highest-index one, and each earlier duplicate's index is queued in extraIndices
     * in descending order for onLayout to remove.
     */
    private View chooseRoleView(View currentView, int currentIndex, View selectedView, String warning)
    {
        if (selectedView != null)
        {
            LogUtils.logRecord(warning);
            extraIndices.add(currentIndex);
        }
        else
        {
            selectedView = currentView;
        }
        return selectedView;
    }

    /**
     * Fills the role slots from the current children, then creates the enabled views that no child
     * supplied. addViewInLayout appends them without requesting another layout; later scans find
     * them by their role like any other child, so they are not built again while they remain
     * children.
     */
    private void assignChildViews()
    {
        for (int i = getChildCount() - 1; i >= 0; i--)
        {
            View view = getChildAt(i);
            ToolbarLayoutParams param = (ToolbarLayoutParams) view.getLayoutParams();
            switch (param.role)
            {
                case NAVIGATION:
                {
                    navigationView = chooseRoleView(view, i, navigationView, "More than one View find for NAVIGATION role in TwsToolbar.");
                    break;
                }
                case TITLE:
                {
                    titleView = chooseRoleView(view, i, titleView, "More than one View find for TITLE role in TwsToolbar.");
                    break;
                }
                case NOTIFICATION:
                {
                    notificationView = chooseRoleView(view, i, notificationView, "More than one View find for Notification role in TwsToolbar.");
                    break;
                }
                case SEARCH:
                {
                    searchView = chooseRoleView(view, i, searchView, "More than one View find for Search role in TwsToolbar.");
                    break;
                }
                case TOOL:
                {
                    // Duplicates are expected for TOOL, so none are queued for removal.
                    toolViews.add(view);
                    break;
                }
                case APPICON:
                {
                    // APPICON children take no slot, so they are neither measured nor laid out.
                    LogUtils.logFailure("TwsToolbar.LayoutParams.Role.APPICON is not supported yet.");
                    break;
                }
                default:
                {
                    LogUtils.logFailure("Unsupported or null TwsToolbar.LayoutParams.Role!");
                    break;
                }
            }
        }
        // navigationDirty stays true when a child supplied the button, because buildNavigationIcon
        // then never runs.
        if (navigationView == null)
        {
            navigationView = buildNavigationIcon();
            if (navigationView != null)
            {
                ToolbarLayoutParams navigationParams = createNavigationParams();
                addViewInLayout(navigationView, -1, navigationParams);
            }
        }

        if (notificationView == null && notificationEnabled)
        {
            notificationView = createNotificationButton();
            ToolbarLayoutParams notificationButtonParams = createNotificationParams();
            addViewInLayout(notificationView, -1, notificationButtonParams);
        }

        if (searchView == null && searchMode != SearchMode.NONE)
        {
            searchView = createSearchView();
            ToolbarLayoutParams searchParams = createSearchParams();
            addViewInLayout(searchView, -1, searchParams);
        }

        if (titleView == null && titleEnabled)
        {
            titleView = createTitleView();
            ToolbarLayoutParams titleParams = createTitleParams();
            addViewInLayout(titleView, -1, titleParams);
        }
    }

    /**
     * Must run before assignChildViews: chooseRoleView treats a non-null slot as taken, so stale
     * slots would mark every child of that role as a duplicate, and toolViews would collect
     * repeats.
     */
    private void resetChildViews()
    {
        searchView = null;
        notificationView = null;
        titleView = null;
        navigationView = null;
        toolViews.clear();
        extraIndices.clear();
    }

    /**
     * Measure-pass accumulators: usedWidth grows with each measured child and is passed to
     * measureChildWithMargins, so later children are offered only the remaining width; usedHeight
     * stays 0, so each child may use the full height.
     */
    private int usedWidth;
    private int usedHeight;
    private int maxChildHeight;

    private void measureToolViews(int widthMeasureSpec, int heightMeasureSpec)
    {
        for (View v : toolViews)
        {
            if (v.getVisibility() != View.GONE)
            {
                measureChildWithMargins(v, widthMeasureSpec, usedWidth, heightMeasureSpec, usedHeight);
                ToolbarLayoutParams lp = (ToolbarLayoutParams) v.getLayoutParams();
                usedWidth += v.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
                maxChildHeight = Math.max(maxChildHeight, v.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
            }
        }
    }

    /**
     * Skips null and GONE views, so disabled roles cost no width.
     */
    private void measureView(View view, int widthMeasureSpec, int heightMeasureSpec)
    {
        if (view != null && view.getVisibility() != View.GONE)
        {
            measureChildWithMargins(view, widthMeasureSpec, usedWidth, heightMeasureSpec, usedHeight);
            ToolbarLayoutParams param = (ToolbarLayoutParams)view.getLayoutParams();
            usedWidth += view.getMeasuredWidth() + param.leftMargin + param.rightMargin;
            maxChildHeight = Math.max(maxChildHeight, view.getMeasuredHeight() + param.topMargin + param.bottomMargin);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Children may have been added or removed since the last pass, so they are re-scanned on
        // every measure; this also refills extraIndices for onLayout.
        resetChildViews();
        assignChildViews();
        usedWidth = 0;
        usedHeight = 0;
        maxChildHeight = 0;
        // Order matters: the buttons and tools claim width first, and the title, measured last,
        // gets what remains. Example: 400 px available, with navigation 48, notification 60,
        // search 48 and one 100 px tool, leaves 144 px for the title and its margin.
        measureView(navigationView, widthMeasureSpec, heightMeasureSpec);
        measureView(notificationView, widthMeasureSpec, heightMeasureSpec);
        measureView(searchView, widthMeasureSpec, heightMeasureSpec);
        measureToolViews(widthMeasureSpec, heightMeasureSpec);
        measureView(titleView, widthMeasureSpec, heightMeasureSpec);
        // The summed child widths and the tallest child's height, each raised to the suggested
        // minimum, are fitted to the parent's specs by resolveSize.
        int usedWidth2 = Math.max(usedWidth, getSuggestedMinimumWidth());
        int usedHeight2 = Math.max(maxChildHeight, getSuggestedMinimumHeight());
        setMeasuredDimension(resolveSize(usedWidth2, widthMeasureSpec), resolveSize(usedHeight2, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        for (int i = 0; i < extraIndices.size(); i++)
        {
            // Indices were recorded from the last child to the first, so earlier removals do not
            // shift later ones.
            removeViewsInLayout(extraIndices.get(i), 1);
        }
        extraIndices.clear();
        // Content box in the toolbar's own coordinates; r - l and b - t are its width and height.
        contentRect.left = getPaddingLeft();
        contentRect.top = getPaddingTop();
        contentRect.right = r - l - getPaddingRight();
        contentRect.bottom = b - t - getPaddingBottom();
        int mostRightViewWidth = 0;

        if (navigationView != null)
        {
            layoutStartView(navigationView);
        }

        // tool views stop before they would overlap the notification button
        mostRightViewWidth += contentRect.left + getViewWidthWithMargins(notificationView);

        for (View toolView : toolViews)
        {
            if (toolView.getVisibility() != View.GONE)
            {
                ToolbarLayoutParams param = (ToolbarLayoutParams)toolView.getLayoutParams();
                // Tools are placed right to left. The first one whose frame would start left of
                // the boundary stops the loop, so it and every later tool get no layout call in
                // this pass. Example: width 400, with navigation 48 and notification 60, sets the
                // boundary at 108; 100 px tools end at 300 and 200, and a third would start at 100
                // < 108, so it is skipped.
                if (contentRect.right - param.rightMargin - toolView.getMeasuredWidth() - param.leftMargin < mostRightViewWidth)
                {
                    break;
                }
                childFrame.left = contentRect.right - param.rightMargin - toolView.getMeasuredWidth();
                childFrame.top = contentRect.top + param.topMargin;
                childFrame.right = contentRect.right - param.rightMargin;
                childFrame.bottom = contentRect.bottom - param.bottomMargin;
                Gravity.apply(param.gravity, toolView.getMeasuredWidth(), toolView.getMeasuredHeight(), childFrame, outRect);
                toolView.layout(outRect.left, outRect.top, outRect.right, outRect.bottom);
                contentRect.right = contentRect.right - param.rightMargin - toolView.getMeasuredWidth() - param.leftMargin;
            }
            // This check runs for every tool reached before a break, whether GONE or not.
            if (toolView.getId() == R.id.vertical_ellipsis_icon_id)
            {
                ViewUtils.setDescription(toolView, R.string.MENU, "MENU");
            }
        }

        // Notification and NORMAL search are placed after the tools, so they sit left of the last
        // placed tool rather than at the toolbar's end.
        if (notificationView != null)
        {
            layoutEndView(notificationView);
        }

        if (searchView != null && searchMode == SearchMode.NORMAL)
        {
            layoutEndView(searchView);
        }

        // Title follows navigation from the start edge, and MINI search then follows the title.
        if (titleView != null)
        {
            layoutStartView(titleView);
        }

        if (searchView != null && searchMode == SearchMode.MINI)
        {
            layoutStartView(searchView);
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams()
    {
        // Children added without parameters become centered, wrap-sized tool views.
        return new ToolbarLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER, ToolbarLayoutParams.Role.TOOL);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p)
    {
        return p instanceof ToolbarLayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p)
    {
        // Margins are kept when the source has them; role and gravity start at TOOL and CENTER.
        return p instanceof MarginLayoutParams ? new ToolbarLayoutParams((MarginLayoutParams) p) : new ToolbarLayoutParams(p);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs)
    {
        return new ToolbarLayoutParams(getContext(), attrs);
    }

    /**
     * addView requests a layout, and the next measure scan puts the view into toolViews.
     */
    public void addToolView(View view, int width, int height, int gravity)
    {
        ToolbarLayoutParams lp = new ToolbarLayoutParams(width, height, gravity, ToolbarLayoutParams.Role.TOOL);
        addView(view, lp);
    }

    /**
     * Re-scans first so toolViews matches the current children; the scan may also create missing
     * default views. Only TOOL children are removed.
     */
    public void clearTools()
    {
        resetChildViews();
        assignChildViews();
        for (View v : toolViews)
        {
            removeView(v);
        }
    }

    /**
     * Re-scans only when the slot is empty, so a call before the first measure creates the default
     * button if one is enabled; when no button results, every call repeats the scan.
     */
    public View getNavigationView()
    {
        if (navigationView == null)
        {
            resetChildViews();
            assignChildViews();
        }
        return navigationView;
    }

    public View getTitleView()
    {
        if (titleView == null)
        {
            resetChildViews();
            assignChildViews();
        }
        return titleView;
    }

    public View getNotificationView()
    {
        if (notificationView == null)
        {
            resetChildViews();
            assignChildViews();
        }
        return notificationView;
    }

    public View getSearchView()
    {
        if (searchView == null)
        {
            resetChildViews();
            assignChildViews();
        }
        return searchView;
    }

    public void setTitleColor(int color)
    {
        // The title child must be a TextView, otherwise this cast throws ClassCastException;
        // unlike setColorDefault and setTitleText, this method does not catch it.
        TextView tv = (TextView) getTitleView();
        if (tv != null)
        {
            tv.setTextColor(color);
        }
    }

    /**
     * Replaces any existing filter on the navigation ImageView with the given color.
     */
    public void setNavigationTintColor(int color)
    {
        ImageView iv = (ImageView) getNavigationView();
        if (iv != null)
        {
            iv.setColorFilter(color);
        }
    }

    public void setNotificationTintColor(int color)
    {
        NotificationButton nb = (NotificationButton) getNotificationView();
        if (nb != null)
        {
            nb.setColor(color);
        }
    }

    public void setSearchTintColor(int color)
    {
        ImageView iv = (ImageView) getSearchView();
        if (iv != null)
        {
            iv.setColorFilter(color);
        }
    }

    public Integer getColorDefault()
    {
        return colorDefault;
    }

    /**
     * Stores the color and applies it to the navigation drawable and the title at once; null
     * clears the navigation filter but leaves the title color unchanged.
     */
    public void setColorDefault(Integer colorDefault)
    {
        this.colorDefault = colorDefault;
        try
        {
            ImageView navigationView = (ImageView) getNavigationView();
            if (navigationView != null)
            {
                // Throws NullPointerException if the navigation view has no drawable. Only
                // ClassCastException is caught here.
                Drawable d = navigationView.getDrawable();
                if (this.colorDefault == null)
                {
                    d.setColorFilter(null);
                }
                else
                {
                    // mutate() gives this drawable its own state, so the filter does not change
                    // other drawables loaded from the same resource; SRC_IN fills every
                    // non-transparent pixel with the color.
                    d.mutate();
                    d.setColorFilter(new PorterDuffColorFilter(this.colorDefault, PorterDuff.Mode.SRC_IN));
                    navigationView.setImageDrawable(d);
                }
            }
        }
        catch (ClassCastException cce)
        {
            LogUtils.logFailure("Default color was set to TwsToolbar, but color couldn't be applied to navigationView, because it isn't extends ImageView");
        }

        try
        {
            if (this.colorDefault != null)
            {
                TextView titleView = (TextView) getTitleView();
                if (titleView != null)
                {
                    titleView.setTextColor(this.colorDefault);
                }
            }
        }
        catch (ClassCastException cce)
        {
            LogUtils.logFailure("Default color was set to TwsToolbar, but color couldn't be applied to titleView, because it isn't extends TextView");
        }
    }

    public void setTitleText(String title)
    {
        try
        {
            TextView titleView = (TextView) getTitleView();
            if (titleView != null)
            {
                // When TradingControl.isReleaseBuild() is true, the title first passes through
                // AppStrings.replaceTokens with a single replacement value.
                title = pricing.TradingControl.isReleaseBuild() ? app.i18n.AppStrings.replaceTokens(title, new String[]{"Acme Desk"}) : title;
                titleView.setText(title);
            }
        }
        catch (ClassCastException cce)
        {
            LogUtils.logFailure("Text was tried to set to titleView at TwsToolbar, but it does not extend TextView.");
        }
    }
}
