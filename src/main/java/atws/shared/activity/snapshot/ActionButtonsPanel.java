/*
 * Finds the snapshot screen's action buttons in one container, shows or hides them, and wires each
 * click to an ActionButtonsCallbacks method. Most visibility changes go through toggleButton. It
 * rebinds a button only when its state actually flips, then recomputes the three separators from
 * which buttons are visible. Every bind adds a one-shot layout listener on the container. After
 * the next layout, that listener shortens the watchlist button to a plus sign if it runs past the
 * space-taker view, and re-checks the extra panel label. That label exists only when user settings
 * enable it, and hideExtraLabel drops it for the rest of the panel's life.
 */
package atws.shared.activity.snapshot;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.util.ViewUtils;

import pricing.TradingControl;

public class ActionButtonsPanel {

    private final ViewGroup container;

    private final TextView optionsButton;
    private final TextView webappOptionsButton;
    private final View optionsContainer;
    private final View optionsSeparator;

    private final TextView futuresButton;
    private final View legsButton;

    private final TextView bookTraderButton;

    private final View exerciseButton;

    private final View wheelButton;
    private final TextView wheelText;

    private final View spaceTaker;

    private final View separator1;
    private final View separator2;
    private final View separator3;

    private final TextView watchlistButton;

    /**
     * Stays null unless persistent settings enabled it at construction; null makes every label
     * update a no-op.
     */
    private View extraPanelLabel;

    /**
     * Largest right edge the watchlist button has reached across layouts; it never shrinks, so
     * once the full text overflowed, the narrower plus sign keeps being chosen instead of flipping
     * back.
     */
    private int maxRight = 0;

    private ActionButtonsCallbacks callbacks;

    public ActionButtonsPanel(ViewGroup container, ActionButtonsCallbacks callbacks) {
        this.container = container;

        optionsButton = (TextView) this.container.findViewById(AppResources.ViewIds.options_button);
        webappOptionsButton = (TextView) this.container.findViewById(AppResources.ViewIds.webapp_options_button);
        optionsContainer = this.container.findViewById(AppResources.ViewIds.options_buttons_container);
        optionsSeparator = this.container.findViewById(AppResources.ViewIds.options_buttons_separator);

        futuresButton = (TextView) this.container.findViewById(AppResources.ViewIds.futures_button);
        legsButton = this.container.findViewById(AppResources.ViewIds.legs_details_button);
        bookTraderButton = (TextView) this.container.findViewById(AppResources.ViewIds.btn_book_trader);

        exerciseButton = this.container.findViewById(AppResources.ViewIds.btn_exercise_option);

        wheelButton = this.container.findViewById(AppResources.ViewIds.btn_wheel);
        wheelText = (TextView) this.container.findViewById(AppResources.ViewIds.btn_wheel_text_view);

        spaceTaker = this.container.findViewById(AppResources.ViewIds.space_taker);

        separator1 = this.container.findViewById(AppResources.ViewIds.separator_1);
        separator2 = this.container.findViewById(AppResources.ViewIds.separator_2);
        separator3 = this.container.findViewById(AppResources.ViewIds.separator_3);

        watchlistButton = (TextView) this.container.findViewById(AppResources.ViewIds.btn_add_to_watchlist);

        // The storage instance may be null, in which case the extra label is never looked up.
        PersistentSettings ps = UserPersistentStorage.getInstance();
        if (ps != null && ps.isExtraLabelEnabled()) {
            extraPanelLabel = this.container.findViewById(AppResources.ViewIds.extra_panel_new_label);
        }

        this.callbacks = callbacks;
    }

    /** Binds the buttons shown from the start (the watchlist button). */
    public void init() {
        setWatchlistVisible();
    }

    public void setOptionChainVisible(boolean visible) {
        setOptionsVisible(visible);
    }

    public void setFutureSpreadVisible(boolean visible) {
        setFuturesVisible(visible);
    }

    /** Order entry from this panel goes through the wheel button. */
    public void setOrderEntryVisible(boolean visible) {
        setWheelVisible(visible);
    }

    /** The details button (the one that opens the extended sections). */
    public void setDetailsVisible(boolean visible) {
        // The exercise button's click calls refreshSections rather than a dedicated callback.
        setExerciseVisible(visible);
    }

    /** The wheel ad above the panel went away: the panel is laid out again. */
    public void onWheelAdClosed() {
        // Re-checks the label directly because the one-shot layout listeners may already have
        // removed themselves, so the relayout alone need not trigger it.
        updateExtraLabelVisibility();
        container.requestLayout();
    }

