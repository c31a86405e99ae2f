package com.adventnet.sym.server.agent;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * What the agents report about their computers: the computer's details (Computer), the users
 * logged on to it (UserComputerMappingRel, users being Resource rows of type 2) and the remote
 * office it belongs to (BranchMemberResourceRel).
 */
public class SoMAgentStatusUpdator {

    protected static final Logger agentStatusUpdateLogger = Logger.getLogger("AgentStatusUpdateLogger");

    private static SoMAgentStatusUpdator somAgentStatusUpdator = null;

    protected SoMAgentStatusUpdator() {
    }

    public static synchronized SoMAgentStatusUpdator getInstance() {
        if (somAgentStatusUpdator == null) {
            somAgentStatusUpdator = new SoMAgentStatusUpdator();
        }
        return somAgentStatusUpdator;
    }

    /** Stores the computer's details (columns of Computer, by name) under its RESOURCE_ID. */
    public void addOrUpdateComputerInfo(Long resourceID, Properties props) throws Exception {
        DataObject computerDO = SyMUtil.getPersistence().get("Computer", new Criteria(Column.getColumn("Computer", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
        Row row = computerDO.getRow("Computer");
        boolean isNew = row == null;
        if (isNew) {
            row = new Row("Computer");
            row.set("RESOURCE_ID", resourceID);
        }
        for (Object key : props.keySet()) {
            if (!"RESOURCE_ID".equalsIgnoreCase(String.valueOf(key))) {
                row.set(String.valueOf(key), props.get(key));
            }
        }
        if (isNew) {
            computerDO.addRow(row);
            SyMUtil.getPersistence().add(computerDO);
        } else {
            computerDO.updateRow(row);
            SyMUtil.getPersistence().update(computerDO);
        }
    }

    /** The user's resource id (a Resource of type 2 with the name and domain, of the customer); null when there is none. */
    public Long getUserIdForUserName(String userName, String domainName, Long customerID) throws Exception {
        if (userName == null) {
            return null;
        }
        Criteria criteria = new Criteria(Column.getColumn("Resource", "NAME"), userName, QueryConstants.EQUAL, false)
                .and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), 2, QueryConstants.EQUAL));
        if (domainName != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false));
        }
        if (customerID != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        }
        DataObject userDO = SyMUtil.getPersistence().get("Resource", criteria);
        return userDO.isEmpty() ? null : (Long) userDO.getFirstValue("Resource", "RESOURCE_ID");
    }

    /**
     * Maps the computer (RESOURCE_ID) to the users logged on to it (LOGGED_ON_USERS, comma
     * separated, each "name" or "DOMAIN\\name"; DOMAIN_NETBIOS_NAME and CUSTOMER_ID for the bare
     * names). The computer's earlier mappings are replaced; users that are not known resources are
     * left out.
     */
    public void addUserComputerMappingInfo(Properties props) throws Exception {
        Long computerID = (Long) props.get("RESOURCE_ID");
        String loggedOnUsers = (String) props.get("LOGGED_ON_USERS");
        if (computerID == null || loggedOnUsers == null) {
            return;
        }
        Long customerID = (Long) props.get("CUSTOMER_ID");
        String computerDomain = (String) props.get("DOMAIN_NETBIOS_NAME");
        DataObject mappingDO = new WritableDataObject();
        for (String user : loggedOnUsers.split(",")) {
            String userName = user.trim();
            String domainName = computerDomain;
            int separator = userName.indexOf('\\');
            if (separator > 0) {
                domainName = userName.substring(0, separator);
                userName = userName.substring(separator + 1);
            }
            Long userID = userName.isEmpty() ? null : getUserIdForUserName(userName, domainName, customerID);
            if (userID != null && mappingDO.getRow("UserComputerMappingRel", new Criteria(Column.getColumn("UserComputerMappingRel", "USER_RESOURCE_ID"), userID, QueryConstants.EQUAL)) == null) {
                Row row = new Row("UserComputerMappingRel");
                row.set("USER_RESOURCE_ID", userID);
                row.set("COMPUTER_RESOURCE_ID", computerID);
                mappingDO.addRow(row);
            }
        }
        DataAccess.delete("UserComputerMappingRel", new Criteria(Column.getColumn("UserComputerMappingRel", "COMPUTER_RESOURCE_ID"), computerID, QueryConstants.EQUAL));
        if (!mappingDO.isEmpty()) {
            SyMUtil.getPersistence().add(mappingDO);
        }
        agentStatusUpdateLogger.log(Level.FINE, "Users of computer {0}: {1}", new Object[]{computerID, loggedOnUsers});
    }

    /** Makes the computer a member of the remote office, moving it from any other office. */
    public void updateWANBranchMemberResourceRelInfo(Long branchOfficeID, Long resourceID) throws Exception {
        DataObject memberDO = SyMUtil.getPersistence().get("BranchMemberResourceRel", new Criteria(Column.getColumn("BranchMemberResourceRel", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
        Row row = memberDO.getRow("BranchMemberResourceRel");
        if (row == null) {
            row = new Row("BranchMemberResourceRel");
            row.set("RESOURCE_ID", resourceID);
            row.set("BRANCH_OFFICE_ID", branchOfficeID);
            memberDO.addRow(row);
            SyMUtil.getPersistence().add(memberDO);
        } else {
            row.set("BRANCH_OFFICE_ID", branchOfficeID);
            memberDO.updateRow(row);
            SyMUtil.getPersistence().update(memberDO);
        }
    }
    /**
     * Records the error (such as an SSL failure) the agent of the computer reports on talking to the
     * server (ManagedComputerToErrCode, operation type 52 as the agent status updates record it); a
     * later report replaces it.
     */
    public void addOrUpdateManagedComputerToErrCodeInfo(long resourceID, int errorCode) throws Exception {
        DataObject errorDO = SyMUtil.getPersistence().get("ManagedComputerToErrCode", new Criteria(Column.getColumn("ManagedComputerToErrCode", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
        Row row = errorDO.getRow("ManagedComputerToErrCode");
        if (row == null) {
            row = new Row("ManagedComputerToErrCode");
            row.set("RESOURCE_ID", resourceID);
            row.set("ERROR_CODE", errorCode);
            row.set("OPERATION_TYPE", 52);
            errorDO.addRow(row);
            SyMUtil.getPersistence().add(errorDO);
        } else {
            row.set("ERROR_CODE", errorCode);
            row.set("OPERATION_TYPE", 52);
            errorDO.updateRow(row);
            SyMUtil.getPersistence().update(errorDO);
        }
        agentStatusUpdateLogger.log(Level.FINE, "Error code {0} recorded for computer {1}", new Object[]{errorCode, resourceID});
    }
}
