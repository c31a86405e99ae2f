/*
 * Records remote-control session history in the RCHistoryConnection, RCHistoryResource and
 * RCHistoryViewer tables, and later updates or reads those rows. Callers pass loosely typed
 * HashMaps keyed by strings such as resourceID and connectionID. Private builders pull values out
 * of these maps, fill in defaults and turn them into persistence Rows, which addRCHistoryValues
 * writes in one DataObject add. A viewer row is opened with a start time, closed by
 * updateRCHistoryViewer and reopened by resetEndTimeForViewerID, while a connection row is created
 * once per CONNECTION_ID and then updated for file status, size and path. Most methods catch every
 * exception and only log it, so failures show up as null, false or an unchanged table.
 */
package com.adventnet.sym.webclient.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.tools.RDSUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.common.factory.FileFactorProvider;
import com.me.devicemanagement.framework.server.util.query.select.EcSelectDBOperation;
import com.me.devicemanagement.framework.server.util.query.select.EcSelectQuery;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Used as a lazily created shared instance, so the synchronized instance methods below serialize
 * against each other through that one object.
 */
public class RdsHistoryDetails
{
    /**
     * Looked up by name, so every class that asks the logging framework for "RDSLogger" writes to
     * the same logger.
     */
    private Logger logger = Logger.getLogger("RDSLogger");
    private static RdsHistoryDetails rdsHistory = null;
    
    /**
     * Synchronized so two first callers cannot each create an instance; after the first call the
     * same object is always returned.
     */
    public static synchronized RdsHistoryDetails getInstance()
    {
        if (rdsHistory == null) {
            rdsHistory = new RdsHistoryDetails();
        }
        return rdsHistory;
    }
    
    /**
     * Writes the history for one new viewer in a single add. It adds a connection row only when no
     * row exists yet for the connection, then a resource row, then a viewer row that carries the
     * resource row's HISTORY_ID. Any exception is logged at WARNING and not rethrown, so a failed
     * insert leaves nothing for the caller to check.
     */
    public synchronized void addRCHistoryValues(long viewerId, final HashMap resMap) {
        final String sourceMethod = "RdsHistoryDetails::addRCHistoryValues";
        final Persistence persistence = SyMUtil.getPersistence();
        logger.log(Level.FINE, sourceMethod + " -> Entered!! viewer ID   : " + viewerId);
        try {
            final DataObject resultDO = persistence.constructDataObject();
            final Long resourceID = (Long) resMap.get("resourceID");
            final Row rcHistoryConnRow = this.getRcHistoryConnRow(resMap);
            if (rcHistoryConnRow != null) {
                resultDO.addRow(rcHistoryConnRow);
            }
            // Built before the viewer row because the viewer row copies HISTORY_ID from it.
            final Row rcHistoryResourceRow = this.getRcHistoryResourceRow(viewerId, resMap);
            resultDO.addRow(rcHistoryResourceRow);
            // Read from the resource row before the DataObject is saved, so the viewer row links
            // to whatever HISTORY_ID the row holds at this point.
            final Object historyId = rcHistoryResourceRow.get("HISTORY_ID");
            final Row rcHistroyViewerRow = this.getRcHistoryViewerRow(historyId, viewerId, resMap);
            resultDO.addRow(rcHistroyViewerRow);
            logger.log(Level.FINE, sourceMethod + " -> After populating all details : DataObject : " + resultDO);
            SyMUtil.getPersistence().add(resultDO);
        }
        catch (final Exception ex) {
            logger.log(Level.WARNING, sourceMethod + " -> Exception got while populating history related tables " + ex);
        }
    }
    