    public void setOptionsVisible(boolean visible) {
        // Set directly rather than through toggleButton, so the container follows the flag on
        // every call even when the options button state is unchanged.
        optionsContainer.setVisibility(visible ? View.VISIBLE : View.GONE);

        toggleButton(optionsButton,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        callbacks.onOptionsClick();
                    }
                },
                visible);
        // The web app options button appears only together with the options button and only while
        // the trading control's read-only state reports seamless fallback; it bypasses
        // toggleButton, so the separators ignore it and its listener is reattached on each call.
        boolean isSeamless = visible && TradingControl.getInstance().getReadOnlyState().isSeamlessFallback();
        if (isSeamless) {
            webappOptionsButton.setVisibility(View.VISIBLE);
            optionsSeparator.setVisibility(View.VISIBLE);
            webappOptionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callbacks.onWebappOptionsClick();
                }
            });
        } else {
            webappOptionsButton.setVisibility(View.GONE);
            optionsSeparator.setVisibility(View.GONE);
        }
    }

    public void setFuturesVisible(boolean visible) {
        toggleButton(futuresButton,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        callbacks.onFuturesClick();
                    }
                },
                visible);
    }

    public void setBookTraderVisible(boolean visible) {
        toggleButton(bookTraderButton,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        callbacks.onBookTraderClick();
                    }
                },
                visible);
    }

    public void setExerciseVisible(boolean visible) {
        toggleButton(exerciseButton,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        callbacks.refreshSections();
                    }
                },
                visible);
    }

    public void setWheelVisible(boolean visible) {
        toggleButton(wheelButton,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        callbacks.onWheelClick();
                    }
                },
                visible);

        // Runs after the toggle so the label reads the wheel button's new visibility.
        updateExtraLabel(visible);
    }

    /**
     * When the visible-check flagged a hidden button, the label is forced gone; otherwise it
     * copies the wheel button's visibility when the wheel is gone or when the label's shown state
     * disagrees with show (wheel visible, label gone, show true gives visible; wheel gone always
     * gives gone).
     */
    public void updateExtraLabel(boolean show) {
        if (extraPanelLabel != null) {
            // Stays false until updateExtraLabelVisibility first runs after a layout.
            if (extraHidden) {
                if (extraPanelLabel.getVisibility() != View.GONE) {
                    extraPanelLabel.setVisibility(View.GONE);
                }
            } else {
                int visibility = wheelButton.getVisibility();
                if (visibility == View.GONE || (extraPanelLabel.getVisibility() == View.VISIBLE) ^ show) {
                    extraPanelLabel.setVisibility(visibility);
                }
            }
        }
    }

    /**
     * Clearing the reference is permanent: later updates and layout checks skip the label
     * entirely.
     */
    public void hideExtraLabel() {
        if (extraPanelLabel != null) {
            extraPanelLabel.setVisibility(View.GONE);
            extraPanelLabel = null;
        }
    }

    /**
     * Calls bindButton directly, so the watchlist button is shown, rebound and given a fresh
     * layout check on every call regardless of its current state.
     */
    public void setWatchlistVisible() {
        bindButton(watchlistButton,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        callbacks.onWatchlistClick();
                    }
                },
                true);
    }

    /**
     * A null button is skipped. Each call adds a listener that runs once on the next container
     * layout, updating the watchlist text and the extra label, then removes itself.
     */
    private void bindButton(View button, View.OnClickListener clickListener, boolean visible) {
        if (button != null) {
            ViewUtils.setViewVisible(button, visible);
            button.setOnClickListener(clickListener);
            container.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                    updateWatchlistText();
                    updateExtraLabelVisibility();
                    view.removeOnLayoutChangeListener(this);
                }
            });
        }
    }

    /**
     * The XOR acts only when the requested state differs from whether the button is visible; a
     * gone button asked to hide does nothing, and an invisible one counts as not visible. The
     * button must be non-null here, since its visibility is read before bindButton's null check.
     */
    private void toggleButton(View button, View.OnClickListener clickListener, boolean visible) {
        if ((button.getVisibility() == View.VISIBLE) ^ visible) {
            bindButton(button, clickListener, visible);
            updateSeparators();
        }
    }

    /**
     * First separator needs both the wheel and the book trader buttons; the second needs one of
     * those plus options or futures; the third needs exercise plus any of the other four. With
     * only options and exercise visible, only the third shows.
     */
    private void updateSeparators() {
        if (wheelButton.getVisibility() == View.VISIBLE && bookTraderButton.getVisibility() == View.VISIBLE) {
            separator1.setVisibility(View.VISIBLE);
        } else {
            separator1.setVisibility(View.GONE);
        }


        if ((bookTraderButton.getVisibility() == View.VISIBLE || wheelButton.getVisibility() == View.VISIBLE) &&
                (optionsButton.getVisibility() == View.VISIBLE || futuresButton.getVisibility() == View.VISIBLE)) {
            separator2.setVisibility(View.VISIBLE);
        } else {
            separator2.setVisibility(View.GONE);
        }

        if ((optionsButton.getVisibility() == View.VISIBLE || futuresButton.getVisibility() == View.VISIBLE ||
                bookTraderButton.getVisibility() == View.VISIBLE || wheelButton.getVisibility() == View.VISIBLE) &&
                exerciseButton.getVisibility() == View.VISIBLE) {
            separator3.setVisibility(View.VISIBLE);
        } else {
            separator3.setVisibility(View.GONE);
        }
    }

    private void updateWatchlistText() {
        int right = watchlistButton.getRight();
        maxRight = Math.max(maxRight, right);
        // A space-taker right edge of zero, as before layout, forces the plus sign; a negative
        // edge counts as enough room. Example: space-taker right 600 and watchlist right 650 give
        // maxRight 650, so the plus sign is used.
        boolean isEnough = spaceTaker.getRight() != 0 && (spaceTaker.getRight() <= 0 || maxRight <= spaceTaker.getRight());
        if (!isEnough) {
            watchlistButton.setText("  +  ");
        } else {
            watchlistButton.setText(ResourceLookup.getString(AppResources.StringRes.ADD_WATCHLIST));
        }
        // The layout listener has already removed itself, so this relayout does not re-enter this
        // method through it.
        watchlistButton.requestLayout();
    }

    /**
     * True when ViewUtils.isHidden reports any of the wheel text, book trader, options or futures
     * views as hidden.
     */
    private boolean extraHidden;

    private void updateExtraLabelVisibility() {
        if (extraPanelLabel != null) {
            extraHidden = ViewUtils.isHidden(wheelText) || ViewUtils.isHidden(bookTraderButton) || ViewUtils.isHidden(optionsButton) || ViewUtils.isHidden(futuresButton);
            // Passes the inverse so a hidden button suppresses the label and otherwise lets it
            // follow the wheel.
            updateExtraLabel(!extraHidden);
        }
    }
}
