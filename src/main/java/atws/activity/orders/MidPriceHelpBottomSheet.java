/*
 * Shows a bottom sheet that explains mid-price orders and, for a new order when the trading
 * features support mid-price presets, lets the user pick a price cap, an offset and an offset
 * type. syncWithActivity pulls the preset choices and the order-error flag from the hosting
 * OrderEditActivity and fills the widgets, while the priceCap, offset and offsetType fields hold
 * the chosen values until the widgets exist. collectSelection packs the widget state into a
 * SymbolPriceKey, which is then applied or saved through the order controller, or compared with
 * the preset's current key to decide whether closing first asks to discard changes. The selections
 * and the discard-dialog flag are kept across recreation in the instance state bundle.
 */
package atws.activity.orders;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.Html;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import app.LabelValue;
import app.LogUtils;

import atws.app.R;
import atws.shared.activity.orderentry.PriceCapPreset;
import atws.shared.activity.orderentry.SymbolPriceKey;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.MiscUrlStorage;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.ui.component.LinkTextView;
import atws.shared.ui.editor.DoubleRangeAdapter;
import atws.shared.ui.editor.FlaggedDecimalAdapter;
import atws.shared.ui.editor.TwsSpinnerEditor;
import atws.ui.tooltip.TooltipType;

import java.util.List;

import pricing.OrderSide;
import pricing.TradingControl;

public class MidPriceHelpBottomSheet extends AppCompatDialogFragment {

    private TwsSpinnerEditor offsetEditor;
    private LinkTextView helpText;
    private ImageView exampleImage;
    private View contentView;
    private OrderSide side;
    private View presetContainer;
    private Spinner offsetTypeSpinner;
    /**
     * Restored offset type; null makes populateOffsetTypeSpinner fall back to the preset's own
     * offset type.
     */
    private String offsetType = null;
    private Button skipButton;
    /**
     * Set only in the dialog's show listener, so hideSheet and the discard handlers depend on the
     * sheet having been shown.
     */
    private BottomSheetBehavior<FrameLayout> sheetBehavior;
    private AlertDialog discardDialog;
    private Spinner priceCapSpinner;
    /**
     * Restored cap value; null makes populatePriceCapSpinner use the preset's current value.
     */
    private String priceCap = null;
    /**
     * Restored offset; null makes populateOffsetEditor parse the preset's default offset.
     */
    private Double offset = null;
    private PriceCapPreset presets;
    /**
     * Copied from the activity in syncWithActivity; while true, the apply button is dimmed and
     * pressing it shows a tooltip instead of applying.
     */
    private boolean hasErrors;
    private FrameLayout presetContainerOuter;
    private View applyButton;
    private TextView priceCapText;

