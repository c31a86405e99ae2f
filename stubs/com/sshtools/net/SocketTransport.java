// Stand-in for a commercial SSH client library, handing the work on to JSch (com.github.mwiede:jsch, served): the TCP connection to the server.
package com.sshtools.net;

import java.io.IOException;
import java.net.Socket;

public class SocketTransport {

    private final String host;
    private final int port;
    private final Socket socket;

    /** Connects to the host's port. */
    public SocketTransport(String host, int port) throws IOException {
        this.host = host;
        this.port = port;
        this.socket = new Socket(host, port);
    }

    public void setTcpNoDelay(boolean noDelay) throws IOException {
        socket.setTcpNoDelay(noDelay);
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public Socket getSocket() {
        return socket;
    }
}
