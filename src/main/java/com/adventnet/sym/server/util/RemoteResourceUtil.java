/*
 * Starts operations on managed Windows computers and looks up the data those operations need from
 * the persistence layer. The lookup methods read Resource, ManagedDomain, ManagedComputer and
 * DCServerInfo rows to find a computer's name, its domain or workgroup login name, the agent
 * install folder, and the server address and port. executeApplication and executeInventoryScan
 * build agent command lines from these values and launch them through WMI. executeCommand opens a
 * network connection first and falls back to a RemCom command line when WMI is not used or fails.
 * When the agent request channel reports NIO enabled, executeInventoryExe and the OSD install
 * methods instead send an operation number and a Properties payload through AgentRequestHandler by
 * way of executeApplicationNIO. Inventory scan progress is shared through a cache entry.
 */
package com.adventnet.sym.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMHandler;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.admin.WANHandler;
import com.adventnet.sym.server.agent.request.AgentRequestHandler;
import com.adventnet.sym.server.distributionserver.request.DSRequestHandler;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.sym.server.inventory.SDPInvDataPost;
import com.adventnet.sym.winaccess.WinAccessProvider;
import com.adventnet.sym.winaccess.WmiAccessProvider;
import com.me.dc.server.addons.SecurityAddonHandler;
import com.me.dc.server.addons.utils.SecurityAddonHandlerUtil;
import com.me.dc.server.factory.RemoteResourceUtilApi;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * RemoteResourceUtil.java This class has the methods which will execute
 * applications on remote computers using WMI
 */
public class RemoteResourceUtil implements RemoteResourceUtilApi {
    /**
     * Shared instance, created lazily by getInstance and reused by every later call.
     */
    private static RemoteResourceUtil remoteResourceUtil = null;

    public static final int NW_PATH_ERROR = 5100;

    public static final int CONTROL_BLOCK_ERROR = 5103;

    public static final int ACCESS_ERROR = 5101;

    public static final int NW_PROVIDER_ERROR = 5102;
    private Logger logger = Logger.getLogger("RemoteAccessLog");
    public static boolean stopShutdownAction = false;

    /**
     * Creates the instance on the first call and returns that same object on every call after it.
     */
    public static RemoteResourceUtil getInstance() {
        if (remoteResourceUtil == null) {
            remoteResourceUtil = new RemoteResourceUtil();
        }
        return remoteResourceUtil;
    }

    /**
     * To get the value of Managed Domain for the remote resources. i.e. to find
     * the value for the domain attribute passed to createRemoteProcess.
     * 
     * @param resourceId
     *            long - ID of the resource
     * @return String - Domain name of the resource
     * @throws <code>SyMException</code>
     * @throws Exception
     * 
     */
    public String getDomainName(Long resourceId)
            throws SyMException, DataAccessException, Exception {
        // To retrieve the DataObject to see whether the resource is member of a
        // AD domain or domain
        DataObject dobj = getManagedDomainDO(resourceId);
        logger.log(Level.FINE, "DataObject - Managed Domain : " + dobj);
        // To get the value IS_AD_DOMAIN from the DataObject
        boolean isADDomain = false;
        // Without a ManagedDomain row, isADDomain stays false and the method falls through to the
        // computer-name branch.
        Row row = dobj.getRow("ManagedDomain");
        if (row != null) {
            isADDomain = (Boolean) row.get("IS_AD_DOMAIN");
        }
        logger.log(Level.FINE,
                "IS_AD_DOMAIN for the resource " + resourceId + " is : "
                        + isADDomain);
        String domain = null;
        // If the resource is member of a domain, we will return its netbios
        // domain name, otherwise its computer name
        if (!isADDomain) {
            String resourceName = SoMUtil.getInstance().getComputerName(
                    resourceId);
            domain = resourceName;
        }
        else {
            // This branch runs only when a ManagedDomain row matched, and that happens only
            // through the inner joins from a Resource row, so a Resource row is present here.
            Row resRow = dobj.getRow("Resource");
            domain = (String) resRow.get("DOMAIN_NETBIOS_NAME");
        }
        return domain;
    }

