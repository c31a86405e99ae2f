package com.adventnet.sym.server.tools;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.agent.AgentUtil;
import com.adventnet.sym.server.sdp.SdpRequestConstants;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helpers for remote session screens that read agent, resource, meeting and gateway port data from
 * persistence. Most methods catch their own exceptions and return a default or partly filled
 * result instead of throwing.
 */
public class RDSUtil implements SdpRequestConstants {
    private static Logger logger = Logger.getLogger("RDSLogger");

    /**
     * True only when the server's agent version string equals compVersionInDB exactly; there is no
     * ordering, so a newer agent also gives false. Any exception, including a null server version,
     * results in false.
     */
    public boolean isAgentVersionCompatible(String compVersionInDB) {
        String sourceMethod = "RDSUtil::isAgentVersionCompatible";
        boolean isAgentVersionCompatible = Boolean.FALSE;
        try {
            String currVersion = AgentUtil.getAgentVersion();
            logger.log(Level.INFO, "{0} -> isAgentVersionCompatible -> Agent Version in DB is : {1}", new Object[]{sourceMethod, currVersion});
            if (currVersion.equals(compVersionInDB)) {
                logger.log(Level.INFO, "{0} -> isAgentVersionCompatible -> Agent Version for computer : {1}", new Object[]{sourceMethod, compVersionInDB});
                isAgentVersionCompatible = Boolean.TRUE;
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "{0} -->isAgentVersionCompatible --> Exception occured : {1}", new Object[]{sourceMethod, ex});
        }
        return isAgentVersionCompatible;
    }

    /**
     * Same exact-match rule against MAC_AGENT_VERSION from the first DCServerInfo row. If that
     * DataObject is empty, agentVersion stays null and equals throws into the catch, so the result
     * is false.
     */
    public boolean isMacAgentVersionCompatible(String compVersionInDB) {
        String sourceMethod = "RDSUtil::isMacAgentVersionCompatible";
        boolean isMacAgentVersionCompatible = Boolean.FALSE;
        DataObject dataObject;
        String agentVersion = null;            
        try { 
            dataObject = SyMUtil.getDCServerInfoDO();
            if(!dataObject.isEmpty()) {
                agentVersion = (String) dataObject.getFirstValue("DCServerInfo", "MAC_AGENT_VERSION");
            }            
            logger.log(Level.INFO, "{0} -> isMacAgentVersionCompatible -> Mac Agent Version in DB is : {1}", new Object[]{sourceMethod, agentVersion});
            if (agentVersion.equals(compVersionInDB)) {
                logger.log(Level.INFO, "{0} -> isMacAgentVersionCompatible -> Mac Agent Version for computer : {1}", new Object[]{sourceMethod, compVersionInDB});
                isMacAgentVersionCompatible = Boolean.TRUE;
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "{0} -->isMacAgentVersionCompatible --> Exception occured : {1}", new Object[]{sourceMethod, ex});
        }
        return isMacAgentVersionCompatible;
    }

    /**
     * Same as the Mac check but against LINUX_AGENT_VERSION, with the same false result when no
     * row exists.
     */
    public boolean isLinuxAgentVersionCompatible(String compVersionInDB) {
        String sourceMethod = "RDSUtil::isLinuxAgentVersionCompatible";
        boolean isLinuxAgentVersionCompatible = Boolean.FALSE;
        DataObject dataObject;
        String agentVersion = null;            
        try { 
            dataObject = SyMUtil.getDCServerInfoDO();
            if(!dataObject.isEmpty()) {
                agentVersion = (String) dataObject.getFirstValue("DCServerInfo", "LINUX_AGENT_VERSION");
            }
            
            logger.log(Level.INFO, "{0} -> isLinuxAgentVersionCompatible -> Linux Agent Version in DB is : {1}", new Object[]{sourceMethod, agentVersion});
            if (agentVersion.equals(compVersionInDB)) {
                logger.log(Level.INFO, "{0} -> isLinuxAgentVersionCompatible -> Linux Agent Version for computer : {1}", new Object[]{sourceMethod, compVersionInDB});
                isLinuxAgentVersionCompatible = Boolean.TRUE;
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "{0} -->isLinuxAgentVersionCompatible --> Exception occured : {1}", new Object[]{sourceMethod, ex});
        }
        return isLinuxAgentVersionCompatible;
    }

