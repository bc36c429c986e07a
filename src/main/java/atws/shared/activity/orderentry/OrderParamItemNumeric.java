/*
 * A numeric order-entry editor whose Double value has special states: null shows the show-all
 * text, 0.0 shows the hidden text, and Double.MAX_VALUE shows a single space. These texts are
 * placed in the EditText as a hint with empty text, and getInputText and applyText read the hint
 * back when the field is empty, so the user can accept the placeholder. setValue and applyText
 * route values through applyValueWithinLimit, which keeps the current value when a new one exceeds
 * the owner's limit price. The wheel editors are built from the current number, the step and that
 * limit.
 */
package atws.shared.activity.orderentry;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;

import app.order.FieldTag;
import app.order.OrderDisplay;
import app.order.OrderRulesResponse;
import atws.shared.AppResources;
import atws.shared.app2.ComponentLocator;
import atws.shared.lang.ResourceLookup;
import atws.shared.activity.wheeleditor.DecimalWheelDialog;
import atws.shared.activity.wheeleditor.DoubleWheelValue;
import atws.shared.activity.wheeleditor.DropDownWheelDialog;
import atws.shared.activity.wheeleditor.IntWheelValue;
import atws.shared.activity.wheeleditor.NumericWheelEditorDialog;
import atws.shared.util.ViewUtils;
import messages.core.FixTags;

import static com.connection.util.BaseUtils.equalsText;
import static com.connection.util.BaseUtils.isEmptyText;
import static com.connection.util.BaseUtils.isNotEmptyText;

public class OrderParamItemNumeric extends QuantityEditor {
  /**
   * Both strings are resolved once, when the class loads.
   */
  public static final String showAllText = ResourceLookup.getString(AppResources.StringRes.SHOW_ALL);
  public static final String hiddenText = ResourceLookup.getString(AppResources.StringRes.HIDDEN);

  @Override
  public Double parseValue(final String value) {
    return parseDouble(value);
  }

  @Override
  public String formatValue(final Object value) {
    return formatDouble((Double) value);
  }

  @Override
  public Object getCurrentValue() {
    return getNumber();
  }

  @Override
  protected String formatItem(final Object value) {
    return formatQuantity((Double) value);
  }

  @Override
  public boolean isValidValue(final Object value) {
    return isValidNumber((Double) value);
  }

  @Override
  public void setValue(final Object value) {
    applyValueWithinLimit((Double) value);
  }

  @Override
  protected boolean isEmptyAllowed() {
    return true;
  }

  @Override
  protected int getRowIdRes() {
    return AppResources.ViewIds.hidden_focus_requester_display;
  }

  public OrderParamItemNumeric(final OrderPage orderPage,
                               final Activity activity,
                               final ArrayList<Integer> labels,
                               final View section,
                               final int layout,
                               final FieldRow.Listener listener) {
    super(orderPage,
        activity,
        labels,
        section,
        layout,
        AppResources.ViewIds.DisplayDropDown,
        AppResources.ViewIds.DisplayEditor,
        AppResources.ViewIds.DisplayMinus,
        AppResources.ViewIds.DisplayPlus,
        listener);
    getEditText().setHintTextColor(ViewUtils.getColor(activity, atws.shared.AppResources.ColorIds.primary_text));
  }

  @Override
  public FieldTag getEmptyValue() {
    return OrderPage.DISPLAY_FIELD;
  }

  @Override
  public Double parseDouble(final String text) {
    // The emptiness test runs on the raw text, while the placeholder comparisons use the trimmed
    // text. The show-all text or empty input gives null, the hidden text gives 0.0, and anything
    // else goes to the base parser.
    final String stringValue = trimOrEmpty(text);
    if (isEmptyText(text) ||
        equalsText(stringValue, OrderParamItemNumeric.showAllText.trim())) {
      return null;
    }

    if (equalsText(stringValue, OrderParamItemNumeric.hiddenText.trim())) {
      return 0.0;
    }

    return super.parseDouble(stringValue);
  }

  public Double getNumber() {
    // Round-trips the value through formatting and parsing, so the result matches what the shown
    // text parses to; for example, null stays null and 0.0 stays 0.0.
    return parseDouble(formatDouble((Double) getValue()));
  }

  @Override
  public String formatDouble(final Double value) {
    String sValue = textForValue(value);
    return sValue == null ? super.formatDouble(value) : sValue;
  }

  @Override
  protected String formatQuantity(final Double value) {
    String sValue = textForValue(value);
    return sValue == null ? super.formatQuantity(value) : sValue;
  }

  private String textForValue(final Double value) {
    // A null result means the value has no special text and gets normal formatting.
    return value == null ? showAllText : value == 0.0 ? hiddenText : value == Double.MAX_VALUE ? " " : null;
  }

  @Override
  protected void setEditorText(final String text) {
    // The placeholder texts are shown as a hint over an empty editor, not as editable text.
    if (equalsText(text, showAllText) || equalsText(text, hiddenText) || equalsText(text, " ")) {
      EditText ed = getEditText();
      ed.setText(null);
      ed.setHint(text);
      updateValidity();
    } else {
      super.setEditorText(text);
    }
  }

  @Override
  protected void refreshEditor() {
    updateValidity();
  }

