/*
 * Listener callback that receives configurations together with an int request value.
 */
package app.config;

import java.util.List;

import app.core.protocol.BaseListener;

public interface ConfigurationObserver extends BaseListener
{
	public void onConfigurationsReceived( int request, List< FyiConfiguration > fyiList );
}