    /**
     * Builds an unsaved RCHistoryResource row from the map. Keys that are absent or null leave
     * their column null. A missing or non-numeric connectionID makes Long.valueOf throw, and the
     * catch then returns null.
     */
    private Row getRcHistoryResourceRow(final Long viewerID, final HashMap reshMap) {
        final String sourceMethod = "RdsHistoryDetails::getRcHistoryResourceRow";
        try {
            Long resourceID = null;
            Long customerID = null;
            String computerName = null;
            String domainName = null;
            String userName = null;
            String connectionID = null;
            if (reshMap != null) {
                if (reshMap.get("resourceID") != null) {
                    resourceID = (Long) reshMap.get("resourceID");
                }
                if (reshMap.get("computerName") != null) {
                    computerName = (String) reshMap.get("computerName");
                }
                if (reshMap.get("domainName") != null) {
                    domainName = (String) reshMap.get("domainName");
                }
                if (reshMap.get("connectionID") != null) {
                    connectionID = (String) reshMap.get("connectionID");
                }
                if (reshMap.get("userName") != null) {
                    userName = (String) reshMap.get("userName");
                }
                if (reshMap.get("customerID") != null) {
                    customerID = (Long) reshMap.get("customerID");
                }
            }
            // USER_CONFIRMATION_STATUS takes one of three values. With no settings row, or with
            // IS_PROMPT_ENABLED not equal to 1, it stays DISABLED. With the prompt enabled it is
            // ENABLED, or EXCLUDED when RDSUtil reports the resource as excluded.
            String promptEnabled = "dc.common.DISABLED";
            final Row rcSettingsRow = RDSUtil.getInstance().getRCSettingsRow(customerID);
            if (rcSettingsRow != null) {
                // The unboxing cast needs IS_PROMPT_ENABLED to hold an Integer; another type
                // throws, and the whole row build returns null.
                final int isPromptEnabled = (int) rcSettingsRow.get("IS_PROMPT_ENABLED");
                final boolean isExcluded = RDSUtil.getInstance().isPromptExcluded(resourceID);
                this.logger.log(Level.FINE, sourceMethod + " is the computer is excluded from prompt : " + isExcluded);
                if (isPromptEnabled == 1) {
                    promptEnabled = "dc.common.ENABLED";
                    if (isExcluded) {
                        promptEnabled = "dc.common.EXCLUDED";
                    }
                }
            }
            final Row historyResourceRow = new Row("RCHistoryResource");
            historyResourceRow.set("RESOURCE_ID", (Object)resourceID);
            historyResourceRow.set("LOGON_USER_NAME", (Object)userName);
            historyResourceRow.set("COMPUTER_NAME", (Object)computerName);
            historyResourceRow.set("DOMAIN_NETBIOS_NAME", (Object)domainName);
            historyResourceRow.set("CUSTOMER_ID", (Object)customerID);
            historyResourceRow.set("USER_CONFIRMATION_STATUS", (Object)promptEnabled);
            // connectionID is kept as a String in the map and parsed here, so "12345" is stored as
            // the long 12345.
            historyResourceRow.set("CONNECTION_ID", (Object)Long.valueOf(connectionID));
            return historyResourceRow;
        }
        catch (final Exception ex) {
            logger.log(Level.WARNING, sourceMethod + " -> Exception got while populating history resource table " + ex);
            return null;
        }
    }
    
    /**
     * Builds the RCHistoryViewer row for a new viewer. START_TIME is always the current clock,
     * never a value from the map, and END_TIME is left for updateRCHistoryViewer to set.
     */
    private Row getRcHistoryViewerRow(final Object historyID, final Long viewerID, final HashMap reshMap) {
        final String sourceMethod = "RdsHistoryDetails::getRcHistoryResourceRow";
        try {
            logger.log(Level.FINE, sourceMethod + " -> historyID : " + historyID + " viewerID : " + viewerID);
            String viewerIP = null;
            if (reshMap != null && reshMap.get("viewerIP") != null) {
                viewerIP = (String) reshMap.get("viewerIP");
            }
            // Milliseconds since the epoch; getTimeDuration later subtracts this value from the
            // end time.
            final long startTime = System.currentTimeMillis();
            this.logger.log(Level.FINE, sourceMethod + " -> the start Time of the viewer id -> " + viewerID + " is -> " + startTime);
            final Row historyViewerRow = new Row("RCHistoryViewer");
            historyViewerRow.set("VIEWER_ID", (Object)viewerID);
            historyViewerRow.set("HISTORY_ID", historyID);
            historyViewerRow.set("START_TIME", (Object)Long.valueOf(startTime));
            historyViewerRow.set("VIEWER_IP", (Object)viewerIP);
            return historyViewerRow;
        }
        catch (final Exception ex) {
            logger.log(Level.WARNING, sourceMethod + " -> Exception got while populating history viewer table " + ex);
            return null;
        }
    }
    
