/*
 * Tracks the latest SSL connection status per host, keyed by host. The statuses are persisted as
 * one string of serialized HostSslStatus entries, each followed by two PropertyMap default
 * separators. load rebuilds the map from that string. updateStatus records a new status with its
 * timestamp, and findStatus looks one up by host. HostSslStatus keeps host, status and timestamp
 * in a PropertyMap under keys 1, 2 and 3.
 */
package atws.shared.persistent;

import app.LogUtils;
import app.StringUtils;
import atws.shared.app.MiscUrlsChecker;
import com.connection.util.FieldTokenizer;
import properties.Loadable;
import properties.PropertyMap;
import properties.TextSerializable;

import java.util.HashMap;
import java.util.Map;

/**
 * Ssl connection statuses for Conman hosts storage
 */
public class SslStatusStorage implements Loadable, TextSerializable {
    private static final String SEPARATOR = StringUtils.concat(PropertyMap.defaultSeparator, PropertyMap.defaultSeparator);
    /**
     * One entry per host; a later status for the same host replaces the earlier one.
     */
    private final Map<String,HostSslStatus> sslStatuses = new HashMap<>();

    @Override
    public void load(String preferencesData) {
        sslStatuses.clear();
        FieldTokenizer strtok = new FieldTokenizer(preferencesData, SEPARATOR);
        while (strtok.hasMoreTokens()) {
            final HostSslStatus sslStatus = new HostSslStatus(strtok.nextToken());
            // If the data holds two entries for one host, the later one wins.
            sslStatuses.put(sslStatus.getHost(), sslStatus);
        }
    }

    @Override
    public String serialize() {
        StringBuilder sb = new StringBuilder();
        // HashMap iteration order is unspecified, so the order of entries in the output is not
        // fixed. The separator is appended after the last entry as well.
        for (HostSslStatus sslStatus : sslStatuses.values()) {
            sb.append(sslStatus.serialize()).append(SEPARATOR);
        }

        return sb.toString();
    }

    /**
     * Replaces any earlier status for the host and logs the new one. The caller supplies the
     * timestamp.
     */
    public void updateStatus(long statusTimeStamp, String host, MiscUrlsChecker.SslStatus sslStatus) {
        final HostSslStatus newStatus = new HostSslStatus(statusTimeStamp, host, sslStatus);
        LogUtils.logMessage("Conman SSL status updated:" +  newStatus.serialize());
        sslStatuses.put(host, newStatus);
    }

    /**
     * Scans the values and compares hosts with equalsNullSafe instead of using a map lookup.
     * Returns null when no entry matches.
     */
    public HostSslStatus findStatus(String host) {
        for (HostSslStatus s : sslStatuses.values()) {
            if (LogUtils.equalsNullSafe(s.getHost(), host)) {
                return s;
            }
        }

        return null;
    }

    public void clear() {
        sslStatuses.clear();
    }

    public static class HostSslStatus implements TextSerializable {
        /**
         * Key layout is 1 host, 2 status text, 3 timestamp. Strings passed to the private
         * constructor must use the same layout.
         */
        PropertyMap data = new PropertyMap();

        public HostSslStatus(long statusTimeStamp, String host, MiscUrlsChecker.SslStatus sslStatus) {
            data.setObject(1, host);
            data.setLong(3, statusTimeStamp);
            // The status is stored as its toString text and read back through
            // SslStatus.fromString, so the two must agree.
            data.setObject(2, sslStatus.toString());
        }

        /**
         * Used only by load, to rebuild an entry from its serialized string.
         */
        private HostSslStatus(String serializedData) {
            data = new PropertyMap(serializedData);
        }

        public String getHost() {
            return data.getString(1);
        }

        public MiscUrlsChecker.SslStatus getStatus() {
            return MiscUrlsChecker.SslStatus.fromString(data.getString(2));
        }

        public long getTimestamp() {
            return data.getLong(3);
        }

        @Override
        public String serialize() {
            return data.serialize();
        }
    }
}
