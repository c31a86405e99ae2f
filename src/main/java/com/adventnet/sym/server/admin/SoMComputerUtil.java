package com.adventnet.sym.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.som.SoMConstants;
import com.me.dc.som.core.Computer;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Finds the computer resource that an agent or a report names by computer name, domain, customer
 * and, when the agent sends one, its unique value.
 */
public class SoMComputerUtil {

    private static Logger logger = Logger.getLogger("SoMLogger");

    /** Resource type of a computer. */
    static final int COMPUTER = 1;

    private static SoMComputerUtil soMComputerUtil = null;

    public static synchronized SoMComputerUtil getInstance() {
        if (soMComputerUtil == null) {
            soMComputerUtil = new SoMComputerUtil();
        }
        return soMComputerUtil;
    }

    /** The computers with the computer's name, domain (case ignored), customer and unique value (when it has one). */
    static Criteria computerCriteria(Computer computer) {
        Criteria criteria = new Criteria(Column.getColumn("Resource", "NAME"), computer.getName(), QueryConstants.EQUAL, false)
                .and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), computer.getDomainNetBiosName(), QueryConstants.EQUAL, false))
                .and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), COMPUTER, QueryConstants.EQUAL));
        if (computer.getCustomerId() != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), computer.getCustomerId(), QueryConstants.EQUAL));
        }
        if (computer.getUniqueValue() != null && !computer.getUniqueValue().isEmpty()) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "UNIQUE_VALUE"), computer.getUniqueValue(), QueryConstants.EQUAL));
        }
        return criteria;
    }

    /** The computer's resource, managed or not; null when there is none. */
    public Long getComputerResourceId(Computer computer) {
        try {
            DataObject dataObject = SyMUtil.getPersistence().get("Resource", computerCriteria(computer));
            if (!dataObject.isEmpty()) {
                return (Long) dataObject.getFirstValue("Resource", "RESOURCE_ID");
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while finding computer " + computer, ex);
        }
        return null;
    }

    public static Long getResourceID(Computer computer) {
        return getInstance().getComputerResourceId(computer);
    }

    /** The computer's resource when it is in the scope of management (a ManagedComputer row); null otherwise. */
    public Long getManagedCompResourceId(Computer computer) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
            query.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
            query.setCriteria(computerCriteria(computer));
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            if (!dataObject.isEmpty()) {
                return (Long) dataObject.getFirstValue("Resource", "RESOURCE_ID");
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while finding managed computer " + computer, ex);
        }
        return null;
    }

    /**
     * The customer's managed computer with the friendly name (case ignored): ERROR_CODE 0 and its
     * resourceId when exactly one has it, else SoMConstants.FRIENDLY_NAME_NOT_FOUND or
     * FRIENDLY_NAME_DUPLICATE_EXISTS.
     */
    public Map<String, Long> getComputerByFriendlyName(String friendlyName, Long customerID) {
        Map<String, Long> result = new HashMap<String, Long>();
        result.put("ERROR_CODE", SoMConstants.FRIENDLY_NAME_NOT_FOUND);
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
            query.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(new Criteria(Column.getColumn("ManagedComputer", "FRIENDLY_NAME"), friendlyName, QueryConstants.EQUAL, false)
                    .and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)));
            DataObject computers = SyMUtil.getPersistence().get(query);
            int count = computers.size("Resource");
            if (count == 1) {
                result.put("ERROR_CODE", 0L);
                result.put("resourceId", (Long) computers.getFirstValue("Resource", "RESOURCE_ID"));
            } else if (count > 1) {
                result.put("ERROR_CODE", SoMConstants.FRIENDLY_NAME_DUPLICATE_EXISTS);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while finding computers named " + friendlyName, ex);
        }
        return result;
    }

    /**
     * Has the Mac agents of every customer identify their computers by unique id: each customer
     * without the setting gets CustomerParams UNIQUE_ID_STATUS_MAC "true", which goes to its agents
     * with the next settings file written for them. A customer that has the setting keeps its
     * value.
     */
    public void enableUniqueIdForMacOS() throws Exception {
        for (Long customerID : com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().getCustomerIdsFromDB()) {
            Criteria criteria = new Criteria(Column.getColumn("CustomerParams", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("CustomerParams", "PARAM_NAME"), "UNIQUE_ID_STATUS_MAC", QueryConstants.EQUAL));
            DataObject paramsDO = SyMUtil.getPersistence().get("CustomerParams", criteria);
            if (paramsDO.isEmpty()) {
                Row row = new Row("CustomerParams");
                row.set("CUSTOMER_ID", customerID);
                row.set("PARAM_NAME", "UNIQUE_ID_STATUS_MAC");
                row.set("PARAM_VALUE", "true");
                paramsDO.addRow(row);
                SyMUtil.getPersistence().add(paramsDO);
                logger.log(Level.INFO, "Unique id of Mac computers enabled for customer {0}", customerID);
            }
        }
    }

    /**
     * Brings the computer into management: its Resource row (added when there is none), its Computer
     * row with the computer's OS platform and its ManagedComputer row as a computer whose agent is
     * installed (managed status 61, installation status 22).
     */
    public Long updateResAndMgdComputer(Computer computer) throws Exception {
        Row resourceRow = com.adventnet.sym.server.resource.ResourceDataPopulator.addOrUpdateResourceRow(computer.getName(), computer.getDomainNetBiosName(), COMPUTER, computer.getCustomerId(), computer.getUniqueValue());
        Long resourceID = (Long) resourceRow.get("RESOURCE_ID");
        DataObject computerDO = SyMUtil.getPersistence().get("Computer", new Criteria(Column.getColumn("Computer", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
        Row computerRow = computerDO.getRow("Computer");
        if (computerRow == null) {
            computerRow = new Row("Computer");
            computerRow.set("RESOURCE_ID", resourceID);
            computerRow.set("OS_PLATFORM", computer.getOsPlatForm());
            computerDO.addRow(computerRow);
        } else if (computer.getOsPlatForm() != null) {
            computerRow.set("OS_PLATFORM", computer.getOsPlatForm());
            computerDO.updateRow(computerRow);
        }
        SyMUtil.getPersistence().update(computerDO);
        java.util.Properties mcProps = new java.util.Properties();
        mcProps.put("RESOURCE_ID", resourceID);
        mcProps.put("FULL_NAME", computer.getName());
        mcProps.put("ADDED_TIME", System.currentTimeMillis());
        mcProps.put("MANAGED_STATUS", 61);
        mcProps.put("INSTALLATION_STATUS", 22);
        SoMHandler.getInstance().addOrUpdateManagedComputer(mcProps);
        logger.log(Level.INFO, "Computer {0} of {1} is managed as resource {2}", new Object[]{computer.getName(), computer.getDomainNetBiosName(), resourceID});
        return resourceID;
    }

    /**
     * The customer's managed computers whose agent is installed (INSTALLATION_STATUS 22) while a
     * later installation of it failed and left its error (ManagedComputerToErrCode): the failed
     * reinstallations.
     */
    public int getAgentReinstallFailureCount(Long customerID) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
        query.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ManagedComputer", "ManagedComputerToErrCode", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
        query.setCriteria(new Criteria(Column.getColumn("ManagedComputer", "INSTALLATION_STATUS"), 22, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)));
        return com.me.devicemanagement.framework.server.util.DBUtil.getRecordCount(query);
    }
}
