/*
 * Binds each FYI notification to a reusable table cell: FyiRowAdapter creates a FyiViewHolder for
 * each cell view and gives its subscription panel one shared click listener that calls into the
 * FyiListLogic controller. The holder looks up all child views once. On each bind it either fills
 * the single text of a disclaimer row, or fills the date, title, details, subscription switch and
 * an optional inflated contract view of a normal row. Click and touch listeners are rebuilt on
 * each bind so they capture the current item, and updateVisibility then works out every child's
 * visibility from the item's opened, selected, read and disclaimer state.
 */
package atws.shared.fyi;

import android.graphics.Typeface;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.rows.Row;
import atws.shared.AppResources;
import atws.shared.app2.ComponentLocator;
import atws.shared.intro.IntroView;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.component.ChevronDrawable;
import atws.shared.ui.component.ChevronView;
import atws.shared.ui.table.CellHolder;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.ViewUtils;

public class FyiRowAdapter extends TableColumn<FyiItem> {

    private final FyiListLogic controller;

    public FyiRowAdapter(FyiListLogic controller) {
        this.controller = controller;
    }

    @Override
    public CellHolder createHolder(View view) {
        FyiViewHolder holder = new FyiViewHolder(view);
        // the whole sub panel toggles the subscription switch
        holder.subPanel.setOnClickListener(clickListener);
        return holder;
    }

    /**
     * Every holder shares this listener. The click takes effect only when
     * controller.refreshIfEnabled() returns false: the switch is found inside the clicked panel
     * and its checked state is flipped here, because the switch itself is made not clickable, and
     * subscribeToFyi is then called.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View view) {
            if (!controller.refreshIfEnabled()) {
                SwitchCompat switchCompat = (SwitchCompat) view.findViewById(AppResources.ViewIds.fyi_subscription_cmd);
                switchCompat.setChecked(!switchCompat.isChecked());
                controller.subscribeToFyi();
            }
        }
    };

    /**
     * Holds the child views of one cell so that rebinding a reused view needs no lookups; every
     * view field is final and set once in the constructor.
     */
    protected static class FyiViewHolder extends CellHolder {

        private final TextView publishDateView;
        private final TextView publishTimeView;
        private final TextView summaryView;
        private final TextView expandDetailsView;
        private final SwitchCompat subscriptionSwitch;
        private final View configureView;
        private final View subPanel;
        private final View disclaimerView;
        private final Button agreeButton;
        private final TextView disclaimerText;
        private final ChevronView chevron;
        private final TextView disclaimerHeader;
        private final TextView showDisclaimerText;
        private final View disclaimerSeparator;
        private final TextView fakeRowText;
        private final TextView showHtmlButton;
        /**
         * Marker set as the tag of extraView while it holds views inflated from an item's
         * contract, so a later bind of an item without a contract knows there is content to
         * remove.
         */
        private final Object lock = new Object();
        private final ViewGroup extraView;
        private int accentColor;
        private int transparentColor;

        private final View openIndicator;