    /**
     * Returns a new RCHistoryConnection row only when no row with this CONNECTION_ID is stored,
     * and null otherwise. When several viewers share one connection, only the first inserts the
     * row. Missing keys fall back to FILE_PATH "--", FILE_STATUS 1, FILE_SIZE 0 and
     * INITIATED_SERVER 0.
     */
    private Row getRcHistoryConnRow(final HashMap reshMap) {
        final String sourceMethod = "RdsHistoryDetails::getRcHistoryConnRow";
        try {
            logger.log(Level.FINE, sourceMethod + " -> resourceID  " + reshMap.get("resourceID"));
            Long resourceID = null;
            String connectionID = null;
            String filePath = "--";
            Integer fileStatus = 1;
            // Expected as an Integer in this map, unlike updateRCHistoryConnection, which casts
            // fileSize to Long.
            Integer fileSize = 0;
            Integer initiatedServer = 0;
            String reasonMessage = "";
            if (reshMap != null) {
                if (reshMap.get("resourceID") != null) {
                    resourceID = (Long) reshMap.get("resourceID");
                }
                if (reshMap.get("connectionID") != null) {
                    connectionID = (String) reshMap.get("connectionID");
                }
                if (reshMap.get("filePath") != null) {
                    filePath = (String) reshMap.get("filePath");
                }
                if (reshMap.get("fileStatus") != null) {
                    fileStatus = (Integer) reshMap.get("fileStatus");
                }
                if (reshMap.get("fileSize") != null) {
                    fileSize = (Integer) reshMap.get("fileSize");
                }
                // Read with the upper-case key INITIATED_SERVER, while every other key in this map
                // is camel case.
                if (reshMap.get("INITIATED_SERVER") != null) {
                    initiatedServer = (Integer) reshMap.get("INITIATED_SERVER");
                }
                if (reshMap.get("reasonMessage") != null) {
                    reasonMessage = (String) reshMap.get("reasonMessage");
                }
            }
            Row historyConnRow = null;
            final Criteria custCrit = new Criteria(new Column("RCHistoryConnection", "CONNECTION_ID"), (Object)connectionID, QueryConstants.EQUAL);
            final DataObject resultDO = SyMUtil.getPersistence().get("RCHistoryConnection", custCrit);
            logger.log(Level.FINE, sourceMethod + " -> DataObject : " + resultDO);
            // A non-empty result means the connection is already recorded, so the method returns
            // null and the caller adds no connection row.
            if (resultDO.isEmpty()) {
                historyConnRow = new Row("RCHistoryConnection");
                historyConnRow.set("CONNECTION_ID", (Object)new Long(connectionID));
                historyConnRow.set("RESOURCE_ID", (Object)resourceID);
                historyConnRow.set("FILE_SIZE", (Object)new Long(fileSize));
                historyConnRow.set("FILE_PATH", (Object)filePath);
                historyConnRow.set("FILE_STATUS", (Object)fileStatus);
                historyConnRow.set("INITIATED_SERVER", (Object)initiatedServer);
                // An empty reason, which is also the default, leaves REASON_MESSAGE unset instead
                // of writing an empty string.
                if (!reasonMessage.isEmpty()) {
                    historyConnRow.set("REASON_MESSAGE", (Object)reasonMessage);
                }
            }
            return historyConnRow;
        }
        catch (final Exception ex) {
            logger.log(Level.WARNING, sourceMethod + " -> Exception got while getting RCHistoryConnection Row ", ex);
            return null;
        }
    }
    
