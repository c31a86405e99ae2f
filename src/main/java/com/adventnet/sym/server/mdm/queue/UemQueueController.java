package com.adventnet.sym.server.mdm.queue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Which remote procedure calls from the modern management side are queued rather than run at
 * once, and on which queue: server home/conf/MDM/uem-rpc-queues.properties, one line a method
 * (methodName=queue name). A method not listed runs at once.
 */
public class UemQueueController {

    private static final Logger LOGGER = Logger.getLogger("MDMModernMgmtLogger");

    private static UemQueueController controller = null;

    private final Properties methodQueues = new Properties();

    public static synchronized UemQueueController getInstance() {
        if (controller == null) {
            controller = new UemQueueController();
        }
        return controller;
    }

    private UemQueueController() {
        File file = new File(System.getProperty("server.home", "."), "conf" + File.separator + "MDM" + File.separator + "uem-rpc-queues.properties");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                methodQueues.load(in);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Cannot read " + file, e);
            }
        }
    }

    public boolean isNeedToQueue(String methodName) {
        return methodName != null && methodQueues.getProperty(methodName) != null;
    }

    /** The queue of the method; null when the method is not queued. */
    public String getQueueName(String methodName) {
        return methodName == null ? null : methodQueues.getProperty(methodName);
    }
}
