/*
 * Maps an X.509 certificate to one of three validity states by calling checkValidity against the
 * current time.
 */
package com.connection.cert;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

public enum CertificateStatus {
    OK,
    NOT_YET_VALID,
    EXPIRED;

    public static CertificateStatus checkCertificate(X509Certificate x509Certificate) {
        CertificateStatus certificateStatus = OK;
        // A null certificate is never checked and yields NOT_YET_VALID, not EXPIRED.
        if (x509Certificate == null) {
            certificateStatus = NOT_YET_VALID;
        } else {
            try {
                x509Certificate.checkValidity();
            } catch (CertificateExpiredException e) {
                return EXPIRED;
            } catch (CertificateNotYetValidException e2) {
                return NOT_YET_VALID;
            }
        }
        return certificateStatus;
    }
}
