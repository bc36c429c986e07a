/*
 * Builds TLS socket factories whose trust check combines the platform's default chain validation
 * with matching the host against the certificate's subject alternative names and CN values.
 * createSocketFactory puts an anonymous X509TrustManager into a TLS SSLContext; its
 * checkServerTrusted calls verifyServerChain, then matchesCertificate, which uses getHostnames and
 * hostnamePattern. Failures are gathered as messages and thrown together as a
 * HostnameVerificationException, unless CertificateTrustStore reports that certificate as trusted
 * for the host. The static allowMismatch flag sends even a passing certificate through that store
 * check.
 */
package atws.shared.app;

import app.LogUtils;
import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HostnameVerifier {

    /**
     * When true, a certificate that passes both checks still goes to handleUntrusted and fails the
     * handshake unless CertificateTrustStore trusts it for the host.
     */
    public static boolean allowMismatch = false;

    /**
     * The hostname is captured by the trust manager, so each factory checks against one host only;
     * any failure while building the context becomes an IOException whose message holds the
     * cause's text.
     */
    public static SocketFactory createSocketFactory(final String hostname) throws IOException {
        try {
            X509TrustManager trustManager = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                // Both checks run before anything is decided, so one certificate can collect two
                // messages; the mismatch message shown comes from ResourceLookup, while the log
                // line carries the hostname.
                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws HostnameVerifier.HostnameVerificationException {
                    List<String> errors = new ArrayList<String>();

                    // For this one literal hostname the platform chain validation is skipped and
                    // only the name match below decides.
                    if (!hostname.equals("10.0.2.2")) {
                        try {
                            verifyServerChain(chain, authType);
                        } catch (CertificateException e) {
                            LogUtils.logException(e);
                            errors.add(e.getMessage());
                        }
                    }
                    // In a TLS chain the first element is the server's own certificate, so that is
                    // the one matched against the hostname and handed to the trust store.
                    X509Certificate peer = chain[0];
                    if (!matchesCertificate(peer, hostname)) {
                        String msg = "certificate does not match hostname=" + hostname;
                        LogUtils.logMessage(msg);
                        errors.add(ResourceLookup.getString(AppResources.StringRes.HOSTNAME_DOES_NOT_MATCH));
                    }
                    if (!errors.isEmpty()) {
                        handleUntrusted(hostname, peer, errors);
                    } else if (allowMismatch) {
                        // forces the user acceptance check even for a valid certificate
                        handleUntrusted(hostname, peer, errors);
                    } else {
                        LogUtils.logMessage("got valid certificate for hostname=" + hostname);
                        CertificateTrustStore.revokeTrust(hostname);
                    }
                }

                protected void handleUntrusted(String hostname, X509Certificate certificate, List<String> errors) throws HostnameVerifier.HostnameVerificationException {
                    // Throwing here aborts the handshake; the exception keeps the peer certificate
                    // and the gathered messages, readable through getCertificate and getMessage.
                    if (!CertificateTrustStore.isTrusted(hostname, certificate)) {
                        throw new HostnameVerifier.HostnameVerificationException(certificate, errors);
                    } else {
                        LogUtils.logMessage("Bad certificate, but accepted by user for hostName=" + hostname);
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
            };

            // Null key managers and a null SecureRandom make the context use the provider
            // defaults, so only the trust manager is customised.
            SSLContext sslContext = SSLContext.getInstance("TLS");
            TrustManager[] trustManagerArray = new TrustManager[]{trustManager};
            sslContext.init(null, trustManagerArray, null);
            return sslContext.getSocketFactory();
        } catch (Exception ex) {
            throw new IOException("Unable to initialize SSL Factory: " + ex);
        }
    }

    private static void verifyServerChain(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            // Initialising with a null KeyStore loads the platform's default trusted certificate
            // authorities.
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            if (trustManagers == null) {
                throw new CertificateException("Missing trust manager");
            }
            // The loop stops after the first X509TrustManager; if it rejects the chain, the
            // rethrown exception's message is built from the cause's message and the original is
            // attached.
            for (TrustManager trustManager : trustManagers) {
                if (trustManager instanceof X509TrustManager) {
                    try {
                        X509TrustManager x509TrustManager = (X509TrustManager) trustManager;
                        x509TrustManager.checkServerTrusted(chain, authType);
                    } catch (CertificateException ce) {
                        LogUtils.logFailure("checkServerTrusted error: " + ce);
                        throw new CertificateException("Invalid certificate:" + ce.getCause().getMessage(), ce);
                    }
                    break;
                }
            }
        } catch (KeyStoreException ke) {
            throw new CertificateException("SSL KeyStore invalid", ke);
        } catch (NoSuchAlgorithmException ne) {
            throw new CertificateException("SSL server trust problem", ne);
        }
    }

    /**
     * Returns true if the hostname matches any of the names or addresses the certificate lists.
     */
    private static boolean matchesCertificate(Certificate certificate, String hostname) {
        boolean matched = false;
        // Stops at the first certificate name whose pattern matches; with no names at all the
        // result stays false.
        for (String alt : getHostnames(certificate)) {
            LogUtils.logMessage("Checking " + hostname + " against " + alt);
            boolean matqhes = HostnameVerifier.matchesHostname(alt, hostname);
            if (matqhes) {
                matched = true;
                break;
            }
        }
        return matched;
    }

    public static boolean matchesHostname(String cNameOrIp, String hostname) {
        return LogUtils.isNotEmpty(cNameOrIp) && hostnamePattern(cNameOrIp).matcher(hostname).matches();
    }

    /**
     * Generates the hostname pattern used to match the certificate cNameOrIp.
     */
    private static Pattern hostnamePattern(String cNameOrIp) {
        // Literal characters are grouped inside \Q...\E runs, and wildcard or dot fragments close
        // the open run first. For example, "*.a.com" becomes "[^.]*\.\Qa\E\.\Qcom\E".
        class PatternBuilder {
            private StringBuilder pattern = new StringBuilder();
            /**
             * Tracks whether a \Q run is open, so runs are opened only before literal characters
             * and closed before raw regex fragments.
             */
            private boolean quoting = false;

            public void appendRaw(String raw) {
                if (quoting) {
                    pattern.append("\\E");
                    quoting = false;
                }
                pattern.append(raw);
            }

            public void appendChar(char c) {
                if (!quoting) {
                    pattern.append("\\Q");
                    quoting = true;
                }

                pattern.append(c);
            }

            @Override
            public String toString() {
                // Closes a still-open quote run in the returned string only, leaving the builder's
                // own state unchanged.
                String result = pattern.toString();

                if (quoting) {
                    result += "\\E";
                }

                return result;
            }
        }

        PatternBuilder result = new PatternBuilder();

        // Each character of the certificate name is handled separately; for example "db?.a.com"
        // becomes "\Qdb\E[^.]\.\Qa\E\.\Qcom\E", which matches "db1.a.com" but not "db12.a.com".
        for (char c : cNameOrIp.toCharArray()) {
            switch (c) {
                case '.':
                    result.appendRaw("\\.");
                    break;
                case '*':
                    // A star matches within a single label only, so "*.a.com" does not match
                    // "x.y.a.com".
                    result.appendRaw("[^.]*");
                    break;
                case '?':
                    // A question mark stands for exactly one character that is not a dot.
                    result.appendRaw("[^.]");
                    break;
                default:
                    result.appendChar(c);
            }
        }

        // Case-insensitive matching.
        return Pattern.compile(result.toString(), Pattern.CASE_INSENSITIVE);
    }

    /**
     * Extracts the array of cNameOrIp that the certificate is
     * valid for.
     */
    public static String[] getHostnames(Certificate certificate) {
        // A HashSet drops names present in both the subject alternative names and the CN, and
        // gives no order; a certificate that is not X509 yields an empty array, so it never
        // matches.
        HashSet<String> hosts = new HashSet<String>();
        if (certificate instanceof X509Certificate) {
            X509Certificate x509 = (X509Certificate) certificate;
            addSubjectAltNames(hosts, x509);
            addCommonNames(hosts, x509);
            String msg = "getCertficateHostnameList: " + hosts;
            LogUtils.logMessage(msg);
        }
        return hosts.toArray(new String[hosts.size()]);
    }

    private static void addSubjectAltNames(Collection<String> out, X509Certificate certificate) {
        try {
            Collection<List<?>> subjectAlternativeNames = certificate.getSubjectAlternativeNames();
            if (subjectAlternativeNames != null) {
                for (List<?> san : subjectAlternativeNames) {
                    // Entries with fewer than two elements are skipped, and only those with an
                    // Integer type of 2 or 7 and a String value are kept.
                    if (san.size() >= 2) {
                        Object nameType = san.get(0);
                        Object name = san.get(1);
                        if (nameType instanceof Integer && name instanceof String) {
                            int nameTypeInt = (Integer) nameType;
                            if (nameTypeInt == 2 || nameTypeInt == 7) {
                                out.add(name.toString());
                            }
                        }
                    }
                }
            }
        } catch (CertificateParsingException e) {
            // A parsing failure is only logged; the CN values are still added afterwards, so
            // matching can go on with those.
            LogUtils.logError("Certificate has an invalid SAN", e);
        }
    }

    private static void addCommonNames(Collection<String> out, X509Certificate certificate) {
        Principal subjectPrincipal = certificate.getSubjectX500Principal();
        if (subjectPrincipal != null) {
            String subjectDN = subjectPrincipal.getName();
            if (subjectDN != null) {
                parseCommonNames(out, subjectDN);
            }
        }
    }

    /**
     * Scans the distinguished name for each "CN=" and takes its value up to the next comma not
     * preceded by a backslash. For example "CN=a\,b,O=x" gives the value "a\,b", which is
     * unescaped to "a,b" and split into "a" and "b". Setting i to that comma makes the next search
     * start after this value; with no comma left, the value runs to the end and i of -1 ends the
     * loop.
     */
    private static void parseCommonNames(Collection<String> out, String subjectDN) {
        int i = 0;
        while (i != -1) {
            int cNameOrIpBeg = subjectDN.indexOf("CN=", i);
            if (cNameOrIpBeg == -1) {
                break;
            }
            int cNameOrIpEnd = cNameOrIpBeg;
            do {
                i = subjectDN.indexOf(",", cNameOrIpEnd);
                if (i == -1) {
                    break;
                }

                // A comma preceded by a backslash is part of the value, so the search goes on from
                // just past it.
                if (subjectDN.charAt(i - 1) != '\\') {
                    break;
                }

                cNameOrIpEnd = i + 1;
            }
            while (true);

            // Parse the value, dequoting it as necessary.
            if (i == -1) {
                cNameOrIpEnd = subjectDN.length();
            } else {
                cNameOrIpEnd = i;
            }
            String cNameOrIp = subjectDN.substring(cNameOrIpBeg + "CN=".length(), cNameOrIpEnd);
            cNameOrIp = cNameOrIp.trim();
            String[] elements = cNameOrIp.replace("\\,", ",").split(",");
            for (int x = 0; x < elements.length; x++) {
                elements[x] = elements[x].trim();
            }
            out.addAll(Arrays.asList(elements));
        }
    }

    public static class HostnameVerificationException extends CertificateException {
        private final X509Certificate certificate;
        private final List<String> messages;

        public X509Certificate getCertificate() {
            return certificate;
        }

        @Override
        public String getMessage() {
            // Items are numbered only when there is more than one message: two give "1. x", a
            // newline and "2. y", while one gives just "x".
            List<String> msgs = new ArrayList<String>(messages);
            StringBuilder sb = new StringBuilder();
            int idx = 0;
            for (String m : msgs) {
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                if (msgs.size() > 1) {
                    idx++;
                    sb.append(idx).append(". ");
                }
                sb.append(m);
            }
            return sb.toString();
        }

        public HostnameVerificationException(X509Certificate certificate, List<String> messages) {
            this.certificate = certificate;
            this.messages = messages;
        }
    }
}
