package atws.shared.activity.snapshot;

import android.view.View;
import android.widget.TextView;

import app.LogUtils;

import app.color.Color2;

import atws.shared.util.ViewUtils;

/**
 * Wrapper class for TextViews with neccessarry logic to minimize UI redraws.
 */
public class TextValueView {

  protected final TextView textView;
  /**
   * Captured at construction and used as the colour to restore when an empty colour is set.
   */
  private final int defaultTextColor;
  private String placeholder = null;
  private View view;

  public TextView getTextView() {
    return textView;
  }

  public View getView() {
    return view;
  }

  public TextValueView(View view, int id) {
    this(view, id, true);
  }

  public TextValueView(View view, int id, boolean initWithEmptyValue) {
    this.view = view;
    textView = ViewUtils.findTextView(view, id);
    defaultTextColor = textView.getCurrentTextColor();
    if (initWithEmptyValue) {
      // A single space is the default placeholder; it is treated as blank by isBlank.
      textView.setText(placeholderText());
    }
  }

  private String placeholderText() {
    return placeholder == null
        ? " "
        : placeholder;
  }

  /**
   * Sets the text to the TextView. If 'text' is null or empty - sets placeholderText().
   * Conditionally redraws the TextView if 'text' is different from textView's text.
   */
  public void setText(CharSequence text) {
    // Null or empty input becomes the placeholder, so the view never ends up with no text.
    if (LogUtils.isEmpty(text)) {
      text = placeholderText();
    }

    // Avoid GUI redraw if text is not different.
    if (!LogUtils.areEqual(text, this.textView.getText().toString())) {
      this.textView.setText(text);
      view.requestLayout();
    }

    // make sure background is transparent
    if (isBlank(text)) {
      textView.setBackgroundColor(Color2.TRANSPARENT);
    }
  }

  /**
   * Sets the textColor to the TextView. If 'color' is empty (doesn't contain colors) - restores default text color.
   * Conditionally redraws the TextView if current color is different.
   */
  public void setTextColor(int color) {
    // The comparison uses the requested colour, before an empty colour is turned into the default.
    if (this.textView.getTextColors().getDefaultColor() != color) {
      if (LogUtils.isEmptyColor(color)) {
        color = defaultTextColor;
      }
      this.textView.setTextColor(color);
    }
  }

  private boolean isBlank(CharSequence text) {
    return LogUtils.isEmpty(text) || " ".equals(text);
  }

  /**
   * Sets 'text' and 'textColor' as one operation to avoid multiple redraws
   */
  public void setTextAndColor(CharSequence text, int textColor) {
    setText(text);
    setTextColor(textColor);
  }

  /**
   * Sets the 'backgroundColor' to the TextView's 'background'. If TextView's text is blank - sets transparent color.
   */
  public void setBackgroundColorOrDefault(int backgroundColor) {
    // Reads the text currently shown, so call setText first when changing both.
    int newBackground = isBlank(textView.getText().toString())
        ? Color2.TRANSPARENT
        : backgroundColor;
    textView.setBackgroundColor(newBackground);
  }

  /**
   * Sets the 'textColor' and 'backgroundColor' to the TextView. Both use same rules as applied to 'setTextColor' and 'setBackgroundColorOrDefault'
   */
  public void setTextColorAndBackground(int textColor, int backgroundColor) {
    setTextColor(textColor);
    setBackgroundColorOrDefault(backgroundColor);
  }

  public void setTypeface(int style) {
    this.textView.setTypeface(null, style);
  }
}
