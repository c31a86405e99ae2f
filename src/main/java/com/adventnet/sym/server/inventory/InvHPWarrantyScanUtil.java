package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The HP warranty lookups that the scheduled InvHPWarrantyScanTaskScheduler runs as one batch job and
 * InvHPWarrantyScan runs for one computer. The local part: the customer and technician the schedule runs for,
 * the count of computers whose dates could not be read, the pending batch job (inventory parameter HP_JOB_ID),
 * the HP computers a job is made of (their service tag and product number), and the schedule that processes a
 * finished job's results (InvHPWarrantyResultProcessingScheduler).
 * HP's warranty service is an outside party and its API keys are not this program's: this is a plain stand-in
 * for that part. It holds no key, submits no job and reads no job status; it logs so, and a run then leaves no
 * job pending.
 */
public class InvHPWarrantyScanUtil {

    static final String JOB_ID_PARAM = "HP_JOB_ID";
    static final String RESULT_SCHEDULER = "InvHPWarrantyResultProcessingScheduler";

    private static Logger logger = Logger.getLogger("InventoryLog");
    private static String sourceClass = "InvHPWarrantyScanUtil";
    private static InvHPWarrantyScanUtil instance = null;

    /** The customer the scheduled scan runs for. */
    public static Long customerID = null;
    /** The login of the technician the scheduled scan runs for. */
    public static Long technicianID = null;

    private int failedMachines = 0;

    public static synchronized InvHPWarrantyScanUtil getInstance() {
        if (instance == null) {
            instance = new InvHPWarrantyScanUtil();
        }
        return instance;
    }

    public int getFailedMachines() {
        return failedMachines;
    }

    public void setFailedMachines(int failedMachines) {
        this.failedMachines = failedMachines;
    }

    /** Whether a submitted job waits for its status to be checked. */
    public boolean isPreviousJobPending() {
        String jobID = InvDBUtil.getInvParameter(JOB_ID_PARAM);
        return jobID != null && !jobID.trim().isEmpty();
    }

