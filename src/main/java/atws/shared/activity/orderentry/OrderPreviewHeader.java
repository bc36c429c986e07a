/*
 * Drives the collapsible order Preview panel. Expanding it shows an animated Loading overlay,
 * locks the header and asks the host dialog to submit a preview request; the response later
 * arrives through updatePreviewData. That method unlocks the header, hides the overlay, records
 * whether the preview passed and collapses the panel when it did not. It then writes the amount,
 * equity, margin and maintenance triples and an allocation table into the views. Collapsing clears
 * every value and hides the messages panel, and the overlay's dots advance from an animation end
 * listener that re-arms itself until hideLoading detaches it.
 */
package atws.shared.activity.orderentry;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import java.util.List;

import app.allocation.Account;
import app.allocation.AllocationDataHolder;
import app.LogUtils;
import atws.shared.AppResources.ColorRes;
import atws.shared.AppResources.LayoutIds;
import atws.shared.AppResources.StringRes;
import atws.shared.AppResources.ViewIds;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.OrderEntryHeader;
import atws.shared.util.Refreshable;
import app.order.callback.OrderPreviewMessage.OrderPreviewDetails;
import pricing.TradingControl;

/**
 * Header for the order's "Preview" sub-panel.
 */

public class OrderPreviewHeader extends OrderEntryHeader implements Refreshable {

    private final DialogActivityContract m_host;

    private int panelBackground;
    private final TextView m_amountView;
    private final TextView m_commissionView;
    private final TextView m_totalView;
    private final TextView m_equityBeforeTradeView;
    private final TextView m_initMarginBeforeTradeView;
    private final TextView m_maintenanceBeforeTradeView;
    private final TextView m_equityChangeView;
    private final TextView m_initMarginChangeView;
    private final TextView m_maintenanceChangeView;
    private final TextView m_equityPostTradeView;
    private final TextView m_initMarginPostTradeView;
    private final TextView m_maintenancePostTradeView;

    private final View m_allocationContainer;
    private final ViewGroup m_allocationIdPanel;
    private final ViewGroup m_allocationDesiredPanel;
    private final ViewGroup m_allocationActualPanel;
    private final View m_allocationFocusRequester;

    private final TextView m_loadingLabel;
    private final TextView m_loadingEllipsisLabel;
    private final View m_loadingContainer;

    private final View m_messagesPanel;

    private final TextView m_headerLabel2;
    private final View m_previewPanelContainer;
    private final View m_placeholder;
    /**
     * Number of dots shown after the Loading label, cycling from 1 to 3. It is kept between
     * loading runs, so a new run continues from the last count.
     */
    public int dotCount;

    /**
     * Initiates this header and it related views,
     * after that displays only panel header and hides sub-panel.
     */
    public OrderPreviewHeader(DialogActivityContract dialog) {
        super(dialog.findViewById(ViewIds.preview_panel_full_container),
                ViewIds.preview_panel_content,
                ViewIds.hidden_focus_requester,
                ResourceLookup.getString(StringRes.PREVIEW), false);
        m_host = dialog;
        View root = getRootView();
        m_amountView = (TextView) root.findViewById(ViewIds.amount_value_id);
        m_commissionView = (TextView) root.findViewById(ViewIds.commission_value_id);
        m_totalView = (TextView) root.findViewById(ViewIds.total_value_id);

        m_equityPostTradeView = (TextView) root.findViewById(ViewIds.equity_post_trade_id);
        m_initMarginPostTradeView = (TextView) root.findViewById(ViewIds.init_margin_post_trade_id);
        m_maintenancePostTradeView = (TextView) root.findViewById(ViewIds.maintenance_post_trade_id);

        m_equityChangeView = (TextView) root.findViewById(ViewIds.equity_change_id);
        m_initMarginChangeView = (TextView) root.findViewById(ViewIds.init_margin_change_id);
        m_maintenanceChangeView = (TextView) root.findViewById(ViewIds.maintenance_change_id);

        m_equityBeforeTradeView = (TextView) root.findViewById(ViewIds.equity_current_id);
        m_initMarginBeforeTradeView = (TextView) root.findViewById(ViewIds.init_margin_current_id);
        m_maintenanceBeforeTradeView = (TextView) root.findViewById(ViewIds.maintenance_current_id);

        m_allocationContainer = root.findViewById(ViewIds.allocation_container);
        m_allocationIdPanel = (ViewGroup) root.findViewById(ViewIds.allocation_id_panel);
        m_allocationDesiredPanel = (ViewGroup) root.findViewById(ViewIds.allocation_desired_panel);
        m_allocationActualPanel = (ViewGroup) root.findViewById(ViewIds.allocation_actual_panel);
        m_allocationFocusRequester = root.findViewById(ViewIds.allocation_focus_requester);

        m_loadingLabel = (TextView) root.findViewById(ViewIds.loading_label_id);
        m_loadingEllipsisLabel = (TextView) root.findViewById(ViewIds.loading_label_elipsis_id);
        m_loadingContainer = root.findViewById(ViewIds.loading_container_id);

        m_messagesPanel = root.findViewById(ViewIds.messages_panel_container_id);
        m_messagesPanel.setVisibility(View.GONE);
        m_allocationContainer.setVisibility(View.GONE);

        // Blanks every value and hides the allocation table. With null input this path touches
        // only fields already assigned above, which is why it can run before the header label,
        // preview container and placeholder are looked up.
        updatePreviewData(null);

        m_headerLabel2 = (TextView) root.findViewById(ViewIds.header_label);
        m_previewPanelContainer = root.findViewById(ViewIds.preview_panel_container);
        m_placeholder = dialog.findViewById(ViewIds.placeholder);
        // The panel starts collapsed and hidden until setExpanded(true) is called.
        getRootView().setVisibility(View.GONE);
    }

