/*
 * Turns one agent scan, a DataObject of WMI rows plus AgentParams, into inventory table rows for a
 * managed computer, then passes the result on to audit history, summary refresh and integration
 * queues. The entry point resolves the name, domain, customer and resource ID, checks the resource
 * against SoM and gets an audit ID. Under POPULATION_SUMMARY_LOCK it then runs
 * populateInventoryData in a JTA transaction; that method calls the per-area populators in a fixed
 * order and returns audit IDs and change lists. After commit it queues follow-up work. The
 * singleton's isFirstScan field carries state from populateComputerData to that post-commit step.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMComputerUtil;
import com.adventnet.sym.server.admin.SoMHandler;
import com.adventnet.sym.server.agent.AgentStatusUpdator;
import com.adventnet.sym.server.integration.servicenow.ServiceNowDataSyncHandler;
import com.adventnet.sym.server.integration.servicenow.util.ServiceNowUtil;
import com.adventnet.sym.server.inventory.alerts.InvScopedAlertsUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.resource.ResourceDataProvider;
import com.me.dc.inventory.core.persistence.ReadOnlyDO;
import com.me.dc.som.core.Computer;
import com.me.dc.tools.util.WakeOnLANCoreUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.factory.DBHandlerFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.orglock.FairLockImpAPI;
import com.me.devicemanagement.framework.server.orglock.FairLockInvocationHandler;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.TransactionManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the population flow as a singleton. Most helpers are static and share the class loggers.
 * The isFirstScan flag and the inner PopulatorUtil are per instance and need the instance that
 * getInstance() hands out.
 */
public class InvDataPopulator {

	/**
	 * Class label passed to each SyMLogger call, so log lines from any method here name this class
	 * alongside their own method label.
	 */
	private static String sourceClass = "InvDataPopulator";
	/**
	 * Created lazily by getInstance(). The static populateInventoryDetails overload reads this
	 * field directly instead of calling getInstance(), so it relies on an earlier getInstance()
	 * call having filled it.
	 */
	private static InvDataPopulator dataPopulator = null;
	/**
	 * Keys handed to FairLockInvocationHandler.execute. COMP_ADD_LOCK wraps the InvComputer insert
	 * and COMP_UPDATE_LOCK the in-memory InvComputer update. The two STATUS locks wrap the
	 * InvClientScanStatus insert and update. The public POPULATION_SUMMARY_LOCK wraps a whole
	 * population run and can be used as a key outside this class as well.
	 */
	private static final Integer COMP_ADD_LOCK = new Integer(1);
	private static final Integer COMP_UPDATE_LOCK = new Integer(1);
	private static final Integer STATUS_ADD_LOCK = new Integer(1);
	private static final Integer STATUS_UPDATE_LOCK = new Integer(1);
	public static final Integer POPULATION_SUMMARY_LOCK = new Integer(1);

	/**
	 * Receives the DB_UPDATED_TIME refresh messages written after commit, kept apart from the
	 * general inventory log.
	 */
	private static Logger summaryLogger = Logger.getLogger("InvSummaryGenerationLog");

	/**
	 * Set to true by populateComputerData when it inserts a new InvComputer row, read after commit
	 * to refresh hardware and software DB_UPDATED_TIME, and reset to false in the finally block of
	 * the population lambda. It lives on the singleton, so every population run reads and writes
	 * this same flag.
	 */
	private boolean isFirstScan = false;
	public void setFirstScan(boolean isFirstScan) {
		this.isFirstScan = isFirstScan;
	}
	public boolean getFirstScan() {
		return this.isFirstScan;
	}

	/**
	 * logger takes step-by-step tracing, log takes the short per-computer storage messages, and
	 * dataPopulationLogger gets a second copy of failures caught in the population lambda.
	 */
	private static Logger logger = Logger.getLogger("InventoryLog");
	private static Logger log = Logger.getLogger("InvSummaryLog");
	private static Logger dataPopulationLogger = Logger.getLogger("InvDataPopulationExceptionLog");
	public static StringBuilder hwComponentsUpdated = new StringBuilder();

	/**
	 * Private, so the only instance comes from getInstance().
	 */
	private InvDataPopulator() {
	}

	/**
	 * Class Name           : PopulatorUtil
	 * Purpose              : To track if the current scan needs to track history or not
	 */
	class PopulatorUtil {

	    /**
	     * Starts true, so history is recorded unless populateComputerData finds that the scanned
	     * service tag differs from the stored one. A fresh PopulatorUtil is made for each
	     * populateInventoryData call, so a false value never carries over to the next scan.
	     */
	    private boolean isHistoryNeeded = Boolean.TRUE;

	    public PopulatorUtil(){

	    }
	    /**
	     * This method is to set the history value if the current scan needs to track history or not
	     * @param val the value
	     */
	    public void setHistoryNeeded(boolean val){
	        isHistoryNeeded = val;
	    }
	    /**
	     * This method is to get the isHistoryNeeded value
	     * @return true if history is needeed else false
	     */

	    public boolean isHistoryNeeded(){
	        return isHistoryNeeded;
	    }
	}

	/**
	 * Lazy singleton. Synchronizing on the class means concurrent first calls still create only
	 * one instance.
	 */
	public synchronized static InvDataPopulator getInstance() {
		if (dataPopulator == null) {
			dataPopulator = new InvDataPopulator();
		}
		return dataPopulator;
	}

	/**
	 * Delegates to populateInventoryDetails(DataObject, boolean, DCQueueData) without queue data
	 * @throws SyMException 
	 */
	
	public static void populateInventoryDetails(DataObject wmidataDO, boolean isSWNotification) throws SyMException  {
		try {
			dataPopulator.populateInventoryDetails(wmidataDO, isSWNotification, null);
		}catch(InventoryDataPopulationException ex) {
			throw new SyMException(1001, ex);
		}
	}
	
	private static void addToPostPopulationQueue(java.util.Properties props, DCQueueData dcQData) {
	}

	/**
	 * Reads the RESOURCE_ID entry of the agent's AgentParams rows and parses it as a Long. Returns
	 * null when the row or its value is missing; a non-numeric value throws NumberFormatException
	 * to the caller. getComputerAndDomainName turns the null into 0.
	 */
	private Long getResourceID(DataObject wmiDO) throws Exception {
		Criteria criteria = new Criteria(new Column("AgentParams", "PARAM_NAME"), "RESOURCE_ID", 0);
		Row row = wmiDO.getRow("AgentParams", criteria);
		if (row != null) {
			Object resID = row.get("PARAM_VALUE");
			if (resID != null) {
				return Long.parseLong(resID.toString());
			}
		}
		return null;
	}

	/**
	 * General AgentParams lookup by PARAM_NAME that returns the raw PARAM_VALUE object, or null
	 * when no row matches or the value is null. populateInventoryDetails uses it for
	 * LOGGED_ON_USER.
	 */
	public Object getAgentParamValue(DataObject wmiDO, String paramName) throws Exception {
		Criteria criteria = new Criteria(new Column("AgentParams", "PARAM_NAME"), paramName, 0);
		Row row = wmiDO.getRow("AgentParams", criteria);
		if (row != null) {
			Object paramValue = row.get("PARAM_VALUE");
			if (paramValue != null) {
				return paramValue;
			}
		}
		return null;
	}
	
	/**
	 * This will populate inventory details which is done in 2 parts. populating all the inventory details in different component tables and updating the graph entry table after generating the AuditIDs for all the scan and Operating system. The population runs in a transaction.
	 * @param wmidataDO -> WMi details in DO Format
	 * @param isSWNotification -> Notification about SW Scan occured
	 * @param dcQData -> Queue data of the scan being processed.
	 */
    @SuppressWarnings({ "rawtypes", "unchecked", "resource" })
	public void populateInventoryDetails(final DataObject wmidataDO, final boolean isSWNotification, final DCQueueData qData) throws InventoryDataPopulationException{
		
    	String sourceMethod = "populateInventoryDetails";
		SyMLogger.info(logger, sourceClass, sourceMethod, "Function is called.");
		// Read once before locking. It picks the scoped disk space alert reset inside the
		// transaction instead of the InvUtil one.
		boolean isNewAlertFlow = InvDBUtil.isFeatureParamEnabled("INV_NEW_ALERTS_FLOW");
		// The whole run is built as a FairLockImpAPI lambda and executed under
		// POPULATION_SUMMARY_LOCK at the end of this method; the customer argument is not read.
		// Variables are declared before the try so the catch and finally blocks can use whatever
		// was resolved before a failure, for example a resID still null when the name lookup
		// threw.
		FairLockImpAPI fairLockImp = customer -> {
            String strComputer = null;
            String strDomain = null;
            String uniqueValue =null;//To uniquely identify the machine
            Long resID = null, resIDInSOM = null;
            Long auditID = null;
            Long custID = null;
            Object osType =null;
            // auditIDs, swAuditList and hwAuditList start empty and are filled from the JSON that
            // populateInventoryData returns. They are then copied into the post-population queue
            // payload.
            java.util.ArrayList auditIDs = new java.util.ArrayList();
			String loggedOnUser = null;
			JSONArray swAuditList=new JSONArray();
			JSONArray hwAuditList=new JSONArray();
			// Passed into populateInventoryData, which appends driver audit entries to this same
			// list object; nothing after commit reads it again.
			List deviceAuditList = new ArrayList();
            try {
                // getting Computer and Domain name
                // throws exception if computer/domain name not present
                HashMap retStr = getComputerAndDomainName(wmidataDO);
                // getComputerAndDomainName throws unless it can fill all five keys, so these reads
                // find a value. RESOURCE_ID is 0 when the agent sent none, and UNIQUE_VALUE is
                // '--' when none was found.
                strComputer = retStr.get("COMPUTER_NAME").toString();
                strDomain = retStr.get("DOMAIN_NETBIOS_NAME").toString();
                custID = new Long(retStr.get("CUSTOMER_ID").toString());
                uniqueValue = retStr.get("UNIQUE_VALUE").toString();
                resID = Long.parseLong(retStr.get("RESOURCE_ID").toString());
                // Falls back to '--' when the agent sent no LOGGED_ON_USER entry. The value only
                // goes into the post-population payload.
                loggedOnUser = (getInstance().getAgentParamValue(wmidataDO, "LOGGED_ON_USER") != null)?getInstance().getAgentParamValue(wmidataDO, "LOGGED_ON_USER").toString():"--";
                osType = InvDBUtil.getOSTypeForComputerTable(wmidataDO);
                // osType is cast to Integer here, so getOSTypeForComputerTable has to return an
                // Integer or null; anything else raises ClassCastException, which lands in the
                // outer catch.
                Computer computer = new Computer(strComputer,strDomain,custID,uniqueValue,(Integer)osType);
    			resIDInSOM = SoMComputerUtil.getInstance().getManagedCompResourceId(computer);
    			// An agent that sent no RESOURCE_ID, mapped to 0, takes the SoM ID. Example: the
    			// agent sends 0 and SoM returns 1234, so resID becomes 1234 and the check below
    			// passes. If the agent sends 555 while SoM returns 1234, population is skipped
    			// with an info log. A null SoM ID also skips.
    			if(resID.compareTo(0l) == 0){
    				resID = resIDInSOM;
    			}
                if(resIDInSOM != null && resID.compareTo(resIDInSOM)==0){
					try {
						Criteria criteria = new Criteria(Column.getColumn("Computer", "RESOURCE_ID"), resID, 0);
						InvLogger.getInstance().getLogObject().put("osType",osType);
						// When the Computer table has no row for this resource, AgentStatusUpdator
						// is asked to add or update one carrying only OS_PLATFORM. An existing row
						// is not touched here.
						if(DataAccess.get("Computer",criteria).isEmpty()) {
							Properties props = new Properties();
							props.put("OS_PLATFORM", osType);
							SyMLogger.debug(log, sourceClass, sourceMethod, strComputer+" Going to update Computer Table from Inventory with props : " + props);
							AgentStatusUpdator.getInstance().addOrUpdateComputerInfo(resID, props);
						}
						// The audit ID is obtained before tm.begin(), so the entry getAuditID may
						// create is not inside the transaction begun below. Any failure up to this
						// point is wrapped as InventoryDataPopulationException and reaches the
						// outer catch.
						auditID = getAuditID(resID, wmidataDO, isSWNotification);
					} catch (Exception ex) {
						throw new InventoryDataPopulationException(ex);
					}
                    TransactionManager tm = SyMUtil.getUserTransaction();
                    try {
                		// Timeout in seconds, as JTA setTransactionTimeout takes it: 600 in SaaS
                		// and 900 otherwise. It is set before begin() so that it applies to the
                		// transaction started next.
                		int transTimeOut = CustomerInfoUtil.isSAS()? 600 : 900 ;
                		tm.setTransactionTimeout(transTimeOut);
                        tm.begin();
                        // All table writes of the scan happen inside this call. The returned JSON
                        // carries auditIDs, which are reparsed into Longs, plus the hardware and
                        // software audit arrays that replace the empty ones declared above.
                        JSONObject auditObject = populateInventoryData(strComputer, strDomain, resID, auditID, wmidataDO, custID, qData, osType, swAuditList, hwAuditList, deviceAuditList);
                        // The audit ID list goes through its JSON string form and each element is
                        // parsed as a Long. For example [101,102] adds the Longs 101 and 102.
                        JSONArray auditsArray = new JSONArray(auditObject.get("auditIDs").toString());
	                    for (int i = 0; i < auditsArray.length(); i++) {
	                        auditIDs.add(Long.parseLong(auditsArray.get(i).toString()));
	                    }
	                    swAuditList = (JSONArray)auditObject.get("swAuditList");
	                    hwAuditList=(JSONArray)auditObject.get("hwAuditList");
	                    if(isNewAlertFlow) {
	                    	InvScopedAlertsUtil invScopedAlertsUtil = new InvScopedAlertsUtil();
	                    	invScopedAlertsUtil.checkAndResetDiskSpaceAlertsForTarget(resID, custID);
	                    }else {
	                    	InvUtil.checkAndResetDiskSpaceAlerts(resID, custID);
	                    }
	                    // Marks the scan successful inside the transaction, before commit.
	                    // setClientScanStatus logs its own exceptions instead of throwing, so it
	                    // does not trigger the rollback below.
	                    setClientScanStatus(strComputer, resID, true);
                        tm.commit();

			// Everything from here to updateScanParams runs after commit. A failure in it does not
			// undo the stored inventory, but the catch blocks below still handle it.
			CustomerInfoUtil.getInstance();
                        if (!CustomerInfoUtil.isSAS() && qData != null) {
                            // Not reached in SaaS or without queue data. With inventory
                            // integration on and the customer mapped, addDatatoSDPQueue reads
                            // qData.queueDataType.
                            addDatatoSDPQueue(resID, strComputer, strDomain, custID, qData, String.valueOf(auditID));
                        }
                        // Service graph mode queues with posting type SGC. Otherwise, when
                        // ServiceNow is enabled (value 1) and the last data sync did not fail, it
                        // queues with SOAP. A null sync-failed flag leads to the 'not adding' log,
                        // the same as a failed sync.
                        ServiceNowUtil serviceNowUtil = ServiceNowUtil.getInstance();
                        if(serviceNowUtil.getIsServiceGraphEnabled()){
                            SyMLogger.info(logger, sourceClass, sourceMethod, "--------------------------------------------");
                            SyMLogger.info(logger, sourceClass, sourceMethod, "     Adding to servicenow queue");
                            addToServiceNowQueue(resID, strComputer, strDomain, custID, qData, "SGC"); 
                            SyMLogger.info(logger, sourceClass, sourceMethod, "  Done Adding to servicenow queue");
                            SyMLogger.info(logger, sourceClass, sourceMethod, "--------------------------------------------");
                        }else{
                          if((serviceNowUtil.getIsServiceNowEnabled() != null) && (serviceNowUtil.getIsServiceNowEnabled() == 1)){
                            ServiceNowDataSyncHandler serviceNowDataSyncHandler = ServiceNowDataSyncHandler.getInstance();
                            if((serviceNowDataSyncHandler.getIsDatasyncFailed() != null) && (!serviceNowDataSyncHandler.getIsDatasyncFailed())){
                                SyMLogger.info(logger, sourceClass, sourceMethod, "--------------------------------------------");
                                SyMLogger.info(logger, sourceClass, sourceMethod, "     Adding to servicenow queue");
                                addToServiceNowQueue(resID, strComputer, strDomain, custID, qData, "SOAP");
                                SyMLogger.info(logger, sourceClass, sourceMethod, "  Done Adding to servicenow queue");
                                SyMLogger.info(logger, sourceClass, sourceMethod, "--------------------------------------------");
                            }else{
                                SyMLogger.info(logger, sourceClass, sourceMethod, "Not adding to servicenow queue since the servicenow database sync is failed");
                            }
                          }
			}
                        // Records scan parameters for a successful run. The failure paths below
                        // make the same call but pass true as the ninth argument where this call
                        // passes false.
                        InventoryDataPopulator.getInstance().updateScanParams(strComputer, strDomain, resID, 1, false, 0l, 0l, true, false, false);
                    }catch(InventoryDataPopulationException ex) {
                    	try { 
                    		tm.rollback();
                            SyMLogger.info(log, sourceClass, sourceMethod, strComputer + " : Data storage error occured while populating asset data. Scanning failed.");
                           setClientScanStatus(strComputer, resID, false);
                           InvDBUtil.markCompleteSummaryAsNotUpToDate(resID, custID);
                           InventoryDataPopulator.getInstance().updateScanParams(strComputer, strDomain, resID, 1, false, 0l, 0l, true, true, false);							
                            if(resID != null) {
                            	InvAuditPopulator.updateAuditToComputerRel(auditID, resID, new Integer(0));
                            }
                        } catch (Exception ex1) {
                            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception during DB rollback for : " + strComputer, ex1);
                        }
                    	throw ex;
                    }catch (Exception ex) {
                        try { 
                            tm.rollback();
                            InventoryDataPopulator.getInstance().updateScanParams(strComputer, strDomain, resID, 1, false, 0l, 0l, true, true, false);
                        } catch (Exception ex1) {
                            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception during DB rollback for : " + strComputer, ex1);
                        }
                        throw new InventoryDataPopulationException(ex);
                    }
                    // Post population we have to update the Audit Device Details of all computers Associated with this Audit ID
                    try {	
                		// Payload for the inv-post-population-data queue: computer, resource,
                		// notification flag, audit IDs, domain, customer, both audit lists and the
                		// logged-on user. Null lists are replaced by empty ones, and loggedOnUser
                		// is added after the debug line, so that line does not show it.
                		JSONObject props = new JSONObject();
                		props.put("strComputer", strComputer);
                		props.put("resID", resID);
                		props.put("isSWNotification", isSWNotification);
						props.put("auditID", auditIDs==null?new ArrayList():auditIDs);
						props.put("strDomain", strDomain);
						props.put("custID", custID);
						props.put("swAuditList", swAuditList==null?new ArrayList():swAuditList);
                		props.put("hwAuditList", hwAuditList==null?new ArrayList():hwAuditList);
						SyMLogger.debug(logger, sourceClass, sourceMethod, "props : " + props);
						props.put("loggedOnUser",loggedOnUser);
						SyMLogger.debug(logger, sourceClass, sourceMethod, "Adding post population data to queue for computer : " + strComputer);
						DCQueueData postPopupationQData = new DCQueueData();
						postPopupationQData.postTime = System.currentTimeMillis();
				        // The file name is computer-domain-customer-millis.txt, for example
				        // PC1-CORP-5-<current millis>.txt, so two scans of one computer get
				        // distinct names.
				        postPopupationQData.fileName = strComputer + "-" + strDomain + "-" + custID + "-" + System.currentTimeMillis() + ".txt";
				        postPopupationQData.customerID = custID;
				        postPopupationQData.queueData = props.toString();
				        postPopupationQData.queueDataType = 1;
						// On a first scan, which means populateComputerData inserted the
						// InvComputer row, DB_UPDATED_TIME for both hardware and software of this
						// resource is refreshed in one call before the per-item refreshes below.
						if(getFirstScan()) {
							SyMLogger.info(summaryLogger, sourceClass, sourceMethod, "InvDataPopulator - Updating hardware and software DB_UPDATED_TIME, First Scan. Resource: {0}", new Object[]{resID});
							InvSummaryGeneration.newInstance().updateDBUpdatedTimeForSWAndHW(new Long[] { resID });
						}
						// Collects SOFTWARE_ID from each non-empty audit entry and refreshes those
						// software items' DB_UPDATED_TIME; empty JSON objects are skipped.
						// Example: [{SOFTWARE_ID:7},{},{SOFTWARE_ID:9}] refreshes 7 and 9.
						if (swAuditList != null && swAuditList.length() > 0) {
							ArrayList softwareIDs = new ArrayList<Long>();
							int size = swAuditList.length();
							for (int i = 0; i < size; i++) {
								JSONObject hash = swAuditList.getJSONObject(i);
								if (hash.length() > 0) {
									softwareIDs.add(Long.parseLong(hash.get("SOFTWARE_ID").toString()));
								}
							}
							SyMLogger.info(summaryLogger, sourceClass, sourceMethod, "InvDataPopulator - Updating software DB_UPDATED_TIME. Resource: {0} Audit ID: {1}", new Object[]{resID, auditID});
							InvSummaryGeneration.newInstance().updateDBUpdatedTimeForSW((Long[]) softwareIDs.toArray(new Long[0]));
						}
						// The same pass for hardware, reading HARDWARE_ID from each non-empty
						// entry of hwAuditList.
						if (hwAuditList != null && hwAuditList.length() > 0) {
							ArrayList hardwareIDs = new ArrayList<Long>();
							int size = hwAuditList.length();
							for (int i = 0; i < size; i++) {
								JSONObject hash = hwAuditList.getJSONObject(i);
								if (hash.length() > 0) {
									hardwareIDs.add(Long.parseLong(hash.get("HARDWARE_ID").toString()));
								}
							}
							SyMLogger.info(summaryLogger, sourceClass, sourceMethod, "InvDataPopulator - Updating hardware DB_UPDATED_TIME. Resource: {0} Audit ID: {1}", new Object[]{resID, auditID});
							InvSummaryGeneration.newInstance().updateDBUpdatedTimeForHW((Long[]) hardwareIDs.toArray(new Long[0]));
						}
						// Queued last, after the summary timestamps were refreshed. The same JSON
						// string serves as both the queueData field and the object handed to the
						// queue.
						DCQueueHandler.addToQueue("inv-post-population-data", postPopupationQData, props.toString()); //No I18N
                    } catch (Exception ex) {
                    	throw new InventoryDataPopulationException(ex);
                    }
                }
                else {
                	// Reached when SoM has no managed resource for the computer, or its ID differs
                	// from the one the agent sent. Nothing is written, and the finally block still
                	// runs.
                	SyMLogger.info(logger, sourceClass, sourceMethod, "Skipping Inventory Data Population as Resource id is not present in SOM!");
                }
            } catch(Exception ex1) {// Process of getting computer/domain name failed
               SyMLogger.error(logger, sourceClass, sourceMethod, "Exception during getting resource details from agent xml : " + strComputer, ex1);
                SyMLogger.error(dataPopulationLogger, sourceClass, sourceMethod, "Exception while populating inventory data : ", ex1);
                // In SDP integration modes the failure is also written to the SDP access log with
                // code 4 and the error message. A failure of that logging is only warned about, so
                // the original exception still propagates.
                if(SolutionUtil.getInstance().isAEIntegrationMode() || SolutionUtil.getInstance().isIntegrationMode()){
	                try {
	                	SDPInvDataPopulator.getInstance().setSdpAccessLog(4, strComputer+"."+strDomain, String.valueOf(auditID), "--", ex1.getMessage() );
	                }catch(Exception exp){
	                	Logger.getLogger("SDPIntegrationLogger").log(Level.WARNING, "Exception while SDPLogger updation : ", exp);
	                }
                }
                throw new InventoryDataPopulationException(ex1);
            }finally {
            	setFirstScan(false);
    			InventoryDataPopulator.updateScanCompleteDetails(resID);
            }
			// The lambda returns null; the result of execute is not read here.
			return null;
		};
		// Any Exception escaping the locked block, including the InventoryDataPopulationException
		// thrown inside it, is caught here, logged and rethrown as
		// InventoryDataPopulationException to callers of this method.
		try {
			FairLockInvocationHandler.execute(POPULATION_SUMMARY_LOCK, fairLockImp);
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception during getting resource details from agent xml : " + fairLockImp, e);
            if (e instanceof InventoryDataPopulationException) {
                throw (InventoryDataPopulationException) e;
            }
            throw new InventoryDataPopulationException(e);
        }

    }



