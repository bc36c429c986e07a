/*
 * Names each tooltip and decides whether it was dismissed, using its key in the current user's
 * persistent settings. PRESET_ERROR_HELP and DUMMY override both methods, so they never count as
 * dismissed and never record it.
 */
package atws.ui.tooltip;

import atws.shared.persistent.UserPersistentStorage;
import atws.shared.persistent.PersistentSettings;

public enum TooltipType
{
	WATCHLIST_LIBRARY( "watchlist_library" ),
	PRESET_ERROR_HELP( "preset_error_help" )
	{
		@Override
		public boolean isDismissed()
		{
			return false;
		}

		@Override
		public void markDismissed()
		{
		}
	},
	DUMMY( "DUMMY" )
	{
		@Override
		public boolean isDismissed()
		{
			return false;
		}

		@Override
		public void markDismissed()
		{
		}
	},;

	private final String key;
	TooltipType( String key )
	{
		this.key = key;
	}

	public boolean isDismissed()
	{
		PersistentSettings settings = UserPersistentStorage.currentSettings();
		// With no current settings a tooltip counts as not dismissed, and markDismissed stores
		// nothing.
		return settings != null ? settings.getDismissedTooltips().contains( key ) : false;
	}

	public void markDismissed()
	{
		PersistentSettings settings = UserPersistentStorage.currentSettings();
		if( settings != null )
		{
			// The check skips a key that is already present, so repeated dismissals do not append
			// it again.
			if( !settings.getDismissedTooltips().contains( key ) )
			{
				// dismissed keys are stored as one semicolon-separated string
				String dismissed = settings.getDismissedTooltips() + ";" + key;
				settings.setDismissedTooltips( dismissed );
			}
		}
	}
}