    TextView getAmountView() {
        return m_amountView;
    }

    /**
     * True only after a response that is non-null, OK and free of errors. Every other update
     * resets it to false, including the clearing call made on collapse.
     */
    private boolean previewAllowed = false;

    boolean isPreviewAllowed() {
        return previewAllowed;
    }

    /**
     * This method expands or collapses sub-panel
     * depending on passed parameter.
     */
    @Override
    public void setExpanded(boolean isExpand) {

        // The extra logging is written only while a login is pending.
        if (TradingControl.isLoginPending()) {
            LogUtils.logValue(String.format("OrderPreviewExpandHeader %s Preview sub-panel.",
                    isExpand ? "expanding" : "collapsing"), true);
        }

        super.setExpanded(isExpand);
        // The overlay is shown and the header locked before the host submits, so a quick response
        // reaching updatePreviewData finds an overlay to hide and unlocks the header.
        if (isExpand) {
            showLoading();
            setLocked(true);
            m_host.submit();
        } else {
            setLocked(false);
            hideLoading();
            // Collapsing discards the last preview: the null update blanks every value and
            // previewAllowed, and then the messages panel is hidden.
            if (m_amountView != null) {
                updatePreviewData(null);
                m_messagesPanel.setVisibility(View.GONE);
            }
        }
        // The placeholder takes the stored panel background while expanded and transparent black
        // while collapsed; if setPanelBackground was never called, the stored color is 0.
        if (m_placeholder != null) {
            m_placeholder.setBackgroundColor(isExpand ? panelBackground : ResourceLookup.getColor(ColorRes.transparent_black));
        }
        getRootView().setVisibility(isExpand ? View.VISIBLE : View.GONE);
    }

    /**
     * Stores the color so later expands can give it to the placeholder, and paints the preview
     * container right away.
     */
    public void setPanelBackground(int panelBackground) {
        this.panelBackground = panelBackground;
        m_previewPanelContainer.setBackgroundColor(panelBackground);
    }

