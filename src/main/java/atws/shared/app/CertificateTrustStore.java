package atws.shared.app;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CertificateTrustStore {

    public static interface CertificateProblemListener {

        /**
         * @param host host for which SSL has failed
         * @param message user readable error message
         */
        public void onCertificateProblem(String host, X509Certificate certificate, String message);

    }

    /** A map of trusted certificates indexed by host */
    private static Map<String, List<X509Certificate>> trustedCertificates = new HashMap<String, List<X509Certificate>>();

    private static CertificateProblemListener listener;

    public static void setListener(CertificateProblemListener l) {
        listener = l;
    }

    /**
     * Notifies the listener about a certificate problem.
     *
     * @param host host for which SSL has failed
     * @param peerCert certificate in question
     * @param errDesc error text
     */
    public static boolean notifyProblem(String host, X509Certificate peerCert, String errDesc) {
        if (listener != null) {
            listener.onCertificateProblem(host, peerCert, errDesc);
        }

        // This always returns true, whether or not a listener is set.
        return true;
    }

    /** Adds certificate to trusted store */
    public static void trustCertificate(String host, X509Certificate cert) {
        List<X509Certificate> list = trustedCertificates.get(host);
        if (list == null) {
            list = new ArrayList<X509Certificate>();
            trustedCertificates.put(host, list);
        }
        // Certificates for the same host build up in the list, and duplicates are not checked.
        list.add(cert);
    }

    public static void revokeTrust(String host) {
        // Removes trust for every certificate stored for the host.
        trustedCertificates.remove(host);
    }

    public static boolean isTrusted(String host, X509Certificate peerCert) {
        List<X509Certificate> list = trustedCertificates.get(host);
        // Matching uses the certificate's equals through List.contains.
        return (list != null && list.contains(peerCert));
    }

}
