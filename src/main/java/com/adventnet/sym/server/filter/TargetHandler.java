/*
 * Queues the target recomputation of a collection as an asynchronous TargetsUpdator task. It also
 * records, in a static table shared by all callers, which collections have such a task pending.
 * Each updateTargets overload builds the task properties through getTaskProps, adds its extra
 * flags, and passes them to startTargetsUpdator. startTargetsUpdator marks the collection before
 * handing the task to the scheduler. In this class an entry leaves the table through
 * targetsUpdateCompleted, which here is called only when queuing fails.
 */
package com.adventnet.sym.server.filter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Starts the target population of collections (TargetsUpdator, run asynchronously) and keeps the
 * collections whose population is in progress, keyed by collection id with the start time.
 */
public class TargetHandler implements TargetsUpdateListener {

    private static Logger logger = Logger.getLogger(TargetHandler.class.getName());

    /**
     * Maps collection id to start time in milliseconds. Hashtable synchronises each call and
     * rejects null keys, which is why the methods below check for null.
     */
    private static final Hashtable targetsUpdatorHash = new Hashtable();

    private static TargetHandler targetHandler = null;

    /**
     * Creates the one handler on first use; synchronized so that concurrent first calls share it.
     */
    public static synchronized TargetHandler getInstance() {
        if (targetHandler == null) {
            targetHandler = new TargetHandler();
        }
        return targetHandler;
    }

    /** Collections whose targets are being populated now (collection id to start time). */
    public static Hashtable getTargetsUpdatorHash() {
        // Returns the live table, not a copy, so a caller that changes it changes the in-progress
        // state.
        return targetsUpdatorHash;
    }

    public static boolean isTargetsUpdateInProgress(Long collectionId) {
        // A null id answers false without touching the table, which would throw on a null key.
        return collectionId != null && targetsUpdatorHash.containsKey(collectionId);
    }

    @Override
    public void targetsUpdateStarted(Long collectionId) {
        if (collectionId != null) {
            // A second start for the same collection only refreshes the time; a single completion
            // then clears it.
            targetsUpdatorHash.put(collectionId, System.currentTimeMillis());
        }
    }

    @Override
    public void targetsUpdateCompleted(Long collectionId) {
        if (collectionId != null) {
            targetsUpdatorHash.remove(collectionId);
        }
    }

    /**
     * Computes the collection's targets from its filters. updateType 1000 replaces all targets,
     * 1001 and 1002 apply only the difference (see TargetsUpdator).
     */
    public void updateTargets(Long collectionId, List filterDOList, int targetType, int updateType, Long customerID,
            int platFormID, int configId) throws SyMException {
        Properties taskProps = getTaskProps(collectionId, filterDOList, targetType, updateType, customerID, platFormID, configId);
        startTargetsUpdator(collectionId, taskProps);
    }

    /**
     * As updateTargets above; skipWOLListener false creates the Wake-on-LAN task after the
     * population, collnStatusCalcReq refreshes the collection status.
     */
    public void updateTargets(Long collectionId, List filterDOList, int targetType, int updateType, Long customerID,
            int platFormID, int configId, boolean skipWOLListener, boolean collnStatusCalcReq) throws SyMException {
        Properties taskProps = getTaskProps(collectionId, filterDOList, targetType, updateType, customerID, platFormID, configId);
        // The flags go in as Boolean objects. Properties.getProperty returns only String values,
        // so it would not see them; they must be read with get.
        taskProps.put("skipWOLListener", skipWOLListener);
        taskProps.put("collnStatusCalcReq", collnStatusCalcReq);
        startTargetsUpdator(collectionId, taskProps);
    }

    /**
     * As updateTargets above; updateTargetVersionForNewTargets brings newly added targets to the
     * collection's latest version.
     */
    public void updateTargets(Long collectionId, List filterDOList, int targetType, int updateType, Long customerID,
            int platFormID, int configId, boolean skipWOLListener, boolean collnStatusCalcReq,
            boolean updateTargetVersionForNewTargets) throws SyMException {
        Properties taskProps = getTaskProps(collectionId, filterDOList, targetType, updateType, customerID, platFormID, configId);
        taskProps.put("skipWOLListener", skipWOLListener);
        taskProps.put("collnStatusCalcReq", collnStatusCalcReq);
        taskProps.put("updateTargetVersionForNewTargets", updateTargetVersionForNewTargets);
        startTargetsUpdator(collectionId, taskProps);
    }

    private Properties getTaskProps(Long collectionId, List filterDOList, int targetType, int updateType,
            Long customerID, int platFormID, int configId) {
        Properties taskProps = new Properties();
        taskProps.put("collectionID", collectionId);
        // A null list or a null customer is left out, because Properties, being a Hashtable,
        // rejects null values.
        if (filterDOList != null) {
            taskProps.put("filterDOList", filterDOList);
        }
        taskProps.put("targetType", targetType);
        taskProps.put("updateType", updateType);
        if (customerID != null) {
            taskProps.put("customerID", customerID);
        }
        taskProps.put("platFormID", platFormID);
        taskProps.put("configId", configId);
        taskProps.put("tUpdateListener", this);
        return taskProps;
    }

    private void startTargetsUpdator(Long collectionId, Properties taskProps) throws SyMException {
        try {
            // Marked before the task is queued, so a caller asking right after sees it in progress.
            targetsUpdateStarted(collectionId);
            HashMap taskInfoMap = new HashMap();
            // The task name embeds the collection id; for example, collection 5 gives
            // TargetsUpdator_5.
            taskInfoMap.put("taskName", "TargetsUpdator_" + collectionId);
            taskInfoMap.put("schedulerTime", System.currentTimeMillis());
            // The task class is named only by a string, so renaming TargetsUpdator means changing
            // this literal too.
            ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.adventnet.sym.server.filter.TargetsUpdator",
                    taskInfoMap, taskProps);
        } catch (Exception ex) {
            // Any failure, runtime exceptions included, first unmarks the collection so it is not
            // left looking in progress. The failure is then logged and rethrown as SyMException
            // 1002.
            targetsUpdateCompleted(collectionId);
            logger.log(Level.SEVERE, "Exception while starting the target population of collection " + collectionId, ex);
            throw new SyMException(1002, ex);
        }
    }

    /** CollnToCustomerRel.CUSTOMER_ID of the collection; null when it has none. */
    public Long getCustomerIDForCollnID(Long collectionId) {
        try {
            DataObject dataObject = DataAccess.get("CollnToCustomerRel",
                    new Criteria(Column.getColumn("CollnToCustomerRel", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
            // When there are several relation rows, the first one's customer is returned. A read
            // error is logged and also gives null, so null does not prove that the collection has
            // no customer.
            if (!dataObject.isEmpty()) {
                return (Long) dataObject.getFirstValue("CollnToCustomerRel", "CUSTOMER_ID");
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the customer of collection " + collectionId, ex);
        }
        return null;
    }

    /** Adds the given resources as targets of the collection. */
    public void addTargetIDsForCollection(Long collectionId, List resourceIds) throws SyMException {
        TargetsUpdateUtilNew.addTargetsToCollection(collectionId, resourceIds);
    }
}