    /**
     * Closes a viewer's history row, found by viewerID. It acts only when the stored END_TIME is
     * 0, meaning the row is still open, so repeated calls do not overwrite an earlier close. The
     * end time comes from the map's endTime when present, otherwise from the current clock.
     */
    public synchronized void updateRCHistoryViewer(final HashMap resPropMap) {
        final String sourceMethod = "RdsHistoryDetails::updateRCHistoryViewer";
        final Long viewerId = (Long) resPropMap.get("viewerID");
        final Criteria custCrit = new Criteria(new Column("RCHistoryViewer", "VIEWER_ID"), (Object)viewerId, QueryConstants.EQUAL);
        logger.log(Level.FINE, sourceMethod + " -> Entered!! Viewer ID   : " + viewerId);
        try {
            final DataObject resultDO = SyMUtil.getPersistence().get("RCHistoryViewer", custCrit);
            long endTime = System.currentTimeMillis();
            Row row = null;
            this.logger.log(Level.FINE, sourceMethod + " -> the end Time of the viewer id -> " + viewerId + " is : " + endTime);
            if (!resultDO.isEmpty()) {
                row = resultDO.getRow("RCHistoryViewer");
                logger.log(Level.FINE, sourceMethod + " -> the row is: " + row);
                // Both casts unbox the stored values, so START_TIME and END_TIME must hold Long
                // values.
                final long startTime = (long) row.get("START_TIME");
                final long endTimepresent = (long) row.get("END_TIME");
                if (endTimepresent == 0L) {
                    if (resPropMap.get("endTime") != null) {
                        final Long endTimeLong = (Long) resPropMap.get("endTime");
                        endTime = endTimeLong;
                    }
                    // Collects the session's resource, user, start, end and viewer ID for
                    // RDSUtil.sendSdpWorklog.
                    final HashMap worklogMap = new HashMap();
                    worklogMap.put("resourceID", (Long) resPropMap.get("resourceID"));
                    worklogMap.put("userName", resPropMap.get("userName"));
                    worklogMap.put("startTime", startTime);
                    worklogMap.put("endTime", endTime);
                    worklogMap.put("viewerId", viewerId);
                    // viewerType must be present once the row is open; equalsIgnoreCase on null
                    // throws, the catch logs it and nothing is written.
                    final String viewerType = (String) resPropMap.get("viewerType");
                    if (viewerType.equalsIgnoreCase("ACTIVEX")) {
                        RDSUtil.getInstance().sendSdpWorklog(worklogMap, resPropMap);
                    }
                    int timeDuration = 0;
                    // A caller-supplied duration is used as given. Otherwise minutes are derived
                    // from the stored start and the chosen end time.
                    if (resPropMap.get("duration") != null) {
                        timeDuration = (int) resPropMap.get("duration");
                    }
                    else {
                        timeDuration = this.getTimeDuration(startTime, endTime);
                    }
                    final Object viewerIP = resPropMap.get("viewerIP");
                    if (viewerIP != null) {
                        // VIEWER_IP is overwritten only when the map supplies one, so the IP
                        // recorded at creation otherwise stays.
                        row.set("VIEWER_IP", (Object)viewerIP.toString());
                    }
                    row.set("TIME_DURATION", (Object)timeDuration);
                    row.set("END_TIME", (Object)endTime);
                }
            }
            resultDO.updateRow(row);
            logger.log(Level.FINE, sourceMethod + "the Updated Row is " + row);
            SyMUtil.getPersistence().update(resultDO);
        }
        catch (final Exception ex) {
            logger.log(Level.WARNING, sourceMethod + " -> Exception got while updating RChistoryViewer Row ", ex);
        }
    }
    
    /**
     * Returns whole minutes between the two times, rounded down. Only when that is 0 does the
     * leftover second count matter: 45000 ms gives 45 s, which is above 30, so the result is 1,
     * while 30000 ms gives 0. At one minute or more no rounding applies, so 150000 ms gives 2. A
     * negative difference such as -45000 ms gives 0, because both the division and the remainder
     * are negative.
     */
    public int getTimeDuration(final long startTime, final long endTime) {
        final long timeDiff = endTime - startTime;
        int timeDuration = Long.valueOf(timeDiff / 60000L).intValue();
        if (timeDuration == 0) {
            if (timeDiff / 1000L % 60L > 30L) {
                timeDuration = 1;
            }
            else {
                timeDuration = 0;
            }
        }
        this.logger.log(Level.FINE, "RdsHistoryDetails::getTimeDuration -> the TimeDuration is : " + timeDuration);
        return timeDuration;
    }
    
