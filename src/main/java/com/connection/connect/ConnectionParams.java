/*
 * Holds the endpoint and transport options of one connection: label, host, port, SSL or
 * secure-connect mode, a redirected flag and a timeout. It also has a background flag that can
 * change after construction. Four preset instances are built once in the static initializer and
 * gathered in allParams. toString summarises the flags and the URL, and it calls isQaConman, which
 * tests the host name against a pattern on each call.
 */
package com.connection.connect;

import app.LogUtils;
import com.connection.util.AppLog;

import java.util.regex.Pattern;

public class ConnectionParams {

    public final static ConnectionParams localParams;
    public final static ConnectionParams primaryParams;
    public final static ConnectionParams secondaryParams;
    public final static ConnectionParams tertiaryParams;
    public final static ConnectionParams allParams[];
    static {
        // counter is incremented once per preset and sizes allParams, so adding a preset needs
        // both another counter step and another array slot in matching order.
        int counter = 0;
        localParams = new ConnectionParams("Localhost", "localhost", 7778, false, false); counter++;
        primaryParams = new ConnectionParams("iserver", "tws.broker.example", 4000, false, false); counter++;
        secondaryParams= new ConnectionParams("iserver", "tws.broker.example", 4000, false, false); counter++;
        tertiaryParams = new ConnectionParams("iserver", "tws.broker.example", 4000, false, false); counter++;
        allParams = new ConnectionParams[counter];
        allParams[0] = localParams;
        allParams[1] = primaryParams;
        allParams[2] = secondaryParams;
        allParams[3] = tertiaryParams;
    }

    public final static String hostNames[] = new String [] {
            "iserver",
            "ifarmg100x01",
            "ifarmg101x01",
            "ifarmg102x01",
            "ifarmc100x01",
            "ifarmc101x01",
            "ifarmc102x01",
            "iserver-qa",
            "iserver-dst",
            "iserver-yg",
            "iserver-pt",
            "iserver-pt1",
            "iserver-nightly",
    };

    private final String label;
    private final String host;
    private final int port;
    private final boolean redirected;
    /**
     * Defaults to Long.MAX_VALUE when the five-argument constructor is used.
     */
    private final long timeoutMillis;
    private final boolean ssl;
    private final boolean secureConnect;
    /**
     * The only mutable field; it is volatile so a value set on one thread is visible to others
     * without locking.
     */
    private volatile boolean background;


    public String getLabel() {
        return label;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isRedirected() {
        return redirected;
    }

    public boolean isSsl() {
        return ssl;
    }

    public boolean isSecureConnect() {
        return secureConnect;
    }

    /**
     * The connection is made while the app is in the background.
     */
    public boolean isBackground() {
        return background;
    }

    public void setBackground(boolean background) {
        this.background = background;
    }

    public String getAddress() {
        return host + ":" + port;
    }

    public ConnectionParams(String label, String host, int port, boolean ssl, boolean secureConnect) {
        this(label, host, port, false, Long.MAX_VALUE, ssl, secureConnect);
    }

    public ConnectionParams(String label, String host, int port, boolean secondaryAccpetable, long timeoutMillis, boolean ssl, boolean secureConnect) {
        this.label = label;
        this.host = host;
        this.port = port;
        // The secondaryAccpetable argument is what isRedirected later reports.
        this.redirected = secondaryAccpetable;
        this.timeoutMillis = timeoutMillis;
        this.ssl = ssl;
        this.secureConnect = secureConnect;
        // Having both modes on at once is only logged; the instance is still built with both flags
        // set.
        if(this.ssl && this.secureConnect)
            AppLog.error("ConnectionParams - ambiguous connect parameters SSL & Secure Connect are ON");
    }

    public boolean isQaConman() {
        boolean qa;
        try {
            // Requires at least one character, then the "-qa" marker and one of the two listed
            // domain suffixes. matches() demands that the whole host name fit, and the pattern is
            // compiled on every call.
            String conmanPattern = ".+-qa[.]broker[.](?:example|example[.]cn)";
            Pattern ptrn = Pattern.compile(conmanPattern);
            java.util.regex.Matcher matcher = ptrn.matcher(getHost());
            qa  = matcher.matches();
        } catch (Exception e) {
            // A matching failure is logged and treated as not QA.
            qa  = false;
            LogUtils.logError(String.format("ConnectionParams.isQaConmanHostNameExpected failed to match %s", getHost()), e);
        }
        return qa;
    }

    public String getSocketUrl() {
        return "socket://" + this.host + (":") + this.port + (this.isSsl()?"(SSL)":"");
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(redirected ? "redirected" : "");
        if(secureConnect ) {
            if(builder.length()>0) {
                builder.append(",");
            }
            builder.append("Secure Connect");
        }
        if(ssl ){
            if(builder.length()>0) {
                builder.append(",");
            }
            builder.append("SSL Connect");
        }
        if(isQaConman()) {
            if(builder.length()>0) {
                builder.append(",");
            }
            builder.append("QA-conman");
        }

        return label + "(" +
        builder.toString() + ") [" + getSocketUrl() + "]";
    }

}
