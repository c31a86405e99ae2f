/*
 * Runs as a scheduled task that sends one agent request command to a batch of one customer's
 * computers. executeTask reads customerId and requestCommand from the task properties and asks
 * agentInstallationResourceList for up to 50 agent resource IDs. It passes each ID to
 * initiateNSRequest, which sends the command through the shared AgentRequestHandler only when NIO
 * is enabled and returns whether the send succeeded. executeTask adds up those results for a log
 * line. Exceptions are logged rather than thrown back to the scheduler.
 */
package com.me.dc.server.addons.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.agent.request.AgentRequestHandler;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SecurityAddonNSTask implements SchedulerExecutionInterface {

    /**
     * The logger is looked up by name, so any other code that uses the same name writes to the
     * same log, and sourceClass is put in front of this class's messages.
     */
    private static Logger logger = Logger.getLogger("SecurityAddonLogger");
    private static String sourceClass =  SecurityAddonNSTask.class.getName();

    @Override
    public void executeTask(Properties props) {
        try {
            // A missing customerId defaults to -1 and a missing requestCommand to 0, and either
            // default fails the guard below, so nothing is sent; a non-numeric value throws and is
            // caught at the end.
            Long customerId = Long.parseLong(props.getOrDefault("customerId", "-1").toString());
            int requestCommand = Integer.parseInt(props.getOrDefault("requestCommand", "0").toString());
            int agentInstallCount = 0;
            if (customerId > -1 && requestCommand > 0) {
                List resourceList = agentInstallationResourceList(customerId);
                if (!resourceList.isEmpty()) {
                    // Null IDs are skipped, and each request that returns true adds one, so 50 IDs
                    // with 30 accepted requests log 30 out of 50.
                    for (Object resourceIdObj : resourceList) {
                        if (resourceIdObj != null) {
                            agentInstallCount += (initiateNSRequest(Long.parseLong(resourceIdObj.toString()), requestCommand)) ? 1 : 0;
                        }
                    }
                }
                // The count is logged only when the query returned rows, and only at FINEST level.
                if (!resourceList.isEmpty()) {
                    logger.log(Level.FINEST, sourceClass + "Only " + agentInstallCount + " out of " + resourceList.size() + " computers deployed via NS");
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, sourceClass + " Exception while initiating NS call", ex);
        }
    }

    /**
     * Returns false both when NIO is disabled and when sending throws; the exception is swallowed
     * here, so one failing computer does not stop the loop in executeTask.
     */
    private boolean initiateNSRequest(Long computerId, int requestCommand) {
        boolean state = false;
        try {
            AgentRequestHandler agentRequestHandler = AgentRequestHandler.getInstance();
            if (agentRequestHandler.isNIOEnabled()) {
                Properties agentProperties = new Properties();
                // An empty Properties object goes with the command, so no extra parameters are
                // sent.
                state = agentRequestHandler.sendRequest(computerId, requestCommand, agentProperties, Boolean.FALSE);
            }
        } catch (Exception e) {
            logger.log(Level.FINEST, "Exception in initiating agent install call via NS", e);
        }

        return state;
    }

    /**
     * Starts from AgentContact and uses inner joins, so a resource is returned only if it has
     * matching rows in every joined table, including a branch office membership; returns an empty
     * list when nothing matches.
     */
    public List agentInstallationResourceList(Long customerID) throws DataAccessException {
        List resourceList = new ArrayList();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AgentContact"));
        selectQuery.addJoin(new Join("AgentContact", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("Resource", "SecurityManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("Resource", "BranchMemberResourceRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
        // Outer join so that branch offices without a distribution server can be picked out below
        selectQuery.addJoin(new Join("BranchOfficeDetails", "DisServerDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.LEFT_JOIN));
        Criteria crit = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), new Integer[]{1,2}, QueryConstants.IN));
        crit = crit.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL));
        // Comparing the outer-joined column with null keeps only rows where no DisServerDetails
        // row was joined.
        crit = crit.and(new Criteria(Column.getColumn("DisServerDetails", "BRANCH_OFFICE_ID"), null, QueryConstants.EQUAL));
        selectQuery.setCriteria(crit);
        selectQuery.addSelectColumn(new Column("AgentContact", "RESOURCE_ID"));
        // Caps the batch at 50 rows; when more match, the sort on LAST_CONTACT_TIME decides which
        // 50 are taken.
        selectQuery.setRange(new Range(0, 50));
        SortColumn sortColumn = new SortColumn(new Column("AgentContact", "LAST_CONTACT_TIME"), true);
        selectQuery.addSortColumn(sortColumn);
        DataObject dataObject = DataAccess.get(selectQuery);
        if (!dataObject.isEmpty()) {
            // Only AgentContact.RESOURCE_ID is selected, so the list holds those IDs, which
            // executeTask parses as longs.
            resourceList = DBUtil.getColumnValuesAsList(dataObject.getRows("AgentContact"), "RESOURCE_ID");
        }
        return resourceList;
    }
}
