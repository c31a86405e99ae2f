// Stand-in for a commercial SSH client library, handing the work on to JSch (com.github.mwiede:jsch, served): a protocol-2 connection; authenticate opens the
// JSch session with the password.
package com.maverick.ssh2;

import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SocketFactory;
import com.jcraft.jsch.UserInfo;
import com.maverick.ssh.PasswordAuthentication;
import com.maverick.ssh.SecurityLevel;
import com.maverick.ssh.SshAuthentication;
import com.maverick.ssh.SshClient;
import com.maverick.ssh.components.SshPublicKey;
import com.sshtools.net.SocketTransport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Unlike the Maverick library, whose connect already runs the key exchange and asks the
 * HostKeyVerification about the server's key, this stub sends no SSH traffic until authenticate:
 * only then does it open a JSch session over the transport's socket and check the host key. Also
 * unlike Maverick, which can sign in with a public key, any authentication other than
 * PasswordAuthentication gives FAILED here.
 */
public class Ssh2Client implements SshClient {

    private final SocketTransport transport;
    private final String username;
    private final Ssh2Context context;
    private final SecurityLevel securityLevel;
    private Session session;
    private boolean transportUsed;
    private boolean closed;

    public Ssh2Client(SocketTransport transport, String username, Ssh2Context context, SecurityLevel securityLevel) {
        this.transport = transport;
        this.username = username;
        this.context = context;
        this.securityLevel = securityLevel;
    }

    /** Signs in; COMPLETE when the server accepts, FAILED (and the connection closed) when it does not. */
    public int authenticate(SshAuthentication authentication) {
        if (!(authentication instanceof PasswordAuthentication)) {
            return SshAuthentication.FAILED;
        }
        try {
            Session attempt = new JSch().getSession(username, transport.getHost(), transport.getPort());
            attempt.setPassword(((PasswordAuthentication) authentication).getPassword());
            attempt.setSocketFactory(new TransportSocketFactory());
            attempt.setHostKeyRepository(new VerifyingRepository());
            attempt.setConfig("PreferredAuthentications", "password,keyboard-interactive");
            if (context.getPreferredPublicKey() != null) {
                attempt.setConfig("server_host_key", context.getPreferredPublicKey() + "," + attempt.getConfig("server_host_key"));
            }
            if (securityLevel == SecurityLevel.WEAK) {
                attempt.setConfig("PubkeyAcceptedAlgorithms", attempt.getConfig("PubkeyAcceptedAlgorithms") + ",ssh-dss,ssh-rsa");
            }
            attempt.connect();
            session = attempt;
            return SshAuthentication.COMPLETE;
        } catch (JSchException e) {
            closed = true;
            return SshAuthentication.FAILED;
        }
    }

    /** The signed-in JSch session. */
    public Session getSession() {
        return session;
    }

    @Override
    public boolean isConnected() {
        return session != null ? session.isConnected() : !closed && !transport.getSocket().isClosed();
    }

    @Override
    public boolean isAuthenticated() {
        return session != null && session.isConnected();
    }

    @Override
    public void disconnect() {
        closed = true;
        if (session != null) {
            session.disconnect();
        }
        try {
            transport.getSocket().close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    /** The first session uses the transport's connection; later ones connect anew. */
    private final class TransportSocketFactory implements SocketFactory {
        @Override
        public Socket createSocket(String host, int port) throws IOException {
            if (!transportUsed) {
                transportUsed = true;
                return transport.getSocket();
            }
            return new Socket(host, port);
        }

        @Override
        public InputStream getInputStream(Socket socket) throws IOException {
            return socket.getInputStream();
        }

        @Override
        public OutputStream getOutputStream(Socket socket) throws IOException {
            return socket.getOutputStream();
        }
    }

    /** Asks the context's HostKeyVerification about each server key; without one every key is refused. */
    private final class VerifyingRepository implements HostKeyRepository {
        @Override
        public int check(String host, byte[] key) {
            if (context.getHostKeyVerification() == null) {
                return CHANGED;
            }
            SshPublicKey publicKey = new SshPublicKey() {
                @Override
                public String getAlgorithm() {
                    try {
                        return new HostKey(host, key).getType();
                    } catch (JSchException e) {
                        return null;
                    }
                }

                @Override
                public byte[] getEncoded() {
                    return key.clone();
                }
            };
            try {
                return context.getHostKeyVerification().verifyHost(host, publicKey) ? OK : CHANGED;
            } catch (Exception e) {
                return CHANGED;
            }
        }

        @Override
        public void add(HostKey hostkey, UserInfo ui) {
        }

        @Override
        public void remove(String host, String type) {
        }

        @Override
        public void remove(String host, String type, byte[] key) {
        }

        @Override
        public String getKnownHostsRepositoryID() {
            return "host-key-verification";
        }

        @Override
        public HostKey[] getHostKey() {
            return new HostKey[0];
        }

        @Override
        public HostKey[] getHostKey(String host, String type) {
            return new HostKey[0];
        }
    }
}