        protected FyiViewHolder(View view) {
            super(view);

            publishDateView = (TextView) view.findViewById(AppResources.ViewIds.fyi_publish_date);
            publishTimeView = (TextView) view.findViewById(AppResources.ViewIds.fyi_publish_time);
            summaryView = (TextView) view.findViewById(AppResources.ViewIds.fyi_summary);
            expandDetailsView = (TextView) view.findViewById(AppResources.ViewIds.fyi_expand_details);
            subscriptionSwitch = (SwitchCompat) view.findViewById(AppResources.ViewIds.fyi_subscription_cmd);
            subscriptionSwitch.setClickable(false); // clicks are handled by wrapper
            configureView = view.findViewById(AppResources.ViewIds.fyi_configure);
            configureView.setFocusable(false);
            subPanel = view.findViewById(AppResources.ViewIds.fyi_subscription_sub_panel);
            disclaimerView = view.findViewById(AppResources.ViewIds.fyi_disclaimer);
            agreeButton = (Button) view.findViewById(AppResources.ViewIds.fyi_disclaimer_agree_button);
            disclaimerText = (TextView) view.findViewById(AppResources.ViewIds.fyi_disclaimer_text);
            chevron = (ChevronView) view.findViewById(AppResources.ViewIds.fyi_chevron);
            disclaimerHeader = (TextView) view.findViewById(AppResources.ViewIds.fyi_disclaimer_header);
            showDisclaimerText = (TextView) view.findViewById(AppResources.ViewIds.fyi_show_disclaimer_text);
            disclaimerSeparator = view.findViewById(AppResources.ViewIds.fyi_disclaimer_bottom_separator);
            fakeRowText = (TextView) view.findViewById(AppResources.ViewIds.FAKE_ROW);
            showHtmlButton = (TextView) view.findViewById(AppResources.ViewIds.fyi_show_html_button);
            extraView = (ViewGroup) view.findViewById(AppResources.ViewIds.fyi_extra_view);
            // Accent color resolved from this view's theme; ViewUtils.dispatchTouch uses it for
            // the touch feedback of the text buttons.
            accentColor = ViewUtils.resolveColor(view, AppResources.ColorIds.colorAccent);
            transparentColor = ResourceLookup.getColor(AppResources.ColorRes.transparent_black);
            openIndicator = view.findViewById(AppResources.ViewIds.openIndicator);

            // A new holder starts in the collapsed layout, with every optional section hidden,
            // before any row is bound.
            updateVisibility(null);
        }

        @Override
        public void bindRow(Row row) {
            // The table passes rows as Row, and each one is cast to FyiItem, so binding any other
            // Row type throws ClassCastException.
            bindRow((FyiItem) row);
        }

        public void bindRow(final FyiItem item) {
            // Disclaimer rows show only their type text; all other rows get the full binding.
            if (!item.isDisclaimer()) {
                bindExpandedRow(item);
            } else {
                bindDisclaimerRow(item);
            }
        }

        private void bindExpandedRow(final FyiItem item) {
            boolean today = item.isToday();
            FyiItem.FyiItemState state = item.getState();

            // Items from today show only the time, in the date slot. Older items show the date
            // there and, once opened, the time in the second view; for example, an unopened item
            // from last week shows its date and an empty time.
            publishDateView.setText(today ? item.getTimeText() : item.getDateText());
            publishTimeView.setText(!today && state.isOpened() ? item.getTimeText() : "");
            summaryView.setText(item.getTitle());
            expandDetailsView.setText(ViewUtils.formatDescription(item.getDescription()));

            boolean isRead = item.isRead();
            boolean configurable = isRead;

            // Until the item is read, the switch shows checked and is disabled; after that it
            // shows isUnread and the user can change it.
            subscriptionSwitch.setChecked(isRead ? item.isUnread() : true);
            subscriptionSwitch.setEnabled(configurable);
            ViewUtils.setVisible(openIndicator, state.isOpened());
            // The title is bold unless the item's second data reports regular weight.
            summaryView.setTypeface(null, item.getData2().isRegularWeight() ? Typeface.NORMAL : Typeface.BOLD);

            IntroView intro = item.getContract();
            // Holders are reused, so views inflated earlier are removed before the new contract is
            // inflated, and the tag records that content is present. Without a contract, views are
            // removed only when the tag shows that an earlier bind left some.
            if (intro != null) {
                extraView.setTag(lock);
                extraView.removeAllViews();
                intro.inflateInto(extraView);
            } else if (extraView.getTag() != null) {
                extraView.removeAllViews();
                extraView.setTag(null);
            }

            // Listeners are wired before visibility is computed; both read the item again on each
            // bind, so a reused holder never acts on its previous row.
            wireListeners(item);
            updateVisibility(item);
        }

        private void bindDisclaimerRow(final FyiItem row) {
            // The item's type field becomes the row text, and the open indicator is hidden because
            // disclaimer rows never show an opened state.
            fakeRowText.setText(row.type);
            ViewUtils.setVisible(openIndicator, false);
        }

