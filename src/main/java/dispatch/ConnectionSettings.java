package dispatch;

import com.connection.connect.ConnectionParams;

/**
 * Socket settings used when opening a connection.
 */
public final class ConnectionSettings {
    /**
     * Timeouts of a socket connection.
     */
    public static class Config {
        private final long connectTimeout;

        Config(long connectTimeout) {
            this.connectTimeout = connectTimeout;
        }

        /**
         * Milliseconds to wait for a socket to connect.
         */
        public long getConnectTimeout() {
            return connectTimeout;
        }
    }

    private static final Config CONFIG = new Config(30000L);

    private ConnectionSettings() {
    }

    public static Config getConfig() {
        return CONFIG;
    }

    public static int getPort(ConnectionParams params) {
        return params.getPort();
    }
}
