/*
 * Represents the outcome of KeyExchange setup: only SUCCESS reports isSuccess true. UNINITIALIZED,
 * FAILURE and fromStatus results all report false and differ by identity or by certificate status.
 * getCertificateStatus is OK except on fromStatus results.
 */
package com.connection.crypto;

/**
 * Result of the cipher context initialization.
 */
public class CipherResult {
    public static final CipherResult SUCCESS = new CipherResult() {

        @Override
        public boolean isSuccess() {
            return true;
        }
    };

    public static final CipherResult UNINITIALIZED = new CipherResult();
    public static final CipherResult FAILURE = new CipherResult();

    public boolean isSuccess() {
        return false;
    }

    public com.connection.cert.CertificateStatus getCertificateStatus() {
        return com.connection.cert.CertificateStatus.OK;
    }

    /**
     * Returns a new instance on each call, so callers must read getCertificateStatus rather than
     * compare identity.
     */
    public static CipherResult fromStatus(final com.connection.cert.CertificateStatus status) {
        return new CipherResult() {
            @Override
            public com.connection.cert.CertificateStatus getCertificateStatus() {
                return status;
            }
        };
    }

    @Override
    public String toString() {
        // Any instance other than SUCCESS, including UNINITIALIZED, prints "failed".
        return super.toString() + ((this == SUCCESS) ? "success" : "failed");
    }
}
