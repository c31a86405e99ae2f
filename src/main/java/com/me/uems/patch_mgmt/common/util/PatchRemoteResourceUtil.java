/*
 * Launches patch scans on managed Windows computers and looks up the server, domain and agent-path
 * details the launch needs. executePatchExe picks the route: when the agent request handler
 * reports NIO enabled, executeApplicationNIO sends an agent request, otherwise executePatchScan
 * hands WAN resources to the WAN handler or builds a scanner command line for a LAN resource and
 * passes it to executeCommand. executeCommand opens a network connection with the domain
 * credentials, tries WMI remote process creation and falls back to a RemCom command line. The
 * lookup helpers read the DCServerInfo, Resource, ManagedComputer and ManagedDomain tables through
 * persistence, and a cache entry holds the scan-in-progress flag shared by getPatchScanStatus and
 * setPatchScanStatus.
 */
package com.me.uems.patch_mgmt.common.util;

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
import com.adventnet.sym.server.admin.SoMCoreUtil;
import com.adventnet.sym.server.admin.SoMHandler;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.admin.SoMWANHandler;
import com.adventnet.sym.server.admin.WANHandler;
import com.adventnet.sym.server.agent.request.SoMAgentRequestHandler;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.winaccess.WinAccessProvider;
import com.adventnet.sym.winaccess.WmiAccessProvider;
import com.me.dc.server.addons.SecurityAddonHandler;
import com.me.dc.server.addons.utils.SecurityAddonHandlerUtil;
import com.me.dc.server.factory.RemoteResourceUtilApi;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchRemoteResourceUtil implements RemoteResourceUtilApi {

    private Logger logger = Logger.getLogger("PatchManagement");

    private static PatchRemoteResourceUtil remoteResourceUtil = null;

    /**
     * Error codes that executePatchScan stores for a failed scan after mapping the native code
     * carried by a SyMException onto one of these values.
     */
    public static final int NW_PATH_ERROR = 5100;
    public static final int CONTROL_BLOCK_ERROR = 5103; // Storage control block address is invalid (Error Code 9)
    public static final int ACCESS_ERROR = 5101;
    public static final int NW_PROVIDER_ERROR = 5102;
    public static boolean stopShutdownAction = false;
    
    
    /**
     * Each call builds a new instance, so callers share no state through the object itself; the
     * scan flag lives in the cache instead.
     */
    public static PatchRemoteResourceUtil getInstance() {
        return new PatchRemoteResourceUtil();
    }
    
    /**
     * A missing cache entry reads as false; the entry is fetched once for the null check and again
     * for the cast.
     */
    public boolean getPatchScanStatus() {
        String cacheName = "PATCH_ASYN_SCAN_STATUS";
        boolean isScanInProgress = false;
        
        if (ApiFactoryProvider.getCacheAccessAPI().getCache(cacheName, 2) != null) {
            isScanInProgress = (Boolean) ApiFactoryProvider.getCacheAccessAPI().getCache(cacheName, 2);
        }
        
        return isScanInProgress;
    }
    
    /**
     * Must use the same cache name and the same scope argument 2 as getPatchScanStatus, or the
     * reader will not see the flag.
     */
    public void setPatchScanStatus(boolean status) {
        String cacheName = "PATCH_ASYN_SCAN_STATUS";
        status = (Boolean) ApiFactoryProvider.getCacheAccessAPI().putCache(cacheName, status, 2);
    }
    
    // To get DC Server IP address
    public String getServerIP() throws SyMException, DataAccessException, Exception {
        String strServerIP = null;
        
        DataObject dobj = SyMUtil.getDCServerInfoDO();
        logger.log(Level.FINE, "DataObject retrieved : " + dobj);        
        if (!dobj.isEmpty()) {
            Row row = dobj.getRow("DCServerInfo");
            strServerIP = (String) row.get("SERVER_MAC_IPADDR");
        }
        return strServerIP;
    }
    
    @Override
    public boolean executeCommand(Long resourceId, String applicationType, String command) throws Exception {
        boolean executed = false; 
        String remcomCommand = null;
        
        String domainNetbiosName = getDomainNetbiosName(resourceId);

        String[] credentials = SoMUtil.getInstance().getCredentialsFromDomain(domainNetbiosName);
        if (credentials == null) {
            logger.log(Level.INFO, "Credentials for the resouce {0} is null. So returning false", resourceId);
            throw new Exception("Credentials not available : Unable to execute the command");
        }
        String userName = credentials[0];
        String password = credentials[1];
        String resourceName = SoMUtil.getInstance().getComputerName(resourceId);
        Long customerID = CustomerInfoUtil.getInstance().getCustomerIDForResID(resourceId);
        boolean isADDomain = SoMHandler.getInstance().isADDomain(domainNetbiosName ,customerID);
        // For a workgroup machine the computer name stands in for the domain, so a resource PC1
        // with user admin logs in as PC1\admin in both the WMI call and the RemCom /user argument.
        if(!isADDomain) {
            domainNetbiosName = resourceName;
        }
        // If any of the four values is null, remcomCommand stays null and the RemCom fallback
        // further down is skipped.
        if (resourceName != null && domainNetbiosName != null && userName != null && password != null) {
            remcomCommand = "RemCom.exe \\\\" + resourceName + " /user:\"" + domainNetbiosName + "\\" + userName + "\" /pwd:\"" + password + "\"";
        }
        
        // The stored agent directory wins; the default path keeps the environment variable
        // unexpanded for the remote side to resolve.
        String workingDir = getAgentFilePath(resourceId);
        if (workingDir == null) {
            workingDir = "%programfiles%\\DesktopCentral_Agent";
        }
        
        if (remcomCommand != null) {
            remcomCommand = remcomCommand + " /d:\"" + workingDir + "\"";
        }
        
        // The resource and credential lookups above run even when command is null, so a null
        // command can still fail earlier with a lookup or credential exception.
        if (command != null) {
            WinAccessProvider winaccessprovider = WinAccessProvider.getInstance();
            WmiAccessProvider wmiaccessprovider = WmiAccessProvider.getInstance();
            try {
                logger.log(Level.INFO, "Going to call nativeOpenNetworkConnection for Resource : " + resourceName);
                // The connection result seeds executed: if the connection cannot be opened, WMI is
                // not tried and the RemCom fallback decides the result.
                executed = winaccessprovider.nativeOpenNetworkConnection(resourceName, userName, password, domainNetbiosName);
                if (executed) {
                    logger.log(Level.INFO, "Successfully Opened the Network Connection for Resource : " + resourceName);
                    try {
                        // For any application type other than PATCH_SCAN no process is started
                        // here and executed keeps the true value from the open connection, which
                        // also skips the RemCom fallback.
                        if ("PATCH_SCAN".equals(applicationType)) {
                            logger.log(Level.INFO, "Going to Create Remote PatchScan Process Using WMI for Resource : " + resourceName + " with Resource ID : " + resourceId);
                            // The command is relative to the agent directory, e.g. C:\Program
                            // Files\DesktopCentral_Agent plus bin\dcpatchscan.exe and its
                            // arguments.
                            String wmiPath = workingDir + "\\" + command;
                            logger.log(Level.FINE, "Executing the command :: " + wmiPath);
                            executed = wmiaccessprovider.createRemoteProcess(isADDomain, resourceName, domainNetbiosName, userName, password, wmiPath, workingDir);
                        }
                    } catch (SyMException ex) {
                        logger.log(Level.SEVERE, "Exception occured while Creating Remote Process using WMI for Resource: " + resourceName, ex);
                        executed = false;
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, "Exception occured while Creating Remote Process using WMI for Resource : " + resourceName + "for type " +applicationType, ex);
                        executed = false;
                        // Only this message is rethrown, and as a plain Exception, so
                        // executePatchScan handles it in its general catch; every other WMI
                        // failure falls through to RemCom.
                        if (ex.getMessage() != null && ex.getMessage().contains("The storage control block address is invalid")) {
                            throw new Exception(ex.getMessage());
                        }
                    }
                }
            } catch (SyMException ex) {
                logger.log(Level.SEVERE, "Exception occured while Opening Network Connectionfor Resource : " + resourceName, ex);
                executed = false;
                throw ex;
            }
            // The remote command is appended quoted as the last RemCom argument, after the /d
            // working directory.
            if (!executed && remcomCommand != null) {
                remcomCommand = remcomCommand + " \"" + command + "\"";
                WinAccessProvider provider = WinAccessProvider.getInstance();
                try {
                    logger.log(Level.INFO, "Going to Create Remote Process Using RemCom for Resource : " + resourceName + " with Resource ID : " + resourceId);
                    // The RemCom command line carries the password, so only the remote command is logged
                    logger.log(Level.FINE, "Executing the command ::" + command);
                    executed = provider.nativeRemComCreateProcess(remcomCommand);
                } catch (SyMException exp) {
                    logger.log(Level.SEVERE, "Exception occured while executing command " + command, exp);
                    throw exp;
                }
            }
            
        } else {
            throw new Exception("Invalid Parameters : Unable to create the command");
        }
        return executed;
    }
    
    @Override
    public boolean executeApplicationNIO(Long resourceId, String applicationType, Object requestObj) throws Exception {
        boolean executed = false;
        int operationType = -1;
        Properties commandProp = new Properties();
        SoMAgentRequestHandler requestHandler = new SoMAgentRequestHandler();
        if(applicationType.equals("PATCH_SCAN")) {
            if(requestObj != null) {
                commandProp.put("TASK_ID",((HashMap)requestObj).get("AUDIT_ID"));
                commandProp.put("SCAN_TYPE",((HashMap)requestObj).get("SCAN_TYPE"));
            }
            SecurityAddonHandler addonHandler = new SecurityAddonHandler();
            SecurityAddonHandlerUtil addonHandlerUtil = new SecurityAddonHandlerUtil();
            // For a VMP product the addon checks are short-circuited; otherwise the Vulnerability
            // addon must be enabled and the resource applicable before VMP_ENABLED is set to 1.
            if(CustomerInfoUtil.isVMPProduct() || (!addonHandlerUtil.isAddonDisabled("Vulnerability") && addonHandler.isResourceApplicableForAddon(resourceId))) {
                commandProp.put("VMP_ENABLED", new Integer(1));
            }
            operationType = 1;
        } else {
            logger.log(Level.INFO, "<<NSRequest Object failed to create>>");
        }
        
       executed = requestHandler.sendRequest(resourceId, operationType, commandProp);
       return executed;
    }
    
    /**
     * Dispatches as PATCH_SCAN in both branches, passing auditID as the task id and scanType as
     * the -f value or SCAN_TYPE property.
     */
    public boolean executePatchExe(Long resourceId, String commandType, Long auditID, Integer scanType) throws Exception { 
        if((new SoMAgentRequestHandler()).isNIOEnabled() ) { 
            HashMap scanArgList = new HashMap();
            scanArgList.put("AUDIT_ID", auditID);
            scanArgList.put("SCAN_TYPE", scanType);
            return(executeApplicationNIO(resourceId, "PATCH_SCAN", scanArgList));
        } else { 
            return(executePatchScan(resourceId, "PATCH_SCAN", auditID, scanType));  
        }    
    }
    
    /**
     * Any failure leaves as a plain Exception carrying only the message; SyMException codes are
     * recorded against the resource before being dropped.
     */
    private boolean executePatchScan(Long resourceId, String applicationType, Long taskId, Integer scanTYPE) throws Exception {
        boolean executed = false;
        try {
            WANHandler wanHandler=WANHandler.getInstance();

            //Check if the resource is a WAN Client
            if (SoMWANHandler.getInstance().isWANResourceID(resourceId)) {
                logger.log(Level.INFO,"Resource ID " + resourceId +" is a WAN Resource");
                wanHandler.doWANHandlingForDCOperation(resourceId, applicationType, taskId);
            } else { //If LAN
                logger.log(Level.FINE,"Resource ID " + resourceId +" is a LAN Resource");

                // The canonical host name goes to -h and the IP address to -a on the patch scanner
                // command line.
                String serverFQDN = InetAddress.getLocalHost().getCanonicalHostName();

                String hostAddress = InetAddress.getLocalHost().getHostAddress();

                String serverPort = this.getServerPort();
                String exePath = null;
                String scanType = null;
                if ("INVENTORY_SCAN".equals(applicationType)) {
                    exePath = "bin\\dcinventory.exe " + hostAddress + " " + serverPort;
                    scanType = "Inventory";
                } else if ("PATCH_SCAN".equals(applicationType)) {
                    // With taskId 42 and scanTYPE 2 the arguments end with -t 42 -a, then the
                    // server IP, then -f 2.
                    exePath = "bin\\dcpatchscan.exe -h "+serverFQDN+" -t "+taskId + " -a " + hostAddress + " -f "+scanTYPE;
                    scanType = "Patch";                    
                } else {
                    throw new Exception("Invalid Parameters : Application type is not valid.");
                }

                String domainNetbiosName = this.getDomainNetbiosName(resourceId);
                String resDomain = this.getDomainName(resourceId);
                String resourceName = SoMCoreUtil.getInstance().getComputerName(resourceId);
                // Unlike executeCommand, null credentials are tolerated here and leave user and
                // password null for the WMI discovery fallback.
                String[] credentials = SoMCoreUtil.getInstance().getCredentialsFromDomain(domainNetbiosName);

                String userName = null;
                String password = null;
                if(credentials != null) {
                    userName = credentials[0];
                    password = credentials[1];
                }
                String workingDir = "";
                // The database path is tried first and WMI discovery second; any exception from
                // either is logged and turned into a null directory rather than aborting the scan.
                try {
                    workingDir = this.getAgentFilePath(resourceId);
                    if (workingDir == null) {
                        workingDir = this.getAgentFilePath(resourceName, resDomain, userName, password);
                    }
                } catch (Exception ex) {
                    logger.log(Level.INFO, "Agent installed path retrieval failed for : " + resourceName);
                    workingDir = null;                    
                }

                // Both branches call executeCommand identically, so the directory found here
                // decides only the log line; executeCommand looks the directory up again itself.
                if (workingDir != null) {
                    executed = this.executeCommand(resourceId, applicationType, exePath);
                } else {
                    logger.log(Level.INFO, "Working Dir retrieved for : " + resourceName + " is null.");
                    executed = this.executeCommand(resourceId, applicationType, exePath);                    
                }
            }
        } catch (SyMException ex) {
            executed = false;
            int errorCode = ex.getErrorCode();
            
            // Code 1002 is never recorded; codes 53, 9, 5, 1326 and 1203 are mapped to the
            // constants above, and any other code is rethrown without being stored.
            if (errorCode != 1002) {
                boolean isUpdate = false;
                if (errorCode == 53) {
                    isUpdate = true;
                    errorCode = NW_PATH_ERROR;
                } else if (errorCode == 9) { // (Error Code 9)
                    isUpdate = true;
                    errorCode = CONTROL_BLOCK_ERROR;
                } else if (errorCode == 5 || errorCode == 1326) {
                    isUpdate = true;
                    errorCode = ACCESS_ERROR;                
                } else if (errorCode == 1203) {
                    isUpdate = true;
                    errorCode = NW_PROVIDER_ERROR;
                }
                
                if (isUpdate) {
                    PatchUtil.updatePatchScanFailedErrorCode(resourceId, errorCode);
                }
            }
            // Thrown from inside a catch clause, so the sibling catch below does not intercept it
            // and it is not logged again.
            throw new Exception(ex.getMessage());
        }catch (Exception ex) {
            // Also receives the plain Exception from executeCommand for the storage control block
            // case, which therefore records no scan error code.
            logger.log(Level.SEVERE, "Exception occured while executing "+applicationType+" for "+resourceId, ex);
            throw new Exception(ex.getMessage());
        }
        return executed;
    }
    
    //To get DC Server Port configured  
    public String getServerPort() throws DataAccessException, Exception {
        // The SERVER_PORT Integer is returned as its decimal string, e.g. 8020 becomes "8020", or
        // null when there is no server-info row.
        String strServerPort = null;
        DataObject dobj = SyMUtil.getDCServerInfoDO();
        logger.log(Level.FINE, "DataObject retrieved : " + dobj);
        if (!dobj.isEmpty()) {
            Row row = dobj.getRow("DCServerInfo");
            Integer port = (Integer) row.get("SERVER_PORT");
            strServerPort = port.toString();
        }
        return strServerPort;
    }

    /**
     * Returns null when no Resource row matches the id or the column is empty.
     */
    public String getDomainNetbiosName(Long resourceId) throws SyMException, DataAccessException, Exception {
        DataObject dobj = null;
        String domain = null;
        Criteria criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
        dobj = SyMUtil.getPersistence().get("Resource", criteria);
        if (dobj != null && dobj.containsTable("Resource")) {
            Row resourceRow = dobj.getRow("Resource");
            domain = (String) resourceRow.get("DOMAIN_NETBIOS_NAME");
        }
        return domain;
    }
    
    /**
     * Returns the NetBIOS domain for AD-managed resources and the computer name otherwise,
     * matching the substitution executeCommand makes for workgroup machines.
     */
    public String getDomainName(Long resourceId) throws SyMException, DataAccessException, Exception {
        DataObject managedDomainDO = getManagedDomainDO(resourceId);
        logger.log(Level.FINE, "DataObject - Managed Domain : " + managedDomainDO);
        Row managedDomainRow;
        boolean isADDomain = false;
        managedDomainRow = managedDomainDO.getRow("ManagedDomain");
        // When the joins find no ManagedDomain row, the resource is treated as non-AD.
        if (managedDomainRow != null) {
            isADDomain = (Boolean) managedDomainRow.get("IS_AD_DOMAIN");
        }
        logger.log(Level.FINE, "IS_AD_DOMAIN for the resource " + resourceId + " is : " + isADDomain);
        if (!isADDomain) {
            String resourceName = SoMCoreUtil.getInstance().getComputerName(resourceId);
            return resourceName;
        }
        Row resourceRow = managedDomainDO.getRow("Resource");
        String domain = (String) resourceRow.get("DOMAIN_NETBIOS_NAME");
        return domain;
    }

    // To get agent installed location from ManagedComputer table
    public String getAgentFilePath(Long resourceId) throws Exception {
        Column column = Column.getColumn("ManagedComputer", "RESOURCE_ID");
        Criteria criteria = new Criteria(column, resourceId, QueryConstants.EQUAL);
        DataObject managedDO = SyMUtil.getPersistence().get("ManagedComputer", criteria);
        if (managedDO.isEmpty()) {
            return null;
        }
        Row managedRow = managedDO.getFirstRow("ManagedComputer");
        String agentFilePath = (String) managedRow.get("AGENT_INSTALLED_DIR");
        if (agentFilePath != null && !"--".equals(agentFilePath)) {
            return agentFilePath;
        }
        return null;
    }

    // To get agent installed location through WMI provider        
    public String getAgentFilePath(String resourceName, String domain, String user, String password) throws Exception {
        String agentFilePath = null;
        WmiAccessProvider provider = WmiAccessProvider.getInstance();
        Hashtable workstationHash = provider.discoverWorkStation(resourceName, domain, user, password);
        String systemDrive = null;
        String windowsDir = (String) workstationHash.get("WindowsDirectory");
        if (windowsDir != null) {
            systemDrive = windowsDir.substring(0, 2);
        }
        logger.log(Level.FINE, "systemDrive : " + systemDrive);
        if (systemDrive != null) {
            agentFilePath = systemDrive + "\\Program Files\\DesktopCentral_Agent";
            logger.log(Level.FINE, "Agent installed path for resource " + resourceName + " is : " + agentFilePath);
        }

        return agentFilePath;
    }

    /**
     * Both joins are inner, so a resource whose domain has no Resource row named after it, or
     * whose domain is not in ManagedDomain, yields an empty result.
     */
    private DataObject getManagedDomainDO(Long resourceId) throws SyMException, DataAccessException, Exception {
        // select * from Resource join Resource ResourceDomain on Resource.DOMAIN_NETBIOS_NAME = ResourceDomain.NAME
        // join ManagedDomain on ResourceDomain.RESOURCE_ID = ManagedDomain.RESOURCE_ID where Resource.RESOURCE_ID = resourceID
        SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
        query.addJoin(new Join("Resource", "Resource", new String[]{"DOMAIN_NETBIOS_NAME"}, new String[]{"NAME"}, "Resource", "ResourceDomain", Join.INNER_JOIN));
        query.addJoin(new Join("Resource", "ManagedDomain", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, "ResourceDomain", "ManagedDomain", Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
        DataObject dobj = SyMUtil.getPersistence().get(query);
        return dobj;
    }

}
