package com.adventnet.sym.server.status;

import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.Properties;
import java.util.logging.Logger;

/**
 * Scheduler task which computes the latest collection status from the history tables
 * and updates the collection status summary.
 */
public class CollectionStatusHandler implements SchedulerExecutionInterface {

    private static Logger logger = Logger.getLogger("CollectionStatusLogger");
    private static final String COLLN_STATUS_UPDATE = "STATUS_UPDATE";
    private static final String COLLN_STATUS_UPDATE_START_DELAY = "status-update-startdelay";
    private static final String COLLN_STATUS_UPDATE_INTERVAL = "status-update-interval";
    /**
     * One minute in milliseconds, taken off the stored time so each run's window overlaps the
     * previous one.
     */
    private static final long LATENCY_VAL = 60000;
    private static CollectionStatusHandler collnStatusHandler = null;
    private static String className = "CollectionStatusHandler";

    /**
     * Returns the shared instance of this class
     */
    public static synchronized CollectionStatusHandler getInstance() {
        
        if(collnStatusHandler == null) {
            collnStatusHandler = new CollectionStatusHandler();
        }

        return collnStatusHandler;
    }

    /**
     * This method will invoke the computation of collection status from history tables.
     * The new status will then be stored in database.
     */
    @Override
    public void executeTask(Properties props) {
        // Scheduler entry point; props is not used.
        computeLatestCollectionStatus();
    }

    /**
     * This method will invoke the computation of collection status from history tables.
     * The new status will then be stored in database.
     */
    public void computeLatestCollectionStatus() {
        
        String methodName = "computeLatestCollectionStatus";
        try {
            // Read before startingTime is captured, so this run covers from the previous start
            // (less one minute) up to now.
            long lastUpdateTime = getLastCollnStatusComputationTime();

            // Captured before the computation and stored as the new last-update time, so history
            // applied during this run is picked up again next run.
            long startingTime = System.currentTimeMillis();
            SyMLogger.debug(logger, className, methodName, "\nStarting collection status computation at: "
                    + startingTime+" = "+SyMUtil.getDate(startingTime));

            // Status computation runs before the summary update, and both use the same
            // lastUpdateTime.
            CollectionStatusCalculator.getInstance().computeCollectionStatusFromStatusHistory(lastUpdateTime);
            CollectionStatusSummaryCalculator.getInstance().updateCollectionStatusSummary(lastUpdateTime);
            SyMLogger.debug(logger, className, methodName, "Going to update last update time for StatusUpdate task " +
                    "with time: "+startingTime+" = "+SyMUtil.getDate(startingTime));
            // Not reached if an exception escapes either step above; the stored time then stays
            // unchanged and the next run repeats the same window.
            SyMUtil.updateLastUpdatedTime(startingTime, COLLN_STATUS_UPDATE);

            long endTime = System.currentTimeMillis();
            SyMLogger.debug(logger, className, methodName, "Ending collection status computation at: "
                    + endTime+" = "+SyMUtil.getDate(endTime)+"\n");
        } catch(Exception ex) {
            SyMLogger.error(logger, className, methodName,
                    "Caught exception while computing latest collection status updates... ", ex);
        }
    }

    /**
     * Used to refresh collection record status
     * @param collectionId
     * @throws com.me.devicemanagement.framework.server.exception.SyMException
     */
    public void refreshCollectionStatus(Long collectionId) throws SyMException{
            CollectionStatusCalculator.getInstance().refreshCollectionStatusFromStatusHistory(collectionId);
    }

    /**
     * Gives the last computed collection status from History Tables time minus
     * latency value (1 min)
     * @return
     */
    private long getLastCollnStatusComputationTime() {
        
        Long lastCollnStatusComputationTime = SyMUtil.getLastUpdatedTime(COLLN_STATUS_UPDATE);
        // Unboxed, so a null stored time throws here and is caught in
        // computeLatestCollectionStatus. Example: stored 1,000,000 gives 940,000.
        lastCollnStatusComputationTime = (lastCollnStatusComputationTime - LATENCY_VAL);
        return lastCollnStatusComputationTime;
    }

    /**
     * Gives value for time to wait before collection status updation
     * @return
     */
    public int getCollnStatusUpdateStartDelay() {
        
        String methodName = "getCollnStatusUpdateStartDelay";
        
        //Default used when the parameter is not set
        int startDelay = 60*3;
        String delayStr = SyMUtil.getSyMParameter(COLLN_STATUS_UPDATE_START_DELAY);

        if(delayStr != null){
            try {
                // A non-numeric value is logged and the default is kept.
                startDelay = Integer.parseInt(delayStr);
            } catch(Exception ex) {
                SyMLogger.error(logger, className, methodName,
                        "Caught exception while parse the parameter: "+ COLLN_STATUS_UPDATE_START_DELAY + " with value: "+ delayStr, ex);
            }
        }

        return startDelay;
    }

    /**
     * Gives value for time interval between existing and next status update
     * @return
     */
    public int getCollnStatusUpdateInterval() {
        
        String methodName = "getCollnStatusUpdateInterval";
        //Default used when the parameter is not set
        int interval = 300;
        String intervalStr = SyMUtil.getSyMParameter(COLLN_STATUS_UPDATE_INTERVAL);
        if(intervalStr != null){
            try {
                // A non-numeric value is logged and the default is kept.
                interval = Integer.parseInt(intervalStr);
            } catch(Exception ex) {
                SyMLogger.error(logger, className, methodName,
                        "Caught exception while parse the parameter: "+ COLLN_STATUS_UPDATE_INTERVAL + " with value: "+ intervalStr, ex);
            }
        }

        return interval;
    }

    /**
     * The listener list lives in CollectionStatusCalculator; this lock serializes add and remove
     * with each other only.
     */
    public synchronized void addConfigStatusListener(ConfigStatusListener listener) {
        
        (CollectionStatusCalculator.configStatusListenerList).add(listener);
    }
    
    public synchronized void removeConfigStatusListener(ConfigStatusListener listener) {
        
        (CollectionStatusCalculator.configStatusListenerList).remove(listener);
    }
}
