/*
 * Keeps per-user review banner state in sync on a recurring schedule. initialiseTask creates or
 * re-periods the hourly scheduler that later calls executeTask. executeTask stops early when the
 * banner is disabled or the setup is not applicable. Otherwise it first decides which active,
 * long-standing users meet the module criteria and stores that flag as a user parameter. It then
 * reads BannerContentUserStatus rows, asks ProductBannerUtil for their remote review statuses and
 * writes each returned status back to its row. Each stage catches its own exceptions, logs them
 * and counts them through ProductBannerUtil.incrementExceptionsCount, so a failing stage does not
 * stop the next one.
 */
package com.me.ems.onpremise.productbanner.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.scheduler.SchedulerProviderInterface;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.utils.FrameworkConfigurations;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The scheduler created in initialiseTask stores this class's canonical name as its className, and
 * executeTask is the method it invokes on each run.
 */
public class ProductReviewBannerSyncTask implements SchedulerExecutionInterface {
    private static final Logger logger = Logger.getLogger(ProductReviewBannerSyncTask.class.getName());

    /**
     * Sync period in hours, used when the framework configuration has no
     * v2_product_banner_sync_scheduler_frequency value.
     */
    private static final Long DEFAULT_SCHEDULER_FREQUENCY = 24L;

    /**
     * Creates the sync scheduler, or updates its period when the configured frequency has changed.
     */
    public void initialiseTask() {
        try {
            SchedulerProviderInterface schedulerAPI = ApiFactoryProvider.getSchedulerAPI();
            // The stored period is compared below against the configured hours converted to
            // seconds. A null result is handled as meaning the V2BannerSyncTask scheduler has not
            // been created yet.
            Long schedulerLastUpdatedFrequency = schedulerAPI.getPeriodicTimePeriod(ApiFactoryProvider.getSchedulerAPI().getTaskIDForSchedule("V2BannerSyncTask"));
            long frequencyToBeUpdated = FrameworkConfigurations.getFrameworkConfigurations().optLong("v2_product_banner_sync_scheduler_frequency",DEFAULT_SCHEDULER_FREQUENCY);

            if (schedulerLastUpdatedFrequency == null) {
                // First run: the scheduler is created with every property the framework needs, and
                // the period is the configured hours.
                logger.log(Level.INFO, "Going to create ProductReviewBannerSyncTask with frequency as : " +  frequencyToBeUpdated + " hours");
                HashMap<String, String> schedulerProps = new HashMap<>();
                schedulerProps.put("workEngineId", "V2BannerSyncTask");
                schedulerProps.put("operationType", String.valueOf(5007));
                schedulerProps.put("workflowName", "V2BannerSyncTask");
                schedulerProps.put("schedulerName", "V2BannerSyncTask");
                schedulerProps.put("taskName", "V2BannerSyncTask");
                schedulerProps.put("className", ProductReviewBannerSyncTask.class.getCanonicalName());
                schedulerProps.put("description", "ProductReviewBannerSyncTask scheduled to execute every " +  frequencyToBeUpdated + " hours");
                schedulerProps.put("schType", "Hourly");
                schedulerProps.put("timePeriod", String.valueOf(frequencyToBeUpdated));
                schedulerProps.put("unitOfTime", "hours");
                schedulerProps.put("skip_missed_schedule", "false");
                schedulerAPI.createScheduler(schedulerProps);
            } else if (schedulerLastUpdatedFrequency != TimeUnit.HOURS.toSeconds(frequencyToBeUpdated)) {
                // Reached when the stored period differs from the configured hours in seconds.
                // With 24 hours the target is 86400, so a stored 43200 triggers this update. The
                // Long unboxes, so the comparison is numeric, not by reference.
                HashMap<String, Object> schedulerProps = new HashMap<>(6);
                schedulerProps.put("SCHEDULE_NAME","V2BannerSyncTask");
                // The configured long is narrowed to int for the TIME_PERIOD property.
                schedulerProps.put("TIME_PERIOD", (int) frequencyToBeUpdated);
                schedulerProps.put("UNIT_OF_TIME", "hours");
                // The new period counts from the moment of the update.
                schedulerProps.put("START_DATE", new Timestamp(System.currentTimeMillis()));
                schedulerAPI.updatePeriodicSchedule(schedulerProps);
                logger.log(Level.INFO, "ProductReviewBannerSyncTask updated with frequency as : " +  frequencyToBeUpdated + " hours");
            } else {
                logger.log(Level.INFO, "ProductReviewBannerSyncTask scheduler already initialised");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while initialising ProductReviewBannerSyncTask : ",ex);
            // The counter key is EXCEPTIONS.107. followed by the message. String.valueOf turns a
            // null message into the text null rather than failing inside the handler.
            ProductBannerUtil.incrementExceptionsCount("EXCEPTIONS".concat(".").concat("107").concat(".").concat(String.valueOf(ex.getMessage())));
        }
    }

    @Override
    public void executeTask(Properties props) {
        logger.log(Level.INFO, "Executing ProductReviewBannerSyncTask...");

        // A missing parameter parses as false, so the sync runs unless the flag is exactly true,
        // ignoring case.
        boolean isBannerDisabled = Boolean.parseBoolean(SyMUtil.getSyMParameter("DISABLE_PRODUCT_BANNER"));
        if (isBannerDisabled) {
            logger.log(Level.INFO, "Stop ProductReviewBannerSyncTask since Banner has disabled in this setup...");
            return;
        }

        Boolean isSetupApplicable = ProductBannerUtil.enableV2Banner();
        logger.log(Level.INFO, "isSetupApplicable for v2Banner : " + isSetupApplicable);
        if(!isSetupApplicable){
            return;
        }

        // User evaluation runs before the status fetch. Both methods swallow their own exceptions,
        // so the fetch still runs when user evaluation fails.
        updateApplicableUsersForReviewBanner();

        fetchReviewStatusFromZC();

        logger.log(Level.INFO, "Execution completed ProductReviewBannerSyncTask...");
    }

    /**
     * Updates the single banner row identified by banner name and login ID. CLOSED_AT is stamped
     * only for REVIEWED or INVALID_REVIEW, compared case-insensitively. Any other status changes
     * BANNER_STATUS alone.
     */
    private void updateZCDataToDB(BannerZCData bannerZCData, String reviewStatus) {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("BannerContentUserStatus");
            Criteria bannerNameCriteria = new Criteria(new Column("BannerContentUserStatus", "BANNER_NAME"), bannerZCData.getBannerName(), 0);
            Criteria loginIDCriteria = new Criteria(new Column("BannerContentUserStatus", "LOGIN_ID"), bannerZCData.getLoginID(), 0);
            updateQuery.setCriteria(bannerNameCriteria.and(loginIDCriteria));

            if (reviewStatus.equalsIgnoreCase("REVIEWED") || reviewStatus.equalsIgnoreCase("INVALID_REVIEW")) {
                updateQuery.setUpdateColumn("CLOSED_AT", System.currentTimeMillis());
            }
            updateQuery.setUpdateColumn("BANNER_STATUS", reviewStatus);

            // A null bannerZCData or reviewStatus raises an exception before this point. It is
            // caught below, so the caller's loop moves on to the next response entry.
            SyMUtil.getPersistence().update(updateQuery);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception while updating creator data to DB ... \n", ex);
            ProductBannerUtil.incrementExceptionsCount("EXCEPTIONS".concat(".").concat("110").concat(".").concat(String.valueOf(ex.getMessage())));
        }
    }

