/*
 * Full-screen IB Key alert with a title, HTML content, an optional HTML note, an icon and up to
 * two buttons, all described by an argument Bundle that createArguments builds. createView reads
 * the arguments back into fields and binds them. Button clicks report the alert id to an
 * ActionListener. The listener lives only in memory, so after the fragment is recreated it must be
 * set again through setActionListener or lookupModel; clicks before then do nothing. The static
 * icon getters return drawables, and two of them choose by light or dark theme.
 */
package atws.activity.ibkey;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.raltara.RaltaRaDispatcher;
import atws.shared.util.ViewUtils;

public class IbKeyAlertFragment extends IbKeyBaseFragment {
  private TextView titleView;
  private TextView contentView;
  private TextView noteView;
  private CharSequence title;
  private String content;
  private String note;
  private boolean noNavIcon;
  private int iconRes;
  private int tintAttr;
  /**
   * Not saved in the arguments, so it is null after recreation until it is set again.
   */
  private ActionListener listener;
  private ImageView iconView;

  public interface ActionListener {
    void onPositiveClick(int activeId);
    void onNegativeClick(int activeId);
  }

  public int getAlertId() {
    // Needs the arguments from createArguments and returns the id passed there.
    return getArguments().getInt("id");
  }

  @Override
  protected boolean releaseLifecycle() {
    // Returning true makes the base onPreResume show the activity's ellipsis while this alert is
    // visible.
    return true;
  }

  public void setActionListener(ActionListener listener) {
    this.listener = listener;
  }

  /**
   * Reconnects a recreated alert to its listener.
   */
  public void lookupModel(ActionListener listener) {
    setActionListener(listener);
  }

  public static IbKeyAlertFragment newInstance(int id, int titleRes, String title, boolean noNavIcon, String content, String note, int imgRes, int imgTintAttr, int positiveBtn, int  negativeBtn) {
    IbKeyAlertFragment res = new IbKeyAlertFragment();
    res.setArguments(createArguments(id, titleRes, title, noNavIcon, content,note, imgRes, imgTintAttr, positiveBtn, negativeBtn));
    return res;
  }

  public static Bundle createArguments(int id, String title, String content, int imgRes, int positiveBtn, int negativeBtn) {
    // Short form: no title resource, navigation icon shown, no note, no icon tint.
    return createArguments(id, 0, title, false, content, null, imgRes, 0, positiveBtn, negativeBtn);
  }

  public static Bundle createArguments(int id, int titleRes, String title, boolean noNavIcon, String content, String note, int imgRes, int imgTintAttr, int positiveBtn, int  negativeBtn) {
    Bundle res = IbKeyBaseFragment.createTitleArguments(titleRes);
    res.putInt("id", id);
    res.putString("title", title);
    res.putBoolean("no_nav_icon", noNavIcon);
    res.putString("content", content);
    res.putString("note", note);
    res.putInt("imgRes", imgRes);
    res.putInt("imgTintAttr", imgTintAttr);
    // A zero button id is left out of the bundle. createView then reads the default 0 and hides
    // that button.
    if (positiveBtn != 0) {
      res.putInt("positiveButton", positiveBtn);
    }
    if (negativeBtn != 0) {
      res.putInt("negativeButton", negativeBtn);
    }
    return res;
  }

  public static int getSuccessIcon() {
    return ViewUtils.isLightTheme() ? R.drawable.ibkey_success_light : R.drawable.ibkey_success_dark;
  }

  public static int getErrorIcon() {
    return R.drawable.ibkey_error;
  }

  public static int getWarningIcon() {
    return R.drawable.ibkey_warning;
  }

  public static int getDeniedIcon() {
    return R.drawable.ibkey_denied;
  }

  public static int getPendingIcon() {
    return R.drawable.ibkey_pending;
  }

  public static int getSignupIcon() {
    return ViewUtils.isLightTheme() ? R.drawable.ibkey_signup_light : R.drawable.ibkey_signup_dark;
  }

  @Override
  protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.ibkey_alert_fragment, container, false);
    titleView = (TextView)v.findViewById(R.id.titleTextView);
    contentView = (TextView)v.findViewById(R.id.contentTextView);
    noteView = (TextView)v.findViewById(R.id.noteTextView);
    contentView.setMovementMethod(LinkMovementMethod.getInstance());
    iconView = (ImageView)v.findViewById(R.id.image);
    title = getArguments().getString("title");
    content = getArguments().getString("content");
    note = getArguments().getString("note");
    noNavIcon = getArguments().getBoolean("no_nav_icon");
    iconRes = getArguments().getInt("imgRes");
    tintAttr = getArguments().getInt("imgTintAttr");
    bindTexts();
    applyIcon();
    Button positiveView = (Button)v.findViewById(R.id.positiveButton);
    int positiveBtn = getArguments().getInt("positiveButton", 0);
    if (positiveBtn == 0) {
      positiveView.setVisibility(View.GONE);
    } else {
      positiveView.setText(positiveBtn);
      positiveView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (listener != null) {
            listener.onPositiveClick(getAlertId());
          }
        }
      });
    }
    Button negativeView = (Button)v.findViewById(R.id.negativeButton);
    int negativeBtn = getArguments().getInt("negativeButton", 0);
    if (negativeBtn == 0) {
      negativeView.setVisibility(View.GONE);
    } else {
      negativeView.setText(negativeBtn);
      negativeView.setOnClickListener(new View.OnClickListener() {        
        @Override
        public void onClick(View v) {
          if (listener != null) {
            listener.onNegativeClick(getAlertId());
          }
        }
      });
    }
    return v;
  }

  @Override
  protected void onPreResume() {
    super.onPreResume();
    // Runs after the base title, ellipsis and keyboard steps, and hides the navigation icon when
    // noNavIcon is set.
    ViewUtils.setVisible(((BaseActivity) getActivity()).getToolbar().getNavigationView(), noNavIcon == false);
  }

  @Override
  protected void initFragment(Bundle savedInstanceState) {
    super.initFragment(savedInstanceState);
    // Only for alert id 4: if RaltaRaDispatcher says the setup dialog should be shown, the
    // activity shows dialog 140.
    if (getAlertId() == 4)  {
      if (RaltaRaDispatcher.shouldShowSetupDialog(getActivity(), false)) {
        getActivity().showDialog(140);
      }
    }
  }

  private void bindTexts() {
    titleView.setText(title);
    // Null content leaves the content view as inflated, while a null note hides the note view
    // entirely.
    if (content != null) {
      Spanned spanned = Html.fromHtml(content);
      contentView.setText(spanned);
    }
    if (note != null) {
      noteView.setVisibility(View.VISIBLE);
      Spanned spanned = Html.fromHtml(note);
      noteView.setText(spanned);
    } else {
      noteView.setVisibility(View.GONE);
    }
  }

  private void applyIcon() {
    // A tintAttr of 0 means no tint. Otherwise the theme attribute is resolved to a color for this
    // view, and the tint is set before the image.
    if (tintAttr != 0) {
      int tint = ViewUtils.getAttrColor(iconView, tintAttr);
      iconView.setImageTintList(ColorStateList.valueOf(tint));
    }
    iconView.setImageResource(iconRes);
  }
}