    /**
     * Parses order prview details and fill UI by these values.
     *
     * @param orderPreviewDetails holds parsed preview order data
     */
    public void updatePreviewData(OrderPreviewDetails orderPreviewDetails) {
        // Unlock panel and hide "Loading"
        setLocked(false);
        hideLoading();
        // Example: details that are OK but carry one error give false, and so does null.
        previewAllowed = orderPreviewDetails != null && orderPreviewDetails.isOk() && orderPreviewDetails.getErrors().isEmpty();
        // A null argument always goes through, since it means clear rather than a response. A real
        // response is dropped when the panel is no longer expanded.
        boolean stillExpanded = orderPreviewDetails == null || isExpanded();
        if (!stillExpanded) {
            // order preview data arrived after the panel was already collapsed.
            if (TradingControl.isLoginPending()) {
                LogUtils.logValue(String.format("OrderPreviewExpandHeader ignored %s since already collapsed.", orderPreviewDetails), true);
            }
            return;
        }

        if (TradingControl.isLoginPending()) {
            LogUtils.logValue("OrderPreviewExpandHeader received response " + orderPreviewDetails, true);
        }

        // A failed response collapses the panel. setExpanded(false) calls back into this method
        // with null, which blanks every view first; this call then goes on to write the failed
        // response's values into the now hidden views.
        boolean stayExpanded = orderPreviewDetails == null || (orderPreviewDetails.isOk() && orderPreviewDetails.getErrors().isEmpty());
        if (!stayExpanded) {
            setExpanded(false);
        }

        // Only a real response makes the host refresh; a clearing call does not.
        if (orderPreviewDetails != null) {
            m_host.refresh();
        }

        // Each list is read by position: amount, commission, then total. A missing or short list
        // leaves the remaining views blank; for example, a two-entry list fills amount and
        // commission and blanks total.
        List<String> amount = orderPreviewDetails != null ? orderPreviewDetails.getAmount() : null;
        String amountValue = amount != null && amount.size() > 0 ? amount.get(0) : "";
        m_amountView.setText(amountValue);

        String commissionValue = amount != null && amount.size() > 1 ? amount.get(1) : "";
        m_commissionView.setText(commissionValue);

        String totalValue = amount != null && amount.size() > 2 ? amount.get(2) : "";
        m_totalView.setText(totalValue);

        // The equity, initial margin and maintenance lists each hold the before-trade, change and
        // post-trade values at indexes 0, 1 and 2, with the same blank fallback.
        List<String> equity = orderPreviewDetails != null ? orderPreviewDetails.getEquity() : null;
        String equityBeforeTradeValue = equity != null && equity.size() > 0 ? equity.get(0) : "";
        String equityChangeValue = equity != null && equity.size() > 1 ? equity.get(1) : "";
        String equityPostTradeValue = equity != null && equity.size() > 2 ? equity.get(2) : "";
        m_equityBeforeTradeView.setText(equityBeforeTradeValue);
        m_equityChangeView.setText(equityChangeValue);
        m_equityPostTradeView.setText(equityPostTradeValue);

        List<String> initMargin = orderPreviewDetails != null ? orderPreviewDetails.getMargin() : null;
        String initMarginBeforeTradeValue = initMargin != null && initMargin.size() > 0 ? initMargin.get(0) : "";
        String initMarginChangeValue = initMargin != null && initMargin.size() > 1 ? initMargin.get(1) : "";
        String initMarginPostTradeValue = initMargin != null && initMargin.size() > 2 ? initMargin.get(2) : "";
        m_initMarginBeforeTradeView.setText(initMarginBeforeTradeValue);
        m_initMarginChangeView.setText(initMarginChangeValue);
        m_initMarginPostTradeView.setText(initMarginPostTradeValue);

        List<String> maintenance = orderPreviewDetails != null ? orderPreviewDetails.getMaintenance() : null;
        String maintenanceBeforeTradeValue = maintenance != null && maintenance.size() > 0 ? maintenance.get(0) : "";
        String maintenanceChangeValue = maintenance != null && maintenance.size() > 1 ? maintenance.get(1) : "";
        String maintenancePostTradeValue = maintenance != null && maintenance.size() > 2 ? maintenance.get(2) : "";
        m_maintenanceBeforeTradeView.setText(maintenanceBeforeTradeValue);
        m_maintenanceChangeView.setText(maintenanceChangeValue);
        m_maintenancePostTradeView.setText(maintenancePostTradeValue);

        // The allocation table takes account IDs, desired values and actual values from the three
        // allocation lists, which fill three parallel columns.
        List<String> allocations = orderPreviewDetails != null  ? orderPreviewDetails.getAllocationAccounts() : null;
        // A non-empty account list can only come from non-null details, so the desired and actual
        // loops below read the details directly.
        if (LogUtils.isEmptyList(allocations)) {
            // No allocations to display
            m_allocationContainer.setVisibility(View.GONE);
        } else {
            m_allocationContainer.setVisibility(View.VISIBLE);
            // Old rows are removed first, so a repeated update does not append a second table.
            m_allocationIdPanel.removeAllViews();
            m_allocationDesiredPanel.removeAllViews();
            m_allocationActualPanel.removeAllViews();
            Context context = m_host.getActivity();
            LayoutInflater inflater = LayoutInflater.from(context);

            for (String accountId : allocations) {
                View view = inflater.inflate(LayoutIds.order_entry_preview_value_first_column_text, null);
                TextView textView = (TextView) view.findViewById(ViewIds.text);
                m_allocationIdPanel.addView(view);
                // Find allocation by ID
                Account allocation = AllocationDataHolder.findAllocationByKey(accountId);
                // An account that the allocation holder cannot find is logged and shown by its raw
                // ID instead.
                if (allocation != null) {
                    textView.setText(allocation.getDisplayName());
                } else {
                    LogUtils.logFailure("OrderPreviewExpandHeader.updateOderPreviewData: failed to find allocation by ID=" + accountId);
                    textView.setText(accountId);
                }
            }

            // The desired and actual columns get one row per entry of their own lists; their
            // lengths are not checked against the account list.
            for (String desiredValue : orderPreviewDetails.getDesiredAllocations()) {
                View view = inflater.inflate(LayoutIds.order_entry_preview_value_text, null);
                TextView textView = (TextView) view.findViewById(ViewIds.text);
                m_allocationDesiredPanel.addView(view);
                textView.setText(desiredValue);
            }

            for (String actualValue : orderPreviewDetails.getActualAllocations()) {
                View view = inflater.inflate(LayoutIds.order_entry_preview_value_text, null);
                TextView textView = (TextView) view.findViewById(ViewIds.text);
                m_allocationActualPanel.addView(view);
                textView.setText(actualValue);
            }

            // Posted to the view's queue, so the keyboard is hidden after the current update has
            // finished.
            m_allocationFocusRequester.post(new Runnable() {
                @Override
                public void run() {
                    m_host.hideKeyboard();
                }
            });
        }
    }

