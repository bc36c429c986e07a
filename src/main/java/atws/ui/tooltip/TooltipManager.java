/*
 * Builds tooltips by TooltipType through one lazily created instance. createTooltip returns null
 * when the type is already dismissed, when the watchlist tooltip's conditions fail, or for a type
 * that has no case.
 */
package atws.ui.tooltip;

import android.content.Context;

import atws.app.R;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.AppPreferences;

import pricing.TradingControl;

public class TooltipManager
{
	private static TooltipManager instance;
	private String userRoleName;

	public static TooltipManager getInstance()
	{
		if( instance == null )
		{
			instance = new TooltipManager();
		}
		return instance;
	}

	private TooltipManager()
	{
		// The upgrade state is read once, when the instance is first created.
		userRoleName = AppPreferences.instance.getLastUpgradeState();
	}

	public BaseTooltip createTooltip( Context context, TooltipType type, int gravity )
	{
		BaseTooltip tooltip = null;
		if( !type.isDismissed() )
		{
			switch( type )
			{
				case WATCHLIST_LIBRARY:
					// The watchlist tooltip needs both the read-only state to allow the watchlist
					// library and a stored upgrade state equal to UPGRADE.
					if( TradingControl.getInstance().getReadOnlyState().allowsWatchlistLibrary() && isUpgradeAccount() )
					{
						tooltip = new HighlightTooltip( context, ResourceLookup.getString( R.string.WATCHLIST_LIBRARY ), ResourceLookup.getString( R.string.WATCHLIST_TOOLTIP_MESSAGE ), gravity, HighlightTooltip.HighlightShape.CIRCULAR, type, false );
					}
					break;

				case PRESET_ERROR_HELP:
					tooltip = new HighlightTooltip(
							context, "", ResourceLookup.getString( R.string.PRESET_ERROR_HELP ), gravity, HighlightTooltip.HighlightShape.NONE, type, R.layout.text_tooltip_help, ResourceLookup.getColor( R.color.text_tooltip_text_bg ), true );
					break;
			}
		}

		return tooltip;
	}

	private boolean isUpgradeAccount()
	{
		return BaseTwsPlatform.StartupMode.UPGRADE.name().equals( userRoleName );
	}

}
