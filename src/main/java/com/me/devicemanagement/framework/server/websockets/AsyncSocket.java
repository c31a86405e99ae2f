package com.me.devicemanagement.framework.server.websockets;

import java.io.IOException;

/**
 * One open web socket connection to a console client, as the server side writes to it. A message
 * may be sent in parts: every part but the last is sent with isLast false.
 */
public interface AsyncSocket {

    /** Sends text (or a part of it). */
    void sendString(String message, boolean isLast) throws IOException;

    /** Sends binary data (or a part of it). */
    void sendBytes(byte[] data, boolean isLast) throws IOException;

    /** Whether the connection is still open. */
    boolean isOpen();

    /** Closes the connection; closing a closed connection does nothing. */
    void close() throws IOException;
}