	/**
	 * From this Method we are processing the individual Inventory Data
	 * @param dcQData The Queue Data for which the data is processed
	 * @throws InventoryDataPopulationException --> If Error occur while population we will get this exception
	 */
	private JSONObject populateInventoryData(String strComputer, String strDomain, Long resID, Long auditID,DataObject wmidataDO, Long custID,DCQueueData dcQData, Object osType, JSONArray swAuditList, JSONArray hwAuditList,List deviceAuditList) throws InventoryDataPopulationException {

		String sourceMethod = "populateInventoryDetails";
		// invStartTime brackets the whole population, both for the total time log and for the end
		// entry in the processing log.
		Long invStartTime = System.currentTimeMillis();
		InvLogger logModel = InvLogger.getInstance();
		// IDs in this list switch off the driver, certificate, services and shares steps below.
		// Computer, system users, hardware, software, groups, computer extension, security and
		// virtual machine steps run on every scan.
		ArrayList<Integer> excludedClassList = InvScanSettingsUtil.getExcludedClassList(custID);
		InvWMIDataHandler.ifNewWMIData(wmidataDO);
		SyMLogger.info(logger, sourceClass, sourceMethod, "Function is called.");
		try {
			// Holds the history flag for this scan only. populateComputerData may clear it, and
			// the history decision below reads it.
			PopulatorUtil populatorUtil = new PopulatorUtil();
			SyMLogger.info(logger, sourceClass, sourceMethod,"======================================");
			SyMLogger.info(logger, sourceClass, sourceMethod, "Client Name : " + strComputer);
			SyMLogger.info(logger, sourceClass, sourceMethod, "Domain Name : " + strDomain);
			SyMLogger.info(logger, sourceClass, sourceMethod,"Data Population started");
			SyMLogger.info(logger, sourceClass, sourceMethod,"-----------------------------------");

			//Data Population File Handling
			dataPopulationFileHandling();
			// Writes the start entry to InvProcessingLog with '0' for end time and time taken; the
			// matching end entry is written only after a successful run.
			dataPopulationEntries(strComputer,"Full",(Calendar.getInstance().getTime()).toString(),"0","0");

			// The InvLogger object collects client, resource and audit IDs, per-step timings keyed
			// by the class ID strings used below, record counts and finally totalTime and
			// scanStatus.
			logModel.getLogObject().put("clientName", strComputer);
			logModel.getLogObject().put("resourceID", resID);
			logModel.getLogObject().put("auditID", auditID);
			logModel.addNestedObject(InventoryDataPopulator.populationTime);
			logModel.addNestedObject(InventoryDataPopulator.recordCounts);
			
			// Computer
			SyMLogger.info(logger, sourceClass, sourceMethod, "Populating Computer Data...........");
			Long startTime = System.currentTimeMillis();
			// This local shadows the isFirstScan field. It is true only when populateComputerData
			// inserted a new InvComputer row, and it is passed to the hardware, software, driver
			// and certificate populators.
			boolean isFirstScan=false;
			isFirstScan =populateComputerData(strComputer, resID, wmidataDO, osType,populatorUtil);   
			Long endTime = System.currentTimeMillis();
			SyMLogger.info(logger, sourceClass, sourceMethod, "Time taken for populating computer data is : " + (endTime - startTime) + " ms");
			logModel.addDataToNestedObject(InventoryDataPopulator.populationTime, Integer.toString(20), endTime - startTime);

			// Operating System
			SyMLogger.info(logger, sourceClass, sourceMethod, "Populating Operating System Data...");
			startTime = System.currentTimeMillis();
			// bIsChangeOccured is never set to true in this method, so the history decision below
			// depends only on the first-scan flag, the three audit lists and PopulatorUtil.
			boolean bIsChangeOccured = false;
			endTime = System.currentTimeMillis();
			SyMLogger.info(logger, sourceClass, sourceMethod, "Time taken for populating OS data is : " + (endTime - startTime) + " ms");

			// System Users
			SyMLogger.info(logger, sourceClass, sourceMethod, "Populating System Users Data...");
			startTime = System.currentTimeMillis();
			populateSysUsersData(strComputer,resID,wmidataDO,custID);
			endTime = System.currentTimeMillis();
			SyMLogger.info(logger, sourceClass, sourceMethod, "Time taken for populating system users data is : " + (endTime - startTime) + " ms");
			logModel.addDataToNestedObject(InventoryDataPopulator.populationTime, Integer.toString(29), endTime - startTime);

			// Hardware
			SyMLogger.info(logger, sourceClass, sourceMethod, "Populating Hardware Data...........");
			startTime = System.currentTimeMillis();
			// The result replaces the hwAuditList parameter locally. The caller gets it back only
			// through the returned JSON object, not through its own reference; the same holds for
			// swAuditList.
			hwAuditList = populateHWData(strComputer, resID, wmidataDO, isFirstScan, custID, strDomain, false);
			endTime = System.currentTimeMillis();
			SyMLogger.info(logger, sourceClass, sourceMethod, "Time taken for populating hw data is : " + (endTime - startTime) + " ms");

			// Software
			SyMLogger.info(logger, sourceClass, sourceMethod, "Populating Software Data...........");
			startTime = System.currentTimeMillis();

			// The software rows of the scan are indexed into a hash once and handed to the
			// software populator along with the WMI data.
			Hashtable softwareHash = InvWMIDataHandler.addWmiDOToMasterHash(18, wmidataDO);
			swAuditList = populateSWData(strComputer, resID, wmidataDO, isFirstScan, custID, auditID, softwareHash, false);
			endTime = System.currentTimeMillis();
			SyMLogger.info(logger, sourceClass, sourceMethod, "Time taken for populating sw data is : " + (endTime - startTime) + " ms");
			logModel.addDataToNestedObject(InventoryDataPopulator.populationTime, Integer.toString(18), endTime - startTime);

			startTime = System.currentTimeMillis();
			// When updateSWListAlert returns true, the software changes are dropped in favour of
			// an empty array. No software audit history is then written, and no per-software
			// DB_UPDATED_TIME refresh happens after commit.
			swAuditList = (InvUtil.updateSWListAlert(resID))? new JSONArray(): swAuditList;
			endTime = System.currentTimeMillis();
			SyMLogger.info(logger, sourceClass, sourceMethod, "Time taken for Remove Software alert entry based on component flow change is : " + (endTime - startTime) + " ms");

			// Device Drivers
			if(!excludedClassList.contains(42))
			{
				// Driver audit entries are appended to the caller's deviceAuditList, which the
				// history step below reads.
				SyMLogger.info(logger, sourceClass, sourceMethod, "Populating Device Driver Data...........");
				startTime = System.currentTimeMillis();
				deviceAuditList.addAll(populateDeviceDriverData(strComputer, resID, wmidataDO, isFirstScan, custID, auditID, null, false));
				endTime = System.currentTimeMillis();
				SyMLogger.info(logger, sourceClass, sourceMethod, "Time taken for populating Device Driver data is : "
						+ (endTime - startTime) + " ms");
				logModel.addDataToNestedObject(InventoryDataPopulator.populationTime, Integer.toString(42), endTime - startTime);
			}
			//Certificate data handling
			if(!excludedClassList.contains(47))
			{
				SyMLogger.info(logger, sourceClass, sourceMethod, "Populating Certificate Data...........");
				startTime = System.currentTimeMillis(); 
				Hashtable certificateHash = InvWMIDataHandler.addWmiDOToMasterHash(47,wmidataDO);
				populateCertificateData(strComputer, resID, wmidataDO, isFirstScan, custID, certificateHash, false);
				endTime = System.currentTimeMillis();
				SyMLogger.info(logger, sourceClass, sourceMethod, "Time taken for populating Certificate data is : "+ (endTime - startTime) + " ms");
				logModel.addDataToNestedObject(InventoryDataPopulator.populationTime, Integer.toString(47), endTime - startTime);
			}

			//Services data handling
		if(!excludedClassList.contains(31))
			{
				SyMLogger.info(logger, sourceClass, sourceMethod, "Populating Services Data...");
				startTime = System.currentTimeMillis();
				Hashtable servicesHash = InvWMIDataHandler.addWmiDOToMasterHash(31, wmidataDO);
				SyMLogger.info(logger, sourceClass, sourceMethod, "Services Interim time : " +( System.currentTimeMillis() - startTime));
				populateServicesData(strComputer, resID, wmidataDO, custID, servicesHash);
				endTime = System.currentTimeMillis();
				SyMLogger.info(logger, sourceClass, sourceMethod, "Time taken for populating services data is : " + (endTime - startTime) + " ms");
				logModel.addDataToNestedObject(InventoryDataPopulator.populationTime, Integer.toString(31), endTime - startTime);
			}

			// Groups
			
			SyMLogger.info(logger, sourceClass, sourceMethod, "Populating Groups Data...");
			// Group rows are cleared through deleteSystemDetails before repopulating. No exclusion
			// check guards this step, so it runs on every scan.
			deleteSystemDetails("InvGroups", resID);
			startTime = System.currentTimeMillis();
			populateGroupsData(strComputer, resID, wmidataDO, custID);
			endTime = System.currentTimeMillis();
			SyMLogger.info(logger, sourceClass, sourceMethod, "Time taken for populating groups data is : " + (endTime - startTime) + " ms");
			logModel.addDataToNestedObject(InventoryDataPopulator.populationTime, Integer.toString(32), endTime - startTime);
			
			// Share
			if(!excludedClassList.contains(30))
			{
				SyMLogger.info(logger, sourceClass, sourceMethod, "Populating Shares Data...");           
				// Shares are cleared and refilled only when their ID is not excluded; when it is
				// excluded, the old share rows remain.
				deleteSystemDetails("InvShares", resID);
				startTime = System.currentTimeMillis();
				populateSharesData(strComputer, resID, wmidataDO, custID);
				endTime = System.currentTimeMillis();
				SyMLogger.info(logger, sourceClass, sourceMethod, "Time taken for populating shares data is : " + (endTime - startTime) + " ms");
				logModel.addDataToNestedObject(InventoryDataPopulator.populationTime, Integer.toString(30), endTime - startTime);
			}
			SyMLogger.info(logger, sourceClass, sourceMethod, "Populating InvComputerExtn Data...");
			startTime = System.currentTimeMillis();
			// Writes the model number, HP product number and Mac SIP values to InvComputerExtn.
			// The method catches only DataAccessException itself.
			populateComputerExtnData(strComputer, resID, wmidataDO, custID);
			endTime = System.currentTimeMillis();
			SyMLogger.info(logger, sourceClass, sourceMethod, "Time taken for populating InvComputerExtn data is : " + (endTime - startTime) + " ms");
			
			SyMLogger.info(logger, sourceClass, sourceMethod, "Populating Security Compliance Data...");
			startTime = System.currentTimeMillis();
			// The BitLocker, antivirus and both firewall populators delete the computer's stored
			// rows and rewrite them from this scan, so a class absent from the scan leaves no
			// rows. BitLocker can carry over an earlier AVAILABLE key status.
			populateBitlockerStatus(resID, wmidataDO);
			populateAntivirusStatus(resID, wmidataDO);
			populateWindowsFirewallStatus(resID, wmidataDO);
			populateFirewallStatus(resID, wmidataDO);
			populateMacSecurityStatus(resID, wmidataDO);
			endTime = System.currentTimeMillis();
			SyMLogger.info(logger, sourceClass, sourceMethod, "Time taken for populating Security Compliance data is : " + (endTime - startTime) + " ms");
		    
			SyMLogger.info(logger, sourceClass, sourceMethod, "Populating Virtual Machine Data...");
			startTime = System.currentTimeMillis();
			populateVirtualMachine(resID, wmidataDO);
			endTime = System.currentTimeMillis();
			SyMLogger.info(logger, sourceClass, sourceMethod, "Time taken for populating Virtual Machine data is : " + (endTime - startTime) + " ms");
			
			SyMLogger.info(logger, sourceClass, sourceMethod,"-----------------------------------");
			SyMLogger.info(logger, sourceClass, sourceMethod, "Data Population ended.");

			SyMLogger.info(logger, sourceClass, sourceMethod, "--------------------------------------------");
			SyMLogger.info(logger, sourceClass, sourceMethod, "     Adding warranty details to queue");
			// The warranty lookup is queued with type 2 during population. addWarrantyDOToQueue
			// logs its own errors instead of throwing, so it does not fail the transaction.
			addWarrantyDOToQueue(resID, strComputer, strDomain, custID, dcQData, 2);
			SyMLogger.info(logger, sourceClass, sourceMethod, "  Done Adding warranty details to queue");
			SyMLogger.info(logger, sourceClass, sourceMethod, "--------------------------------------------");

			SyMLogger.info(logger, sourceClass, sourceMethod, "History Data handling started");
			SyMLogger.info(logger, sourceClass, sourceMethod,"-----------------------------------");
			// bUpdateStatus becomes true only when this is not a first scan, at least one of the
			// hardware, software or driver lists is non-empty, and PopulatorUtil still allows
			// history. Example: a second scan with one new software entry and a matching service
			// tag gives true; the same scan after a service tag mismatch gives false.
			boolean bUpdateStatus = false;
			if (!isFirstScan && (bIsChangeOccured ||
					(hwAuditList != null && hwAuditList.length() > 0) ||
					(swAuditList != null && swAuditList.length() > 0) ||
					(deviceAuditList != null && deviceAuditList.size() > 0)))
			{
				SyMLogger.info(logger, sourceClass, sourceMethod,"isHistoryNeeded check is done . Value of isHistoryNeeded:"+populatorUtil.isHistoryNeeded());
				bUpdateStatus = populatorUtil.isHistoryNeeded();
			}

			// Getting associated Audit IDs
			ArrayList auditIDs = getAssociatedAuditIDs(resID);
			if (!auditIDs.contains(auditID)) {
				auditIDs.add(auditID);
			}
			ArrayList newAuditIDS = new ArrayList();
			for (int i = 0; i < auditIDs.size(); i++) {
				if (InvAuditPopulator.isAuditIDPresent((Long) auditIDs.get(i))) {
					newAuditIDS.add(auditIDs.get(i));
					populateAuditData(strComputer, resID, (Long) auditIDs.get(i), true, bUpdateStatus, hwAuditList, swAuditList, deviceAuditList);
				}
			}

			// After history is written, leftover audit entries for the resource are removed and
			// the Metro app scan status is synced. Then every gathered audit relation for the
			// computer is deleted, including IDs that were not found above.
			InvUtil.RemoveAuditEntry(resID);
			//Update MetroApp Scan Status
			updateMetroAppScanStatus(wmidataDO,resID);
			removeAuditComputerRel(auditIDs, resID);
			SyMLogger.info(logger, sourceClass, sourceMethod, "-----------------------------------");
			SyMLogger.info(logger, sourceClass, sourceMethod,"History Data handling ended.");
			SyMLogger.info(log, sourceClass, sourceMethod, strComputer + " : Asset data storage ended.");

			SyMLogger.info(logger, sourceClass, sourceMethod,"======================================");
			Long invEndTime = System.currentTimeMillis();
			SyMLogger.info(logger, sourceClass, sourceMethod,"Total Time for Inventory data Population for the computer "+strComputer+" is : "+ (invEndTime - invStartTime));

			// End entry for the processing log: empty start time, the current time as end time,
			// and seconds with a decimal, for example 2.5 s for 2500 ms.
			dataPopulationEntries(strComputer,"Full", "", (Calendar.getInstance().getTime()).toString(), (((invEndTime - invStartTime )/1000.0)+" s"));

			// Returned to populateInventoryDetails, which reparses auditIDs and reads both audit
			// arrays back out.
			JSONObject auditObject = new JSONObject();
			auditObject.put("auditIDs", newAuditIDS);
			auditObject.put("hwAuditList", hwAuditList);
			auditObject.put("swAuditList", swAuditList);
			logModel.getLogObject().put("totalTime", (invEndTime - invStartTime));
			logModel.getLogObject().put("scanStatus", "Success");
			return auditObject;
		} catch(SyMException ex){
			SyMLogger.error(logger, sourceClass, sourceMethod, "SyMException while populating Inventory data for : " + strComputer, ex);
			logModel.getLogObject().put("scanStatus", "Failure"); 
			throw new InventoryDataPopulationException(ex);
		}
		catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while populating Inventory data for : " + strComputer, ex);
			logModel.getLogObject().put("scanStatus", "Failure");
			throw new InventoryDataPopulationException(ex);
		}
	}

    /**
     * This will populate certificate data
     * @param strComputer -> Computer name
     * @param resID -> Resource_id in DB
     * @param wmidataDO -> WMi DO
     * @param isFirstScan
     * @param custID -> Customer id
     * @param certificateHash -> To iterate through the certificate class while we iterate through Swlist
     * @throws SyMException
     */
	private static void populateCertificateData(String strComputer,Long resID, DataObject wmidataDO, boolean isFirstScan,Long custID, Hashtable certificateHash,boolean  isUserData) throws SyMException 
	{                                  
		String sourceMethod = "populateCertificateData";
		try 
		{
			// Loads the stored rows for the certificate class ID, with the user-data flag passed
			// through, and hands them with the scan and its certificate hash to
			// InvCertificateDataPopulator.
			DataObject dobj = InvDBUtil.getInventoryDataInDB(strComputer, resID, 47, custID, isUserData);
			InvCertificateDataPopulator.populateCertificateData(dobj, wmidataDO, strComputer, resID, isFirstScan, custID, certificateHash);
		}
		catch (Exception ex) 
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while populating Certificate data for : " + strComputer, ex);
			throw new SyMException(1001, ex);
		}
	}

	/**
	 * Writes the Mac FileVault status first and then the Mac firewall status. Any error becomes
	 * SyMException 1001, which makes populateInventoryData fail and its caller roll back.
	 */
	private static void populateMacSecurityStatus(Long resID, DataObject wmidataDO) throws SyMException
	{
		String sourceMethod = "populateMacSecurityStatus";
		try 
		{
			InvMacSecurityStatusPopulator.populateMacFileVaultStatus(resID, wmidataDO);  
			InvMacSecurityStatusPopulator.populateMacFirewallStatus(resID, wmidataDO);

		} catch (Exception ex) 
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while populating user data.", ex);
			throw new SyMException(1001, ex);
		}
	}


	    /**
	     * Only an AgentParams MetroAppScanResult of exactly '-1' is stored for the resource; any
	     * other value removes the stored status. A missing parameter leaves the stored status
	     * unchanged. Example: '-1' stores -1, while '0' removes the entry.
	     */
	    private static void updateMetroAppScanStatus(DataObject wmidataDO, Long resID) throws DataAccessException {
	    	
	    	Criteria cri = new Criteria(new Column("AgentParams", "PARAM_NAME"),
					"MetroAppScanResult", 0);
			
			Row row = wmidataDO.getRow("AgentParams", cri);
			
			if(row != null) {
					String metroAppScanStatus = row.get("PARAM_VALUE").toString();
					 if(("-1").equalsIgnoreCase(metroAppScanStatus)) {
						 
						 InvDBUtil.populateMetroAppScanStatus(resID,Integer.parseInt(metroAppScanStatus));
					 } else {
						 InvDBUtil.removeMetroAppScanStatus(resID);
					 }
			}
			
			
		}

	    /**
	     * To get the List of associated Audit IDs for the Computer
	     * @param resID required resource Id. (Computer Resource ID)
	     */
	private static ArrayList getAssociatedAuditIDs(Long resID) {
		String sourceMethod = "getAssociatedAuditIDs";
		Object auditId;
		// Holds the distinct AUDIT_ID values from InvComputerAuditRel for the computer, in row
		// order. On any error the list gathered so far is returned, possibly empty, and population
		// carries on with just the current audit ID added by the caller.
		ArrayList auditIDs = new ArrayList();
		try {
			Criteria criteria = new Criteria(new Column("InvComputerAuditRel", "COMPUTER_ID"), resID, 0);
			DataObject dataObject = SyMUtil.getPersistence().get("InvComputerAuditRel",criteria);
			if (dataObject != null && !dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("InvComputerAuditRel");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					auditId = row.get("AUDIT_ID");
					if(!auditIDs.contains(auditId)){
						auditIDs.add(auditId);
					}
				}
			}
		} catch (DataAccessException e) {
			SyMLogger.error(logger, sourceClass, sourceMethod,"DataAccessException occurred : ", e);
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod,"Exception occurred : ", e);
		}
		return auditIDs;
	}


	/**
	 * To check for integration modes and to add data for SDP POST queue 
	 *  @param resID
	 */
	public static void addDatatoSDPQueue(Long resID, String computer,String domain, Long customerId, DCQueueData dcQData, String actionReference) {
		// sdScanType 0 means no SDP queue entry. The switch below maps the incoming queue type to
		// an SDP scan type and a label that combines a prefix with the original type.
		int sdScanType = 0;
		String sdpScanType = "";
		// Returns early unless inventory integration mode is on and isActiveMappedCustomer accepts
		// the customer.
		if(!SolutionUtil.getInstance().isInvIntegrationMode()){
			return;
		}
		if(!isActiveMappedCustomer(customerId)){
			return;
		}

		 // Mappings: -1 checks the OS type, where 3 gives 171 and FULJ- and anything else gives
		 // 172 and FULX-. 6, 62 and 63 give 171. 1, 11, 12 and 13 give 171 when FULL_JSON_ENABLED
		 // is '1' and 172 otherwise. 3, 4, 41, 42 and 43 give 3 and DIFF-. So type 12 with the
		 // flag '1' yields 171 and label FULJ-12, while type 2 queues nothing.
		 switch (dcQData.queueDataType) {
	        case -1:
	            int osType = InvDBUtil.getOSType(resID);
	            if (osType == 3) {
	                sdScanType = 171;
	                sdpScanType = "FULJ-" + dcQData.queueDataType;
	            } else {
	                sdScanType = 172;
	                sdpScanType = "FULX-" + dcQData.queueDataType;
	            }
	            logger.log(Level.INFO, "setQueueDataTypeForSDP : OSType for {0} = {1}", new Object[]{resID, osType});
	            break;
	        case 6:
	        case 62:
	        case 63:
	            sdScanType = 171;
	            sdpScanType = "FULJ-" + dcQData.queueDataType;
	            break;
	        case 1:
	        case 11:
	        case 12:
	        case 13:
	            String isFullJsonEnabled = InvDBUtil.getInvParameter("FULL_JSON_ENABLED");
	            if (isFullJsonEnabled.equalsIgnoreCase("1")) {
	                sdScanType = 171;
	                sdpScanType = "FULJ-" + dcQData.queueDataType;
	            } else {
	                sdScanType = 172;
	                sdpScanType = "FULX-" + dcQData.queueDataType;
	            }
	            break;
	        case 3:
	        case 4:
	        case 41:
	        case 42:
	        case 43:
	            sdScanType = 3;
	            sdpScanType = "DIFF-" + dcQData.queueDataType;
	            break;
	        default:
	            break;
	    }
		
		// The SDP entry copies remote office, priority, priority reference data and the original
		// payload, and gets a fresh computer-domain-customer-millis file name. The access log then
		// gets code 5 with the caller's action reference and the label built above.
		if(sdScanType != 0){

			DCQueueData sdpInvQData = new DCQueueData();
			sdpInvQData.queueDataType = sdScanType;
			sdpInvQData.postTime = System.currentTimeMillis();
			sdpInvQData.fileName = computer + "-" + domain + "-" + customerId + "-" + System.currentTimeMillis() + ".txt";
			sdpInvQData.customerID = customerId;
			sdpInvQData.remoteOfficeID = dcQData.remoteOfficeID;
			sdpInvQData.priority = dcQData.priority;
			sdpInvQData.priorityQRefTableData = dcQData.priorityQRefTableData;
			sdpInvQData.queueData = dcQData.queueData;
			logger.log(Level.WARNING, "======================================================="); // No I18N
			logger.log(Level.WARNING, "=====Going to Add SDP QUEUE from InvDataPopulator======"); // No I18N
			logger.log(Level.WARNING, "======================================================="); // No I18N
			SolutionUtil.getInstance().addSDPInvPostQueue(sdpInvQData);
			if(SolutionUtil.getInstance().isInvIntegrationMode()){
				SDPInvDataPopulator.getInstance().setSdpAccessLog(5, computer+"."+domain, actionReference, sdpScanType, null);
			}
		}
	}
	/**
	 * Defaults to true. Only an MSP setup with bundled integration consults
	 * isMSPBundleNewCriteria, and if that check throws, the customer still counts as mapped.
	 */
	private static boolean isActiveMappedCustomer(Long customerID) {
		boolean isMappedCustomer = true;
		if(CustomerInfoUtil.getInstance().isMSP() && SolutionUtil.getInstance().isBundledIntegration()){
			logger.log(Level.INFO,"isActiveMappedCustomer() invoked.");
			try {
				if(SolutionUtil.getInstance().isMSPBundleNewCriteria(customerID)) {
					isMappedCustomer = true;	
				}else{
					isMappedCustomer = false;
					logger.log(Level.INFO, "Customer : {0} is not actively mapped to post asset data." , customerID); // No I18N
				}
				
			}catch(Exception e) {
				logger.log(Level.WARNING, "Exception while checking  isMSPBundleNewCriteria() while isActiveMappedCustomer");
			}
		}
		return isMappedCustomer;
	}

	/**
	 * Deletes the computer's InvComputerAuditRel rows for the given audit IDs in a single delete.
	 * Errors are logged and not thrown, so population continues.
	 */
	private static void removeAuditComputerRel(ArrayList auditIDS,Long resID) {
		String sourceMethod = "getAssociatedAuditIDs";
		try {
			Criteria criteria = new Criteria(new Column("InvComputerAuditRel", "COMPUTER_ID"), resID, 0);
			criteria = criteria.and(new Criteria(new Column("InvComputerAuditRel", "AUDIT_ID"), auditIDS.toArray(), 8));
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Going to delete InvComputerAuditRel with criteria "+criteria);
			SyMUtil.getPersistence().delete(criteria);
		} catch (DataAccessException e) {
			SyMLogger.error(logger, sourceClass, sourceMethod,"DataAccessException occurred : ", e);
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod,"Exception occurred : ", e);
		}
	}
	
	
	/**
	 * To get AUDIT_ID
	 * */
	public static Long getAuditID(Long resID, DataObject wmidataDO, boolean isSWNotification) throws Exception {
		String sourceMethod = "getAuditID";
		try {
			Long val = null;
			boolean isAuditIDAbsent = false;
			Row agentAuditRow = wmidataDO.getFirstRow("InvAuditEntry");
			if (agentAuditRow != null) {
				//Get AUDIT_ID from WMI
				val = (Long) agentAuditRow.get("AUDIT_ID");
				// Value can be null or 0.
				if (val != null && val != 0l) {
					if (! isAuditIDPresentInDB(val)) {
						isAuditIDAbsent = true;
					}
				} else {
					isAuditIDAbsent = true;
				}
			} else {
				isAuditIDAbsent = true;
			}
			if (val == null) {
				isAuditIDAbsent = true;
			}
			if (isAuditIDAbsent) {
				List arrList = new ArrayList();
				arrList.add(resID);
				if(isSWNotification) {
					val = InvAuditPopulator.populateInvAuditEntry(arrList, 3);
				} else {
					val = InvAuditPopulator.populateInvAuditEntry(arrList, 1);
				}
				if (val == null) {
					throw new Exception("Audit ID absent in WMI data. Create AUDIT_ID is null. WMI data : " + wmidataDO);
				}
			}

			SyMLogger.info(logger, sourceClass, sourceMethod, "Audit ID returned : " + val);
			return val;
		} catch (Exception ex) {
			throw ex;
		}
	}


	/**
	 * This will populate computer data in InvComputer Table
	 * @param strComputer -> Computer name
	 * @param resID -> Resource_id in DB
	 * @param wmidataDO -> WMi DO
	 * @param osType -> OS type while scanning we send along with Agent WMI
	 * @return -> is first Scan value if 'True' client scan result updated first time otherwise 'False'
	 * @throws SyMException
	 */
	private boolean populateComputerData(String strComputer, Long resID, DataObject wmidataDO, Object osType,PopulatorUtil populatorUtil) throws SyMException {
		String sourceMethod = "populateComputerData";
		SyMLogger.debug(logger, sourceClass, sourceMethod, "Function is called!!");
		boolean isFirstScan = false;
		try {
			// Only the first instance (index 1) of the computer WMI class is used. The row is
			// built from its columns and then given computer type, asset tag, installation year,
			// service tag, manufacturer ID and description.
			int index = 1;
			Iterator iter = InvDBUtil.getInvTableColumnRows(20);
			Hashtable table = InvWMIDataHandler.addWmiDOToMasterHash(20, wmidataDO);
			Row row = InvWMIDataHandler.createInvRowByClassID(wmidataDO, index, 20, table,iter);
			row.set("COMPUTER_TYPE", InvWMIDataHandler.getComputerType(wmidataDO));
			row.set("ASSET_TAG", InvWMIDataHandler.getComputerAssetTag(wmidataDO));
			// intValue() is called on the installation year, so getYearOfInstallation has to
			// return a non-null value here.
			row.set("YEAR_OF_INSTALLATION", Integer.valueOf(InvWMIDataHandler.getYearOfInstallation(wmidataDO).intValue()));
			row.set("COMPUTER_ID", resID);
			row.set("DB_UPDATED_TIME", System.currentTimeMillis());
			row = InvWMIDataHandler.setComputerServiceTag(wmidataDO, row, osType);
			row = InvWMIDataHandler.setManufacturerID(wmidataDO, 20, index, row, 0);
			row = InvWMIDataHandler.setComputerDescription(wmidataDO, row);
			SyMLogger.debug(logger, sourceClass, sourceMethod, strComputer + " --> InvComputer Row : {0}", new Object[]{row});
			Column col = Column.getColumn("InvComputer", "COMPUTER_ID");
			Criteria criteria = new Criteria(col, resID, 0);
			SelectQuery query = new SelectQueryImpl(Table.getTable("InvComputer"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.setCriteria(criteria);

			DataObject dobj = DataAccess.get(query);
			SyMLogger.debug(logger, sourceClass, sourceMethod, strComputer + " --> DataObject for RESOURCE_ID {0} in DB : {1}", new Object[]{resID, dobj});
			// No stored InvComputer row: the scanned row is added under COMP_ADD_LOCK and the scan
			// is treated as the first one. That also sets the singleton's isFirstScan for the
			// post-commit refresh.
			if (dobj == null || dobj.isEmpty()) {
				if(dobj == null)
				{
					dobj = DataAccess.constructDataObject();
				}
				final DataObject finalDobj = dobj;
				final Row finalRow = row;
				FairLockImpAPI fairLockImpAPI = customer -> {
					finalDobj.addRow(finalRow);
					SyMLogger.debug(logger, sourceClass, sourceMethod, "DO to be populated (added) with InvComputer row : {0}", new Object[]{finalDobj});
					DBHandlerFactoryProvider.getDBHandler().add(finalDobj);
					return null;
				};
				FairLockInvocationHandler.execute(COMP_ADD_LOCK, fairLockImpAPI);
				isFirstScan = true;
				setFirstScan(true);
			}
			else {
				//Service Tag Validation Starts Here
				String serviceTag = (String)row.get("SERVICETAG");
				if(serviceTag!=null&& !serviceTag.equalsIgnoreCase("Not Specified") && !serviceTag.equalsIgnoreCase("--"))
				{
					Criteria serviceTagCri = new Criteria(Column.getColumn("InvComputer","SERVICETAG"), serviceTag, 0,false);
					Row compRow = dobj.getRow("InvComputer",serviceTagCri);
					if(compRow==null){
						SyMLogger.info(logger, sourceClass, sourceMethod, "Computer row is null Service tag is not matched with the one present in DB so making ishistoryNeeded as false"); 
						populatorUtil.setHistoryNeeded(Boolean.FALSE);
						SyMLogger.info(logger, sourceClass, sourceMethod, "isHistoryNeeded Value : "+populatorUtil.isHistoryNeeded());
					}
				}
				final DataObject finalDobj = dobj;
				final Row finalRow = row;
				// Under COMP_UPDATE_LOCK the scanned values overwrite the stored row's columns and
				// DB_UPDATED_TIME is stamped again. The database update itself runs after the lock
				// is released.
				FairLockImpAPI fairLockImp = customer -> {
					Row tempRow = finalDobj.getFirstRow("InvComputer");
					tempRow.setAll(finalRow.getValues());
					tempRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
					finalDobj.updateRow(tempRow);
					SyMLogger.debug(logger, sourceClass, sourceMethod, "DO to be populated (updated) with InvComputer row : " + finalDobj);
					return null; 
				}; 
				FairLockInvocationHandler.execute(COMP_UPDATE_LOCK, fairLockImp);
				DBHandlerFactoryProvider.getDBHandler().update(dobj);
			}
		} catch (Exception ex) {
			SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while populating Computer data for : " + strComputer);
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while populating Computer data for : " + strComputer, ex);
			throw new SyMException(1001, ex);
		}

		SyMLogger.debug(logger, sourceClass, sourceMethod, "Function is ended!!");
		return isFirstScan;
	}

	/**This will return HashMap containing computer name and Domain name
	 * COMPUTER_NAME - ComputerName
	 *  DOMAIN_NETBIOS_NAME - DomainName
	 * @param wmidataDO -> WMi DO
	 * @return
	 * @throws SyMException
	 */
	public static HashMap getComputerAndDomainName(DataObject wmidataDO) throws SyMException {

		String sourceMethod = "getComputerAndDomainName";
		try {
			HashMap retStr = new HashMap();
			// The Resource row must exist and carry a non-empty NAME and DOMAIN_NETBIOS_NAME, or
			// SyMException is thrown. The catch at the end wraps these once more, so callers
			// receive nested SyMExceptions.
			Row adres = wmidataDO.getRow("Resource");

			if (adres == null) {
				throw new SyMException(1001, new Exception("Resource row is absent in the XML file sent from client!!"));
			}
			String computer = (String) adres.get("NAME");
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Computer Name : " + computer);

			if (computer == null || computer.length() == 0) {
				SyMLogger.warning(logger, sourceClass, sourceMethod, "Problem in getting computer name : " + wmidataDO);
				throw new SyMException(1001, new Exception("Problem while getting computer name"));
			} else {
				retStr.put("COMPUTER_NAME", computer);
			}

			String domain = (String) adres.get("DOMAIN_NETBIOS_NAME");
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Domain Name : " + domain);

			if (domain == null || domain.length() == 0) {
				SyMLogger.warning(logger, sourceClass, sourceMethod, "Problem in getting domain name : " + wmidataDO);
				throw new SyMException(1001, new Exception("Problem while getting domain name"));
			} else {
				retStr.put("DOMAIN_NETBIOS_NAME", domain);
			}
			String uniqueValue = null;
			Long resource_id =getInstance().getResourceID(wmidataDO);
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Resource_id : " + resource_id);
			// A missing agent RESOURCE_ID becomes 0, and the unique value is looked up only for a
			// non-zero ID; otherwise, or when none is found, it is '--'. Example: with RESOURCE_ID
			// absent the map holds RESOURCE_ID 0 and UNIQUE_VALUE '--'.
			if (resource_id == null) {
				resource_id = 0l;
			}
			retStr.put("RESOURCE_ID", resource_id);
			if(! resource_id.equals(0l)){
				uniqueValue =ResourceDataProvider.getResourceUniqueValue(resource_id);
			}
			if (null != uniqueValue) {
				retStr.put("UNIQUE_VALUE", uniqueValue);
			} else {
				retStr.put("UNIQUE_VALUE", "--");
			}
			Long custid = (Long) adres.get("CUSTOMER_ID");

			SyMLogger.debug(logger, sourceClass, sourceMethod, "Customer Id : " + custid);

			// A missing CUSTOMER_ID falls back to the default customer on non-MSP installations.
			// On MSP it stays null and the check below throws.
			if(custid == null){

				CustomerInfoUtil customerInfoUtil = CustomerInfoUtil.getInstance();

				if (!customerInfoUtil.isMSP()){
					//non-MSP installation: falling back to the default customer id
					custid = customerInfoUtil.getDefaultCustomer();
					SyMLogger.info(logger, sourceClass, sourceMethod, "After setting default Customer Id : " + custid);
				}
				else{
					SyMLogger.info(logger, sourceClass, sourceMethod, " This is DC MSP installation. Customer ID is null while processing Inventory Scan Data!!!");
				}
			}
			if (custid == null) {
				SyMLogger.warning(logger, sourceClass, sourceMethod, "Problem in getting customer id : " + wmidataDO);
				throw new SyMException(1001, new Exception("Problem while getting customer id"));
			} else {
				retStr.put("CUSTOMER_ID", custid);
			}
			return retStr;
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Problem in getting computer / domain name.", ex);
			throw new SyMException(1001, ex);
		}
	}

    /**
	 * This will return / generate resource id for the Computer
	 * @param computer Computer model class ID
	 * @return Resource ID which SoM generated for this Computer to uniquely identify the System
	 * @throws SyMException throws exception if SoM Fails to generate Resource Id for this System
	 */
	public static Long getClientComputerResID(Computer computer) throws SyMException {
		String sourceMethod = "getClientComputerResID";
		try {
			// Returns the managed resource ID when SoM has one. Otherwise it asks SoM for the
			// computer's resource ID, throws SyMException if none comes back, and registers the
			// computer as managed with the properties below.
			Long resourceId = SoMComputerUtil.getInstance().getManagedCompResourceId(computer);
			Long custID = computer.getCustomerId();
			if (resourceId == null) {
				// computer not yet added to database as managed computer
				// and resource id not yet put into WMI Agent XML file

				resourceId = SoMComputerUtil.getInstance().getComputerResourceId(computer);
				String strComputer = computer.getName();
				String strDomain = computer.getDomainNetBiosName();
				if (resourceId == null) {
					SyMLogger.warning(logger, sourceClass, sourceMethod, "Could not add resource row for computer : " + strComputer + " and domain : " + strDomain);
					throw new SyMException(1001, new Exception("Computer -> "+strComputer +"Domain -> "+strDomain +" could not be added into Resource table!!"));
				}

				// In Active Directory domains, NAME is cut to the first 15 characters while
				// FULL_NAME keeps the whole name. Example: 'ACCOUNTING-LAPTOP-01' (20 characters)
				// in an AD domain becomes 'ACCOUNTING-LAPT'. In a non-AD domain, or when domain
				// info or IS_AD_DOMAIN is missing, the name stays whole.
				Boolean isADDomain = Boolean.FALSE;
				Properties domainInfo = SoMHandler.getInstance().getDomainInfoForCustomer(strDomain, custID);
				if(domainInfo != null) {
					Boolean isAD = (Boolean) domainInfo.get("IS_AD_DOMAIN");
					if(isAD != null) {
						isADDomain = isAD.booleanValue();
					}
				}

				String resName = strComputer;
				if(isADDomain && resName.length() > 15) {
					resName = strComputer.substring(0, 15);
				}
				Properties mcProps = new Properties();
				mcProps.put("CUSTOMER_ID", custID);
				mcProps.put("DOMAIN_NETBIOS_NAME", strDomain);
				mcProps.put("NAME", resName);
				mcProps.put("RESOURCE_ID", resourceId);
				mcProps.put("FULL_NAME", strComputer);
				mcProps.put("ADDED_TIME",SyMUtil.getCurrentTime());
				mcProps.put("MANAGED_STATUS", 61);
				mcProps.put("INSTALLATION_STATUS", String.valueOf((22)));
				mcProps.put("REMARKS", "[i18n]dc.db.agent.install.success[/i18n]");
				mcProps.put("OS_PLATFORM", computer.getOsPlatForm());
				SoMHandler.getInstance().addOrUpdateManagedComputer(mcProps);
			}
			return resourceId;
		} catch (Exception ex2) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured.", ex2);
			throw new SyMException(1001, ex2);
		}
	}
	

	/**
	 * This will populate HW details to DB
	 * @param strComputer -> Computer name
	 * @param resID -> Resource_id in DB
	 * @param wmidataDO -> WMi DO
	 * @param isFirstScan
	 * @param custID -> Customer id
	 * @param domainName
	 * @throws SyMException
	 */
	public static JSONArray populateHWData(String strComputer, Long resID, DataObject wmidataDO, boolean isFirstScan, Long custID, String domainName, Boolean isUserData) throws SyMException {
		String sourceMethod = "populateHWData";
		try {
			ReadOnlyDO componentDO;
			// User-data scans read a separate component type DO. SyMException is rethrown as it
			// is, and any other exception is wrapped as SyMException 1001.
			if(isUserData) {
				componentDO = InvDBUtil.getUserInvComponentTypeDO();
			}
			else {
				componentDO = InvDBUtil.getInvComponentTypeDO();
			}
			return InvHWDataPopulator.populateHWData(wmidataDO,strComputer, resID, isFirstScan, custID, domainName, componentDO, isUserData);
		} catch (SyMException ex1) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "SyMException while populating Hardware data for : " + strComputer, ex1);
			throw ex1;
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while populating Hardware data for : " + strComputer, ex);
			throw new SyMException(1001, ex);
		}
	}

	/**
	 * This will populate SW details to DB
	 * @param strComputer -> Computer name
	 * @param resID -> Resource_id in DB
	 * @param wmidataDO -> WMi DO
	 * @param isFirstScan -> If 'true' it is first scan
	 * @param custID -> Customer id
	 * @param auditID -> AUDIT_id for Scanning
	 * @param softwareHash -> To iterate through the InvSoftware class while we iterate through Swlist
	 * @throws SyMException
	 * @return JSONArray of InvSW
	 */
	public static JSONArray populateSWData(String strComputer, Long resID, DataObject wmidataDO, boolean isFirstScan,Long custID,Long auditID, Hashtable softwareHash, Boolean isUserData) throws SyMException {
		String sourceMethod = "populateSWData";
		try {
			// The OS platform is read from the database and passed both to the stored-data lookup,
			// which also takes the SIDs found in the scan, and to the software populator.
			Integer osPlatform = InvDBUtil.getOSPlatform(resID);
			DataObject dobj = InvDBUtil.getUserInventoryDataInDB(strComputer, resID, 18, custID, isUserData, InvWMIDataHandler.getSidsFromWmiDO(wmidataDO), osPlatform);
			return InvSWDataPopulator.populateSWData(dobj, wmidataDO, strComputer, resID, isFirstScan,custID,auditID,softwareHash, osPlatform);
		} catch (SyMException ex1) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "SyMException while populating Software data for : " + strComputer, ex1);
			throw ex1;
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while populating Software data for : " + strComputer, ex);
			throw new SyMException(1001, ex);
		}
	}

	/**
	 * This will populate Driver Data to DB
	 * @param strComputer -> Computer name
	 * @param resID -> Resource_id in DB
	 * @param wmidataDO -> WMi DO
	 * @param isFirstScan -> If 'true' it is first scan
	 * @param custID -> Customer id
	 * @param auditID -> AUDIT_id for Scanning
	 * @param driverHash -> To iterate through the Driver class while we iterate through Swlist and Hardwarelist
	 * @throws SyMException
	 * @return driverAuditList -> while Updating Driver AuditList has to be sent to InvAuditPopulator
	 */
	public static List populateDeviceDriverData(String strComputer,Long resID, DataObject wmidataDO, boolean isFirstScan,Long custID,Long auditID, Hashtable driverHash, Boolean isUserData) throws SyMException 
	{                                  
		String sourceMethod = "populateDriverData";
		try 
		{
			// The list created here is replaced by the populator's result, which the caller
			// appends to its deviceAuditList.
			List driverAuditList = new ArrayList();
			DataObject dobj = InvDBUtil.getInventoryDataInDB(strComputer, resID, 42, custID, isUserData);
			driverAuditList = InvDriverDataPopulator.populateDeviceDriverData(dobj, wmidataDO, strComputer, resID, isFirstScan, custID, auditID, driverHash);
			return driverAuditList;
		} catch (SyMException ex1) 
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "SyMException while populating Driver data for : " + strComputer, ex1);
			throw ex1;
		}
		catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while populating Driver data for : " + strComputer, ex);
			throw new SyMException(1001, ex);
		}
	}

	/**
	 * This will add/update the Audit Details to AuditEntry/Detail
	 * @param strComputer -> Computer name
	 * @param resID -> Resource_id in DB
	 * @param auditID -> AUDIT_id for Scanning
	 * @param bPopulationError -> Error Occured while Population or not
	 * @param bUpdateStatus -> While any change Occur in Asset Details
	 * @param deviceAuditList -> Require  Driver Audit List 
	 * @param hwAuditList -> Require  hardware Audit List 
	 * @param swAuditList -> Require  Software Audit List 
	 * @throws SyMException
	 */
	public static void populateAuditData(String strComputer, Long resID, Long auditID, boolean bPopulationError, boolean bUpdateStatus, JSONArray hwAuditList, JSONArray swAuditList,List deviceAuditList) throws SyMException {

		String sourceMethod = "populateAuditData";
		try {

			// Each audit linked to the computer first gets its relation status set to 2. Hardware,
			// software and driver history rows are written only when bUpdateStatus is true, each
			// populator receiving its own list.
			InvAuditPopulator.updateAuditToComputerRel(auditID, resID, new Integer(2));
			if (bUpdateStatus) {
				InvAuditPopulator.populateHWAudit(resID, auditID, hwAuditList);
				InvAuditPopulator.populateSWAudit(resID, auditID, swAuditList);
				InvAuditPopulator.populateDeviceAudit(resID, auditID, deviceAuditList);
			}
				
		} catch (SyMException ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "SyMException in populating History data for : " + strComputer, ex);
			throw ex;
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while populating History data for : " + strComputer, ex);
			throw new SyMException(1001, ex);
		}
	}

	
	/**
	 * This will Update / Set Client Scan Status . Updating the InvClientScanStatus Table entry
	 * @param strComputer -> Computer name
	 * @param resID -> Resource_id in DB
	 * @param bIsAuditSuccessful -> If "true" Audit Scanning Is successful
	 */
	public static void setClientScanStatus(String strComputer, Long resID, boolean bIsAuditSuccessful) {
		String sourceMethod = "setClientScanStatus";
		try {
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Function Started!!");
			// The AtomicReference gives the lambdas below a final holder for the status text used
			// in the closing log line.
			final AtomicReference<String> status = new AtomicReference<String>();
			Column col = Column.getColumn("InvClientScanStatus", "RESOURCE_ID");
			Criteria cri = new Criteria(col, resID, 0);
			SelectQuery query = new SelectQueryImpl(Table.getTable("InvClientScanStatus"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.setCriteria(cri);
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Query " + query);
			DataObject dobj = DataAccess.get(query);
			// No InvClientScanStatus row for the resource: a new one is built and added under
			// STATUS_ADD_LOCK. Success sets SCAN_STATUS 2, completed remarks and both end and
			// last-success times, deletes stored scan errors and sets inventory_scan in
			// SystemParams. Failure sets SCAN_STATUS 0 and failed remarks, with no last-success
			// time.
			if (dobj.isEmpty()) {
				SyMLogger.warning(logger, sourceClass, sourceMethod, "Status update failed. Entry is missing for resource_id = " + resID);
				Row row = new Row("InvClientScanStatus");
				row.set("RESOURCE_ID", resID);
				Long time = System.currentTimeMillis();
				if (bIsAuditSuccessful) {
					row.set("SCAN_STATUS", new Integer(2));
					row.set("REMARKS", "dc.common.SCANNING_COMPLETED");
					row.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish("dc.common.SCANNING_COMPLETED", null));
					row.set("PROCESS_END_TIME", time);
					row.set("LAST_SUCCESSFUL_SCAN", time);
					row.set("DB_UPDATED_TIME", System.currentTimeMillis());
					status.set("Success");
					InvDBUtil.deleteScanError(resID);
					setSystemParamsEntry();
				} else {
					row.set("SCAN_STATUS", new Integer(0));
					row.set("REMARKS", "dc.common.SCANNING_FAILED");
					row.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish("dc.common.SCANNING_FAILED", null));
					row.set("PROCESS_END_TIME", time);
					row.set("DB_UPDATED_TIME", System.currentTimeMillis());
					status.set("Failure");
				}
				if(row!=null){
					FairLockImpAPI fairLockImpAPI = customer -> {
						dobj.addRow(row);
						SyMLogger.debug(logger, sourceClass, sourceMethod, "Scan Status DO : " + dobj);
						DBHandlerFactoryProvider.getDBHandler().add(dobj);
						SyMLogger.info(logger, sourceClass, sourceMethod, "Entry added in DB for resource_id = " + resID);
						return null;
					};
					FairLockInvocationHandler.execute(STATUS_ADD_LOCK, fairLockImpAPI);
				}
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Function Ended!!");
				return;
			}
			// Existing row: the same fields are set under STATUS_UPDATE_LOCK and written back.
			// Only on this path does a failure also call updateAuditCountforFailure. Exceptions
			// anywhere are logged and not thrown, so callers cannot tell whether the status was
			// stored.
			FairLockImpAPI fairLockImpAPI = customer -> {
				Row row1 = dobj.getRow("InvClientScanStatus");
				if (bIsAuditSuccessful) {
					row1.set("SCAN_STATUS", new Integer(2));
					row1.set("REMARKS", "dc.common.SCANNING_COMPLETED");
					row1.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish("dc.common.SCANNING_COMPLETED", null));
					Long time1 = System.currentTimeMillis();
					row1.set("PROCESS_END_TIME", time1);
					row1.set("LAST_SUCCESSFUL_SCAN", time1);
					row1.set("DB_UPDATED_TIME", time1);
					status.set("Success");
					InvDBUtil.deleteScanError(resID);
					setSystemParamsEntry();
				} else {
					row1.set("SCAN_STATUS", new Integer(0));
					row1.set("REMARKS", "dc.common.SCANNING_FAILED");
					row1.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish("dc.common.SCANNING_FAILED", null));
					row1.set("PROCESS_END_TIME", System.currentTimeMillis());
					row1.set("DB_UPDATED_TIME", System.currentTimeMillis());
					status.set("Failure");
				}
				dobj.updateRow(row1);
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Scan Status DO : " + dobj);
				DBHandlerFactoryProvider.getDBHandler().update(dobj); 
				if(!bIsAuditSuccessful){
					InvPostPopulationHandler.updateAuditCountforFailure(resID);
				}
				SyMLogger.info(logger, sourceClass, sourceMethod, "Scan Status of computer " + strComputer + " is updated to : " + status.get());
				return null;
			};
			FairLockInvocationHandler.execute(STATUS_UPDATE_LOCK, fairLockImpAPI);
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Function Ended!!");
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured while updating InvClientScanStatus.", ex);
		}
	}

	/**
	 * Sets the inventory_scan entry of the SystemParams table to true
	 * */
	public static void setSystemParamsEntry() throws SyMException, DataAccessException, Exception {
		// Looks up inventory_scan using the criterion's extra false flag. A missing row is added
		// as 'true', a stored 'false' is flipped to 'true', and any other stored value is left
		// unchanged.
		String sourceMethod = "setSystemParamsEntry";
		Table table = Table.getTable("SystemParams");
		Column col = Column.getColumn("SystemParams", "PARAM_NAME");
		Criteria cri = new Criteria(col, "inventory_scan", 0, false);
		SyMLogger.debug(logger, sourceClass, sourceMethod, "Criteria " + cri);

		SelectQuery query = new SelectQueryImpl(table);
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.setCriteria(cri);

		DataObject dobj = DataAccess.get(query);
		if (dobj.isEmpty()) {
			SyMLogger.warning(logger, sourceClass, "setSystemParamsEntry", "DataObject is empty for inventory_scan");
			Row row = new Row("SystemParams");
			row.set("PARAM_NAME", "inventory_scan");
			row.set("PARAM_VALUE", "true");
			dobj.addRow(row);
			DataAccess.add(dobj);
			return;
		}

		Row row = dobj.getRow("SystemParams");

		String strTemp = (String) row.get("PARAM_VALUE");
		if (strTemp.compareTo("false") == 0) {
			row.set("PARAM_VALUE", "true");
			dobj.updateRow(row);
			DataAccess.update(dobj);
		}
	}

	/**
	 * Gives the interval time for generating summary tables. 
	 * @param count The MANAGED_COMPUTER_COUNT value from InvParams
	 * @return
	 * @throws Exception
	 */
	private static int getIntervalInMinutes(int count) throws Exception {
		// Picks the interval parameter by managed computer count: above 1000 and below 2000 uses
		// SUMMARY_MEDIUM_INTERVAL, above 2000 uses SUMMARY_MAX_INTERVAL, and anything else
		// SUMMARY_MIN_INTERVAL. Example: 1500 gives medium and 2500 gives max, while exactly 1000
		// or 2000 match neither range and keep min. A missing parameter or any error returns 30.
		try {
			String param = "SUMMARY_MIN_INTERVAL";
			if (count > 1000 && count < 2000) {
				param = "SUMMARY_MEDIUM_INTERVAL";
			} else if (count > 2000) {
				param = "SUMMARY_MAX_INTERVAL";
			}
			String interval = InvDBUtil.getInvParameter(param);

			if (interval == null) {
				// default interval is 30 minutes
				return 30;
			} else {
				Integer val = new Integer(interval);
				return val.intValue();
			}
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, "getIntervalInMinutes", "Exception occured.", ex);
			return 30;
		}
	}

	/**
	 * Returns the number of managed computers
	 * @return
	 * @throws Exception
	 */
	private static int getManagedComputerCount() throws Exception {
		// Uses the stored MANAGED_COMPUTER_COUNT parameter. When it is absent, the count is
		// computed and stored through updateManagedComputerCount. A non-numeric stored value
		// throws NumberFormatException to the caller.
		try {
			int count = 0;
			String strCount = InvDBUtil.getInvParameter("MANAGED_COMPUTER_COUNT");
			if (strCount == null) {
				count = updateManagedComputerCount();
			} else {
				Integer temp = new Integer(strCount);
				count = temp.intValue();
			}
			return count;
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Updates the number of managed computers and returns tat value
	 * @return
	 * @throws Exception
	 */
	public static int updateManagedComputerCount() throws Exception {
		// Recomputes the count from the database and stores it as a decimal string, the form
		// getManagedComputerCount parses back.
		try {
			int count = InvDBUtil.getManagedComputerCount();
			InvDBUtil.updateInvParameter("MANAGED_COMPUTER_COUNT", (new Integer(count)).toString());
			return count;
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Returns true if this audit is for a scheduled scan.
	 * @param auditID
	 * @return
	 * @throws Exception
	 */
	public static boolean isScheduledScan(Long auditID) throws Exception {
		// Counts InvAuditEntry rows with this AUDIT_ID and AUDIT_TYPE 2, grouped by AUDIT_ID; a
		// group with a positive count makes the result true. The count is cast to Integer. The
		// connection and data set are closed in finally even when the query fails.
		String sourceMethod = "isScheduledScan";
		try {
			List groupColList = new ArrayList();
			boolean retVal = false;

			Criteria crit = new Criteria(Column.getColumn("InvAuditEntry", "AUDIT_ID"), auditID, 0);
			Criteria crit1 = new Criteria(Column.getColumn("InvAuditEntry","AUDIT_TYPE"), new Integer(2), 0);

			SelectQuery query = new SelectQueryImpl(Table.getTable("InvAuditEntry"));
			query.addSelectColumn(new Column("InvAuditEntry", "AUDIT_ID").count());
			query.setCriteria(crit.and(crit1));

			groupColList.add(Column.getColumn("InvAuditEntry", "AUDIT_ID"));
			query.setGroupByClause(new GroupByClause(groupColList));

			RelationalAPI relapi = RelationalAPI.getInstance();
			Connection conn = null;
			DataSet ds = null;
			try {
				conn = relapi.getConnection();
				ds = relapi.executeQuery(query, conn);
				while (ds.next()) {
					Object key = ds.getValue(1);
					if (key != null && ((Integer) key).intValue() > 0) {
						retVal = true;
					}
				}
			} catch (Exception ex) {
				throw ex;
			} finally {
				try {
					if (conn != null) {
						conn.close();
					}
					if (ds != null) {
						ds.close();
					}
				} catch (Exception ex2) {
					ex2.printStackTrace();
				}
			}

			if (!retVal) {
				SyMLogger.info(logger, sourceClass, sourceMethod, "AUDIT_ID : " + auditID + " is NOT for a scheduled Audit scan!!");
			} else {
				SyMLogger.info(logger, sourceClass, sourceMethod, "AUDIT_ID : " + auditID + " is for a scheduled Audit scan!!");
			}
			return retVal;
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Returns true if the Audit request raised by for all computers is completed
	 * for the given scan. InvAuditToComputerRel table contains the list of current
	 * AUDIT_IDs
	 * @param auditID
	 * @return
	 * @throws Exception
	 */
	public static boolean isAuditCompleted(Long auditID) throws Exception {
		// An audit counts as complete when no InvAuditToComputerRel row for it still has
		// SCAN_STATUS -1. An audit with no relation rows at all is therefore also reported as
		// complete.
		String sourceMethod = "isAuditCompleted";
		try {
			SyMLogger.info(logger, sourceClass, sourceMethod, "Checking whether all computers are scanned for AUDIT_ID : " + auditID);
			String table = "InvAuditToComputerRel";
			Criteria crit1 = new Criteria(Column.getColumn(table, "AUDIT_ID"), auditID, 0);
			Criteria crit2 = new Criteria(Column.getColumn(table, "SCAN_STATUS"), new Integer(-1), 0);
			crit1 = crit1.and(crit2);
			DataObject dobj = DataAccess.get(table, crit1);
			if (dobj.isEmpty()) {
				SyMLogger.info(logger, sourceClass, sourceMethod, "Scanning is completed for AUDIT_ID : " + auditID);
				return true;
			} else {
				SyMLogger.info(logger, sourceClass, sourceMethod, "Scanning is NOT completed for AUDIT_ID : " + auditID);
				return false;
			}
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Sets the value of TaskDetails table Status in STATUS column as COMPLETED ,set COMPLETIONTIME column as current time. If TASK_ID is not present, create one.
	 * @param custID 
	 * @return
	 * @throws Exception
	 */	
	private static Long updateScheduledTaskDetails(Long custID) throws Exception {
		// Uses the task ID stored under SCHEDULED_TASK_ID_<custID>, creating a summary task when
		// none is stored; customer 5, for example, reads SCHEDULED_TASK_ID_5. A task with no
		// TaskDetails row is returned unchanged. A task not yet COMPLETED is marked completed now
		// and its parameter deleted, so the next call creates a new task.
		String sourceMethod = "";

		try {
			String invParamTaskID = InvDBUtil.getInvParameter("SCHEDULED_TASK_ID_" + custID);
			if (invParamTaskID == null) {
				invParamTaskID = Long.toString((InvDBUtil.createSummaryGenTask(custID)).longValue());
			}
			if (invParamTaskID == null) {
				return null;
			}
			Long taskID = new Long(invParamTaskID);
			Criteria crit = new Criteria(Column.getColumn("TaskDetails", "TASK_ID"), taskID, 0);
			DataObject dobj = DataAccess.get("TaskDetails", crit);
			if (dobj == null || dobj.isEmpty()) {
				return taskID;
			}
			Row row = dobj.getRow("TaskDetails", crit);
			if (row != null) {
				String status = (String) row.get("STATUS");
				if (status.compareTo("COMPLETED") != 0) {
					row.set("COMPLETIONTIME", Long.valueOf(System.currentTimeMillis()));
					row.set("STATUS", "COMPLETED");
					dobj.updateRow(row);
					DataAccess.update(dobj);
					SyMLogger.info(logger, sourceClass, sourceMethod, "Scheduled task is completed.");
					SyMLogger.info(logger, sourceClass, sourceMethod, "Deleteing SCHEDULED_TASK_ID from InvParams");
					InvDBUtil.deleteInvParameter("SCHEDULED_TASK_ID_" + custID);
				}
			}
			return taskID;
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Returns the BranchOffice ID for the machine
	 * @param strComputer
	 * @param strDomain
	 * @param resID
	 * @return
	 * @throws Exception
	 */
	public static Long getBranchOfficeID(String strComputer, String strDomain, Long resID) throws Exception {
		String sourceMethod = "getBranchOfficeID";
		try {
			// Joins BranchOfficeDetails to BranchMemberResourceRel on BRANCH_OFFICE_ID and filters
			// by the resource. Returns null when no membership row comes back; otherwise returns
			// the first office ID found.
			SelectQuery query = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
			query.addJoin(new Join("BranchOfficeDetails", "BranchMemberResourceRel", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, 2));
			Criteria crit = new Criteria(Column.getColumn("BranchMemberResourceRel", "RESOURCE_ID"), resID, 0);
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.setCriteria(crit);
			DataObject dataObject = DataAccess.get(query);

			if (dataObject.isEmpty()) {
				return null;
			}
			if (!dataObject.containsTable("BranchMemberResourceRel")) {
				return null;
			}
			String office = (String) dataObject.getFirstValue("BranchOfficeDetails", "BRANCH_OFFICE_NAME");
			Long officeID = (Long) dataObject.getFirstValue("BranchMemberResourceRel", "BRANCH_OFFICE_ID");
			SyMLogger.info(logger, sourceClass, sourceMethod, strComputer + "." + strDomain + " client is in branchoffice : " + office);
			SyMLogger.info(logger, sourceClass, sourceMethod, "ID of branchoffice " + office + " is : " + officeID);
			return officeID;
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * returns true if the auditID passed exists in the database else return false
	 * @param auditID
	 * @return
	 */
	public static boolean isAuditIDPresentInDB(Long auditID) {
		// Returns false both when no InvAuditEntry row matches and when the lookup throws. In
		// either case getAuditID goes on to create a new audit entry.
		String sourceMethod = "isAuditIDPresentInDB";
		try {
			Column col = Column.getColumn("InvAuditEntry", "AUDIT_ID");
			Criteria cri = new Criteria(col, auditID, 0, false);
			DataObject dobj = DataAccess.get("InvAuditEntry", cri);
			if (dobj == null || dobj.isEmpty()) {
				SyMLogger.info(logger, sourceClass, sourceMethod, "AUDIT_ID " + auditID + " is absent in DB");
				return false;
			}
			SyMLogger.info(logger, sourceClass, sourceMethod, "AUDIT_ID " + auditID + " is present in DB");
			return true;
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured.", ex);
			return false;
		}
	}

	/**
	 * This will populate the system users data in DB - It will also handle and  Iterate through and populate System Users info in DB
	 * @param strComputer
	 * @param resID
	 * @param wmidataDO
	 * @param custID
	 * @throws SyMException
	 */
	private static void populateSysUsersData(String strComputer,Long resID,DataObject wmidataDO,Long custID) throws SyMException 
	{                                  
		String sourceMethod = "populateSysUsersData";
		try 
		{
			// Always passes false for the user-data flag. Failures become SyMException 1001 and
			// make the surrounding population fail.
			InvSystemUsersDataPopulator.populateSysUserData(wmidataDO, strComputer, resID, custID, false);
		} catch (Exception ex) 
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while populating user data.", ex);
			throw new SyMException(1001, ex);
		}
	}

	/**
	 * This will populate the Services data in DB - It will also handle and  Iterate through and populate Services info in DB
	 * @param strComputer
	 * @param resID
	 * @param wmidataDO
	 * @param custID
	 * @param servicesHash
	 * @throws SyMException
	 */
	private static void populateServicesData(String strComputer,Long resID,DataObject wmidataDO,Long custID, Hashtable servicesHash) throws SyMException 
	{                                  
		String sourceMethod = "populateServicesData";
		try 
		{
			InvServicesDataPopulator.populateServicesData(wmidataDO, strComputer, resID, custID, servicesHash);
		} catch (Exception ex) 
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while populating service data.", ex);
			throw new SyMException(1001, ex);
		}
	}

	/**
	 * This will populate the Group data in DB - It will also do deletion of old details and insert new entries in group data
	 * @param strComputer
	 * @param resID
	 * @param wmidataDO
	 * @param custID
	 * @throws SyMException
	 */
	private static void populateGroupsData(String strComputer,Long resID,DataObject wmidataDO,Long custID) throws SyMException 
	{                                  
		String sourceMethod = "populateGroupsData";
		try 
		{
			InvGroupsDataPopulator.populateGroupsData(wmidataDO, strComputer, resID, custID);
		} catch (Exception ex) 
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while populating groups data.", ex);
			throw new SyMException(1001, ex);
		}
	}

	/**
	 * This will populate the Share data in DB - It will also do deletion of old details and insert new entries in Share data
	 * @param strComputer
	 * @param resID
	 * @param wmidataDO
	 * @param custID
	 * @throws SyMException
	 */
	private static void populateSharesData(String strComputer,Long resID,DataObject wmidataDO,Long custID) throws SyMException 
	{                                  
		String sourceMethod = "populateSharesData";
		try 
		{
			InvSharesDataPopulator.populateSharesData(wmidataDO, strComputer, resID, custID);
		} catch (Exception ex) 
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while populating shares data.", ex);
			throw new SyMException(1001, ex);
		}
	}

	/**
	 * Stores one InvSWProhibitedExcReq row per requested software from the agent JSON. It then
	 * mails the request, refreshes the prohibited software summary and, when SDP handles prohibit
	 * requests, forwards them to SDP. Any exception is logged and not thrown.
	 */
	public static void populateProhibitedRequestData(JSONObject userRequest) throws SyMException {
		String sourceMethod = "populateProhibitedRequestData";
		try {
			boolean isSDPIntegrationMode = SolutionUtil.getInstance().getSDPIntegrationMode();
			boolean sdpProhibitEnabled = SolutionUtil.getInstance().isProhibitIntegrationMode();
			HashMap agentParamsMap = new HashMap();
			ArrayList mailDetails = new ArrayList();
			DataObject addDobj = null;
			
			// AgentParams entries become a PARAM_NAME to PARAM_VALUE map. RESOURCE_ID is parsed
			// and put back as a Long, and the map is then passed to the mail and SDP calls.
			JSONArray agentParamsJSON = userRequest.getJSONArray("AgentParams");
			Iterator agentParamsIter = agentParamsJSON.iterator();
			while(agentParamsIter.hasNext()){
				JSONObject apr = (JSONObject) agentParamsIter.next();
				agentParamsMap.put(apr.get("PARAM_NAME"), apr.get("PARAM_VALUE"));
			}
			Long resID = Long.parseLong(agentParamsMap.get("RESOURCE_ID").toString());
			
			JSONArray swRequest = userRequest.getJSONArray("InvSWProhibitedExcReq");
			Iterator iter = swRequest.iterator();
			addDobj = DataAccess.constructDataObject();
			
			agentParamsMap.put("RESOURCE_ID", resID);
			while(iter.hasNext()){
				JSONObject swrow = (JSONObject) iter.next();
				// SOFTWARE_ID has to arrive as a JSON string, since it is cast to String before
				// parsing; EMAIL_ADDRESS_CC from the agent parameters becomes CC_LIST on every
				// row.
				Long swID = Long.parseLong((String) swrow.get("SOFTWARE_ID"));
				Row prohReq = new Row("InvSWProhibitedExcReq"); 
				prohReq.set("RESOURCE_ID", resID);//NO I18N
				prohReq.set("SOFTWARE_ID",  swID);
				prohReq.set("SOFTWARE_NAME", swrow.get("SOFTWARE_NAME"));
				prohReq.set("SOFTWARE_VERSION", swrow.get("SOFTWARE_VERSION"));
				prohReq.set("REQUESTED_USER_NAME", swrow.get("REQUESTED_USER_NAME"));
				prohReq.set("REQUEST_MESSAGE", swrow.get("REQUEST_MESSAGE"));
				prohReq.set("CC_LIST", agentParamsMap.get("EMAIL_ADDRESS_CC"));
				prohReq.set("APPROVAL_STATUS", "Waiting for approval");
				
				// PSW_APPROVAL_STATUS is 3 when SDP integration and prohibit mode are both on, and
				// 0 otherwise. Every request starts as 'Waiting for approval' with admin message
				// '-'.
				if (isSDPIntegrationMode && sdpProhibitEnabled) {
					prohReq.set("PSW_APPROVAL_STATUS", Integer.valueOf(3));
				}
				else{
					prohReq.set("PSW_APPROVAL_STATUS", Integer.valueOf(0));
				}
				prohReq.set("ADMIN_MESSAGE", "-");
				
				prohReq.set("REQUESTED_AT", System.currentTimeMillis());
				
				mailDetails.add(swrow.get("SOFTWARE_NAME") + "," + swrow.get("SOFTWARE_VERSION"));
				addDobj.addRow(prohReq);
			}
			if(addDobj != null){
				DataAccess.add(addDobj);
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Added values in db: "+addDobj);
			}
			
			InvProhibitedSWReqUtil.sendProhibitedSWReqMail(addDobj, resID, agentParamsMap);
			
			DataObject dobj = new InvProhibitedSWReqUtil().updateProhibitedSWSummary(resID);
			if(!dobj.isEmpty()) {
				DataAccess.update(dobj);
			}

			if (isSDPIntegrationMode && sdpProhibitEnabled) {
				ProhibitSoftwareInvHandler.getInstance().sendRequestToSDP(agentParamsMap, addDobj);
			}
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while processing prohibited software approval request... ", ex);
		}
	}
	
	/**
	 * Queues a warranty lookup only when every check passes. The computer needs a manufacturer
	 * row, and its vendor as returned by getVendorOfCurrentUser must be supported. A proxy must be
	 * configured unless proxy_defined is 'true', the vendor needs a details row, and any stored
	 * warranty info must allow a retry. Errors are logged and not thrown.
	 */
	public static void addWarrantyDOToQueue(Long resID, String computer,String domain, Long customerId, DCQueueData dcQData, int queueDataType) {
		String sourceMethod = "addWarrantyDOToQueue";
		boolean addToQ = true;
		try {
			InvWarrantyScanUtil invWarrantyScanUtil = new InvWarrantyScanUtil();
			DataObject warrantyDataObject = InvSWUtils.getInstance().getWarrantyDO(resID);
			DataObject vendorsDetailsDObj = DataAccess.get("InvWarrantyVendorsDetails", (Criteria)null);
			ArrayList supportedVendors = invWarrantyScanUtil.supportedVendors(vendorsDetailsDObj);
			Row manuRow = warrantyDataObject.getRow("InvManufacturer");
			if(manuRow == null){
				return;
			}
			String manufacturer = (String) manuRow.get("MANUFACTURER_NAME");
			manufacturer =  invWarrantyScanUtil.getVendorOfCurrentUser(manufacturer);
			Properties vendorsDetails = InvWarrantyScanUtil.supportedVendorsDetails(vendorsDetailsDObj, manufacturer);

			
			if (!supportedVendors.contains(manufacturer)) {
				SyMLogger.info(logger, sourceClass, sourceMethod, "Warranty Scan is not applicable for the manufacturer : "+ manufacturer);
	            return;
	        }
			Properties proxyProps = ApiFactoryProvider.getServerSettingsAPI().getProxyConfiguration();
			String proxyDefined = SyMUtil.getSyMParameter("proxy_defined");
			boolean proxyReq = true;
			if(proxyDefined!=null && proxyDefined.equalsIgnoreCase("true")){
				proxyReq = false;
			}
			if(((proxyProps==null) || (proxyProps.isEmpty())) && proxyReq) {
				SyMLogger.info(logger, sourceClass, sourceMethod, "Proxy is not configured.. Not adding to queue");
				return;
			}
			Criteria criteria = new Criteria(Column.getColumn("InvWarrantyVendorsDetails", "VENDOR_NAME"), manufacturer, 0, false);
			Row vendorRow = vendorsDetailsDObj.getRow("InvWarrantyVendorsDetails", criteria);
			if (vendorRow == null) {
				return;
			}
			// LAST_RESPONSE_CODE selects the retry parameter; code 500, for example, reads
			// WARRANTY_RETRY_COUNT_PER_DAY_500. A stored LAST_UPDATE_TYPE of 1 never re-queues, a
			// retry count of 0 blocks, and a passing retry check still needs InvComputerExtn data
			// that checkIfWarrantyCanBeUpdated accepts. A computer without InvWarrantyInfo is
			// queued once the earlier checks pass.
			String resCode = vendorRow.get("LAST_RESPONSE_CODE").toString();
			Criteria crit = new Criteria(Column.getColumn("InvWarrantyInfo", "RESOURCE_ID"), resID, 0);
			DataObject dataObject = DataAccess.get("InvWarrantyInfo", crit);
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("InvWarrantyInfo");
				int updateType = (Integer) row.get("LAST_UPDATE_TYPE");
				if (updateType == 1) {
					addToQ = false;
				} else {
					int retryCount = InvDBUtil.getParamValue("WARRANTY_RETRY_COUNT_PER_DAY_" + resCode);
					boolean validateRetry = retryCount==0? false: InvWarrantyScanUtil.validateRetryCheck(vendorsDetails, (Long) row.get("WARRANTY_LAST_UPDATED"), retryCount);
					if (validateRetry){
						boolean canUpdate = true;
						if(warrantyDataObject.containsTable("InvComputerExtn")){
							canUpdate = InvWarrantyScanUtil.checkIfWarrantyCanBeUpdated(warrantyDataObject.getFirstRow("InvComputerExtn"),((Long)row.get("WARRANTY_LAST_UPDATED")));
						}else{
							canUpdate = false;
						}
						if (!canUpdate){
							addToQ = false;
						}
					} else {
						addToQ = false;
					}
				}
			}
			if (!addToQ) {
				return;
			}
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Adding warranty data to queue for computer : " + computer);
			// Routing fields are copied only when dcQData is present. The payload is a small JSON
			// with domain, resource ID, computer name and customer ID.
			DCQueueData warrantyQData = new DCQueueData();
			warrantyQData.postTime = System.currentTimeMillis();
			warrantyQData.fileName = computer + "-" + domain + "-" + customerId + "-" + System.currentTimeMillis() + ".txt";
			warrantyQData.customerID = customerId;
			warrantyQData.queueDataType = queueDataType;
			if (dcQData != null) {
				warrantyQData.remoteOfficeID = dcQData.remoteOfficeID;
				warrantyQData.priority = dcQData.priority;
				warrantyQData.priorityQRefTableData = dcQData.priorityQRefTableData;
			}
			String stringXML =null;
			JSONObject warrantyQJson = new JSONObject();
			warrantyQJson.put("DOMAIN_NETBIOS_NAME", domain);
			warrantyQJson.put("RESOURCE_ID", resID);
			warrantyQJson.put("COMPUTER_NAME", computer);
			warrantyQJson.put("CUSTOMER_ID", customerId);
			stringXML = warrantyQJson.toString();

			DCQueueHandler.addToQueue("inv-warranty-data", warrantyQData,
					(Object) stringXML);
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while adding computer data to warranty queue... ", ex);
		}

	}
	
	
   /**
    * Queues the resource for ServiceNow only when SERVICENOW_ASSET_DATA is 'true' and, on MSP,
    * asset sync is enabled for the customer. queueData holds the resource ID as text, and the
    * caller's payload is passed as the queue object. dcQData is read directly, so a null dcQData
    * ends in the catch, which only logs.
    */
   public static void addToServiceNowQueue(Long resID, String computer, String domain, Long customerId, DCQueueData dcQData, String dataPosting){
        String sourceMethod = "addToServiceNowQueue";
        try{
            String assetDataEnabled=SolutionUtil.getInstance().getIntegrationParamsValue("SERVICENOW_ASSET_DATA");
            if(assetDataEnabled != null && (assetDataEnabled.equalsIgnoreCase("true"))){
                if(CustomerInfoUtil.getInstance().isMSP() && !ServiceNowUtil.getInstance().isAssetSyncEnabled(customerId)){
				SyMLogger.info(logger, sourceClass, sourceMethod, "Not adding to servicenow queue since asset sharing feature Disabled for customerId - {0}",customerId);
				return;
			   }
                DCQueueData serviceNowQData = new DCQueueData();
		serviceNowQData.postTime = System.currentTimeMillis();
        	serviceNowQData.fileName = computer + "-" + domain + "-" + customerId + "-" + System.currentTimeMillis() + ".txt";
		serviceNowQData.customerID = customerId;
		serviceNowQData.remoteOfficeID = dcQData.remoteOfficeID;
	    serviceNowQData.queueData = Long.toString(resID);
	    serviceNowQData.queueDataType = dcQData.queueDataType;
	    String queueDataStr = (String) dcQData.queueData;
        DCQueueHandler.addToQueue("servicenow-data", serviceNowQData, (Object) queueDataStr);
		}else{
				SyMLogger.info(logger, sourceClass, sourceMethod, "Not adding to servicenow queue since asset sharing feature Disabled");
}
        }
        catch(Exception ex){
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while adding computer details to service now processing... ", ex);
        }
        
    }
	
	/**
	 * Syncs Wake-on-LAN adapter info from the scan unless WOL_SYNC_FROM_INV holds something other
	 * than 'true'; an absent parameter counts as enabled.
	 */
	private static void updateConnectedAdapterInfo(Long resourceID, DataObject wmiDO) {

		String syncWolDetails=SyMUtil.getSyMParameter("WOL_SYNC_FROM_INV");
		if(syncWolDetails==null || syncWolDetails.equalsIgnoreCase("true")){
			WakeOnLANCoreUtil.updateConnectedAdapterInfo(resourceID, wmiDO);
		}
	}

	 /**
	  * Collects the computer's InvComponent IDs that have a row in the named table (InvGroups or
	  * InvShares in this class), then deletes InvComponent rows by those IDs through the lite
	  * persistence. Only DataAccessException is caught and logged.
	  */
	 private static void deleteSystemDetails(String deleteTableName, long resourceID){
	        try{
	            ArrayList compIds = new ArrayList();
	            SelectQuery compSQ = new SelectQueryImpl(Table.getTable("InvComponent"));
	            compSQ.addJoin(new Join("InvComponent", deleteTableName, new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"} , 2));
	            compSQ.setCriteria(new Criteria(Column.getColumn("InvComponent", "COMPUTER_ID"), resourceID, 0));
	            compSQ.addSelectColumn(Column.getColumn("InvComponent", "COMPONENT_ID"));
	            final DataObject compDO = DataAccess.get(compSQ);
	            Iterator ite = compDO.getRows("InvComponent");
	            while(ite.hasNext()){
	                Row row = (Row)ite.next();
	                compIds.add(row.get("COMPONENT_ID"));
	            }
	            Criteria delCri = new Criteria(Column.getColumn("InvComponent", "COMPONENT_ID"), compIds.toArray() , 8);
	            SyMUtil.getPersistenceLite().delete(delCri);
	        }
	        catch(DataAccessException ex){
	            SyMLogger.error(logger, sourceClass, "deleteSystemDetails", "Exception while deleting the existing group member details... ", ex);
	        }
	    }
	 /**
	  * Writes the two column header lines to InvProcessingLog when invprocessinglog0.txt in the
	  * logs folder under server.home is missing or short. Tracing the loop, bRet becomes true only
	  * when a third line is read, so a two-line file still gets the header. Errors are only
	  * logged.
	  */
	 public static void dataPopulationFileHandling(){
		  	String sourceMethod = "dataPopulationFileHandling";
			try{
				int count=0;
				boolean bRet = false;

				String str = System.getProperty("server.home")+"\\logs\\invprocessinglog0.txt";
				File file = new File(str);
				if(file.exists()) {
					FileReader fr= new FileReader(file);
					LineNumberReader ln= new LineNumberReader(fr);
					while (ln.readLine() != null) {
					    //have to check if file having atleast 2 lines.
						if(count >= 2){
				        	bRet = true;
				        	break;
				        }
						count++;
				    }
					ln.close();
					fr.close();
				} else {
					SyMLogger.info(logger, sourceClass, sourceMethod, "File does not exists!");
					bRet = false;
				}
				if(!bRet){
					SyMLogger.info(logger, sourceClass, sourceMethod, "InvProcessingLog.log -> DATA ABSENT");
					String line1 = "COMPUTER               SCANTYPE               START_TIME                            END_TIME                               TIME_TAKEN";//No I18N
					String line2 = "--------               --------               ----------                            --------                               ----------";//No I18N
					Logger processingLog = Logger.getLogger("InvProcessingLog");
					processingLog.log(Level.INFO,line1);
					processingLog.log(Level.INFO,line2);
				}
			}catch(Exception ex){
				SyMLogger.error(logger, sourceClass, sourceMethod, "Exception in dataPopulationFileHandling", ex);
			}
		}
     /**
      * Appends gaplen spaces to the string; a zero or negative gaplen returns it unchanged.
      */
     private static String fillgaps(String strVal,int gaplen){

	        for(int i=0;i<gaplen;i++){
	        	strVal += " ";
	        }
	        return strVal;
	  }
	 /**
	  * Builds one padded line of five '|||'-terminated fields. Name and scan type are padded to
	  * width 10 plus 7 spaces, and the two times to width 30 plus 7. Example: 'PC1' gets (10-3)+7
	  * = 14 spaces after 'PC1|||'. A value longer than its width plus 7 gets no padding.
	  */
	 public static void dataPopulationEntries(String computerName, String scanType, String startTime, String endTime, String timeTaken){

		   int len2 = 30;
		   int len1 = 10;
		   int gaplen =7;//No I18N

		   String printstr = "";
		   printstr = computerName+"|||";
		   printstr = fillgaps(printstr,((len1-computerName.length())+gaplen));//No I18N
		   printstr += scanType+"|||";
		   printstr = fillgaps(printstr,((len1-scanType.length())+gaplen));//No I18N
		   printstr += startTime+"|||";
		   printstr = fillgaps(printstr,((len2-startTime.length())+gaplen));//No I18N
		   printstr += endTime+"|||";
		   printstr = fillgaps(printstr,((len2-endTime.length())+gaplen));//No I18N
		   printstr += timeTaken+"|||";
		   Logger processinglog = Logger.getLogger("InvProcessingLog");
		   processinglog.log(Level.INFO,printstr);

	 }
	 
	 /**
	  * Reads manufacturer, model number and Mac SIP flag from the first instance of the computer
	  * class, and turns a '-' or null model into '--'. A product number is read only when the
	  * lowercased manufacturer contains 'hp' or 'hewlett'. Example: 'Hewlett-Packard' reads it,
	  * while 'Dell Inc.' keeps '--'.
	  */
	 public static void populateComputerExtnData(String strComputer, Long resID, DataObject wmidataDO, Long custID){
		 String sourceMethod = "populateComputerExtnData";
		 int index = 1;
		 String productNumber = "--";//No I18N
		 String modelNumber = "--";
		 try{
	 		String manufacturer = InvWMIDataHandler.getPropertyValueFromWMIData(20,wmidataDO,2007,index,0).toLowerCase();
	 		modelNumber = InvWMIDataHandler.getPropertyValueFromWMIData(20,wmidataDO,2019,index,0);
	 		if(modelNumber==null || modelNumber.equalsIgnoreCase("-")){
	 			modelNumber = "--";
	 		}
	 		if(manufacturer.contains("hp") || manufacturer.contains("hewlett")){//No I18N
	 			productNumber = InvWMIDataHandler.getPropertyValueFromWMIData(20,wmidataDO,2017,index,0);
	 			if(productNumber==null || productNumber.equalsIgnoreCase("-")){
	 				productNumber = "--";
	 			}
	 		}
	 		String macSIPEnabled = InvWMIDataHandler.getPropertyValueFromWMIData(20,wmidataDO,2020,index,0);
			Column col = Column.getColumn("InvComputerExtn", "COMPUTER_ID");
			Criteria criteria = new Criteria(col, resID, 0);
			SelectQuery query = new SelectQueryImpl(Table.getTable("InvComputerExtn"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.setCriteria(criteria);
			DataObject dobj = DataAccess.get(query);
			SyMLogger.debug(logger, sourceClass, sourceMethod, strComputer + " --> DataObject for RESOURCE_ID {0} in DB : {1}", new Object[]{resID, dobj});
			if (dobj != null && !dobj.isEmpty()) {
				Row tempRow = dobj.getFirstRow("InvComputerExtn");
				if(tempRow != null) {
					boolean isModified = false;
					// The product number is overwritten only while PRODUCT_NUMBER_UPDATE_TYPE is
					// '0'. The model number is always synced, and Mac SIP only when the scan has a
					// value. The row is written only when something changed, with a fresh
					// DB_UPDATED_TIME.
					Object pnUpdateType = tempRow.get("PRODUCT_NUMBER_UPDATE_TYPE");
					if(pnUpdateType != null && pnUpdateType.toString().equals("0")) {
						Object oldPN = tempRow.get("PRODUCT_NUMBER");
						if(oldPN==null && productNumber!=null){
								tempRow.set("PRODUCT_NUMBER", productNumber);
								isModified = true;
						} else if (oldPN!=null && productNumber!=null && !oldPN.toString().equals(productNumber)) {
							tempRow.set("PRODUCT_NUMBER", productNumber);
							isModified = true;
						}
					}
					String oldMN = (String) tempRow.get("MODEL_NUMBER");
					if (oldMN==null || !oldMN.equals(modelNumber)){
						tempRow.set("MODEL_NUMBER", modelNumber);
						isModified = true;
					}
					String oldMacSIPEnabled = (String)tempRow.get("MAC_SIP_ENABLED");
					if(macSIPEnabled!=null && (oldMacSIPEnabled==null || !oldMacSIPEnabled.equals(macSIPEnabled))){
						tempRow.set("MAC_SIP_ENABLED", macSIPEnabled);
						isModified = true;
					}
					if (isModified){
						tempRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
						dobj.updateRow(tempRow);
						SyMLogger.debug(logger, sourceClass, sourceMethod, "DO to be populated (updated) with InvComputerExtn row : " + dobj);
						DBHandlerFactoryProvider.getDBHandler().update(dobj);
					}
				}
			}
			else {
				// No stored row: a new row with zero dates and WARRANTY_STATUS 2 is added only
				// when the model, product number or SIP flag is known. The add call runs even when
				// the DataObject received no row.
				if(dobj == null) {
					dobj = DataAccess.constructDataObject();
				}
				if (!modelNumber.equalsIgnoreCase("--") || !productNumber.equalsIgnoreCase("--") || macSIPEnabled != null){
					Row row = new Row("InvComputerExtn");
					row.set("COMPUTER_ID", resID);
					row.set("PRODUCT_NUMBER",productNumber);
					row.set("PRODUCT_NUMBER_UPDATE_TYPE",0);
					row.set("SHIPPING_DATE",0);
					row.set("SHIPPING_DATE_UPDATE_TYPE",0);
					row.set("WARRANTY_EXPIRY_DATE",0);
					row.set("EXPIRY_DATE_UPDATE_TYPE",0);
					row.set("WARRANTY_STATUS",2);
					row.set("MODEL_NUMBER",modelNumber);
					row.set("DB_UPDATED_TIME", System.currentTimeMillis());
					if(macSIPEnabled!=null){
						row.set("MAC_SIP_ENABLED", macSIPEnabled);
					}
					dobj.addRow(row);
					SyMLogger.debug(logger, sourceClass, sourceMethod, "DO to be populated (added) with InvComputerExtn row : {0}", new Object[]{dobj});
				}
				DBHandlerFactoryProvider.getDBHandler().add(dobj);
			}
		} catch (DataAccessException e) {
			SyMLogger.error(logger, sourceClass, sourceMethod,"Exception while getting the product number for hp... ", e);
		}
	 }
	 /**
	  * Reads the stored BitLocker rows first, deletes them all, then rebuilds one row per scanned
	  * drive. A drive whose recovery key status is UNKNOWN keeps a stored AVAILABLE status and its
	  * old LAST_UPDATED_TIME. Example: drive C: scanned as UNKNOWN but stored as AVAILABLE stays
	  * AVAILABLE.
	  */
	 public static void populateBitlockerStatus(Long resID, DataObject wmidataDO) throws DataAccessException{
		 	List<Integer> indexList = InvWMIDataHandler.getClassIDIndexes(wmidataDO, InvSecurityConstants.BITLOCKER_STATUS_CLASS_ID);
	        Criteria cri = new Criteria(Column.getColumn("InvBitlockerStatus", "COMPUTER_ID"), resID, 0);
	        DataObject dbDObj = DataAccess.get("InvBitlockerStatus", cri);
	        DataAccess.delete(new Criteria(Column.getColumn("InvBitlockerStatus", "COMPUTER_ID"), resID, 0));
	        ArrayList<String> excludeDriveList = new ArrayList<>();
	        DataObject dObj = DataAccess.constructDataObject();
	        for (int i=0;i<indexList.size();i++){
	        	String logicalDrive = InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.BITLOCKER_STATUS_CLASS_ID, wmidataDO, InvSecurityConstants.LOGICAL_DRIVE_PROPERTY, indexList.get(i),0);
	        	String encryptionMethod = InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.BITLOCKER_STATUS_CLASS_ID, wmidataDO, InvSecurityConstants.ENCRYPTION_METHOD_PROPERTY, indexList.get(i),0);
	    		String encryptionStatus = InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.BITLOCKER_STATUS_CLASS_ID, wmidataDO, InvSecurityConstants.ENCRYPTION_STATUS_PROPERTY, indexList.get(i),0);
	    		String protectionStatus = InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.BITLOCKER_STATUS_CLASS_ID, wmidataDO, InvSecurityConstants.BITLOCKER_PROTECTION_STATUS_PROPERTY, indexList.get(i),0);
	    		String lockStatus = InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.BITLOCKER_STATUS_CLASS_ID, wmidataDO, InvSecurityConstants.LOCK_STATUS_PROPERTY, indexList.get(i),0);
	    		String volumeType = InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.BITLOCKER_STATUS_CLASS_ID, wmidataDO, InvSecurityConstants.VOLUME_TYPE_PROPERTY, indexList.get(i),0);
	    		String recoveryKeyStatus = InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.BITLOCKER_STATUS_CLASS_ID, wmidataDO, InvSecurityConstants.RECOVERY_KEY_STATUS_PROPERTY, indexList.get(i),0);
	    		Long lastUpdatedTime = System.currentTimeMillis();
	    		Row bitlockerStatusRow=null;
	    		if (recoveryKeyStatus.equalsIgnoreCase("UNKNOWN")) {
	    			excludeDriveList.add(logicalDrive);
	    			Criteria driveCri = new Criteria(Column.getColumn("InvBitlockerStatus", "LOGICAL_DRIVE"), logicalDrive, 0);
					// dbDObj was read before the delete, so the earlier status is still at hand in
					// memory. UNKNOWN drives also go into excludeDriveList, which is passed on to
					// the recovery key step.
					if (dbDObj!=null & !dbDObj.isEmpty()) {
						bitlockerStatusRow = dbDObj.getRow("InvBitlockerStatus", driveCri);
						if(bitlockerStatusRow!=null) {
							String prevRecoveryKeyStatus = (String) bitlockerStatusRow.get("RECOVERY_KEY_STATUS");
							Long previousUpdatedTime = (Long) bitlockerStatusRow.get("LAST_UPDATED_TIME");
							if (prevRecoveryKeyStatus.equalsIgnoreCase("AVAILABLE")) {
								recoveryKeyStatus = prevRecoveryKeyStatus;
								lastUpdatedTime = previousUpdatedTime;
							}
						}
					}
				}
	    		bitlockerStatusRow = new Row("InvBitlockerStatus");
	    		bitlockerStatusRow.set("COMPUTER_ID", resID);
	    		bitlockerStatusRow.set("LOGICAL_DRIVE", logicalDrive);
	    		bitlockerStatusRow.set("ENCRYPTION_METHOD", encryptionMethod);
	    		bitlockerStatusRow.set("ENCRYPTION_STATUS", encryptionStatus);
	    		bitlockerStatusRow.set("PROTECTION_STATUS", protectionStatus);
	    		bitlockerStatusRow.set("LOCK_STATUS", lockStatus);
	    		bitlockerStatusRow.set("VOLUME_TYPE", volumeType);
	    		bitlockerStatusRow.set("RECOVERY_KEY_STATUS", recoveryKeyStatus);
	    		bitlockerStatusRow.set("LAST_UPDATED_TIME", lastUpdatedTime);
	    		dObj.addRow(bitlockerStatusRow);
	        }
	        DataAccess.add(dObj);
	        populateBitlockerRecoveyKey(excludeDriveList, resID, wmidataDO);
		 }
		/**
		* To populate Virtual Machine details 
		**/
		public static void populateVirtualMachine(Long resID, DataObject wmidataDO) throws DataAccessException{
			// Reconciles virtual machines by GUID. Stored data and the list of stored VM_IDs are
			// loaded. Each scanned VM either creates new linked rows or updates its stored ones,
			// and each matched VM_ID is dropped from vmIDs, so the IDs left at the end are
			// removed. Memory, processor, network and OS classes then attach to VMs found by GUID.
			List<Integer> indexList = InvWMIDataHandler.getClassIDIndexes(wmidataDO,InvSecurityConstants.VM_COMPUTER_SYSTEM_CLASS_ID);
			DataObject oldDataDO = InvVMDataPopulator.getOldVMData(resID);
			List vmIDs = InvVMDataPopulator.getVMIDList(resID, oldDataDO);
			DataObject addDO = DataAccess.constructDataObject();
			for (int i=0;i<indexList.size();i++){
				String GUID = InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.VM_COMPUTER_SYSTEM_CLASS_ID, wmidataDO, InvSecurityConstants.VM_GUID, indexList.get(i),0);
				Criteria criteriaGUID = new Criteria(Column.getColumn("InvVMDetails", "GUID"), GUID, 0);
				Row oldVMDetailsRow = oldDataDO.getRow("InvVMDetails", criteriaGUID);
				// New GUID: the addDO lookup keeps a GUID repeated in the same scan from being
				// inserted twice. The detail rows take VM_ID from the new InvVirtualMachine row,
				// so all three are linked when added.
				if(oldVMDetailsRow == null)
				{
					Row row = addDO.getRow("InvVMDetails", new Criteria(Column.getColumn("InvVMDetails", "GUID"), GUID, 0));
					if (row == null) {
						Row VMRow = new Row("InvVirtualMachine");
						Row VMDetailsRow = new Row("InvVMDetails");
						Row VMAdditionalDetailsRow = new Row("InvVMAdditionalDetails");
						VMDetailsRow.set("VM_ID", VMRow.get("VM_ID"));
						VMAdditionalDetailsRow.set("VM_ID", VMRow.get("VM_ID"));
						addDO.addRow(InvVMDataPopulator.addUpdateVMData(resID, wmidataDO, indexList, i, VMRow));
						addDO.addRow(InvVMDataPopulator.addUpdateVMDetailsData(wmidataDO, indexList, i, VMDetailsRow));
						addDO.addRow(InvVMDataPopulator.addUpdateVMAdditionalDetails(wmidataDO, indexList, i, VMAdditionalDetailsRow));
					}
				} else {
					// Known GUID: dropping its VM_ID from vmIDs keeps it from the removal at the
					// end. Each of the three rows is updated when stored and added with the stored
					// VM_ID when missing.
					vmIDs.remove(oldVMDetailsRow.get("VM_ID"));
					oldDataDO.updateRow(InvVMDataPopulator.addUpdateVMDetailsData(wmidataDO, indexList, i, oldVMDetailsRow));
					Row oldVMRow = oldDataDO.getRow("InvVirtualMachine", new Criteria(Column.getColumn("InvVirtualMachine", "VM_ID"), (Long)oldVMDetailsRow.get("VM_ID"), 0));
					if(oldVMRow != null)
					{
						oldDataDO.updateRow(InvVMDataPopulator.addUpdateVMData(resID, wmidataDO, indexList, i, oldVMRow));
					} else {
						oldVMRow = new Row("InvVirtualMachine");
						oldVMRow.set("VM_ID", oldVMDetailsRow.get("VM_ID"));
						addDO.addRow(InvVMDataPopulator.addUpdateVMData(resID, wmidataDO, indexList, i, oldVMRow));
					}
					Row oldVMAdditionalDetailsRow = oldDataDO.getRow("InvVMAdditionalDetails", new Criteria(Column.getColumn("InvVMAdditionalDetails", "VM_ID"), (Long)oldVMDetailsRow.get("VM_ID"), 0));
					if(oldVMAdditionalDetailsRow != null)
					{
						oldDataDO.updateRow(InvVMDataPopulator.addUpdateVMAdditionalDetails(wmidataDO, indexList, i, oldVMAdditionalDetailsRow));
					} else {
						oldVMAdditionalDetailsRow = new Row("InvVMAdditionalDetails");
						oldVMAdditionalDetailsRow.set("VM_ID", oldVMDetailsRow.get("VM_ID"));
						addDO.addRow(InvVMDataPopulator.addUpdateVMAdditionalDetails(wmidataDO, indexList, i, oldVMAdditionalDetailsRow));
					}
				}
			}
			// Memory rows: for a GUID without stored data, a row is added only if the VM was just
			// created in addDO and has no memory row yet. Otherwise the stored memory row is
			// updated, or a new one is added. The processor and network passes below follow the
			// same pattern.
			indexList = InvWMIDataHandler.getClassIDIndexes(wmidataDO,InvSecurityConstants.VM_MEMORY_CLASS_ID);
			for (int i=0;i<indexList.size();i++){
				String GUID = InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.VM_MEMORY_CLASS_ID, wmidataDO, InvSecurityConstants.VM_MEMORY_GUID, indexList.get(i),0);
				Criteria criteriaGUID = new Criteria(Column.getColumn("InvVMDetails", "GUID"), GUID, 0);
				Row oldVMDetailsRow = oldDataDO.getRow("InvVirtualMachine", criteriaGUID);
				if (oldVMDetailsRow == null) {
					Row row = addDO.getRow("InvVMDetails", new Criteria(Column.getColumn("InvVMDetails", "GUID"), GUID, 0));
					if (row != null) {
						Row memoryRow = addDO.getRow("InvVMMemory", new Criteria(Column.getColumn("InvVMMemory", "VM_ID"), row.get("VM_ID"), 0));
						if (memoryRow == null) {
							Row VMMemoryRow = new Row("InvVMMemory");
							VMMemoryRow.set("VM_ID", row.get("VM_ID"));
							VMMemoryRow = InvVMDataPopulator.addUpdateVMMemoryDetails(wmidataDO, indexList, i, VMMemoryRow);
							if(addDO.getRow("InvVMMemory", VMMemoryRow)==null)
							{
								addDO.addRow(VMMemoryRow);
							}
						}
					}
				} else {
					Row oldVMMemoryRow = oldDataDO.getRow("InvVMMemory", new Criteria(Column.getColumn("InvVMMemory", "VM_ID"), (Long)oldVMDetailsRow.get("VM_ID"), 0));
					if(oldVMMemoryRow != null ) {
						oldDataDO.updateRow(InvVMDataPopulator.addUpdateVMMemoryDetails(wmidataDO, indexList, i, oldVMMemoryRow));
					} else {
						oldVMMemoryRow = new Row("InvVMMemory");
						oldVMMemoryRow.set("VM_ID", oldVMDetailsRow.get("VM_ID"));
						oldVMMemoryRow = InvVMDataPopulator.addUpdateVMMemoryDetails(wmidataDO, indexList, i, oldVMMemoryRow);
						if(addDO.getRow("InvVMMemory", oldVMMemoryRow)==null)
						{
							addDO.addRow(oldVMMemoryRow);
						}
					}
				}
			}
			indexList = InvWMIDataHandler.getClassIDIndexes(wmidataDO,InvSecurityConstants.VM_PROCESSOR_CLASS_ID);
			for (int i=0;i<indexList.size();i++){
				String GUID = InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.VM_PROCESSOR_CLASS_ID, wmidataDO, InvSecurityConstants.VM_PROCESSOR_GUID, indexList.get(i),0);
				Criteria criteriaGUID = new Criteria(Column.getColumn("InvVMDetails", "GUID"), GUID, 0);
				Row oldVMDetailsRow = oldDataDO.getRow("InvVirtualMachine", criteriaGUID);
				if (oldVMDetailsRow == null) {
					Row row = addDO.getRow("InvVMDetails", new Criteria(Column.getColumn("InvVMDetails", "GUID"), GUID, 0));
					if (row != null) {
						Row processorRow = addDO.getRow("InvVMProcessor", new Criteria(Column.getColumn("InvVMProcessor", "VM_ID"), row.get("VM_ID"), 0));
						if (processorRow == null) {
							Row VMProcessorRow = new Row("InvVMProcessor");
							VMProcessorRow.set("VM_ID", row.get("VM_ID"));
							VMProcessorRow = InvVMDataPopulator.addUpdateProcessorDetails(wmidataDO, indexList, i, VMProcessorRow);
							if (addDO.getRow("InvVMProcessor", VMProcessorRow) == null)
							{
								addDO.addRow(VMProcessorRow);
							}
						}
					}
				} else {
					Row oldVMProcessorRow = oldDataDO.getRow("InvVMProcessor", new Criteria(Column.getColumn("InvVMProcessor", "VM_ID"), (Long)oldVMDetailsRow.get("VM_ID"), 0));
					if(oldVMProcessorRow != null) {
						oldDataDO.updateRow(InvVMDataPopulator.addUpdateProcessorDetails(wmidataDO, indexList, i, oldVMProcessorRow));
					} else {
						oldVMProcessorRow = new Row("InvVMProcessor");
						oldVMProcessorRow.set("VM_ID", oldVMDetailsRow.get("VM_ID"));
						oldVMProcessorRow = InvVMDataPopulator.addUpdateProcessorDetails(wmidataDO, indexList, i, oldVMProcessorRow);
						if (addDO.getRow("InvVMProcessor", oldVMProcessorRow) == null) {
							addDO.addRow(oldVMProcessorRow);
						}
					}
				}
			}
			indexList = InvWMIDataHandler.getClassIDIndexes(wmidataDO,InvSecurityConstants.VM_NETWORK_CLASS_ID);
			for (int i=0;i<indexList.size();i++){
				String GUID = InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.VM_NETWORK_CLASS_ID, wmidataDO, InvSecurityConstants.VM_NETWORK_GUID, indexList.get(i),0);
				Criteria criteriaGUID = new Criteria(Column.getColumn("InvVMDetails", "GUID"), GUID, 0);
				Row oldVMDetailsRow = oldDataDO.getRow("InvVirtualMachine", criteriaGUID);
				if (oldVMDetailsRow == null) {
					Row row = addDO.getRow("InvVMDetails", new Criteria(Column.getColumn("InvVMDetails", "GUID"), GUID, 0));
					if (row != null) {
						Row networkRow = addDO.getRow("InvVMNetwork", new Criteria(Column.getColumn("InvVMNetwork", "VM_ID"), row.get("VM_ID"), 0));
						if (networkRow == null) {
							Row VMNetworkRow = new Row("InvVMNetwork");
							VMNetworkRow.set("VM_ID", row.get("VM_ID"));
							VMNetworkRow = InvVMDataPopulator.addUpdateNetworkDetails(wmidataDO, indexList, i, VMNetworkRow);
							if(addDO.getRow("InvVMNetwork", VMNetworkRow)==null)
							{
								addDO.addRow(VMNetworkRow);
							}
						}
					}
				} else {
					Row oldVMNetworkRow = oldDataDO.getRow("InvVMNetwork", new Criteria(Column.getColumn("InvVMNetwork", "VM_ID"), (Long)oldVMDetailsRow.get("VM_ID"), 0));
					if(oldVMNetworkRow != null) {
						oldDataDO.updateRow(InvVMDataPopulator.addUpdateNetworkDetails(wmidataDO, indexList, i, oldVMNetworkRow));
					} else {
						oldVMNetworkRow = new Row("InvVMNetwork");
						oldVMNetworkRow.set("VM_ID", oldVMDetailsRow.get("VM_ID"));
						oldVMNetworkRow = InvVMDataPopulator.addUpdateNetworkDetails(wmidataDO, indexList, i, oldVMNetworkRow);
						if(addDO.getRow("InvVMNetwork", oldVMNetworkRow)==null) {
							addDO.addRow(oldVMNetworkRow);
						}
					}
				}
			}
			// OS details: an unknown GUID adds new OS data. A known VM without OS details gets its
			// IP data updated and OS details added, and one with OS details is updated in place.
			indexList = InvWMIDataHandler.getClassIDIndexes(wmidataDO,InvSecurityConstants.VM_OS_CLASS_ID);
			for (int i = 0; i < indexList.size(); i++) {
				Criteria criteriaGUID = new Criteria(Column.getColumn("InvVMDetails", "GUID"), InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.VM_OS_CLASS_ID, wmidataDO, InvSecurityConstants.VM_OS_GUID, indexList.get(i),0),0);
				Row oldData = oldDataDO.getRow("InvVirtualMachine", criteriaGUID);
				if (oldData == null) {
					addDO = InvVMDataPopulator.addNewOSDetails(wmidataDO, addDO, indexList, i);
				} else {
					Long vm_ID = (Long)oldData.get("VM_ID");
					Criteria osCrit = new Criteria(Column.getColumn("InvVMOSDetails", "VM_ID"), vm_ID, 0);
					Row oldOSData = oldDataDO.getRow("InvVMOSDetails", osCrit);
					if (oldOSData == null) {
						oldDataDO = InvVMDataPopulator.updateIPAddressDetails(wmidataDO, oldDataDO, indexList, i);
						addDO = InvVMDataPopulator.addOSDetails(wmidataDO, addDO, indexList, i, vm_ID);
					} else {
						oldDataDO = InvVMDataPopulator.updateOSDetails(wmidataDO, oldDataDO, indexList, i);
					}
				}
			}
			// VMs no longer reported are removed first. All updates to stored rows and all new
			// rows are then written in two calls at the end.
			if(vmIDs != null && !vmIDs.isEmpty()) {
				InvVMDataPopulator.removeVMDetails(resID, vmIDs);
			}
			DataAccess.update(oldDataDO);
			DataAccess.add(addDO);
		}
	 /**
	  *To populate bitlocker key status data
	  */
	 public static void populateBitlockerRecoveyKey(ArrayList<String> excludeDriveList, Long resID, DataObject wmidataDO) throws DataAccessException 
	 {
		 // Deletes the computer's stored recovery keys through a criterion built over
		 // excludeDriveList, then adds one row per scanned key. A repeat of the same computer,
		 // drive and key within this scan is skipped.
		 List<Integer> indexList = InvWMIDataHandler.getClassIDIndexes(wmidataDO,InvSecurityConstants.BITLOCKER_REVOVERY_KEY_CLASS_ID);
		 Criteria crit = new Criteria(Column.getColumn("InvBitlockerRecoveryKey", "COMPUTER_ID"), resID, 0);
		 crit =crit.and(new Criteria(Column.getColumn("InvBitlockerRecoveryKey","LOGICAL_DRIVE"), excludeDriveList.toArray(), 9));//No I18N
		 DataAccess.delete(crit);//No I18N
		 DataObject dObj = DataAccess.constructDataObject();
		 for(int i = 0;i< indexList.size();i++){ 
			 String logicalDisk = InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.BITLOCKER_REVOVERY_KEY_CLASS_ID, wmidataDO, InvSecurityConstants.DRIVE_NAME_PROPERTY, indexList.get(i),0);
			 String recoveryId = InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.BITLOCKER_REVOVERY_KEY_CLASS_ID, wmidataDO, InvSecurityConstants.RECOVERY_ID_PROPERTY, indexList.get(i),0);
			 String recoveryKey = InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.BITLOCKER_REVOVERY_KEY_CLASS_ID, wmidataDO, InvSecurityConstants.RECOVERY_KEY_PROPERTY, indexList.get(i),0);
			 Row bitlockerRecoveryKeyRow = new Row("InvBitlockerRecoveryKey");
			 bitlockerRecoveryKeyRow.set("COMPUTER_ID", resID);
			 bitlockerRecoveryKeyRow.set("LOGICAL_DRIVE", logicalDisk);
			 bitlockerRecoveryKeyRow.set("RECOVERY_ID", recoveryId);
			 bitlockerRecoveryKeyRow.set("RECOVERY_KEY", recoveryKey);
			 Criteria criteria = new Criteria(Column.getColumn("InvBitlockerRecoveryKey", "COMPUTER_ID"), resID, 0);
				criteria=criteria.and(Column.getColumn("InvBitlockerRecoveryKey", "LOGICAL_DRIVE"), logicalDisk, 0);
				criteria=criteria.and(Column.getColumn("InvBitlockerRecoveryKey", "RECOVERY_KEY"), recoveryKey, 0);
			 Row row = dObj.getRow("InvBitlockerRecoveryKey", criteria);
			 if(row==null) {
				 dObj.addRow(bitlockerRecoveryKeyRow);
			 } 
		 }
		 DataAccess.add(dObj);
	 }
	 
	 
	 /**
	  *To populate antivirus status data
	  */
	 public static void populateAntivirusStatus(Long resID, DataObject wmidataDO) throws DataAccessException{
		 // Delete-and-rewrite: all stored antivirus rows for the computer are removed and one row
		 // per scanned instance is added, so a scan with no antivirus data leaves none. Protection
		 // and license status pass through getPropertyValue before storing.
		 List<Integer> indexList = InvWMIDataHandler.getClassIDIndexes(wmidataDO,InvSecurityConstants.ANTIVIRUS_STATUS_CLASS_ID);
		 Criteria crit = new Criteria(Column.getColumn("InvAntivirusStatus", "COMPUTER_ID"), resID, 0);
		 DataAccess.delete(crit);
		 DataObject dObj = DataAccess.constructDataObject();
		 for(int i = 0;i< indexList.size();i++){ 
			 String antivirusName = InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.ANTIVIRUS_STATUS_CLASS_ID, wmidataDO, InvSecurityConstants.ANTIVIRUS_NAME_PROPERTY, indexList.get(i),0);
			 String installedLocation = InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.ANTIVIRUS_STATUS_CLASS_ID, wmidataDO, InvSecurityConstants.ANTIVIRUS_INSTALLED_PATH_PROPERTY, indexList.get(i),0);
			 String accessTime = InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.ANTIVIRUS_STATUS_CLASS_ID, wmidataDO, InvSecurityConstants.ANTIVIRUS_LAST_ACCESS_TIME_PROPERTY, indexList.get(i),0);
			 String manufacturer = InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.ANTIVIRUS_STATUS_CLASS_ID, wmidataDO, InvSecurityConstants.ANTIVIRUS_MANUFACTURER_PROPERTY, indexList.get(i),0);
			 String version = InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.ANTIVIRUS_STATUS_CLASS_ID, wmidataDO, InvSecurityConstants.ANTIVIRUS_VERSION_PROPERTY, indexList.get(i),0);
			 String protectionStatus = InvWMIDataHandler.getPropertyValue(InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.ANTIVIRUS_STATUS_CLASS_ID, wmidataDO, InvSecurityConstants.ANTIVIRUS_PROTECTION_STATUS_PROPERTY, indexList.get(i),0));
			 String licenseStatus = InvWMIDataHandler.getPropertyValue(InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.ANTIVIRUS_STATUS_CLASS_ID, wmidataDO, InvSecurityConstants.ANTIVIRUS_LICENSE_STATUS_PROPERTY, indexList.get(i),0));
			 Row antivirusStatusRow = new Row("InvAntivirusStatus");
			 antivirusStatusRow.set("COMPUTER_ID", resID);
			 antivirusStatusRow.set("ANTIVIRUS_NAME", antivirusName);
			 antivirusStatusRow.set("VERSION", version);
			 antivirusStatusRow.set("MANUFACTURER", manufacturer);
			 antivirusStatusRow.set("LICENSE_STATUS", licenseStatus);
			 antivirusStatusRow.set("PROTECTION_STATUS", protectionStatus);
			 antivirusStatusRow.set("INSTALLATION_PATH", installedLocation);
			 antivirusStatusRow.set("LAST_ACCESS_TIME", accessTime);
			 dObj.addRow(antivirusStatusRow);
		 }
		 DataAccess.add(dObj);
	 }
	
	 /**
	  *To populate Windows firewall status data
	  */
	 public static void populateWindowsFirewallStatus(Long resID, DataObject wmidataDO) throws DataAccessException{
		 // The same delete-and-rewrite. The three profile statuses pass through getPropertyValue,
		 // and IS_EXTERNAL_FIREWALL_ENABLED uses Boolean.parseBoolean, so only 'true' in any
		 // letter case gives true and null gives false.
		 List<Integer> indexList = InvWMIDataHandler.getClassIDIndexes(wmidataDO,InvSecurityConstants.WINDOWS_FIREWALL_STATUS_CLASS_ID);
		 Criteria crit = new Criteria(Column.getColumn("InvWindowsFirewallStatus", "COMPUTER_ID"), resID, 0);
		 DataAccess.delete(crit);
		 DataObject dObj = DataAccess.constructDataObject();
		 for(int i = 0;i< indexList.size();i++){ 
			 String standardProfStatus = InvWMIDataHandler.getPropertyValue(InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.WINDOWS_FIREWALL_STATUS_CLASS_ID, wmidataDO, InvSecurityConstants.STANDARD_PROFILE_STATUS_PROPERTY, indexList.get(i),0));
			 String domainProfStatus = InvWMIDataHandler.getPropertyValue(InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.WINDOWS_FIREWALL_STATUS_CLASS_ID, wmidataDO, InvSecurityConstants.DOMAIN_PROFILE_STATUS_PROPERTY, indexList.get(i),0));
			 String publicProfStatus = InvWMIDataHandler.getPropertyValue(InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.WINDOWS_FIREWALL_STATUS_CLASS_ID, wmidataDO, InvSecurityConstants.PUBLIC_PROFILE_STATUS_PROPERTY, indexList.get(i),0));
			 String isExternalFirewallEnabled = InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.WINDOWS_FIREWALL_STATUS_CLASS_ID, wmidataDO, InvSecurityConstants.EXTERNAL_FIREWALL_ENABLED_PROPERTY, indexList.get(i),0);
			 String externalFirewallName = InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.WINDOWS_FIREWALL_STATUS_CLASS_ID, wmidataDO, InvSecurityConstants.EXTERNAL_FIREWALL_NAME_PROPERTY, indexList.get(i),0);
			 Row windowsFirewallStatusRow = new Row("InvWindowsFirewallStatus");
			 windowsFirewallStatusRow.set("COMPUTER_ID", resID);
			 windowsFirewallStatusRow.set("STANDARD_PROFILE_STATUS", standardProfStatus);
			 windowsFirewallStatusRow.set("DOMAIN_PROFILE_STATUS", domainProfStatus);
			 windowsFirewallStatusRow.set("PUBLIC_PROFILE_STATUS", publicProfStatus);
			 windowsFirewallStatusRow.set("IS_EXTERNAL_FIREWALL_ENABLED", Boolean.parseBoolean(isExternalFirewallEnabled));
			 windowsFirewallStatusRow.set("EXTERNAL_FIREWALL_NAME", externalFirewallName);
			 dObj.addRow(windowsFirewallStatusRow);
		 }
		 DataAccess.add(dObj);
	 }
	 
	 /**
	  *To populate Firewall Status details
	  */
	 public static void populateFirewallStatus(Long resID, DataObject wmidataDO) throws DataAccessException{
		 // The same delete-and-rewrite for firewall status rows, storing the raw protection status
		 // without getPropertyValue.
		 List<Integer> indexList = InvWMIDataHandler.getClassIDIndexes(wmidataDO,InvSecurityConstants.FIREWALL_STATUS_CLASS_ID);
		 Criteria crit = new Criteria(Column.getColumn("InvFirewallStatus", "COMPUTER_ID"), resID, 0);
		 DataAccess.delete(crit);
		 DataObject dObj = DataAccess.constructDataObject();
		 for(int i = 0;i< indexList.size();i++){ 
			 String firewallName = InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.FIREWALL_STATUS_CLASS_ID, wmidataDO, InvSecurityConstants.FIREWALL_NAME_PROPERTY, indexList.get(i),0);
			 String installedLocation = InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.FIREWALL_STATUS_CLASS_ID, wmidataDO, InvSecurityConstants.FIREWALL_INSTALLED_PATH_PROPERTY, indexList.get(i),0);
			 String accessTime = InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.FIREWALL_STATUS_CLASS_ID, wmidataDO, InvSecurityConstants.FIREWALL_LAST_ACCESS_TIME_PROPERTY, indexList.get(i),0);
			 String manufacturer = InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.FIREWALL_STATUS_CLASS_ID, wmidataDO, InvSecurityConstants.FIREWALL_MANUFACTURER_PROPERTY, indexList.get(i),0);
			 String version = InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.FIREWALL_STATUS_CLASS_ID, wmidataDO, InvSecurityConstants.FIREWALL_VERSION_PROPERTY, indexList.get(i),0);
			 String protectionStatus = InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.FIREWALL_STATUS_CLASS_ID, wmidataDO, InvSecurityConstants.FIREWALL_PROTECTION_STATUS_PROPERTY, indexList.get(i),0);
			 Row invFirewallStatusRow = new Row("InvFirewallStatus");
			 invFirewallStatusRow.set("COMPUTER_ID", resID);
			 invFirewallStatusRow.set("FIREWALL_NAME", firewallName);
			 invFirewallStatusRow.set("VERSION", version);
			 invFirewallStatusRow.set("MANUFACTURER", manufacturer);
			 invFirewallStatusRow.set("PROTECTION_STATUS", protectionStatus);
			 invFirewallStatusRow.set("INSTALLATION_PATH", installedLocation);
			 invFirewallStatusRow.set("LAST_ACCESS_TIME", accessTime);
			 dObj.addRow(invFirewallStatusRow);
		 }
		 DataAccess.add(dObj);
	 }
	 
	/**
	 * To get all associated technicians (who will get notification while scan)
	 * @param resourceID 
	 */
	 public static ArrayList<Long> getTechniciansForComputer(Long resourceID, Long customerID) { 		   	
        // Starts with the login IDs holding the All_Managed_Computer role and adds technicians
        // mapped to the resource in UserResourceMapping, skipping duplicates. On error the IDs
        // gathered so far are returned.
        String sourceMethod = "getTechniciansForComputer";		
		java.util.ArrayList<Long> technicians = new java.util.ArrayList<>();  
		try 
		{			   			
            technicians.addAll(InvDBUtil.getLoginIDsForAAARoleName("All_Managed_Computer"));
			Criteria criteria = new Criteria(Column.getColumn("UserResourceMapping", "RESOURCE_ID"), resourceID, 0);		
			SyMLogger.debug(logger, sourceClass, sourceMethod, "criteria : " + criteria);
			DataObject dataObject = DataAccess.get("UserResourceMapping", criteria);		
			if (!dataObject.isEmpty())
			{							
				Iterator<Row> iterator = dataObject.getRows("UserResourceMapping");				
				while (iterator.hasNext()) 
				{					
					Long technicianID = (Long) iterator.next().get("LOGIN_ID");
					if(!technicians.contains(technicianID)){
						technicians.add(technicianID);
					}
				}		        	
		    }			
		}
		catch (DataAccessException e) 
		{				
			SyMLogger.error(logger, sourceClass, sourceMethod,"DataAccessException : ", e);
		} 
		catch (Exception e) 
		{			
		    SyMLogger.error(logger, sourceClass, sourceMethod,"Exception : ", e);
		}
		SyMLogger.debug(logger, sourceClass, sourceMethod, "technicians : " + technicians);
		return technicians;
	}
}
