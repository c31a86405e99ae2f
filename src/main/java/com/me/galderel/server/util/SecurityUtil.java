/*
 * Manages the root CA certificates that secure server and agent communication, and reports on
 * them. For each customer, or for the distribution-server root under customer 1, it writes a
 * certificate and key into a server-data directory. It then records them through
 * addRootCertificateInDatabase and createSecureCommJson and publishes only the .crt into a
 * client-data directory. It also issues leaf certificates to distribution servers from their
 * ds-server-info.xml, and restores a customer root from the database back to disk. It drives the
 * SSL expiry banner and its closable flag, toggles the distribution-server agent upgrade setting,
 * scans agent versions, and counts certificate sync results. Every method is static, and the only
 * shared state is the class logger.
 */
package com.me.galderel.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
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
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.agent.AgentUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.util.BranchOfficeUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.admin.som.BranchOfficeWebclientUtil;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.galderel.server.dao.DistributedServerInfoDao;
import com.me.devicemanagement.framework.server.certificate.CertificateUtils;
import com.me.devicemanagement.framework.server.certificate.SSLCertificateUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DMReadOnlyDataSetWrapper;
import com.me.devicemanagement.onpremise.start.util.CertificateGenerator;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;
import com.me.ems.framework.securitysettings.api.core.SecuritySettingsConstants;
import com.me.ems.onpremise.security.certificate.api.constants.CertificateConstants;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Static helpers layered on the base SecurityUtil; calls such as addRootCertificateInDatabase,
 * createSecureCommJson and updateSecurityParameter are not defined in this class and, having no
 * qualifier or static import, resolve through the superclass.
 */
public class SecurityUtil extends com.adventnet.sym.server.util.SecurityUtil 
{
    /**
     * Shared by every method except restoreCustomerRootCertificateFromDB, which declares a local
     * logger of the same name and so writes to a different log.
     */
    private static Logger logger = Logger.getLogger(SecurityUtil.class.getName());
    /**
     * Generate Root Certificate for Customers
     */
    public static void generateRootCertificateForCustomers(String... rootCAName) throws Exception
    {
        logger.log(Level.INFO, "generateRootCertificateForCustomers method starts");
        if (rootCAName.length == 0) {
            logger.log(Level.WARNING, "generateRootCertificateForCustomers called without a root CA name; existing root certificates are kept");
            return;
        }
        // The customer IDs are processed one at a time and nothing is caught inside the loop, so
        // an exception for one customer stops the run. That customer may be left with emptied
        // directories, and later customers are never reached.
        Long[] customerIdsFromDB = CustomerInfoUtil.getInstance().getCxIdsWithMspFilter(0);
        ArrayList<Long> customerIDList = new ArrayList<>(Arrays.asList(customerIdsFromDB));

        for(Long customerID: customerIDList) {
            // The server-data directory receives both the certificate and the private key, while
            // the client-data directory only ever receives the public .crt copied at the end.
            String directoryToPlaceRootCertificate = CertificateConstants.getCxRootCertClientDataPath(customerID, true);
            String directoryToCreateRootCertificate = CertificateConstants.getCxRootCertServerDataPath(customerID, true);

            String rootCertPath = directoryToCreateRootCertificate + File.separator + "DMRootCA.crt";
            String rootKeyPath = directoryToCreateRootCertificate + File.separator + "DMRootCA.key";
            String rootCertPathToPlace = directoryToPlaceRootCertificate + File.separator + "DMRootCA.crt";
            // Both directories are wiped and recreated rather than reused, so any file in them,
            // including a previous root certificate, is gone before the new one is generated.
            if(Paths.get(directoryToCreateRootCertificate).toFile().exists())
                FileUtils.deleteDirectory(new File(directoryToCreateRootCertificate));

            if(Paths.get(directoryToPlaceRootCertificate).toFile().exists())
                FileUtils.deleteDirectory(new File(directoryToPlaceRootCertificate));

            Files.createDirectories(Paths.get(directoryToCreateRootCertificate));
            Files.createDirectories(Paths.get(directoryToPlaceRootCertificate));

            // Only the first name is used, and it is passed as both name arguments. When no name
            // is given, the method returns before any directory is touched.
            if (rootCAName.length > 0) {
                CertificateGenerator.getInstance().generateCARootCertificate(rootCertPath, rootKeyPath, rootCAName[0], rootCAName[0]);
            }
            // Storing in the database and writing the secure-comm JSON come after generation
            // because they are handed the paths of the files just written; the client copy is made
            // last, after both have succeeded.
            addRootCertificateInDatabase(rootCertPath, rootKeyPath, customerID, true);
            createSecureCommJson(customerID);
            Files.copy(Paths.get(rootCertPath), Paths.get(rootCertPathToPlace), StandardCopyOption.REPLACE_EXISTING);
        }
        logger.log(Level.INFO, "generateRootCertificateForCustomers method ends");

    }

