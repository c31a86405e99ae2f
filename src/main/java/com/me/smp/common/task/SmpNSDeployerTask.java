/*
 * Runs as a scheduled task: executeTask gathers the target computers, asks the notification
 * service which of them are live, and sends the request to each live one through
 * AgentRequestHandler, counting the sends that succeed. Only live computers are contacted here.
 * Errors never leave the task: a failure of the whole run is logged as severe, and a failure for
 * one computer only makes its send count as not done.
 */
package com.me.smp.common.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.agent.request.AgentRequestHandler;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Pushes a security module's agent request (a policy deployment) through the notification
 * service to the computers that are live, so they act on it without waiting for their next
 * refresh. The computers are "computerList" when given, else the members of the custom group
 * "resourceID"; "agentRequestCommand" is the request sent, with "REQUEST_DO" passed on when given.
 */
public class SmpNSDeployerTask implements SchedulerExecutionInterface {

    private static final Logger LOGGER = Logger.getLogger("SecurityAddonLogger");

    @Override
    public void executeTask(Properties props) {
        Object customGroupId = props.get("resourceID");
        try {
            List<Long> computers = new ArrayList<>();
            Object computerList = props.get("computerList");
            if (computerList != null) {
                computers.addAll((List<Long>) computerList);
            }
            // The group members are read only when no non-empty computerList was given, so an
            // explicit list wins over resourceID.
            if (computers.isEmpty() && customGroupId != null) {
                DataObject membersDO = SyMUtil.getPersistence().get("CustomGroupMemberRel", new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), customGroupId, QueryConstants.EQUAL));
                for (Object memberId : DBUtil.getColumnValuesAsList(membersDO.getRows("CustomGroupMemberRel"), "MEMBER_RESOURCE_ID")) {
                    computers.add((Long) memberId);
                }
            }
            // A missing agentRequestCommand fails the unboxing with a NullPointerException, which
            // the catch below logs, and nothing is sent.
            int agentRequestCommand = (Integer) props.get("agentRequestCommand");
            Properties agentProps = new Properties();
            // Copied only when set, because Properties, being a Hashtable, rejects a null value.
            if (props.get("REQUEST_DO") != null) {
                agentProps.put("REQUEST_DO", props.get("REQUEST_DO"));
            }
            int nsDeployCount = 0;
            // With no computers the service is not asked and the loop below is skipped.
            List<Long> liveComputers = computers.isEmpty() ? null : DCApiFactoryProvider.getNotificationServiceAPI().getLiveResourceList(computers.toArray(new Long[0]));
            if (liveComputers != null) {
                for (Long computerId : liveComputers) {
                    if (initiateNSRequest(computerId, agentRequestCommand, agentProps)) {
                        nsDeployCount++;
                    }
                }
            }
            // For example, 5 computers of which 3 are live and 2 sends succeed log "2 out of 5".
            LOGGER.log(Level.INFO, "{0} out of {1} computers deployed via NS", new Object[]{nsDeployCount, computers.size()});
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in pushing the policy via NS for " + customGroupId, ex);
        }
    }

    /**
     * True only when NIO is enabled and sendRequest returns true; any exception is logged at
     * FINEST and gives false, so the loop goes on to the next computer.
     */
    private boolean initiateNSRequest(Long computerId, int agentRequestCommand, Properties agentProps) {
        try {
            AgentRequestHandler agentRequestHandler = AgentRequestHandler.getInstance();
            if (agentRequestHandler.isNIOEnabled()) {
                return agentRequestHandler.sendRequest(computerId, agentRequestCommand, agentProps, Boolean.FALSE);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.FINEST, "Exception in pushing the policy via NS", ex);
        }
        return false;
    }
}
