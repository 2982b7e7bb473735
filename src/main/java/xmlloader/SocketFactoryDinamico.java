/*
 * Each createSocket with host and port asks the default ProxySelector for a route, then binds and
 * connects a plain socket. It then wraps that socket in TLS through the four-argument overload.
 * The SSLContext behind the wrap is built on first use and cached on the instance. setFileCacerts
 * drops the cached context, so the truststore path must be set before the first socket, and a
 * later change takes effect on the next one. ClientKeyManager reads the certificate and key fields
 * of the enclosing instance, so every handshake presents the same pair.
 */
package xmlloader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * Abre conexoes TLS para o commons-httpclient apresentando o certificado do cliente (A1 ou A3) e
 * confiando nos certificados de servidor do arquivo JKS informado em setFileCacerts (NFeCacertsAll,
 * senha "changeit").
 */
public class SocketFactoryDinamico implements SecureProtocolSocketFactory {
    /**
     * Any non-null name works here, because the key manager ignores the alias it is handed back.
     */
    private static final String ALIAS = "cliente";

    private final X509Certificate certificate;
    private final PrivateKey privateKey;
    private String fileCacerts;
    private SSLContext sslContext;

    public SocketFactoryDinamico(X509Certificate certificate, PrivateKey privateKey) {
        this.certificate = certificate;
        this.privateKey = privateKey;
    }

    public void setFileCacerts(String fileCacerts) {
        this.fileCacerts = fileCacerts;
        this.sslContext = null;
    }

    /** Builds the context once, on the first socket: truststore and key do not change afterwards. */
    private SSLContext createSSLContext() throws IOException {
        if (sslContext != null) {
            return sslContext;
        }
        try {
            KeyStore trustStore = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(fileCacerts)) {
                // The JKS file must use the password changeit. A missing file throws
                // FileNotFoundException, which goes up as the IOException caught below.
                trustStore.load(in, "changeit".toCharArray());
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);

            SSLContext context = SSLContext.getInstance("TLS");
            context.init(new KeyManager[] { new ClientKeyManager() }, tmf.getTrustManagers(), null);
            sslContext = context;
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
            HttpConnectionParams params) throws IOException {
        // Proxy dos parametros 15-17 (https.proxyHost/https.proxyPort), ou DIRECT: o Java abre o tunel com CONNECT
        Socket socket = new Socket(ProxySelector.getDefault().select(URI.create("https://" + host + ":" + port)).get(0));
        // With the shorter overloads, localAddress is null and localPort is 0, so the bind takes
        // the wildcard address and any free port.
        socket.bind(new InetSocketAddress(localAddress, localPort));
        // A timeout of 0 waits without limit, which is the case when params is null.
        socket.connect(new InetSocketAddress(host, port), params == null ? 0 : params.getConnectionTimeout());
        return createSocket(socket, host, port, true);
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        return createSocket(host, port, localAddress, localPort, null);
    }

    public Socket createSocket(String host, int port) throws IOException {
        return createSocket(host, port, null, 0, null);
    }

    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Works on any connected socket. The autoClose true passed by the first overload means
        // closing the TLS socket also closes the plain one.
        return createSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    /** Entrega sempre o certificado e a chave do cliente, qualquer que seja o emissor pedido. */
    private class ClientKeyManager implements X509KeyManager {
        public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
            return ALIAS;
        }

        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return new String[] { ALIAS };
        }

        public X509Certificate[] getCertificateChain(String alias) {
            // The chain holds only the client certificate, with no intermediates.
            return new X509Certificate[] { certificate };
        }

        public PrivateKey getPrivateKey(String alias) {
            return privateKey;
        }

        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return null;
        }

        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return null;
        }
    }
}
