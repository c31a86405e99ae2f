package com.me.devicemanagement.onpremise.start.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Tells the stand-alone tools whether the server runs: it answers on its web port (http.port of the web
 * settings) on this machine.
 */
public class CheckServerStatus {

    public static boolean isServerRunning() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", WebServerUtil.getHttpPort()), 3000);
            return true;
        } catch (IOException ex) {
            return false;
        }
    }
}
