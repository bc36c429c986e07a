/*
 * Holds the settings for one push connection (host, account token data, device, user, extra text
 * and a suppression time). They are filled through chained setters that each return this, read
 * back through getters, and rendered by toString as a semicolon-joined summary for logs.
 */
package com.raltara.service;

import com.connection.auth2.LoadedTokenData;
import com.connection.util.BaseUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ConnectionDetails {
    /**
     * Month/day and 24-hour time with no year; toString uses it to show suppressedUntil, so a
     * value at 14:05 on 3 March prints as 03/03-14:05.
     */
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("MM/dd-HH:mm");

    private String host;
    private LoadedTokenData account;
    private String device;
    private String user;
    private String extra;
    /**
     * Epoch milliseconds; zero means no suppression and keeps the part out of toString.
     */
    private long suppressedUntil;

    public ConnectionDetails setHost(String host) {
        this.host = host;
        return this;
    }

    public ConnectionDetails setAccount(LoadedTokenData account) {
        this.account = account;
        return this;
    }

    public ConnectionDetails setDevice(String device) {
        this.device = device;
        return this;
    }

    public ConnectionDetails setUser(String user) {
        this.user = user;
        return this;
    }

    public ConnectionDetails setExtra(String extra) {
        this.extra = extra;
        return this;
    }

    public ConnectionDetails setSuppressedUntil(long suppressedUntil) {
        this.suppressedUntil = suppressedUntil;
        return this;
    }

    public String getHost() {
        return host;
    }

    /**
     * Throws NullPointerException when no account has been set, whereas toString checks account
     * for null.
     */
    public String getAccountName() {
        return account.getToken();
    }

    public LoadedTokenData getAccount() {
        return account;
    }

    public String getDevice() {
        return device;
    }

    public String getUser() { return user; }

    public String getExtra() {
        return extra;
    }

    public long getSuppressedUntil() { return suppressedUntil; }

    @Override
    public String toString() {
        // Each part that is present is appended, with a semicolon only when something already
        // precedes it, so there is no leading or trailing separator; user and extra never appear.
        // With only host "h" and device "d" set, the result is Host=h;device=d.
        StringBuilder sb = new StringBuilder();
        if (BaseUtils.isNotEmpty(host)) {
            sb.append(String.format("Host=%s", host));
        }
        if (account != null) {
            if (sb.length() > 0) {
                sb.append(";");
            }
            sb.append(account);
        }
        if (BaseUtils.isNotEmpty(device)) {
            if (sb.length() > 0) {
                sb.append(";");
            }
            sb.append("device=").append(device);
        }

        if (suppressedUntil != 0) {
            if (sb.length() > 0) {
                sb.append(";");
            }
            sb.append("Connect suppressed until " + TIME_FORMAT.format(new Date(suppressedUntil)));
        }

        return sb.toString();
    }
}
