/*
 * Opens the socket on a reader thread started by start() and wraps it in TLS when secure. It sends
 * the connect request when its handler is a ReconnectingFrameHandler. Read bytes collect in a
 * growing buffer that handler.parseFrames consumes, and write serializes outgoing frames on the
 * object's lock. close() only marks the connection and closes the socket, leaving the reader to
 * call onDisconnected. A certificate failure calls onCertificateInvalid instead and never
 * onDisconnected.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * A TCP (or TLS) connection to one server. A reader thread hands what arrives to the frame
 * handler; a dropped connection is reported to it once.
 */
public final class SocketConnection {
    public final PacketFrameReader handler;
    public final boolean secure;
    /**
     * Set when the connection opens. KeepAlive closes the connection once this value is more than
     * 45 seconds old.
     */
    public volatile long lastReceivedTime;
    private final InetSocketAddress address;
    private final String sslAcceptedIP;
    private final List customCertificates;
    private final boolean customCertificatesOnly;
    /**
     * Volatile because close may run on another thread. After the handshake it holds the TLS
     * socket, so closing it closes both layers.
     */
    private volatile Socket socket;
    /**
     * Assigned and used only under the object's lock. It stays null until the connection is open,
     * which write treats as not open.
     */
    private OutputStream out;
    private volatile boolean closed;

    public SocketConnection(PacketFrameReader handler, InetSocketAddress address, boolean secure, String sslAcceptedIP, List customCertificates, boolean customCertificatesOnly, List proxyHosts) {
        this.handler = handler;
        this.address = address;
        this.secure = secure;
        this.sslAcceptedIP = sslAcceptedIP;
        this.customCertificates = customCertificates;
        this.customCertificatesOnly = customCertificatesOnly;
    }

    /**
     * Connects and reads on a thread of its own. Once connected, the connect request is sent.
     */
    public void start() {
        Thread reader = new Thread(this::run, "socket-" + address);
        reader.setDaemon(true);
        reader.start();
    }

    private void run() {
        try {
            Socket s = new Socket();
            socket = s;
            // Gives up after 10 seconds, and the timeout lands in the general catch and is
            // reported as a disconnect.
            s.connect(address, 10000);
            if (secure) {
                // The TLS socket is layered on the connected one with autoClose true, and
                // sslAcceptedIP is passed as the peer host.
                SSLSocket ssl = (SSLSocket) sslContext().getSocketFactory().createSocket(s, sslAcceptedIP, address.getPort(), true);
                socket = ssl;
                ssl.startHandshake();
                if (sslAcceptedIP != null && !sslAcceptedIP.isEmpty()) {
                    // the certificate must be issued for sslAcceptedIP
                    checkIssuedFor((X509Certificate) ssl.getSession().getPeerCertificates()[0], sslAcceptedIP);
                }
            }
            // close() may have run during the connect or handshake. Treating that as a failure
            // reports the disconnect instead of sending on a connection the caller has dropped.
            if (closed) {
                throw new IOException("Closed");
            }
            synchronized (this) {
                out = socket.getOutputStream();
            }
            // Starting the clock here stops KeepAlive from closing a new connection before
            // anything has arrived.
            lastReceivedTime = System.currentTimeMillis();
            if (handler instanceof ReconnectingFrameHandler) {
                MessageSender.sendConnect(((ReconnectingFrameHandler) handler).client, this);
            }
            InputStream in = socket.getInputStream();
            ByteBuffer buffer = ByteBuffer.allocate(64 * 1024);
            byte[] chunk = new byte[16 * 1024];
            int n;
            // The loop ends at end of stream (-1), or after a read returns once closed is set.
            while ((n = in.read(chunk)) > 0 && !closed) {
                if (buffer.remaining() < n) {
                    // Example: 60000 unparsed bytes kept plus a 16384-byte chunk leave only 5536
                    // free. A buffer of (60000 + 16384) * 2 = 152768 bytes replaces it, with the
                    // kept bytes copied in first.
                    ByteBuffer larger = ByteBuffer.allocate((buffer.position() + n) * 2);
                    buffer.flip();
                    larger.put(buffer);
                    buffer = larger;
                }
                buffer.put(chunk, 0, n);
                buffer.flip();
                handler.parseFrames(this, buffer);
                // compact keeps whatever parseFrames did not consume, such as half a frame, at the
                // front for the next read.
                buffer.compact();
            }
        } catch (SSLHandshakeException | CertificateException ex) {
            // Only a certificate failure, from checkIssuedFor or the trust managers, is reported
            // as invalid and skips onDisconnected. Other handshake failures fall through and are
            // reported as a disconnect.
            if (hasCause(ex, CertificateException.class)) {
                closed = true;
                closeSocket();
                handler.onCertificateInvalid();
                return;
            }
        } catch (Exception ex) {
            // the connection dropped or could not be made; reported below
        }
        closeSocket();
        handler.onDisconnected(this);
    }

