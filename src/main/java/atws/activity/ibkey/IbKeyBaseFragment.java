/*
 * Base for IB Key screens that manages the title, the toolbar ellipsis, the soft keyboard and
 * input helpers. onPreResume sets the activity title from getTitleText, or else from the title
 * resource read in initFragment. It then shows the IbKeyBaseActivity ellipsis when
 * releaseLifecycle is true, and hides or shows the keyboard according to getSoftInputMode. onPause
 * hides the ellipsis and removes any pending focus listener. Subclasses get error helpers for
 * TextInputLayout, input filter sets, and HTML text setters that replace each "{0}" with the theme
 * accent color in hex.
 */
package atws.activity.ibkey;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import app.LogUtils;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.ibkey.IbKeyPinError;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.HtmlListTagHandler;
import atws.shared.ui.SimpleTextWatcher;
import atws.shared.util.ViewUtils;

import news.HtmlUtils;

public abstract class IbKeyBaseFragment extends BaseFragment {
  /**
   * 0 means no title resource. initFragment fills it from the arguments, and getInt gives 0 when
   * the key is absent.
   */
  private int titleRes = 0;
  private ViewTreeObserver.OnWindowFocusChangeListener focusListener;
  protected CharSequence getTitleText() { return null; }
  protected int getTitleRes() { return titleRes; }
  protected boolean releaseLifecycle() { return false; }

  protected int getSoftInputMode() {
    // Mode 2 hides the keyboard in onPreResume and mode 4 shows it. Any other value is logged and
    // then hides the keyboard.
    return 2;
  }

  public static Bundle createTitleArguments(int titleRes) {
    Bundle res = new Bundle();
    // A zero id is left out, so reading the key back gives 0 and no title is set.
    if (titleRes != 0) {
      res.putInt("IbKeyBaseFragment.title", titleRes);
    }
    return res;
  }

  protected void applyError(TextInputLayout layout, IbKeyPinError error) {
    String message = error.getMessage();
    // A null message clears the error and disables error display on the layout.
    if (message == null) {
      clearError(layout);
    } else {
      layout.setError(message);
    }
  }

  protected void clearError(TextInputLayout layout) {
    layout.setError(null);
    layout.setErrorEnabled(false);
  }

  protected InputFilter[] getUserNameFilters() {
    // Card value filter first, then a length cap taken from resources.
    int maxLength = getResources().getInteger(R.integer.ibkey_userName_maxLength);
    return new InputFilter[] {
        new CardValueFilter(), new InputFilter.LengthFilter(maxLength)
    };
  }

  protected InputFilter[] getDigitsFilters() {
    return new InputFilter[] { new AsciiUsernameFilter() };
  }

  /**
   * Longest PIN the PIN fields take.
   */
  protected int getPinLength() {
    return getResources().getInteger(R.integer.ibkey_pin_maxLength);
  }

  protected InputFilter[] getPinFilters() {
    return new InputFilter[] {
        new AsciiUsernameFilter(), new InputFilter.LengthFilter(getPinLength())
    };
  }

  private String getResourceString(Context context, int colorId) {
    int color = ViewUtils.getThemeColor(context, colorId);
    return HtmlUtils.toHexColor(color);
  }

  protected void watchTextChanges(final TextInputLayout layout) {
    layout.getEditText().addTextChangedListener(new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        // Any edit removes the shown error.
        clearError(layout);
      }
    });
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    getAccentColorHex(context);
  }

  @Override
  protected void initFragment(Bundle savedInstanceState) {
    if (getArguments() != null) {
      titleRes = getArguments().getInt("IbKeyBaseFragment.title");
    }    
  }

  @Override
  protected boolean isAllowedToShow() {
    FragmentActivity activity = getActivity();
    // A standalone IbKeyBaseActivity always allows showing; otherwise the base class decides.
    return (activity instanceof IbKeyBaseActivity && ((IbKeyBaseActivity) activity).isStandalone()) ?
        true : super.isAllowedToShow();
  }

  @Override
  protected void onPreResume() {
    super.onPreResume();
    CharSequence title = getTitleText();
    if (title != null) {
      getActivity().setTitle(title);
    } else {
      int titleRes = getTitleRes();
      if (titleRes != 0) {
        getActivity().setTitle(titleRes);
      }
    }

    FragmentActivity activity = getActivity();
    if (activity instanceof IbKeyBaseActivity) {
      ((IbKeyBaseActivity) activity).setEllipsisVisible(releaseLifecycle());
    }

    switch (getSoftInputMode()) {
      case 2:
        ViewUtils.hideSoftKeyboard(getActivity());
        break;
      case 4:
        // Showing the keyboard needs window focus. Without focus yet, the focus listener defers it
        // to the next focus change.
        if (getView().hasWindowFocus()) {
          ViewUtils.showSoftKeyboard(getActivity().getCurrentFocus());
        } else {
          // Apply once the window gains focus
          focusListener = new FocusListener();
          getView().getViewTreeObserver().addOnWindowFocusChangeListener(focusListener);
        }
        break;
      default:
        LogUtils.logVerbose("Unknown softInputMode in IB Key base Fragment: " + getSoftInputMode());
        ViewUtils.hideSoftKeyboard(getActivity());
        break;
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    FragmentActivity activity = getActivity();
    if (activity instanceof IbKeyBaseActivity) {
      ((IbKeyBaseActivity) activity).setEllipsisVisible(false);
    }

    // Removes a pending focus listener so it cannot open the keyboard after the pause.
    if (focusListener != null) {
      getView().getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
      focusListener = null;
    }
  }

  private class FocusListener implements ViewTreeObserver.OnWindowFocusChangeListener {
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
      if (hasFocus) {
        ViewUtils.showSoftKeyboard(getActivity().getCurrentFocus());
      }
      // The listener removes itself after the first focus change, so it shows the keyboard at most
      // once, and only if that change gained focus.
      getView().getViewTreeObserver().removeOnWindowFocusChangeListener(this);
      focusListener = null;
    }
  }

  protected void setTextRes(TextView view, int id) {
    setHtmlText(view, ResourceLookup.getString(id));
  }

  protected void setHtmlText(TextView view, String text) {
    view.setText(Html.fromHtml(applyAccentColor(text, view.getContext()),
        null, HtmlListTagHandler.fromActivity(getActivity())));
  }

  protected String applyAccent(String text) {
    return applyAccentColor(text, getActivity());
  }

  protected String applyAccentColor(String text, Context context) {
    // Replaces every "{0}" in the text, which must not be null.
    return text.replace("{0}", getAccentColorHex(context));
  }

  private String getAccentColorHex(Context context) {
    return getResourceString(context, getAccentColorAttr());
  }

  protected int getAccentColorAttr() {
    // Subclasses override this to use a different theme attribute as the accent color.
    return R.attr.colorAccent;
  }
}
