package app.dispatch;

import com.connection.connect.ConnectionParams;
import com.connection.connect.SocketConnection;

import dispatch.ConnectionSettings;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket transport of a session: connect opens the socket (TLS when the params ask for it) with
 * the configured timeout. Connections are made by the installed factory, so a platform can
 * supply its own subclass.
 */
public class BaseConnection extends SocketConnection {

    public interface ConnectionFactory {
        BaseConnection create(ConnectionParams params);
    }

    private static volatile ConnectionFactory factory;

    protected BaseConnection(ConnectionParams params) {
        super(params);
    }

    /**
     * Installs the factory used by create from now on.
     */
    public static void setFactory(ConnectionFactory connectionFactory) {
        factory = connectionFactory;
    }

    public static BaseConnection create(ConnectionParams params) {
        ConnectionFactory f = factory;
        return f != null ? f.create(params) : new BaseConnection(params);
    }

    @Override
    public void connect() throws IOException {
        openSocket();
    }

    /**
     * Creates the socket, connects it to the host and port of the params and attaches it.
     */
    public void openSocket() throws IOException {
        ConnectionParams params = getParams();
        Socket sock = params.isSsl() ? SSLSocketFactory.getDefault().createSocket() : new Socket();
        try {
            if (sock instanceof SSLSocket) {
                SSLParameters sslParams = ((SSLSocket) sock).getSSLParameters();
                sslParams.setEndpointIdentificationAlgorithm("HTTPS");
                ((SSLSocket) sock).setSSLParameters(sslParams);
            }
            sock.connect(new InetSocketAddress(params.getHost(), ConnectionSettings.getPort(params)),
                    (int) ConnectionSettings.getConfig().getConnectTimeout());
            attachSocket(sock);
        } catch (IOException e) {
            sock.close();
            throw e;
        }
    }

    protected void attachSocket(Socket sock) {
        setSocket(sock);
    }

    /**
     * Opens the input stream of the attached socket; for a TLS socket this is where the handshake
     * fails.
     */
    public InputStream openStream() throws IOException {
        return super.getInputStream();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return openStream();
    }
}
