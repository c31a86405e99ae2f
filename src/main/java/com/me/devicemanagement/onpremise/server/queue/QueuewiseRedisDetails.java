package com.me.devicemanagement.onpremise.server.queue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.redis.RedisErrorTracker;

import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.json.JSONString;

/**
 * How the additions of one queue's items to Redis went: the additions that succeeded and failed and the
 * failures to reset the queue, kept as JSON in RedisHealthParams under "METrack:&lt;queue&gt;".
 */
public class QueuewiseRedisDetails implements JSONString {

    private static final Logger LOGGER = Logger.getLogger("QueueMetrack");

    private static final String KEY_PREFIX = "METrack:";

    private long additionSuccessCount;
    private long additionFailureCount;
    private long resetFailureCount;
    private boolean loaded;

    /** Puts the stored details of every queue into the map, under their keys. */
    public static void loadRedisQueueDetails(Map<String, QueuewiseRedisDetails> details) {
        DataObject healthDO = RedisErrorTracker.getRedisHealthParamDO(new Criteria(Column.getColumn("RedisHealthParams", "RPARAM_NAME"), KEY_PREFIX + "*", QueryConstants.LIKE));
        try {
            Iterator rows = healthDO == null ? null : healthDO.getRows("RedisHealthParams");
            while (rows != null && rows.hasNext()) {
                Row row = (Row) rows.next();
                QueuewiseRedisDetails queueDetails = new QueuewiseRedisDetails();
                queueDetails.read(String.valueOf(row.get("RPARAM_VALUE")));
                details.put((String) row.get("RPARAM_NAME"), queueDetails);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to load the Redis queue details", ex);
        }
    }

    /** Takes the stored details of the key, once, so counting goes on from them. */
    public void loadFirstTimeData(String keyName) {
        if (loaded) {
            return;
        }
        loaded = true;
        DataObject healthDO = RedisErrorTracker.getRedisHealthParamDO(new Criteria(Column.getColumn("RedisHealthParams", "RPARAM_NAME"), keyName, QueryConstants.EQUAL));
        try {
            if (healthDO != null && !healthDO.isEmpty()) {
                read(String.valueOf(healthDO.getFirstValue("RedisHealthParams", "RPARAM_VALUE")));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to load the Redis details of " + keyName, ex);
        }
    }

    /** Counts an addition of an item of the queue: succeeded (status true) or failed. */
    public void updateQueueAdditionDetails(String queueName, boolean status) {
        if (status) {
            additionSuccessCount++;
        } else {
            additionFailureCount++;
        }
    }

    /** Counts failures to reset the queue. */
    public void updateResetFailures(String queueName, int count) {
        resetFailureCount += count;
    }

    /** The details as JSON: AdditionSuccess, AdditionFailure, ResetFailure. */
    public String getJSONString() {
        return new JSONObject().put("AdditionSuccess", additionSuccessCount).put("AdditionFailure", additionFailureCount)
                .put("ResetFailure", resetFailureCount).toString();
    }

    @Override
    public String toJSONString() {
        return getJSONString();
    }

    @Override
    public String toString() {
        return getJSONString();
    }

    private void read(String json) {
        JSONObject stored = new JSONObject(json);
        additionSuccessCount = stored.optLong("AdditionSuccess");
        additionFailureCount = stored.optLong("AdditionFailure");
        resetFailureCount = stored.optLong("ResetFailure");
        loaded = true;
    }
}