    /**
     * Updates the stored connection row for connectionID and, unlike the viewer methods, is not
     * synchronized. FILE_STATUS is always written and falls back to 1 when fileStatus is missing.
     * FILE_SIZE and FILE_PATH change only when their keys are present.
     */
    public void updateRCHistoryConnection(final HashMap reshMap) {
        final String sourceMethod = "RdsHistoryDetails::getRcHistoryConnRow";
        try {
            logger.log(Level.FINE, sourceMethod + " --> resourceID  " + reshMap.get("resourceID"));
            Long resourceID = null;
            String connectionID = null;
            String filePath = "--";
            Integer fileStatus = 1;
            Long fileSize = null;
            if (reshMap != null) {
                if (reshMap.get("resourceID") != null) {
                    resourceID = (Long) reshMap.get("resourceID");
                }
                if (reshMap.get("connectionID") != null) {
                    connectionID = (String) reshMap.get("connectionID");
                }
                if (reshMap.get("filePath") != null) {
                    filePath = (String) reshMap.get("filePath");
                }
                if (reshMap.get("fileStatus") != null) {
                    fileStatus = (Integer) reshMap.get("fileStatus");
                }
                if (reshMap.get("fileSize") != null) {
                    // Expects fileSize as a Long here; an Integer in the map throws
                    // ClassCastException, and the catch logs it.
                    fileSize = (Long) reshMap.get("fileSize");
                }
            }
            Row historyConnRow = null;
            final Criteria custCrit = new Criteria(new Column("RCHistoryConnection", "CONNECTION_ID"), (Object)connectionID, QueryConstants.EQUAL);
            final DataObject resultDO = SyMUtil.getPersistence().get("RCHistoryConnection", custCrit);
            if (!resultDO.isEmpty()) {
                historyConnRow = resultDO.getRow("RCHistoryConnection");
                logger.log(Level.FINE, sourceMethod + " -> Row to Update : " + historyConnRow);
                // containsKey is true even for a null value, so a fileSize key mapped to null
                // clears FILE_SIZE.
                if (reshMap.containsKey("fileSize")) {
                    historyConnRow.set("FILE_SIZE", (Object)fileSize);
                }
                // A filePath key mapped to null writes the default "--", because the null was
                // skipped when the path was read above.
                if (reshMap.containsKey("filePath")) {
                    historyConnRow.set("FILE_PATH", (Object)filePath);
                }
                historyConnRow.set("FILE_STATUS", (Object)fileStatus);
            }
            resultDO.updateRow(historyConnRow);
            logger.log(Level.FINE, sourceMethod + " -> DataObject : " + resultDO);
            SyMUtil.getPersistence().update(resultDO);
        }
        catch (final Exception ex) {
            logger.log(Level.WARNING, sourceMethod + " -> Exception got while getting RCHistoryConnection Row ", ex);
        }
    }
    
    /**
     * Hands the upload details to the file-upload implementation that FileFactorProvider returns.
     * Any exception from it is logged and swallowed.
     */
    public void updateRdsScreenUploadDataToSummaryServer(final int fileStatus, final String connectionId, final String absoluteFileName, final Long nDataLength) {
        try {
            FileFactorProvider.getFileUploadImpl().updateRdsScreenUploadDataToSummaryServer(fileStatus, connectionId, absoluteFileName, nDataLength);
        }
        catch (final Exception e) {
            this.logger.log(Level.WARNING, "Exception while updateRdsScreenUploadDataToSummaryServer", e);
        }
    }
    
    /**
     * Reopens a viewer row by setting END_TIME to 0 and TIME_DURATION to -1. This lets the
     * END_TIME check in updateRCHistoryViewer pass again, so the next close call records a fresh
     * end time and duration. An unknown viewerId changes nothing.
     */
    public void resetEndTimeForViewerID(final Long viewerId) {
        this.logger.log(Level.INFO, "historyUpdate -> updating RChistoryViewer Row end time to 0");
        final Criteria custCrit = new Criteria(new Column("RCHistoryViewer", "VIEWER_ID"), (Object)viewerId, QueryConstants.EQUAL);
        try {
            final DataObject resultDO = SyMUtil.getPersistence().get("RCHistoryViewer", custCrit);
            Row row = null;
            if (!resultDO.isEmpty()) {
                row = resultDO.getRow("RCHistoryViewer");
                row.set("TIME_DURATION", (Object)new Integer(-1));
                row.set("END_TIME", (Object)0);
                resultDO.updateRow(row);
                logger.log(Level.FINE, "historyUpdate - the Updated Row is " + row);
                SyMUtil.getPersistence().update(resultDO);
            }
        }
        catch (final Exception ex) {
            this.logger.log(Level.WARNING, "historyUpdate -> Exception got while updating RChistoryViewer Row ", ex);
        }
    }
    
    /**
     * Records an error code as the connection's FILE_STATUS through updateRCHistoryConnection. The
     * map has no fileSize or filePath keys, so only the status changes. resId is parsed outside
     * any try, so a non-numeric value throws NumberFormatException to the caller.
     */
    public void updateErrorCode(final String resId, final String connId, final int errorCode) {
        final HashMap resMap = new HashMap();
        resMap.put("connectionID", connId);
        resMap.put("resourceID", new Long(resId));
        resMap.put("fileStatus", errorCode);
        this.logger.log(Level.INFO, "the reshma p value is " + resMap);
        getInstance().updateRCHistoryConnection(resMap);
        this.logger.log(Level.INFO, "table updated");
    }
    
