/*
 * Shows the migration offer: a description and two buttons whose taps go to a Listener set through
 * lookupModel. The description is a string resource whose custom tokens AppStrings expands before
 * display. Taps before lookupModel is called are ignored by the null checks.
 */
package atws.activity.ibkey.migrate;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.i18n.AppStrings;
import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import atws.shared.lang.ResourceLookup;

/**
 * Offers	migration.
 */
public class IbKeyStartMigrateFragment	extends	IbKeyBaseFragment {

  /**
   * Null until lookupModel is called. It is read at tap time.
   */
  private Listener	listener;

  interface Listener {
    void onStartMigrateClicked();

    void onDismissClicked();
  }

  /**
   * Left empty, so no setup is done from saved state here.
   */
  @Override
  protected	void	initFragment(Bundle savedInstanceState) {
    // nop
  }

  /**
   * Despite its name, this only stores the listener.
   */
  public	void	lookupModel(Listener	listener)	{
    this.listener	=	listener;
  }

  @Override
  protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View	result = inflater.inflate(R.layout.ibkey_start_migrate_fragment, container, false);

    TextView description = (TextView) result.findViewById(R.id.description);

    String	text = ResourceLookup.getString(R.string.IBKEY_MIGRATE_TEXT);
    // Custom tokens are expanded before setText, so the view never shows the raw tokens.
    text = AppStrings.expandCustomTokens(text);
    description.setText(text);

    final View migrateButton	= result.findViewById(R.id.migrateButton);
    migrateButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View	v) {
        if (listener != null)
          listener.onStartMigrateClicked();
      }
    });

    final View dismissButton = result.findViewById(R.id.dismissButton);
    dismissButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View	v) {
        if (listener != null)
          listener.onDismissClicked();
      }
    });

    return result;
  }
}
