/*
 * Collects agent, computer, domain, remote-office and settings statistics into one Properties
 * object whose values are mostly JSON strings, for a tracking report. getTrackerProperties is the
 * entry point: it resets the shared somTrackerProperties field, then calls the add* methods in a
 * fixed order, and each one writes one or more keys into that field. Most add* methods catch and
 * log their own exceptions, so a failing query usually leaves its key missing or partly filled
 * while the later sections still run. The shared somMETrackerUtil helper and static utility
 * singletons supply most counts. Only postAgentInstallMETrackData changes stored data: it empties
 * the METrackManagedComputer table after reading it.
 */
package com.adventnet.sym.server.medc;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMCoreUtil;
import com.adventnet.sym.server.admin.SoMHandler;
import com.adventnet.sym.server.admin.SoMMETrackerUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.agent.AgentUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SoMApprovalUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.start.util.DateTime;
import com.adventnet.sym.webclient.admin.SettingsUtil;
import com.me.dc.som.core.SoMOnboardUtil;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.devicemanagement.framework.server.metracker.METrackParamManager;
import com.me.devicemanagement.onpremise.server.metrack.METrackerUtil;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class MEDCTrackerSoMImpl implements MEDCTracker {

    /**
     * Accumulator for one report. getTrackerProperties replaces it with a new instance when it
     * already holds entries, every add* method writes into it, and getSoMTrackerProperties hands
     * out this same object without copying it.
     */
    private Properties somTrackerProperties = new Properties();
    private Logger logger = Logger.getLogger("METrackLog");
    /**
     * Static logger used by postAgentInstallMETrackData, getNonEnglishComputersCountForOSType and
     * getOnboardSummaryMeTrackData, separate from the instance logger that the other sections use.
     */
    private static Logger somLogger = Logger.getLogger("SoMLogger");
    /**
     * Passed as the class-name argument to every SyMLogger call so the log entries from this class
     * can be grouped.
     */
    private String sourceClass = "MEDCTrackerSoMImpl";
    /**
     * One helper instance shared by all sections of a report; postAgentInstallMETrackData creates
     * its own separate instance for the error-code lookups.
     */
    private SoMMETrackerUtil somMETrackerUtil = new SoMMETrackerUtil();

    /**
     * Builds the whole report by calling each section writer in sequence on the shared field. The
     * order matters only where keys collide: addAgentMeTrackingDetails merges another tracker's
     * properties with putAll, so it can overwrite keys written before it, and any later section
     * that writes the same key replaces its value. The Properties object returned here is the live
     * field.
     */
    @Override
    public Properties getTrackerProperties() {
        
        SyMLogger.info(logger, sourceClass, "getProperties", "SoM and Admin implementation starts...");

        // A new instance is created instead of calling clear(), so a Properties object returned by
        // an earlier call keeps its contents. When the field is still empty, the same object is
        // reused.
        if (!somTrackerProperties.isEmpty()) {
            somTrackerProperties = new Properties();
        }
        addNetworkDomainProperties();
        addLinuxOsDetails();
        addMacOsDetails();
        addWindowsOSDetails();
        addComputerMgmtProperties();
        addRemoteOfficeMgmtProperties();
        addSoMPolicyProperties();
        addIPScopeProperties();
        addAgentSettingsDetails();
        addApprovalSettingsDetails();
        addAgentImageDetails();
        addAgentActionsSummary();
        addAgentLocaleDetails();
        addTroubleshootingStatus();
        addServiceTagDupCount();
        addAgentMeTrackingDetails();
        addAgentUpgradeErrorTracking();
        addMspADErrorStatus();
        addUEMProperties();
        addHTTPSEnforceDetails();
        addDSProperties();
        addDeviceFriendlyNameDetails();
        addMDMProfileDetails();
        addManagementData();
        addMEAgentData();
        // Logs the complete collected set at INFO level before returning it, which gives a full
        // snapshot of each report in the tracking log.
        SyMLogger.info(logger, sourceClass, "getProperties", "Details Summary : " + getSoMTrackerProperties());
        return getSoMTrackerProperties();
    }

    private void addMEAgentData() {
        // Stores the string form of whatever meAgentDetails returns under ME_AGENT_DETAILS. If
        // that call throws, the key is not set for this report, because the field was reset at the
        // start.
        try {
            somTrackerProperties.setProperty("ME_AGENT_DETAILS", new METrackerMeAgentImpl().meAgentDetails().toString());
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in addMEAgentData() ",e);
		}
	
	}

	/**
	 * Formats the current local date as month/day/year, with the month and day each padded to two
	 * digits. Calendar.MONTH is zero-based, so one is added: a Calendar.MONTH of 2 and a day of 5
	 * give "03/05/" followed by the four-digit year.
	 */
	private String getDate() {
        Calendar c = Calendar.getInstance();
        String dd, mn;
        dd = getNumber(c.get(Calendar.DAY_OF_MONTH));
        mn = getNumber(c.get(Calendar.MONTH) + 1);
        int yyyy = c.get(Calendar.YEAR);
        String date = mn + "/" + dd + "/" + yyyy;
        logger.log(Level.FINE, "Date for task " + date);
        return date;
    }

    /**
     * Left-pads values below 10 with a single zero: 7 becomes "07" and 12 stays "12". The initial
     * "00" is always replaced by one of the two branches.
     */
    private String getNumber(int num) {
        String number = "00";
        if (num < 10) {
            number = "0" + num;
        } else {
            number = String.valueOf(num);
        }
        return number;
    }

    /**
     * Returns the field itself, not a copy, so callers see and can change the same object that the
     * next report may reuse.
     */
    private Properties getSoMTrackerProperties() {
        return somTrackerProperties;
    }

    /**
     * Writes Linux_OS_Summary plus RedHat_OS_Summary and SuSE_OS_Summary. The managed count, the
     * domain-type count and the non-English count are all filtered on the same OS_PLATFORM value
     * 3. The domain setting is read in its own inner try, so a failed domain lookup still lets the
     * count fields be written.
     */
    private void addLinuxOsDetails() {
        int linuxCount = 0;
        JSONObject jsonObj = new JSONObject();
        try {
            Criteria linuxCrit = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), Integer.valueOf(3), QueryConstants.EQUAL);
            // Inner-joins ManagedComputer to Computer on RESOURCE_ID and combines the platform
            // filter with the scope criteria from SoMUtil, so the count covers only computers
            // within that scope.
            DataObject managedComputerDO = SoMUtil.getInstance().getManagedComputerDO(new Join("ManagedComputer", "Computer",
                    new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN), linuxCrit.and(SoMUtil.getInstance().getScopeCriteria()));
            linuxCount = managedComputerDO.size("ManagedComputer");
            // A size of -1 from the DataObject is reported as 0, so MC is never negative.
            if (linuxCount == -1) {
                linuxCount = 0;
            }
            // Get Linux Domain Settings
            String isADDomain = "WorkGroup";
            // Domain label rules: a null LINUX_DOMAIN gives "Not Enabled"; the value
            // "linuxosgroup" in any letter case keeps "WorkGroup"; any other name becomes "AD
            // Domain" only when SoMHandler confirms it for the default customer, and otherwise
            // stays "WorkGroup".
            try {
                Long customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
                String domainName = (String) DBUtil.getValueFromDB("LinuxAgentSettings", "CUSTOMER_ID", customerId, "LINUX_DOMAIN");
                if (domainName != null && !domainName.equalsIgnoreCase("linuxosgroup")) {
                    isADDomain = (SoMHandler.getInstance().isADDomain(domainName, customerId)) ? "AD Domain" : isADDomain;
                } else if(domainName ==null){
                    isADDomain = "Not Enabled";
                }
            } catch (Exception e) {
                SyMLogger.error(logger, sourceClass, "addLinuxOSDetails", "Exception while getting linux agent setings", e);
            }
            jsonObj.put("LinuxDomain", isADDomain);
            jsonObj.put("MC", String.valueOf(linuxCount));
            jsonObj.put("MADC", String.valueOf(somMETrackerUtil.getManagedComputersCountForDomainType(true, Integer.valueOf(3))));
            jsonObj.put("NonEng", getNonEnglishComputersCountForOSType(3));

            // The grouped result is read by position. Entry 0 and entry 1 become separate
            // properties, and entry 2 is merged key by key into the summary JSON. A list with
            // fewer than three entries throws, and the outer catch then skips the remaining steps.
            List<Map<String, Integer>> linuxOsType = somMETrackerUtil.getLinuxComputerCountGroupedByOS(3);
            StringWriter out = new StringWriter();
            // writeJSONString serialises the map into the writer. A new StringWriter is needed for
            // the second map so the two properties do not share text.
            JSONValue.writeJSONString(linuxOsType.get(0), out);
            somTrackerProperties.setProperty("RedHat_OS_Summary", out.toString());
            out = new StringWriter();
            JSONValue.writeJSONString(linuxOsType.get(1), out);
            somTrackerProperties.setProperty("SuSE_OS_Summary", out.toString());
            // Each key of the third map becomes its own field with its count stored as a string. A
            // key named like one written earlier, such as MC, would replace that field.
            Map<String, Integer> otherLinuxOS = linuxOsType.get(2);
            for (Map.Entry<String, Integer> entry : otherLinuxOS.entrySet()) {
                jsonObj.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "addLinuxOSDetails", "Exception while getting Linux OS Details ", e);
        }
        // Outside the try, so Linux_OS_Summary is always written, even if it holds only the fields
        // added before an exception.
        somTrackerProperties.setProperty("Linux_OS_Summary", jsonObj.toString());
    }

    /**
     * Writes Mac_OS_Summary using OS_PLATFORM value 2. It first merges the pack-type counts, then
     * MC, MADC and NonEng, then the domain label. Unlike the Linux section, the domain lookup
     * shares the outer try, so a failure there leaves out only MacDomain, because the other fields
     * are already set.
     */
    private void addMacOsDetails() {
        JSONObject jsonObj = new JSONObject();
        try {
            Criteria macCrit = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), Integer.valueOf(2), QueryConstants.EQUAL);
            DataObject managedComputerDO = SoMUtil.getInstance().getManagedComputerDO(new Join("ManagedComputer", "Computer",
                    new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN), macCrit.and(SoMUtil.getInstance().getScopeCriteria()));
            int macCount = managedComputerDO.size("ManagedComputer");
            // As in the Linux section, a -1 size from the DataObject is reported as 0.
            if (macCount == -1) {
                macCount = 0;
            }
            // Pack-type keys are written first, so the fixed keys put afterwards (MC, MADC,
            // NonEng) win if a pack-type key has the same name.
            Map<String, Integer> macOSPack = somMETrackerUtil.getMACComputerCountGroupedByPackType();
            for (Map.Entry<String, Integer> entry : macOSPack.entrySet()) {
                jsonObj.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
            jsonObj.put("MC", String.valueOf(macCount));
            jsonObj.put("MADC", String.valueOf(somMETrackerUtil.getManagedComputersCountForDomainType(true, Integer.valueOf(2))));
            jsonObj.put("NonEng", getNonEnglishComputersCountForOSType(2));
            // Get Mac Domain Settings

            String adDomain = "WorkGroup";
            Long customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
            String domainName = (String) DBUtil.getValueFromDB("MacAgentSettings", "CUSTOMER_ID", customerId, "MAC_DOMAIN");
            // Same labelling as the Linux section, but it reads MAC_DOMAIN from MacAgentSettings
            // and treats "macosgroup" in any letter case as the workgroup marker.
            if (domainName != null && !domainName.equalsIgnoreCase("macosgroup")) {
                adDomain = (SoMHandler.getInstance().isADDomain(domainName, customerId)) ? "AD Domain" : adDomain;
            } else if(domainName ==null){
                adDomain = "Not Enabled";
            }
            jsonObj.put("MacDomain", adDomain);

        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "addIPScopeCount", "Exception while getting ip scope count ", e);
        }
        // Written after the try, so Mac_OS_Summary exists in every report, possibly with only some
        // of its fields.
        somTrackerProperties.setProperty("Mac_OS_Summary", jsonObj.toString());
    }

    /**
     * Writes Computer_Details as one JSON object. The setProperty call is the last statement
     * inside the try, so any failing lookup drops the whole key rather than writing part of it.
     * The nested instMethod, postAgtInstDetails and onboardSummaryDetails objects are built here
     * as well.
     */
    private void addComputerMgmtProperties() {
        JSONObject computerMgmtJson = new JSONObject();
        try {
            SoMUtil somUtil = SoMUtil.getInstance();
            // Each status count passes only a numeric status code, with both filters null; the
            // JSON key beside each call is the only label for that code.
            computerMgmtJson.put("AgtInstFailed", somUtil.getSOMTargetStatusCount(Integer.valueOf(29), null, (String) null));
            computerMgmtJson.put("AgtInstSuccess", somUtil.getSOMTargetStatusCount(Integer.valueOf(22), null, (String) null));
            computerMgmtJson.put("AgtYetToInst", somUtil.getSOMTargetStatusCount(Integer.valueOf(21), null, (String) null));
            computerMgmtJson.put("AgtUnInstFailed", somUtil.getSOMTargetStatusCount(Integer.valueOf(31), null, (String) null));
            computerMgmtJson.put("AgtUnInstSuccess", somUtil.getSOMTargetStatusCount(Integer.valueOf(23), null, (String) null));
            // The same helper is called with false and true to fill two separate version-mismatch
            // counts.
            computerMgmtJson.put("AgtVersionMismatch", somMETrackerUtil.getAgentNotUpgradedComputers(false));
            computerMgmtJson.put("AgtDSCompVerMismatch", somMETrackerUtil.getAgentNotUpgradedComputers(true));
            // MC and TC are converted to strings, while the other counts in this object are stored
            // exactly as the helpers return them.
            computerMgmtJson.put("MC", String.valueOf(SoMUtil.getInstance().getManagedComputersCount(null)));
            computerMgmtJson.put("TC", String.valueOf(SoMUtil.getInstance().getAllSoMComputersCount(null)));
            computerMgmtJson.put("MADC", somMETrackerUtil.getManagedComputersCountForDomainType(true, null));
            computerMgmtJson.put("NonEng", getNonEnglishComputersCountForOSType(null));
            computerMgmtJson.put("AgtLOCompCount", somMETrackerUtil.getLocalOfficeComputersCount());
            computerMgmtJson.put("AgtDirectCompCount", somMETrackerUtil.getComputersCountForROType(false));
            computerMgmtJson.put("AgtDirectADCompCount", somMETrackerUtil.getADComputersCountForROType(false));
            computerMgmtJson.put("AgtDSCompCount", somMETrackerUtil.getComputersCountForROType(true));
            computerMgmtJson.put("AgtDSADCompCount", somMETrackerUtil.getADComputersCountForROType(true));
            computerMgmtJson.put("CompAgtAndDSCount", somMETrackerUtil.getComputersWithDSAndAgent());
            // Three banded counts: (7, 14) and (15, 29) pass bounded pairs, while the last call
            // passes 30 with 0 as its second argument for the band labelled beyond 30 days.
            computerMgmtJson.put("LstContTimeG7L15Days", somMETrackerUtil.getComputersNotContactedWithinRange(7, 14));
            computerMgmtJson.put("LstContTimeG15L30Days", somMETrackerUtil.getComputersNotContactedWithinRange(15, 29));
            computerMgmtJson.put("LstContTimeG30Days", somMETrackerUtil.getComputersNotContactedWithinRange(30, 0));

            // These counters are read through getSoMMETrackParams by parameter name; the JSON key
            // always matches the parameter name passed in.
            computerMgmtJson.put("PushAgentInstall", somMETrackerUtil.getSoMMETrackParams("PushAgentInstall"));
            computerMgmtJson.put("PushAgentInstSuccess", somMETrackerUtil.getSoMMETrackParams("PushAgentInstSuccess"));
            computerMgmtJson.put("PushDSInstall", somMETrackerUtil.getSoMMETrackParams("PushDSInstall"));
            computerMgmtJson.put("PushDSInstSuccess", somMETrackerUtil.getSoMMETrackParams("PushDSInstSuccess"));
            computerMgmtJson.put("WANPushInitiated", somMETrackerUtil.getSoMMETrackParams("WANPushInitiated"));
            computerMgmtJson.put("WANPushInstall", somMETrackerUtil.getSoMMETrackParams("WANPushInstall"));
            computerMgmtJson.put("WANPushFailed", somMETrackerUtil.getSoMMETrackParams("WANPushFailed"));
            computerMgmtJson.put("WANPushRetry", somMETrackerUtil.getSoMMETrackParams("WANPushRetry"));

            // Groups twelve install-method counters under instMethod. The keys are used as they
            // stand and are read by name, with no transformation.
            JSONObject installMethodJson = new JSONObject();
            installMethodJson.put("awmis", somMETrackerUtil.getSoMMETrackParams("awmis"));
            installMethodJson.put("awmif", somMETrackerUtil.getSoMMETrackParams("awmif"));
            installMethodJson.put("auemss", somMETrackerUtil.getSoMMETrackParams("auemss"));
            installMethodJson.put("auemsf", somMETrackerUtil.getSoMMETrackParams("auemsf"));
            installMethodJson.put("arems", somMETrackerUtil.getSoMMETrackParams("arems"));
            installMethodJson.put("aremf", somMETrackerUtil.getSoMMETrackParams("aremf"));

            installMethodJson.put("dwmis", somMETrackerUtil.getSoMMETrackParams("dwmis"));
            installMethodJson.put("dwmif", somMETrackerUtil.getSoMMETrackParams("dwmif"));
            installMethodJson.put("duemss", somMETrackerUtil.getSoMMETrackParams("duemss"));
            installMethodJson.put("duemsf", somMETrackerUtil.getSoMMETrackParams("duemsf"));
            installMethodJson.put("drems", somMETrackerUtil.getSoMMETrackParams("drems"));
            installMethodJson.put("dremf", somMETrackerUtil.getSoMMETrackParams("dremf"));
            computerMgmtJson.put("instMethod", installMethodJson);
            // This call deletes every METrackManagedComputer row after reading it, so building a
            // report has a side effect. A second report shows only rows recorded since the
            // previous successful run.
            computerMgmtJson.put("postAgtInstDetails",postAgentInstallMETrackData());
            computerMgmtJson.put("onboardSummaryDetails",getOnboardSummaryMeTrackData());
            somTrackerProperties.setProperty("Computer_Details", computerMgmtJson.toString());
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, "addComputerMgmtProperties", "Exception while adding computer mgmt properties to ME Tracking data", ex);
        }
    }

    /**
     * Summarises the rows collected in METrackManagedComputer into install and uninstall counts by
     * INSTALL_TYPE, UNINSTALL_TYPE and INSTALLATION_STATUS, plus the failure error codes for each
     * install type, then deletes all those rows. It returns an empty object for MSP setups and
     * when the table is empty. An exception before the delete keeps the rows for the next run and
     * returns whatever fields were already added.
     */
    public JSONObject postAgentInstallMETrackData() {
        JSONObject postAgtInstDetailsJson = new JSONObject();
        try {
            if (CustomerInfoUtil.getInstance().isMSP()) {
                somLogger.log(Level.SEVERE, "MSP hence, returning from post Agent Install ME Track data..");
                return postAgtInstDetailsJson;
            }
            // A null criteria counts every row. With zero rows the method returns early, so no
            // CustomerID or DateInSec fields are added and nothing is deleted.
            int actualCount = DBUtil.getRecordActualCount("METrackManagedComputer", "RESOURCE_ID", null);
            if (actualCount == 0) {
                somLogger.log(Level.INFO, "No data, hence not posting the remote agent installation tracking details to creator form...");
                return postAgtInstDetailsJson;
            }
            // DateInSec holds System.currentTimeMillis, which is milliseconds since the epoch,
            // converted to a string.
            postAgtInstDetailsJson.put("CustomerID", String.valueOf(METrackParamManager.getMEDCTrackId()));
            postAgtInstDetailsJson.put("DateInSec", String.valueOf(System.currentTimeMillis()));

            // Status criteria (22, 29) and type criteria (INSTALL_TYPE 1 and 2) are built once and
            // combined pairwise with and() in the counts below.
            Criteria agentInstCri = new Criteria(Column.getColumn("METrackManagedComputer", "INSTALLATION_STATUS"), Integer.valueOf(22), QueryConstants.EQUAL);
            Criteria agentInstFailCri = new Criteria(Column.getColumn("METrackManagedComputer", "INSTALLATION_STATUS"), Integer.valueOf(29), QueryConstants.EQUAL);
            Criteria lanCri = new Criteria(Column.getColumn("METrackManagedComputer", "INSTALL_TYPE"), Integer.valueOf(1), QueryConstants.EQUAL);
            Criteria wanCri = new Criteria(Column.getColumn("METrackManagedComputer", "INSTALL_TYPE"), Integer.valueOf(2), QueryConstants.EQUAL);
            
            // UNINSTALL_TYPE values 1 to 4 feed the four uninstall-method counts further down.
            Criteria nsUninstallTypeCriteria = new Criteria(Column.getColumn("METrackManagedComputer", "UNINSTALL_TYPE"), Integer.valueOf(1),QueryConstants.EQUAL);
            Criteria remcomUninstallTypeCriteria = new Criteria(Column.getColumn("METrackManagedComputer", "UNINSTALL_TYPE"), Integer.valueOf(2),QueryConstants.EQUAL);
            Criteria otherUninstallTypeCriteria = new Criteria(Column.getColumn("METrackManagedComputer", "UNINSTALL_TYPE"), Integer.valueOf(3),QueryConstants.EQUAL);
            Criteria compRemovalUninstallTypeCriteria = new Criteria(Column.getColumn("METrackManagedComputer", "UNINSTALL_TYPE"), Integer.valueOf(4),QueryConstants.EQUAL);
            
            // Each count is a separate database query. Four status-and-type combinations give the
            // LAN and WAN success and failure figures.
            int lanInstSuccess = DBUtil.getRecordActualCount("METrackManagedComputer", "RESOURCE_ID", agentInstCri.and(lanCri));
            int lanInstFailure = DBUtil.getRecordActualCount("METrackManagedComputer", "RESOURCE_ID", agentInstFailCri.and(lanCri));
            int wanInstSuccess = DBUtil.getRecordActualCount("METrackManagedComputer", "RESOURCE_ID", agentInstCri.and(wanCri));
            int wanInstFailure = DBUtil.getRecordActualCount("METrackManagedComputer", "RESOURCE_ID", agentInstFailCri.and(wanCri));
            postAgtInstDetailsJson.put("LANInstallSuccess", String.valueOf(lanInstSuccess));
            postAgtInstDetailsJson.put("LANInstallFailure", String.valueOf(lanInstFailure));
            postAgtInstDetailsJson.put("WANInstallSuccess", String.valueOf(wanInstSuccess));
            postAgtInstDetailsJson.put("WANInstallFailure", String.valueOf(wanInstFailure));
            
            JSONObject uninstSummaryObj = new JSONObject();
            // Uninstall counts use INSTALLATION_STATUS 23 and 31 with the same LAN and WAN type
            // criteria as the install counts.
            Criteria agentUninstCri = new Criteria(Column.getColumn("METrackManagedComputer", "INSTALLATION_STATUS"), Integer.valueOf(23), QueryConstants.EQUAL);
            Criteria agentUninstFailCri = new Criteria(Column.getColumn("METrackManagedComputer", "INSTALLATION_STATUS"), Integer.valueOf(31), QueryConstants.EQUAL);
            
            uninstSummaryObj.put("LANUninstSuccess", String.valueOf(DBUtil.getRecordActualCount("METrackManagedComputer", "RESOURCE_ID", agentUninstCri.and(lanCri))));
            uninstSummaryObj.put("LANUninstFailed", String.valueOf(DBUtil.getRecordActualCount("METrackManagedComputer", "RESOURCE_ID", agentUninstFailCri.and(lanCri))));
            uninstSummaryObj.put("WANUninstSuccess", String.valueOf(DBUtil.getRecordActualCount("METrackManagedComputer", "RESOURCE_ID", agentUninstCri.and(wanCri))));
            uninstSummaryObj.put("WANUninstFailed", String.valueOf(DBUtil.getRecordActualCount("METrackManagedComputer", "RESOURCE_ID", agentUninstFailCri.and(wanCri))));
            // The per-method uninstall counts all use status 23 combined with one UNINSTALL_TYPE,
            // so rows with status 31 are not broken down by method.
            uninstSummaryObj.put("NSUninstall", String.valueOf(DBUtil.getRecordActualCount("METrackManagedComputer", "RESOURCE_ID", agentUninstCri.and(nsUninstallTypeCriteria))));
            uninstSummaryObj.put("RemcomOrCLIUninstall", String.valueOf(DBUtil.getRecordActualCount("METrackManagedComputer", "RESOURCE_ID", agentUninstCri.and(remcomUninstallTypeCriteria))));
            uninstSummaryObj.put("OtherUninstall", String.valueOf(DBUtil.getRecordActualCount("METrackManagedComputer", "RESOURCE_ID", agentUninstCri.and(otherUninstallTypeCriteria))));
            uninstSummaryObj.put("RemovedCompsUninstall", String.valueOf(DBUtil.getRecordActualCount("METrackManagedComputer", "RESOURCE_ID", agentUninstCri.and(compRemovalUninstallTypeCriteria))));
            postAgtInstDetailsJson.put("UninstallSummary",uninstSummaryObj);
            
            SoMMETrackerUtil soMMETrackerUtil = new SoMMETrackerUtil();
            
            // Error-code objects are built only for rows matching status 29 combined with the LAN
            // or WAN criterion.
            JSONObject lanErrorObj = soMMETrackerUtil.getErrorCodeJSONObject(agentInstFailCri.and(lanCri));
            JSONObject wanErrorObj = soMMETrackerUtil.getErrorCodeJSONObject(agentInstFailCri.and(wanCri));
            
            JSONObject resultantObj = new JSONObject();
            resultantObj.put("LANErrorCodes", lanErrorObj);
            resultantObj.put("WANErrorCodes", wanErrorObj);
            postAgtInstDetailsJson.put("InstFailedErrCode", resultantObj);
            somLogger.log(Level.INFO, "Posting data: " + postAgtInstDetailsJson.toJSONString());
            // A null criteria deletes every row. This runs only after every earlier step
            // succeeded, so the rows are not lost when building the summary fails partway.
            DataAccess.delete("METrackManagedComputer", (Criteria) null);
        } catch (Exception e) {
            somLogger.log(Level.SEVERE, "Exception in postAgentInstallMETrackData ", e);
        }
        return postAgtInstDetailsJson;
    }

    /**
     * Writes RO_Details. The setProperty call is the last statement in the try, so any failed
     * count leaves the key out of the report.
     */
    private void addRemoteOfficeMgmtProperties() {
        JSONObject remoteOfficeJson = new JSONObject();
        try {
            SoMUtil.getInstance();
            // TotalRO counts every BranchOfficeDetails row, because the criteria is null.
            remoteOfficeJson.put("TotalRO", DBUtil.getRecordCount("BranchOfficeDetails", "BRANCH_OFFICE_ID", null));
            remoteOfficeJson.put("ROwithDS", somMETrackerUtil.getRemoteOfficeCountForType(true));
            remoteOfficeJson.put("NonManagedRO", somMETrackerUtil.getNonManagedRemoteOffices(false));
            remoteOfficeJson.put("NonMgdROwithDS", somMETrackerUtil.getNonManagedRemoteOffices(true));
            remoteOfficeJson.put("DSVerMismatch", somMETrackerUtil.getDSVersionMismatch());
            remoteOfficeJson.put("SerSecAddIsExtFQDN", somMETrackerUtil.isPublicIPConfigured());
            remoteOfficeJson.put("RepInterChanged", somMETrackerUtil.getNoOfReplicationChangedRO());
            remoteOfficeJson.put("DataTransChanged", somMETrackerUtil.getNoOfDataTransferChangedRO());
            remoteOfficeJson.put("HTTPSEnabled", somMETrackerUtil.getNoOfSecuredRO());
            remoteOfficeJson.put("ProxyConfigured", somMETrackerUtil.getNoOfProxyConfiguredRO());
            remoteOfficeJson.put("DSDNSConfigured", somMETrackerUtil.getNoOfDNSConfiguredDis());
            remoteOfficeJson.put("DSPortChanged", somMETrackerUtil.getNoOfPortChangedDis());
            remoteOfficeJson.put("DSApacheUpgradeFailCount", somMETrackerUtil.getNoOfApacheUpgradeFailedDis());
            // ROAdditionFailCount defaults to the string "0" when the tracking parameter has no
            // value; otherwise the stored string is copied as is.
            Properties meTrackValue = METrackerUtil.getMETrackParams("ROAdditionFailedCount");
            String ROFailedCount ="0";
            if(meTrackValue.get("ROAdditionFailedCount") !=null)
                ROFailedCount = (String)meTrackValue.get("ROAdditionFailedCount");
            remoteOfficeJson.put("ROAdditionFailCount", ROFailedCount);
            somTrackerProperties.setProperty("RO_Details", remoteOfficeJson.toString());
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, "addComputerMgmtProperties", "Exception while adding computer mgmt properties to ME Tracking data", ex);
        }
    }

    /**
     * Writes SoM_Settings_Details from four sources: the first SoMPolicyDetails row, the first
     * SoMAdSyncDetails row, SoMADSelectedOu row counts per TARGET_TYPE, and the retry-agent
     * configuration. Missing rows leave the false or 0 defaults in place. A null column value
     * fails the unboxing cast, which the catch handles, and the key is then not written.
     */
    private void addSoMPolicyProperties() {
        //Get the SOM policy details
        JSONObject somPolicyJSON = new JSONObject();
        try {
            boolean deleteInactiveComps = false;
            boolean alertInactiveComps = false;
            long alertInactiveInterval = 0;
            long deleteInactiveInterval = 0;
            // A null criteria fetches the whole table. getRow then returns a single row, and only
            // that row is used.
            DataObject somPolicyDO = SyMUtil.getPersistence().get("SoMPolicyDetails", (Criteria) null);
            Row somPolicyRow = somPolicyDO.getRow("SoMPolicyDetails");
            if (somPolicyRow != null) {
                deleteInactiveComps = (Boolean) somPolicyRow.get("DELETE_INACTIVE_COMP");
                deleteInactiveInterval = (Long) somPolicyRow.get("DELETE_INTERVAL");
                alertInactiveComps = (Boolean) somPolicyRow.get("ALERT_INACTIVE_COMP");
                alertInactiveInterval = (Long) somPolicyRow.get("ALERT_INTERVAL");
            }
            somPolicyJSON.put("DelInactiveComp", deleteInactiveComps);
            somPolicyJSON.put("DelInactiveInterval", deleteInactiveInterval);
            somPolicyJSON.put("NotifyInactiveComp", alertInactiveComps);
            somPolicyJSON.put("NotifyInactiveInterval", alertInactiveInterval);

            //Get AD Sync details
            somPolicyDO = SyMUtil.getPersistence().get("SoMAdSyncDetails", (Criteria) null);
            Row adSyncRow = somPolicyDO.getRow("SoMAdSyncDetails");
            boolean addADComps = false;
            boolean deleteADComps = false;
            if (adSyncRow != null) {
                addADComps = (Boolean) adSyncRow.get("ADD_ENABLED");
                deleteADComps = (Boolean) adSyncRow.get("DELETE_ENABLED");
            }
            somPolicyJSON.put("CompAddEnable", addADComps);
            somPolicyJSON.put("CompDelEnable", deleteADComps);

            //Get the count of OUs for which SoM Policy is configured
            int OUCount = 0;
            int domainCount = 0;
            int groupCount = 0;
            // Counts SoMADSelectedOu rows for TARGET_TYPE values 6, 5 and 7, under the OU, domain
            // and group keys respectively.
            Criteria ou = new Criteria(new Column("SoMADSelectedOu", "TARGET_TYPE"), Integer.valueOf(6), QueryConstants.EQUAL);
            OUCount = DBUtil.getRecordCount("SoMADSelectedOu", "SOM_AD_OU_ID", ou);
            somPolicyJSON.put("SoMPolicyOUCount", OUCount);
            Criteria domain = new Criteria(new Column("SoMADSelectedOu", "TARGET_TYPE"), Integer.valueOf(5), QueryConstants.EQUAL);
            domainCount = DBUtil.getRecordCount("SoMADSelectedOu", "SOM_AD_OU_ID", domain);
            somPolicyJSON.put("SoMPolicyDomainCount", domainCount);
            Criteria group = new Criteria(new Column("SoMADSelectedOu", "TARGET_TYPE"), Integer.valueOf(7), QueryConstants.EQUAL);
            groupCount = DBUtil.getRecordCount("SoMADSelectedOu", "SOM_AD_OU_ID", group);
            somPolicyJSON.put("SoMPolicyGroupCount", groupCount);

            // The retry-install count is stored as a string, with "0" when the parameter is
            // absent.
            Properties retryCompProps = new Properties();
            retryCompProps = METrackerUtil.getMETrackParam(retryCompProps, "RetryInstallCompCount", null);
            Object retryInstalledCompCount = retryCompProps.get("RetryInstallCompCount");
            somPolicyJSON.put("RetryInstallCompCount", (retryInstalledCompCount == null) ? "0" : String.valueOf(retryInstalledCompCount));
            DataObject retryAgentConfigDO = new AgentUtil().getRetryAgentConfigDO();
            int retryDelayInterval = 0;
            int daysToExpire =0;
            // Both the emptiness check and the null-row check are needed before reading columns.
            // Otherwise the retry delay and expiry stay 0.
            if (!retryAgentConfigDO.isEmpty()) {
                Row retryAgentConfigRow = retryAgentConfigDO.getRow("RetryAgentConfig");
                if (retryAgentConfigRow != null) {
                    retryDelayInterval = (Integer) retryAgentConfigRow.get("INTERVAL_DELAY");
                    daysToExpire = (Integer) retryAgentConfigRow.get("DAYS_TO_EXPIRE_AGENT");
                }
            }
            somPolicyJSON.put("RetryInstallDelay", retryDelayInterval);
            somPolicyJSON.put("NoOfDaysToRetry", daysToExpire);

            somTrackerProperties.setProperty("SoM_Settings_Details", somPolicyJSON.toString());
        } catch (DataAccessException ex) {
            Logger.getLogger(MEDCTrackerSoMImpl.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Exception ex) {
            Logger.getLogger(MEDCTrackerSoMImpl.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Writes Domain_Details and SoM_String. The managed AD and workgroup domain counts are set
     * directly, and the NW* fields start at 0 or "Empty" and are replaced only by values parsed
     * from the summary string. A failure is logged without its stack trace, and neither key is
     * then written.
     */
    private void addNetworkDomainProperties() {
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("MAD", String.valueOf(SoMUtil.getInstance().getADManagedDomainsCount()));
            jsonObj.put("MWG", String.valueOf(SoMUtil.getInstance().getWGManagedDomainsCount()));
            jsonObj.put("NWDomain", 0);
            jsonObj.put("NWADC", 0);
            jsonObj.put("NWWGC", 0);
            jsonObj.put("NWDomainError", 0);
            jsonObj.put("NWDomainType", "Empty");

            // addDomainLdapSettingsDetails returns the count of SSL-enabled domain configs as a
            // string; it does not write a property itself.
            jsonObj.put("LdapsCount", addDomainLdapSettingsDetails());
            String somSummary = SoMUtil.getInstance().getSoMTrackingSummary();
            // Falls back to the value from getSoMPropertyForTracking when the primary summary is
            // null.
            if (somSummary == null) {
                SoMUtil.getInstance();
                somSummary = SoMUtil.getSoMPropertyForTracking();
            }
            // The summary is a "|"-separated list of name-value segments and is parsed only when
            // there are more than three segments. For example, "env-AD|adc-12|wgc-3|dd-2|sErr-0"
            // gives NWDomainType "AD", NWADC "12", NWWGC "3", NWDomain "2" and NWDomainError "0",
            // stored as strings.
            if (somSummary != null && somSummary.trim().length() > 0) {
                String[] summaryArray = somSummary.split("\\|");
                if (summaryArray != null && summaryArray.length > 3) {
                    for (int i = 0; i < summaryArray.length; i++) {
                        // Splits at the first hyphen only, so a value may itself contain hyphens:
                        // "dd-a-b" gives "a-b". A segment with no hyphen is skipped.
                        String[] summaryParam = summaryArray[i].split("-", 2);
                        if (summaryParam.length > 1) {
                            // Names are matched with contains() in the order env, adc, wgc, dd,
                            // sErr, and the first match wins, so a name containing more than one
                            // of these substrings goes to the earliest one.
                            if (summaryParam[0].contains("env")) {
                                jsonObj.put("NWDomainType", summaryParam[1]);
                            } else if (summaryParam[0].contains("adc")) {
                                jsonObj.put("NWADC", summaryParam[1]);
                            } else if (summaryParam[0].contains("wgc")) {
                                jsonObj.put("NWWGC", summaryParam[1]);
                            } else if (summaryParam[0].contains("dd")) {
                                jsonObj.put("NWDomain", summaryParam[1]);
                            } else if (summaryParam[0].contains("sErr")) {
                                jsonObj.put("NWDomainError", summaryParam[1]);
                            }
                        }
                    }
                }
            }
            // The raw summary is kept beside the parsed fields, with an empty string when no
            // summary was found.
            somTrackerProperties.setProperty("SoM_String", (somSummary == null) ? "" : somSummary);
            somTrackerProperties.setProperty("Domain_Details", jsonObj.toString());
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in addNetwork Domain properties " + ex);
        }
    }
    
    /**
     * Writes Windows_OS_Summary from the per-service-pack counts, then MC, MADC and NonEng for
     * platform value 1. The map counts are converted to strings, but MC and MADC are stored as the
     * helper returns them.
     */
    private void addWindowsOSDetails() {
        try {
            JSONObject windowsOSDetails = new JSONObject();
            Map<String, Integer> otherLinuxOS = somMETrackerUtil.getWindowsComputerCountGroupedBySP();
            for (Map.Entry<String, Integer> entry : otherLinuxOS.entrySet()) {
                windowsOSDetails.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
            // The managed count passes a null first argument, status value 61 and platform 1.
            windowsOSDetails.put("MC", somMETrackerUtil.getSOMManagedComputerCountOfOS(null, Integer.valueOf(61), 1));
            windowsOSDetails.put("MADC", somMETrackerUtil.getManagedComputersCountForDomainType(true, 1));
            windowsOSDetails.put("NonEng",getNonEnglishComputersCountForOSType(1));
            
            somTrackerProperties.setProperty("Windows_OS_Summary", windowsOSDetails.toString());
        } catch (Exception ex) {
            Logger.getLogger(MEDCTrackerSoMImpl.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void addIPScopeProperties() {
        try {
            JSONObject ipScopeDetails = new JSONObject();
            // Two values only: whether the default remote office is enabled and how many IP scopes
            // are configured. The key is left out if either call throws.
            ipScopeDetails.put("DefaultROEnabled", somMETrackerUtil.isDefaultRemoteOfficeEnabled());
            ipScopeDetails.put("IPScopeCount", somMETrackerUtil.getNoOfIPScopesConfigured());
            somTrackerProperties.setProperty("IP_Scope_Details", ipScopeDetails.toString());
        } catch (Exception ex) {
            Logger.getLogger(MEDCTrackerSoMImpl.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    private void addAgentImageDetails() {
    	// Add agent image details
    	String agentImgJSON = "--";
    	// Runs the agent-image tracker and copies just its Agent_Image_Details value. The default
    	// "--" is kept when that value is absent or the tracker throws, and the property is always
    	// set.
    	try {
    		MEDCTrackerAgentImgImpl agentImplObj = new MEDCTrackerAgentImgImpl();
    		Properties agentImgProps = agentImplObj.getTrackerProperties();
    		if (agentImgProps.get("Agent_Image_Details") != null) {
				agentImgJSON = (String) agentImgProps.get("Agent_Image_Details");
			}
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, "addAgentImageDetails", "Exception while getting agent image details ", e);
		}
    	somTrackerProperties.setProperty("Agent_Image_Details", agentImgJSON);
	}
    
    private void addAgentSettingsDetails() {
        try {
        	// Add Agent settings details
        	Criteria criteria = new Criteria(new Column("AgentPostInstSettings", "CUSTOMER_ID"), Integer.valueOf(1), QueryConstants.EQUAL, false);
			// Reads AgentPostInstSettings for CUSTOMER_ID 1 only. When no row exists,
			// Agent_Details is written as an empty JSON object.
			DataObject agentSettingsDO = DataAccess.get("AgentPostInstSettings", criteria);
			JSONObject agentDetails = new JSONObject();
			if (!agentSettingsDO.isEmpty()) {
				// Only the first row is used. Each column is converted with toString(), so a null
				// column throws, and the catch then skips the whole key.
				Row row = agentSettingsDO.getFirstRow("AgentPostInstSettings");
				agentDetails.put("Https_LO_Enable", row.get("ENABLE_HTTPS").toString());
				agentDetails.put("Hide_Uninstall", row.get("HIDE_UNINSTALL").toString());
				agentDetails.put("Enable_CheckSum", row.get("ENABLE_CHECKSUM").toString());
				agentDetails.put("Disable_Service_Stop", row.get("SERVICE_PROTECT").toString());
				agentDetails.put("Auto_IP_Detect", row.get("AUTO_SAVE_IP_CHANGE").toString());
				// Nests the agent-protection summary as a JSON object inside the settings object.
				agentDetails.put("Agent_Prot_Summary",getAgentProtectionStatus());
			} 
			somTrackerProperties.setProperty("Agent_Details", agentDetails.toString());
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, "addAgentSettingsDetails","Exception while getting agent settings", e);
		}
    }
    
    private void addApprovalSettingsDetails() {
        try {
            // Add Approval Settings details
            JSONObject approvalSettings = getApprovalSettings();
            // Stores the approval-settings JSON. getApprovalSettings catches its own failures, so
            // this usually writes at least an empty object.
            somTrackerProperties.setProperty("Approval_Settings", approvalSettings.toString());
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "addAgentSettingsDetails", "Exception while getting agent settings", e);
        }
    }

    /**
     * Two independent parts. The first groups ManagedComputer rows that match the
     * installation-status criteria for 29 by ERROR_CODE, through a left join, and writes
     * InstallFailSummary. The second, outside the try, writes the on-demand upgrade counters
     * whether or not the query succeeded.
     */
    private void addAgentActionsSummary() {
    	// Add Install fail summary details
    	JSONObject installFailedSummary = new JSONObject();
    	RelationalAPI relationalAPI = null;
		Connection connection = null;
		DataSet dataSet = null;
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
		// The left join keeps computers with no error-code row. Their ERROR_CODE is null, and they
		// are reported under "UnKnown".
		Join errorCodeTableJoin = new Join("ManagedComputer", "ManagedComputerToErrCode", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);
		selectQuery.addJoin(errorCodeTableJoin);

		selectQuery.addSelectColumn(new Column("ManagedComputerToErrCode", "ERROR_CODE"));
		selectQuery.addSelectColumn(new Column("ManagedComputer", "RESOURCE_ID").count());
		selectQuery.setCriteria(SoMUtil.getInstance().getInstallationStatusCriteria(29));
		Column groupByCol = Column.getColumn("ManagedComputerToErrCode", "ERROR_CODE");
		List list = new ArrayList();
		list.add(groupByCol);
		GroupByClause groupBy = new GroupByClause(list);
		selectQuery.setGroupByClause(groupBy);

		try {
			relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(selectQuery, connection);
			// Column 1 is the error code and column 2 the count. For example, three computers with
			// code 500 and two with no code give {"500":3,"UnKnown":2}.
			while (dataSet.next()) {
				Integer errorCode = (Integer) dataSet.getValue(1);
				Integer count = (Integer) dataSet.getValue(2);
				installFailedSummary.put((errorCode == null)?"UnKnown":String.valueOf(errorCode), count);
			}
			somTrackerProperties.setProperty("InstallFailSummary", installFailedSummary.toString());
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, "addAgentActionsSummary", "Exception while getting agent Install Fail Summary", e);
		} finally {
			try {
				if (dataSet != null) {
					dataSet.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException e) {
				SyMLogger.error(logger, sourceClass, "addAgentActionsSummary", "Exception while closing connection in agent Install Fail Summary", e);
			}
		}
        
        //On Demand Agent Upgrade summary
        JSONObject ondemandUpgradeSummary = new JSONObject();
        // The on-demand upgrade counters are read by parameter name and stored as the helper
        // returns them.
        ondemandUpgradeSummary.put("ODAgtUpgdSuccess", somMETrackerUtil.getSoMMETrackParams("ODAgtUpgdSuccess"));
        ondemandUpgradeSummary.put("ODAgtUpgdFailed", somMETrackerUtil.getSoMMETrackParams("ODAgtUpgdFailed"));
        
        somTrackerProperties.setProperty("OnDemandAgentUpgradeSummary", ondemandUpgradeSummary.toString());
	}

    /**
     * Writes AgentLocaleSummary, which counts PatchMgmtOSInfo rows per OSLanguage DESCRIPTION. The
     * inner join leaves out OS info rows whose LANGUAGEID has no matching language entry.
     */
    private void addAgentLocaleDetails() {
    	// Add locale based agent details
    	JSONObject localeBasedAgentDetails = new JSONObject();
    	RelationalAPI relationalAPI = null;
		Connection connection = null;
		DataSet dataSet = null;
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchMgmtOSInfo"));
		Join languageTableJoin = new Join("PatchMgmtOSInfo", "OSLanguage", new String[]{"LANGUAGEID"}, new String[]{"LANGUAGEID"}, Join.INNER_JOIN);
		selectQuery.addJoin(languageTableJoin);
		
		selectQuery.addSelectColumn(new Column("OSLanguage", "DESCRIPTION"));
		selectQuery.addSelectColumn(new Column("PatchMgmtOSInfo", "RESOURCE_ID").count());
		Column groupByCol = Column.getColumn("OSLanguage", "DESCRIPTION");
		List list = new ArrayList();
		list.add(groupByCol);
		GroupByClause groupBy = new GroupByClause(list);
		selectQuery.setGroupByClause(groupBy);
		
		try {
			relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(selectQuery, connection);
			// Each group's description becomes a key with its row count as the value. Grouping
			// makes every description appear once.
			while (dataSet.next()) {
				String language = (String) dataSet.getValue(1);
				Integer count = (Integer) dataSet.getValue(2);
				localeBasedAgentDetails.put(language, count);
			}
			somTrackerProperties.setProperty("AgentLocaleSummary", localeBasedAgentDetails.toString());
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, "addAgentLocaleDetails", "Exception while getting agent Install Fail Summary", e);
		} finally {
			try {
				if (dataSet != null) {
					dataSet.close();
				}
				// The connection is closed even if the query or the loop threw. A failure while
				// closing is logged but not thrown.
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException e) {
				SyMLogger.error(logger, sourceClass, "addAgentLocaleDetails", "Exception while closing connection in agent Install Fail Summary", e);
			}
		}
	}
	
	private void addAgentMeTrackingDetails() {
		MEDCTrackerAgentMEDataImpl medcTrackerAMTD = new MEDCTrackerAgentMEDataImpl();
		// Merges another tracker's full property set directly into this report. There is no try
		// here, and any key it shares with an earlier section replaces that section's value.
		somTrackerProperties.putAll(medcTrackerAMTD.getTrackerProperties());
	}

    /**
     * Returns the number of ManagedDomainConfig rows with USE_SSL true, as a string, and returns
     * "0" when the count fails.
     */
    private String addDomainLdapSettingsDetails() {
        int totalCount = 0;
        try {
            Criteria sslCriteria = new Criteria(Column.getColumn("ManagedDomainConfig", "USE_SSL"), Boolean.valueOf(true), QueryConstants.EQUAL);
            totalCount = DBUtil.getRecordCount("ManagedDomainConfig", "USE_SSL", sslCriteria);
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "addDomainLdapSettingsDetails", "Exception : ", e);
        }
        return String.valueOf(totalCount);
    }
    
    private void addTroubleshootingStatus() {
        JSONObject troubleshootStatus = new JSONObject();
        try {
            // Copies four SoM parameters exactly as stored into TROUBLESHOOT_SUMMARY. The key is
            // left out if any lookup throws.
            troubleshootStatus.put("INIT_COUNT", SoMUtil.getSoMParameter("TROUBLESHOOT_SOM_COUNT"));
            troubleshootStatus.put("AD_CLEANUP", SoMUtil.getSoMParameter("TROUBLESHOOT_AD_CLEANUP"));
            troubleshootStatus.put("SOM_POLICY", SoMUtil.getSoMParameter("TROUBLESHOOT_SOM_POLICY"));
            troubleshootStatus.put("UPGRADE_COUNT", SoMUtil.getSoMParameter("TROUBLESHOOT_UPGRADE_COUNT"));
            somTrackerProperties.setProperty("TROUBLESHOOT_SUMMARY", troubleshootStatus.toString());
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, "addTroubleshootingStatus", "Exception in fetching troubleshooting Summary", ex);
        }
    }
    
    /**
     * Writes SOM_AD_ERROR_SUMMARY with one field for each SoMParams row whose PARAM_NAME matches
     * the LIKE pattern. The property is set after the try, so it is "{}" when there are no such
     * rows or the read fails with a DataAccessException.
     */
    private void addMspADErrorStatus() {
    	JSONObject somErrorStatus = new JSONObject();
    	SelectQuery somErrorSq = new SelectQueryImpl(Table.getTable("SoMParams"));
				
	    somErrorSq.addSelectColumn(Column.getColumn(null, "*"));
	    somErrorSq.setCriteria(new Criteria(new Column("SoMParams", "PARAM_NAME"), "AD_SYNC_ERROR*", QueryConstants.LIKE));
		
	    DataObject somErrorDO = null;
		try {
			somErrorDO = SyMUtil.getPersistence().get(somErrorSq);
			if(somErrorDO != null && !somErrorDO.isEmpty()) {
				
				Iterator somItr = somErrorDO.getRows("SoMParams");
				while(somItr.hasNext()){
					
					Row somErrRow = (Row) somItr.next();
					String paramName = (String)somErrRow.get("PARAM_NAME");
					String paramVal = (String)somErrRow.get("PARAM_VALUE");
					
					// The parameter name itself is the JSON key, so each matching parameter
					// appears once with its stored value.
					somErrorStatus.put(paramName, paramVal);
				}
			}
		} catch (DataAccessException ex) {
			SyMLogger.error(logger, sourceClass, "addMspADErrorStatus", "Exception while getting SoM AD Error details from SoMParams", ex);
		}
		somTrackerProperties.setProperty("SOM_AD_ERROR_SUMMARY", somErrorStatus.toString());
	}
    
    /**
     * Writes SERVICETAG_DUPLICATIONS with the number of distinct service tags shared by more than
     * one managed inventory computer. It counts tags, not computers: tags A on three computers, B
     * on two and C on one give 2.
     */
    private void addServiceTagDupCount() {
    	JSONObject serviceTagDuplicates = new JSONObject();
    	RelationalAPI relationalAPI = null;
		Connection connection = null;
		DataSet dataSet = null;
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvComputer"));
		// COMPUTER_ID is joined to ManagedComputer.RESOURCE_ID, so only inventory records of
		// managed computers are grouped.
		selectQuery.addJoin(new Join("InvComputer", "ManagedComputer", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
		selectQuery.addSelectColumn(new Column("InvComputer","SERVICETAG"));
		Column compIdCol = new Column("InvComputer","COMPUTER_ID","COMPUTER_COUNT");
		compIdCol = compIdCol.count();
		selectQuery.addSelectColumn(compIdCol);
		// Used as the group-by condition (the HAVING part), so only groups whose counted
		// COMPUTER_ID exceeds 1 are returned.
		Criteria duplicationCrit = new Criteria(compIdCol, Integer.valueOf(1), QueryConstants.GREATER_THAN);
		Column groupByCol = Column.getColumn("InvComputer","SERVICETAG");
		List list = new ArrayList();
		list.add(groupByCol);
		GroupByClause groupBy = new GroupByClause(list, duplicationCrit);
		selectQuery.setGroupByClause(groupBy);
		try {
			relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(selectQuery, connection);
			int duplicateCount = 0;
			// Only the number of returned groups is needed, so the rows are counted without
			// reading their values.
			while (dataSet.next()) {
				duplicateCount++;
			}
			serviceTagDuplicates.put("ServiceTagDuplicateCount", duplicateCount);
			somTrackerProperties.setProperty("SERVICETAG_DUPLICATIONS",serviceTagDuplicates.toString());
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, "addServiceTagDupCount", "Exception while getting service Tag duplicates", e);
		} finally {
			try {
				if (dataSet != null) {
					dataSet.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException e) {
				SyMLogger.error(logger, sourceClass, "addServiceTagDupCount", "Exception while closing connection in service Tag duplicates", e);
			}
		}
	}
    
    /**
     * Writes AGENT_UPGRADE_ERROR_TRACKING, which sums ERROR_COUNT over every SoMErrorCodeHistory
     * row for each code in the fixed list. A code with no rows is left out. Because the try sits
     * inside the loop, a DataAccessException for one code skips only that code.
     */
    private void addAgentUpgradeErrorTracking() {
    	
    	int[] errCodes = {80000, 80001, 80002, 80003, 80004, 80005, 80006, 10201, 10047, 1618,
    	                  1602, 1601, 1603, 1620, 1624};
    	JSONObject errJson = new JSONObject();
    	SelectQuery sq = new SelectQueryImpl(Table.getTable("SoMErrorCodeHistory"));
    	sq.addSelectColumn(Column.getColumn("SoMErrorCodeHistory", "ERROR_CODE"));
    	sq.addSelectColumn(Column.getColumn("SoMErrorCodeHistory", "ERROR_COUNT"));
    	sq.addSelectColumn(Column.getColumn("SoMErrorCodeHistory", "DB_UPDATE_TIME"));
    	sq.addSelectColumn(Column.getColumn("SoMErrorCodeHistory", "CUSTOMER_ID"));
    	// The same query object is reused, and setCriteria replaces the previous code's filter on
    	// each pass.
    	for(int i=0 ;i<errCodes.length;i++) {
	    	try {
    			Criteria crit = new Criteria(new Column("SoMErrorCodeHistory", "ERROR_CODE"), Integer.valueOf(errCodes[i]), QueryConstants.EQUAL);
    			sq.setCriteria(crit);
    			DataObject errDO =  SyMUtil.getPersistence().get(sq);
    			JSONObject errRowJson = new JSONObject();
    			if(errDO != null && !errDO.isEmpty()) {
    				Iterator errRowItr = errDO.getRows("SoMErrorCodeHistory");
    				int errCount = 0;
    				// Rows for the same code from different customers or update times are added
    				// together. For example, rows with counts 2 and 5 give 7 for that code.
    				while(errRowItr.hasNext()) {
    					Row errRow = (Row) errRowItr.next();
    					errCount += (Integer) errRow.get("ERROR_COUNT");
    				}
    				errJson.put(Integer.toString(errCodes[i]), errCount);
    			}
	    	} catch (DataAccessException ex) {
	    		SyMLogger.error(logger, sourceClass, "addAgentUpgradeErrorTracking", "Exception while getting SoM Agent Upgrade ErrorCodes", ex);
	    	}
    	}
        somTrackerProperties.setProperty("AGENT_UPGRADE_ERROR_TRACKING", errJson.toString());
    }
    
    /**
     * Writes UEM_Details, with every helper result converted to a string. Any failure leaves the
     * key out and is logged without a stack trace.
     */
    private void addUEMProperties() {
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("UEM_ALL", String.valueOf(somMETrackerUtil.getUEMCommonDeviceCount()));
            jsonObj.put("DC_OSD", String.valueOf(somMETrackerUtil.getUEMDCOSDDeviceCount()));
            // The MDM and DC-only counts are each requested for argument 1 and argument 2 and
            // stored under the WIN and MAC keys.
            jsonObj.put("DC_MDM_WIN", String.valueOf(somMETrackerUtil.getUEMDCMDMDeviceCount(1)));
            jsonObj.put("DC_MDM_MAC", String.valueOf(somMETrackerUtil.getUEMDCMDMDeviceCount(2)));
            jsonObj.put("DC_ONLY_WIN", String.valueOf(somMETrackerUtil.getUEMDCDeviceCount(1)));
            jsonObj.put("DC_ONLY_MAC", String.valueOf(somMETrackerUtil.getUEMDCDeviceCount(2)));
            jsonObj.put("OSD_ONLY", String.valueOf(somMETrackerUtil.getUEMOSDDeploymentCount()));
            jsonObj.put("NS_REQ_FAILED", String.valueOf(somMETrackerUtil.NSRequestFailedForModernMgmt()));
            jsonObj.put("UEM_ONBOARD_ERROR", String.valueOf(somMETrackerUtil.getModernMgmtOnBoardingErrorCodes()));
            somTrackerProperties.setProperty("UEM_Details", jsonObj.toString());
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in addUEMProperties  " + ex);
        }
	}
    
    private void addDSProperties() {
        try {
            JSONObject jsonObj = new JSONObject();
            // Stores the DS_Nginx_Startup_Failure tracking value under NginxStartupFailureCount,
            // unconverted. If the parameter is absent, getProperty returns null and the JSON holds
            // null.
            jsonObj.put("NginxStartupFailureCount", METrackParamManager.getMETrackParams("DS_Nginx_Startup_Failure").getProperty("DS_Nginx_Startup_Failure"));
            somTrackerProperties.setProperty("DsMETrackingData", jsonObj.toString());
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in addDSProperties  " + ex);
        }
    }
    
    /**
     * Writes HttpsEnforceDetails from four SoM parameters, each with a default when it is null or
     * empty: "--" for the exception and status, "0" for the count and "false" for the insecure
     * flag.
     */
    private void addHTTPSEnforceDetails() {
        try {
            String exception = getParameterValue(SoMUtil.getSoMParameter("HTTPS_ENFORCE_EXCEPTION"), "--");
            String isEnforced = getParameterValue(SoMUtil.getSoMParameter("IS_HTTPS_ENFORCED_SUCCESSFULLY"), "--");
            String unSecuredRoCount = getParameterValue(SoMUtil.getSoMParameter("UNSECURED_RO_COUNT"), "0");
            String isNotSecure = getParameterValue(SoMUtil.getSoMParameter("NOT_SECURED_COMMUNICATION"),"false");
            
            JSONObject object = new JSONObject();
            object.put("ex", exception);
            object.put("status", isEnforced);
            object.put("count", unSecuredRoCount);
            // secured is the opposite of the parsed flag. parseBoolean accepts only "true" in any
            // letter case, so "TRUE" gives secured false, while "yes" or the default "false" gives
            // secured true.
            object.put("secured", !(Boolean.parseBoolean(isNotSecure)));
            
            somTrackerProperties.setProperty("HttpsEnforceDetails", object.toString());
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "addHTTPSEnforceDetails", "Exception while getting HTTPS Enable status", e);
		}
    }
    
    /**
     * Returns the default for null or empty input. A string of spaces is not empty and is returned
     * unchanged.
     */
    private String getParameterValue(String value,String defaultString) {
        String returnString = defaultString;
        if(value !=null && !value.isEmpty()) {
           returnString = value;
        }
        return returnString; 
    }
    
    /**
     * Builds the approval tracking object by looping over every customer id from the database.
     * Each iteration writes the same keys, so the result shows the last customer in the array. A
     * null id array returns an empty object, and any exception is logged at INFO, with the fields
     * already set kept.
     */
    public JSONObject getApprovalSettings() throws DataAccessException {
    	JSONObject approvalTracking = new JSONObject();
    	SoMApprovalUtil approvalUtil = SoMApprovalUtil.getInstance();
    	try {
    		Long[] customerIds = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
    		if (customerIds == null) {
    			return approvalTracking;
    		}
    		for (Long customerId : customerIds) {
    			// Custom criteria details are collected only when approval is enabled. When it is
    			// disabled, criteriaDetails is still written as an empty object.
    			boolean isApprovalEnabled = approvalUtil.isDevicesForApprovalEnabled(String.valueOf(customerId));
    			DataObject configuredCriteriaDO = approvalUtil.getConfiguredCriteriaForCustomer(customerId);
    			Map separatedCriteria = approvalUtil.getDefaultAndCustomCriteriaFromDO(configuredCriteriaDO,customerId);
                List customCriteria = (List) separatedCriteria.get("customCriteria");
                
                approvalTracking.put("approvalsts", isApprovalEnabled);
                Iterator criteriaIterator = customCriteria.iterator();
                JSONObject criteriaDetails = new JSONObject();
                // Maps each custom criterion's column name to the number of its search values. A
                // criterion with three values gives that column 3, and two criteria for the same
                // column keep the later count.
                while(isApprovalEnabled && criteriaIterator.hasNext()) {
                	Map criteria = (Map) criteriaIterator.next();
                	Long columnId = (Long) criteria.get("columnId");
                	String columnName = approvalUtil.getCRColumnName(columnId);
                	List searchValue = (List) criteria.get("searchValue");
                	int criteriaCount  = searchValue.size();
                	criteriaDetails.put(columnName, criteriaCount);
                	
                }
                approvalTracking.put("criteriaDetails", criteriaDetails);
                approvalTracking.put("wfaclickcount", somMETrackerUtil.getWFAClickCount());
                // Status values 2 and 3 fill the declined and pending counts for the current
                // customer.
                approvalTracking.put("declinedcnt", approvalUtil.getYetToApproveCountForStatus(customerId, 2));
                approvalTracking.put("pendingcnt", approvalUtil.getYetToApproveCountForStatus(customerId, 3));
                Map retainPeriodMap = approvalUtil.getApprovalCleanupDays(customerId);
                approvalTracking.put("retainprd", retainPeriodMap.get("entriesRetainDays"));
    		}
    	} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getApprovalSettings ", e);
		}
    	return approvalTracking;
    	
    }
    
    /**
     * Builds four nested objects: global-setting flags, explicit per-target setting counts,
     * uninstall totals and OTP view totals. Booleans and counts are stored as strings, and any
     * missing summary-map key becomes "0". An exception is logged, and the wrapper is returned
     * with only the sections added before it.
     */
    public JSONObject getAgentProtectionStatus() throws DataAccessException {
    	JSONObject wrapperJSON = new JSONObject();
    	try {
    		DataObject dataObject = somMETrackerUtil.getGlobalAgentProtSettingDO();
    		boolean globalPropsChanged = false, globalUninstallRestricted = false, globalServiceStopRestricted = false;
			JSONObject GlbSettingsJSON = new JSONObject();
			// With no global settings row, all three global flags stay false, and the customer
			// protection settings are not read.
			if (!dataObject.isEmpty()) {
				Row globalSettingRow = dataObject.getFirstRow("GlobalAgentProtectionSettings");
				// propchgd becomes true when any of OTP_LENGTH, OTP_DURATION or UNINSTALL_ATTEMPTS
				// differs from 6, 180 or 3. For example, a length of 8 with the other two
				// unchanged gives true.
				globalPropsChanged |= !globalSettingRow.get("OTP_LENGTH").equals(6);
				globalPropsChanged |= !globalSettingRow.get("OTP_DURATION").equals(180);
				globalPropsChanged |= !globalSettingRow.get("UNINSTALL_ATTEMPTS").equals(3);
				// MSP setups read both restriction flags from the global row. Other setups read
				// them from the first customer AgentProtectionSettings row. In both cases, a
				// column value equal to 1 means restricted.
				if (CustomerInfoUtil.getInstance().isMSP()) {
					globalUninstallRestricted = globalSettingRow.get("AGENT_UNINSTALL_RESTRICT").equals(1);
					globalServiceStopRestricted = globalSettingRow.get("AGENT_STOP_RESTRICT").equals(1);
				} else {
					DataObject custAgentProtSettingDO = somMETrackerUtil.getCustAgentProtSettingDO();
					Row agentProtectionSettingROw = custAgentProtSettingDO.getFirstRow("AgentProtectionSettings");
					globalServiceStopRestricted = agentProtectionSettingROw.get("AGENT_STOP_RESTRICT").equals(1);
					globalUninstallRestricted = agentProtectionSettingROw.get("AGENT_UNINSTALL_RESTRICT").equals(1);
				}
			}
			int explicitServiceSettCount = somMETrackerUtil.getExplicitAgentStopSettCount();
			int explicitUninSettCount = somMETrackerUtil.getExplicitUninstallSettCount();
			JSONObject custSettingJSON = new JSONObject();
			DataObject agentProPropsDO = somMETrackerUtil.getAgentProtectionPropsDO();
			GlbSettingsJSON.put("propchgd", String.valueOf(globalPropsChanged));
			GlbSettingsJSON.put("uninsres", String.valueOf(globalUninstallRestricted));
			GlbSettingsJSON.put("srvcres", String.valueOf(globalServiceStopRestricted));
			custSettingJSON.put("expuninscnt", String.valueOf(explicitUninSettCount));
			custSettingJSON.put("expservccnt", String.valueOf(explicitServiceSettCount));
			// The explicit-properties count is the number of AgentProtectionProps rows, with 0
			// when the DataObject is empty.
			custSettingJSON.put("exppropscnt", String.valueOf(agentProPropsDO.isEmpty() ? 0 : agentProPropsDO.size("AgentProtectionProps")));
			JSONObject uninstallSummary = new JSONObject();
			HashMap uninstallSummaryMAp = somMETrackerUtil.getUninstallSummary();
			// Each summary field falls back to the string "0" when the helper's map lacks that
			// key.
			uninstallSummary.put("tcompcnt", uninstallSummaryMAp.containsKey("computersCount") ? uninstallSummaryMAp.get("computersCount") : "0");
			uninstallSummary.put("tuninscnt", uninstallSummaryMAp.containsKey("totalUninstallCount") ? uninstallSummaryMAp.get("totalUninstallCount") : "0");
			uninstallSummary.put("mxunin1comp", uninstallSummaryMAp.containsKey("maxCountInSingleMachine") ? uninstallSummaryMAp.get("maxCountInSingleMachine") : "0");
			
			JSONObject otpSummary = new JSONObject();
			HashMap otpViewSummaryMap = somMETrackerUtil.getOTPViewSummary();
			otpSummary.put("mvcnt", otpViewSummaryMap.containsKey("mobileViewCount") ? otpViewSummaryMap.get("mobileViewCount") : "0");
			otpSummary.put("svcnt", otpViewSummaryMap.containsKey("serverViewCount") ? otpViewSummaryMap.get("serverViewCount") : "0");
			otpSummary.put("svtime", otpViewSummaryMap.containsKey("serverLastOTPViewed") ? otpViewSummaryMap.get("serverLastOTPViewed") : "0");
			otpSummary.put("mvtime", otpViewSummaryMap.containsKey("mobileLastOTPViewed") ? otpViewSummaryMap.get("mobileLastOTPViewed") : "0");
			
			wrapperJSON.put("CustSettings", custSettingJSON);
			wrapperJSON.put("UninstSumm", uninstallSummary);
			wrapperJSON.put("OtpSumm", otpSummary);
			wrapperJSON.put("GlbSettings", GlbSettingsJSON);
    	} catch (Exception ex) {
    		logger.log(Level.SEVERE, "Exception in getAgentProtectionStatus  " + ex);
    	}
    	return wrapperJSON;
    }
    
    private void addMDMProfileDetails() {
    	try {
			// Returns before writing anything when the product is not MDM-applicable, so
			// MDM_Enrollment_Details is absent from such reports.
			if(!ApiFactory.isMDMApplicableProduct()){
				return;
			}
			JSONObject mdmProfileDetailsJsonObj = new JSONObject();
			// tcus counts every CustomerInfo row through the framework DBUtil, not the sym DBUtil
			// used elsewhere in this class.
			int totalCustomers = com.me.devicemanagement.framework.server.util.DBUtil.getRecordCount("CustomerInfo", "CUSTOMER_ID",  null);
			mdmProfileDetailsJsonObj.put("tcus", totalCustomers);
			mdmProfileDetailsJsonObj.put("natConfigured", SettingsUtil.isNATConfigured());
			mdmProfileDetailsJsonObj.put("apnsConfigured", SoMOnboardUtil.isAPNSConfigured());
			// Fields read from this summary map are stored as they are. A missing map key puts a
			// null value into the JSON.
			Map<String, Integer> mdmSettingsSummary = somMETrackerUtil.getMDMProfileSettingsSummary();
			mdmProfileDetailsJsonObj.put("Windows_Modern_Enabled_CxCount", mdmSettingsSummary.get("enabledForWinCount"));
			mdmProfileDetailsJsonObj.put("Windows_Modern_Disabled_CxCount", mdmSettingsSummary.get("disabledForWinCount"));
			mdmProfileDetailsJsonObj.put("Mac_Modern_Enabled_CxCount", mdmSettingsSummary.get("enabledForMacCount"));
			mdmProfileDetailsJsonObj.put("Mac_Modern_Disabled_CxCount", mdmSettingsSummary.get("disabledForMacCount"));
			
			mdmProfileDetailsJsonObj.put("mdmProfSettingsEnabled", mdmSettingsSummary.get("enrollmentSettingsEnabledCount"));
			mdmProfileDetailsJsonObj.put("mdmProfSettingsDisabled", mdmSettingsSummary.get("enrollmentSettingsDisabledCount"));
			mdmProfileDetailsJsonObj.put("Mac_Notification_Window_Force_Count", mdmSettingsSummary.get("notificationWindowForceMethodCount"));
			mdmProfileDetailsJsonObj.put("Mac_Notification_Window_Reminder_Count", mdmSettingsSummary.get("notificationWindowReminderMethodCount"));
			
			mdmProfileDetailsJsonObj.put("Mac_Notification_Window_Modified",somMETrackerUtil.getNotificationWindowModifiedCount());
			mdmProfileDetailsJsonObj.put("Windows_Legacy_Only_Managed_Count", somMETrackerUtil.getECAgentOnlyCount(null, 1));
			mdmProfileDetailsJsonObj.put("Mac_Legacy_Only_Managed_Count", somMETrackerUtil.getECAgentOnlyCount(null, 2));
			
			mdmProfileDetailsJsonObj.put("Windows_Both_AgentManaged_Count", somMETrackerUtil.getECMDMAgentsCount(null, 1));
			mdmProfileDetailsJsonObj.put("Mac_Both_AgentManaged_Count", somMETrackerUtil.getECMDMAgentsCount(null, 2));
			
			mdmProfileDetailsJsonObj.put("Windows_Modern_Only_Managed_Count",somMETrackerUtil.getMDMOnlyAgentCount(null, 1));
			mdmProfileDetailsJsonObj.put("Mac_Modern_Only_Managed_Count", somMETrackerUtil.getMDMOnlyAgentCount(null, 2));

			mdmProfileDetailsJsonObj.put("pushMdmProfile", somMETrackerUtil.getPushMDMProfileCount());
			// The vendor counts are requested with the THIRD_PARTY_MDM and NO_MDM_INSTALLED
			// constants.
			mdmProfileDetailsJsonObj.put("thirdPartMDMCount", somMETrackerUtil.getMDMVendorCount(THIRD_PARTY_MDM));
			mdmProfileDetailsJsonObj.put("No_MDM_Installed_Count", somMETrackerUtil.getMDMVendorCount(NO_MDM_INSTALLED));
			
			mdmProfileDetailsJsonObj.put("Shared_Modern_RemoveFeedback",somMETrackerUtil.getSoMActionsFeedbacks("REMOVE_COMPUTER"));
			mdmProfileDetailsJsonObj.put("Shared_Modern_UninstallFeedback",somMETrackerUtil.getSoMActionsFeedbacks("UNINSTALL_COMPUTER"));
			
			somTrackerProperties.setProperty("MDM_Enrollment_Details", mdmProfileDetailsJsonObj.toString());
			// Logs the finished object at FINE through the MDM logger after the property is set.
			SoMOnboardUtil.mdmSoMLogger.log(Level.FINE, "MDM_Enrollment_Details METrack props => {0}", new Object[]{mdmProfileDetailsJsonObj});
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in addMDMProfileDetails() ", e);
		}
	}
    
    /**
     * Writes Device_Friendly_Name_Settings with the customer totals, one array entry per customer
     * and a per-view column-status object. Non-MSP, non-SAS setups report only the default
     * customer, while the others report every customer in the info list. Any exception, such as a
     * non-numeric manmod value, drops the whole key.
     */
    private void addDeviceFriendlyNameDetails() {
    	try {
			JSONObject jsonObj = new JSONObject();
			
			JSONArray jsonArray = new JSONArray();
			
	    	List customersInfo;
	    	if (!CustomerInfoUtil.getInstance().isMSPorSAS()) {
	    		customersInfo = new ArrayList();
	    		Properties custProps = new Properties();
	    		custProps.put("CUSTOMER_ID", CustomerInfoUtil.getInstance().getDefaultCustomer());
	    		customersInfo.add(custProps);
			} else {
				customersInfo = CustomerInfoUtil.getInstance().getCustomerInfoList();
			}
	    	// tcus is the number of customers in the list, while ccus counts every
	    	// DeviceFriendlyNameSettings row, whichever customers they belong to.
	    	int customerCount = customersInfo.size();
			int dfnConfiguredCount = DBUtil.getRecordCount("DeviceFriendlyNameSettings", "SETTINGS_ID", (Criteria) null);
			jsonObj.put("tcus", String.valueOf(customerCount));
			jsonObj.put("ccus", String.valueOf(dfnConfiguredCount));
			
			// The settings table is read once, and each customer's row is then looked up in memory
			// by CUSTOMER_ID instead of with one query per customer.
			DataObject dfnDO = DataAccess.get("DeviceFriendlyNameSettings", (Criteria) null);
			
			Iterator custInfo = customersInfo.iterator();
			while(custInfo.hasNext()) {
				JSONObject arrValue = new JSONObject();
				
				// The defaults false, "-" and "-" stay in place for customers that have no
				// settings row.
				arrValue.put("setconf", false);
				arrValue.put("setmod", "-");
				arrValue.put("setstx", "-");
				
				
				Properties custProps = (Properties) custInfo.next();
				// Each list entry must be a Properties whose CUSTOMER_ID is a Long, because the
				// cast and the per-customer helpers require it.
				Long customerID = (Long) custProps.get("CUSTOMER_ID");
				arrValue.put("setcnt", somMETrackerUtil.getDFNSyntaxGeneratedCount(customerID));
				arrValue.put("mancnt", somMETrackerUtil.getDFNManuallyUpdatedCount(customerID));
				
				// manmod is stored as an epoch-millisecond string and formatted with the same
				// day-month-year-time pattern as setmod; it shows "-" when absent.
				String manUpdatedOnStr = CustomerParamsHandler.getInstance().getParameterValue("manmod", customerID);
				arrValue.put("manmod", (manUpdatedOnStr == null) ? "-" : DateTime.longdateToString(Long.valueOf(manUpdatedOnStr), "dd MMM yyyy, HH:mm:ss"));
				
				Row setRow = null;
				if(dfnDO != null && !dfnDO.isEmpty()){
					setRow = dfnDO.getRow("DeviceFriendlyNameSettings", new Criteria(new Column("DeviceFriendlyNameSettings", "CUSTOMER_ID"), customerID,QueryConstants.EQUAL));
				}
				if (setRow != null) {
					arrValue.put("setconf", true);
					arrValue.put("setmod", DateTime.longdateToString((Long) setRow.get("MODIFIED_TIME"), "dd MMM yyyy, HH:mm:ss"));
					// The stored syntax content is trimmed before reporting.
					arrValue.put("setstx", ((String) setRow.get("CONTENT")).trim());
				}
				arrValue.put("dupidcnt", somMETrackerUtil.getNoOfDuplicateComputersCount(customerID));
				arrValue.put("dupidcntmax", somMETrackerUtil.getMaximumDuplicateOfComputer(customerID));
				arrValue.put("rejcnt", somMETrackerUtil.getNoOfRejectionComputersCount(customerID));
				arrValue.put("rejcntmax", somMETrackerUtil.getMaximumRejectionOfComputer(customerID));
				jsonArray.add(arrValue);
			}
			jsonObj.put("cus", jsonArray);
			JSONObject viewObj = new JSONObject();
			
			// The managed-computers view name depends on the MSP check. The other view names are
			// the same for all setups.
			if (CustomerInfoUtil.getInstance().isMSP()) {
				viewObj.put("somcv", somMETrackerUtil.getDeviceFriendlyNameColumnStatus("MSPManagedComputers"));
			} else {
				viewObj.put("somcv", somMETrackerUtil.getDeviceFriendlyNameColumnStatus("SoMManagedComputers"));
			}
			viewObj.put("invscanv", somMETrackerUtil.getDeviceFriendlyNameColumnStatus("InvScanSystems"));
			viewObj.put("invcv", somMETrackerUtil.getDeviceFriendlyNameColumnStatus("InvComputersSummary"));
			viewObj.put("remctrlv", somMETrackerUtil.getDeviceFriendlyNameColumnStatus("RDSMultiDomainBranchView"));
			viewObj.put("sysmanv", somMETrackerUtil.getDeviceFriendlyNameColumnStatus("showLiveToolsList"));
			viewObj.put("remshutv", somMETrackerUtil.getDeviceFriendlyNameColumnStatus("ResourceShutdownStatus"));
			viewObj.put("wolv", somMETrackerUtil.getDeviceFriendlyNameColumnStatus("WakeUpNowResourceView"));
			viewObj.put("patscanv", somMETrackerUtil.getDeviceFriendlyNameColumnStatus("PatchScanStatus"));
			viewObj.put("pathealthv", somMETrackerUtil.getDeviceFriendlyNameColumnStatus("systemPMHealthViewTable_Healthy"));
			viewObj.put("vulsysv", somMETrackerUtil.getDeviceFriendlyNameColumnStatus("systemPMHealthViewTable_Vul"));
			viewObj.put("hivulsysv", somMETrackerUtil.getDeviceFriendlyNameColumnStatus("systemPMHealthViewTable_HighVul"));
			
			jsonObj.put("viewscnt", viewObj);
			somTrackerProperties.setProperty("Device_Friendly_Name_Settings", jsonObj.toString());
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception in addDeviceFriendlyNameDetails ", ex);
		}
	}
    
    private void addManagementData(){
        try {
            // Writes SoM_Integ_Management_Data from five helper values stored unconverted. Any
            // failure leaves the key out.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("UEMS_Only",somMETrackerUtil.getUEMSOnlyManagedDevicesCount());
            jsonObject.put("ITSM_Only",somMETrackerUtil.getITSMOnlyManagedDevicesCount());
            jsonObject.put("UEMS_ITSM",somMETrackerUtil.getUEMSandITSMManagedDevicesCount());
            jsonObject.put("assetDataPostClickCount",somMETrackerUtil.getUninstallAgentAssetDataPostClickCount());
            jsonObject.put("sdpToDCLicensePurchaseAlertClickCount",somMETrackerUtil.getSDPtoDCLicenseAlertClickCount());
            somTrackerProperties.setProperty("SoM_Integ_Management_Data", jsonObject.toString());
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in addManagementData ", ex);
        }
    }
    
	/**
	 * Counts distinct PatchMgmtOSInfo resource ids of computers with MANAGED_STATUS 61 whose
	 * LANGUAGEID is neither 0 nor 1, optionally limited to one OS_PLATFORM. Callers pass 1, 2, 3
	 * or null, and null counts all platforms. It returns 0 when the query fails.
	 */
	public  int getNonEnglishComputersCountForOSType(Integer osType){
		int compCount = 0;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("PatchMgmtOSInfo"));
			query.addJoin(new Join("PatchMgmtOSInfo", "ManagedComputer", new String[] { "RESOURCE_ID" },
					new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
			query.addJoin(new Join("PatchMgmtOSInfo", "Computer", new String[] { "RESOURCE_ID" },
					new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
			// The NOT_IN filter leaves out language ids 0 and 1 from the non-English count.
			Criteria crit =new Criteria(Column.getColumn("PatchMgmtOSInfo","LANGUAGEID"), new Integer[]{new Integer(0),new Integer(1)}, QueryConstants.NOT_IN);
			Criteria managedCrit =new Criteria(Column.getColumn("ManagedComputer","MANAGED_STATUS"), new Integer(61),QueryConstants.EQUAL);
			managedCrit = crit.and(managedCrit);
			// Computer is left-joined, but once a platform is given, rows with no Computer match
			// fail the equality filter and are not counted.
			if(osType != null){
				managedCrit = managedCrit.and(new Criteria(new Column("Computer","OS_PLATFORM"), osType,QueryConstants.EQUAL));
			}
			query.setCriteria(crit.and(managedCrit));
			// distinct() before count() makes a computer with several OS info rows count once.
			Column col = new Column("PatchMgmtOSInfo", "RESOURCE_ID");
			col = col.distinct();
			col = col.count();
			query.addSelectColumn(col);
			compCount = DBUtil.getRecordCount(query);
			
		} catch (Exception e) {
			somLogger.log(Level.SEVERE,"getNonEnglishComputersCount Exception",e);
		}
		return compCount;
	}

    public JSONObject getOnboardSummaryMeTrackData() {
        JSONObject onboardSummaryDetails = new JSONObject();
        try {
            // Parameters are copied as stored. SoM parameters come from SoMCoreUtil, while the
            // top-navigation and getting-started values come from the SyM parameters.
            onboardSummaryDetails.put("First_Agent_Downloaded_From", SoMCoreUtil.getSoMParameter("FIRST_AGENT_DOWNLOADED_FROM"));
            onboardSummaryDetails.put("First_Agent_Downloaded_Time", SoMCoreUtil.getSoMParameter("FIRST_AGENT_DOWNLOADED_TIME"));
            onboardSummaryDetails.put("First_Downloaded_Agent_Installed_Time", SoMCoreUtil.getSoMParameter("FIRST_DOWNLOAD_AGENT_INSTALLED_TIME"));
            onboardSummaryDetails.put("First_Agent_Downloaded_Platform", SoMCoreUtil.getSoMParameter("FIRST_AGENT_DOWNLOADED_PLATFORM"));
            onboardSummaryDetails.put("First_Visited_Top_Nav_Bar", SyMUtil.getSyMParameter("FIRST_VISITED_TOP_NAV_BAR"));
            onboardSummaryDetails.put("Getting_Started_Visited_Count_First_Login", SyMUtil.getSyMParameter("GETTING_STARTED_VISITED_COUNT_FL"));
            onboardSummaryDetails.put("Download_Tour_Clicked_Time", SoMCoreUtil.getSoMParameter("DOWNLOAD_TOUR_CLICKED_TIME"));
            onboardSummaryDetails.put("Manual_Agent_Downloaded_Time", SoMCoreUtil.getSoMParameter("MANUAL_AGENT_DOWNLOADED_TIME"));
            onboardSummaryDetails.put("First_User_First_Login_Time", SoMCoreUtil.getSoMParameter("FIRST_USER_FIRST_LOGIN_TIME"));
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("METrackParams"));
            selectQuery.addSelectColumn(Column.getColumn("METrackParams", "METRACK_PARAM_ID"));
            selectQuery.addSelectColumn(Column.getColumn("METrackParams", "PARAM_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("METrackParams", "PARAM_VALUE"));
            // Two exact parameter names are combined with a LIKE pattern for the first-login
            // top-navigation entries, so a single query returns all three kinds of rows.
            String[] criArr = {"ONBOARD_EDU.exploreProduct","ONBOARD_EDU.inventoryViewTime"};
            Criteria criteria = new Criteria(Column.getColumn("METrackParams", "PARAM_NAME"), criArr, QueryConstants.IN);
            Criteria topNavCri = new Criteria(Column.getColumn("METrackParams", "PARAM_NAME"), "TOPNAVBAR.FL.*", QueryConstants.LIKE);
            selectQuery.setCriteria(criteria.or(topNavCri));
            DataObject dataObject = SyMUtil.getPersistenceLite().get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
            	JSONArray tabsJson = new JSONArray();
                Iterator it = dataObject.getRows("METrackParams");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    String param = row.get("PARAM_NAME").toString();
                    // The two exact names fill their own fields. Every other row, which can only
                    // come from the top-navigation pattern, adds its last dot-separated segment to
                    // the tabs array: "TOPNAVBAR.FL.inventory" adds "inventory".
                    switch(param){
                    case "ONBOARD_EDU.exploreProduct" : 
                    	onboardSummaryDetails.put("Explore_Product_Click_Count", row.get("PARAM_VALUE").toString());
                    	break;
                    case "ONBOARD_EDU.inventoryViewTime" : 
                    	onboardSummaryDetails.put("Inventory_Explored_Time_First_Login", row.get("PARAM_VALUE").toString());
                    	break;
                    default : String[] paramArr = row.get("PARAM_NAME").toString().split("\\.");
                    	tabsJson.add(paramArr[paramArr.length-1]);
                    	break;
                    }
                }
                // Tabs_Visited_On_First_Login is added only when at least one matching row exists.
                // The array follows the DataObject's row order.
                onboardSummaryDetails.put("Tabs_Visited_On_First_Login",tabsJson);
            }
        } catch (Exception e) {
            somLogger.log(Level.WARNING, "Exception while fetching onboard summary metrack data", e);
        }
        return onboardSummaryDetails;
    }
}