    /**
     * Returns the stored FILE_PATH with each backslash doubled, so a\b becomes a\\b. The result is
     * null when no row matches or the lookup throws, including when FILE_PATH itself is null.
     */
    public String getFilePathFromDB(final Long connectionID) {
        String videoFileName = null;
        try {
            final String tblName = "RCHistoryConnection";
            final Criteria resCrit = new Criteria(Column.getColumn(tblName, "CONNECTION_ID"), (Object)connectionID, QueryConstants.EQUAL);
            final DataObject rcHistoryConnDO = SyMUtil.getPersistence().get(tblName, resCrit);
            if (rcHistoryConnDO != null && !rcHistoryConnDO.isEmpty()) {
                final Row row = rcHistoryConnDO.getRow(tblName);
                final String filePath = (String) row.get("FILE_PATH");
                videoFileName = filePath.replace("\\", "\\\\");
            }
        }
        catch (final Exception ex) {
            this.logger.log(Level.WARNING, "Exception got while getFilePathFromDB ", ex);
        }
        return videoFileName;
    }
    
    /**
     * Selects only the CONNECTION_ID and FILE_STATUS columns for the connection. The result is
     * null when no row matches or an error occurs.
     */
    public Integer getFileStatusFromDB(final Long connectionId) {
        Integer fileStatus = null;
        try {
            final Criteria connCriteria = new Criteria(Column.getColumn("RCHistoryConnection", "CONNECTION_ID"), (Object)connectionId, QueryConstants.EQUAL);
            final DataObject rcHistoryConnDO = EcSelectQuery.from("RCHistoryConnection").selectFrom("RCHistoryConnection").columns("CONNECTION_ID", "FILE_STATUS").where(connCriteria).build().getThroughPersistence();
            if (rcHistoryConnDO != null && !rcHistoryConnDO.isEmpty()) {
                final Row rcHistoryConnRow = rcHistoryConnDO.getRow("RCHistoryConnection");
                fileStatus = (Integer) rcHistoryConnRow.get("FILE_STATUS");
            }
            this.logger.log(Level.INFO, "RDSHistoryDetails::getFileStatusFromDB -> Connection Id - {0},FileStatus -{1}", new Object[] { connectionId, fileStatus });
        }
        catch (final Exception ex) {
            this.logger.log(Level.WARNING, "Exception occurred while getting file status from db ", ex);
        }
        return fileStatus;
    }
    
    /**
     * Returns false for a null or empty connectionId or resourceId. It then builds a filter on
     * RESOURCE_ID and CONNECTION_ID, both parsed as longs. In MSP mode it also requires a
     * customerId and filters on CUSTOMER_ID. It returns true only when no RCHistoryResource row
     * matches that filter. A non-numeric id throws inside the try, so the method returns false.
     */
    public boolean isValidHistoryParameters(final String connectionId, final String resourceId, final Long customerId) {
        this.logger.log(Level.INFO, "Going to validate customer ID for the given resourceId and connectionId.CustomerId - {0},ResourceId - {1},ConnectionId -{2}.", new Object[] { customerId, resourceId, connectionId });
        try {
            if (connectionId == null || connectionId.isEmpty() || resourceId == null || resourceId.isEmpty()) {
                return false;
            }
            Criteria criteria = new Criteria(Column.getColumn("RCHistoryResource", "RESOURCE_ID"), (Object)Long.valueOf(resourceId), QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("RCHistoryResource", "CONNECTION_ID"), (Object)Long.valueOf(connectionId), QueryConstants.EQUAL));
            if (CustomerInfoUtil.getInstance().isMSP()) {
                if (customerId == null) {
                    this.logger.log(Level.WARNING, "Customer id is null for MSP. So returning false.");
                    return false;
                }
                criteria = criteria.and(new Criteria(Column.getColumn("RCHistoryResource", "CUSTOMER_ID"), (Object)customerId, QueryConstants.EQUAL));
            }
            // Negates checkIfAnyRowExists, so a matching row gives false and no match gives true.
            return !EcSelectQuery.PRE_DEF.checkIfAnyRowExists("RCHistoryResource", criteria, EcSelectDBOperation::getThroughPersistence);
        }
        catch (final Exception e) {
            this.logger.log(Level.WARNING, "Exception occurred while validating customer id for MSP", e);
            return false;
        }
    }
}
