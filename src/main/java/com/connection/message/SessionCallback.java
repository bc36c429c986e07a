package com.connection.message;

import com.connection.cert.CertificateStatus;

/**
 * Receives the handshake outcome from SecureSessionHandler; the error overload with a status is
 * used when the key context fails to initialise.
 */
public interface SessionCallback {

    void onSecureConnectError(CertificateStatus status);

    void onSecureConnect();

    void onRedirect(String redirectAddress);

    void onSecureConnectError();
}
