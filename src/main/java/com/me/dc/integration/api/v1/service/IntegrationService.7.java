package com.me.dc.integration.api.v1.service;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.integration.servicenow.sgc.batch.SGCBatchProcessorTask;
import com.adventnet.sym.server.integration.servicenow.sgc.batch.util.SGCBatchUtil;
import com.adventnet.sym.server.integration.servicenow.util.ServiceNowUtil;
import com.adventnet.sym.server.mesolutions.task.CleanUpUnmanagedSDPAssetTask;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.integration.core.IntegrationDBUtil;
import com.me.dc.integration.factory.IntegrationServiceInterface;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.scheduler.SchedulerProviderInterface;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

/**
 * Dispatches integration settings to the ServiceNow or solution parameter stores and answers
 * add-on and privilege checks; results go back in a map under "result", "addonStatus" or "status".
 */
public class IntegrationService implements IntegrationServiceInterface {
    
    private static String sourceClass = IntegrationService.class.getName();
    private Logger logger = Logger.getLogger("IntegrationService");
    
    @Override
    public Hashtable addIntegrationParam(DCUser user, String param_name, String param_value) {
        final Hashtable responseMap = new Hashtable();
        final ServiceNowUtil util = ServiceNowUtil.getInstance();
        
        try {
            if (param_name != null && param_value != null) {
                if (param_name.equalsIgnoreCase("MODELID_POSTING_NEWFLOW")) {
                    util.updateServiceNowParameter("MODELID_POSTING_NEWFLOW", param_value);
                } else if (param_name.equalsIgnoreCase("IS_SWITCH_TO_SERVER") && Boolean.valueOf(param_value)) {
                    util.updateServiceNowParameter("IS_SWITCH_TO_SERVER", param_value);
                } else if (param_name.equalsIgnoreCase("MODIFY_PERIODIC_TIME")) {
                    // Clearing the cache first makes the next read return the stored period, not a
                    // cached one. The incoming param_value is not used on this branch.
                    ApiFactoryProvider.getCacheAccessAPI().removeCache("modifyPeriodicTime");
                    final String time_in_hrs = SolutionUtil.getInstance().getIntegrationParamsValue("modifyPeriodicTime");
                    // Reschedule the unmanaged SDP asset cleanup only for periods of at least 24 hours
                    if (time_in_hrs != null && !time_in_hrs.isEmpty() && StringUtils.isNumeric(time_in_hrs) && Integer.parseInt(time_in_hrs) >= 24) {
                        final SchedulerProviderInterface schedulerAPI = ApiFactoryProvider.getSchedulerAPI();
                        new CleanUpUnmanagedSDPAssetTask();
                        if (schedulerAPI.isScheduleCreated("RemoveUnmanagedSDPAssetScheduler") && SolutionUtil.getInstance().isBundledIntegration()) {
                            final SchedulerProviderInterface schedulerAPI1 = ApiFactoryProvider.getSchedulerAPI();
                            new CleanUpUnmanagedSDPAssetTask();
                            // The existing schedule is removed before it is recreated with the new
                            // period.
                            schedulerAPI1.removeScheduler("RemoveUnmanagedSDPAssetScheduler");
                            new CleanUpUnmanagedSDPAssetTask().createOrUpdateRemoveUnmanagedSDPAssetTask(time_in_hrs, 1);
                            // After rescheduling, the stored value is no longer numeric, so
                            // repeating the call does nothing until a new period is stored.
                            SolutionUtil.getInstance().updateIntegrationParameter("modifyPeriodicTime", "Task Rescheduled");
                        }
                    }
                } else if (param_name.equalsIgnoreCase("INTEGRATION_DISABLED")) {
                    SolutionUtil.getInstance().updateIntegrationParameter("INTEGRATION_DISABLED", param_value);
                } else if (param_name.equalsIgnoreCase("showSGCBanner")) {
                    // parseBoolean treats anything but "true" (any case) as false. A null user
                    // throws and gives "failed".
                    ServiceNowUtil.getInstance().setSgcBannerStatus(user.getUserID(), Boolean.parseBoolean(param_value));
                } else if (param_name.equalsIgnoreCase("MSP_BUNDLED")) {
                    SolutionUtil.getInstance().updateIntegrationParameter("MSP_BUNDLED", param_value);
                } else if (param_name.equalsIgnoreCase("SKIP_CUSTOMER_ASSOCIATION")) {
                    SolutionUtil.getInstance().updateIntegrationParameter("SKIP_CUSTOMER_ASSOCIATION", param_value);
                } else if (param_name.equalsIgnoreCase("ONPREM_DIRECT")) {
                    SolutionUtil.getInstance().updateIntegrationParameter("ONPREM_DIRECT", param_value);
                } else if (param_name.equalsIgnoreCase("CUSTOM_ASSET_TAG_FIELD")) {
                    util.updateServiceNowParameter("CUSTOM_ASSET_TAG_FIELD", param_value);
                } else if (param_name.equalsIgnoreCase("CUSTOM_ASSIGNED_TO_FIELD")) {
                    util.updateServiceNowParameter("CUSTOM_ASSIGNED_TO_FIELD", param_value);
                } else if (param_name.equalsIgnoreCase("SERVICENOW_USERMAPPING_CRITERIA")) {
                    util.updateServiceNowParameter("SERVICENOW_USERMAPPING_CRITERIA", param_value);
                } else if (param_name.equalsIgnoreCase("SGC_BATCH_SIZE")) {
                    // Non-numeric input throws NumberFormatException and the result is "failed".
                    // Zero and negatives are rejected just below.
                    final int batchSize = Integer.parseInt(param_value);
                    if (batchSize <= 0) {
                        throw new Exception("Batch Size is invalid");
                    }
                    SGCBatchUtil.setBatchSize(batchSize);
                } else if (param_name.equalsIgnoreCase("SGC_BATCH_SCHEDULER_INTERVAL")) {
                    if (ServiceNowUtil.getInstance().getIsServiceGraphEnabled() && ServiceNowUtil.getInstance().isAssetDataSyncEnabled()) {
                        final int minuteInterval = Integer.parseInt(param_value);
                        if (minuteInterval <= 0) {
                            throw new Exception("Scheduler interval is invalid");
                        }
                        // Storing the parsed int normalises the text, so "+05" is saved as "5".
                        ServiceNowUtil.getInstance().updateServiceNowParameter("SGC_BATCH_SCHEDULER_INTERVAL", String.valueOf(minuteInterval));
                        SGCBatchProcessorTask.setSchedulerState(true);
                    }
                    else {
                        // This path only logs. No "result" is set here, so the caller still
                        // receives "success".
                        logger.log(Level.SEVERE, "Unable to update batch scheduler interval - Service Graph Connector is not enabled");
                    }
                }
                else if (param_name.equalsIgnoreCase("AP_SUPPORTED_MODULES")) {
                    SolutionUtil.getInstance().updateIntegrationParameter("AP_SUPPORTED_MODULES", param_value);
                }
                else if (CustomerInfoUtil.getInstance().isMSP() && param_name.equalsIgnoreCase("ASSET_SYNC_CUST_IDS")) {
                    final String[] customerIdStrArr = param_value.split(",");
                    final Set<Long> customerIds = new HashSet<>();
                    final StringBuilder validatedCustomerIdStr = new StringBuilder();
                    // One unknown or unparseable ID aborts the whole update and nothing is stored.
                    // An empty entry, as in "3,,5", fails parseLong.
                    for (final String customerIdStr : customerIdStrArr) {
                        final Long customerId = Long.parseLong(customerIdStr.trim());
                        final String customerName = CustomerInfoUtil.getInstance().getCustomerName(customerId);
                        if (customerName == null || customerName.isEmpty()) {
                            throw new Exception("CustomerID - " + customerId + " is invalid");
                        }
                        // Duplicates are dropped and first-seen order is kept. For example, "3,
                        // 5,3" becomes "3,5".
                        if(!customerIds.contains(customerId)) {
                            customerIds.add(customerId);
                            validatedCustomerIdStr.append(customerId).append(",");
                        }
                    }
                    if (validatedCustomerIdStr.length() > 0) {
                        // The substring strips the trailing comma added by the loop.
                        ServiceNowUtil.getInstance().updateServiceNowParameter("ASSET_SYNC_CUST_IDS", validatedCustomerIdStr.substring(0, validatedCustomerIdStr.length() - 1));
                    }
                } else {
                    final String result = "Invalid Parameter Name";
                    responseMap.put("result", result);
                }
                // "success" is written only when no earlier branch put a result.
                if (!responseMap.containsKey("result")) {
                    final String result = "success";
                    responseMap.put("result", result);
                }
            }
        } catch (final Exception e) {
            SyMLogger.error(this.logger, IntegrationService.sourceClass, "addIntegrationParam", "Exception occurred while adding Custom Integrationparam ", e);
            final String result = "failed";
            responseMap.put("result", result);
        }
        return responseMap;
    }
    
