/*
 * Builds a TLS socket factory whose trust anchors are the certificates gathered from the given key
 * stores, then forwards every socket and cipher-suite call to it. The constructor merges all
 * certificates into one in-memory store, initializes a trust manager factory from that store, and
 * creates a TLS context with those trust managers. Failures while building trust, other than a
 * missing algorithm, surface as KeyManagementException.
 */
package edu.melvatix.cs.aqualab.cattle.socket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * SSL sockets that trust the certificates held in the given key stores, so a server with a
 * self-signed certificate from one of them is accepted.
 */
public class SelfSignedSSLSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory mFactory;

    public SelfSignedSSLSocketFactory(List<KeyStore> keyStores)
            throws KeyManagementException, NoSuchAlgorithmException {
        TrustManagerFactory tmf =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        try {
            // One store holding every certificate, so all of them are trusted together.
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            // A key store has to be loaded before entries can be set, and loading from null
            // creates an empty store; without this, setCertificateEntry throws KeyStoreException.
            trusted.load(null, null);
            for (KeyStore ks : keyStores) {
                Enumeration<String> aliases = ks.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    // The current size is used as a prefix so that equal aliases from different
                    // stores do not overwrite each other. For example, alias "ca" in the first
                    // store becomes "0-ca", and "ca" in a second store becomes "1-ca".
                    trusted.setCertificateEntry(trusted.size() + "-" + alias, ks.getCertificate(alias));
                }
            }
            tmf.init(trusted);
        } catch (NoSuchAlgorithmException nsae) {
            // NoSuchAlgorithmException is a GeneralSecurityException, so it is caught first and
            // rethrown unwrapped to match the declared throws clause.
            throw nsae;
        } catch (GeneralSecurityException gse) {
            // Other security failures, such as KeyStoreException, are wrapped in the declared
            // exception type.
            throw new KeyManagementException(gse);
        } catch (IOException ioe) {
            // An IOException can come from loading the empty store.
            throw new KeyManagementException(ioe);
        }
        SSLContext context = SSLContext.getInstance("TLS");
        // Passing null for the key managers and for the random source makes the context use the
        // platform defaults for both.
        context.init(null, tmf.getTrustManagers(), null);
        mFactory = context.getSocketFactory();
    }

    /**
     * This override and the ones below forward unchanged to mFactory, so every socket uses the
     * trust built in the constructor.
     */
    @Override
    public String[] getDefaultCipherSuites() {
        return mFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mFactory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return mFactory.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return mFactory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
            throws IOException {
        return mFactory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return mFactory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        return mFactory.createSocket(address, port, localAddress, localPort);
    }
}
