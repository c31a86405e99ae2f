package com.me.devicemanagement.framework.server.redis;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The health of the server's Redis: the connections to it that failed since the server started (as
 * RedisQueueUtil records them), and the health values kept in RedisHealthParams (RPARAM_NAME, RPARAM_VALUE).
 */
public class RedisErrorTracker {

    private static final Logger LOGGER = Logger.getLogger("QueueMetrack");

    private static final AtomicLong CONNECTION_ERRORS = new AtomicLong();

    /** Records a connection to Redis that could not be made. */
    public static void addRedisConnectionError() {
        CONNECTION_ERRORS.incrementAndGet();
    }

    /** The connections to Redis that failed since the server started, as text. */
    public static String getRedisConnectionsErrors() {
        return String.valueOf(CONNECTION_ERRORS.get());
    }

    /** The health values under the criteria (all for null); null when they cannot be read. */
    public static DataObject getRedisHealthParamDO(Criteria criteria) {
        try {
            return SyMUtil.getPersistence().get("RedisHealthParams", criteria);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the Redis health values", ex);
            return null;
        }
    }

    private RedisErrorTracker() {
    }
}
