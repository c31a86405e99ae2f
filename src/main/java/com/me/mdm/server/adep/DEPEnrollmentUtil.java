package com.me.mdm.server.adep;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomGroupDetails;
import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerProviderInterface;
import com.me.mdm.server.device.api.model.ABMSyncScheduleResponseModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Apple Business Manager (DEP) enrollment bookkeeping: the customer's daily ABM sync schedule,
 * which runs ABMSyncTask, and the customers' ABM servers (DEPTokenDetails, one row per server
 * token; a DEP template group names its token in EnrollmentTemplateGroup.DEP_TOKEN_ID).
 */
public class DEPEnrollmentUtil {

    private static final Logger LOGGER = Logger.getLogger("MDMEnrollment");

    /** Name of the customer's daily ABM sync schedule. */
    public static String getABMSyncScheduleName(Long customerId) {
        return "ABMSyncSchedule_" + customerId;
    }

    /**
     * Creates, or moves to the new time, the customer's daily ABM sync schedule. dailyTime is the
     * time of day, HH:mm or HH:mm:ss.
     */
    public void updateABMSyncScheduler(Long customerId, String userName, String dailyTime) {
        String scheduleName = getABMSyncScheduleName(customerId);
        HashMap schedulerProps = new HashMap();
        schedulerProps.put("schedulerName", scheduleName);
        schedulerProps.put("taskName", "ABMSyncTask");
        schedulerProps.put("className", "com.me.mdm.server.adep.ABMSyncTask");
        schedulerProps.put("description", "Daily sync of the Apple Business Manager devices of the customer");
        schedulerProps.put("customerID", String.valueOf(customerId));
        schedulerProps.put("owner", userName);
        schedulerProps.put("schType", "Daily");
        schedulerProps.put("time", dailyTime);
        SchedulerProviderInterface scheduler = ApiFactoryProvider.getSchedulerAPI();
        if (scheduler.isScheduleCreated(scheduleName)) {
            scheduler.updatePeriodicSchedule(schedulerProps);
        } else {
            scheduler.createScheduler(schedulerProps);
        }
        LOGGER.log(Level.INFO, "ABM sync of customer {0} scheduled daily at {1} by {2}", new Object[]{customerId, dailyTime, userName});
    }

    /** The customer's daily sync time and the next run; empty when no schedule is set. */
    public ABMSyncScheduleResponseModel fetchABMSyncScheduler(Long customerId) {
        ABMSyncScheduleResponseModel response = new ABMSyncScheduleResponseModel();
        HashMap values = ApiFactoryProvider.getSchedulerAPI().getScheduledValues(getABMSyncScheduleName(customerId));
        if (values != null) {
            response.setDailyTime((String) values.get("time"));
            Object next = values.get("nextScheduledTime");
            if (next != null) {
                response.setNextScanTime((Long) next);
            }
        }
        return response;
    }

    /** The ids of the customer's ABM server tokens. */
    public static ArrayList<Long> getAllDepTokenIds(long customerId) throws Exception {
        ArrayList<Long> tokenIds = new ArrayList<Long>();
        DataObject dataObject = MDMUtil.getPersistence().get("DEPTokenDetails",
                new Criteria(Column.getColumn("DEPTokenDetails", "CUSTOMER_ID"), customerId, 0));
        for (Iterator iterator = dataObject.getRows("DEPTokenDetails"); iterator.hasNext(); ) {
            tokenIds.add(Long.valueOf(String.valueOf(((Row) iterator.next()).get("DEP_TOKEN_ID"))));
        }
        return tokenIds;
    }

    /** The ABM servers the criteria selects (all of them for null): per server its DEPTokenDetails columns (ORG_TYPE, ORG_NAME...). */
    public static JSONArray getDEPServerDetails(Criteria criteria) throws Exception {
        JSONArray servers = new JSONArray();
        DataObject dataObject = MDMUtil.getPersistence().get("DEPTokenDetails", criteria);
        for (Iterator iterator = dataObject.getRows("DEPTokenDetails"); iterator.hasNext(); ) {
            Row row = (Row) iterator.next();
            JSONObject server = new JSONObject();
            for (Object column : row.getColumns()) {
                Object value = row.get(String.valueOf(column));
                if (value != null) {
                    server.put(String.valueOf(column), value);
                }
            }
            servers.put(server);
        }
        return servers;
    }

    /**
     * The ABM server token of the DEP template group, or of the group of the template (template and
     * group ids are drawn from one sequence); null when it has none.
     */
    public static Long getDEPTokenIDForTemplateID(Long templateGroupId) throws Exception {
        DataObject templateDO = MDMUtil.getPersistence().get("EnrollmentTemplate",
                new Criteria(Column.getColumn("EnrollmentTemplate", "TEMPLATE_ID"), templateGroupId, 0));
        if (!templateDO.isEmpty()) {
            templateGroupId = Long.valueOf(String.valueOf(templateDO.getFirstValue("EnrollmentTemplate", "TEMPLATE_GROUP_ID")));
        }
        DataObject dataObject = MDMUtil.getPersistence().get("EnrollmentTemplateGroup",
                new Criteria(Column.getColumn("EnrollmentTemplateGroup", "TEMPLATE_GROUP_ID"), templateGroupId, 0));
        Object tokenId = dataObject.isEmpty() ? null : dataObject.getFirstValue("EnrollmentTemplateGroup", "DEP_TOKEN_ID");
        return tokenId == null ? null : Long.valueOf(String.valueOf(tokenId));
    }

    /** The ABM server token of the customer's DEP template group; null when it has none. */
    public static Long getDepTokenForTemplateGroupId(Long templateGroupId, Long customerId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("EnrollmentTemplateGroup", "TEMPLATE_GROUP_ID"), templateGroupId, 0)
                .and(new Criteria(Column.getColumn("EnrollmentTemplateGroup", "CUSTOMER_ID"), customerId, 0));
        DataObject dataObject = MDMUtil.getPersistence().get("EnrollmentTemplateGroup", criteria);
        Object tokenId = dataObject.isEmpty() ? null : dataObject.getFirstValue("EnrollmentTemplateGroup", "DEP_TOKEN_ID");
        return tokenId == null ? null : Long.valueOf(String.valueOf(tokenId));
    }

    /**
     * Creates the hidden device group (GROUP_TYPE 6, not editable) of a new ABM server token: the
     * devices enrolled through the token's template are kept in it. It is named after the token's
     * server. Returns the group's id.
     */
    public static Long createNewCustomGroupForDEPToken(Long depTokenId, Long customerId) throws Exception {
        DataObject tokenDO = MDMUtil.getPersistence().get("DEPTokenDetails",
                new Criteria(Column.getColumn("DEPTokenDetails", "DEP_TOKEN_ID"), depTokenId, 0));
        Object serverName = tokenDO.isEmpty() ? null : tokenDO.getFirstValue("DEPTokenDetails", "SERVER_NAME");
        CustomGroupDetails details = new CustomGroupDetails();
        details.customerId = customerId;
        details.groupName = (serverName == null ? "ABM server " + depTokenId : String.valueOf(serverName)) + " devices";
        details.groupDescription = "Devices of the ABM server token " + depTokenId;
        details.groupType = 6;
        details.isEditable = false;
        details.resourceIds = new Long[0];
        Long groupId = new CustomGroupingHandler().addGroup(details);
        LOGGER.log(Level.INFO, "Hidden group {0} created for ABM token {1} of customer {2}", new Object[]{groupId, depTokenId, customerId});
        return groupId;
    }
}
