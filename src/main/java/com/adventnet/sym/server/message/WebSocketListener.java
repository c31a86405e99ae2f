package com.adventnet.sym.server.message;

import com.me.devicemanagement.framework.server.websockets.AsyncSocket;

/**
 * A listener on the message board for one task: it receives the task's messages and, once a web
 * socket is opened for it, passes them on to that socket until it is stopped.
 */
public interface WebSocketListener {

    void start(AsyncSocket asyncSocket);

    void stop();

    void receiveMessage(ServerMessage serverMessage);
}
