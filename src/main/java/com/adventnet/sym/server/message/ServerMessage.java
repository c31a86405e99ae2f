package com.adventnet.sym.server.message;

import java.util.Properties;

/**
 * A message about a running task, posted to the message board for the listener of that task.
 */
public class ServerMessage {
    public Long taskId;
    public Properties msgProp;

    public ServerMessage(Long taskId, Properties msgProp) {
        this.taskId = taskId;
        this.msgProp = msgProp;
    }
}