    /**
     * Finds the ManagedDomain row for a computer's domain. The query starts from the computer's
     * Resource row and joins it to a second Resource row (alias ResourceDomain) whose NAME equals
     * the computer's DOMAIN_NETBIOS_NAME. It then joins ManagedDomain on that domain row's
     * RESOURCE_ID. Both joins are inner joins, so a computer whose domain name matches no Resource
     * row, or no ManagedDomain row, yields an empty DataObject. getDomainName treats that empty
     * result as "not an AD domain".
     */
    private DataObject getManagedDomainDO(Long resourceId)
            throws SyMException, DataAccessException, Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table
                .getTable("Resource"));
        Join resourceResourceJoin = new Join("Resource", "Resource",
                new String[] { "DOMAIN_NETBIOS_NAME" },
                new String[] { "NAME" }, "Resource", "ResourceDomain",
                Join.INNER_JOIN);
        Join managedDomainJoin = new Join("Resource", "ManagedDomain",
                new String[] { "RESOURCE_ID" },
                new String[] { "RESOURCE_ID" }, "ResourceDomain",
                "ManagedDomain", Join.INNER_JOIN);
        selectQuery.addJoin(resourceResourceJoin);
        selectQuery.addJoin(managedDomainJoin);
        // Selects all columns of every joined table, so the caller can read both the ManagedDomain
        // and the Resource rows from one DataObject.
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        Criteria criteria = new Criteria(Column.getColumn("Resource",
                "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
        selectQuery.setCriteria(criteria);
        DataObject dobj = SyMUtil.getPersistence().get(
                selectQuery);
        return dobj;
    }

    /**
     * To get the domain netbios name
     * 
     * @param resourceId
     *            long - ResourceID of the resource
     * @return String netbios name of the domain
     * @throws <code>SyMException</code>
     * @throws Exception
     */
    public String getDomainNetbiosName(Long resourceId)
            throws SyMException, DataAccessException, Exception {
        String domain = null;
        Criteria resourceCriteria = new Criteria(Column.getColumn("Resource",
                "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
        DataObject resDO = SyMUtil.getPersistence().get(
                "Resource", resourceCriteria);
        // Returns null when there is no DataObject or no Resource table in it, which is what
        // happens for an unknown resource ID.
        if (resDO != null) {
            if (resDO.containsTable("Resource")) {
                Row resourceRow = resDO.getRow("Resource");
                domain = (String) resourceRow.get("DOMAIN_NETBIOS_NAME");
            }
        }
        return domain;
    }

    /**
     * To get the Agent Installed path of the computer using the resource ID
     * 
     * @param resourceId
     *            long ID of the resource
     * @return filePath String value of the file path
     * @throws <code>SyMException</code>
     * @throws Exception
     */
    public String getAgentFilePath(Long resourceId) throws Exception {
        Column managedCol = Column.getColumn("ManagedComputer", "RESOURCE_ID");
        Criteria managedCri = new Criteria(managedCol, resourceId,
                QueryConstants.EQUAL);
        DataObject managedDO = SyMUtil.getPersistence().get("ManagedComputer",
                managedCri);
        // With no ManagedComputer row the method returns null, and callers then fall back to WMI
        // discovery or a default folder.
        if (managedDO.isEmpty()) {
            return null;
        }
        Row mgdRow = managedDO.getFirstRow("ManagedComputer");
        String filePath = (String) mgdRow.get("AGENT_INSTALLED_DIR");
        // "--" marks a missing agent installed path
        if (filePath == null || "--".equals(filePath)) {
            return null;
        }
        // Callers use this value in two ways. executeApplication and executeInventoryScan append
        // "bin\\..." directly to it. executeCommand puts a backslash between it and the command
        // itself.
        return filePath;
    }

    /**
     * Works out the agent folder without the database by querying the remote machine over WMI with
     * the given credentials. It returns null when discovery reports no WindowsDirectory.
     */
    public String getAgentFilePath(String resourceName, String domain,
            String userName, String password) throws Exception {
        String filePath = null;
        WmiAccessProvider accessProvider = WmiAccessProvider.getInstance();
        Hashtable workstationHash = accessProvider.discoverWorkStation(
                resourceName, domain, userName, password);
        String winDir = null;
        String systemDrive = null;
        winDir = (String) workstationHash.get("WindowsDirectory");
        if (winDir != null) {
            // Keeps the drive letter and colon, so a WindowsDirectory of "C:\\Windows" gives "C:"
            // and a filePath of "C:\\Program Files\\DesktopCentral_Agent\\", ending in a
            // backslash.
            systemDrive = winDir.substring(0, 2);
        }
        logger.log(Level.FINE, "systemDrive : " + systemDrive);
        if (systemDrive != null) {
            // Assumes the default agent folder under Program Files on the
            // system drive
            filePath = systemDrive + "\\Program Files\\DesktopCentral_Agent\\";
            logger.log(Level.FINE, "Agent installed path for resource "
                    + resourceName + " is : " + filePath);
        }
        return filePath;
    }

    /**
     * To get the server name
     * 
     * @return ServerName String value of the server name
     * @throws <code>SyMException</code>
     * @throws Exception
     */
    public String getServerName() throws SyMException, DataAccessException,
            Exception {
        // Reads the server name from the first DCServerInfo row and returns null when the
        // DataObject is empty.
        DataObject dobj = SyMUtil.getDCServerInfoDO();
        logger.log(Level.FINE, "DataObject retrieved : " + dobj);
        if (dobj.isEmpty() != true) {
            Row row = dobj.getRow("DCServerInfo");
            String strServerName = (String) row.get("SERVER_MAC_NAME");
            return strServerName;
        }
        return null;
    }

    /**
     * To get the Server IP Address
     * 
     * @return ServerIP String value of the server IP
     * @throws <code>SyMException</code>
     * @throws Exception
     */
    public String getServerIP() throws SyMException, DataAccessException,
            Exception {
        // Same lookup as getServerName, but reads the SERVER_MAC_IPADDR column. executeApplication
        // puts this value on the patch and inventory command lines.
        DataObject dobj = SyMUtil.getDCServerInfoDO();
        logger.log(Level.FINE, "DataObject retrieved : " + dobj);
        if (dobj.isEmpty() != true) {
            Row row = dobj.getRow("DCServerInfo");
            String strServerIP = (String) row.get("SERVER_MAC_IPADDR");
            return strServerIP;
        }
        return null;
    }

    /**
     * To get the Server port number
     * 
     * @return ServerPort String value of the server port number
     * @throws <code>SyMException</code>
     * @throws Exception
     */
    public String getServerPort() throws SyMException, DataAccessException,
            Exception {
        // Reads SERVER_PORT as an Integer and returns it as text, so a stored 9000 becomes "9000".
        // It returns null when no server info row exists.
        DataObject dobj = SyMUtil.getDCServerInfoDO();
        logger.log(Level.FINE, "DataObject retrieved : " + dobj);
        if (dobj.isEmpty() != true) {
            Row row = dobj.getRow("DCServerInfo");
            Integer port = (Integer) row.get("SERVER_PORT");
            String strServerPort = port.toString();
            return strServerPort;
        }
        return null;
    }

    /**
     * To get the ResourceID
     * 
     * @param strComputer
     *            String value
     * @return resid long Id of the resource
     * @throws <code>SyMException</code>
     * @throws Exception
     */
    private Long getClientResID(String strComputer)
            throws SyMException, DataAccessException, Exception {
        // Looks up a computer's RESOURCE_ID by its name, limited to Resource rows whose
        // RESOURCE_TYPE is 1.
        Table resTable = Table.getTable("Resource");
        Column col1 = Column.getColumn("Resource", "NAME");
        Column col2 = Column.getColumn("Resource", "RESOURCE_TYPE");
        // The false argument makes the NAME comparison case-insensitive, so "pc1" and "PC1" both
        // match.
        Criteria cri1 = new Criteria(col1, strComputer, QueryConstants.EQUAL,
                false);
        Criteria cri2 = new Criteria(col2, new Integer("1"),
                QueryConstants.EQUAL);
        cri1 = cri1.and(cri2);

        SelectQuery query = new SelectQueryImpl(resTable);
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(cri1);
        DataObject resDO = SyMUtil.getPersistence().get(query);
        logger.log(Level.FINE, "DataObject retrieved : " + resDO);

        // An unknown name is reported as an exception rather than as null. If several rows match,
        // getRow returns only the first one's ID.
        if (resDO.isEmpty()) {
            throw new Exception("Entry for " + strComputer
                    + " is not present in Resource");
        }
        Row resRow = resDO.getRow("Resource");
        if (resRow == null) {
            throw new Exception("Resource row is absent in DO : " + resDO);
        }
        Long resid = (Long) resRow.get("RESOURCE_ID");
        return resid;
    }

    /**
     * To create a process for the executaion of the application
     * 
     * @param applicationDetailHash
     *            Hashtable with the arguments needed to create the process for
     *            executing the application
     * @return boolean to represent whether the process is created or not
     * @throws Exception
     */

    public boolean executeApplication(Hashtable applicationDetailHash)
            throws Exception {
        // Starts as true, but the result is always either overwritten by the WMI call or replaced
        // by a thrown exception.
        boolean executed = true;
        try {
            // The map must hold RESOURCE_ID as a Long and OPERATION_TYPE as an Integer. If
            // OPERATION_TYPE is missing, unboxing it fails, and the outer catch rethrows that
            // failure.
            Long resourceId = (Long) applicationDetailHash.get("RESOURCE_ID");
            // For a workgroup computer this is the computer name. For an AD member it is the
            // domain's NetBIOS name. It is passed to WMI as the login domain.
            String resDomain = getDomainName(resourceId);
            String resourceName = SoMUtil.getInstance()
                    .getComputerName(resourceId);
            String domainNetbiosName = getDomainNetbiosName(resourceId);
            Long customerID = CustomerInfoUtil.getInstance()
                    .getCustomerIDForResID(resourceId);
            boolean isADDomain = SoMHandler.getInstance().isADDomain(
                    domainNetbiosName, customerID);
            // Credentials are looked up by the domain NetBIOS name. Index 0 is the user name and
            // index 1 is the password. A null result leaves both null, and the null check below
            // then rejects the call.
            String[] credentials = SoMUtil.getInstance()
                    .getCredentialsFromDomain(domainNetbiosName);
            String userName = null;
            String password = null;
            if (credentials != null) {
                userName = credentials[0];
                password = credentials[1];
            }
            String command = null;
            // The database path is tried first. WMI discovery runs only when it is absent, and it
            // reuses the same credentials.
            String workingDir = getAgentFilePath(resourceId);
            if (workingDir == null) {
                workingDir = getAgentFilePath(resourceName, resDomain,
                        userName, password);
            }
            int operationType = (Integer) applicationDetailHash
                    .get("OPERATION_TYPE");
            if (operationType == 99) {
                String serverIP = getServerIP();
                String serverPort = getServerPort();
                command = workingDir + "bin\\dcinventory.exe" + " " + serverIP
                        + " " + serverPort;
                logger.log(Level.INFO, "Inventory Scan for " + resourceName
                        + " is going to initiate with command " + command);
            }
            else if (operationType == 4) {
                String serverIP = (getServerIP());
                Long taskId = null;
                try {
                    taskId = (Long) applicationDetailHash.get("TASK_ID");
                }
                catch (NullPointerException exc) {
                    command = workingDir + "bin\\dcpatchscan.exe" + " "
                            + serverIP;
                }
                if (taskId == null) {
                    command = workingDir + "bin\\dcpatchscan.exe" + " "
                            + serverIP;
                }
                else {
                    command = workingDir + "bin\\dcpatchscan.exe" + " -h "
                            + serverIP + " -t " + taskId;
                }logger.log(Level.INFO, 
                        "Patch Scan for " + resourceName + " is going to initiate with command " + command);
            }
             // Any operation type other than 99 or 4 leaves command null, so the call ends here
             // with an exception as well.
             if (resourceName == null || resDomain == null || userName == null
                    || password == null || command == null) {
                executed = false;
                logger
                        .log(Level.INFO,
                                "Some parameters for the function createRemoteProcess is null.  So returning false");
                // The message names credentials even when the null value is the computer name, the
                // domain or the command. The outer catch rethrows it.
                throw new Exception("Credentials are not available");
            }
            WmiAccessProvider accessProvider = WmiAccessProvider.getInstance();
            // The WMI result becomes the return value. No RemCom fallback is tried on this path.
            executed = accessProvider.createRemoteProcess(isADDomain,
                    resourceName, resDomain, userName, password, command,
                    workingDir);
        }
        catch (Exception ex) {
            // Only the message survives the rethrow, so a SyMException error code and the original
            // stack trace do not reach the caller.
            throw new Exception(ex.getMessage());
        }
        return executed;
    }

    /**
     * To execute a command in the windows remote machine using the WMI
     * providers.
     * 
     * @param resourceId
     *            long - ID of the resource
     * @param applicationType
     *            String - Type of the application
     * @param command
     *            String - Command to be executed
     * @return boolean - Status of the execution of the command
     * @throws Exception
     */
    @Override
    public boolean executeCommand(Long resourceId, String applicationType,
            String command) throws Exception {
        boolean executed = false;
        String remcomCommand = null;
        // Credentials are looked up by the domain NetBIOS name. A missing entry stops the call
        // before any connection is attempted.
        String domainNetbiosName = getDomainNetbiosName(resourceId);
        String[] credentials = SoMUtil.getInstance().getCredentialsFromDomain(
                domainNetbiosName);
        if (credentials == null) {
            logger
                    .log(Level.INFO,
                            "Credentials for the resouce {0} is null. So returning false",
                            resourceId.longValue());
            throw new Exception(
                    "Credentials not available : Unable to execute the command");
        }
        String userName = credentials[0];
        String password = credentials[1];
        String resourceName = SoMUtil.getInstance().getComputerName(resourceId);
        Long customerID = CustomerInfoUtil.getInstance().getCustomerIDForResID(
                resourceId);
        boolean isADDomain = SoMHandler.getInstance().isADDomain(
                domainNetbiosName, customerID);
        // For workgroup computers the computer name replaces the domain name. The same value is
        // then used for the network connection, WMI and RemCom logins.
        if (!isADDomain) {
            domainNetbiosName = resourceName;
        }
        if (resourceName != null && domainNetbiosName != null
                && userName != null && password != null) {
            // Builds the RemCom prefix, for example RemCom.exe \\\\PC1 /user:"CORP\\admin"
            // /pwd:"...". The remote command is appended later, only if the fallback runs.
            remcomCommand = "RemCom.exe \\\\" + resourceName + " /user:\""
                    + domainNetbiosName + "\\" + userName + "\"" + " /pwd:\""
                    + password + "\"";
        }
        // If the database has no agent path, this uses the %programfiles% form without asking the
        // machine. Unlike getAgentFilePath, this value has no trailing backslash.
        String workingDir = getAgentFilePath(resourceId);
        if (workingDir == null) {
            workingDir = "%programfiles%\\DesktopCentral_Agent";
        }
        // Only scan types get the /d: working directory option, so the relative bin\\ path in the
        // command resolves inside the agent folder.
        if (("INVENTORY_SCAN".equals(applicationType)
                || "PATCH_SCAN".equals(applicationType))
                && remcomCommand != null) {
            remcomCommand = remcomCommand + " /d:" + "\"" + workingDir + "\"";
        }
        if (command != null) {
            WinAccessProvider winaccessprovider = WinAccessProvider
                    .getInstance();
            WmiAccessProvider wmiaccessprovider = WmiAccessProvider
                    .getInstance();
            try {
                logger
                        .log(Level.INFO,
                                "Going to call nativeOpenNetworkConnection for Resource : "
                                        + resourceName);
                // WMI is tried only when this connection opens. A false result leaves executed
                // false and leads straight to the RemCom fallback below.
                executed = winaccessprovider.nativeOpenNetworkConnection(
                        resourceName, userName, password, domainNetbiosName);
                if (executed) {
                    logger.log(
                            Level.INFO,
                            "Successfully Opened the Network Connection for Resource : "
                                    + resourceName);
                    try {
                        if ("INVENTORY_SCAN".equals(applicationType)
                                || ("PATCH_SCAN".equals(applicationType))) {
                            logger
                                    .log(Level.INFO,
                                            "Going to Create Remote PatchScan Process Using WMI for Resource : "
                                                    + resourceName
                                                    + " with Resource ID : "
                                                    + resourceId);
                            String wmiPath = workingDir + "\\" + command;
                            logger.log(Level.FINE,
                                    "Executing the command :: " + wmiPath);
                            executed = wmiaccessprovider
                                    .createRemoteProcess(isADDomain,
                                            resourceName, domainNetbiosName,
                                            userName, password, wmiPath,
                                            workingDir);
                        }
                        else {
                            logger
                                    .log(Level.INFO,
                                            "Going to Create Remote Shutdown Process Using WMI for Resource : "
                                                    + resourceName
                                                    + " with Resource ID : "
                                                    + resourceId);

                            logger.log(Level.FINE, "Executing the command "
                                    + command);
                            // Every other type, such as shutdown, runs the command exactly as
                            // given, with no working directory.
                            executed = wmiaccessprovider
                                    .createRemoteProcess(isADDomain,
                                            resourceName, domainNetbiosName,
                                            userName, password, command, null);
                        }
                    }
                    catch (SyMException exp) {
                        logger.log(Level.SEVERE,
                                "Exception occured while Creating Remote Process using WMI for Resource: "
                                        + resourceName,
                                exp);
                        executed = false;
                    }
                    catch (Exception exp) {
                        logger.log(Level.SEVERE,
                                "Exception occured while Creating Remote Process using WMI for Resource : "
                                        + resourceName + "for type "
                                        + applicationType,
                                exp);
                        executed = false;
                        // This one failure message is rethrown, so the method exits without trying
                        // RemCom. Every other WMI failure leaves executed false and falls through
                        // to the fallback.
                        if (exp.getMessage() != null && exp
                                .getMessage()
                                .contains(
                                        "The storage control block address is invalid")) {
                            throw new Exception(exp.getMessage());
                        }
                    }
                }
            }
            catch (SyMException exp) {
                logger.log(Level.SEVERE,
                        "Exception occured while Opening Network Connection"
                                + "for Resource : " + resourceName,
                        exp);
                executed = false;
                throw exp;
            }
            // RemCom runs only when WMI was skipped or failed and the prefix could be built. The
            // command is appended in quotes, so its spaces stay part of a single argument.
            if (!executed && remcomCommand != null) {
                remcomCommand = remcomCommand + " " + "\"" + command + "\"";
                WinAccessProvider accessProvider = WinAccessProvider
                        .getInstance();
                try {
                    logger
                            .log(Level.INFO,
                                    "Going to Create Remote Process Using RemCom for Resource : "
                                            + resourceName
                                            + " with Resource ID : "
                                            + resourceId);
                    // The RemCom command line carries the password, so only
                    // the remote command is logged
                    logger.log(Level.FINE, "Executing the command ::"
                            + command);
                    executed = accessProvider
                            .nativeRemComCreateProcess(remcomCommand);
                }
                catch (SyMException exp) {
                    logger.log(Level.SEVERE,
                            "Exception occured while executing command "
                                    + command,
                            exp);
                    throw exp;
                }
            }
            // The return value is true only if the WMI call or the RemCom call reported success.
            return executed;
        }
        // Reached only when command is null.
        throw new Exception("Invalid Parameters : Unable to create the command");
    }

    /**
     * Runs an inventory scan without the NIO channel. WAN resources are handed to WANHandler, and
     * this method then returns false because executed is never set on that branch. Other resources
     * are scanned through WMI first, with executeCommand (RemCom) used if the agent path is
     * unknown or WMI fails. A SyMException on any path is translated into a stored scan failure
     * code before it is rethrown.
     */
    private boolean executeInventoryScan(Long resourceId, Long auditID,
            int scanType) throws Exception {
        boolean executed = false;
        try {
            WANHandler wanHandler = WANHandler.getInstance();
            boolean isWANResourceID = wanHandler.isWANResourceID(resourceId);
            if (isWANResourceID) {
                logger.log(Level.INFO, "RESOURCE ID : " + resourceId);
                logger.log(Level.INFO, "AUDIT ID    : " + auditID);
                wanHandler.doWANHandlingForDCOperation(resourceId,
                        "INVENTORY_SCAN", auditID);
            }
            else {
                // Unlike executeApplication, credentials here are looked up by resource ID rather
                // than by domain name.
                String[] credentials = SoMUtil.getInstance()
                        .getCredentialsForResourceID(resourceId);
                String resDomain = getDomainName(resourceId);
                String resourceName = SoMUtil.getInstance().getComputerName(
                        resourceId);
                String domainNetbiosName = getDomainNetbiosName(resourceId);
                Long customerID = CustomerInfoUtil.getInstance()
                        .getCustomerIDForResID(resourceId);
                boolean isADDomain = SoMHandler.getInstance().isADDomain(
                        domainNetbiosName, customerID);

                String userName = null;
                String password = null;
                if (credentials != null) {
                    userName = credentials[0];
                    password = credentials[1];
                }
                String workingDir = "";
                // Any failure while finding the agent path is treated as an unknown path, which
                // sends the scan to the RemCom branch below instead of ending the call.
                try {
                    workingDir = getAgentFilePath(resourceId);
                    if (workingDir == null) {
                        workingDir = getAgentFilePath(resourceName, resDomain,
                                userName, password);
                    }
                }
                catch (Exception exp) {
                    logger.log(Level.INFO,
                            "Agent installed path retrieval failed for : "
                                    + resourceName);
                    workingDir = null;

                }
                // The server's own local address, as this JVM resolves it, is the first argument
                // to dcinventory.exe, where the other methods use the DCServerInfo IP.
                String hostAddress = InetAddress.getLocalHost()
                        .getHostAddress();
                String exePath = null;
                if (workingDir != null) {
                    try {
                        String wmiPath = workingDir
                                + "bin\\dcinventory.exe" + " "
                                + hostAddress + " "
                                + auditID.toString() + " " + scanType;
                        logger
                                .log(Level.INFO,
                                        "Going to Create Remote AssetScan Process Using WMI for Resource : "
                                                + resourceName);
                        WmiAccessProvider accessProvider = WmiAccessProvider
                                .getInstance();
                        executed = accessProvider.createRemoteProcess(
                                isADDomain, resourceName, resDomain, userName,
                                password, wmiPath, workingDir);
                    }
                    catch (Exception exp) {
                        logger.log(Level.INFO,
                                "Inventory scanning using WMI failed for : "
                                        + resourceName);
                        executed = false;
                    }
                    // A false result or an exception from WMI both lead here.
                    if (!executed) {
                        logger
                                .log(Level.INFO,
                                        "Trying Inventory scan using RemCom for : "
                                                + resourceName);
                        // RemCom should be preferably last option
                        String remComPath = "bin\\dcinventory.exe" + " "
                                + hostAddress + " " + auditID.toString() + " "
                                + scanType;
                        // The path is relative because executeCommand joins it to its own working
                        // directory with a backslash.
                        executed = executeCommand(resourceId,
                                "INVENTORY_SCAN", remComPath);
                    }
                }
                else {
                    logger
                            .log(Level.INFO,
                                    "Working Dir retrieved for : "
                                            + resourceName
                                            + " is null.  RemCom Inventory Scan initiated.");
                    String remComPath = "bin\\dcinventory.exe" + " "
                            + hostAddress + " " + auditID.toString() + " "
                            + scanType;
                    executed = executeCommand(resourceId, "INVENTORY_SCAN",
                            remComPath);
                }
            }
        }
        catch (SyMException ex) {
            // Error code 1002 is only rethrown and records nothing. Codes 53, 1722, 9, 5 or 1326,
            // and 1203 are mapped to 2007, 2001, 2006, 2002 and 2005 with a matching name. For
            // example, 1326 is stored as 2002 with ACCESS_ERROR. Any other code is rethrown
            // without being recorded.
            executed = false;
            int errorCode = ex.getErrorCode();
            if (errorCode != 1002) {
                boolean isUpdate = false;
                String errorMessage = "";
                if (errorCode == 53) {
                    isUpdate = true;
                    errorCode = 2007;
                    errorMessage = "NW_PATH_ERROR";
                }
                else if (errorCode == 1722) {
                    isUpdate = true;
                    errorCode = 2001;
                    errorMessage = "RPC_ERROR";
                }
                else if (errorCode == 9) {
                    isUpdate = true;
                    errorCode = 2006;
                    errorMessage = "CONTROL_BLOCK_ERROR";
                }
                else if (errorCode == 5 || errorCode == 1326) {
                    isUpdate = true;
                    errorCode = 2002;
                    errorMessage = "ACCESS_ERROR";
                }
                else if (errorCode == 1203) {
                    isUpdate = true;
                    errorCode = 2005;
                    errorMessage = "NW_PROVIDER_ERROR";
                }
                if (isUpdate) {
                    // Stores the mapped code against the resource. It then posts the same code,
                    // the audit ID and the error name to SDP for this single resource.
                    InvDBUtil.updateScanFailedErrorCode(resourceId, errorCode);
                    ArrayList<Long> resids = new ArrayList<Long>();
                    resids.add(resourceId);
                    SDPInvDataPost.getInstance()
                            .postInvScanStatustoSDP(resids,
                                    auditID, errorMessage,
                                    String.valueOf(errorCode));
                }
            }
            // This rethrow is not caught by the catch (Exception) clause that follows, so it is
            // neither logged a second time nor double-wrapped.
            throw new Exception(ex.getMessage());
        }
        catch (Exception exp) {
            executed = false;
            logger.log(Level.SEVERE,
                    "Exception occured while executing application for "
                            + resourceId,
                    exp);
            // Only the message is kept in the rethrown exception.
            throw new Exception(exp.getMessage());
        }
        return executed;

    }

    /**
     * Get Inventory Scan status from cache.
     * 
     * @return true if an inventory scan is in progress
     */
    public boolean getInventoryScanStatus() {
        // Reads the flag from the cache, with type argument 2. A missing entry counts as no scan
        // in progress.
        String cacheName = "INV_ASYN_SCAN_STATUS";
        boolean isScanInProgress = false;
        if (ApiFactory.getCacheAccessAPI().getCache(cacheName, 2) != null) {
            isScanInProgress = (Boolean) ApiFactory.getCacheAccessAPI()
                    .getCache(cacheName, 2);
        }
        return isScanInProgress;
    }

    /**
     * Set Inventory Scan status in cache.
     * 
     * @param status
     */
    public void setInvetoryScanStatus(boolean status) {
        // Writes the flag under the same key and type argument that getInventoryScanStatus reads.
        String cacheName = "INV_ASYN_SCAN_STATUS";
        status = (Boolean) ApiFactory.getCacheAccessAPI().putCache(cacheName, status, 2);

    }

    /**
     * Turns an application type name into an agent operation number and a Properties payload built
     * from requestObj, then sends both through AgentRequestHandler for the resource. operationType
     * stays -1, and the request is still sent, in two cases: an unrecognised type, or LIVECONNECT,
     * EVENT_VIEWER, FILE_MANAGER, RCP, REGISTRY, REMOTE_CONTROL or CLOUD_CHAT called with a null
     * requestObj.
     */
    @Override
    public boolean executeApplicationNIO(Long resourceId,
                                         String applicationType, Object requestObj)
            throws Exception {
        boolean executed = false;
        int operationType = -1;
        Properties commandProp = new Properties();

        AgentRequestHandler requestHandler = AgentRequestHandler.getInstance();
        if (applicationType.equals("INVENTORY_SCAN")) {
            if (requestObj != null) {
                // requestObj must be a HashMap for the scan types. Properties rejects null values,
                // so AUDIT_ID, SCAN_TYPE and ACTION_TO_CALL must all be present in the map.
                commandProp.put("AUDIT_ID",
                                ((HashMap) requestObj).get("AUDIT_ID"));
                commandProp.put("SCAN_TYPE",
                                ((HashMap) requestObj).get("SCAN_TYPE"));
                commandProp.put("ACTION_TO_CALL",
                                ((HashMap) requestObj).get("ACTION_TO_CALL"));
            }
            operationType = 2;
        }
        else if (applicationType.equals("PATCH_SCAN")) {
            if (requestObj != null) {
                // For patch scans, the map's AUDIT_ID is sent under the TASK_ID key. Only
                // SCAN_TYPE is copied besides it.
                commandProp.put("TASK_ID",
                                ((HashMap) requestObj).get("AUDIT_ID"));
                commandProp.put("SCAN_TYPE",
                                ((HashMap) requestObj).get("SCAN_TYPE"));
            }
            SecurityAddonHandler securityAddonHandler = new SecurityAddonHandler();
            SecurityAddonHandlerUtil securityAddonHandlerUtil = new SecurityAddonHandlerUtil();
            // VMP_ENABLED is set to 1 in either of two cases. One is when the product check
            // succeeds. The other is when the Vulnerability add-on is not disabled and the
            // resource is applicable for an add-on.
            if (CustomerInfoUtil.isVMPProduct()
                    || ((!securityAddonHandlerUtil
                            .isAddonDisabled("Vulnerability")) && securityAddonHandler
                            .isResourceApplicableForAddon(resourceId))) {
                commandProp.put("VMP_ENABLED", new Integer(1));
            }
            operationType = 1;
        }
        else if (applicationType.equals("REMOTE_SHUTDOWN")) {
            if (requestObj != null) {
                commandProp.put("REQUEST_DO", requestObj);
            }
            operationType = 6;
        }
        else if (applicationType.equals("RDS_START")) {
            operationType = 3;
        }
        else if (applicationType.equals("RDS_STOP")) {
            operationType = 4;
        }
        else if (applicationType.equals("RDS_USERLIST_REFRESH")) {
            operationType = 16;
        }
        else if (applicationType.equals("CHAT")) {
            operationType = 11;
            // CHAT and WOL_TASK put requestObj without a null check, and Properties.put throws
            // NullPointerException on a null value.
            commandProp.put("CHAT_DO", requestObj);
        }
        else if (applicationType.equals("WOL_TASK")) {
            operationType = 15;
            commandProp.put("WOL_TASK_DO", requestObj);
        }
        else if (applicationType.equals("LIVECONNECT")) {
            // These types get an operation number only when a request object is supplied.
            if (requestObj != null) {
                operationType = 14;
                commandProp.put("LIVECONNECT_DO", requestObj);
            }
        }
        else if (applicationType.equals("EVENT_VIEWER")) {
            if (requestObj != null) {
                operationType = 19;
                commandProp.put("EVENT_VIEWER_DO", requestObj);
            }
        }
        else if (applicationType.equals("FILE_MANAGER")) {
            if (requestObj != null) {
                operationType = 21;
                commandProp.put("FILE_MANAGER_DO", requestObj);
            }
        }
        else if (applicationType.equals("SDSSP_APPROVAL_STATUS")) {
            operationType = 17;
        }
        else if (applicationType.equals("RCP")) {
            if (requestObj != null) {
                operationType = 18;
                commandProp.put("RCP_DO", requestObj);
            }
            else {
                logger.log(Level.INFO, "NSRequest Object failed to create");
            }

        }
        else if (applicationType.equals("REGISTRY")) {
            if (requestObj != null) {
                operationType = 20;
                commandProp.put("REGISTRY_DO", requestObj);
            }
        }
        else if (applicationType.equals("OSD_IMAGE_CREATOR_INSTALL")) {
            operationType = 101;
        }
        else if (applicationType.equals("OSD_DRIVER_COLLECTOR_INSTALL")) {
            operationType = 102;
        }
        else if (applicationType.equals("EDR_CHECKIN")) {
            operationType = 1000;
        }
        else if (applicationType.equals("REMOTE_CONTROL")) {
            if (requestObj != null) {
                operationType = 70;
                commandProp.put("REMOTE_CONTROL_DO", requestObj);
            }
        }
        else if (applicationType.equals("CLOUD_CHAT"))  {
        	 if (requestObj != null) {
        		  operationType = 23;
                 commandProp.put("CLOUD_CHAT_DO", requestObj);
        	 }	
        }else if (applicationType.equals("CLOUD_RDS_STOP")) {
            operationType = 72;
       }
        else {
            logger.log(Level.INFO, "<<NSRequest Object failed to create>>");
        }
        // The send happens for every branch, including those that left operationType at -1. Its
        // boolean result is returned unchanged.
        executed = requestHandler.sendRequest(resourceId,
                                              operationType,
                                              commandProp);
        return executed;
    }

    /**
     * Routes an inventory scan through the NIO agent channel when it is enabled. Otherwise it uses
     * executeInventoryScan, which runs WMI with a RemCom fallback and ignores actionToCall.
     */
    public boolean executeInventoryExe(Long resourceId, Long auditID,
            int scanType, int actionToCall) throws Exception {
        if (AgentRequestHandler.getInstance().isNIOEnabled()) {
            HashMap scanArgList = new HashMap();
            scanArgList.put("AUDIT_ID", auditID);
            // scanType and actionToCall are boxed to Integer. executeApplicationNIO copies them
            // into the Properties payload unchanged.
            scanArgList.put("SCAN_TYPE", scanType);
            scanArgList.put("ACTION_TO_CALL", actionToCall);
            return executeApplicationNIO(resourceId, "INVENTORY_SCAN",
                    scanArgList);
        }
        else {
            return executeInventoryScan(resourceId, auditID, scanType);
        }
    }

    /**
     * Runs only over the NIO channel. When it is disabled the method returns false without trying
     * WMI or RemCom.
     */
    public boolean executeOSDImageCreatorInstall(Long resourceId) throws
            Exception {
        if (AgentRequestHandler.getInstance().isNIOEnabled()) {
            return executeApplicationNIO(resourceId,
                    "OSD_IMAGE_CREATOR_INSTALL", null);
        }
        else {
            return false;
        }
    }

    /**
     * Same NIO-only rule as the image creator install, but sends operation 102.
     */
    public boolean executeOSDDriverCollectorInstall(Long resourceId) throws
            Exception {
        if (AgentRequestHandler.getInstance().isNIOEnabled()) {
            return executeApplicationNIO(resourceId,
                    "OSD_DRIVER_COLLECTOR_INSTALL", null);
        }
        else {
            return false;
        }
    }

    /**
     * Sends request 151 to the distribution server only when it reports itself live. The request
     * is sent as a JSON request type with no payload, and the method returns false otherwise.
     */
    public boolean executeOSDImageReplication(Long resourceId) throws Exception {
        if (DSRequestHandler.getInstance().isDisServerLive(resourceId)){
            return DSRequestHandler.getInstance().sendRequest(resourceId, 151, DSRequestHandler.RequestType.SEND_REQUEST_JSON, null);
        }else {
            return false;
        }
    }
}