    private void fetchReviewStatusFromZC()  {
        try {

            // Entries are keyed by review ID, product name and banner name joined with
            // underscores, e.g. r1_P_B. Rows that produce the same key collapse to the last one
            // read.
            Map<String, BannerZCData> bannerZCDataList = new HashMap<>();
            String productName = LicenseProvider.getInstance().getProductName();

            // rows whose status is not yet one of the final states
            Criteria reviewStatusCriteria = new Criteria(Column.getColumn("BannerContentUserStatus", "BANNER_STATUS"), new String[]{"REVIEWED", "DO_NOT_SHOW", "INVALID_REVIEW"}, 9);
            DataObject bannerStatusDO = SyMUtil.getPersistence().get("BannerContentUserStatus", reviewStatusCriteria);

            if (bannerStatusDO != null && !bannerStatusDO.isEmpty()) {
                Iterator iterator = bannerStatusDO.getRows("BannerContentUserStatus");
                while (iterator.hasNext()) {
                    Row row = (Row) ((Row) iterator.next()).clone();
                    String bannerName = (String) row.get("BANNER_NAME");
                    // LOGIN_ID is read as a String and parsed. A non-numeric value throws, and the
                    // outer catch then abandons the whole fetch, including the remote call.
                    Long loginID = Long.parseLong((String) row.get("LOGIN_ID"));
                    // The review ID is looked up per user, so every banner row of one login shares
                    // the same review ID.
                    String reviewID = ProductBannerUtil.getOrGenerateReviewID(DMUserHandler.getUserIdForLoginId(loginID));
                    BannerZCData bannerZCData = new BannerZCData(bannerName, productName, reviewID, loginID);
                    bannerZCDataList.put(reviewID + "_" + productName + "_" + bannerName, bannerZCData);
                }

                // All collected entries go to ProductBannerUtil in one call, and the replies come
                // back as a nested JSON array.
                JSONArray responseJSONArray = ProductBannerUtil.getBannerStatusFromCreator(bannerZCDataList);
                // Only the first inner array of the response is processed.
                for (int i = 0; i < responseJSONArray.getJSONArray(0).length(); i++) {
                    JSONObject responseJSON = responseJSONArray.getJSONArray(0).getJSONObject(i);
                    String reviewStatus = (String) responseJSON.get("Review_Status");
                    // The key is rebuilt in the same format used to fill the map, so a reply
                    // updates a row only when its Review_Id, Product_Label and ReviewName all
                    // match a sent entry. Otherwise the lookup gives null.
                    String uniqueKey = responseJSON.get("Review_Id") + "_" + responseJSON.get("Product_Label") + "_" + responseJSON.get("ReviewName");
                    BannerZCData bannerZCData = bannerZCDataList.get(uniqueKey);
                    updateZCDataToDB(bannerZCData, reviewStatus);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception occurred while fetching review status from ZohoCreator...\n", ex);
            ProductBannerUtil.incrementExceptionsCount("EXCEPTIONS".concat(".").concat("109").concat(".").concat(String.valueOf(ex.getMessage())));
        }
    }
	
	/**
	 * Collects users who still need evaluation, pre-passes read-only users, and lets every
	 * registered listener adjust the shared list. It then persists each user's final flag.
	 */
	private void updateApplicableUsersForReviewBanner() {
        try {
            logger.log(Level.INFO, "Starts updateApplicableUsersForReviewBanner()");
            List<V2BannerUserToModuleCriteria> usersToModuleCriteriaStatus=new ArrayList<>();
			SelectQuery query = getApplicableUserQuery();
            // The query returns only active users created earlier than the configured day window.
            DataObject userDO = DataAccess.get(query);
			if(!userDO.isEmpty()){
                Iterator iterator = userDO.getRows("AaaLogin");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    Long userID = (Long) row.get("USER_ID");
                    // Users already stored as true are skipped and never re-evaluated. Users
                    // stored as false, or with no value yet, are evaluated again on every run.
                    if(Boolean.parseBoolean(SyMUtil.getUserParameter(userID, "Module_Criteria_Status"))){
                        continue;
                    }
					Long loginID = (Long) row.get("LOGIN_ID");
					// Fetches the AaaUser row joined to this login row to get the user's creation
					// time.
					Long userCreationTime=(Long) userDO.getRow("AaaUser", row).get("CREATEDTIME");
					boolean isReadOnlyUser = checkIsReadOnlyUser(loginID);
					V2BannerUserToModuleCriteria v2BannerUserToModuleCriteria = new V2BannerUserToModuleCriteria(userID, userCreationTime);
                    if (isReadOnlyUser) {
                        // A read-only user is marked as passed before any listener runs. Users
                        // with write or admin roles depend on the listeners to pass.
                        v2BannerUserToModuleCriteria.enableUserCriteriaPassed();
					}
                    usersToModuleCriteriaStatus.add(v2BannerUserToModuleCriteria);
				}
			}
            
			List<ProductBannerListener> productBannerListeners = ProductBannerUtil.getProductBannerListenerList();
			logger.log(Level.INFO, "No Of Module criteria available : " + productBannerListeners.size() );
			
			for(ProductBannerListener productBannerListener:productBannerListeners){
				logger.log(Level.INFO, "Invoking listener : " + productBannerListener.getClass().getName() );
				// Each listener receives the same mutable list in turn, so a later listener sees
				// changes made by earlier ones.
				productBannerListener.updateProductBannerCriteriaStatus(usersToModuleCriteriaStatus);
				logger.log(Level.INFO, "listener " + productBannerListener.getClass().getName() + " execution completed");
			}
			logger.log(Level.INFO, "Updating Module Criteria Status to UserParams..." );
			for(V2BannerUserToModuleCriteria userToModuleCriteriaStatus:usersToModuleCriteriaStatus){
				Long userID = userToModuleCriteriaStatus.getUserID();
				boolean isModuleCriteriaPassed = userToModuleCriteriaStatus.getIsUserCriteriaPassed();
				// Every collected user's flag is written, including false. A failure here stops
				// the remaining writes through the outer catch.
				updateBannerStatus(userID,isModuleCriteriaPassed);
			}
			logger.log(Level.INFO, "Module Criteria Status update completed..." );

        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception while updating v2 review banner data to DB : ", ex);
            ProductBannerUtil.incrementExceptionsCount("EXCEPTIONS".concat(".").concat("108").concat(".").concat(String.valueOf(ex.getMessage())));
        }
        logger.log(Level.INFO, "Ends updateApplicableUsersForReviewBanner()");
		
    }

    
    /**
     * Stores the flag as the text true or false, which the skip check parses on the next run.
     */
    private void updateBannerStatus(Long userID, Boolean isModuleCriteriaPassed) throws Exception{
        SyMUtil.updateUserParameter(userID, "Module_Criteria_Status",isModuleCriteriaPassed.toString());
    }
    
    /**
     * Returns true only when no authorized role name ends with Write or Admin. The loop stops at
     * the first such role, so each list holds at most one name. An empty role map yields true.
     */
    private boolean checkIsReadOnlyUser(Long loginID) {
        List<String> writePriv = new ArrayList<>();
        List<String> adminPriv = new ArrayList<>();
        Map<String, Long> authorizedRoleMap = DMUserHandler.getAuthorizedRolesForAccId(DMUserHandler.getAccountIdForLoginId(loginID));
        for (Map.Entry<String, Long> roleEntry :authorizedRoleMap.entrySet() ) {

            String roleName = roleEntry.getKey();
            if (roleName.endsWith("Write")) {
                writePriv.add(roleName);
                break;
            } else if (roleName.endsWith("Admin")) {
                adminPriv.add(roleName);
                break;
            }
        }

        return writePriv.isEmpty() && adminPriv.isEmpty();
    }

    /**
     * Builds a query over AaaLogin joined through AaaUser to AaaUserStatus on USER_ID, filtered to
     * ACTIVE status and a creation-time cutoff.
     */
    private SelectQuery getApplicableUserQuery() {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
		// All columns are selected so the caller can read AaaLogin, AaaUser and AaaUserStatus rows
		// from one DataObject.
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.addJoin(new Join("AaaLogin", "AaaUser", new String[] { "USER_ID"},new String[] { "USER_ID"}, 2));
		query.addJoin(new Join("AaaUser", "AaaUserStatus", new String[] { "USER_ID"},new String[] { "USER_ID"}, 2));
		Criteria statusCriteria = new Criteria(Column.getColumn("AaaUserStatus", "STATUS"), "ACTIVE", 0);
		// users created longer ago than the configured number of days
		Criteria creationTimeCriteria = new Criteria(Column.getColumn("AaaUser", "CREATEDTIME"), System.currentTimeMillis() - TimeUnit.DAYS.toMillis(FrameworkConfigurations.getFrameworkConfigurations().optInt("v2_product_banner_days_criteria_after_user_creation",30)), 7);
		query.setCriteria(statusCriteria.and(creationTimeCriteria));
		return query;
	}
}
