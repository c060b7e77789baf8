/*
 * Builds an Apache HttpClient with connect and read timeouts given in seconds, HTTP/1.1 with UTF-8
 * content, plain sockets on port 80 and TLS on port 443. TLS sockets come from
 * DefaultTrustSocketFactory, whose SSLContext uses the platform's default X509 trust manager and
 * whose hostname check runs on each layered socket. Connections go through a thread-safe pooled
 * manager, so one client can serve several threads. Any setup failure is printed and yields null.
 */
package app.storage;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public abstract class HttpClientFactory {

    public static HttpClient createClient(int connTimeout, int readTimeout) {
        BasicHttpParams params = new BasicHttpParams();
        // Seconds become milliseconds: 15 gives 15000.
        HttpConnectionParams.setConnectionTimeout(params, connTimeout * 1000);
        HttpConnectionParams.setSoTimeout(params, readTimeout * 1000);

        HttpClient httpClient = null;

        try {
            KeyStore trustedKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with nulls creates an empty key store. It only satisfies the superclass
            // constructor, because both overridden createSocket methods take their sockets from
            // the factory's own SSLContext.
            trustedKeyStore.load(null, null);

            SSLSocketFactory sslSocketFactory = new DefaultTrustSocketFactory(trustedKeyStore);
            sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sslSocketFactory, 443));

            ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, registry);
            httpClient = new DefaultHttpClient(cm, params);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null when any step above threw, so callers must check it.
        return httpClient;
    }

    public static class DefaultTrustSocketFactory extends SSLSocketFactory {
        /**
         * Initialized in the constructor; every socket this factory returns comes from it.
         */
        final SSLContext sslContext = SSLContext.getInstance("TLS");

        public DefaultTrustSocketFactory(
                KeyStore truststore)
                throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException {

            super(truststore);

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null key store selects the platform's default trusted certificates.
            tmf.init((KeyStore) null);

            TrustManager[] tm = tmf.getTrustManagers();
            // Exactly one X509 manager is required. Any other result throws IllegalStateException,
            // which createClient catches and turns into a null client.
            if (tm.length == 1 && tm[0] instanceof X509TrustManager) {
                sslContext.init(null, new TrustManager[]{tm[0]}, null);

            } else {
                throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(tm));
            }
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            // Layers TLS over an already connected socket. The verifier throws an IOException when
            // the host name does not match the certificate, so in that case no socket is returned.
            SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
            getHostnameVerifier().verify(host, sslSocket);
            return sslSocket;
        }

        @Override
        public Socket createSocket() throws IOException {
            // Returns an unconnected TLS socket from the same context.
            return sslContext.getSocketFactory().createSocket();
        }
    }
}
