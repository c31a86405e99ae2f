/*
 * Queues the properties of server messages for one task and streams their download status to a web
 * socket. receiveMessage adds each message's properties to a shared queue. start schedules a job
 * every 200 ms on a new pool, and that job drains the queue through printMessage. It keeps looping
 * until stop sets the completion flag and the queue is empty, then shuts its executor down. The
 * queue and the volatile flag are the only state shared between callers and the executor thread.
 */
package com.me.uems.patch_mgmt.listener;

import com.adventnet.sym.server.message.ServerMessage;
import com.adventnet.sym.server.message.WebSocketListener;
import com.me.devicemanagement.framework.server.websockets.AsyncSocket;

import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;

public class WebSocketListenerImpl implements WebSocketListener {

    private static Logger logger = Logger.getLogger(WebSocketListenerImpl.class.getName());
    /**
     * Volatile so the executor thread sees the write made by stop on another thread.
     */
    private volatile boolean isCompleted = false;
    private ConcurrentLinkedQueue<Properties> messageQueue = null;
    private long taskId;

    public WebSocketListenerImpl(long taskId) {
        this.taskId = taskId;
        messageQueue = new ConcurrentLinkedQueue<>();
    }

    @Override
    public void start(AsyncSocket asyncSocket) {
        ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(5);
        scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject = new JSONObject();
                // The queue check lets messages that were queued before stop still be sent before
                // the loop exits.
                while (!isCompleted || !messageQueue.isEmpty()) {
                    try {
                        while (!messageQueue.isEmpty()) {
                            Properties prop = messageQueue.poll();
                            logger.log(Level.INFO, "The printing message for Prop : "+prop);
                            printMessage(prop, asyncSocket);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // The same JSON object is reused, so each failure overwrites the previous
                        // "error" value before it is sent.
                        jsonObject.put("error", ex.getMessage());
                        try {
                            asyncSocket.sendString(jsonObject.toString(), true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (isCompleted) {
                    scheduledExecutorService.shutdown();
                }
            }
        }, 0, 200, TimeUnit.MILLISECONDS);

    }

    public void stop() {
        isCompleted = true;
    }

    public void receiveMessage(ServerMessage serverMessage) {
        Properties msgProp = serverMessage.msgProp;
        logger.log(Level.INFO, "The received message for TaskId : " + serverMessage.taskId +" : The Msg Prop : "+msgProp);
        // A null msgProp makes this add throw NullPointerException.
        messageQueue.add(msgProp);
    }

    void printMessage(Properties properties, AsyncSocket asyncSocket) {
        JSONObject jsonObject = new JSONObject();
        // With no "downloadStatus" entry, the empty object is sent as "{}".
        if(properties.get("downloadStatus") != null) {
            jsonObject = (JSONObject) properties.get("downloadStatus");
        }
        try {
            asyncSocket.sendString(jsonObject.toString(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
