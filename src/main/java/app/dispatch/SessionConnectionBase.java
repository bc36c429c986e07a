/*
 * Supplies the connection logic's state checks and picks the host to connect to. Logged-in,
 * connected, SSL-required and hot-backup answers come from the shared TradingControl instance, and
 * the debug answer is the static login-pending flag. Host choice parses a host:port configuration
 * and, for production users on an SSL host, moves the port to 4001 when the SSL-adjusted address
 * differs. Hosts that cannot be resolved are reported by sending a logon message.
 */
package app.dispatch;

import app.LogUtils;
import com.connection.connect.BaseConnectLogic;
import com.connection.connect.ProductType;
import com.connection.util.StatusCode;
import pricing.TradingControl;

public abstract class SessionConnectionBase extends BaseConnectLogic {
	private TradingControl maybeStartPing() {
		return TradingControl.getInstance();
	}

	/**
	 * The host of a "host:port" string as message and its port as code; a string without a port
	 * gets the default port of the session.
	 */
	public static StatusCode lookupHost(String hostPort) {
		return parseDefaultHostPort(hostPort);
	}

	protected SessionConnectionBase(boolean connecting, boolean stopping) {
		super(connecting, stopping);
	}

	@Override
	protected ProbedHostConfig[] getProbedHostConfigs() {
		return PROBED_HOSTS;
	}

	@Override
	protected boolean isLoggedIn(){
		return maybeStartPing().isLoggedIn();
	}

	@Override
	protected boolean isConnected() {
		return maybeStartPing().isConnected();
	}

	@Override
	protected boolean isSslRequired() {
		return maybeStartPing().isReadOnlyFlag();
	}

	@Override
	protected boolean isDebugEnabled() {
		return TradingControl.isLoginPending();
	}

	@Override
	protected boolean isHotBackupPending() {
		return maybeStartPing().getReadOnlyState().isActive();
	}

	@Override
	protected ProductType resolveUserType(ProductType rsbConfig) {
		return ProductType.normalize(rsbConfig);
	}

	@Override
	protected String getHostForUser(String galConfig, ProductType userType) {
		StatusCode hostAndPort = parseDefaultHostPort(galConfig);
		String hostWithPort = formatHostPort(hostAndPort);
		// All three conditions must hold; the parsed host part is kept, only the port becomes
		// 4001, and the change is logged.
		if (isSslHost(hostWithPort)
				&& userType == ProductType.PROD
				&& !hostAndPort.equals(adjustPortForSsl(hostAndPort, true))) {
			hostWithPort = hostAndPort.getMessage() + ":" + 4001;
			LogUtils.logValue("Due SSL connection settings the Primary Host is changed from '" + galConfig + "' to '" + hostWithPort + "'", true);
		}
		return hostWithPort;
	}

	@Override
	protected void reportUnresolvedHosts(String galConfig, String defaultGalConfig) {
		LogonMessage logon = LogonMessage.create(galConfig, defaultGalConfig);
		maybeStartPing().sendMessage(logon, null);
	}
}
