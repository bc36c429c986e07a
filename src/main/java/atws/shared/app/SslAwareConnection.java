/*
 * Extends BaseConnection for TLS-capable sockets: register installs a factory, and openSocket
 * connects and tunes a socket before attaching it. openStream turns a hostname verification
 * failure into a connection-ending exception when CertificateTrustStore asks for that.
 * getPrimaryHost and getBackupHost name the current host and the alternate one from the shared
 * primary/secondary parameter pair. peerCertificate reads the leaf certificate of the attached
 * socket.
 */
package atws.shared.app;

import app.LogUtils;

import com.connection.connect.ConnectionParams;

import app.dispatch.BaseConnection;
import dispatch.ConnectionSettings;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public class SslAwareConnection extends BaseConnection {

    private boolean sslEnabled = true;

    private SslAwareConnection(ConnectionParams params) {
        super(params);
    }

    public static void register() {
        setFactory(new BaseConnection.ConnectionFactory() {
            @Override
            public BaseConnection create(final ConnectionParams params) {
                return new SslAwareConnection(params);
            }
        });
    }

    @Override
    public InputStream openStream() throws IOException {
        try {
            return super.openStream();
        } catch (final IOException e) {
            // Only an SSLException with a cause is examined; every other IOException is rethrown
            // unchanged.
            if (e instanceof SSLException && e.getCause() != null) {
                final Throwable cause = ((SSLException) e).getCause();
                LogUtils.logError("got SSLException, cause=" + cause.getClass() + "  " + cause.getMessage(), cause);
                if (cause instanceof HostnameVerifier.HostnameVerificationException) {
                    final X509Certificate certificate = ((HostnameVerifier.HostnameVerificationException) cause).getCertificate();
                    // When notifyProblem returns true, the failure is wrapped in
                    // FinishConnectionException; when it returns false, the original exception is
                    // rethrown below.
                    if (CertificateTrustStore.notifyProblem(getParams().getHost(), certificate, cause.getMessage())) {
                        throw new com.connection.connect.Connection.FinishConnectionException(e);
                    }
                }
            }
            throw e;
        }
    }

    @Override
    public void openSocket() throws IOException {
        Socket sock = null;
        try {
            final ConnectionParams params = getParams();
            if (LogUtils.isRecording()) {
                LogUtils.logMessage("AConnectionWrapper: opening socket for " + params);
            }
            // The socket comes unconnected from ConnectionPinger; the port comes from
            // ConnectionSettings and the timeout from the configured connect timeout, cast to int.
            sock = ConnectionPinger.matchesFirstHost(params);
            int port = ConnectionSettings.getPort(params);
            sock.connect(new InetSocketAddress(params.getHost(), port), (int) ConnectionSettings.getConfig().getConnectTimeout());
            if (LogUtils.isRecording()) {
                LogUtils.logMessage("AConnectionWrapper: socket opened: " + sock);
            }
            boolean isDelay = sock.getTcpNoDelay();

            // Raises the receive buffer to at least 65535 bytes and never lowers a larger one.
            if (sock.getReceiveBufferSize() < 65535) {
                sock.setReceiveBufferSize(65535);
            }
            // Turns on TCP_NODELAY so small writes are sent without Nagle buffering.
            if (!isDelay) {
                sock.setTcpNoDelay(true);
            }
            attachSocket(sock);
        } catch (final IOException e) {
            // Closes a partly set-up socket on failure; attachSocket runs only when every earlier
            // step succeeded.
            if (sock != null) {
                sock.close();
            }
            throw e;
        }
    }

    /** The host this connection was opened to. */
    public String getPrimaryHost() {
        return getParams().getHost();
    }

    /**
     * The other host of the primary/secondary pair, the one a failed connection falls back to.
     */
    public String getBackupHost() {
        final String host = getParams().getHost();
        // If the current host equals the primary host, the secondary host is returned; otherwise
        // the primary host is returned, including when the host matches neither.
        return LogUtils.equalsSafe(host, ConnectionParams.primaryParams.getHost())
                ? ConnectionParams.secondaryParams.getHost() : ConnectionParams.primaryParams.getHost();
    }

    /**
     * Returns null when the socket is not an SSLSocket, when the chain is empty, when the first
     * entry is not X.509, or when the peer is unverified. getSession may start the handshake if it
     * has not run yet.
     */
    public X509Certificate peerCertificate() {
        final Socket socket = getSocket();
        if (socket instanceof SSLSocket) {
            final SSLSocket s = (SSLSocket) socket;
            final SSLSession session = s.getSession();
            try {
                Certificate[] cchain = session.getPeerCertificates();
                if (cchain != null && cchain.length > 0) {
                    final Certificate cert = cchain[0];
                    if (cert instanceof X509Certificate) {
                        return (X509Certificate) cert;
                    }
                } else {
                    LogUtils.logFailure("ERROR: no peer's Certificates");
                }
            } catch (final SSLPeerUnverifiedException e) {
                LogUtils.logError("ERROR: the peer's identity has not been verified: " + e, e);
            }
        }
        return null;
    }
}