        private void wireListeners(final FyiItem item) {
            // Agreeing marks this item's disclaimer read through the activity's FYI logic, which
            // is looked up at click time rather than stored here.
            agreeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ComponentLocator.getActivityProvider().getFyiLogicBase().markDisclaimerRead(item);
                }
            });

            View.OnClickListener clickOnDisclaimer = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Requests the opposite of the item's current expanded flag, so each click
                    // toggles whether the disclaimer text is shown.
                    ComponentLocator.getActivityProvider().getFyiLogicBase().setUserRequestedDisclaimer(item.getId(), !item.isExpandedFlag());
                }
            };

            // The whole disclaimer area is clickable only when the item's type has a disclaimer.
            // Otherwise the listener is cleared, so a reused view keeps none from an earlier row.
            if (item.getData2().hasDisclaimer()) {
                disclaimerView.setOnClickListener(clickOnDisclaimer);
            } else {
                disclaimerView.setOnClickListener(null);
            }
            showDisclaimerText.setOnClickListener(clickOnDisclaimer);
            // Touch feedback uses the accent color through ViewUtils.dispatchTouch, and returning
            // true reports the event as consumed.
            showDisclaimerText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    ViewUtils.dispatchTouch(view, motionEvent, accentColor);
                    return true;
                }
            });

            // The HTML button gets its listeners only for items with HTML, which is also the only
            // case in which updateVisibility shows the button.
            if (item.getData2().hasHtml()) {
                showHtmlButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ComponentLocator.getActivityProvider().getFyiLogicBase().showExtendedHtml(item.getId());
                    }
                });

                showHtmlButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        ViewUtils.dispatchTouch(view, motionEvent, accentColor);
                        return true;
                    }
                });
            }
        }


        /**
         * Null item means collapsed. "disclaimer" means the opened item's type has its disclaimer
         * not yet accepted, and in that state the agree prompt is shown in place of the details.
         */
        private void updateVisibility(final FyiItem item) {
            // Every later flag starts from opened, so a null item never reaches a dereference. For
            // example, a null item gives opened false, hides every section and points the chevron
            // down.
            boolean opened = item != null && item.getState().isOpened();
            boolean disclaimer = opened && !item.getData2().hasDisclaimer();
            // Expanded needs an opened, non-disclaimer item with its expanded flag set; the
            // disclaimer text shows either for the agree prompt or for an expanded item.
            boolean expanded = opened && !disclaimer && item.isExpandedFlag();
            boolean showDisclaimerText = disclaimer || expanded;
            boolean selected = opened && item.isSelected2();
            boolean subscribed = opened && item.isRead();
            int expandVisibility = selected ? View.VISIBLE : View.GONE;
            // The subscription panel and its separator need the item to be selected and read as
            // well as opened; the configure view is hidden in every state.
            int configVisibility = selected && subscribed ? View.VISIBLE : View.GONE;

            chevron.setDirection(opened ? ChevronDrawable.Direction.UP : ChevronDrawable.Direction.DOWN);
            disclaimerView.setVisibility(expandVisibility);
            subPanel.setVisibility(configVisibility);
            configureView.setVisibility(View.GONE);
            disclaimerSeparator.setVisibility(configVisibility);

            expandDetailsView.setVisibility(opened && !disclaimer ? View.VISIBLE : View.GONE);
            showHtmlButton.setVisibility(opened && !disclaimer && item.getData2().hasHtml()? View.VISIBLE : View.GONE);
            publishTimeView.setVisibility(opened && !disclaimer && !item.isToday() ? View.VISIBLE : View.GONE);
            // The field is qualified with this because the local boolean of the same name hides
            // it.
            this.showDisclaimerText.setVisibility(opened && !disclaimer ? View.VISIBLE : View.GONE);
            disclaimerHeader.setVisibility(disclaimer ? View.VISIBLE : View.GONE);
            agreeButton.setVisibility(disclaimer ? View.VISIBLE : View.GONE);
            disclaimerText.setVisibility(showDisclaimerText ? View.VISIBLE : View.GONE);

            ViewUtils.setContainerVisible(extraView, opened);

            // The text is set only when it is visible, which also keeps a null item from being
            // dereferenced. For example, an opened item in the disclaimer state shows its type's
            // description above the agree button.
            if (showDisclaimerText) {
                disclaimerText.setText(ViewUtils.formatDescription(item.getData2().getDescription()));
            }
        }
    }
}