    /**
     * The HP computers of the customer (all customers when none is set) that have a service tag: each a table of
     * RESOURCE_ID, SERVICETAG and PRODUCT_NUMBER ("" when unknown).
     */
    private List getHPComputers(Long customerID) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("InvComputer"));
        query.addJoin(new Join("InvComputer", "InvManufacturer", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("InvComputer", "InvComputerExtn", new String[]{"COMPUTER_ID"}, new String[]{"COMPUTER_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("InvComputer", "Resource", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("InvComputer", "*"));
        query.addSelectColumn(Column.getColumn("InvManufacturer", "*"));
        query.addSelectColumn(Column.getColumn("InvComputerExtn", "*"));
        if (customerID != null) {
            query.setCriteria(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        }
        DataObject dataObject = SyMUtil.getPersistence().get(query);
        InvWarrantyScanUtil warrantyUtil = new InvWarrantyScanUtil();
        List computers = new ArrayList();
        Iterator rows = dataObject.getRows("InvComputer");
        while (rows.hasNext()) {
            Row computer = (Row) rows.next();
            Row maker = dataObject.getRow("InvManufacturer", new Criteria(Column.getColumn("InvManufacturer", "MANUFACTURER_ID"), computer.get("MANUFACTURER_ID"), QueryConstants.EQUAL));
            String serviceTag = (String) computer.get("SERVICETAG");
            if (maker == null || !"HP".equals(warrantyUtil.getVendorOfCurrentUser((String) maker.get("MANUFACTURER_NAME"))) || serviceTag == null || serviceTag.trim().isEmpty()) {
                continue;
            }
            Row extn = dataObject.getRow("InvComputerExtn", new Criteria(Column.getColumn("InvComputerExtn", "COMPUTER_ID"), computer.get("COMPUTER_ID"), QueryConstants.EQUAL));
            Object productNumber = extn == null ? null : extn.get("PRODUCT_NUMBER");
            Hashtable entry = new Hashtable();
            entry.put("RESOURCE_ID", computer.get("COMPUTER_ID"));
            entry.put("SERVICETAG", serviceTag);
            entry.put("PRODUCT_NUMBER", productNumber == null ? "" : productNumber);
            computers.add(entry);
        }
        return computers;
    }

    /**
     * Starts a batch job for the customer's HP computers; the job id is kept as HP_JOB_ID until its results are
     * processed. Stand-in for HP's job service: no job is submitted, so none is kept.
     */
    public void executeWarrantyScan(Hashtable scanProps, Properties proxyProps) throws DataAccessException {
        String sourceMethod = "executeWarrantyScan";
        failedMachines = 0;
        List computers = getHPComputers(customerID);
        if (computers.isEmpty()) {
            SyMLogger.info(logger, sourceClass, sourceMethod, "No HP computer with a service tag; no warranty job is needed.");
            return;
        }
        String jobID = submitJob(computers, proxyProps);
        if (jobID == null) {
            SyMLogger.info(logger, sourceClass, sourceMethod, "The warranty job of " + computers.size() + " HP computers was not submitted.");
            return;
        }
        InvDBUtil.updateInvParameter(JOB_ID_PARAM, jobID);
    }

    /** Stand-in for HP's job service: it is not reachable from this program, so no job id is given. */
    private String submitJob(List computers, Properties proxyProps) {
        SyMLogger.info(logger, sourceClass, "submitJob", "The HP warranty job service is a stand-in here; no job is submitted.");
        return null;
    }

    /**
     * Whether the pending job is finished. Stand-in for HP's job service: its status cannot be read, so the job
     * stays pending.
     */
    public boolean getStatusOfPreviousJob(Properties proxyProps) {
        SyMLogger.info(logger, sourceClass, "getStatusOfPreviousJob", "The HP warranty job service is a stand-in here; the status of job "
                + InvDBUtil.getInvParameter(JOB_ID_PARAM) + " cannot be read.");
        return false;
    }

    /**
     * Runs the result processing of the finished job from the calendar's time, every interval of the unit, by
     * enabling its schedule. The processing task is installed with the vendor's job service; without it the
     * results are left and this is logged.
     */
    public void scheduleHPWarrantyResultProcessingTask(Calendar calendar, String unitOfTime, int interval) {
        if (!ApiFactoryProvider.getSchedulerAPI().isScheduleCreated(RESULT_SCHEDULER)) {
            SyMLogger.info(logger, sourceClass, "scheduleHPWarrantyResultProcessingTask", "No " + RESULT_SCHEDULER + " is installed; the job results are not processed.");
            return;
        }
        HashMap schedulerProps = new HashMap();
        schedulerProps.put("schedulerName", RESULT_SCHEDULER);
        schedulerProps.put("startDate", new Timestamp(calendar.getTimeInMillis()));
        schedulerProps.put("timePeriod", String.valueOf(interval));
        schedulerProps.put("unitOfTime", unitOfTime);
        ApiFactoryProvider.getSchedulerAPI().updatePeriodicSchedule(schedulerProps);
        ApiFactoryProvider.getSchedulerAPI().setSchedulerState(true, RESULT_SCHEDULER);
    }

    /** Stops the result processing (its schedule, where installed). */
    public void disableResultProcessingScheduler() {
        if (ApiFactoryProvider.getSchedulerAPI().isScheduleCreated(RESULT_SCHEDULER)) {
            ApiFactoryProvider.getSchedulerAPI().setSchedulerState(false, RESULT_SCHEDULER);
        }
    }

    /**
     * The bearer token of the warranty service. Stand-in: the service's API keys are not this program's, so there
     * is none and "" is given.
     */
    public String getAuthToken(Properties proxyProps) throws DataAccessException {
        SyMLogger.info(logger, sourceClass, "getAuthToken", "The HP warranty service is a stand-in here; it holds no API key.");
        return "";
    }

    /** Marks the key the service refused as expired. Stand-in: there is no key to mark; this is logged. */
    public void markKeyAsExpired() {
        SyMLogger.info(logger, sourceClass, "markKeyAsExpired", "The HP warranty service is a stand-in here; it holds no API key to expire.");
    }

    /** Loads the next API key. Stand-in: there is no key to load, so false. */
    public boolean loadNewApiKey() {
        return false;
    }
}