    /**
     * Throws when none of the certificate's subject alternative names (DNS or IP) is the name.
     */
    private static void checkIssuedFor(X509Certificate certificate, String name) throws CertificateException {
        Collection<List<?>> names = certificate.getSubjectAlternativeNames();
        if (names != null) {
            for (List<?> entry : names) {
                // 2 is a DNS name, 7 an IP address
                int type = (Integer) entry.get(0);
                // Names are compared ignoring case. A certificate without alternative names always
                // fails.
                if ((type == 2 || type == 7) && name.equalsIgnoreCase(String.valueOf(entry.get(1)))) {
                    return;
                }
            }
        }
        throw new CertificateException("The certificate is not issued for " + name);
    }

    private static boolean hasCause(Throwable ex, Class<?> type) {
        for (Throwable t = ex; t != null; t = t.getCause()) {
            if (type.isInstance(t)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Trusts the system's certificates and the custom ones (PEM texts), or only the custom ones.
     */
    private SSLContext sslContext() throws Exception {
        List<X509TrustManager> managers = new ArrayList<>();
        // The system trust store is left out only when customCertificatesOnly is set and custom
        // certificates exist. So managers is never empty, and last below is never null when
        // thrown.
        if (!customCertificatesOnly || customCertificates == null || customCertificates.isEmpty()) {
            managers.add(trustManager(null));
        }
        if (customCertificates != null && !customCertificates.isEmpty()) {
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            store.load(null, null);
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            int i = 0;
            for (Object pem : customCertificates) {
                // Each PEM text is parsed as X.509 and stored in an in-memory key store under the
                // alias custom0, custom1 and so on.
                store.setCertificateEntry("custom" + i++, factory.generateCertificate(new ByteArrayInputStream(pem.toString().getBytes(StandardCharsets.US_ASCII))));
            }
            managers.add(trustManager(store));
        }
        X509TrustManager trust = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("Client certificates are not used");
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                CertificateException last = null;
                // The chain is accepted when any one manager accepts it. If all of them reject it,
                // the last manager's exception is thrown.
                for (X509TrustManager manager : managers) {
                    try {
                        manager.checkServerTrusted(chain, authType);
                        return;
                    } catch (CertificateException ex) {
                        last = ex;
                    }
                }
                throw last;
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{trust}, null);
        return context;
    }

    private static X509TrustManager trustManager(KeyStore store) throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new IllegalStateException("No X509TrustManager");
    }

    /**
     * Writes one frame. Returns false when the connection is not open.
     */
    public boolean write(ResponseData frame) {
        // The lock keeps frames written from different threads from interleaving on the stream,
        // and it pairs with the assignment of out in run.
        synchronized (this) {
            if (out == null || closed) {
                return false;
            }
            try {
                out.write(frame.toBytes());
                out.flush();
                return true;
            } catch (IOException ex) {
                // Closing the socket makes the reader's blocked read fail, so the reader reports
                // the disconnect.
                closeSocket();
                return false;
            }
        }
    }

    /**
     * Closes the connection; the reader then reports the disconnect.
     */
    public void close() {
        // closed is set before the socket closes, so the reader sees it whichever check it reaches
        // first.
        closed = true;
        closeSocket();
    }

    private void closeSocket() {
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }
}