  @Override
  protected String getInputText() {
    final EditText tv = getEditText();
    final String value = tv.getText().toString();
    final CharSequence hint = tv.getHint();
    // An editor that is empty or only whitespace, but has a hint, reports the hint as its input.
    if (isEmptyText(trimOrEmpty(value)) && hint != null && !isEmptyText(hint.toString())) {
      return hint.toString();
    }

    return super.getInputText();
  }

  @Override
  public void bindModel(final Object orderObject) {
    final OrderDisplay disp = (OrderDisplay) orderObject;
    // The numeric value is read from getOrderType(). A Double is applied directly, and a string is
    // parsed; an empty or unparsable string becomes null, which is show-all.
    final Object value = disp.getOrderType();
    if (value instanceof Double) {
      applyValue((Double) value);
    } else {
      try {
        applyValue(isNotEmptyText((String) value) ? Double.parseDouble((String) value) : null);
      } catch (NumberFormatException e) {
        applyValue((Double) null);
      }
    }
  }

  @Override
  protected Intent createIntent(final Activity parent) {
    final Intent intent = new Intent(parent, ComponentLocator.getScreenRouter().getPriceWheelEditorClass());
    Double curValue = getNumber();
    intent.putExtra("atws.activity.wheeleditor.hasMktData", true);
    intent.putExtra("atws.activity.wheeleditor.intwheelcurvalue",
        new DoubleWheelValue(getEmptyValue().getName(),
                             ResourceLookup.getString(AppResources.StringRes.WHEEL_CONFIRMATION_ORDER),
                             curValue,
                             getStep().doubleValue()));
    return intent;

  }

  @Override
  public void updateVisibility() {
    setVisible(getOwner2().isVisible());
  }

  @Override
  protected void applyText(final String value) {
    final Double currValue = (Double) getValue();

    String safeText = value;
    // An empty entry falls back to the hint, so confirming an empty field keeps the placeholder's
    // value.
    if (isEmptyText(value)) {
      CharSequence hint = getEditText().getHint();
      if (hint != null && !isEmptyText(hint.toString())) {
        // Allow user to accept placeholder
        safeText = hint.toString();
      }
    }

    Double userValue = parseDouble(safeText);
    // Invalid input keeps the current value instead of clearing it.
    final Double newValue = isValidNumber(userValue) ? userValue : currValue;
    applyValueWithinLimit(newValue);
  }

  public void applyValueWithinLimit(final Double newValue) {
    Double limitPrice = getOwner2().getLimitPriceValue();
    // For example, with a limit of 100, a new value of 150 keeps the current value and 80 is
    // applied. Null, MAX_VALUE, or a missing limit always apply the new value.
    final Double updateValue = limitPrice != null && newValue != null && newValue != Double.MAX_VALUE && !(limitPrice >= newValue) ?
        (Double) getValue() : // keep current
        // apply new one
        newValue;

    super.setValue(updateValue);
  }

  @Override
  public String getDisplayText() {
    Double value = getNumber();
    // Null and MAX_VALUE both display as the show-all text.
    return value == null || value == Double.MAX_VALUE ? formatDouble((Double) null) : super.getDisplayText();
  }

  @Override
  protected DecimalWheelDialog createDialog(Activity activity, Intent extras, NumericWheelEditorDialog.ValueSetListener listener, ViewGroup dialogHolder, View anchor) {
    return new DropDownWheelDialog(activity, extras, listener, dialogHolder, this, anchor);
  }

  @Override
  protected IntWheelValue buildWheelValue(Double curValue) {
    // The current value is given in steps: 250 with step 100 gives round(2.5) = 3, and an invalid
    // or null value gives 0. The step is rounded to at least 1, and the limit price, rounded, or
    // Integer.MAX_VALUE when there is none, is passed last.
    return new IntWheelValue(
            null,
            null,
            curValue != null && isValidNumber(curValue) ? (int) Math.round(curValue / getStep()) : 0,
            (int) Math.max(Math.round(getStep()), 1),
            getOwner2().getLimitPriceValue() != null ? (int) Math.round(getOwner2().getLimitPriceValue()) : Integer.MAX_VALUE
    );
  }

  /**
   * Switches between the show-all and hidden placeholders when the field turns empty or not.
   */
  protected void updateEmptyState(boolean empty) {
    // A null value that turns empty switches to the hidden text. A 0 value that stops being empty
    // switches to show-all. applyText sends the text through parsing and the limit check.
    Double value = (Double) getValue();
    if (value == null) {
      if (empty) {
        applyText(hiddenText);
      }
    } else if (value == 0 && !empty) {
      applyText(showAllText);
    }
  }

  @Override
  protected boolean clearOnCancel() {
    // Cancel resets the value to null, which is show-all, and returns false.
    applyValue((Double) null);
    return false;
  }

  @Override
  public int getMaxValues() {
    return FixTags.displaySize.getTagId();
  }

  /**
   * Rules updates are ignored.
   */
  @Override
  public void applySizeRules(final OrderRulesResponse response) {
  }

  public static boolean isValidNumber(final Double value) {
    // Unlike the base check, null counts as valid here because it is the show-all state.
    return value == null || EditableParamItem.isValidNumber(value);
  }
}
