/*
 * Builds the landing view and forwards taps on its three panels to a Listener set through
 * lookupModel. The "bypass2FactorUseRo" argument written by createArguments decides the read-only
 * panel. When it is false, that panel is hidden and gets no click handler. Texts come from string
 * resources, each looked up with the "${keyApp}" token as its argument. Every handler checks the
 * listener for null, so taps before lookupModel is called are ignored.
 */
package atws.activity.ibkey.landing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import atws.shared.lang.ResourceLookup;

/**
 * Landing fragment offering read-only, two-factor or migration options.
 */
public class IbKeyLandingFragment	extends	IbKeyBaseFragment {

  /**
   * Null until lookupModel is called. Each click handler reads it at tap time.
   */
  private Listener listener;

  interface	Listener {
    void onReadOnlyClicked();

    void onTwoFactorClicked();

    void onMigrateClicked();
  }

  /**
   * Despite its name, this only stores the listener and holds no model.
   */
  public void lookupModel(final Listener listener) {
    this.listener = listener;
  }

  /**
   * The key written here must match the one read in createView, or the read-only panel stays
   * hidden.
   */
  public static Bundle	createArguments(boolean allowByPassReadOnly) {
    Bundle args = new Bundle();
    args.putBoolean("bypass2FactorUseRo", allowByPassReadOnly);
    return args;
  }

  @Override
  protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View result = inflater.inflate(R.layout.ibkey_landing_fragment, container, false);
    TextView descriptionTextView = (TextView) result.findViewById(R.id.descriptionTextViews);
    descriptionTextView.setText(ResourceLookup.getStringWithArg(R.string.IBKEY_LANDING_DESCRIPTION, "${keyApp}"));

    // getArguments() is null unless the fragment was given a bundle, so the fragment must be
    // created with createArguments.
    boolean allowByPassReadOnly = getArguments().getBoolean("bypass2FactorUseRo");
    View readOnlyPanel = result.findViewById(R.id.readOnlyPanel);
    if (allowByPassReadOnly) {
      readOnlyPanel.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (listener != null) {
            listener.onReadOnlyClicked();
          }
        }
      });
    } else {
      // GONE removes the panel from layout, so the remaining panels close up.
      readOnlyPanel.setVisibility(View.GONE);
    }

    // Unlike the read-only panel, the two-factor and migrate panels are always active.
    result.findViewById(R.id.twoFactorPanel).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          listener.onTwoFactorClicked();
        }
      }
    });

    View migratePanel = result.findViewById(R.id.migratePanel);
    migratePanel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          listener.onMigrateClicked();
        }
      }
    });
    ((TextView) migratePanel.findViewById(R.id.migrateTitleTextView)).setText(ResourceLookup.getStringWithArg(R.string.IBKEY_LANDING_MIGRATE_TITLE, "${keyApp}"));
    ((TextView) migratePanel.findViewById(R.id.migrateDescriptionTextView)).setText(ResourceLookup.getStringWithArg(R.string.IBKEY_LANDING_MIGRATE_DESCRIPTION, "${keyApp}"));

    return	result;
  }
}