    @Override
    public int getTheme() {
        return atws.shared.util.ViewUtils.isDarkTheme() ? R.style.MidPriceDialogDark : R.style.MidPriceDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before inflation so that the saved selections are already in the fields when the
        // widgets are filled below.
        restoreState(savedInstanceState);
        contentView = inflater.inflate(R.layout.mid_price_help, null);
        boolean isNewOrder = false;
        Bundle args = getArguments();
        if (args != null) {
            // Without arguments, side stays null and isNewOrder false, so the preset section is
            // hidden; side is read only inside that section.
            side = OrderSide.fromCode(args.getChar("atws.act.contractdetails.orderSide"));
            isNewOrder = args.getBoolean("atws.activity.order.midprice.is.new.order", false);
        }

        helpText = (LinkTextView) contentView.findViewById(R.id.help_text);
        Spanned text = Html.fromHtml(ResourceLookup.getString(R.string.ZERO_SPREAD_HELP_TEXT_WITH_NO_LINK));
        helpText.setText(text);
        helpText.setupLinks();
        String moreUrl = SharedPersistentStorage.instance().getMiscUrl(MiscUrlStorage.getMidPriceMoreUrl());
        String bookUrl = atws.shared.util.ViewUtils.getMidPriceBookUrl();
        // The link text is appended only when at least one of the two URLs is non-empty; the link
        // action reads both URLs again when it is clicked.
        if (LogUtils.isNotEmpty((CharSequence) moreUrl) || LogUtils.isNotEmpty((CharSequence) bookUrl)) {
            Spanned spannedLink = atws.shared.util.ViewUtils.toLinkSpanned(ResourceLookup.getString(R.string.ZERO_SPREAD_HELP_LINK));
            helpText.setText(TextUtils.concat(text, " ", spannedLink));
            helpText.setLinkAction(new Runnable() {
                @Override
                public void run() {
                    atws.shared.util.ViewUtils.openLink(MiscUrlStorage.getMidPriceMoreUrl(), atws.shared.util.ViewUtils.getMidPriceBookUrl());
                }
            }, true);
        }

        exampleImage = (ImageView) contentView.findViewById(R.id.order_example_image);
        exampleImage.setImageResource(atws.shared.util.ViewUtils.useLightImages() ? R.drawable.midprice_help_light : R.drawable.midprice_help_dark);

        presetContainer = contentView.findViewById(R.id.mid_price_preset_container);
        presetContainerOuter = (FrameLayout) contentView.findViewById(R.id.mid_price_preset_container_outer);
        // The preset widgets are built only in this branch; otherwise their fields stay null,
        // which makes areViewsReady false for save, apply and discard.
        if (TradingControl.getInstance().getFeatures().isMidPricePresetsSupported() && isNewOrder) {
            // The container appears only once presets are known; syncWithActivity updates this
            // later.
            atws.shared.util.ViewUtils.setVisible(presetContainer, presets != null);

            priceCapText = (TextView) contentView.findViewById(R.id.price_cap_text);
            priceCapText.setText(side.isBuy() ? R.string.SET_THE_PRICE_CAP_TEXT_BUY_2 : R.string.SET_THE_PRICE_CAP_TEXT_SELL_2);


            priceCapSpinner = (Spinner) contentView.findViewById(R.id.priceCapSpinner);
            populatePriceCapSpinner(priceCapSpinner, presets, priceCap);
            priceCapSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
                    // When the chosen cap's value is "NONE", both offset widgets are disabled and
                    // the offset editor's text selection is cleared.
                    if (presets != null) {
                        String selectedCap = (String) priceCapSpinner.getAdapter().getItem(i);
                        boolean cappingDisabled = LogUtils.areEqual(presets.priceCapValue(selectedCap), "NONE");
                        offsetEditor.setEnabled(!cappingDisabled);
                        offsetTypeSpinner.setEnabled(!cappingDisabled);

                        if (!offsetEditor.isEnabled()) {
                            Selection.removeSelection(offsetEditor.getText());
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });


            ((TextView) contentView.findViewById(R.id.offset_text)).setText(side.isBuy() ? R.string.OFFSET_PLUS : R.string.OFFSET_MINUS);
            offsetEditor = (TwsSpinnerEditor) contentView.findViewById(R.id.priceCapOffsetEditor);
            populateOffsetEditor(offsetEditor, presets, offset);

            offsetTypeSpinner = (Spinner) contentView.findViewById(R.id.priceCapOffsetTypeSpinner);
            populateOffsetTypeSpinner(offsetTypeSpinner, presets, offsetType);


            // setupButtons must run before syncWithActivity so that applyButton exists when the
            // error dimming is applied.
            setupButtons();
            skipButton = (Button) contentView.findViewById(R.id.skip_btn);
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideSheet();
                }
            });

            // Second sync, now that every widget exists; the sync in restoreState ran before
            // inflation.
            syncWithActivity();

        } else {
            presetContainer.setVisibility(View.GONE);
        }


        return contentView;
    }

    private void restoreState(Bundle savedInstanceState) {
        // On first creation the widget fields are still null, so the populate calls return at once
        // and only presets and hasErrors are loaded here.
        syncWithActivity();
        if (savedInstanceState != null) {
            priceCap = savedInstanceState.getString("atws.activity.order.midprice.price.cap");
            // Double.MAX_VALUE marks a missing offset
            double o = savedInstanceState.getDouble("atws.activity.order.midprice.offset", Double.MAX_VALUE);
            // A saved 0.25 comes back as 0.25; a missing key yields the Double.MAX_VALUE default
            // and comes back as null.
            offset = o != Double.MAX_VALUE ? o : null;
            offsetType = savedInstanceState.getString("atws.activity.order.midprice.offset.type");
        } else {
            // Without saved state, all three selections reset to null, so the preset defaults are
            // used.
            priceCap = null;
            offset = null;
            offsetType = null;
        }
    }

    private void syncWithActivity() {
        FragmentActivity activity = getActivity();
        if (activity instanceof OrderEditActivity) {
            OrderEditActivity oea = (OrderEditActivity) activity;
            PriceCapPreset newPresets = oea.getOrderController().getPriceCapPresets();
            // A null result keeps the presets loaded earlier instead of clearing them.
            if (newPresets != null) {
                presets = newPresets;
            }

            hasErrors = oea.hasOrderErrors();
        }

        if (presetContainer != null) {
            atws.shared.util.ViewUtils.setVisible(presetContainer, presets != null);
        }

        populatePriceCapSpinner(priceCapSpinner, presets, priceCap);
        populateOffsetTypeSpinner(offsetTypeSpinner, presets, offsetType);
        populateOffsetEditor(offsetEditor, presets, offset);

        // Half alpha marks that pressing apply will show the error tooltip rather than apply.
        if (applyButton != null && hasErrors) {
            applyButton.setAlpha(0.5f);
        }
    }

    private void populatePriceCapSpinner(Spinner spinner, PriceCapPreset presets, String priceCap) {
        if (spinner != null && presets != null) {
            // A null cap selection falls back to the preset's current value.
            if (priceCap == null) {
                priceCap = presets.getValue();
            }

            List<LabelValue> instances = presets.getPriceCaps();
            int current = -1;
            int noCap = 0;
            String[] capLabels = new String[instances.size()];

            // Finds both the matching entry and the "NONE" entry; when several entries match, the
            // last one wins.
            for (int i = 0; i < instances.size(); ++i) {
                LabelValue pair = instances.get(i);
                capLabels[i] = pair.getLabel();
                if (LogUtils.areEqual(priceCap, pair.getValue())) {
                    current = i;
                }
                if ("NONE".equals(pair.getValue())) {
                    noCap = i;
                }
            }
            spinner.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.support_simple_spinner_dropdown_item, capLabels));
            // Example: caps with values [A, NONE, B] and an unmatched priceCap select index 1; if
            // there is no "NONE" entry either, index 0 is selected.
            spinner.setSelection(current > -1 ? current : noCap);
        }
    }

    private void populateOffsetTypeSpinner(Spinner spinner, PriceCapPreset presets, String offsetType) {
        if (spinner != null && presets != null) {
            // A null offset type falls back to the preset's offset type.
            if (offsetType == null) {
                offsetType = presets.getOffsetType();
            }

            List<LabelValue> types = presets.getOffsetTypes();
            // An offset type that matches no entry leaves the first entry selected.
            int currentType = 0;
            String[] capLabels = new String[types.size()];

            for (int i = 0; i < types.size(); ++i) {
                LabelValue pair = types.get(i);
                capLabels[i] = pair.getLabel();
                if (LogUtils.areEqual(offsetType, pair.getValue())) {
                    currentType = i;
                }
            }
            spinner.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.support_simple_spinner_dropdown_item, capLabels));
            spinner.setSelection(currentType);
        }
    }

    private void populateOffsetEditor(TwsSpinnerEditor<DoubleRangeAdapter> editor, PriceCapPreset presets, Double offset) {
        if (editor != null && presets != null) {
            double offsetDoubleValue;
            try {
                // A restored offset wins over the preset default; a preset offset that fails to
                // parse is logged and replaced by 0.
                offsetDoubleValue = offset == null ? Double.parseDouble(presets.getOffset()) : offset;
            } catch (NumberFormatException e) {
                LogUtils.error("Could not parse default price cap offset from presets. Offset value=" + presets.getOffset());
                offsetDoubleValue = 0;
            }

            // range symmetric around zero, in steps of 0.01
            int limit = (int) (Integer.MAX_VALUE / 2 * 0.01);
            // Integer.MAX_VALUE / 2 is 1073741823 in integer division; times 0.01 that is
            // 10737418.23, cast to 10737418, so the adapter spans -10737418 to 10737417 in steps
            // of 0.01 with two decimals.
            editor.setAdapter(new FlaggedDecimalAdapter(getActivity(), -limit, limit - 1, 0.01, 2));
            // The selection is passed as text, e.g. an offset of 0 becomes "0.0".
            editor.setSelection(Double.toString(offsetDoubleValue));
        }
    }

    private void setupButtons() {
        // Save-and-apply stores the selection as the preset without checking hasErrors, then
        // closes the sheet.
        contentView.findViewById(R.id.applySaveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePreset();
                dismiss();
            }
        });

        applyButton = contentView.findViewById(R.id.applyButton);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With order errors, the tooltip is anchored over the outer preset container and
                // the sheet stays open.
                if(hasErrors) {
                    atws.ui.tooltip.TooltipManager.getInstance().createTooltip(
                            getContext(),
                            TooltipType.PRESET_ERROR_HELP,
                            Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)
                            .show(presetContainerOuter, v);
                } else {
                    applyPreset();
                    dismiss();
                }
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back press only hides the sheet, while cancel goes through confirmDiscard so that
        // unsaved changes can be kept.
        Dialog dialog = new BottomSheetDialog(getContext(), getTheme()) {

            @Override
            public void onBackPressed() {
                hideSheet();
            }

            @Override
            public void cancel() {
                confirmDiscard();
            }
        };

        // Read from the saved flag so that a recreated sheet whose discard dialog was open starts
        // hidden.
        boolean showDiscardDialog = savedInstanceState != null && savedInstanceState.getBoolean("atws.activity.order.midprice.show_dialog");
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                FrameLayout bottomSheet =
                        (FrameLayout) ((BottomSheetDialog) d).findViewById(R.id.design_bottom_sheet);
                sheetBehavior = BottomSheetBehavior.from(bottomSheet);
                // The peek height is five sixths of the screen in integer arithmetic, e.g. a 1600
                // px screen gives 1333 px.
                sheetBehavior.setPeekHeight(atws.shared.util.ViewUtils.getScreenHeight(getContext()) * 5 / 6);

                if (showDiscardDialog && !isDiscardDialogShowing()) {
                    sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
            }
        });

        return dialog;
    }

    private void savePreset() {
        // Does nothing when the preset widgets were never built.
        if (areViewsReady()) {
            SymbolPriceKey collectSelection = collectSelection();
            // The preset's current key is updated first, so a later confirmDiscard sees no change.
            presets.setCurrent(collectSelection);
            FragmentActivity activity = getActivity();
            if (activity instanceof OrderEditActivity) {
                OrderEditActivity oea = (OrderEditActivity) activity;
                oea.clearPendingEdits();
                oea.getOrderController().savePriceCapPreset(collectSelection);
            }
        }
    }

    private void applyPreset() {
        // Same steps as savePreset, except that the controller applies the preset instead of
        // saving it.
        if (areViewsReady()) {
            SymbolPriceKey collectSelection = collectSelection();
            presets.setCurrent(collectSelection);
            FragmentActivity activity = getActivity();
            if (activity instanceof OrderEditActivity) {
                OrderEditActivity oea = (OrderEditActivity) activity;
                oea.clearPendingEdits();
                oea.getOrderController().applyPriceCapPreset(collectSelection);
            }
        }
    }

    private void hideSheet() {
        // Precondition: the dialog has been shown, since sheetBehavior is set only in its show
        // listener.
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    private void confirmDiscard() {
        // Asks only when the widgets exist and the collected key differs from the preset's current
        // one by SymbolPriceKey.equals; otherwise the sheet closes at once.
        if (areViewsReady() && !collectSelection().equals(presets.getCurrent())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.ARE_YOU_SURE_TO_DISCARD_CHANGES)
                    .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            dismiss();
                        }
                    })
                    .setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Declining brings a hidden sheet back to collapsed so the user can
                            // keep editing; cancelling the alert does the same.
                            if (sheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
                                sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                            }
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            if (sheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
                                sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                            }
                        }
                    });
            // Kept in a field so that its showing state can be saved and it can be dismissed in
            // onDestroy.
            discardDialog = builder.create();
            discardDialog.show();
        } else {
            dismiss();
        }
    }

    private SymbolPriceKey collectSelection() {
        // Spinner labels are mapped back to preset values; the offset becomes text, or null when
        // the editor has no selection.
        String selectedPriceCap = presets.priceCapValue((String) priceCapSpinner.getSelectedItem());
        Double selectedOffset = (Double) offsetEditor.getSelection();
        String offsetString = selectedOffset != null ? Double.toString(selectedOffset) : null;
        String selectedOffsetType = presets.offsetTypeValue((String) offsetTypeSpinner.getSelectedItem());

        return new SymbolPriceKey(selectedPriceCap, offsetString, selectedOffsetType);
    }

    private boolean isDiscardDialogShowing() {
        return discardDialog != null && discardDialog.isShowing();
    }

    private boolean areViewsReady() {
        // The three widgets exist only in the new-order preset mode, and presets must also be
        // loaded.
        return priceCapSpinner != null && offsetEditor != null && offsetTypeSpinner != null && presets != null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Values are saved rather than labels, matching what restoreState and the populate methods
        // compare against.
        if (areViewsReady()) {
            outState.putString("atws.activity.order.midprice.price.cap", presets.priceCapValue((String) priceCapSpinner.getSelectedItem()));
            // A null offset is stored as Double.MAX_VALUE; restoreState treats the stored value as
            // present unless it equals Double.MAX_VALUE.
            outState.putDouble("atws.activity.order.midprice.offset", offsetEditor.getSelection() != null ? (Double) offsetEditor.getSelection() : Double.MAX_VALUE);
            outState.putString("atws.activity.order.midprice.offset.type", presets.offsetTypeValue((String) offsetTypeSpinner.getSelectedItem()));
        }
        // Saved in every mode so that onCreateDialog can hide the sheet after recreation.
        outState.putBoolean("atws.activity.order.midprice.show_dialog", isDiscardDialogShowing());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismissed here so that the alert does not outlive the fragment.
        if (isDiscardDialogShowing()) {
            discardDialog.dismiss();
        }
    }
}