    /**
     * Generate leaf certificate for distribution servers
     */
    public static void generateLeafCertificateForDistributionServers() {
        logger.log(Level.INFO, "generateLeafCertificateForDistributionServers method starts");
        try {
            // Keys are customers and each value is that customer's branch maps; the code reads
            // "hasDS", "customerID" and "id" from each branch map.
            Map<Long, ArrayList<HashMap<String, Object>>> customerBranchMap = BranchOfficeUtil.getAllCustomersAndBranchesWithDS();
            for (Map.Entry<Long, ArrayList<HashMap<String, Object>>> customerBranchList :  customerBranchMap.entrySet()) {
                ArrayList<HashMap<String, Object>> branchList = customerBranchList.getValue();
                ArrayList<String> remoteOfcIds = new ArrayList<>();
                // Set from the branch entries, not from the map key, so it holds the customerID of
                // the last branch that had a distribution server and stays "" when none had one.
                String customerID="";
                for (Map branchDetail : branchList) {
                    // A branch map without "hasDS" makes this call throw NullPointerException,
                    // which the outer catch turns into the end of processing for every remaining
                    // customer.
                    if (branchDetail.get("hasDS").equals(true)) {
                        customerID = String.valueOf(branchDetail.get("customerID"));
                        String clientDataDir = DCMetaDataUtil.getInstance().getClientDataDir(Long.parseLong(customerID));
                        String remoteOfficeID = String.valueOf(branchDetail.get("id"));
                        // For example, client data dir C, remote office 7 gives
                        // C/ds-data/7/ds-server-info.xml.
                        String dsServerInfoPath = clientDataDir + File.separator + "ds-data" + File.separator + remoteOfficeID + File.separator + "ds-server-info.xml";
                        DistributedServerInfoDao dsInfoDao = getDistributedServerInfoDao(dsServerInfoPath);
                        // The certificate is issued for the IP address, DNS name and name read
                        // from the XML; any of those absent from the file stay as the DAO's
                        // initial values.
                        BranchOfficeWebclientUtil.createOrUpdateCertificateForDistributionServer(dsInfoDao.getDsIPAddress(), dsInfoDao.getDsDnsName(), dsInfoDao.getDsName(), customerID, remoteOfficeID);
                        remoteOfcIds.add(remoteOfficeID);
                    }
                }
                if (!remoteOfcIds.isEmpty() && customerID != null && !customerID.equals("")) {
                    // Called once per customer with every distribution-server branch ID gathered
                    // above, and skipped when no branch of the customer had one.
                    new AgentUtil().updateDSRegenerationComponent("4", customerID, remoteOfcIds);
                }
            }
        } catch (Exception e) {
            // Any failure ends the whole run at this point: remaining customers are skipped, the
            // "ends" log is not written, and the caller gets no exception to tell partial work
            // from success.
            logger.log(Level.WARNING,"Exception occured in generateLeafCertificateForDistributionServers "+e);
            return;
        }
        logger.log(Level.INFO, "generateLeafCertificateForDistributionServers method ends");
    }