    private AlphaAnimation m_blinkAnimation;

    /**
     * Starts visibility of "Loading" label.
     */
    private void showLoading() {
        // Only on the first show, the overlay height is copied from the preview container after
        // the next layout pass, when getHeight returns the laid-out size, so the overlay covers
        // the preview panel.
        if (m_loadingContainer.getVisibility() != View.VISIBLE) {
            // match the loading overlay height to the preview panel
            m_previewPanelContainer.post(new Runnable() {
                @Override
                public void run() {
                    m_loadingContainer.getLayoutParams().height = m_previewPanelContainer.getHeight();
                }
            });
        }
        m_loadingContainer.setVisibility(View.VISIBLE);

        // An alpha animation from 1 to 1 changes nothing on screen; it serves as a 200 ms timer
        // whose end callback advances the dots. A new one is created on each show and replaces any
        // earlier one.
        m_blinkAnimation = new AlphaAnimation(1.0f, 1.0f);
        m_blinkAnimation.setDuration(200);
        m_blinkAnimation.setAnimationListener(m_animationEndListener);

        advanceLoadingDots();
    }

    /**
     * Cycles the dot count 1, 2, 3, 1: with dotCount at 3 it becomes 4, is reset to 1 and shows a
     * single dot. It then restarts the timer animation on the label.
     */
    private void advanceLoadingDots() {
        dotCount++;
        if (dotCount > 3) {
            dotCount = 1;
        }
        String staticDots = "";
        for (int i = 0; i < dotCount; i++) {
            staticDots += ".";
        }
        m_loadingEllipsisLabel.setText(staticDots);
        m_loadingLabel.startAnimation(m_blinkAnimation);
    }

    private final Animation.AnimationListener m_animationEndListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
            // Re-arms the timer while the panel is expanded, giving one dot step every 200 ms;
            // once collapsed, the loop ends by hiding the overlay.
            if (isExpanded()) {
                advanceLoadingDots();
            } else {
                hideLoading();
            }
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    /**
     * Hides "Loading" label.
     */
    private void hideLoading() {
        // Does nothing when no animation exists. The listener is detached before cancel, so the
        // end callback that cancel fires cannot start another dot step.
        if (m_blinkAnimation != null) {
            m_blinkAnimation.setAnimationListener(null);
            m_loadingContainer.setVisibility(View.GONE);
            m_blinkAnimation.cancel();
            m_loadingLabel.clearAnimation();
            m_blinkAnimation = null;
            setLocked(false);
        }
    }

    @Override
    public void onRefresh() {
        // A host refresh also ends the Loading overlay.
        hideLoading();
    }

    public void setHeaderTextColor(int color) {
        m_headerLabel2.setTextColor(color);
    }

    /** Tints the expand and collapse chevrons with the side's accent color. */
    public void setAccentColor(int color) {
        // Both chevrons are looked up again on each call.
        tintChevron(getRootView().findViewById(atws.shared.R.id.expand_button), color);
        tintChevron(getRootView().findViewById(atws.shared.R.id.collapse_button), color);
    }

    /**
     * Image chevrons get a color filter and text chevrons a text color; any other view, or a
     * missing one, is left as it is.
     */
    private static void tintChevron(View chevron, int color) {
        if (chevron instanceof android.widget.ImageView) {
            ((android.widget.ImageView) chevron).setColorFilter(color);
        } else if (chevron instanceof TextView) {
            ((TextView) chevron).setTextColor(color);
        }
    }

    /** Stops the loading animation; the header is not used after this. */
    public void destroy() {
        hideLoading();
    }
}