    /**
     * Builds the detail map for one resource. Which keys appear depends on which joined rows
     * exist, so callers must handle absent keys. On an exception the map keeps whatever was put
     * before the failure.
     */
    public HashMap getResourceMap(Long resourceID) {
        String sourceMethod = "RDSUtil::getResourceMap";
        HashMap resMap = new HashMap();
        // Default used when no replication policy is linked to the resource's branch office.
        long pollingInt = 2;
        String computerName = "", domainName = "";
        String agentVersion;
        String agentContact;
        String ipAddress;
        String branchOfficeName = "";
        String uniqueValue = "";
        DataObject dataObject = null;
        Row row;
        logger.log(Level.INFO,"{0} --------------------------- ",sourceMethod);
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
            
            selectQuery.addJoin(new Join("Resource", "ManagedComputer",
                    new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 1));
            
            selectQuery.addJoin(new Join("ManagedComputer", "BranchMemberResourceRel",
                    new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 1)); 
            
            selectQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails",
                    new String[] {"BRANCH_OFFICE_ID"}, new String[] {"BRANCH_OFFICE_ID"}, 2));
            
            selectQuery.addJoin(new Join("BranchOfficeDetails", "AgentServerCommunicationDtl",
                    new String[] {"BRANCH_OFFICE_ID"}, new String[] {"BRANCH_OFFICE_ID"}, 1));
            
            selectQuery.addJoin(new Join("Resource", "AgentContact",
                    new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 1));
            
            selectQuery.addJoin(new Join("Resource", "Computer",
                    new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 1));
            
            selectQuery.addJoin(new Join("BranchOfficeDetails", "PolicyToBranchOfficeRel",
                    new String[] {"BRANCH_OFFICE_ID"}, new String[] {"BRANCH_OFFICE_ID"}, 1));
            
            selectQuery.addJoin(new Join("PolicyToBranchOfficeRel", "ReplicationPolicyDetails",
                    new String[] {"POLICY_ID"}, new String[] {"POLICY_ID"}, 1));
            
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            Criteria resCrit = new Criteria(Column.getColumn("Resource","RESOURCE_ID"), resourceID, 0);
            selectQuery.setCriteria(resCrit);
            dataObject = SyMUtil.getPersistence().get(selectQuery);
            
            // getRow gives null when the joins produced no row for that table, so each block below
            // is optional.
            row = dataObject.getRow("Resource");
            if(row != null) {
                computerName = (String) row.get("NAME");
                domainName = (String) row.get("DOMAIN_NETBIOS_NAME");
                uniqueValue = (String) row.get("UNIQUE_VALUE");
                resMap.put("resourceID", resourceID);
                resMap.put("computerName", computerName);
                resMap.put("domainName", domainName);
                resMap.put("uniqueValue", uniqueValue);
            }
            logger.log(Level.INFO, "{0} -> Resource ID - {1}", new Object[]{sourceMethod, resourceID});
            logger.log(Level.INFO, "{0} -> Computer Name - {1}", new Object[]{sourceMethod, computerName});
            logger.log(Level.INFO, "{0} -> Domain Name - {1}", new Object[]{sourceMethod, domainName});
            
            row = dataObject.getRow("ManagedComputer");
            if(row != null) {
                agentVersion = (String) row.get("AGENT_VERSION");
                resMap.put("agentVersion", agentVersion);
                String fullName = (String) row.get("FULL_NAME");                
                // FULL_NAME replaces the short name in the map only when it is set, is not the
                // "--" placeholder, and differs. The local computerName is not changed, so the
                // contact key built later still uses NAME.
                if((fullName != null) && !fullName.equals("")  && !fullName.equals("--") && !fullName.equals(computerName)) {
                    resMap.put("computerName", fullName);
                }
            }
            
            // The map always carries "--" here; the real address is read separately by
            // getIPAddress or getIpAddressFromDO.
            ipAddress = "--";
            resMap.put("ipAddress", ipAddress);
            resMap.put("isWanResource", false);
            row = dataObject.getRow("BranchOfficeDetails");
            if(row != null) {
                branchOfficeName = (String) row.get("BRANCH_OFFICE_NAME");
                // Marked as WAN only when the notification service is off and the branch is not
                // the one named "Local Office".
                if(!DCApiFactoryProvider.getNotificationServiceAPI().isNSEnabled() && !branchOfficeName.equals("Local Office")) {
                    resMap.put("isWanResource", true);
                }
            }
            
            row = dataObject.getRow("PolicyToBranchOfficeRel");
            if(row != null) {
                Long policyID = (Long) row.get("POLICY_ID");                
                Column policyCol = Column.getColumn("ReplicationPolicyDetails", "POLICY_ID");
                Criteria policyCri = new Criteria(policyCol,policyID,0);
                // POLLING_INTERVAL is stored as Integer and widened to long. This must run before
                // the AgentContact block, which converts pollingInt to milliseconds.
                pollingInt = ((Integer) dataObject.getValue("ReplicationPolicyDetails", "POLLING_INTERVAL", policyCri)).intValue();
                resMap.put("pollingInt", pollingInt);
            }
            
            row = dataObject.getRow("AgentContact");
            if(row != null) {
                agentContact = "";
                // Example key: "PC1:DC:Branch1". With no branch row, branchOfficeName stays "" and
                // the key ends in "PC1:DC:".
                String key = computerName + ":" + "DC" + ":" + branchOfficeName;
                long lastContactTime = getAgentContactTime(key);                
                logger.log(Level.INFO, "{0} -> lastContactTime : {1}", new Object[]{sourceMethod, lastContactTime});
                // Polling interval is in minutes; the next contact is expected one interval after the last one
                pollingInt = (pollingInt * 60) * 1000;
                lastContactTime = lastContactTime + pollingInt;
                long currentTime = System.currentTimeMillis();
                long expectedContact = 0;
                
                logger.log(Level.INFO, "{0} -> Polling Interval in milliseconds : {1}", new Object[]{sourceMethod, pollingInt});
                logger.log(Level.INFO, "{0} -> LastContactTime : {1}", new Object[]{sourceMethod, lastContactTime});
                logger.log(Level.INFO, "{0} -> CurrentTime : {1}", new Object[]{sourceMethod, currentTime});
                
                // Seconds until the next expected contact. Example: last contact at t, interval
                // 120000 ms, now t + 90000 gives 30 → "30 second(s)". A gap of 150 s gives 150 /
                // 60 = 2 → "2 minute(s)"; integer division drops the remainder.
                expectedContact = lastContactTime - currentTime;
                expectedContact = expectedContact / 1000;
                // Overdue contacts show "0". Division truncates toward zero, so a gap between -999
                // and 0 ms becomes 0 and shows "0 second(s)" instead.
                if(expectedContact < 0L) {
                    agentContact = "0";
                }
                else if(expectedContact > 60L) {
                    expectedContact = expectedContact / 60;
                    agentContact = (expectedContact + " minute(s)");
                }
                else {
                    agentContact = (expectedContact + " second(s)");
                }
                resMap.put("agentContact", agentContact);
                logger.log(Level.INFO, "{0} -> AgentContact - {1}", new Object[]{sourceMethod, agentContact});
            }
            
            row = dataObject.getRow("Computer");
            if(row != null) {
                Integer osPlatform = (Integer) row.get("OS_PLATFORM");
                resMap.put("osPlatform", osPlatform);
                logger.log(Level.INFO, "{0} -> OSPlatform - {1}", new Object[]{sourceMethod, osPlatform});
            }
            // Looked up even when no Resource row was found. If it throws, every earlier key is
            // still returned.
            Long customerId=CustomerInfoUtil.getInstance().getCustomerIDForResID(resourceID);
            resMap.put("customerId",customerId);
        }
        catch (Exception ex) {
            logger.log(Level.WARNING, sourceMethod+" --> Exception while getting resource details..", ex);
        }
        logger.log(Level.FINE, "Resource Details - {0}", resMap);
        logger.log(Level.INFO,"{0} --------------------------- ",sourceMethod);
        
        return resMap;
    }
    
    /**
     * Moves every meeting row matching status 1, 0 or 5 to status 6 with the server-restart
     * remark. Rows go to updateRCOngoingMeetings one at a time; an exception ends the loop, and
     * rows already passed stay passed.
     */
    public void updateConnectionStoppedStatus() {
        String sourceMethod = "RDSUtil::updateConnectionStoppedStatus";
        DataObject dataObject = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RCOnGoingMeetings"));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            
            Criteria crit =  new Criteria(Column.getColumn("RCOnGoingMeetings","MEETING_STATUS"), Integer.valueOf(1),0);
            // The three criteria are ORed, so a row matching any one of the statuses is picked.
            crit = crit.or(new Criteria(Column.getColumn("RCOnGoingMeetings","MEETING_STATUS"), Integer.valueOf(0),0));
            crit = crit.or(new Criteria(Column.getColumn("RCOnGoingMeetings","MEETING_STATUS"), Integer.valueOf(5),0));
            selectQuery.setCriteria(crit);
            
            dataObject = SyMUtil.getPersistence().get(selectQuery);
            logger.log(Level.FINE, "{0} -> dataObject : {1}", new Object[]{sourceMethod, dataObject});
            if(!dataObject.isEmpty()) {
                Iterator rows = dataObject.getRows("RCOnGoingMeetings");
                while(rows.hasNext()) {
                    Row row = (Row) rows.next();
                    Long resourceID = (Long) row.get("RESOURCE_ID");
                    Properties prop = new Properties();
                    prop.put("RESOURCE_ID", resourceID);
                    prop.put("MEETING_STATUS", 6);
                    prop.put("REMARKS", "dc.tools.rds.DISCONNECTED_SERVER_RESTART");
                    prop.put("REMARKS_ARGS", "");
                    updateRCOngoingMeetings(prop);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, sourceMethod+" --> Exception while doing updateConnectionStoppedStatus..", ex);
        }
    }
    
    /**
     * Returns a new map on each call. Keys are autoboxed Integer, so a lookup with a Long such as
     * 3L finds nothing. Codes 300 and 301 share one message key, and unknown codes give null.
     */
    public HashMap getRemarkStatusMap() {
        HashMap remarkStatusMap = new HashMap();
        remarkStatusMap.put(3, "dc.tools.rds.Prompt_request_declined");
        remarkStatusMap.put(4, "dc.tools.rds.Prompt_timed_out");
        remarkStatusMap.put(123, "dc.tools.rds.Prompt_Shown");
        remarkStatusMap.put(6, "dc.tools.rds.Disconnected_at");
        remarkStatusMap.put(2, "dc.common.OPERATION_FAILED");
        remarkStatusMap.put(8, "dc.rds.rc.WIN_RDC_RUNNING");
        remarkStatusMap.put(9, "dc.tools.rds.port_not_reachable");
        remarkStatusMap.put(10, "dc.tools.rds.Screen_Recording_failed");
        remarkStatusMap.put(11, "dc.tools.rds.IdleSession_timeout_disconnected");
        remarkStatusMap.put(18, "dc.tools.rds.DISCONNECTED_BY_ENDUSER");
        remarkStatusMap.put(32, "dc.tools.rds.ASSIST_COMPONENTS_DOWNLOAD_FAILED");
        remarkStatusMap.put(30, "dc.tools.rds.ASSIST_COMPONENTS_DOWNLOAD_STARTED");
        remarkStatusMap.put(33, "dc.tools.rds.ASSIST_COMPONENTS_DOWNLOAD_SUCCESS");
        remarkStatusMap.put(31, "dc.tools.rds.ASSIST_COMPONENTS_UPDATE_STARTED");
        remarkStatusMap.put(34, "dc.tools.rds.ASSIST_COMPONENTS_DOWNLOAD_TIMEOUT");
        remarkStatusMap.put(35, "dc.common.AGENT_NOT_REACHABLE");
        remarkStatusMap.put(12, "dc.tools.rds.system_needs_reboot");
        remarkStatusMap.put(15, "dc.tools.rds.connection_failed");
        remarkStatusMap.put(20, "dc.tools.rds.agent_restarting");
        remarkStatusMap.put(22, "dc.tools.rds.reconnecting_restart");
        remarkStatusMap.put(16, "dc.tools.rds.java_not_installed");
        remarkStatusMap.put(300, "dc.tools.rds.linux_gui_err");
        remarkStatusMap.put(301, "dc.tools.rds.linux_gui_err");
        remarkStatusMap.put(17, "dc.tools.rds.mac_permission_err");
        remarkStatusMap.put(40, "dc.dcod.rds.unable_to_reach_rc_server");
        remarkStatusMap.put(19, "dc.tools.rds.screen_capture_err");
        remarkStatusMap.put(23, "dc.tools.rds.macPrivacy.notConfigured");
        
        return remarkStatusMap;
    }
    
    public int getGatewaySecurePortStatus(){
        String sourceMethod = "RDSUtil::getGatewaySecurePortStatus";
        String wsPortStatus = SyMUtil.getSyMParameter("GW_SECURE_PORT_STATUS");
        // A missing parameter falls back to the YET_TO_DETERMINE ordinal. A non-numeric stored
        // value makes parseInt throw out of this method, since nothing catches it. Stored values
        // are compared as GW_PORT_STATUS ordinals, so the enum order must match them.
        int gwSecurePortStatus = wsPortStatus != null ? (Integer.parseInt(wsPortStatus)) : ToolsCommonUtil.GW_PORT_STATUS.YET_TO_DETERMINE.ordinal();
        logger.log(Level.INFO, "{0} -> Gateway secure port status is {1}.", new Object[]{sourceMethod,gwSecurePortStatus});
        return gwSecurePortStatus;
    }
    
    public int getGatewayNonSecurePortStatus() {
        String sourceMethod = "RDSUtil::getGatewayNonSecurePortStatus ";
        String wsPortStatus = SyMUtil.getSyMParameter("GW_NONSECURE_PORT_STATUS");
        int gwInsecurePortStatus = wsPortStatus!=null?(Integer.parseInt(wsPortStatus)):ToolsCommonUtil.GW_PORT_STATUS.YET_TO_DETERMINE.ordinal();
        logger.log(Level.INFO,"{0}"+" Getting WS Insecure port Status from DB and the status is {1}.", new Object[]{sourceMethod,gwInsecurePortStatus});
        return gwInsecurePortStatus;
    }
    
    /**
     * Both arguments are ignored; the answer depends only on the stored gateway port statuses.
     */
    public boolean isGatewayRestartNeeded(final int useSSLForm, final int useSSLDb) {
        boolean isGatewayRestartNeeded = false;
        isGatewayRestartNeeded = isWSGatewayRestartNeeded();
        return isGatewayRestartNeeded;
    }
    
    public boolean isWSGatewayRestartNeeded() {
        boolean status = false;
        int gwSecurePortStatus = getGatewaySecurePortStatus();
        int gwNonSecurePortStatus = getGatewayNonSecurePortStatus();
        // A restart is needed when either port status is below ordinal 2. Reordering
        // GW_PORT_STATUS shifts what this threshold means.
        if(gwSecurePortStatus < 2 || gwNonSecurePortStatus < 2) {
            logger.log(Level.INFO, "Gateway secure port status : {0}, Gateway non-secure port status : {1}. Gateway restart needed!", new Object[]{gwSecurePortStatus, gwNonSecurePortStatus});
            status = true;
        }
        return status;
    }
    
    /**
     * Returns IP_ADDRESS of the first ResourceMACIP row for the resource, or null when there is no
     * row or the read fails.
     */
    public String getIPAddress(final Long resourceID) {
        String sourceMethod = "RDSUtil::getIPAddress";
        logger.log(Level.INFO, "{0} -> Method starts here, for resourceID : {1}", new Object[] {sourceMethod, resourceID});
        String ipAddress = null;
        DataObject dataObject;
        Row row;
        try {
            Criteria criteria = new Criteria(Column.getColumn("ResourceMACIP", "RESOURCE_ID"), resourceID, 0);
            dataObject = SyMUtil.getPersistence().get("ResourceMACIP", criteria);
            if(!dataObject.isEmpty()) {
                row = dataObject.getRow("ResourceMACIP");
                ipAddress = (String) row.get("IP_ADDRESS");
            }
        }
        catch(Exception ex) {
            logger.log(Level.SEVERE, sourceMethod + " -> Caught exception while retrieving ipaddress ...", ex);
        }
        logger.log(Level.INFO, "{0} -> Method ends here, IpAddress  : {1} for resource id : {2}", new Object[] {sourceMethod, ipAddress, resourceID});
        return ipAddress;
    }
    
    public String getIpAddressFromDO(Long resourceID) {
        String sourceMethod = "RDSUtil::getIpAddressFromDO";
        String tblName = "RCOnGoingMeetings";
        String ipAddress = null;
        try {
            Criteria crit = new Criteria(Column.getColumn(tblName, "RESOURCE_ID"), resourceID, 0);
            DataObject onGoingMeetingsDO = SyMUtil.getPersistence().get(tblName, crit);
            if (!onGoingMeetingsDO.isEmpty()) {
                // With several meeting rows for one resource, the last row iterated decides the
                // returned address. The result is null when there are none.
                for(Iterator it = onGoingMeetingsDO.getRows(tblName); it.hasNext();) {
                    Row meetingRow = (Row) it.next();
                    ipAddress = (String) meetingRow.get("IP_ADDRESS");
                }
            }
        }
        catch (Exception ex) {
            logger.log(Level.WARNING, sourceMethod+" --> Caught exception..", ex);
        }
        logger.log(Level.INFO, "{0} -> IpAddress from DO : {1}", new Object[]{sourceMethod, ipAddress});
        return ipAddress;
    }
    
    /**
     * Returns an empty map when there is no connection details row. Null columns are stored as
     * null values, not left out.
     */
    public HashMap getRDSPortDetails() {
        HashMap gwHash = new HashMap();
        Row row = getRCConnectionDetailsRow();
        if(row != null) {
            gwHash.put("USE_SSL", (Integer) row.get("USE_SSL"));
            gwHash.put("GATEWAY_SSL_PORT", (Integer) row.get("GATEWAY_SSL_PORT"));
            gwHash.put("GATEWAY_NONSSL_PORT", (Integer) row.get("GATEWAY_NONSSL_PORT"));
            gwHash.put("WS_SSL_PORT", (Integer) row.get("WS_SSL_PORT"));
            gwHash.put("WS_NONSSL_PORT", (Integer) row.get("WS_NONSSL_PORT"));
            gwHash.put("TCP_SSL_PORT", (Integer) row.get("TCP_SSL_PORT"));
            gwHash.put("TCP_NONSSL_PORT", (Integer) row.get("TCP_NONSSL_PORT"));
        }
        return gwHash;
    }
}
