package com.connection.message;

import com.connection.cert.CertificateStatus;

/**
 * Results of the secure connection handshake.
 */
public interface SessionCallback {

    void onCertificateStatus(CertificateStatus status);

    void onSecureReady();

    void onRedirect(String redirectAddress);

    void onSecureFailure();
}
