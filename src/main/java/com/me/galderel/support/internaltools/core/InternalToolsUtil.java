/*
 * Provides internal maintenance operations that seed or refresh server data: recreating one user
 * per role and locale, marking patch and vulnerability data as current, filling inventory from XML
 * templates, regenerating managed-computer XML, updating meta-data parameters, and handing managed
 * Windows and Mac resources to the modern-management handlers. The inventory path runs from
 * generateInventoryReports through getComputers, populateInventoryData and getDataObject to
 * getDOFromXML and getXMLFilePath, then alterOSInfo. Along that path a template chosen by OS name
 * is patched with the real computer's OS details and name before it reaches the populator. The
 * class keeps no state beyond a static logger. Each operation works through the persistence layer
 * and utility singletons, and the top-level operations log any failure and rethrow it as an
 * internal-error DCAPIException.
 */
package com.me.galderel.support.internaltools.core;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.inventory.InvDataPopulator;
import com.adventnet.sym.server.patch.report.PatchReportHandler;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.integration.mdm.ModernMgmtHandler;
import com.me.dc.integration.mdm.mac.MacModernMgmtHandler;
import com.me.dc.integration.mdm.windows.WindowsModernMgmtHandler;
import com.me.galderel.server.authentication.DCUserHandler;
import com.me.devicemanagement.framework.server.authentication.UserMgmtUtil;
import com.me.devicemanagement.framework.server.common.DMApplicationHandler;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.server.authentication.DMOnPremiseUserUtil;
import com.me.devicemanagement.onpremise.server.twofactor.TwoFactorAction;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;

import java.io.Reader;
import java.nio.file.Files;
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

import javax.ws.rs.core.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Methods hold no instance state, so any instance can run them and calls do not affect each other
 * through fields.
 */
public class InternalToolsUtil {

    /**
     * Shared by every method; per-row and full DataObject dumps go to FINE, progress to INFO and
     * failures to WARNING or SEVERE.
     */
    private static Logger logger = Logger.getLogger("InternalToolsUtil");

    /**
     * Replaces the non-static users with a fresh set of one user per role per locale, then turns
     * off two-factor settings; the role list depends on isOSDProduct first and isMSP second.
     */
    public void createDemoUser() throws DCAPIException {
        try {
            // All UMRole rows are loaded once so each role name can be resolved to its UM_ROLE_ID
            // inside the loop without further queries.
            DataObject dobj = getRoleID();
            List userList = new ArrayList();

            Properties userProp = new Properties();
            String[] staticUsersNotToDelete = {"admin","DC-SYSTEM-USER","SDP-SYSTEM-USER", "dummy"};
            // Every AaaUser row whose FIRST_NAME is not one of these four is deleted before the
            // new users are added, so repeated runs start from the same base.
            Criteria criteria1 = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), staticUsersNotToDelete, QueryConstants.NOT_IN);
            SyMUtil.getPersistence().delete(criteria1);
            boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
            if(DMApplicationHandler.isOSDProduct()) {
                userList.add("Administrator");
                userList.add("OS Deployer");
                userProp.setProperty("Administrator", "admin");
                userProp.setProperty("OS Deployer", "osdeployer");
            } else if (isMSP) {
              String sCustomerIDs = CustomerInfoUtil.getInstance().getCreatedCustomerIdsAsString();
              String[] sCustomerIDArray = sCustomerIDs.split(",");
              userList.add("Administrator");
              userList.add("Technician");
              userList.add("Guest");
              userProp.setProperty("Administrator", "admin");
              userProp.setProperty("Administrator_Cust_Id", sCustomerIDs);
              userProp.setProperty("Technician", "technician");
              userProp.setProperty("Technician_Cust_Id", sCustomerIDs);
              userProp.setProperty("Guest", "customer");
              // String.split always returns at least one element, so Guest always gets the first
              // entry; for "3,7" that is "3".
              if (sCustomerIDArray.length > 0) {
                userProp.setProperty("Guest_Cust_Id", sCustomerIDArray[0]);
              }
            }
            else {
                userList.add("Administrator");
                userList.add("Patch Manager");
                userList.add("Vulnerability Manager");
                userList.add("Network Device Vulnerability Manager");
                userList.add("Auditor");
                userList.add("Remote Desktop Viewer");
                userList.add("IT Asset Manager");
                userList.add("OS Deployer");
                userProp.setProperty("Administrator", "admin");
                userProp.setProperty("Patch Manager", "patchmanager");
                userProp.setProperty("Vulnerability Manager", "vulnerabilitymanager");
                userProp.setProperty("Network Device Vulnerability Manager", "networkdevicemanager");
                userProp.setProperty("Auditor", "auditor");
                userProp.setProperty("Remote Desktop Viewer", "remotedesktopviewer");
                userProp.setProperty("IT Asset Manager", "assetmanager");
                userProp.setProperty("OS Deployer", "osdeployer");
            }
            // Each key of the locale properties yields one user per role, so eight roles and three
            // locales produce twenty-four users.
            Properties localeProp = SyMUtil.getLocalesProperties();