    @Override
    public Hashtable updateIntegParam(String param_name, String param_value) throws DCAPIException {
        final Hashtable responseMap = new Hashtable();
        boolean status = false;
        try {
            this.logger.log(Level.INFO, "updateIntegParam method invoked for param_name : {0}", param_name);
            // Only "true" or "false" in any case is accepted. Any other value, or an unhandled
            // name, reports "failed".
            if (param_name != null && param_value != null && (param_value.equalsIgnoreCase(Boolean.TRUE.toString()) || param_value.equalsIgnoreCase(Boolean.FALSE.toString()))) {
                if (param_name.equalsIgnoreCase("MSP_BUNDLED")) {
                    // MSP_BUNDLED is stored in lowercase, while SKIP_CUSTOMER_ASSOCIATION below is
                    // stored exactly as given.
                    SolutionUtil.getInstance().updateIntegrationParameter("MSP_BUNDLED", param_value.toLowerCase());
                    status = true;
                } else if (param_name.equalsIgnoreCase("SKIP_CUSTOMER_ASSOCIATION")) {
                    SolutionUtil.getInstance().updateIntegrationParameter("SKIP_CUSTOMER_ASSOCIATION", param_value);
                    status = true;
                }
            }
        } catch (final Exception e) {
            // Failures are logged and reported as "failed" rather than thrown.
            this.logger.log(Level.WARNING, "exception in updateIntegParam for param_name : {0}. {1}", new Object[] { param_name, e });
        }
        final String result = status ? "success" : "failed";
        responseMap.put("result", result);
        return responseMap;
    }
    