	/**
     * Get DistributedServerInfoDao object with xml-file
     */
    public static DistributedServerInfoDao getDistributedServerInfoDao(String dsServerInfoPath) throws ParserConfigurationException, IOException, SAXException {
        // The fully qualified name is needed because this class is itself named SecurityUtil; a
        // parse failure is thrown to the caller as SAXException or IOException.
        Document document = com.adventnet.iam.security.SecurityUtil.getDocumentBuilder().parse(dsServerInfoPath);
        document.getDocumentElement().normalize();
        // Only the first ds-server-info element is read; if the file has none, item(0) is null and
        // the next call throws NullPointerException.
        Node rootNode = document.getElementsByTagName("ds-server-info").item(0);
        Element rootElement = (Element) rootNode;
        NodeList nodeList = rootElement.getElementsByTagName("AgentParams");
        DistributedServerInfoDao distributedServerInfoDAO = new DistributedServerInfoDao();
        // Each AgentParams element maps one param_name to a field: for example param_name="DSNAME"
        // param_value="ds1" sets the name to "ds1". Unknown names are ignored, and a repeated name
        // overwrites the earlier value because later elements are applied last.
        for (int nodeIndex = 0; nodeIndex < nodeList.getLength(); nodeIndex++) {
            Node currentNode = nodeList.item(nodeIndex);
            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) currentNode;
                if (element.getAttribute("param_name").equals("DSIPADDRESS")) {
                    distributedServerInfoDAO.setDsIPAddress(element.getAttribute("param_value"));
                } else if (element.getAttribute("param_name").equals("DSNAME")) {
                    distributedServerInfoDAO.setDsName(element.getAttribute("param_value"));
                } else if (element.getAttribute("param_name").equals("DS_DNS_NAME")) {
                    distributedServerInfoDAO.setDsDnsName(element.getAttribute("param_value"));
                } else if (element.getAttribute("param_name").equals("REMOTEOFFICEID")) {
                    distributedServerInfoDAO.setRemoteOfficeID(element.getAttribute("param_value"));
                } else if (element.getAttribute("param_name").equals("CUSTOMERID")) {
                    distributedServerInfoDAO.setCustomerID(element.getAttribute("param_value"));
                } else if (element.getAttribute("param_name").equals("BRANCHOFFICENAME")) {
                    distributedServerInfoDAO.setBranchOfficeName(element.getAttribute("param_value"));
                }

            }
        }
        return distributedServerInfoDAO;
    }
    public static void generateDsRootCertificate(String... rootCAName) throws Exception
    {
        WebServerUtil.getServerHomeCanonicalPath();
        // The distribution-server root is kept under customer ID 1 in both the server-data and
        // client-data locations.
        String serverDataRoot = CertificateConstants.getCxRootCertServerDataPath(1L,true);
        String clientDataRoot = CertificateConstants.getCxRootCertClientDataPath(1L,true);

        String serverDataRootCertPath = serverDataRoot + File.separator + "DMRootCA.crt";
        String serverDataRootKeyPath = serverDataRoot + File.separator + "DMRootCA.key";
        String clientDataRootFilePath = clientDataRoot + File.separator + "DMRootCA.crt";

        // Unlike generateRootCertificateForCustomers, existing directories are left as they are
        // and only missing ones are created.
        if(Files.notExists(Paths.get(serverDataRoot))){
            Files.createDirectories(Paths.get(serverDataRoot));
        }
        if(Files.notExists(Paths.get(clientDataRoot))){
            Files.createDirectories(Paths.get(clientDataRoot));
        }

        // Generation happens when the certificate or the key is missing. If both files exist,
        // nothing is generated, copied or stored.
        if(Files.notExists(Paths.get(serverDataRootCertPath)) || Files.notExists(Paths.get(serverDataRootKeyPath)))
        {
            // A leftover single file, a certificate without its key or the reverse, is removed so
            // the pair is always regenerated together.
            Files.deleteIfExists(Paths.get(serverDataRootCertPath));
            Files.deleteIfExists(Paths.get(serverDataRootKeyPath));
            // A given name is used for both the certificate name arguments. Without one, the name
            // depends on whether the install is MSP: MSP uses "ManageEngineCA-MSP-DS" with
            // "ManageEngine", and other installs use "ManageEngine-DS-CA" twice.
            if (rootCAName.length > 0) {
                CertificateGenerator.getInstance().generateCARootCertificate(serverDataRootCertPath, serverDataRootKeyPath, rootCAName[0], rootCAName[0]);
            } else {
                if(CustomerInfoUtil.getInstance().isMSP()){
                    CertificateGenerator.getInstance().generateCARootCertificate(serverDataRootCertPath, serverDataRootKeyPath, "ManageEngineCA-MSP-DS", "ManageEngine");
                }else {
                    CertificateGenerator.getInstance().generateCARootCertificate(serverDataRootCertPath, serverDataRootKeyPath, "ManageEngine-DS-CA", "ManageEngine-DS-CA"); //No I18N
                }
            }
            // Here the client copy is made before the database record and JSON, the reverse of the
            // customer method, so a database failure leaves the new certificate already published
            // to client data.
            Files.copy(Paths.get(serverDataRootCertPath), Paths.get(clientDataRootFilePath), StandardCopyOption.REPLACE_EXISTING);
            addRootCertificateInDatabase(serverDataRootCertPath,serverDataRootKeyPath,1L,true);
            createSecureCommJson(1L);
        }
    }

    /**
     * Shows or hides the SSL_CERTIFICATE_EXPIRY_MSG banner and, when showing it, sets whether
     * users may close it through setEnableUserClose.
     */
    public static void setServerCertificateExpiryMessage() {
        try {
            if (SSLCertificateUtil.getInstance().isThirdPartySSLInstalled()) {
                String certificatePath = SSLCertificateUtil.getInstance().getServerCertificateFilePath();
                Long daysToExpiry = CertificateUtils.getDaysToExpiryOfCertificate(certificatePath);
                // Worked cases: -2 or 0 days gives a banner that cannot be closed. 60, 30, 15, 7,
                // 3, 2 or 1 days gives a closable banner. Other counts such as 45 or 29 hide it,
                // so the closable banner appears only on those milestone days and in the last
                // three days.
                if (daysToExpiry <= 0) {
                    logger.log(Level.INFO, "Days to expiry = " + daysToExpiry);
                    MessageProvider.getInstance().unhideMessage("SSL_CERTIFICATE_EXPIRY_MSG");
                    setEnableUserClose(Boolean.FALSE);
                } else if ((daysToExpiry == 60L) || (daysToExpiry == 30L) || (daysToExpiry == 15L) || (daysToExpiry == 7L) || daysToExpiry <= 3) {
                    logger.log(Level.INFO, "Days to expiry = " + daysToExpiry);
                    MessageProvider.getInstance().unhideMessage("SSL_CERTIFICATE_EXPIRY_MSG");
                    setEnableUserClose(Boolean.TRUE);
                } else {
                    MessageProvider.getInstance().hideMessage("SSL_CERTIFICATE_EXPIRY_MSG");
                }
            } else {
                // Default certificate: warn if it is not valid one month from now
                try {
                    // checkValidity is run against the date one month ahead, so a certificate
                    // still valid today but expiring within the month raises
                    // CertificateExpiredException. In that case the banner is shown and cannot be
                    // closed.
                    X509Certificate x509Certificate = CertificateUtils.loadX509CertificateFromFile(new File(SSLCertificateUtil.getInstance().getServerCertificateFilePath()));
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.MONTH, 1);
                    x509Certificate.checkValidity(calendar.getTime());
                    MessageProvider.getInstance().hideMessage("SSL_CERTIFICATE_EXPIRY_MSG");
                    }
                catch (CertificateNotYetValidException | CertificateExpiredException e){
                    logger.log(Level.WARNING,"Unhiding server restart message for default server certificate renewal.",e);
                    MessageProvider.getInstance().unhideMessage("SSL_CERTIFICATE_EXPIRY_MSG");
                    setEnableUserClose(Boolean.FALSE);
                }
            }
        } catch (Exception e) {
            // Failures such as an unreadable certificate file are logged at INFO only and leave
            // the banner in whatever state it already had.
            logger.log(Level.INFO, "Exception in setting certificate expiry message", e);
        }
    }
    /**
     * Writes a customer's stored root certificate and key back to the given paths and copies the
     * certificate into the client-data location; nothing is thrown, every failure is logged.
     */
    public static void restoreCustomerRootCertificateFromDB(String rootCertPath, String rootKeyPath, Long customerID) {

        Logger logger = Logger.getLogger("ImportCertificateLogger");
        logger.log(Level.INFO, "Initiated the process of restoring the root certificate from db for the Customer ID "+customerID);
        try {
            Criteria customerIdCriteria = new Criteria(Column.getColumn("CUSTOMERROOTCERTIFICATE","CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            // Only the first CUSTOMERROOTCERTIFICATE row for the customer is used.
            DataObject dataObject = DataAccess.get("CUSTOMERROOTCERTIFICATE",customerIdCriteria);
            if(!dataObject.isEmpty()){
                Row row = dataObject.getFirstRow("CUSTOMERROOTCERTIFICATE");
                // A null CERTIFICATE or PRIVATE_KEY value makes the cast-and-getBytes throw, which
                // the catch below logs. The strings are encoded with the platform default charset.
                byte[] bytesToStoreRootCertificatePath =((String) row.get("CERTIFICATE")).getBytes();
                byte[] bytesToStoreRootKeyPath = ((String)row.get("PRIVATE_KEY")).getBytes();
                if(bytesToStoreRootCertificatePath != null && bytesToStoreRootKeyPath != null && bytesToStoreRootCertificatePath.length > 0 && bytesToStoreRootKeyPath.length > 0){
                    ApiFactoryProvider.getFileAccessAPI().writeFile(rootCertPath, bytesToStoreRootCertificatePath);
                    ApiFactoryProvider.getFileAccessAPI().writeFile(rootKeyPath, bytesToStoreRootKeyPath);
                    //copy the root certificate to client data folder
                    String clientDataRoot = CertificateConstants.getCxRootCertClientDataPath(customerID, false);
                    if (Files.notExists(Paths.get(clientDataRoot).getParent())) {
                        Files.createDirectories(Paths.get(clientDataRoot).getParent());
                    }
                    Files.copy(Paths.get(rootCertPath), Paths.get(clientDataRoot), StandardCopyOption.REPLACE_EXISTING);
                    // The customer ID is passed as the {0} parameter of the log message rather
                    // than concatenated.
                    logger.log(Level.INFO, "Successfully RootCertificate and Key stored locally for Customer ID {0}",new Long[]{customerID});
                }
            } else {
                logger.log(Level.INFO, "No customer details found in DB for the customer ID "+customerID);
            }
        } catch (Exception err) {
            logger.log(Level.SEVERE, "Exception while storing the RootCertificate and Key locally ", err);
        }

    }

    /**
     * Keeps ENABLE_USER_CLOSE on the two MsgContent rows SSL_CERTIFICATE_EXPIRY_READ_MSG and
     * SSL_CERTIFICATE_EXPIRY_WRITE_MSG equal to option.
     */
    private static void setEnableUserClose(Boolean option) {
        try {
            logger.log(Level.INFO, "Inside setEnableUserClose() method with option = " + option);
            // A missing row counts as FALSE, so with option FALSE and both rows absent no update
            // is attempted.
            Boolean readMsgState = Boolean.FALSE;
            Boolean writeMsgState = Boolean.FALSE;
            Criteria criteriaReadMsg = new Criteria(new Column("MsgContent", "MSG_NAME"), "SSL_CERTIFICATE_EXPIRY_READ_MSG", QueryConstants.EQUAL);
            DataObject readMsgDO = SyMUtil.getCachedPersistence().get("MsgContent", criteriaReadMsg);
            Row readMsgRow = readMsgDO.getRow("MsgContent");
            if(readMsgRow != null)
            {
                // A row whose ENABLE_USER_CLOSE is null makes the equals comparison below throw,
                // which the catch logs without updating.
                readMsgState = (Boolean) readMsgRow.get("ENABLE_USER_CLOSE");
            }
            logger.log(Level.INFO, "Cached value of SSL_CERTIFICATE_EXPIRY_READ_MSG userCloseStatus = " + readMsgState);
            Criteria criteriaWriteMsg = new Criteria(new Column("MsgContent", "MSG_NAME"), "SSL_CERTIFICATE_EXPIRY_WRITE_MSG", QueryConstants.EQUAL);
            DataObject writeMsgDO = SyMUtil.getCachedPersistence().get("MsgContent", criteriaWriteMsg);
            Row writeMsgRow = writeMsgDO.getRow("MsgContent");
            if(writeMsgRow != null)
            {
                writeMsgState = (Boolean) writeMsgRow.get("ENABLE_USER_CLOSE");
            }
            logger.log(Level.INFO, "Cached value of SSL_CERTIFICATE_EXPIRY_WRITE_MSG userCloseStatus = " + writeMsgState);
            // Reads come from the cached persistence and writes go to the regular one. If either
            // row differs, both rows are written: for example option TRUE with read TRUE and write
            // FALSE updates both to TRUE.
            if(!readMsgState.equals(option) || !writeMsgState.equals(option)) {
                logger.log(Level.INFO, "Closable state mismatch for SSL_CERTIFICATE_EXPIRY_MSG. Setting DB value of ENABLE_USER_CLOSE = "+option);
                UpdateQuery updateQueryReadMsg = new UpdateQueryImpl("MsgContent");
                updateQueryReadMsg.setCriteria(criteriaReadMsg);
                updateQueryReadMsg.setUpdateColumn("ENABLE_USER_CLOSE", option);
                SyMUtil.getPersistence().update(updateQueryReadMsg);

                UpdateQuery updateQueryWriteMsg = new UpdateQueryImpl("MsgContent");
                updateQueryWriteMsg.setCriteria(criteriaWriteMsg);
                updateQueryWriteMsg.setUpdateColumn("ENABLE_USER_CLOSE", option);
                SyMUtil.getPersistence().update(updateQueryWriteMsg);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in setting updating ENABLE_USER_CLOSE for SSL_CERTIFICATE_EXPIRY_MSG", e);
        }
    }

    /**
     * Sets the disable.ds.agent.upgrade web server property to "" when disabling and "#"
     * otherwise, then pushes the settings to distribution servers. It does this by rewriting the
     * DS web settings from the freshly read web server settings, flagging them as changed, and
     * regenerating the metadata for all customers. Errors are logged at INFO and not rethrown.
     */
    public static void disableDSAuthUpgrade(boolean disable) {
        try{
            if(disable){
                com.me.galderel.start.util.DCWebServerUtil.addOrUpdateWebServerProps("disable.ds.agent.upgrade", ""); //No I18N
            } else {
                com.me.galderel.start.util.DCWebServerUtil.addOrUpdateWebServerProps("disable.ds.agent.upgrade", "#"); //No I18N
            }
            com.me.galderel.start.util.DCWebServerUtil.updateDsWebSettings(com.me.galderel.start.util.DCWebServerUtil.getWebServerSettings());
            com.me.galderel.start.util.DCWebServerUtil.setDsWebSettingsFileChangedStatus(Boolean.TRUE.toString());
            DCMetaDataUtil.getInstance().updateDsWebSettingsMetaData();
            DCMetaDataUtil.getInstance().generateMasterMetaDataForAllCustomers();
        }catch(Exception ex){
            logger.log(Level.INFO, "disableDSAuthUpgrade() Exception occurred",ex);
        }
    }

    /**
     * Returns true as soon as one agent version, reduced to digits, is below 100646. Versions that
     * cannot be reduced to a number are counted and stored as a security parameter.
     */
    public static boolean agentWithoutCCAAvailable() {
        boolean oldAgentAvailable = false;
        try {
            HashMap<String, Integer> unacceptableAgentVersion = new HashMap<>();
            Column agentVersionColumn = new Column("ManagedComputer", "AGENT_VERSION");
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
            // RESOURCE_ID is selected alongside the distinct version, so rows are per computer
            // rather than one per version.
            selectQuery.addSelectColumn(agentVersionColumn.distinct());
            selectQuery.addSelectColumn(new Column("ManagedComputer", "RESOURCE_ID"));
            selectQuery.addSelectColumn(agentVersionColumn);
            DataObject agentVersionObj = DataAccess.get(selectQuery);
            Iterator agentVersionIterator = agentVersionObj.getRows("ManagedComputer");
            while (agentVersionIterator.hasNext()) {
                Row agentVersionRow = (Row) agentVersionIterator.next();
                String agentVersion = (String) agentVersionRow.get("AGENT_VERSION");
                // Computers with no version, an empty one or "--" are skipped and count neither as
                // old nor as unacceptable.
                if (agentVersion == null || agentVersion.isEmpty() || agentVersion.equalsIgnoreCase("--")) { //No I18N
                    continue;
                }
                // Removes dots, spaces and the letters W, L and M, for example "10.0.645 W"
                // becomes "100645", which is below the threshold and returns true.
                String agentVersionString = agentVersion.replaceAll("[\\.WLM ]", ""); //No I18N
                try {
                    int agentVersionNumber = Integer.parseInt(agentVersionString);
                    if (agentVersionNumber < 100646) {
                        oldAgentAvailable = true;
                        // Scanning stops at the first old agent, so unparseable versions after it
                        // are never counted.
                        break;
                    }
                } catch (Exception e) {
                    // The count is kept per raw version string, for example two computers
                    // reporting "10.x" give {"10.x": 2}.
                    if (unacceptableAgentVersion.containsKey(agentVersion)) {
                        int faultyAgentVersion = unacceptableAgentVersion.get(agentVersion);
                        unacceptableAgentVersion.put(agentVersion, faultyAgentVersion + 1);
                    } else {
                        unacceptableAgentVersion.put(agentVersion, 1);
                    }
                }
            }
            // Stored only when at least one unparseable version was found. Only
            // DataAccessException is caught around the query, so other runtime failures propagate
            // to the caller.
            if (!unacceptableAgentVersion.isEmpty()) {
                JSONObject jsonObject = new JSONObject(unacceptableAgentVersion);
                updateSecurityParameter("UNACCEPTABLE_AGENT_VERSION", jsonObject.toString()); //No I18N
                logger.log(Level.SEVERE, "Unacceptable agent versions available");
            }
        } catch (DataAccessException ex) {
            logger.log(Level.SEVERE, "agentWithoutCCAAvailable() exception:", ex);
        }
        return oldAgentAvailable;
    }



    /**
     * Maps each SYNC_STATUS in sslCertSyncStatusCode to its row count, plus key 0 holding the
     * count of computers and distribution servers yet to apply the certificate; on an exception
     * the map holds whatever was filled before it.
     */
    public static Map getSSLCertSyncStatusCountMap(){
        Map<Integer, Integer> resultMap = new HashMap<>();
        try {
            SelectQuery query = new SelectQueryImpl(new Table("CertificateSyncDetails"));
            Column syncStatusColumn = Column.getColumn("CertificateSyncDetails", "SYNC_STATUS");
            Criteria syncStatusCriteria = new Criteria(syncStatusColumn, SecuritySettingsConstants.sslCertSyncStatusCode, QueryConstants.IN);
            query.setCriteria(syncStatusCriteria);
            Column resourceIDColumn = new Column("CertificateSyncDetails", "RESOURCE_ID").count();
            resourceIDColumn.setColumnAlias("COUNT");
            query.addSelectColumn(syncStatusColumn);
            query.addSelectColumn(resourceIDColumn);
            GroupByColumn syncStatusGroupColumn = new GroupByColumn(syncStatusColumn, true);
            List<GroupByColumn> gcl = new ArrayList<>();
            gcl.add(syncStatusGroupColumn);
            GroupByClause syncGroupByClause = new GroupByClause(gcl);
            query.setGroupByClause(syncGroupByClause);
            DMDataSetWrapper ds = DMReadOnlyDataSetWrapper.executeQuery(query);
            int syncStatus = 0;
            // One row per status group; COUNT is read as an Integer.
            while (ds.next()) {
                syncStatus = Integer.parseInt(String.valueOf(ds.getValue("SYNC_STATUS")));
                resultMap.put(syncStatus, (Integer) ds.getValue("COUNT"));
            }

            int yetToApplyCount = 0;
            // The same criteria object is the base of both yet-to-apply queries below, combined
            // with the computer status filter in one and the distribution-server status filter in
            // the other.
            Criteria yetToSyncCriteria = new Criteria(syncStatusColumn, new Integer[]{0, null}, QueryConstants.IN);
            /**
             * Get count of computers from managedcomputer
             */
            Column managedResIDCol = new Column("ManagedComputer", "RESOURCE_ID").count();
            managedResIDCol.setColumnAlias("COUNT");
            query = new SelectQueryImpl(new Table("ManagedComputer"));

            // Computers reach CertificateSyncDetails through Resource, and the left join keeps
            // computers that have no sync row.
            query.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("Resource", "CertificateSyncDetails", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            // Only computers with MANAGED_STATUS 61, 65 or 66 are counted.
            query.setCriteria(yetToSyncCriteria.and(new Criteria(new Column("ManagedComputer", "MANAGED_STATUS"), new Integer[]{61, 65, 66}, QueryConstants.IN)));
            query.addSelectColumn(managedResIDCol);
            ds = DMReadOnlyDataSetWrapper.executeQuery(query);
            while (ds.next()) {
                yetToApplyCount += Integer.parseInt(String.valueOf(ds.getValue("COUNT")));
            }

            /**
             * Get count of distribution servers from disserverdetails
             */
            query = new SelectQueryImpl(new Table("DisServerDetails"));
            Column managedDSResIDCol = new Column("DisServerDetails", "RESOURCE_ID").count();
            managedDSResIDCol.setColumnAlias("COUNT");
            query.addJoin(new Join("DisServerDetails", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            // Distribution servers join CertificateSyncDetails directly, and only those with
            // DS_STATUS 21 or 22 are counted.
            query.addJoin(new Join("DisServerDetails", "CertificateSyncDetails", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            query.setCriteria(yetToSyncCriteria.and(new Criteria(Column.getColumn("DisServerDetails", "DS_STATUS"), new Integer[]{21, 22}, QueryConstants.IN)));
            query.addSelectColumn(managedDSResIDCol);
            ds = DMReadOnlyDataSetWrapper.executeQuery(query);
            while (ds.next()) {
                yetToApplyCount += Integer.parseInt(String.valueOf(ds.getValue("COUNT")));
            }
            // Written last, this replaces any status-0 count put into the map by the grouped
            // query, so key 0 always holds the combined computer and distribution-server total
            // when the method gets this far.
            resultMap.put(0, yetToApplyCount);

        } catch (Exception e){
            logger.log(Level.WARNING,"Exception in getSSLCertSyncStatusCountMap...............", e);
        }
        return resultMap;
    }
    /**
     * The managed computers and distribution servers whose certificate sync failed
     * (CertificateSyncDetails.SYNC_STATUS 1), counted by the failure they reported (REMARKS; "--"
     * for none). Empty when none failed or the table cannot be read.
     */
    public static Map getSSLCertSyncFailureCountMap() {
        Map<String, Integer> resultMap = new HashMap<>();
        try {
            DataObject syncDO = SyMUtil.getPersistence().get("CertificateSyncDetails", new Criteria(Column.getColumn("CertificateSyncDetails", "SYNC_STATUS"), 1, QueryConstants.EQUAL));
            Iterator rows = syncDO.getRows("CertificateSyncDetails");
            while (rows.hasNext()) {
                Object remarks = ((Row) rows.next()).get("REMARKS");
                // For example, failures with remarks "timeout", "timeout" and none give
                // {"timeout": 2, "--": 1}.
                resultMap.merge(remarks == null ? "--" : remarks.toString(), 1, Integer::sum);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getSSLCertSyncFailureCountMap", e);
        }
        return resultMap;
    }
    /**
     * The stored value of an advanced security detail (AdvancedSecurityDetails, e.g. the encrypted
     * "Server_DMRootCA.crt"); null when it is not stored.
     */
    public static String getAdvancedSecurityDetail(String detailName) throws Exception {
        // Unlike the counting methods, database errors are not caught here and reach the caller.
        Criteria criteria = new Criteria(Column.getColumn("AdvancedSecurityDetails", "DETAIL_NAME"), detailName, QueryConstants.EQUAL, false);
        DataObject detailDO = DataAccess.get("AdvancedSecurityDetails", criteria);
        Row detailRow = detailDO.getRow("AdvancedSecurityDetails");
        return detailRow == null ? null : (String) detailRow.get("DETAIL_VALUE");
    }

    /**
     * Number of managed computers and distribution servers that applied the current certificate
     * (CertificateSyncDetails rows with SYNC_STATUS 2, "Succeeded"); 0 when the count fails.
     */
    public static long getCertificateSyncStatusCount() {
        long syncedCount = 0;
        try {
            SelectQuery query = new SelectQueryImpl(new Table("CertificateSyncDetails"));
            query.setCriteria(new Criteria(Column.getColumn("CertificateSyncDetails", "SYNC_STATUS"), 2, QueryConstants.EQUAL));
            Column countColumn = new Column("CertificateSyncDetails", "RESOURCE_ID").count();
            countColumn.setColumnAlias("COUNT");
            query.addSelectColumn(countColumn);
            DMDataSetWrapper ds = DMReadOnlyDataSetWrapper.executeQuery(query);
            // The count query yields a single row; going through String.valueOf lets parseLong
            // accept the value whether the driver returns it as Integer or Long.
            while (ds.next()) {
                syncedCount += Long.parseLong(String.valueOf(ds.getValue("COUNT")));
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getCertificateSyncStatusCount", e);
        }
        return syncedCount;
    }
}