            for (Object user : userList) {
                String roleName = user.toString();
                String userName = null;
                for (String key : localeProp.stringPropertyNames()) {
                    userName= userProp.getProperty(roleName);
                    String[] langCountry= key.split("_");
                    // The login name is the role's base name plus "_" and the locale key,
                    // lowercased; "Patch Manager" with key "en_US" gives "patchmanager_en_us".
                    userName=userName.trim()+'_'+key;
                    userName=userName.toLowerCase();
                    // The password is set to the same string as the login name.
                    String password=userName;
                    // A role name with no matching UMRole row leaves row null, and the resulting
                    // exception ends the whole method through the outer catch.
                    Row row = dobj.getRow("UMRole", new Criteria(Column.getColumn("UMRole", "UM_ROLE_NAME"), roleName, QueryConstants.EQUAL));
                    String roleID=row.getOriginalValue("UM_ROLE_ID")+"";
                    JSONObject addUserObj=new JSONObject();
                    addUserObj.put("userName", userName);
                    addUserObj.put("loginName", userName);
                    addUserObj.put("password", password);
                    addUserObj.put("role_ID", roleID);
                    addUserObj.put("isDCUser",true);
                    addUserObj.put("USER_LOCALE", key);
                    addUserObj.put("mdmScope",0);
                    addUserObj.put("scope",0);

                    // getting edition specific and enterprise specific roles along with all roles
                    List<String> roleNameList = new ArrayList<>();
                    roleNameList.add("All_Managed_Computer");
                    roleNameList.add("All_Managed_Mobile_Devices");
                    roleNameList.add("All_Managed_NetworkDevices");
                    List<String> editionAndEnterpriseRoles = DCUserHandler.getEditionAndEnterpriseRoles();
                    roleNameList.addAll(editionAndEnterpriseRoles);
                    String enableTaskSharing =  UserMgmtUtil.getUserMgmtParameter("ENABLE_TASK_SHARING");
                    // RESTRICT_USER_TASKS is added only when the parameter exists and is not
                    // "true" in any case; a missing parameter adds nothing.
                    if (enableTaskSharing != null && !enableTaskSharing.equalsIgnoreCase("true")) {
                        roleNameList.add("RESTRICT_USER_TASKS");
                    }
                    List<Long> list = DCUserHandler.getRoleList(roleID);
                    List<Long> roleIdsList = DCUserHandler.getRoleIdsFromRoleName(roleNameList);
                    roleIdsList.addAll(list);
                    addUserObj.put("roleIdsList",roleIdsList);
                    // The summary group is taken from the role, so users created with the same
                    // role share it.
                    Object summaryGroupID=DCUserHandler.getSummaryGroupID(roleID);
                    addUserObj.put("summaryGroupID",summaryGroupID);
                    // Only SyMException is handled per user, so one failed add is logged and the
                    // loop moves on to the next locale or role; any other exception aborts the
                    // remaining users.
                    try{
						Long id=DCUserHandler.getInstance().addUser(addUserObj);		
                        Long userId=DCUserHandler.getDCUserID(id);
                        String defaultTimeZoneID = SyMUtil.getDefaultTimeZoneID();
                        // The locale key is split on "_" into language and country; "en_US" gives
                        // "en" and "US". A key without "_" makes langCountry[1] fail and aborts
                        // the method.
                        DMOnPremiseUserUtil.changeAAAProfile(userId, langCountry[0], langCountry[1],defaultTimeZoneID);
                        if (isMSP) {
                            String sCustomerIDs = userProp.getProperty(roleName+"_Cust_Id");
                            Long userID = DCUserHandler.getDCUserID(id);
                            CustomerInfoUtil.getInstance().addCustomersToUserMapping(userID, sCustomerIDs);
                        }
                        DCEventLogUtil.getInstance().addEvent(701,
                                ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null,
                                "dc.support.USER_ADDED", userName, true);
                    }catch(SyMException ex){
                        // On a failed add under isMSP, the existing user with that login name has
                        // its customer mapping cleared and rebuilt from the role's customer list.
                        if (isMSP) {
                            String sCustomerIDs = userProp.getProperty(roleName+"_Cust_Id");
                            Long userID = DCUserHandler.getDCUserID(userName);
                            CustomerInfoUtil.getInstance().removeUserFromCustomerMapping(userID);
                            CustomerInfoUtil.getInstance().addCustomersToUserMapping(userID, sCustomerIDs);
                            }
                       logger.log(Level.SEVERE, "Error occured  addUser method ", ex);
                    }        
                }
            }
            // Runs once after all users are processed; the authType and otp parameters are then
            // removed.
            TwoFactorAction.UpdateTwoFactorDiabledDetails();
            UserMgmtUtil.deleteUserMgmtParameter(new String[]{"authType","otp"});

        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception while createDemoUser for Desktop Central.", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
    }

    /**
     * Marks patch data as freshly summarised and the proxy and vulnerability database as ready,
     * hiding the two related banners.
     */
    public void generatePatchReports() throws DCAPIException {
        try {
            PatchReportHandler reportHandler = new PatchReportHandler();
            Properties prop = new Properties();
            // The status update runs as DC-SYSTEM-USER with a full summary rather than an
            // incremental one.
            prop.put("userName", "DC-SYSTEM-USER");
            prop.put("IS_FULL_SUMMARY", "true");
            PatchUtil patchUtil = PatchUtil.getInstance();
            reportHandler.updatePatchStatus(prop);
            SyMUtil.updateSyMParameter("proxy_defined", "true");
            MessageProvider.getInstance().hideMessage("PROXY_NOT_CONFIGURED");
            DBCrawlerSyncUtil.updateStaticCrawlerParam("db_update", "true");
            MessageProvider.getInstance().hideMessage("VUL_DB_NOT_UPTODATE");
            // The stored update time is the current epoch time in milliseconds, written as a
            // decimal string.
            patchUtil.updatePatchReportParameter("LATEST_DB_UPDATED_TIME",
                    Long.valueOf(System.currentTimeMillis()).toString());
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception while generating patch report by Desktop Central.", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
    }

    /**
     * For each Computer row, finds its Resource row in the same joined DataObject and populates
     * inventory for that pair.
     */
    public void generateInventoryReports() throws DCAPIException {
        try {
            DataObject dobj = getComputers();
            if (!dobj.isEmpty()) {
                Iterator iter = dobj.getRows("Computer");
                while (iter.hasNext()) {
                    Row adCompRow = (Row) iter.next();
                    Long resID = (Long) adCompRow.get("RESOURCE_ID");
                    Column col = Column.getColumn("Resource", "RESOURCE_ID");
                    // Matching is by RESOURCE_ID, the same column the join in getComputers uses,
                    // so each Computer row should find its Resource row.
                    Criteria crit = new Criteria(col, resID, QueryConstants.EQUAL);
                    Row adResRow = dobj.getRow("Resource", crit);
                    // A Computer row without a Resource row is skipped silently.
                    if (adResRow != null) {
                        logger.log(Level.INFO, "Populating Inventory data for computer : " + (String) adResRow.get("NAME"));
                        // A failure for one computer escapes the loop, so computers after it are
                        // not processed.
                        populateInventoryData(adCompRow, adResRow);
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception while generating inventory report by Desktop Central.", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
    }

    /**
     * Loads every Computer row inner-joined with its Resource row; computers without a Resource
     * row are not returned.
     */
    public DataObject getComputers() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Computer"));
        query.addJoin(new Join("Computer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn(null, "*"));
        logger.log(Level.INFO, "Query to fetch Computers : " + query);
        DataObject dobj = SyMUtil.getPersistence().get(query);
        logger.log(Level.FINE, "Computers dataobject : " + dobj);
        return dobj;
    }

    /**
     * Builds the template DataObject for one computer, adds its Resource row so the populator sees
     * the resource, then stores the inventory.
     */
    public void populateInventoryData(Row adCompRow, Row adResRow) throws Exception {
        DataObject dobj = getDataObject(adCompRow, adResRow);
        // A null or empty template leaves the computer without inventory and without an error.
        if (dobj != null && !dobj.isEmpty()) {
            dobj.addRow(adResRow);
            InvDataPopulator.populateInventoryDetails(dobj, false);
        }
        logger.log(Level.FINE, "Inventory dataobject : " + dobj);
    }

    /**
     * Rejects null rows, loads the OS-specific template and, when it has rows, overwrites its OS
     * and name values with this computer's data.
     */
    public DataObject getDataObject(Row adCompRow, Row adResRow) throws DCAPIException, SyMException {
        try {
            if (adCompRow == null) {
                logger.log(Level.WARNING, "Computer row is null!!");
                throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
            }
            if (adResRow == null) {
                logger.log(Level.WARNING, "Resource row is null!!");
                throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
            }
            DataObject dobj = getDOFromXML(adCompRow);
            logger.log(Level.FINE, "Inventory dataobject from XML without alteration in OS info : " + dobj);
            if (!dobj.isEmpty()) {
                dobj = alterOSInfo(dobj, adCompRow, adResRow);
            }
            logger.log(Level.FINE, "Inventory dataobject from XML after altering OS info : " + dobj);
            return dobj;
        } catch (Exception ex) {
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
    }

    /**
     * Copies OS_NAME, OS_VERSION and SERVICE_PACK from the Computer row and NAME from the Resource
     * row into the template's WMIFetchedValue rows keyed by PROPERTY_ID.
     */
    public DataObject alterOSInfo(DataObject dobj, Row adCompRow, Row adResRow) throws DCAPIException {
        try {
            Column col1 = Column.getColumn("WMIFetchedValue", "PROPERTY_ID");
            Criteria crit1 = new Criteria(col1, 101, QueryConstants.EQUAL);
            // The rows with PROPERTY_ID 101, 102 and 103 get OS name, version and service pack; if
            // one is absent, the call on the null row ends the method with DCAPIException.
            Row osNameRow = dobj.getRow("WMIFetchedValue", crit1);
            osNameRow.set("PROPERTY_VALUE", adCompRow.get("OS_NAME"));
            dobj.updateRow(osNameRow);
            Column col2 = Column.getColumn("WMIFetchedValue", "PROPERTY_ID");
            Criteria crit2 = new Criteria(col2, 102, QueryConstants.EQUAL);
            Row osVersion = dobj.getRow("WMIFetchedValue", crit2);
            osVersion.set("PROPERTY_VALUE", adCompRow.get("OS_VERSION"));
            dobj.updateRow(osVersion);
            Column col3 = Column.getColumn("WMIFetchedValue", "PROPERTY_ID");
            Criteria crit3 = new Criteria(col3, 103, QueryConstants.EQUAL);
            Row osSP = dobj.getRow("WMIFetchedValue", crit3);
            osSP.set("PROPERTY_VALUE", adCompRow.get("SERVICE_PACK"));
            dobj.updateRow(osSP);
            Column col4 = Column.getColumn("WMIFetchedValue", "PROPERTY_ID");
            Criteria crit4 = new Criteria(col4, 2002, QueryConstants.EQUAL);
            // The Resource NAME is written into two rows, PROPERTY_ID 2002 and 2009, so both show
            // the computer's own name.
            Row sysName1 = dobj.getRow("WMIFetchedValue", crit4);
            sysName1.set("PROPERTY_VALUE", adResRow.get("NAME"));
            dobj.updateRow(sysName1);
            Column col5 = Column.getColumn("WMIFetchedValue", "PROPERTY_ID");
            Criteria crit5 = new Criteria(col5, 2009, QueryConstants.EQUAL);
            Row sysName2 = dobj.getRow("WMIFetchedValue", crit5);
            sysName2.set("PROPERTY_VALUE", adResRow.get("NAME"));
            dobj.updateRow(sysName2);
            return dobj;
        } catch (Exception ex) {
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
    }

    /**
     * Reads the whole template file chosen by the computer's OS name into a string and converts it
     * to a DataObject.
     */
    public DataObject getDOFromXML(Row adCompRow) throws DCAPIException {
        try {
            String strPath = getXMLFilePath((String) adCompRow.get("OS_NAME"));
            if (strPath == null) {
                logger.log(Level.WARNING, "Return Path to load XML is null");
                return null;
            }
            logger.log(Level.INFO, "xml file going to load " + strPath);
            Reader reader = Files.newBufferedReader(Paths.get(strPath));
            int read = 0;
            char[] chBuf = new char[500];
            StringBuilder strBuilder = new StringBuilder();
            try {
                // Reads 500 characters at a time until read returns -1, appending only the count
                // actually read so a short last chunk adds no stale characters.
                while ((read = reader.read(chBuf)) > -1) {
                    strBuilder.append(chBuf, 0, read);
                }
            } finally {
                // The reader is closed in finally, so it is released even when a read fails.
                if (reader != null) {
                    reader.close();
                }
            }
            String strXml = strBuilder.toString();
            if (strXml == null) {
                logger.log(Level.WARNING, "XML string formed is null!!");
                throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
            }
            try {
                // getBytes without a charset uses the platform default encoding; parse errors are
                // wrapped as SyMException 1001 and then converted by the outer catch.
                return com.adventnet.sym.server.util.SyMUtil.convertXMLToDO(strXml.getBytes());
            } catch (Exception ex) {
                throw new SyMException(1001, ex);
            }
        } catch (Exception ex) {
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
    }

    /**
     * Picks a template by substring tests on the OS name and returns a path derived from the
     * process working directory.
     */
    public String getXMLFilePath(String strOSName) throws DCAPIException {
        try {
            String strPath = null;
            // Only the lowercase, capitalised and uppercase spellings are tested; "Windows Server
            // 2012" gives server.xml, whatever else the name contains.
            if (!strOSName.contains("Server") && !strOSName.contains("SERVER") && !strOSName.contains("server")) {
                // Non-server names without "professional" get computer.xml; "Windows 10 Pro" lands
                // here because "Pro" alone does not match.
                if (!strOSName.contains("professional") && !strOSName.contains("Professional") && !strOSName.contains("PROFESSIONAL")) {
                    strPath = "\\conf\\demo\\computer.xml";
                } else {
                    // The spaces around xp matter: "Windows XP Professional" gives winxp.xml,
                    // "Windows 2000 Professional" gives win2000.xml, and other professional names
                    // give computer.xml.
                    if (!strOSName.contains(" xp ") && !strOSName.contains(" XP ")) {
                        if (strOSName.contains("2000")) {
                            strPath = "\\conf\\demo\\win2000.xml";
                        } else {
                            strPath = "\\conf\\demo\\computer.xml";
                        }
                    } else {
                        strPath = "\\conf\\demo\\winxp.xml";
                    }
                }
            } else {
                strPath = "\\conf\\demo\\server.xml";
            }
            String strWorkingDir = System.getProperty("user.dir");
            // Every "\bin" in the working directory is replaced by the template path, so
            // "C:\App\bin" becomes "C:\App\conf\demo\computer.xml"; without "\bin" the directory
            // itself is returned.
            strWorkingDir = strWorkingDir.replace("\\bin", strPath);
            return strWorkingDir;
        } catch (Exception ex) {
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
    }

    /**
     * Loads every column of every UMRole row; createDemoUser looks roles up by name in this
     * result.
     */
    public DataObject getRoleID() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("UMRole"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        logger.log(Level.INFO, "Query to fetch Computers : " + query);
        DataObject dobj = SyMUtil.getPersistence().get(query);
        logger.log(Level.FINE, "Role  dataobject : " + dobj);
        return dobj;
    }

    /**
     * Regenerates the XML of every managed computer from its Resource, ManagedComputer and
     * Computer data.
     */
    public void regenerateResourceXML() throws DCAPIException {
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        Connection connection = null;
        DataSet managedCompDS = null;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
        selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("Resource", "CUSTOMER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
        selectQuery.addSelectColumn(Column.getColumn("Resource", "UNIQUE_VALUE"));
        selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "FULL_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("Computer", "OS_PLATFORM"));
        // The inner join limits the result to resources that are managed computers.
        Join managedCompJoin = new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
        selectQuery.addJoin(managedCompJoin);
        // The left join keeps managed computers without a Computer row; their OS_PLATFORM is then
        // null and is passed on as null.
        Join compJoin = new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);
        selectQuery.addJoin(compJoin);

        try {
            // The raw connection and DataSet stream rows instead of building a DataObject, and
            // both must be closed in finally.
            connection = relationalAPI.getConnection();
            managedCompDS = relationalAPI.executeQuery(selectQuery, connection);
            while (managedCompDS.next()) {
                Long resouceId = (Long) managedCompDS.getValue("RESOURCE_ID");
                Long customerId = (Long) managedCompDS.getValue("CUSTOMER_ID");
                String name = (String) managedCompDS.getValue("NAME");
                String domain = (String) managedCompDS.getValue("DOMAIN_NETBIOS_NAME");
                String uniqueValue = (String) managedCompDS.getValue("UNIQUE_VALUE");
                String fullName = (String) managedCompDS.getValue("FULL_NAME");
                Integer osPlatForm = (Integer) managedCompDS.getValue("OS_PLATFORM");

                Map<String, Object> computerParams = new HashMap<>();
                computerParams.put("OS_PLATFORM", osPlatForm);

                // Each row produces one XML; a failure on any row stops the loop and skips the
                // rest.
                SoMUtil.getInstance().generateManagedComputerXML(resouceId, fullName, name, domain, Boolean.FALSE, customerId, uniqueValue, Boolean.FALSE, computerParams);

            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while regenerating Resource XML", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }finally{
            // The connection is closed before the DataSet; an error while closing throws a new
            // DCAPIException, which replaces any exception already leaving the try block.
            try{
                if (connection != null) {
                    connection.close();
                }
                if (managedCompDS != null) {
                    managedCompDS.close();
                }
            }catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while closing connection in regenerating Resource XML", ex);
                throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
            }
        }

    }

    /**
     * Stores the current time as the SoMLastSynchTime meta-data parameter and regenerates the SoM
     * meta-data for that key.
     */
    public void updateSoMLastSyncTime() throws DCAPIException {
        try {
            // Integer division turns milliseconds into whole seconds; 1234567 ms becomes "1234".
            Long timeVal = (System.currentTimeMillis() / 1000L);
            String mdParamName="SoMLastSynchTime";
            String mdParamValue=timeVal.toString();
            DCMetaDataUtil.getInstance().addOrUpdateMetaDataParam(mdParamName, mdParamValue);
            DCMetaDataUtil.getInstance().generateMetaData(true,new String[]{"SoMLastSynchTime"}, "SoM");
            
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while updating SoMLastSyncTime", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
    }

    /**
     * Sets the PowerStatusTracking flag for the default customer and in meta-data, then
     * regenerates the REPORTS meta-data for that key.
     */
    public void togglePowerReport(String trackPowerStatus) throws DCAPIException {
        try {
            // Under isMSP the method does nothing and raises no error.
            if(!CustomerInfoUtil.getInstance().isMSP())    {    
                String mdParamName="PowerStatusTracking";
                // Only "true" in any letter case enables tracking; null, empty or any other text
                // gives DISABLED.
                String mdParamValue=Boolean.TRUE.toString().equalsIgnoreCase(trackPowerStatus) ? "ENABLED" : "DISABLED";
                CustomerParamsHandler.getInstance().addOrUpdateParameter(mdParamName, mdParamValue,CustomerInfoUtil.getInstance().getDefaultCustomer());
                DCMetaDataUtil.getInstance().addOrUpdateMetaDataParam(mdParamName, mdParamValue);
                DCMetaDataUtil.getInstance().generateMetaData(false,new String[]{"PowerStatusTracking"}, "REPORTS");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while updating PowerStatusTracking", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
    }

    /**
     * Moves managed Windows computers and then managed Macs into modern management, each only when
     * its handler reports compatible resources.
     */
    public void populateWin10DevicesFromDCToModernMgmt() throws DCAPIException {
        try {
            WindowsModernMgmtHandler windowsModernMgmtHandler = new WindowsModernMgmtHandler(ModernMgmtHandler.RESOURCE_MANAGED);
            JSONObject managedComputerDetails = windowsModernMgmtHandler.getModernMgmtCompatibleResources(null);
            logger.log(Level.INFO, "ManagedComputerDetails to be populated from Legacy to ModernMgmt system is {0}", new Object[]{managedComputerDetails});
            // An empty JSON object means there is nothing to move, so the handler call is skipped.
            if (managedComputerDetails.length() != 0) {
                windowsModernMgmtHandler.modernMgmtCapableResourceManaged(managedComputerDetails);
            }
            MacModernMgmtHandler macModernMgmtHandler = new MacModernMgmtHandler(ModernMgmtHandler.RESOURCE_MANAGED);
            JSONObject managedMac = macModernMgmtHandler.getModernMgmtCompatibleResources(null);
            if (managedMac.length() != 0) {
                macModernMgmtHandler.modernMgmtCapableResourceManaged(managedMac);
            }
        } catch (DataAccessException ex) {
            logger.log(Level.SEVERE, "DataAccessException in populateComputerToDeviceMapping", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        } catch (JSONException ex) {
            logger.log(Level.SEVERE, "JSONException in populateComputerToDeviceMapping", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
    }
}
