/*
 * Keeps two sets of in-memory queue metrics in static concurrent maps. The first holds one
 * QueueTrackerData per queue name. initializeTrackingMap seeds it from DCQueueMetaData with counts
 * from RocksDB, Redis or the queue table, and increment and decrement calls then move the counts.
 * fetchQueueSizeTracker and clearQueueTracker write that data as JSON to ServerQueueSize.json, and
 * the clear call then resets the per-period counters. The second map holds Redis details keyed
 * "METrack:" plus the queue name. Each update of it calls syncLatestDataInDB, which writes
 * RedisHealthParams rows through updateDataInDB at most once per five minutes, timed from the
 * shared lastUpdatedTime.
 */
package com.me.devicemanagement.onpremise.server.queue.metrack;

import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.queue.RedisQueueUtil;
import com.me.devicemanagement.framework.server.redis.RedisErrorTracker;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.utils.FrameworkConfigurations;
import com.me.devicemanagement.onpremise.server.queue.DefaultDCQueue;
import com.me.devicemanagement.onpremise.server.queue.QueuewiseRedisDetails;
import com.me.devicemanagement.onpremise.server.rocksdb.RocksDBServerUtil;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeTrackQueueDetails {

    /**
     * Keyed by queue name. Entries are created by initialization or by the first increment, and no
     * shown code removes them.
     */
    private static final Map<String, QueueTrackerData> queueTracker = new ConcurrentHashMap<>();
    private static final Logger logger = Logger.getLogger("QueueMetrack");
    /**
     * Each key here also becomes the RPARAM_NAME of a RedisHealthParams row, and the value's
     * getJSONString() becomes that row's RPARAM_VALUE.
     */
    private static final Map<String, QueuewiseRedisDetails> redisQueueDetails = new ConcurrentHashMap<>();
    /**
     * Compared with the totalTime passed to updateAdditionTimeDetails, in that value's unit. It
     * defaults to 3 when the property is absent.
     */
    private static final long thresholdTime;
    /**
     * Starts at zero, so the first syncLatestDataInDB call always passes its five-minute check.
     * updateDataInDB advances it whether or not Redis is enabled.
     */
    private static long lastUpdatedTime = 0;
    /**
     * Handed to every new QueueTrackerData. It defaults to 10000.
     */
    private static final int maximumThresholdLimit;

    static {
        // Both limits are read once, when the class loads, so later changes to the configuration
        // are not picked up.
        thresholdTime = loadAdditionThresholdTime();
        maximumThresholdLimit = loadMaximumQueueCountThreshold();
    }

    private static long loadAdditionThresholdTime() {
        // The returned object is turned into text and then parsed. A non-numeric setting therefore
        // throws during class initialization.
        String thresholdString = String.valueOf(FrameworkConfigurations.getSpecificPropertyIfExists("queue_process", "average_addition_time_threshold", 3));
        return Long.parseLong(thresholdString);
    }

    private static int loadMaximumQueueCountThreshold() {
        String thresholdString = String.valueOf(FrameworkConfigurations.getSpecificPropertyIfExists("queue_process", "maximum_queue_count_limit", 10000));
        return Integer.parseInt(thresholdString);
    }

    /**
     * Builds the queue tracker map with the current total count of every queue listed in DCQueueMetaData
     */
    public static void initializeTrackingMap() {
        // Any exception ends the whole loop and is only logged, and queues read before it keep
        // their entries.
        try {
            Table dcQueueMetaData = new Table("DCQueueMetaData");
            SelectQuery selectQuery = new SelectQueryImpl(dcQueueMetaData);
            Column queueNameColumn = new Column(dcQueueMetaData.getTableAlias(), "QUEUE_NAME");
            Column queueTableNameColumn = new Column(dcQueueMetaData.getTableAlias(), "QUEUE_TABLE_NAME");
            Column queueClassNameColumn = new Column(dcQueueMetaData.getTableAlias(), "QUEUE_CLASS_NAME");
            selectQuery.addSelectColumn(queueNameColumn);
            selectQuery.addSelectColumn(queueTableNameColumn);
            selectQuery.addSelectColumn(queueClassNameColumn);
            DMDataSetWrapper dataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
            while (dataSetWrapper.next()) {
                String queueName = (String) dataSetWrapper.getValue("QUEUE_NAME");
                String queueTable = (String) dataSetWrapper.getValue("QUEUE_TABLE_NAME");
                String qClassName = (String) dataSetWrapper.getValue("QUEUE_CLASS_NAME");
                // Queues whose table has no metadata definition get no entry here. They start
                // being tracked only when they are first incremented.
                if (null == MetaDataUtil.getTableDefinitionByName(queueTable)) {
                    logger.log(Level.FINE, "Skipping queue table: {0}", queueTable);
                    continue;
                }
                long totalCount = fetchTotalCount(queueName, queueTable, qClassName);
                initializeQueueTracker(queueName, totalCount);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error while initialize TrackingMap", e);
        }
    }

    /**
     * Method used to fetch total available queue count, from rocks, redis or the queue table
     *
     * @param queueName
     * @param queueTable
     * @param qClassName
     * @return total count of the queue
     */
    private static long fetchTotalCount(String queueName, String queueTable, String qClassName) {
        long totalCount = 0;
        // Both flags are re-read from the parameters on every call.
        boolean isRedisEnabled = Boolean.parseBoolean(SyMUtil.getSyMParameter("enableRedis"));
        boolean isRocksEnabled = Boolean.parseBoolean(SyMUtil.getSyMParameter("enableRocks"));
        logger.log(Level.FINE, "is redis enabled: {0}", isRedisEnabled);
        logger.log(Level.FINE, "is rocks enabled: {0}", isRocksEnabled);
        // RocksDB takes precedence. With Rocks enabled, Redis is never consulted, and a queue
        // whose class is not RocksQueue falls through to the table count. With only Redis enabled,
        // every queue is read from Redis whatever its class.
        if (isRocksEnabled) {
            String rocksQueueClassName = "com.me.devicemanagement.onpremise.server.rocksdb.RocksQueue";
            if (qClassName.equalsIgnoreCase(rocksQueueClassName)) {
                // This lookup, like the Redis one, is outside the try block, so its exceptions
                // reach the catch in initializeTrackingMap.
                totalCount = (long) RocksDBServerUtil.getRocksQueueDetails(queueName).get("totalCount");
                return totalCount;
            }
        } else if (isRedisEnabled) {
            totalCount = (long) RedisQueueUtil.getRedisQueueDetails(queueName).get("totalCount");
            return totalCount;
        }
        try {
            TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(queueTable);
            PrimaryKeyDefinition primaryKey = tableDefinition.getPrimaryKey();
            List<String> columnList = primaryKey.getColumnList();
            // The count runs on the single primary key column. A composite key returns 0 without
            // any query.
            if (columnList.size() != 1) {
                return 0;
            }
            String columnName = columnList.get(0);
            // No criteria is passed to the count.
            totalCount = DBUtil.getRecordCount(queueTable, columnName, null);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in fetchTotalCount method", e);
        }
        logger.log(Level.FINE, "fetching queue: {0}(queue table name: {1}) total count: {2}", new Object[] { queueName, queueTable, totalCount });
        return totalCount;
    }

    /***
     * This Helper method used to initiate fetched queue total count
     *
     * @param queueName
     * @param value
     */
    private static void initializeQueueTracker(String queueName, long value) {

        // An existing entry is reused rather than replaced, so a second initialization keeps that
        // object and the counters this method does not set.
        queueTracker.putIfAbsent(queueName, new QueueTrackerData(maximumThresholdLimit));
        // The fetched total is set as the current count and is also fed to the maximum-reached
        // tracking.
        queueTracker.get(queueName).assignCurrentQueueCount(value);
        queueTracker.get(queueName).addMaximumReachedValue(value);
        logger.log(Level.FINE, "Initiating queue: {0} tracker with the value: {1}", new Object[] { queueName, value });
    }

    /**
     * @param queueName
     * @param totalTime timeTaken for adding the queue in file and DB
     * @param fileTime
     * @param dbTime
     */
    public static void updateAdditionTimeDetails(String queueName, long totalTime, long fileTime, long dbTime) {
        // With the default threshold of 3, a totalTime of 2 is only logged at FINE. A totalTime of
        // 3 or more is counted.
        if (totalTime < thresholdTime) {
            logger.log(Level.FINE, "queue: {0}, total time: {1}, threshold value: {2}", new Object[] { queueName, totalTime, thresholdTime });
            return;
        }
        logger.log(Level.INFO, "queue: {0}, total time: {1}, file time: {2}, db time: {3}", new Object[] { queueName, totalTime, fileTime, dbTime });
        // Adds one slow addition for the queue, so the queue must already have a tracker entry.
        queueTracker.get(queueName).addLongQueueAddingCount(1);
    }

    /**
     * This method is used to store the current queue info in file (ServerQueueSize.json) and
     * then reset the addition time exceed, maximum reached and blocked counts of every queue
     */
    public static void clearQueueTracker() {
        // The snapshot is written before the reset, so the file keeps the counters of the period
        // being cleared.
        JSONArray jsonObject = buildQueueTrackerJSON();
        storeQueueJSONInFile(jsonObject);
        logger.log(Level.INFO, "clear queue tracker data in the dc global task");
        // The current count is not reset, so the live queue size carries over into the next
        // period.
        queueTracker.keySet().forEach(queueName -> {
            queueTracker.get(queueName).getTimeExceedQueueCount().resetCount();
            queueTracker.get(queueName).getMaximumReachedValue().resetCount();
            queueTracker.get(queueName).getBlockedCount().resetCount();
        });
    }

    /**
     * @see MeTrackQueueDetails#syncLatestDataInDB()
     */
    public static synchronized void updateDataInDB() {
        logger.log(Level.FINE, "invoking updateDataInDB() method");
        boolean isRedisEnabled = Boolean.parseBoolean(SyMUtil.getSyMParameter("enableRedis"));
        // With Redis off, only the timestamp moves, which makes syncLatestDataInDB wait another
        // five minutes before calling again.
        if (!isRedisEnabled) {
            lastUpdatedTime = System.currentTimeMillis(); // to avoid invoking the same method multiple times
            return ;
        }
        logger.log(Level.INFO,"starting redis health params to DB");
        lastUpdatedTime = System.currentTimeMillis();
        // An empty result takes the add path, where every row is inserted without a lookup.
        // Otherwise each key is matched and then updated or inserted.
        DataObject redisHealthDO = RedisErrorTracker.getRedisHealthParamDO(null);
        try {
            if (redisHealthDO == null || redisHealthDO.isEmpty()) {
                addRowInHealthDO(redisHealthDO);
            } else {
                updateRowInHealthDO(redisHealthDO);
            }
            // One update writes all the added and changed rows. A failure is only logged, and
            // because lastUpdatedTime was already advanced, the next attempt still waits five
            // minutes.
            SyMUtil.getPersistence().update(redisHealthDO);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while update error details to DB", e);
        }
    }

    /**
     * For every tracked Redis key, finds the row with a matching RPARAM_NAME and either refreshes
     * its value or adds a new row, so queues first seen after the last write still get a row. Rows
     * in the data object that have no map key are left as they are.
     */
    private static void updateRowInHealthDO(DataObject redisHealthDO) throws DataAccessException {
        Iterator it = redisQueueDetails.entrySet().iterator();
        Criteria criteria = null;
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            criteria = new Criteria(new Column("RedisHealthParams", "RPARAM_NAME"), pair.getKey(), QueryConstants.EQUAL, false);
            Row row = redisHealthDO.getRow("RedisHealthParams", criteria);
            QueuewiseRedisDetails obj = ((QueuewiseRedisDetails) pair.getValue());
            if (row == null) {
                row = new Row("RedisHealthParams");
                row.set("RPARAM_NAME", pair.getKey());
                row.set("RPARAM_VALUE", obj.getJSONString());
                redisHealthDO.addRow(row);
            } else {
                row.set("RPARAM_VALUE", obj.getJSONString());
                redisHealthDO.updateRow(row);
            }
        }
        // The connection-failure row always receives the current total from RedisErrorTracker,
        // replacing the stored value instead of adding to it.
        criteria = new Criteria(new Column("RedisHealthParams", "RPARAM_NAME"), "TotalRedisConnectionFailures", QueryConstants.EQUAL);
        Row row = redisHealthDO.getRow("RedisHealthParams", criteria);
        if (row == null) {
            row = new Row("RedisHealthParams");
            row.set("RPARAM_NAME", "TotalRedisConnectionFailures");
            row.set("RPARAM_VALUE", RedisErrorTracker.getRedisConnectionsErrors());
            redisHealthDO.addRow(row);
        } else {
            row.set("RPARAM_VALUE", RedisErrorTracker.getRedisConnectionsErrors());
            redisHealthDO.updateRow(row);
        }
    }

    /**
     * Used when no health rows exist yet. It adds one row per Redis map entry plus the
     * connection-failure total, all as new rows.
     */
    private static void addRowInHealthDO(DataObject redisHealthDO) throws DataAccessException {
        Iterator it = redisQueueDetails.entrySet().iterator();
        while (it.hasNext()) {
            Row row = new Row("RedisHealthParams");
            Map.Entry pair = (Map.Entry) it.next();
            QueuewiseRedisDetails obj = ((QueuewiseRedisDetails) pair.getValue());
            row.set("RPARAM_NAME", pair.getKey());
            row.set("RPARAM_VALUE", obj.getJSONString());
            redisHealthDO.addRow(row);
        }
        Row row = new Row("RedisHealthParams");
        row.set("RPARAM_NAME", "TotalRedisConnectionFailures");
        row.set("RPARAM_VALUE", RedisErrorTracker.getRedisConnectionsErrors());
        redisHealthDO.addRow(row);

    }

    /**
     * Method used to update Failure count of the redis data backup restore
     */
   public static void updateBackupFailureInDB() throws DataAccessException {
        DataObject redisHealthDO = RedisErrorTracker.getRedisHealthParamDO(null);
        // When no health rows exist yet, the backup failure is not recorded at all.
        if (redisHealthDO == null || redisHealthDO.isEmpty()) {
            return ;
        }
        Column column = new Column("RedisHealthParams", "RPARAM_NAME");
        Criteria criteria = new Criteria(column, "TotalRedisBackupFailure", QueryConstants.EQUAL);
        Row row = redisHealthDO.getRow("RedisHealthParams", criteria);
        if (row != null) {
            // The stored value is parsed from its text, so it must hold a whole number. For
            // example, a stored "2" becomes 3.
            int noOfBackupFailure = Integer.parseInt(row.get("RPARAM_VALUE").toString());
            noOfBackupFailure++;
            row.set("RPARAM_VALUE", noOfBackupFailure);
            redisHealthDO.updateRow(row);
        } else {
            row = new Row("RedisHealthParams");
            row.set("RPARAM_NAME", "TotalRedisBackupFailure");
            // A new row starts at the text "1", while later updates store an int. Both forms parse
            // the same way through toString above.
            row.set("RPARAM_VALUE", "1");
            redisHealthDO.addRow(row);
        }
       // This uses the lite persistence, unlike updateDataInDB, and its DataAccessException
       // propagates to the caller.
       SyMUtil.getPersistenceLite().update(redisHealthDO);
    }

    /**
     * Updates the Redis failure details in DB, at most once in 5 minutes
     */
    public static void syncLatestDataInDB() {
        long currentMillis = System.currentTimeMillis();
        // Example: with lastUpdatedTime at 1,000,000 ms, the next write is allowed at 1,300,000
        // ms, and a call at 1,299,999 ms returns.
        long nextUpdateTime = lastUpdatedTime + (60 * 1000 * 5);
        if (currentMillis < nextUpdateTime) {
            return;
        }
        updateDataInDB();
    }

    /**
     * @param jsonObject Object need to write in the ServerQueueSize.json file
     *                   Method used to store the queue details into a file
     */
    private static void storeQueueJSONInFile(JSONArray jsonObject) {
        // The file sits under the server.home system property's logs folder. Each call overwrites
        // it instead of appending.
        File jsonFile = new File(System.getProperty("server.home") + File.separator + "logs" + File.separator + "ServerQueueSize.json");
        logger.log(Level.INFO, "storing me track data in: {0}", jsonFile.getAbsoluteFile());
        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(jsonFile);
            // Gives the array's compact JSON text.
            String queueJsonString = String.valueOf(jsonObject);

            fileWriter.write(queueJsonString);
            fileWriter.flush();
        } catch (IOException e) {
            logger.log(Level.WARNING, "Error storeMeTrackDataInFile", e);
        } finally {
            try {
                if (fileWriter != null) {
                    fileWriter.close();
                }
            } catch (IOException e) {
                logger.log(Level.WARNING, "Exception raised in closing file writer object in storeMeTrackDataInFile", e);
            }
        }
    }

    /**
     * @return JSONArray of the non-empty queue tracker details
     */
    private static JSONArray buildQueueTrackerJSON() {
        JSONArray jsonObject = new JSONArray();
        queueTracker.forEach((x, y) -> {
            // Queues whose JSON is null or has no keys are left out of the array.
            if(null != y.getJSONObject(x) && 0 != y.getJSONObject(x).length()) {
                jsonObject.put(y.getJSONObject(x));
            }
        });
        // Logs the tracker map itself, not the array that was built.
        logger.log(Level.INFO, "Queue Tracker JSON: {0}", queueTracker);
        return jsonObject;
    }

    /**
     * @param queueName incrementing the current queue count
     */
    public static void incrementQueueTracker(String queueName) {

        // Creates the entry on demand, so a queue missed at initialization starts being tracked
        // from a fresh QueueTrackerData.
        queueTracker.putIfAbsent(queueName, new QueueTrackerData(maximumThresholdLimit));
        queueTracker.get(queueName).addCurrentQueueCount();
        long currentCount = queueTracker.get(queueName).getCurrentCount();
        // The new count is passed to the maximum-reached tracking after each increment.
        queueTracker.get(queueName).addMaximumReachedValue(currentCount);
    }

    /**
     * @param queueName decrementing the current queue count
     */
    public static void decrementQueueTracker(String queueName) {
        // Unlike increment, this never creates an entry, and an unknown queue is only logged.
        if (!queueTracker.containsKey(queueName)) {
            logger.log(Level.SEVERE, "queue name[{0}] is missing in the queue tracker", queueName);
            return;
        }
        queueTracker.get(queueName).reduceCurrentQueueCount();
    }

    /**
     * Copies the blocked count of every queue from the blocked queue summary into the queue tracker
     */
    private static void addBlockedQueueMETrack() {
        // Blocked counts come from the DefaultDCQueue summary and are added through
        // addBlockedCount. Queues not in the tracker are logged and skipped.
        Map<String, Integer> blockedQueues = DefaultDCQueue.getQueueBlockedSummary();
        for (Map.Entry<String, Integer> entry : blockedQueues.entrySet()) {
            String queueName = entry.getKey();
            int blockedCount = entry.getValue();
            if (!queueTracker.containsKey(queueName)) {
                logger.log(Level.SEVERE, "queue name[{0}] is missing in the queue tracker", queueName);
                continue;
            }
            queueTracker.get(queueName).addBlockedCount(blockedCount);
        }
    }

    /**
     * @return String - queue tracker details is returned
     */
    public static String fetchQueueSizeTracker() {
        // Blocked counts are merged before the JSON is built, so the returned text and the
        // rewritten file include them.
        addBlockedQueueMETrack();
        JSONArray jsonObject = buildQueueTrackerJSON();
        storeQueueJSONInFile(jsonObject);
        return String.valueOf(jsonObject);
    }

    public static void loadQueueDetails() {
        // Fills the shared Redis map through the QueuewiseRedisDetails loader.
        QueuewiseRedisDetails.loadRedisQueueDetails(redisQueueDetails);
    }

    private static QueuewiseRedisDetails getQueueObject(String qName) {
        // This prefix matches the key used by the update methods, and it becomes the RPARAM_NAME
        // stored in the database.
        String keyName = "METrack:" + qName;
        // A newly made object is put in the map at once, so concurrent callers share it.
        QueuewiseRedisDetails obj = redisQueueDetails.computeIfAbsent(keyName, k -> new QueuewiseRedisDetails());
        // loadFirstTimeData runs on every lookup, not only when the object is first created.
        obj.loadFirstTimeData(keyName);
        return obj;
    }

    public static void updateRedisQueueDetails(String qName, boolean status) {
        String keyName = "METrack:" + qName;
        QueuewiseRedisDetails obj = getQueueObject(qName);
        obj.updateQueueAdditionDetails(qName, status);
        // Puts back the same object that computeIfAbsent already stored, so the map ends up
        // unchanged.
        redisQueueDetails.put(keyName, obj);
        // Each update may write to the database once five minutes have passed since the last
        // write.
        syncLatestDataInDB();
        logger.log(Level.FINE, "DATA : {0}", getRedisQueueDetailsJSON());
    }

    public static void updateResetFailureDetails(String qName, int count) {
        String keyName = "METrack:" + qName;
        QueuewiseRedisDetails obj = getQueueObject(qName);
        obj.updateResetFailures(qName, count);
        redisQueueDetails.put(keyName, obj);
        syncLatestDataInDB();
        logger.log(Level.FINE, "DATA : {0}", getRedisQueueDetailsJSON());
    }

    public static String getRedisQueueDetailsJSON() {
        JSONObject redisDetails = new JSONObject();
        // Each key is put into the JSON object with its QueuewiseRedisDetails value as given.
        redisQueueDetails.forEach(redisDetails::put);
        return redisDetails.toString();
    }

}