    @Override
    public Hashtable setAssetLimit(String limit) {
        final ServiceNowUtil util = ServiceNowUtil.getInstance();
        // The limit string is stored as given, with no parsing or range check.
        util.updateServiceNowParameter("ASSET_LIMIT", limit);
        return null;
    }
    
    @Override
    public Hashtable checkJiraAddonStatus() throws DCAPIException {
        final Hashtable response = new Hashtable();
        int code = 0;
        try {
            code = IntegrationDBUtil.getInstance().checkAddOnStatus();
        } catch (final Exception e) {
            SyMLogger.error(this.logger, IntegrationService.sourceClass, "checkjiraddonstatus", "Exception occurred while checking jiraaddon status", e);
            // Any lookup failure reaches the client as a generic internal error. Details go only
            // to the log.
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal Error occurred, please refer logs", new String[0]);
        }
        response.put("addonStatus", code);
        return response;
    }

    @Override
    public Hashtable checkServicenowPrivileges(DCUser user, Long customerID) throws DCAPIException {
        final Hashtable response = new Hashtable();
        String responseStr = "";
        try {
            // With Service Graph enabled, the per-customer database check is skipped and a fixed
            // status is reported.
            if(ServiceNowUtil.getInstance().getIsServiceGraphEnabled()) {
                responseStr = "Table access enabled for web services";
            } else {
                responseStr = IntegrationDBUtil.getInstance().checkServicenowPrivileges(customerID, user.getLoginID());
            }
        } catch (Exception e) {
            SyMLogger.error(this.logger, IntegrationService.sourceClass, "checkServicenowPrivileges", "Exception occurred while checking servicenow privileges", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal Error occurred, please refer logs", new String[0]);
        }
        response.put("status", responseStr);
        return response;
    }
}
