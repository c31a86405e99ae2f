/*
 * Scheduled job that, after a patch sync, picks the deployment collections whose troubleshooting
 * data should be rebuilt and hands them to DeploymentTroubleshootingUtil. executeTask turns the
 * per-platform release times in its properties into cutoff times, then for each platform asks
 * getManualCollectionList for collections deployed through configuration data and
 * getAPDCollectionsList for collections tied to tasks and patches. Both return ids only after
 * DeploymentTroubleshootingUtil has filtered them. In the usual path the ids go to
 * updateTSCollnTable; in internal-settings mode they are kept in the two list fields, and
 * updatePatchDeployedTimeForCollections reads them back, so it has to run after both fields are
 * assigned.
 */
package com.me.uems.patch_mgmt.deployment.troubleshooting.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.uems.patch_mgmt.deployment.troubleshooting.constants.DeploymentTSConstants;
import com.me.uems.patch_mgmt.deployment.troubleshooting.util.DeploymentTroubleshootingUtil;
import com.me.uems.patch_mgmt.deployment.troubleshooting.util.SupersedeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeploymentTSTask implements SchedulerExecutionInterface {

	  private static Logger logger = Logger.getLogger("PatchManagementLogger");
    /**
     * Results of the latest platform pass, overwritten on every loop turn in executeTask and read
     * only by updatePatchDeployedTimeForCollections; the APD list here and the manual list below
     * form the state those two methods share.
     */
    private List<Long> apdCollectionList = new ArrayList<>();
    private List<Long> manualCollectionList = new ArrayList<>();

    /**
     * Builds a map from platform id (1, 2, 3, as the inline comments mark them) to a release-time
     * cutoff, then processes each platform in HashMap iteration order, not insertion order. A
     * value that is present but is neither "--" nor a number makes Long.parseLong throw, and
     * nothing here catches it, so the task stops before any platform is processed.
     */
    @Override
    public void executeTask(Properties properties) {
    		logger.log(Level.INFO, "Deployment TS Task started for post sync update.");
    		String propValue = properties.getProperty("WINDOWS_LAST_RELEASE_TIME");
    		HashMap<Integer, Long> lastReleaseTime = new HashMap<Integer, Long>();
    		if(propValue != null && !propValue.equalsIgnoreCase("--")){
    			lastReleaseTime.put(1,Long.parseLong(propValue)); // Win
    		}else{
    			// Windows always gets an entry: with no usable property the cutoff is three days
    			// back, that is 259,200,000 ms before now, so the loop below never sees an empty
    			// map.
    			lastReleaseTime.put(1,System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3));
    		}
    		// Linux and Mac entries are added only when their properties hold a value, so those
    		// platforms are skipped entirely otherwise.
    		propValue = properties.getProperty("LINUX_LAST_RELEASE_TIME");
    		if(propValue != null && !propValue.equalsIgnoreCase("--")){
    			lastReleaseTime.put(3,Long.parseLong(propValue)); // Linux
    		}
    		propValue = properties.getProperty("MAC_LAST_RELEASE_TIME");
    		if(propValue != null && !propValue.equalsIgnoreCase("--")){
    			lastReleaseTime.put(2,Long.parseLong(propValue)); // MAC
    		}
    		String isFullUpdateBasedOnPriority = properties.getProperty("FULL_SYNC_BASED_ON_PRIORITY");
    		String isPatchInternalSettings = properties.getProperty("INTERNAL_SETTINGS");
    		// Boolean.parseBoolean returns false for null or for any text other than "true" in any
    		// case, so a missing property means the per-patch queries are used.
    		boolean priorityFlag = Boolean.parseBoolean(isFullUpdateBasedOnPriority);
    		boolean internalSettings = false;
    		for(int platformId:lastReleaseTime.keySet()){
    			Long lastPlatformReleaseTime = lastReleaseTime.get(platformId);
    			// The property does not change between loop turns, so once the flag is set it
    			// stays set; the null and empty checks only guard the equalsIgnoreCase call.
    			if( isPatchInternalSettings != null && !isPatchInternalSettings.isEmpty() && isPatchInternalSettings.equalsIgnoreCase("true")){
    				logger.log(Level.INFO,"Post sync started for all collections through internal settings option.");
    				internalSettings = true;
            }
    			// Both lists are fetched before either is used, because the internal-settings
    			// branch reads them back through the fields rather than through these return
    			// values.
    			manualCollectionList = getManualCollectionList(lastPlatformReleaseTime, platformId, priorityFlag, internalSettings);
    			apdCollectionList = getAPDCollectionsList(lastPlatformReleaseTime, platformId, priorityFlag, internalSettings);
    			// The true passed to updateTSCollnTable is the same for manual and APD lists;
    			// empty lists are skipped so no call is made for a platform with nothing to
    			// refresh.
    			if(!internalSettings) {
    				if(!manualCollectionList.isEmpty()){
    					DeploymentTroubleshootingUtil.getInstance().updateTSCollnTable(manualCollectionList,true);
    				}
    				if(!apdCollectionList.isEmpty()){
    					DeploymentTroubleshootingUtil.getInstance().updateTSCollnTable(apdCollectionList,true);
              }
    			} else {
    				// The argument 1 selects the manual field and 2 the APD field inside
    				// updatePatchDeployedTimeForCollections, matching the order the fields were
    				// filled above.
    				if(!manualCollectionList.isEmpty()){
    					this.updatePatchDeployedTimeForCollections(1);
    				}
    				if(!apdCollectionList.isEmpty()){
    					this.updatePatchDeployedTimeForCollections(2);
    				}
    				
    			}
    			logger.log(Level.INFO, "Deployment Trouble shooting Update completed successfully");
    			// In priority or internal-settings mode the loop ends after its first platform;
    			// the priority queries ignore the platform id, so one pass already covers every
    			// platform.
    			if(priorityFlag || internalSettings){
    				break;
            }
        }
    		logger.log(Level.INFO, "Deployment TS Task completed for post sync update.");
    }

	  /**
	   * Returns the filtered ids of manual collections. Without the priority flag it runs one
	   * query per entry of DeploymentTSConstants.COLLECTION_JOINS; with it, a single query over
	   * every recent manual collection. With internalSettings true the query is limited to the
	   * current customer's collections, and any query failure is logged and the last successful
	   * result, or an empty list, is returned.
	   */
	  public List getManualCollectionList(Long lastSyncTime, long platformId, boolean priorityUpdateFlag, boolean internalSettings) {
		  Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
		  // Declared outside the loop, so ids pile up across all join kinds; later passes
		  // re-filter everything found so far.
		  HashSet<Long> collections = new HashSet<>();
		  String[] collectionJoins = DeploymentTSConstants.COLLECTION_JOINS;
		  // Patch type ids from PatchUtil; the "Not_Supported" pass keeps only patches whose
		  // PMPatchType STATUS is not among them.
		  int[] supercededCriteria = PatchUtil.getInstance().SupportedPatchTypes();
		  List<Long> validCollections = new ArrayList();
		  if( !priorityUpdateFlag ) {
			  for (int i = 0; i < collectionJoins.length; i++) {
				  ArrayList<Long> collectionList = new ArrayList<Long>();
				  String collectionJoin = collectionJoins[i];
				  logger.log(Level.INFO, "Retrieving manual collections for platform id : {0} with lastSyncTime as : {1} with criteria for {2} patches", new Object[]{platformId, lastSyncTime, collectionJoin});
				  // Collection status is reached through CfgDataToCollection and
				  // InstallPatchConfig, so only collections that carry install-patch configuration
				  // data can match.
				  SelectQuery sql = new SelectQueryImpl(Table.getTable("CollectionStatus"));
				  sql.addJoin(new Join("CollectionStatus", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
				  sql.addJoin(new Join("CfgDataToCollection", "InstallPatchConfig", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
				  // Joining Collection with a platform condition in the join itself drops every
				  // collection whose PLATFORM_ID differs from the one being processed.
				  Criteria collectionCriteria = new Criteria(new Column("CfgDataToCollection", "COLLECTION_ID"), new Column("Collection", "COLLECTION_ID"), QueryConstants.EQUAL);
				  collectionCriteria = collectionCriteria.and(new Criteria(new Column("Collection", "PLATFORM_ID"), Long.valueOf(platformId), QueryConstants.EQUAL));
				  sql.addJoin(new Join("CfgDataToCollection", "Collection", collectionCriteria, Join.INNER_JOIN));

				  // The extra inner join keeps only rows whose collection is mapped to the
				  // customer id read at the top of the method.
				  if( internalSettings ) {
					  Criteria customerJoinCriteria = new Criteria(new Column("CollectionStatus", "COLLECTION_ID"),new Column("CollnToCustomerRel", "COLLECTION_ID"), QueryConstants.EQUAL);
					  customerJoinCriteria = customerJoinCriteria.and(new Criteria(new Column("CollnToCustomerRel", "CUSTOMER_ID"), customerId,QueryConstants.EQUAL));
					  sql.addJoin(new Join("CollectionStatus", "CollnToCustomerRel", customerJoinCriteria, Join.INNER_JOIN));
				  }

				  // Keeps collections holding patches of types outside the supported list whose
				  // PatchDetails row was updated after lastSyncTime.
				  if( collectionJoin.equalsIgnoreCase("Not_Supported") ){
					  Criteria pmPatchTypeCriteria = new Criteria(new Column("InstallPatchConfig", "PATCH_ID"), new Column("PMPatchType", "PATCHID"), QueryConstants.EQUAL);
					  pmPatchTypeCriteria = pmPatchTypeCriteria.and(new Criteria(new Column("PMPatchType", "STATUS"), supercededCriteria, QueryConstants.NOT_IN));
					  sql.addJoin(new Join("InstallPatchConfig", "PMPatchType", pmPatchTypeCriteria, Join.INNER_JOIN));
					  Criteria patchDetailsCriteria = new Criteria(new Column("PMPatchType", "PATCHID"), new Column("PatchDetails", "PATCHID"), QueryConstants.EQUAL);
					  patchDetailsCriteria = patchDetailsCriteria.and(new Criteria(new Column("PatchDetails", "UPDATED"), lastSyncTime, QueryConstants.GREATER_THAN));
					  sql.addJoin(new Join("PMPatchType", "PatchDetails", patchDetailsCriteria, Join.INNER_JOIN));
            }

				  // The supersede join is built by SupersedeUtil; the lambda adds the same
				  // "updated after lastSyncTime" condition to the criteria that method passes in.
				  // A join kind matching neither name adds no patch filter at all.
				  if( collectionJoin.equalsIgnoreCase("Superceded") ){
					  Criteria updatedCri = new Criteria(new Column("PatchDetails", "UPDATED"), lastSyncTime, QueryConstants.GREATER_THAN);
					  SupersedeUtil.joinSupersedeExtension(sql, "InstallPatchConfig", "PATCH_ID",
							  supersedeCri -> supersedeCri.and(updatedCri));
            }

				  //timecriteria
				  Long timeForCriteria = TimeUnit.DAYS.toMillis(30);
				  // Cutoff is now minus 2,592,000,000 ms, that is 30 days, so only collections
				  // whose status row changed within the last month are considered.
				  timeForCriteria = System.currentTimeMillis() - timeForCriteria;
				  Criteria selectCriteria = new Criteria(new Column("CollectionStatus", "DB_UPDATED_TIME"), timeForCriteria, QueryConstants.GREATER_THAN);
				  // Statuses listed in COLLECTION_STATUS_CRITERIA are excluded; the APD queries
				  // use a separate list.
				  selectCriteria = selectCriteria.and(new Criteria(new Column("CollectionStatus", "STATUS"), DeploymentTSConstants.COLLECTION_STATUS_CRITERIA.toArray(), QueryConstants.NOT_IN));
				  sql.setCriteria(selectCriteria);
				  // Distinct collection ids are selected under a fixed alias, and the loop below
				  // reads that single column by index 1.
				  Column selectColumn = new Column("CollectionStatus", "COLLECTION_ID").distinct();
				  selectColumn.setColumnAlias("COLLECTION_ID");
				  sql.addSelectColumn(selectColumn);
				  try {
					  DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(sql);
					  while (ds.next()) {
						  Long collectionId = (Long) ds.getValue(1);
						  collections.add(collectionId);
              }
					  // The list is rebuilt from the whole set, so if one pass finds ids 10 and 11
					  // and the next finds 11 and 12, the second filter call receives 10, 11 and
					  // 12.
					  for( Long collectionId : collections) {
						  collectionList.add(collectionId);
              }
					  // Overwrites the previous pass's result, so what is returned is the filter
					  // applied to the union of every pass that completed.
					  validCollections = DeploymentTroubleshootingUtil.getInstance().isTroubleShootAvailableForManualOrAPD(collectionList);
					  logger.log(Level.INFO, "Manual collections list for criteria {0} patches are : {1}.", new Object[]{collectionJoin, validCollections});
				  } catch (Exception e) {
					  logger.log(Level.SEVERE, "Exception in getting Manual collections specific to the result", e);
				  }
			  }
		  } else { // priority update flag is true. get all manual collections.
			  // Priority path: one query, with no platform, patch type or release-time condition,
			  // only the customer, age and status filters below.
			  ArrayList<Long> collectionList = new ArrayList<Long>();
			  logger.log(Level.INFO, "Retrieving all manual collections list due to priority changes of error groups.");
			  SelectQuery sql = new SelectQueryImpl(Table.getTable("CollectionStatus"));
			  sql.addJoin(new Join("CollectionStatus", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
			  sql.addJoin(new Join("CfgDataToCollection", "InstallPatchConfig", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
			  if( internalSettings ) {
				  Criteria customerJoinCriteria = new Criteria(new Column("CollectionStatus", "COLLECTION_ID"),new Column("CollnToCustomerRel", "COLLECTION_ID"), QueryConstants.EQUAL);
				  customerJoinCriteria = customerJoinCriteria.and(new Criteria(new Column("CollnToCustomerRel", "CUSTOMER_ID"), customerId,QueryConstants.EQUAL));
				  sql.addJoin(new Join("CollectionStatus", "CollnToCustomerRel", customerJoinCriteria, Join.INNER_JOIN));
          }

			  //timecriteria
			  Long timeForCriteria = TimeUnit.DAYS.toMillis(30);
			  timeForCriteria = System.currentTimeMillis() - timeForCriteria;
			  Criteria selectCriteria = new Criteria(new Column("CollectionStatus", "DB_UPDATED_TIME"), timeForCriteria, QueryConstants.GREATER_THAN);
			  selectCriteria = selectCriteria.and(new Criteria(new Column("CollectionStatus", "STATUS"), DeploymentTSConstants.COLLECTION_STATUS_CRITERIA.toArray(),QueryConstants.NOT_IN));
			  sql.setCriteria(selectCriteria);
			  Column selectColumn = new Column("CollectionStatus", "COLLECTION_ID").distinct();
			  selectColumn.setColumnAlias("COLLECTION_ID");
			  sql.addSelectColumn(selectColumn);
			  try {
				  DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(sql);
				  while (ds.next()) {
					  Long collectionId = (Long) ds.getValue(1);
					  collections.add(collectionId);
          }

				  for( Long collectionId : collections) {
					  collectionList.add(collectionId);
          }
				  // The same filter as the per-patch path, so both paths return ids of the same
				  // kind.
				  validCollections = DeploymentTroubleshootingUtil.getInstance().isTroubleShootAvailableForManualOrAPD(collectionList);
				  logger.log(Level.INFO, "All applicable Manual collections list for priority update : {0}", validCollections);
			  } catch (Exception e) {
				  logger.log(Level.SEVERE, "Exception in getting Manual collections specific to the result", e);
          }
		  }
		  // Never null: it starts as an empty ArrayList and is only replaced by the filter's
		  // result.
		  return validCollections;
    }

	  /**
	   * APD counterpart of getManualCollectionList: collections are found through TaskToCollection
	   * and CollectionToPatch, not configuration data, and there is no 30-day window. Its loop,
	   * accumulation across join kinds, customer join and error handling follow the manual method.
	   */
	  public List getAPDCollectionsList(long lastSyncTime, long platformId, boolean priorityUpdateFlag, boolean internalSettings) {
		  Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        HashSet<Long> collections = new HashSet<>();
        String[] collectionJoins = DeploymentTSConstants.COLLECTION_JOINS;
        int[] supercededCriteria = PatchUtil.getInstance().SupportedPatchTypes();
        List<Long> validCollections = new ArrayList();
         
        if( !priorityUpdateFlag ) {
        	for (int i = 0; i < collectionJoins.length; i++) {
        		String collectionJoin = collectionJoins[i];
        		ArrayList<Long> collectionList = new ArrayList<Long>();
        		logger.log(Level.INFO, "Retrieving APD collections for platform id : {0} with lastSyncTime as : {1} with criteria for {2} patches.", new Object[]{platformId, lastSyncTime, collectionJoin});
        		SelectQuery sql = new SelectQueryImpl(Table.getTable("CollectionStatus"));
        		// The inner join on TaskToCollection limits results to collections that have a
        		// task row; the second join gives the patch ids that the patch filters below rely
        		// on.
        		sql.addJoin(new Join("CollectionStatus", "TaskToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        		sql.addJoin(new Join("CollectionStatus", "CollectionToPatch", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        		Criteria collectionCriteria = new Criteria(new Column("CollectionToPatch", "COLLECTION_ID"), new Column("Collection", "COLLECTION_ID"), QueryConstants.EQUAL);
        		collectionCriteria = collectionCriteria.and(new Criteria(new Column("Collection", "PLATFORM_ID"), Long.valueOf(platformId), QueryConstants.EQUAL));
        		// The platform condition is attached to the join from CollectionToPatch, so
        		// collections of other platforms drop out.
        		sql.addJoin(new Join("CollectionToPatch", "Collection", collectionCriteria, Join.INNER_JOIN));
        		if(internalSettings){
        			Criteria customerJoinCriteria = new Criteria(new Column("CollectionStatus", "COLLECTION_ID"),new Column("CollnToCustomerRel", "COLLECTION_ID"), QueryConstants.EQUAL);
        			customerJoinCriteria = customerJoinCriteria.and(new Criteria(new Column("CollnToCustomerRel", "CUSTOMER_ID"), customerId,QueryConstants.EQUAL));
        			sql.addJoin(new Join("CollectionStatus", "CollnToCustomerRel", customerJoinCriteria, Join.INNER_JOIN));
              }
        		// Same unsupported-patch filter as the manual method, but keyed on
        		// CollectionToPatch.PATCHID instead of the install configuration's PATCH_ID.
        		if (collectionJoin.equalsIgnoreCase("Not_Supported")) {
        			Criteria pmPatchTypeCriteria = new Criteria(new Column("CollectionToPatch", "PATCHID"), new Column("PMPatchType", "PATCHID"), QueryConstants.EQUAL);
        			pmPatchTypeCriteria = pmPatchTypeCriteria.and(new Criteria(new Column("PMPatchType", "STATUS"), supercededCriteria, QueryConstants.NOT_IN));
        			sql.addJoin(new Join("CollectionToPatch", "PMPatchType", pmPatchTypeCriteria, Join.INNER_JOIN));
        			Criteria patchDetailsCriteria = new Criteria(new Column("PMPatchType", "PATCHID"), new Column("PatchDetails", "PATCHID"), QueryConstants.EQUAL);
        			patchDetailsCriteria = patchDetailsCriteria.and(new Criteria(new Column("PatchDetails", "UPDATED"), Long.valueOf(lastSyncTime), QueryConstants.GREATER_THAN));
        			sql.addJoin(new Join("PMPatchType", "PatchDetails", patchDetailsCriteria, Join.INNER_JOIN));
              }
        		 
        		// Supersede join starts from CollectionToPatch.PATCHID, with the lambda adding the
        		// update-time condition as in the manual method.
        		if( collectionJoin.equalsIgnoreCase("Superceded") ){
        			Criteria updatedCri = new Criteria(new Column("PatchDetails", "UPDATED"), Long.valueOf(lastSyncTime), QueryConstants.GREATER_THAN);
        			SupersedeUtil.joinSupersedeExtension(sql, "CollectionToPatch", "PATCHID",
        			supersedeCri -> supersedeCri.and(updatedCri));
              }
        		
                // Only the status filter applies, with APD_COLLECTION_STATUS_CRITERIA, so APD
                // collections of any age can match.
                Criteria selectCriteria = new Criteria(new Column("CollectionStatus", "STATUS"), DeploymentTSConstants.APD_COLLECTION_STATUS_CRITERIA.toArray(), QueryConstants.NOT_IN);
                sql.setCriteria(selectCriteria);
                // The distinct id comes from CollectionToPatch; the inner joins make it equal to
                // the CollectionStatus id on every row.
                Column selectColumn = new Column("CollectionToPatch", "COLLECTION_ID").distinct();
                selectColumn.setColumnAlias("COLLECTION_ID");
                sql.addSelectColumn(selectColumn);
                try {
                    DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(sql);
                    while (ds.next()) {
                        Long collectionId = (Long) ds.getValue(1);
                        collections.add(collectionId);
                    }
                    for( Long collectionId : collections) {
                    		collectionList.add(collectionId);
                    }
                    // As in the manual method, each pass replaces the result with the filter over
                    // every id gathered so far.
                    validCollections = DeploymentTroubleshootingUtil.getInstance().isTroubleShootAvailableForManualOrAPD(collectionList);
                    logger.log(Level.INFO, "APD collections list for criteria {0} patches are :{1}", new Object[]{collectionJoin, validCollections});
                } catch (Exception e) {
                	logger.log(Level.SEVERE, "Exception in getting APD collections specific to unsupported and manual patches");
                }
            }
        } else { // priority update flag is true. get all APD collections.
        		ArrayList<Long> collectionList = new ArrayList<Long>();
        		logger.log(Level.INFO, "Retrieving all APD collections list due to priority changes of error groups.");
        		// Priority path for APD: the task and patch joins still apply, but no platform,
        		// patch type or release-time condition does.
        		SelectQuery sql = new SelectQueryImpl(Table.getTable("CollectionStatus"));
        		sql.addJoin(new Join("CollectionStatus", "TaskToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        		sql.addJoin(new Join("CollectionStatus", "CollectionToPatch", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
          
      		if(internalSettings){
      				Criteria customerJoinCriteria = new Criteria(new Column("CollectionStatus", "COLLECTION_ID"),new Column("CollnToCustomerRel", "COLLECTION_ID"), QueryConstants.EQUAL);
      				customerJoinCriteria = customerJoinCriteria.and(new Criteria(new Column("CollnToCustomerRel", "CUSTOMER_ID"), customerId,QueryConstants.EQUAL));
      				sql.addJoin(new Join("CollectionStatus", "CollnToCustomerRel", customerJoinCriteria, Join.INNER_JOIN));
              }
        		
        		// With no age limit here, this returns every customer's (or, in internal-settings
        		// mode, this customer's) APD collections not in the excluded statuses.
        		Criteria selectCriteria = new Criteria(new Column("CollectionStatus", "STATUS"), DeploymentTSConstants.APD_COLLECTION_STATUS_CRITERIA.toArray(), QueryConstants.NOT_IN);
        		sql.setCriteria(selectCriteria);
        		Column selectColumn = new Column("CollectionToPatch", "COLLECTION_ID").distinct();
        		selectColumn.setColumnAlias("COLLECTION_ID");
        		sql.addSelectColumn(selectColumn);
        		try {
        			DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(sql);
        			while (ds.next()) {
        				Long collectionId = (Long) ds.getValue(1);
        				collections.add(collectionId);
        			}
        			for( Long collectionId : collections) {
        				collectionList.add(collectionId);
        			}
        			// Filtering happens here as in the other paths, so executeTask receives only
        			// ids the util accepts.
        			validCollections = DeploymentTroubleshootingUtil.getInstance().isTroubleShootAvailableForManualOrAPD(collectionList);
        			logger.log(Level.INFO, "All applicable APD collections list for priority update : {0}", validCollections);
        		} catch (Exception e) {
        			logger.log(Level.SEVERE, "Exception in getting APD collections specific to unsupported and manual patches", e);
        		}
        }
        return validCollections;
    }
	  
	  /**
	   * Sends a copy of one of the two list fields to updatePatchDeployedForColln, with type
	   * passed through unchanged; executeTask must have assigned the fields first. A type other
	   * than 1 or 2 sends an empty list, and any exception is logged and not rethrown.
	   */
	  public void updatePatchDeployedTimeForCollections(int type) {
        ArrayList<Long> collections = new ArrayList<Long>(); 
        if(type == 1) {
			    // Copying into a new ArrayList leaves the field itself untouched by whatever the
			    // util does with the list.
			    collections = new ArrayList<Long>(manualCollectionList);
				  logger.log(Level.INFO, "PATCHDEPLOYEDTIMEFORCOLLN update started for all applicable Manual collections.");
        } 
        if(type == 2) {
          collections = new ArrayList<Long>(apdCollectionList);
          logger.log(Level.INFO, "PATCHDEPLOYEDTIMEFORCOLLN update started for all applicable APD collections.");
        }
        try {
        	// The same type code chooses both the source list above and the behaviour inside
        	// updatePatchDeployedForColln, so the two must stay in step.
        	DeploymentTroubleshootingUtil.getInstance().updatePatchDeployedForColln(type, collections);
		 } catch (Exception e) {
		     logger.log(Level.SEVERE, "Exception while updating Patch DeployedTimeFor Colln", e);
	     } 
    }

}
