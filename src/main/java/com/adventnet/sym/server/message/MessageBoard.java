/*
 * Keeps one listener per task id in a concurrent map and routes each posted ServerMessage to the
 * listener of its task. Removing a task both unregisters its listener and stops it. Callers reach
 * the shared board through the lazily created singleton.
 */
package com.adventnet.sym.server.message;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands the messages of running tasks to the listener registered for each task. A message of a
 * task without a listener is dropped. Removing a task's listener stops it.
 */
public class MessageBoard {

    private static final Logger LOGGER = Logger.getLogger(MessageBoard.class.getName());
    private static MessageBoard messageBoard = null;
    /**
     * A second registerListener call for the same task replaces the earlier listener in the map
     * without calling stop on it.
     */
    private final Map<Long, WebSocketListener> listeners = new ConcurrentHashMap<>();

    public static synchronized MessageBoard getInstance() {
        if (messageBoard == null) {
            messageBoard = new MessageBoard();
        }
        return messageBoard;
    }

    public void registerListener(Long taskId, WebSocketListener listener) {
        if (taskId == null || listener == null) {
            LOGGER.log(Level.WARNING, "Listener not registered for task {0}", taskId);
            return;
        }
        listeners.put(taskId, listener);
    }

    public void removeListener(Long taskId) {
        // A null id is never looked up, because ConcurrentHashMap rejects null keys. The listener
        // is removed before it is stopped, so postMessage can no longer reach it.
        WebSocketListener listener = taskId == null ? null : listeners.remove(taskId);
        if (listener != null) {
            listener.stop();
        }
    }

    public void postMessage(ServerMessage serverMessage) {
        WebSocketListener listener = serverMessage.taskId == null ? null : listeners.get(serverMessage.taskId);
        if (listener != null) {
            listener.receiveMessage(serverMessage);
        } else {
            LOGGER.log(Level.FINE, "No listener for task {0}; message dropped", serverMessage.taskId);
        }
    }
}
