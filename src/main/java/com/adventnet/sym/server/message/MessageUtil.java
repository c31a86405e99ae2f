package com.adventnet.sym.server.message;

import java.util.Properties;

/**
 * Posts a task's progress to the message board, for the listener of that task.
 */
public class MessageUtil {

    public void sendToMessageBoard(Long taskId, Properties msgProp) {
        MessageBoard.getInstance().postMessage(new ServerMessage(taskId, msgProp));
    }

    /** One value, under key, as the task's message. */
    public void sendToMessageBoard(Long taskId, String key, Object value) {
        Properties msgProp = new Properties();
        msgProp.put(key, value);
        sendToMessageBoard(taskId, msgProp);
    }
}
