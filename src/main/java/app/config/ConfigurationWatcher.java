/*
 * Listener callback that receives updated configurations together with an int request value.
 */
package app.config;

import java.util.List;

import app.core.protocol.BaseListener;

public interface ConfigurationWatcher extends BaseListener
{
	public void onConfigurationsUpdated( int request, List< FyiConfiguration > fyiList );
}
