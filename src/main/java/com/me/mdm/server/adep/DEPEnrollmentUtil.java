package com.me.mdm.server.adep;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomGroupDetails;
import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerProviderInterface;
import com.me.devicemanagement.framework.server.util.SyMUtil;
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
                new Criteria(Column.getColumn("DEPTokenDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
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
                new Criteria(Column.getColumn("EnrollmentTemplate", "TEMPLATE_ID"), templateGroupId, QueryConstants.EQUAL));
        if (!templateDO.isEmpty()) {
            templateGroupId = Long.valueOf(String.valueOf(templateDO.getFirstValue("EnrollmentTemplate", "TEMPLATE_GROUP_ID")));
        }
        DataObject dataObject = MDMUtil.getPersistence().get("EnrollmentTemplateGroup",
                new Criteria(Column.getColumn("EnrollmentTemplateGroup", "TEMPLATE_GROUP_ID"), templateGroupId, QueryConstants.EQUAL));
        Object tokenId = dataObject.isEmpty() ? null : dataObject.getFirstValue("EnrollmentTemplateGroup", "DEP_TOKEN_ID");
        return tokenId == null ? null : Long.valueOf(String.valueOf(tokenId));
    }

    /** The ABM server token of the customer's DEP template group; null when it has none. */
    public static Long getDepTokenForTemplateGroupId(Long templateGroupId, Long customerId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("EnrollmentTemplateGroup", "TEMPLATE_GROUP_ID"), templateGroupId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("EnrollmentTemplateGroup", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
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
                new Criteria(Column.getColumn("DEPTokenDetails", "DEP_TOKEN_ID"), depTokenId, QueryConstants.EQUAL));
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

    /**
     * Server parameter set to "true" when the ABM profiles must be sent again (the server's NAT
     * address or the supervision identity changed); cleared once they were.
     */
    public static final String ABM_PROFILE_UPDATE_REQUIRED = "ABMProfileUpdateRequired";

    /** Whether the ABM profiles wait to be sent again (ABM_PROFILE_UPDATE_REQUIRED). */
    public static boolean isABMProfileUpdateReq() {
        return Boolean.parseBoolean(SyMUtil.getSyMParameter(ABM_PROFILE_UPDATE_REQUIRED));
    }

    /**
     * Sends every saved ABM profile (DEPEnrollmentProfile) of every customer again to its token's
     * server, and clears ABM_PROFILE_UPDATE_REQUIRED when all went through. Apple's service is
     * outside this server: no request is sent, each profile counts as not sent, and the flag
     * stays for the next run.
     */
    public static void performDEPProfileUpdate() throws Exception {
        DataObject dataObject = MDMUtil.getPersistence().get("DEPEnrollmentProfile", (Criteria) null);
        int notSent = 0;
        for (Iterator iterator = dataObject.getRows("DEPEnrollmentProfile"); iterator.hasNext(); ) {
            Row row = (Row) iterator.next();
            LOGGER.log(Level.WARNING, "ABM profile of token {0} of customer {1} not sent: Apple's service is outside this server",
                    new Object[]{row.get("DEP_TOKEN_ID"), row.get("CUSTOMER_ID")});
            notSent++;
        }
        if (notSent == 0) {
            SyMUtil.deleteSyMParameter(ABM_PROFILE_UPDATE_REQUIRED);
        }
        LOGGER.log(Level.INFO, "ABM profile update: {0} profile(s) not sent", notSent);
    }

    /**
     * Syncs the devices of the ABM server tokens the criteria selects (isCustomizedSync: run by
     * the customer's own ABM sync schedule). Only uploaded tokens whose access token has not
     * expired are synced; the others are logged and skipped. Apple's service is outside this
     * server: no request is sent and each token's sync counts as failed.
     */
    public static void syncDEPToken(Criteria criteria, boolean isCustomizedSync) throws Exception {
        DataObject dataObject = MDMUtil.getPersistence().get("DEPTokenDetails", criteria);
        long now = System.currentTimeMillis();
        for (Iterator iterator = dataObject.getRows("DEPTokenDetails"); iterator.hasNext(); ) {
            Row row = (Row) iterator.next();
            Object tokenId = row.get("DEP_TOKEN_ID");
            Object expiry = row.get("ACCESS_TOKEN_EXPIRY_DATE");
            if (row.get("UPLOADED_TIME") == null) {
                LOGGER.log(Level.INFO, "ABM token {0} not uploaded yet; not synced", tokenId);
            } else if (expiry != null && Long.parseLong(String.valueOf(expiry)) < now) {
                LOGGER.log(Level.WARNING, "ABM token {0} has expired; not synced", tokenId);
            } else {
                LOGGER.log(Level.WARNING, "ABM sync of token {0} (customized schedule: {1}) failed: Apple's service is outside this server",
                        new Object[]{tokenId, isCustomizedSync});
            }
        }
    }
}
