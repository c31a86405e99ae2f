/*
 * Manages a server's security settings through static methods that share only the logger. Agent
 * flags for HTTPS, hidden uninstall and service protection are merged into the customer's stored
 * post-install settings, saved, and the agent settings XMLs are then regenerated. Remote-office
 * HTTPS changes update AgentServerCommunicationDtl rows and publish one DSInfoChanged timestamp
 * through metadata. Name/value security parameters, per-customer root and proxy certificates, and
 * the agent-key XML are kept in step with the database. SSL failure counts, grouped by error code,
 * are gathered for agents and distribution servers, and certificate sync reports are stored per
 * resource.
 */
package com.adventnet.sym.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.admin.WANHandler;
import com.adventnet.sym.server.agent.AgentUtil;
import com.adventnet.sym.webclient.admin.som.BranchOfficeWebclientUtil;
import com.me.dc.securitysettings.core.SecuritySettingsConstants;
import com.me.dc.som.core.DcMetaDataObject;
import com.me.devicemanagement.framework.server.certificate.CertificateConstants;
import com.me.devicemanagement.framework.server.certificate.CertificateUtils;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DMSecurityUtil;
import com.me.devicemanagement.framework.start.util.WebServerUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SecurityUtil extends SoMSecurityUtil {

    /**
     * Used by most methods here; addSecurityParams and getSecurityParams log to
     * AgentServerAuthLogger instead, and addRootCertificateInDatabase logs to
     * ImportCertificateLogger.
     */
    private static Logger logger = Logger.getLogger(SecurityUtil.class.getName());

    /**
     * @param secure    true/false - to secure Agent and Server communication
     * @throws Exception
     */
  
    public static void secureAgentServerCommunication(Boolean secure, Long customerId) throws Exception {
        // Only ENABLE_HTTPS changes, set to the Boolean's text "true" or "false"; every other
        // stored key keeps its value. A null secure throws NullPointerException at toString before
        // anything is saved.
        Properties agentProps = getAgentPostInstallProps(customerId);
        agentProps.setProperty("ENABLE_HTTPS", secure.toString());
        regenerateAgent(agentProps,customerId);
    }

    /**
     * Saves the properties first, then regenerates the XMLs; generateAgentSettingsXMLs is given
     * only the customer ID, not the properties, so the saved settings are what it can use.
     */
    private static void regenerateAgent(Properties agentProps,Long customerId) throws SyMException {
        AgentSettingsUtil.addOrUpdateAgentPostInstSettings(agentProps);
        AgentSettingsUtil.generateAgentSettingsXMLs(customerId);
    }

    /**
     * @param secure    true/false - to hide the agent uninstall option
     * @throws Exception
     */
    public static void secureAgentUninstall(Boolean secure,Long customerId) throws Exception {
        // Same load, change one key and regenerate sequence as secureAgentServerCommunication,
        // here for the HIDE_UNINSTALL key.
        Properties agentProps = getAgentPostInstallProps(customerId);
        agentProps.setProperty("HIDE_UNINSTALL", secure.toString());
        regenerateAgent(agentProps,customerId);
    }

    /**
     * @param secure    true/false - to protect the agent service from being stopped
     * @throws Exception
     */
    public static void secureAgentStop(Boolean secure,Long customerId) throws Exception {
        // Same sequence for the SERVICE_PROTECT key; the other flags stay as stored.
        Properties agentProps = getAgentPostInstallProps(customerId);
        agentProps.setProperty("SERVICE_PROTECT", secure.toString());
        regenerateAgent(agentProps,customerId);
    }

    /**
     * Returns the stored settings as loaded; only when none are stored does it build defaults,
     * with patch scan, inventory scan, remote admin, checksum and auto-save on IP change true, and
     * WOL, HTTPS, hidden uninstall and service protection false. CUSTOMER_ID goes in through put
     * as the Long itself, and Properties.getProperty returns only String values, so it must be
     * read with get.
     */
    private static Properties getAgentPostInstallProps(Long customerId) throws Exception {
        Properties agentProps;
        agentProps = AgentSettingsUtil.getAgentPostInstSettings(customerId);
        if (agentProps == null) {
            agentProps = new Properties();
            agentProps.put("CUSTOMER_ID",customerId);
            agentProps.setProperty("PATCH_SCAN", "true");
            agentProps.setProperty("INVENTORY_SCAN", "true");
            agentProps.setProperty("ENABLE_REMOTE_ADMIN", "true");
            agentProps.setProperty("ENABLE_WOL_SETTINGS", "false");
            agentProps.setProperty("ENABLE_HTTPS", "false");
            agentProps.setProperty("HIDE_UNINSTALL", "false");
            agentProps.setProperty("SERVICE_PROTECT", "false");
            agentProps.setProperty("ENABLE_CHECKSUM", "true");
            agentProps.setProperty("AUTO_SAVE_IP_CHANGE", "true");
        }
        return agentProps;
    }

    /**
     * @param secure    true/false - to secure console communication
     * @throws Exception
     */
    public static void secureLogin(Boolean secure) throws Exception {
        // Records console HTTPS as the SyM parameter ENABLE_HTTPS. Unlike the agent methods, no
        // per-customer settings or XMLs are touched.
        SyMUtil.updateSyMParameter("ENABLE_HTTPS", secure.toString());
    }
    
    
    
    /**
     * Sets IS_HTTPS for one remote office and publishes the change with the same metadata steps
     * that secureRemoteOffice uses. It does not touch the global ENABLE_WAN_HTTPS parameter. It
     * always returns true; failures surface as exceptions.
     */
    public static boolean secureSingleRemoteOffice(Boolean secure, Long remoteOfficeID) throws Exception {
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        // Epoch seconds, taken once so the office update and both metadata parameters carry the
        // same DSInfoChanged value; for example 5123 ms becomes 5.
        Long dsInfoChangedTime = new Long(System.currentTimeMillis()/1000l);
     
        // Fetches the communication detail rows of this branch office only.
        Criteria roCriteria = new Criteria(Column.getColumn("AgentServerCommunicationDtl", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL);
        DataObject agentServerCommunicationDtlDo = DataAccess.get("AgentServerCommunicationDtl", roCriteria);
        DBUtil.setColumnValue(agentServerCommunicationDtlDo, "AgentServerCommunicationDtl", "IS_HTTPS", secure);
        DataAccess.update(agentServerCommunicationDtlDo);
        // Runs before the metadata parameters are written and passes the same timestamp.
        updateDBForSecuringRO(customerId, remoteOfficeID, dsInfoChangedTime);
        // The timestamp goes to the customer's master metadata and to the general metadata, and
        // then SECURITY metadata is generated for the DSInfoChanged key alone.
        com.adventnet.sym.server.deploy.DCMetaDataUtil.getInstance().addOrUpdateMasterMetaDataParam("DSInfoChanged", dsInfoChangedTime.toString(), customerId);
        com.adventnet.sym.server.deploy.DCMetaDataUtil.getInstance().addOrUpdateMetaDataParam("DSInfoChanged", dsInfoChangedTime.toString());
        DcMetaDataObject metaDataObject = new DcMetaDataObject(customerId, new String[]{"DSInfoChanged"}, "SECURITY");
        com.adventnet.sym.server.deploy.DCMetaDataUtil.getInstance().generateMetaData(metaDataObject);
        // Branch-office MSI properties are rewritten last, after the flag and metadata have
        // changed.
        WANHandler.getInstance().modifyMSIPropertyForBranchOffice();
        return true;
    }

    /**
     * @param secure          true/false - to secure remote office communication
     * @param needToCheck     true for performing check
     * @return number of unsecured remote offices when only some of them are unsecured, else 0
     * @throws Exception    
     */
    public static long secureRemoteOffice(Boolean secure , Boolean needToCheck) throws Exception {        
        // Matches rows in the opposite state (IS_HTTPS equal to !secure), which are exactly the
        // offices this call would change. For example, secure=true picks rows where IS_HTTPS is
        // false. A null secure throws NullPointerException when it is unboxed.
        Criteria criteria = new Criteria(Column.getColumn("AgentServerCommunicationDtl", "IS_HTTPS"), !secure, QueryConstants.EQUAL);
        DataObject agentServerCommunicationDtlDo = SyMUtil.getPersistence().get("AgentServerCommunicationDtl", criteria);

        // With needToCheck, a mixed state is reported instead of changed. It counts all rows and
        // the opposite-state rows, and when some but not all are opposite it returns that count
        // with nothing written. Example: 10 offices, 3 unsecured, secure=true returns 3, while 0
        // or 10 unsecured falls through to the update.
        if (needToCheck) {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AgentServerCommunicationDtl"));

            int total = DBUtil.getRecordActualCount(query, "AgentServerCommunicationDtl", "IS_HTTPS");
            // The same query object is reused: the first count runs with no criteria and the
            // second adds the opposite-state criteria.
            query.setCriteria(criteria);
            int unsecure = DBUtil.getRecordActualCount(query, "AgentServerCommunicationDtl", "IS_HTTPS");
            if (unsecure > 0 && total != unsecure) {
                return unsecure;
            }
        }

        // Takes the branch office IDs of the fetched rows, which are only the offices whose state
        // this call flips.
        Iterator remoteOfficeIDs = agentServerCommunicationDtlDo.get("AgentServerCommunicationDtl", "BRANCH_OFFICE_ID");
        DBUtil.setColumnValue(agentServerCommunicationDtlDo, "AgentServerCommunicationDtl", "IS_HTTPS", secure);
        SyMUtil.getPersistence().update(agentServerCommunicationDtlDo);
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        com.adventnet.sym.server.deploy.DCMetaDataUtil.getInstance().getClientDataDir(customerId);
        // Seconds since the epoch, computed once and shared by every office and both metadata
        // parameters, as in secureSingleRemoteOffice.
        Long dsInfoChangedTime = new Long(System.currentTimeMillis()/1000l);
        while (remoteOfficeIDs.hasNext()) {
            long remoteOfficeId = (Long) remoteOfficeIDs.next();
            // Each changed office is updated with the same shared timestamp.
            updateDBForSecuringRO(customerId, remoteOfficeId, dsInfoChangedTime);

        }
        com.adventnet.sym.server.deploy.DCMetaDataUtil.getInstance().addOrUpdateMasterMetaDataParam("DSInfoChanged", dsInfoChangedTime.toString(), customerId);
        com.adventnet.sym.server.deploy.DCMetaDataUtil.getInstance().addOrUpdateMetaDataParam("DSInfoChanged", dsInfoChangedTime.toString());
        DcMetaDataObject metaDataObject = new DcMetaDataObject(customerId, new String[]{"DSInfoChanged"}, "SECURITY");
        com.adventnet.sym.server.deploy.DCMetaDataUtil.getInstance().generateMetaData(metaDataObject);
        WANHandler.getInstance().modifyMSIPropertyForBranchOffice();
        // The global ENABLE_WAN_HTTPS flag is stored only after all rows and metadata are updated.
        // Returning 0 marks a completed change, not a count.
        updateSecurityParameter("ENABLE_WAN_HTTPS", secure.toString());
        return 0;
    }

    /**
     * Shows the "enable HTTPS" alerts (HTTPS_ENABLE_ALERT_MESSAGE_HOME on the home page,
     * HTTPS_ENABLE_ALERT_MESSAGE on the computers' page) while isToShow holds and the agents of
     * the LAN or of the remote offices still talk to the server without HTTPS; hides them otherwise.
     * A server serving several customers shows neither.
     */
    public static void checkAndShowHTTPSAlerts(boolean isToShow) {
        // Worked case: isToShow true, not MSP, LAN HTTPS on and WAN off makes the inner
        // conjunction false, so show is true. Boolean.TRUE.equals counts a null result from either
        // check as not enabled.
        boolean show = isToShow && !CustomerInfoUtil.getInstance().isMSP()
                && !(Boolean.TRUE.equals(isSecureCommunicationEnabled()) && Boolean.TRUE.equals(isWANSecureCommunicationEnabled()));
        com.me.devicemanagement.framework.webclient.message.MessageProvider messageProvider = com.me.devicemanagement.framework.webclient.message.MessageProvider.getInstance();
        // Both messages are shown or hidden together, never one without the other.
        for (String messageName : new String[]{"HTTPS_ENABLE_ALERT_MESSAGE_HOME", "HTTPS_ENABLE_ALERT_MESSAGE"}) {
            if (show) {
                messageProvider.unhideMessage(messageName);
            } else {
                messageProvider.hideMessage(messageName);
            }
        }
    }

    /**
     * Returns Computer rows, with only OS_NAME selected, for managed computers whose OS_PLATFORM
     * is 1 and whose OS_NAME matches any of the four patterns, further limited by SoMUtil's scope
     * criteria.
     */
    public static List getLegacyOSList() throws Exception {
        SelectQuery query = new SelectQueryImpl(new Table("ManagedComputer"));
        query.addJoin(new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        Criteria win = new Criteria(new Column("Computer", "OS_PLATFORM"), 1, QueryConstants.EQUAL);
        // The four patterns are or-ed together first and then and-ed with the platform test, so
        // the platform test applies to every pattern.
        Criteria legacy = new Criteria(new Column("Computer", "OS_NAME"), "*xp*", 2, false);
        legacy = legacy.or(new Criteria(new Column("Computer", "OS_NAME"), "*2003*", 2, false));
        legacy = legacy.or(new Criteria(new Column("Computer", "OS_NAME"), "*2008*", 2, false));
        legacy = legacy.or(new Criteria(new Column("Computer", "OS_NAME"), "*Vista*", 2, false));
        Criteria legacyWindowsOS = win.and(legacy);
        query.setCriteria(legacyWindowsOS.and(SoMUtil.getInstance().getScopeCriteria()));
        query.addSelectColumn(Column.getColumn("Computer", "OS_NAME"));
        DataObject resp = SyMUtil.getPersistence().get(query);
        // The list is built from the Computer rows of the result.
        return DBUtil.getListfromDataObject(resp, "Computer");
    }
    
    public static void enableTLSv2(Boolean isEnabled) throws Exception
    {
           
    }
    /**
     * Reads IsTLSV2Enabled from the web server settings and compares it case-insensitively with
     * "true". Any exception while reading, including the one from a missing property, leaves the
     * result false.
     */
    public static boolean isTLSEnabled()
    {
        Boolean isTLSEnabled = Boolean.FALSE;
        Properties webServerProps= null;
        try
        {
            webServerProps=WebServerUtil.getWebServerSettings();
            isTLSEnabled = webServerProps.getProperty("IsTLSV2Enabled").equalsIgnoreCase("true");
        }
        catch(Exception e)
        {
           
        }
        return isTLSEnabled;
    }
    
    /**
     * Inserts one SecurityParams row per map entry in a single add call. It never looks up
     * existing rows, so it is for new names; updateSecurityParams does insert-or-update. Values
     * are masked in the log.
     */
    public static void addSecurityParams(Map<String, String> securityParamMap) throws Exception {
        try {
            
            DataObject systemParamsDO = SyMUtil.getPersistence().constructDataObject();

            for (String paramName : securityParamMap.keySet()) {
                Row systemParamRow = new Row("SecurityParams");
                systemParamRow.set("PARAM_NAME", paramName);
                systemParamRow.set("PARAM_VALUE", securityParamMap.get(paramName));
                systemParamsDO.addRow(systemParamRow);
                Logger.getLogger("AgentServerAuthLogger").log(Level.INFO, "Parameter added in DB:- param name: " + paramName + "  param value: *****");
            }
            DataAccess.add(systemParamsDO);
        } catch (Exception ex) {
            // The failure is logged and rethrown unchanged.
            Logger.getLogger("AgentServerAuthLogger").log(Level.WARNING, "Caught exception while updating security Parameter in DB. {0}", ex);
            throw ex;
        }
    }

    /**
     * Updates PARAM_VALUE for every row whose PARAM_NAME equals param in one UPDATE, without
     * reading first. When no row matches, nothing is inserted, unlike updateSecurityParams.
     */
    public static void updateSecurityParam(String param,String value) throws DataAccessException
    {
        UpdateQuery updateQuery=new UpdateQueryImpl("SecurityParams");
        updateQuery.setCriteria(new Criteria(new Column("SecurityParams", "PARAM_NAME"), param, QueryConstants.EQUAL));
        updateQuery.setUpdateColumn("PARAM_VALUE", value);
        try
        {
        DataAccess.update(updateQuery);
        logger.info("Updated param- "+param);
        }
        catch(DataAccessException e)
        {
            // Logged with the value masked, then rethrown.
            logger.log(Level.INFO, "Exception occurred updating param "+param+" with value *****", e);
            throw e;
        }
        
    }
    
    /**
     * Returns PARAM_VALUE of the first matching SecurityParams row, or null when no row matches.
     * Lookup or cast failures are logged and rethrown.
     */
    public static String getSecurityParams(String paramKey) throws Exception {
        try {
            Criteria criteria = new Criteria(Column.getColumn("SecurityParams", "PARAM_NAME"), paramKey, QueryConstants.EQUAL, false);
            DataObject systemParamsDO = DataAccess.get("SecurityParams", criteria);

            // A null row here means no parameter of that name is stored.
            Row systemParamRow = systemParamsDO.getRow("SecurityParams");
            if (systemParamRow == null) {
                return null;
            }
            String paramValue = (String) systemParamRow.get("PARAM_VALUE");
            return paramValue;
        } catch (Exception ex) {
            Logger.getLogger("AgentServerAuthLogger").log(Level.WARNING, "Caught exception while retrieving Security Parameter:" + paramKey + " from DB. {0}", ex);
            throw ex;
        }
    }


/**
 * Keeps the customer's root certificate and key, read as text from the two files, in
 * CUSTOMERROOTCERTIFICATE. With no row yet and both texts non-empty, it inserts them. Otherwise,
 * with isUpdate and non-empty texts, it overwrites the stored row. In every other case it only
 * compares the stored pair with the files, case-insensitively, and logs a SEVERE mismatch without
 * writing.
 */
public static void addRootCertificateInDatabase(String rootCertPath, String rootKeyPath, Long customerID, boolean isUpdate) throws Exception {
        Criteria customerIdCriteria = new Criteria(Column.getColumn("CUSTOMERROOTCERTIFICATE", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
        DataObject dataObject = DataAccess.get("CUSTOMERROOTCERTIFICATE",customerIdCriteria);
        String rootCertificate =  ApiFactoryProvider.getFileAccessAPI().readFileIntoString(rootCertPath);
        String rootKey = ApiFactoryProvider.getFileAccessAPI().readFileIntoString(rootKeyPath);  
        // The null checks come before isEmpty, so a null read short-circuits before any method
        // call on it.
        if (dataObject.isEmpty()  && rootCertificate!=null && rootKey!=null && !rootCertificate.isEmpty() && !rootKey.isEmpty() ) {
            Row row = new Row("CUSTOMERROOTCERTIFICATE");
            row.set("CUSTOMER_ID", customerID);
            row.set("CERTIFICATE", rootCertificate); 
            row.set("PRIVATE_KEY", rootKey);
            dataObject.addRow(row);
            DataAccess.add(dataObject);
        } else if(isUpdate && rootCertificate!=null && rootKey!=null && !rootCertificate.isEmpty() && !rootKey.isEmpty()) {
            Row row = dataObject.getRow("CUSTOMERROOTCERTIFICATE");
            row.set("CUSTOMER_ID", customerID);
            row.set("CERTIFICATE", rootCertificate); 
            row.set("PRIVATE_KEY", rootKey);
            dataObject.updateRow(row);
            DataAccess.update(dataObject);
        } else {
            // Compare-only branch: nothing is written, and a difference in either value is only
            // logged.
            Row row = dataObject.getRow("CUSTOMERROOTCERTIFICATE");
            String cert = (String) row.get("CERTIFICATE");
            String key = (String) row.get("PRIVATE_KEY");
            if(!cert.equalsIgnoreCase(rootCertificate) || !key.equalsIgnoreCase(rootKey)){
                Logger.getLogger("ImportCertificateLogger").log(Level.SEVERE, "Certificate Already Found in DB For Customer ID .. !! "+customerID+" and mismatches "
                    + " with certificate in server data folder");
            }
        }
    }

    /**
     * For each customer, finds the branch offices that have a distribution server whose leaf
     * certificate expires in under 60 days. For each, it reads the server's IP and names from
     * ds-server-info.xml and regenerates the certificate, then records that customer's regenerated
     * office IDs via updateDSRegenerationComponent. Any exception logs and ends the whole run, so
     * later customers are skipped.
     */
    public static void regenerateDsLeafCertificateIfExpiring() {
        logger.log(Level.INFO, "regenerateDsLeafCertificateIfExpiring method starts");
    try {
      Map<Long, ArrayList<HashMap<String, Object>>> customerBranchMap = BranchOfficeUtil.getAllCustomersAndBranchesWithDS();
      for (Map.Entry<Long, ArrayList<HashMap<String, Object>>> customerBranchList : customerBranchMap.entrySet()) {
        ArrayList<HashMap<String, Object>> branchList = customerBranchList.getValue();
        // Reset for each customer, so the component update covers only that customer's regenerated
        // offices.
        ArrayList<String> remoteOfcIds = new ArrayList();
        // Stays empty until a branch with a distribution server is seen; the check after the loop
        // then skips the customer.
        String customerId = "";
        for (Map branchDetail : branchList) {
          // Only branches whose hasDS value equals Boolean.TRUE are examined.
          if (branchDetail.get("hasDS").equals(true)) {
            customerId = String.valueOf(branchDetail.get("customerID"));
            String branchId = String.valueOf(branchDetail.get("id"));
            String directoryOfDsCertificate = CertificateConstants.getDSLeafCertServerDataPath(Long.parseLong(customerId), Long.parseLong(branchId), false);
            Long daysLeftToExpire = CertificateUtils.getDaysToExpiryOfCertificate(directoryOfDsCertificate);
            // Threshold example: 59 days left regenerates the certificate, 60 does not.
            if (daysLeftToExpire < 60L) {
              logger.log(Level.INFO, "DS Days to expiry = " + daysLeftToExpire);
              String clientDataDir = com.adventnet.sym.server.deploy.DCMetaDataUtil.getInstance().getClientDataDir(Long.parseLong(customerId));
              // Resolves to the client data directory, then ds-data, then the branch ID, then
              // ds-server-info.xml.
              String dsServerInfoPath = clientDataDir + File.separator + "ds-data" + File.separator + branchId + File.separator + "ds-server-info.xml";
              String distributionServerIP = null, distributionServerDnsName = null, distributionServerName = null;
              InputStream dsServerInfoStream = ApiFactoryProvider.getFileAccessAPI().readFile(dsServerInfoPath);
              Document document = (Document) com.adventnet.iam.security.SecurityUtil.getDocumentBuilder().parse(dsServerInfoStream);
              document.getDocumentElement().normalize();
              Node rootNode = document.getElementsByTagName("ds-server-info").item(0);
              Element rootElement = (Element) rootNode;
              NodeList nodeList = rootElement.getElementsByTagName("AgentParams");
              // Each AgentParams element carries param_name and param_value attributes. Only the
              // three names tested below are taken and others are ignored; if a name repeats, the
              // last value wins.
              for (int nodeIndex = 0; nodeIndex < nodeList.getLength(); nodeIndex++) {
                Node currentNode = nodeList.item(nodeIndex);
                if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                  Element element = (Element) currentNode;
                  if (element.getAttribute("param_name").equals("DSIPADDRESS")) {
                    distributionServerIP = element.getAttribute("param_value");
                  } else if (element.getAttribute("param_name").equals("DSNAME")) {
                    distributionServerDnsName = element.getAttribute("param_value");
                  } else if (element.getAttribute("param_name").equals("DS_DNS_NAME")) {
                    distributionServerName = element.getAttribute("param_value");
                  }

                }
              }
              // Any parameter absent from the file is still null here and is passed on as null.
              logger.log(Level.INFO, "Going to generate Leaf cert for customerID : " + customerId + " ; Branch Office ID : " + branchId);
              BranchOfficeWebclientUtil.createOrUpdateCertificateForDistributionServer(distributionServerIP, distributionServerDnsName, distributionServerName, customerId, branchId);
              // Only offices whose certificate was regenerated are recorded.
              remoteOfcIds.add(branchId);
            }

          }

        }

        // customerId comes from the branch entries themselves, not from the map key. It is set
        // only when a branch with a distribution server was seen.
        if ((!remoteOfcIds.isEmpty()) && (customerId != null) && (!customerId.equals(""))) {
          new AgentUtil().updateDSRegenerationComponent("4", customerId, remoteOfcIds);
          logger.log(Level.INFO, "Successfully Generated Leaf for customerID : {0}", customerId);
        }

      }

    } catch (Exception ex) {
      logger.log(Level.SEVERE, "Exception caught in regenerateDsLeafCertificateIfExpiring", ex);
      // Returning here skips the end-of-method log line.
      return;
    }
    logger.log(Level.INFO, "regenerateDsLeafCertificateIfExpiring method ends");
  }
    
    /**
     * Insert-or-update of one SecurityParams row. It looks the row up by name with the same
     * criteria form as getSecurityParams, adds a row when none exists, and otherwise overwrites
     * PARAM_VALUE. Values are masked in FINER logs; errors are logged and rethrown.
     */
    public static void updateSecurityParams(String paramName, String paramValue) throws Exception {        
        try {

                    Criteria criteria = new Criteria(Column.getColumn("SecurityParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL, false);
                    DataObject systemParamsDO = DataAccess.get("SecurityParams", criteria);

                    Row systemParamRow = systemParamsDO.getRow("SecurityParams");
                    if (systemParamRow == null) {                        
                        systemParamRow = new Row("SecurityParams");
                        systemParamRow.set("PARAM_NAME", paramName);
                        systemParamRow.set("PARAM_VALUE", paramValue);
                        systemParamsDO.addRow(systemParamRow);
                        DataAccess.add(systemParamsDO);
                        logger.log(Level.FINER, "Parameter added in DB:- param name: " + paramName + "  param value: *****");
                    } else {
                        systemParamRow.set("PARAM_VALUE", paramValue);
                        systemParamsDO.updateRow(systemParamRow);
                        DataAccess.update(systemParamsDO);
                        logger.log(Level.FINER, "Parameter updated in DB:- param name: " + paramName + "  param value: *****");
                    }
                
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception while updating Parameter:" + paramName + " in DB. {0}", ex);
            throw ex;
        }
    }
        
    /**
     * Writes agent-key.xml, with AUTH_TOKEN and DYNAMIC_KEY AgentParams rows taken from the
     * auth_token and dynamic_key security parameters. It writes only when both exist and the file
     * is missing or differs from them. After a write it stamps AgentKeyChanged for all customers
     * and regenerates their master metadata. Exceptions are logged, not thrown.
     */
    public static void generateAgentKeyXML() {
        try {
            String authToken = getSecurityParams("auth_token");
            String dynamicKey = getSecurityParams("dynamic_key");
            // If either parameter is missing, no file is written and no metadata changes.
            if ((authToken != null) && (dynamicKey != null)) {
                // Built from the server.home system property, under webapps and then the
                // client-data folder.
                String xmlFilePath = System.getProperty("server.home") + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator + "client-data" + File.separator + "agent-key.xml";
                Path filePath = Paths.get(xmlFilePath);
                // Short-circuit: checkAgentXmlContent runs only when the file exists. A parse
                // failure there lands in the catch below, so no file is written in that case.
                if ((!Files.exists(filePath)) || (!checkAgentXmlContent(xmlFilePath, authToken, dynamicKey))) {
                    WritableDataObject agentKeyDO = new WritableDataObject();
                    Row agentKeyRow = new Row("AgentParams");
                    agentKeyRow.set("PARAM_NAME", "AUTH_TOKEN");
                    agentKeyRow.set("PARAM_VALUE", authToken);
                    Row dynamicKeyRow = new Row("AgentParams");
                    dynamicKeyRow.set("PARAM_NAME", "DYNAMIC_KEY");
                    dynamicKeyRow.set("PARAM_VALUE", dynamicKey);
                    agentKeyDO.addRow(agentKeyRow);
                    agentKeyDO.addRow(dynamicKeyRow);
                 
                    com.adventnet.sym.server.deploy.DCMetaDataUtil.getInstance().generateXML(agentKeyDO, xmlFilePath, "encryptedKey");
                    // Milliseconds here, unlike the seconds used for DSInfoChanged in the
                    // remote-office methods.
                    com.adventnet.sym.server.deploy.DCMetaDataUtil.getInstance().addOrUpdateMasterMetaDataParamForAllCustomers("AgentKeyChanged", String.valueOf(System.currentTimeMillis()));
                    com.adventnet.sym.server.deploy.DCMetaDataUtil.getInstance().generateMasterMetaDataForAllCustomers();
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "generateAgentKeyXML() Exception creating agent-key.xml", e);
        }
    }
    
    /**
     * Returns true only when some AgentParams element has AUTH_TOKEN equal to agentKey and some
     * element has DYNAMIC_KEY equal to dynamicKey. Attributes are read by the lower-case names
     * param_name and param_value. Names compare case-insensitively, values exactly. A missing
     * attribute reads as an empty string and so does not match, and extra elements do not matter.
     */
    private static  boolean checkAgentXmlContent(String xmlFilePath, String agentKey, String dynamicKey) throws IOException, SAXException, ParserConfigurationException {
       File file = new File(xmlFilePath);
    boolean dynamicKeyMatch = false, agentKeyMatch = false;
        Document doc = DMSecurityUtil.getDocumentBuilder().parse(file);
    doc.getDocumentElement().normalize();
    NodeList nodeList = doc.getElementsByTagName("AgentParams");
        for (int itr = 0; itr < nodeList.getLength(); itr++) {
            Node node = nodeList.item(itr);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
        Element eElement = (Element) node;
                String paramName = eElement.getAttribute("PARAM_NAME".toLowerCase());
                String paramValue = eElement.getAttribute("PARAM_VALUE".toLowerCase());
                if ("AUTH_TOKEN".equalsIgnoreCase(paramName) && paramValue.equals(agentKey)) {
                    agentKeyMatch = true;
                }
                if ("DYNAMIC_KEY".equalsIgnoreCase(paramName) && paramValue.equals(dynamicKey)) {
                    dynamicKeyMatch = true;
                }
            }
        }
        return agentKeyMatch && dynamicKeyMatch;
    }
    
    /**
     * Returns a map with keys DMRootCA.crt and DMRootCA.key taken from the customer's
     * CUSTOMERROOTCERTIFICATE row, or an empty map when there is none. If several rows match, only
     * the first is read. Both catch blocks log the same message and rethrow.
     */
    public static Map getCustomerRootCertAndKey(long customerID) throws Exception {
        try
        {
            Map result = new HashMap();
        SelectQuery query = new SelectQueryImpl(Table.getTable("CUSTOMERROOTCERTIFICATE"));
        query.addSelectColumn(Column.getColumn("CUSTOMERROOTCERTIFICATE", "CUSTOMER_ID"));
        query.addSelectColumn(Column.getColumn("CUSTOMERROOTCERTIFICATE", "CERTIFICATE"));
        query.addSelectColumn(Column.getColumn("CUSTOMERROOTCERTIFICATE", "PRIVATE_KEY"));
        query.setCriteria(new Criteria(Column.getColumn("CUSTOMERROOTCERTIFICATE", "CUSTOMER_ID"),customerID, QueryConstants.EQUAL, false));
        DataObject systemParamsDO = SyMUtil.getPersistence().get(query);
        if (!systemParamsDO.isEmpty()) {
            Row systemParamRow = systemParamsDO.getRow("CUSTOMERROOTCERTIFICATE");
                result.put("DMRootCA.crt", systemParamRow.get("CERTIFICATE"));
                result.put("DMRootCA.key", systemParamRow.get("PRIVATE_KEY"));
        } 
        return result;
        }
        catch (DataAccessException ex) {
             logger.log(Level.WARNING, "Caught exception while retrieving getCustomerRootCertAndKey:" + customerID + " from DB. {0}", ex);
                throw ex;
        }
        catch (Exception ex) {
             logger.log(Level.WARNING, "Caught exception while retrieving getCustomerRootCertAndKey:" + customerID + " from DB. {0}", ex);
                throw ex;
        }
    }
    
  /**
   * Same lookup as getCustomerRootCertAndKey, returning the proxy certificate under proxyRootCert
   * and its file name under proxyCertFilename, or an empty map when the customer has no row.
   */
  public static Map getProxyRootCertAndFileName(long customerID) throws Exception {
        try
        {
        Map result = new HashMap();
        SelectQuery query = new SelectQueryImpl(Table.getTable("CUSTOMERROOTCERTIFICATE"));
        query.addSelectColumn(Column.getColumn("CUSTOMERROOTCERTIFICATE", "CUSTOMER_ID"));
        query.addSelectColumn(Column.getColumn("CUSTOMERROOTCERTIFICATE", "PROXY_CERTIFICATE"));
        query.addSelectColumn(Column.getColumn("CUSTOMERROOTCERTIFICATE", "PROXY_CERTIFICATE_NAME"));
        query.setCriteria(new Criteria(Column.getColumn("CUSTOMERROOTCERTIFICATE", "CUSTOMER_ID"),customerID, QueryConstants.EQUAL, false));
        DataObject systemParamsDO = SyMUtil.getPersistence().get(query);
        if (!systemParamsDO.isEmpty()) {
            Row systemParamRow = systemParamsDO.getRow("CUSTOMERROOTCERTIFICATE");
                result.put("proxyRootCert", systemParamRow.get("PROXY_CERTIFICATE"));
                result.put("proxyCertFilename", systemParamRow.get("PROXY_CERTIFICATE_NAME"));
        } 
        return result;
        }
        catch (DataAccessException ex) {
                logger.log(Level.WARNING, "Caught exception while retrieving getProxyRootCertAndFileName: {0} from DB. {1}", new Object[]{customerID, ex});
                throw ex;
        }
        catch (Exception ex) {
                logger.log(Level.WARNING, "Caught exception while retrieving getProxyRootCertAndFileName: {0} from DB. {1}", new Object[]{customerID, ex});
                throw ex;
        }
    }
  
  /**
   * Each map key is used as a CUSTOMERROOTCERTIFICATE column name and set to its value, in one
   * UPDATE limited to the customer. Keys must be Strings because of the cast.
   */
  public static void updateProxyRootCertInDB(long customerID,Map proxyCertDetails) throws Exception
  {
            UpdateQuery updateQuery = new UpdateQueryImpl("CUSTOMERROOTCERTIFICATE");
            updateQuery.setCriteria(new Criteria(Column.getColumn("CUSTOMERROOTCERTIFICATE", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            Iterator itr = proxyCertDetails.keySet().iterator();
            while (itr.hasNext()) 
            {
                String key = (String) itr.next();
                updateQuery.setUpdateColumn(key, proxyCertDetails.get(key));
            }
            int noOfRowsUpdated = SyMUtil.getPersistence().update(updateQuery);
            // Zero updated rows means the customer has no row. The inserted row holds only the
            // map's entries and carries CUSTOMER_ID only if the map has that key.
            if (noOfRowsUpdated < 1) 
            {
                DataObject certUpdateDO = SyMUtil.getPersistence().constructDataObject();
                Row certUpdateRow = new Row("CUSTOMERROOTCERTIFICATE");
                certUpdateRow.setAll(proxyCertDetails);
                certUpdateDO.addRow(certUpdateRow);
                SyMUtil.getPersistence().add(certUpdateDO);
                logger.log(Level.INFO, "Proxy certificate for the customer {0} added successfully", customerID);
            } 
            else 
            {
                logger.log(Level.INFO, "Proxy certificate for the customer {0} updated successfully", customerID);
            }
    }
  
    /**
     * Sums the per-error-code counts of both helper maps. Example: agent counts 3 and 1 under two
     * codes plus a DS count of 2 gives 6.
     */
    public static long getSSLFailedAgentDSCount() throws Exception {
        long agentsCount = 0, dsCount = 0;
        long endpointsCount = -1;       
        Map sslErrorAgentMap = SecurityUtil.getSSLFailedAgentCountMap();
        for (Object value : sslErrorAgentMap.values()) {
            // The cast unboxes the Integer values the helper maps hold.
            agentsCount +=  (int) value;        
        }
        Map sslErrorDSMap = SecurityUtil.getSSLFailedDSCountMap();
        for (Object value : sslErrorDSMap.values()) {
            dsCount +=  (int) value;        
        } 
        endpointsCount = agentsCount + dsCount;
        return endpointsCount;
    }
    /**
     * Has one entry for each code in SecuritySettingsConstants.sslErrorCodes, adding agent and DS
     * counts with 0 for codes missing from either map. Example: a code with 3 agents and no DS
     * entry maps to 3. Codes outside that list are not reported.
     */
    public static Map getSSLFailedEndpointsCountBasedOnErrCode() throws Exception {       
        Map<Integer, Integer> sslFailedAgentMap = getSSLFailedAgentCountMap();
        Map<Integer, Integer> sslFailedDSMap = getSSLFailedDSCountMap();
        Map<Integer, Integer> resultMap = new HashMap<>();
        for (int key: SecuritySettingsConstants.sslErrorCodes) {
            resultMap.put(key, sslFailedAgentMap.getOrDefault(key, 0) + sslFailedDSMap.getOrDefault(key, 0));
        }
        return resultMap;
    }
    
    /**
     * Counts, per listed SSL error code, ManagedComputerToErrCode rows of computers whose
     * MANAGED_STATUS is 61, 65 or 66, the same statuses getAgentDSCount counts as agents. Because
     * rows are grouped by ERROR_CODE, a computer with two listed codes is counted under each.
     */
    public static Map getSSLFailedAgentCountMap() throws Exception{
        Connection conn = null;
        DataSet ds = null;
        Map<Integer, Integer> resultMap = new HashMap<>();
        try {
            SelectQuery query = new SelectQueryImpl(new Table("ManagedComputer"));
            query.addJoin(new Join("ManagedComputer", "ManagedComputerToErrCode", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));  
            Criteria agentRemarksCriteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), new Integer[]{Integer.valueOf(61), Integer.valueOf(65), Integer.valueOf(66)}, QueryConstants.IN);
            agentRemarksCriteria= agentRemarksCriteria.and(new Criteria(Column.getColumn("ManagedComputerToErrCode","ERROR_CODE"), SecuritySettingsConstants.sslErrorCodes, QueryConstants.IN));           
            query.setCriteria(agentRemarksCriteria);    
            Column errorCodeColumn = new Column("ManagedComputerToErrCode", "ERROR_CODE");
            Column managedCompErrResourceID = new Column("ManagedComputerToErrCode", "RESOURCE_ID");
            Column countColumn= managedCompErrResourceID.count();
            countColumn.setColumnAlias("COUNT");
            
            GroupByColumn errCodeClmn = new GroupByColumn(errorCodeColumn, true);
            List< GroupByColumn> gcl = new ArrayList<>();
            gcl.add(errCodeClmn);
            GroupByClause errorGroupByClause = new GroupByClause(gcl);
                        
            query.addSelectColumn(errorCodeColumn);
            query.addSelectColumn(countColumn);                     
            query.setGroupByClause(errorGroupByClause);            
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(query, conn);         
            int errCodes = 0;
            // Each result row gives one code and its count. Reading through String.valueOf lets
            // either numeric type the driver returns be parsed.
            while (ds.next()) {
                errCodes = Integer.parseInt(String.valueOf(ds.getValue("ERROR_CODE")));
                resultMap.put(errCodes, Integer.parseInt(String.valueOf(ds.getValue("COUNT"))));               
            }                      
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getSSLFailedAgentCountMap...............", e);
            // On failure, whatever was gathered so far is returned after logging; the finally
            // block still closes the data set and connection first.
            return resultMap;
        } finally {
            if (ds != null) {
                ds.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
        return resultMap;
    }
    
    /**
     * Same aggregation as the agent version, but straight over DisServerDetails by its own
     * ERROR_CODE, with no join and no status filter.
     */
    public static Map getSSLFailedDSCountMap() throws Exception{
        Connection conn = null;
        DataSet ds = null;
        Map<Integer, Integer> resultMap = new HashMap<>();
        try {
            SelectQuery dsQuery = new SelectQueryImpl(new Table("DisServerDetails"));           
            Column errCodeColumn = Column.getColumn("DisServerDetails", "ERROR_CODE");
            Criteria dsRemarksCriteria = new Criteria(errCodeColumn, SecuritySettingsConstants.sslErrorCodes, QueryConstants.IN);         
            dsQuery.setCriteria(dsRemarksCriteria);
                       
            Column dsResourceIDColumn = new Column("DisServerDetails", "RESOURCE_ID").count();
            dsResourceIDColumn.setColumnAlias("COUNT");
           
            dsQuery.addSelectColumn(errCodeColumn);
            dsQuery.addSelectColumn(dsResourceIDColumn);
            
            GroupByColumn errCodeClmn = new GroupByColumn(errCodeColumn, true);
            List< GroupByColumn> gcl = new ArrayList<>();
            gcl.add(errCodeClmn);
            GroupByClause errorGroupByClause = new GroupByClause(gcl);
            dsQuery.setGroupByClause(errorGroupByClause);
                        
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(dsQuery, conn);           
            int errCodes = 0;  
            while (ds.next()) {
                errCodes = Integer.parseInt(String.valueOf(ds.getValue("ERROR_CODE")));
                resultMap.put(errCodes, Integer.parseInt(String.valueOf(ds.getValue("COUNT"))));               
            }  
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getSSLFailedDSCountMap...............", e);
            return resultMap;
        } finally {
            if (ds != null) {
                ds.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
        return resultMap;
    }
    
    /**
     * Adds the count of ManagedComputer rows with MANAGED_STATUS 61, 65 or 66 to the count of all
     * DisServerResource rows, using one connection. Example: 40 agents and 2 servers give 42. Any
     * failure before the sum leaves the result -1.
     */
    public static long getAgentDSCount()
    {
        Connection conn = null;
        DataSet ds = null; 
        long agentsCount = -1, dsCount = -1;
        long endpointsCount = -1;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            SelectQuery agentQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
            
            Column resourceIDColumn = new Column("ManagedComputer", "RESOURCE_ID").count();
            resourceIDColumn.setColumnAlias("AGENTS_COUNT");
            agentQuery.addSelectColumn(resourceIDColumn);
            Criteria criteria = new Criteria(new Column("ManagedComputer", "MANAGED_STATUS"), new Integer[]{Integer.valueOf(61), Integer.valueOf(65), Integer.valueOf(66)}, QueryConstants.IN);//No I18N
            agentQuery.setCriteria(criteria);
            ds = RelationalAPI.getInstance().executeQuery(agentQuery, conn);

            // A COUNT query returns one row; the loop just reads it.
            while (ds.next()) {              
                 agentsCount = Long.parseLong(String.valueOf(ds.getValue("AGENTS_COUNT")));                
            }
            
            SelectQuery DSQuery = new SelectQueryImpl(Table.getTable("DisServerResource"));
            Column DSResourceID = new Column("DisServerResource", "RESOURCE_ID").count();
            DSResourceID.setColumnAlias("DS_COUNT");
            DSQuery.addSelectColumn(DSResourceID);           
            
            // The first data set is closed before the variable is reused, so the finally block has
            // only the last one to close.
            ds.close();
            ds = RelationalAPI.getInstance().executeQuery(DSQuery, conn);
            while (ds.next()) {              
                 dsCount = Long.parseLong(String.valueOf(ds.getValue("DS_COUNT")));                
            }
            endpointsCount = agentsCount + dsCount;           
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getting direct communication count", e);
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }

            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error in finally block  ", e);
            }
        }
        return endpointsCount;
    }
    /** The remark of the error code (its ErrorCode SHORT_DESC); "--" when the code is not known. */
    public static String getRemarkForErrorCode(int errorCode) {
        try {
            // The int is widened to long to match ERROR_ID. Any failure is logged and falls back
            // to "--", the same as an unknown code.
            DataObject errorDO = DataAccess.get("ErrorCode", new Criteria(Column.getColumn("ErrorCode", "ERROR_ID"), (long) errorCode, QueryConstants.EQUAL));
            Row errorRow = errorDO.getRow("ErrorCode");
            if (errorRow != null && errorRow.get("SHORT_DESC") != null) {
                return (String) errorRow.get("SHORT_DESC");
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while reading the remark of error code " + errorCode, e);
        }
        return "--";
    }

    /**
     * Records the certificate sync state an agent or distribution server reports (CertificateSyncDetails):
     * the map's statusCode (0 yet to apply, 1 failed, 2 succeeded) and remarks for its ResourceID, with the
     * time it arrived; a later report replaces it.
     */
    public static void updateCertSyncStatus(Map certSyncStatusMap) throws Exception {
        // ResourceID may arrive as a String or a number; going through String.valueOf, both "101"
        // and 101L become 101. A missing key gives "null", which throws NumberFormatException.
        Long resourceID = Long.valueOf(String.valueOf(certSyncStatusMap.get("ResourceID")));
        DataObject syncDO = DataAccess.get("CertificateSyncDetails", new Criteria(Column.getColumn("CertificateSyncDetails", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
        Row syncRow = syncDO.getRow("CertificateSyncDetails");
        // One row per resource: the row found here is updated, and otherwise a new row is added.
        boolean isNew = syncRow == null;
        if (isNew) {
            syncRow = new Row("CertificateSyncDetails");
            syncRow.set("RESOURCE_ID", resourceID);
        }
        syncRow.set("SYNC_STATUS", Integer.valueOf(String.valueOf(certSyncStatusMap.get("statusCode"))));
        syncRow.set("REMARKS", certSyncStatusMap.get("remarks"));
        // The server's time of receipt in milliseconds, not a time taken from the report.
        syncRow.set("EXECUTION_TIME", System.currentTimeMillis());
        if (isNew) {
            syncDO.addRow(syncRow);
            SyMUtil.getPersistence().add(syncDO);
        } else {
            syncDO.updateRow(syncRow);
            SyMUtil.getPersistence().update(syncDO);
        }
    }
}
