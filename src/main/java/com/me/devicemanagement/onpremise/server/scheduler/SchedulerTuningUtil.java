package com.me.devicemanagement.onpremise.server.scheduler;

import com.me.devicemanagement.onpremise.start.StartupUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The tuned sizes of the server's thread pools, kept in conf/threadpool_settings.conf as
 * poolName=size.
 */
public class SchedulerTuningUtil {

    private static final Logger LOGGER = Logger.getLogger(SchedulerTuningUtil.class.getName());

    /** The tuned size of the pool; 0 when none (or no usable one) is set. */
    public static int getThreadPoolSize(String poolName) {
        String value = StartupUtil.getProperties(System.getProperty("server.home") + File.separator + "conf" + File.separator + "threadpool_settings.conf").getProperty(poolName);
        if (value == null) {
            return 0;
        }
        try {
            int size = Integer.parseInt(value.trim());
            return size > 0 ? size : 0;
        } catch (NumberFormatException e) {
            LOGGER.log(Level.WARNING, "Unusable size {0} for the thread pool {1}", new Object[]{value, poolName});
            return 0;
        }
    }
}
