/*
 * Runs custom group operations as a scheduled task, and only the bulk delete (operation type 7503)
 * is handled. executeTask reads the group IDs, user, customer and a flag from the task properties
 * and passes them to deleteMultipleCustomGroups. That method deletes the groups one at a time and
 * publishes progress through CustomGroupCoreUtil. It keeps two caches up to date: a per-user map
 * of counts and an in-progress flag, and a shared set of the IDs being deleted at that moment.
 * Exceptions are logged and never thrown to the scheduler.
 */
package com.me.dc.customgroup.tasks;

import com.me.dc.customgroup.core.CustomGroupCoreUtil;
import com.me.dc.customgroup.core.SoMCGCoreFWUtil;
import com.me.dc.customgroup.core.SoMCustomGroupCoreUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomGroupsOperationsTask implements SchedulerExecutionInterface{

	private static final Logger cgLogger = Logger.getLogger("CustomGroupLogger");

	@Override
	public void executeTask(Properties taskProps) {
		Long userID = -1L;
		Long customerID = null;
		try {
			// A missing operationType makes the unboxing throw NullPointerException, which the
			// catch below logs.
			int cgOperationType = (Integer) taskProps.get("operationType");
			// 7503: multiple custom group delete task
			if (cgOperationType == 7503) {
				Set<Long> customGroupIDs = (Set) taskProps.get("cgResourceIds");
				String userName = (String) taskProps.get("userName");
				userID = (Long) taskProps.get("userID");
				customerID = (Long) taskProps.get("customerID");
				Boolean deleteAssociatedCGs = (Boolean) taskProps.get("deleteAssociatedGroups");
				// A missing flag means associated groups are not deleted.
				deleteAssociatedCGs = deleteAssociatedCGs != null ? deleteAssociatedCGs : Boolean.FALSE;
				// With a null or empty ID set nothing runs, so the progress cache is not touched.
				if(customGroupIDs != null && !customGroupIDs.isEmpty()) {
					deleteMultipleCustomGroups(customGroupIDs, deleteAssociatedCGs, userName, userID, customerID);
				}
			}
		}
		catch(Exception exception) {
			cgLogger.log(Level.WARNING, "Caught exception during CG Operations Task...", exception);
	   }	
	}

	private void deleteMultipleCustomGroups(Set<Long> customGroupIDs, Boolean deleteAssociatedGroups, String userName, Long userID, Long customerID) {
		cgLogger.log(Level.INFO, "--- Start Multiple CG Deletion ---");

		Map<String, String> multiCGDeleteCacheForUser = CustomGroupCoreUtil.getMultiCGDeleteCacheForUser(userID);
		Set<String> multiCGDeleteSetCache = CustomGroupCoreUtil.getMultiCGDeleteSetCache();

		// Missing caches are replaced with empty ones, but an existing per-user map is reused and
		// its keys are overwritten below.
		multiCGDeleteCacheForUser = multiCGDeleteCacheForUser == null ? new HashMap<String, String>() : multiCGDeleteCacheForUser;
		multiCGDeleteSetCache = multiCGDeleteSetCache == null ? new HashSet<String>() : multiCGDeleteSetCache;

		try {
			Set<Long> successfullyDeletedCustomGroupIDs = new HashSet<>();
			Set<Long> failedCustomGroupIDs = new HashSet<>();
			// This is a copy, so removing finished IDs leaves the caller's set intact.
			Set<Long> inProgressCGIDSet = new HashSet<>(customGroupIDs);
			// The starting state is stored before any deletion: for 3 IDs, totalCount 3,
			// inProgressCount 3, succeededCount 0, failedCount 0.
			multiCGDeleteCacheForUser.put("isCGBulkDeletionInProgress", String.valueOf(true));
			multiCGDeleteCacheForUser.put("totalCount", String.valueOf(customGroupIDs.size()));
			multiCGDeleteCacheForUser.put("succeededCount", "0");
			multiCGDeleteCacheForUser.put("inProgressCount", String.valueOf(inProgressCGIDSet.size()));
			multiCGDeleteCacheForUser.put("failedCount", "0");
			CustomGroupCoreUtil.setMultiCGDeleteCacheForUser(userID, multiCGDeleteCacheForUser);

			for(Long customGroupID : customGroupIDs) {
				try {
					// The ID is published as being deleted before the delete call runs.
					multiCGDeleteSetCache.add(customGroupID.toString());
					CustomGroupCoreUtil.setMultiCGDeleteSetCache(multiCGDeleteSetCache);
					// The name is read before the group is deleted and is kept for the action log;
					// if this lookup throws, the group is counted as failed.
					String customGroupName = SoMCGCoreFWUtil.getCGNameForID(customGroupID);

					SoMCustomGroupCoreUtil.deleteCustomGroup(customGroupID, customerID, deleteAssociatedGroups);
					successfullyDeletedCustomGroupIDs.add(customGroupID);
					inProgressCGIDSet.remove(customGroupID);
					multiCGDeleteCacheForUser.put("succeededCount", String.valueOf(successfullyDeletedCustomGroupIDs.size()));
					multiCGDeleteCacheForUser.put("inProgressCount", String.valueOf(inProgressCGIDSet.size()));
					
					// An action-log error is caught on its own, so a group that was deleted still
					// counts as succeeded.
					try {
						SoMCustomGroupCoreUtil.addCGActionLog(customerID, userName, customGroupName, 1203);
					} catch (Exception logException) {
						cgLogger.log(Level.WARNING, "Exception while adding action log for Custom Group => {0} during bulk delete...", customGroupID);
					}
				} catch (Exception e) {
					cgLogger.log(Level.WARNING, "Exception while deleting Custom Group => {0} during bulk delete...", customGroupID);
					failedCustomGroupIDs.add(customGroupID);
					inProgressCGIDSet.remove(customGroupID);
					multiCGDeleteCacheForUser.put("failedCount", String.valueOf(failedCustomGroupIDs.size()));
					multiCGDeleteCacheForUser.put("inProgressCount", String.valueOf(inProgressCGIDSet.size()));
				}
				finally {
					// This runs after each group whatever the outcome: it clears the ID and stores
					// both caches again, so readers see progress per group.
					multiCGDeleteSetCache.remove(customGroupID.toString());
					CustomGroupCoreUtil.setMultiCGDeleteCacheForUser(userID, multiCGDeleteCacheForUser);
					CustomGroupCoreUtil.setMultiCGDeleteSetCache(multiCGDeleteSetCache);
				}
			}
			if (!failedCustomGroupIDs.isEmpty()) {
				cgLogger.log(Level.INFO, "Failed to delete the following CGs during bulk delete: {0}", failedCustomGroupIDs);
			}
		} catch (Exception exception) {
			cgLogger.log(Level.WARNING, "Exception while deleting multiple Custom Groups...", exception);
		} finally {
			// The in-progress flag is cleared even when the loop setup throws.
			multiCGDeleteCacheForUser.put("isCGBulkDeletionInProgress", String.valueOf(false));
			CustomGroupCoreUtil.setMultiCGDeleteCacheForUser(userID, multiCGDeleteCacheForUser);
			CustomGroupCoreUtil.setMultiCGDeleteSetCache(multiCGDeleteSetCache);
			cgLogger.log(Level.INFO, "--- End Multiple CG Deletion ---");
		}
	}
}
