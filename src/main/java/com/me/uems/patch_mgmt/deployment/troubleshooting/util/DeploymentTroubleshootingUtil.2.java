package com.me.uems.patch_mgmt.deployment.troubleshooting.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.uems.patch_mgmt.deployment.troubleshooting.constants.DeploymentTSConstants;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class DeploymentTroubleshootingUtil {
    private static final Logger logger = Logger.getLogger("PatchManagementLogger");

    public LinkedHashMap<Long, Long> getPTWindowDays(List<Integer> weeksList, List<Integer> daysList, int startHour, int startMinute, int endHour, int endMinute,LocalDateTime lastMonthDate){
        // Keys are start times in epoch millis and values are end times, kept in insertion order:
        // month by month, then by week or day group. A window whose start equals an earlier one
        // replaces that earlier end.
        LinkedHashMap<Long, Long> startAndEndTimeForLocalDate = new LinkedHashMap<>();

        // Getting Last month PT window
        List<Integer> current = Arrays.asList(1, 2);
        // Stepping back one month makes the three passes below cover the month before the given
        // date, the given month itself and the month after.
        lastMonthDate = lastMonthDate.minusMonths(1);
		boolean isOverWindow = isOverWindow(startHour, startMinute, endHour, endMinute);

        for (int i = 0; i < 3; i++) {
            
            LocalDateTime localDateTime = lastMonthDate.plusMonths(i);
            int prevCurrNextMonth = localDateTime.getMonthValue();
            int year = localDateTime.getYear();
            int firstDayOfMonth = getCurrentMonthFirstDay(prevCurrNextMonth, year);
            LocalDateTime nextMonthPatchTuesDay = localDateTime.plusMonths(1);

            LocalDateTime currentPT = getWindowTime(DeploymentTSConstants.DAYOFWEEK.get(3), 2, localDateTime.getMonthValue(), localDateTime.getYear(), 0, 0);
            LocalDateTime nextPT = getWindowTime(DeploymentTSConstants.DAYOFWEEK.get(3), 2, nextMonthPatchTuesDay.getMonthValue(), nextMonthPatchTuesDay.getYear(), 0, 0);
            // Both dates are the same ordinal of the same weekday, so the gap is a whole number of
            // weeks, either 4 or 5 depending on the month. It limits which selected weeks can
            // exist before the next base date.
            Long durationWeek = ChronoUnit.WEEKS.between(currentPT.toLocalDate(), nextPT.toLocalDate());

            // Get Applicable PT Window weeksList from selected PT weeksList
            List<Integer> patchTuesSplitWeek = new ArrayList<>(weeksList);
            // When there are only 4 weeks to the next base date, a selected week 5 is folded onto
            // week 4, so [1, 5] becomes [1, 4]. Only the first 5 is replaced, and distinct() below
            // removes any duplicate this creates, so [4, 5] ends as [4].
            if (durationWeek < 5) {
                int indexOfLastWeek = patchTuesSplitWeek.indexOf(5);
                if (indexOfLastWeek != -1) {
                    patchTuesSplitWeek.set(indexOfLastWeek, Integer.parseInt(durationWeek.toString()));
                }
            }
            // Weeks larger than the gap are dropped, so week 5 survives only when the gap is 5
            // weeks.
            patchTuesSplitWeek = patchTuesSplitWeek.stream().distinct().filter((week1) -> week1 <= durationWeek).collect(Collectors.toList());

            if (is24hrWindow(startHour, startMinute, endHour, endMinute)) {
                if (daysList.size() == 7) {
                    List<List<Integer>> sequentialWeeks = splitSequentialValues(patchTuesSplitWeek);
                    for (List<Integer> weeks : sequentialWeeks) {
                        // Week N uses ordinal N + 1, so week 1 lands on the same ordinal 2 used
                        // for currentPT above, and each later week is one ordinal further.
                        LocalDateTime localDateTimeStartDay = getWindowTime(DeploymentTSConstants.DAYOFWEEK.get(3), weeks.get(0) + 1, prevCurrNextMonth, year, startHour, startMinute);
                        // A run of consecutive weeks becomes one window. For example, weeks [2, 3]
                        // end 2 * 7 - 1 = 13 days after the start, at the end time.
                        int noOfDays = weeks.size() * 7 - 1;
                        LocalDateTime localDateTimeEndDay = localDateTimeStartDay.plusDays(noOfDays).withHour(endHour).withMinute(endMinute);
                        if (isOverWindow) {
                            // Patch Tuesday window is over a day. Add one day to our calculated end date (Ex: 1st Feb 5:00AM to  2nd Feb 4:00:AM)
                            localDateTimeEndDay = localDateTimeEndDay.plusDays(1);
                        }
                        // The local date-time is read as if it were UTC, so the millis carry no
                        // zone shift.
                        startAndEndTimeForLocalDate.put(localDateTimeStartDay.toInstant(ZoneOffset.UTC).toEpochMilli(), localDateTimeEndDay.toInstant(ZoneOffset.UTC).toEpochMilli());
                    }
                } else {
                    //Ex: days = [Tues, Wed, Thurs, Saturday] and week is [2,4]
                    List<List<Integer>> seqentialDays = splitSequentialValuesWithWeekFirstday(daysList, 3);
                    for (List<Integer> days : seqentialDays) {
                        for (int week : patchTuesSplitWeek) {
                            int ptWeek = week + 1;
                            int firstDay = days.get(0);
                            LocalDateTime localDateTimeStartDay = getWindowTime(DeploymentTSConstants.DAYOFWEEK.get(3), ptWeek, prevCurrNextMonth, year, startHour, startMinute)
                                    .plusDays(firstDay >= 3 ? firstDay - 3 : firstDay + 4);
                            // A run of consecutive days becomes one window from its first day to
                            // its last. For example, 3 days end 2 days after the start.
                            int noOfDays = 1 * days.size() - 1;
                            LocalDateTime localDateTimeEndDay = localDateTimeStartDay.plusDays(noOfDays).withHour(endHour).withMinute(endMinute);

                            if (isOverWindow) {
                                // Patch Tuesday window is over a day. Add one day to our calculated end date (Ex: 1st Feb 5:00AM to  2nd Feb 4:00:AM)
                                localDateTimeEndDay = localDateTimeEndDay.plusDays(1);
                            }
                            startAndEndTimeForLocalDate.put(localDateTimeStartDay.toInstant(ZoneOffset.UTC).toEpochMilli(), localDateTimeEndDay.toInstant(ZoneOffset.UTC).toEpochMilli());
                        }
                    }
                }
            } else {
                for (int week : patchTuesSplitWeek) {
                    for (int day : daysList) {
                        LocalDateTime localDateTimeStartday = getWindowTime(DeploymentTSConstants.DAYOFWEEK.get(3), week + 1, prevCurrNextMonth, year, startHour, startMinute)
                                .plusDays(day >= 3 ? day - 3 : day + 4);
                        // Without a full-day window, each (week, day) pair gets its own window
                        // ending on its start date. The exception is when isOverWindow is set,
                        // which moves the end to the next day.
                        LocalDateTime localDateTimeEndDay = localDateTimeStartday.withHour(endHour).withMinute(endMinute);

                        if (isOverWindow) {
                            // Patch Tuesday window is over a day. Add one day to our calculated end date (Ex: 1st Feb 5:00AM to  2nd Feb 4:00:AM)
                            localDateTimeEndDay = localDateTimeEndDay.plusDays(1);
                        }
                        startAndEndTimeForLocalDate.put(localDateTimeStartday.toInstant(ZoneOffset.UTC).toEpochMilli(), localDateTimeEndDay.toInstant(ZoneOffset.UTC).toEpochMilli());
                    }
                }
            }
        }

        return startAndEndTimeForLocalDate;
    }

	/**
	 * Counts the resources in collectionID whose error group, of the given deployment type,
	 * matches the pre/post rules below. The count is limited to the user's resources and to
	 * managed computers.
	 */
	public int getPrePostDeploymentCount(long collectionID, int deploymentType, List<Integer> includeErrorGroupID, List<Integer> excludeErrorGroupId,long loginId) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CollnToResources"));
        Criteria criteria = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), Column.getColumn("PatchDeployedTimeForColln", "COLLECTION_ID"), QueryConstants.EQUAL);
        Criteria resJoinCri = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn("PatchDeployedTimeForColln", "RESOURCE_ID"), QueryConstants.EQUAL);
        // Fetch all Resources in the collection.
        Criteria collnIDCri = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL);
        //Joining with PatchDeployedTimeForColln columns to it.  
        Join pdForCollnJoin = new Join("CollnToResources", "PatchDeployedTimeForColln", collnIDCri.and(criteria).and(resJoinCri), Join.INNER_JOIN);
        selectQuery.addJoin(pdForCollnJoin);

       
        //If the logged-in user role is not "All_Managed_Computer", then the table "UserResourceMapping" is joined to locate the resources specific to that user.
        boolean isAdmin=DMUserHandler.isUserInRole(loginId, "All_Managed_Computer");
        // Users without the role see only the resources mapped to loginId in UserResourceMapping.
        // Users with the role see the whole collection.
        if (!isAdmin) {
            Criteria criteriaForJoin = new Criteria(Column.getColumn("PatchDeployedTimeForColln","RESOURCE_ID"),Column.getColumn("UserResourceMapping", "RESOURCE_ID"), QueryConstants.EQUAL); 
            criteriaForJoin=criteriaForJoin.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"),loginId, QueryConstants.EQUAL)); 
            Join urmJoin = new Join("PatchDeployedTimeForColln", "UserResourceMapping",criteriaForJoin, Join.INNER_JOIN);
                selectQuery.addJoin(urmJoin);
        }

        // Joining EPMErrorGroupType's criteria. 
        Criteria criForErrorGroupJoin = null;
        // If the input deployment type was PRE_DEPLOYMENT, then join the resources on the PRE_ERROR_GROUP_ID column 
        // If the input deployment type was POST_DEPLOYMENT,Then join the resources on either the PRE_ERROR_GROUP_ID or the POST_ERROR_GROUP_ID column. 
        if(deploymentType==DeploymentTSConstants.EPM_PRE_DEPLOYMENT_TYPE){
            criForErrorGroupJoin = new Criteria (Column.getColumn("PatchDeployedTimeForColln", "PRE_ERROR_GROUP_ID"), Column.getColumn("EPMErrorGroupType", "ERROR_GROUP_ID"),QueryConstants.EQUAL);
        } else {
            // In post-deployment, a resource counts in two cases. One is when its pre-deployment
            // error is NOT_LIVE_DURING_DEPLOYMENT_WINDOW_ID. The other is when it has no
            // pre-deployment error (PRE_ERROR_GROUP_ID 0) and its POST_ERROR_GROUP_ID matches. Any
            // other pre-deployment error keeps the resource out of post counts.
            criForErrorGroupJoin = new Criteria (Column.getColumn("PatchDeployedTimeForColln", "PRE_ERROR_GROUP_ID"), DeploymentTSConstants.NOT_LIVE_DURING_DEPLOYMENT_WINDOW_ID, QueryConstants.EQUAL);
            criForErrorGroupJoin = criForErrorGroupJoin.and (new Criteria (Column.getColumn("PatchDeployedTimeForColln", "PRE_ERROR_GROUP_ID"),Column.getColumn("EPMErrorGroupType", "ERROR_GROUP_ID"),QueryConstants.EQUAL));
            Criteria criteriaForPost = new Criteria(Column.getColumn("PatchDeployedTimeForColln", "PRE_ERROR_GROUP_ID"), 0, QueryConstants.EQUAL);
            criteriaForPost=criteriaForPost.and (new Criteria (Column.getColumn("PatchDeployedTimeForColln", "POST_ERROR_GROUP_ID"),Column.getColumn("EPMErrorGroupType", "ERROR_GROUP_ID"),QueryConstants.EQUAL));
            criForErrorGroupJoin = criForErrorGroupJoin.or(criteriaForPost);
        }
        
        // This condition wraps the whole OR above, so both branches must join to a group of the
        // requested deployment type.
        criForErrorGroupJoin = criForErrorGroupJoin.and(new Criteria (Column.getColumn("EPMErrorGroupType", "DEPLOYMENT_TYPE"), deploymentType,QueryConstants.EQUAL));
        
        // The criteria to append when the error group id or exclude error group id is passed.
        if(includeErrorGroupID!=null && includeErrorGroupID.size()>0) {
            criForErrorGroupJoin = criForErrorGroupJoin.and(new Criteria (Column.getColumn("EPMErrorGroupType", "ERROR_GROUP_ID"), includeErrorGroupID,QueryConstants.IN));
        }
        
        if(excludeErrorGroupId!=null && excludeErrorGroupId.size()>0) {
            criForErrorGroupJoin = criForErrorGroupJoin.and(new Criteria (Column.getColumn("EPMErrorGroupType", "ERROR_GROUP_ID"), excludeErrorGroupId,QueryConstants.NOT_IN));
        }

        // Joining a EPMErrorGroupType column with a PatchDeployedTimeForColln columns to it.  
        Join errorGroupJoin = new Join("PatchDeployedTimeForColln", "EPMErrorGroupType", criForErrorGroupJoin, Join.INNER_JOIN);
        selectQuery.addJoin(errorGroupJoin);
        Criteria criteriaMCJoin = new Criteria(Column.getColumn("PatchDeployedTimeForColln","RESOURCE_ID"),Column.getColumn("ManagedComputer","RESOURCE_ID"), QueryConstants.EQUAL);
        // Only computers with MANAGED_STATUS 61 are counted.
        criteriaMCJoin = criteriaMCJoin.and(new Criteria(Column.getColumn("ManagedComputer","MANAGED_STATUS"),61, QueryConstants.EQUAL));
        selectQuery.addJoin(new Join("PatchDeployedTimeForColln","ManagedComputer", criteriaMCJoin, Join.INNER_JOIN));

        // Count the total number of resources from the fetched collection.
        Column column = new Column("PatchDeployedTimeForColln", "RESOURCE_ID", "resourceCount").count();
        column.setColumnAlias("resourceCount");
        selectQuery.addSelectColumn(column);
        
        try {
            //To capture the resource count based on deployment type for the given collection.
            logger.log(Level.FINEST, "SelectQuery For getPrePostDeploymentCount : {0}", new Object[]{RelationalAPI.getInstance().getSelectSQL(selectQuery)});
            DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
            // Returns 0 when no row comes back and also when the query throws, so callers cannot
            // tell a failure from an empty result.
            if (dmDataSetWrapper.next()) {
                int resourceCount = (int) dmDataSetWrapper.getValue("resourceCount");
                logger.log(Level.FINEST, "Resource Count  : {0}", new Object[]{resourceCount});
                return resourceCount;
            } else {
                logger.log(Level.INFO, "Date Not fetched getPrePostDeploymentCount : ", RelationalAPI.getInstance().getSelectSQL(selectQuery));
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getPrePostDeploymentCount : ", e);
        }
        return 0;
    }

    /**
     * Returns the PRIORITY of the first matching row. It returns 0 when nothing matches, when
     * PRIORITY is null (toString throws and the exception is caught) or when the query fails.
     */
    public int getPriorityToDelayDeployment(int deploymentType, long error_group_id) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EPMErrorGroupType"));
        //Select Query to fetch Priority based on the Error_group_id and Deployment_type
        Criteria priorityCriteria = new Criteria(Column.getColumn("EPMErrorGroupType", "ERROR_GROUP_ID"), error_group_id, QueryConstants.EQUAL);
        priorityCriteria = priorityCriteria.and(new Criteria(Column.getColumn("EPMErrorGroupType", "DEPLOYMENT_TYPE"), deploymentType, QueryConstants.EQUAL));
        selectQuery.addSelectColumns(Arrays.asList(Column.getColumn("EPMErrorGroupType", "ERROR_GROUP_ID"), Column.getColumn("EPMErrorGroupType", "DEPLOYMENT_TYPE"), Column.getColumn("EPMErrorGroupType", "PRIORITY")));
        priorityCriteria = priorityCriteria.and(new Criteria(Column.getColumn("EPMErrorGroupType", "DEPLOYMENT_TYPE"), deploymentType, QueryConstants.EQUAL));
        selectQuery.setCriteria(priorityCriteria);

        try {
            String selectQueryString = RelationalAPI.getInstance().getSelectSQL(selectQuery);
            DataObject dataObject = DataAccess.get(selectQuery);
            logger.log(Level.FINEST, "getPriorityToDelayDeployment SelectQuery : {0} and DataObject {1} ", new Object[]{selectQueryString, dataObject});
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("EPMErrorGroupType");
                return Integer.parseInt(row.get("PRIORITY").toString());
            } else {
                logger.log(Level.INFO, "Data not available for  Priority(ErrorGroupId) Select Query : " + RelationalAPI.getInstance().getSelectSQL(selectQuery));
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getPriorityToDelayDeployment : ", e);
        }
        return 0;
    }

    /**
     * queryConstant is the QueryConstants comparison applied to PRIORITY; for example, EQUAL
     * returns only groups with exactly that priority. The list is empty when nothing matches or
     * the query fails.
     */
    public List<Integer> getPriorityWithErrorGroupId(int priority,int deploymentType,int queryConstant){
        List<Integer> error_Group_IDS = new ArrayList<>();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EPMErrorGroupType"));
        //Select Query to fetch Error_Group_IDs based on the priority and deploymentType given
        Criteria priorityCriteria = new Criteria(Column.getColumn("EPMErrorGroupType","PRIORITY"), priority, queryConstant);
        Criteria depTypeCri = new Criteria(Column.getColumn("EPMErrorGroupType","DEPLOYMENT_TYPE"), deploymentType,QueryConstants.EQUAL);
        selectQuery.setCriteria(priorityCriteria.and(depTypeCri));
        selectQuery.addSelectColumns(Arrays.asList(Column.getColumn("EPMErrorGroupType","ERROR_GROUP_ID"),Column.getColumn("EPMErrorGroupType" , "DEPLOYMENT_TYPE"))); 

        try {
            DataObject dataObject = DataAccess.get(selectQuery);
            logger.log(Level.FINEST, "Priority Based ErrorGroupId's Select Query : {0} , DataObject : {1} ", new Object[]{RelationalAPI.getInstance().getSelectSQL(selectQuery), dataObject});
            if (!dataObject.isEmpty()) {
                Iterator epmErrorGroupRows = dataObject.getRows("EPMErrorGroupType");
                while (epmErrorGroupRows.hasNext()) {
                    Row row = (Row) epmErrorGroupRows.next();
                    error_Group_IDS.add((int) row.get("ERROR_GROUP_ID"));
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getPriorityWithErrorGroupId : ", e);
        }
        return error_Group_IDS;
    }

    /**
     * Null include and exclude lists mean every pre-deployment error group is counted.
     */
    public int getCountForPreDeployment(long collectionID,long loginId) {
        return getPrePostDeploymentCount(collectionID, DeploymentTSConstants.EPM_PRE_DEPLOYMENT_TYPE,null,null,loginId);
    }

    /**
     * collectionId is unboxed, so null throws NullPointerException before any query runs.
     */
    public int getCountForPostDeployment(Long collectionId,long loginId) {
        return getPrePostDeploymentCount(collectionId, DeploymentTSConstants.EPM_POST_DEPLOYMENT_TYPE,null,null,loginId);
    }

    /**
     * Counts the collection's resources for a single error group, using the same user and
     * managed-status limits as getPrePostDeploymentCount.
     */
    public int getCountForErrorGroup(int deploymentType,int errorGroupId,long collectionID, long loginId) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CollnToResources"));
        //Criteria for include the resources under the collection into deployed collection.
        Criteria collectionJoin = new Criteria(Column.getColumn("CollnToResources","COLLECTION_ID"),Column.getColumn("PatchDeployedTimeForColln", "COLLECTION_ID"), QueryConstants.EQUAL);
        //To joins the resources with in a collection.
        Criteria resourceJoin = new Criteria(Column.getColumn("CollnToResources","RESOURCE_ID"),Column.getColumn("PatchDeployedTimeForColln", "RESOURCE_ID"), QueryConstants.EQUAL);
        //Criteria to fetch resources under particular collectionID
        Criteria collectionIdCriteria = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL);
        //Criteria to match the pre and post deployment error group id with the input error group id
        Criteria errorGroupCriteria = null;
        // If the selected deployment type is pre-deployment, then match PRE_ERROR_GROUP_ID with the input error group id
        
        if (deploymentType == DeploymentTSConstants.EPM_PRE_DEPLOYMENT_TYPE) {
            errorGroupCriteria = new Criteria(Column.getColumn("PatchDeployedTimeForColln", "PRE_ERROR_GROUP_ID"), errorGroupId, QueryConstants.EQUAL);
        } else {
            // This follows the same rule as getPrePostDeploymentCount. Apart from the not-live
            // group, a post-deployment error counts only when PRE_ERROR_GROUP_ID is 0.
            if (errorGroupId == DeploymentTSConstants.NOT_LIVE_DURING_DEPLOYMENT_WINDOW_ID) {
                // If the selected error group type is not live during deployment window, then match either PRE_ERROR_GROUP_ID, or POST_ERROR_GROUP_ID when PRE is 0
                errorGroupCriteria = new Criteria(Column.getColumn("PatchDeployedTimeForColln", "PRE_ERROR_GROUP_ID"), errorGroupId, QueryConstants.EQUAL);
                Criteria criteriaForPost = new Criteria(Column.getColumn("PatchDeployedTimeForColln", "PRE_ERROR_GROUP_ID"), 0, QueryConstants.EQUAL);
                criteriaForPost = criteriaForPost.and(new Criteria(Column.getColumn("PatchDeployedTimeForColln", "POST_ERROR_GROUP_ID"), errorGroupId, QueryConstants.EQUAL));
                errorGroupCriteria = errorGroupCriteria.or(criteriaForPost);
            } else if(errorGroupId == DeploymentTSConstants.OTHER_INSTALLATION_FAILURE_ID) {
                // If the other installation failure criteria - Refer getOtherInstallationFailureCriteria for the condition used
                errorGroupCriteria = new Criteria(Column.getColumn("PatchDeployedTimeForColln", "PRE_ERROR_GROUP_ID"), 0, QueryConstants.EQUAL);
                errorGroupCriteria = errorGroupCriteria.and(getOtherInstallationFailureCriteria());
            } else {
                //For other error groups, the PRE should be 0 and Post's ERROR GRP ID should get matched with input error grp ID.
                errorGroupCriteria = new Criteria(Column.getColumn("PatchDeployedTimeForColln", "PRE_ERROR_GROUP_ID"), 0, QueryConstants.EQUAL);
                Criteria postDeploy = new Criteria(Column.getColumn("PatchDeployedTimeForColln", "POST_ERROR_GROUP_ID"), errorGroupId, QueryConstants.EQUAL);
                errorGroupCriteria = errorGroupCriteria.and(postDeploy);
            }
        }
        // All conditions sit on the inner join, so a resource without a matching
        // PatchDeployedTimeForColln row is not counted.
        collectionIdCriteria = collectionIdCriteria.and(errorGroupCriteria).and(collectionJoin).and(resourceJoin);

        Join pdtforcollJoin = new Join("CollnToResources","PatchDeployedTimeForColln",collectionIdCriteria,Join.INNER_JOIN);
        selectQuery.addJoin(pdtforcollJoin);

        //If the logged-in user role is not "All_Managed_Computer", then the table "UserResourceMapping" is joined to locate the resources specific to that user.
        boolean isAllManagedComputerUser = DMUserHandler.isUserInRole(loginId, "All_Managed_Computer");
        if (!isAllManagedComputerUser) {
            Criteria criteriaForlUserResJoin = new Criteria(Column.getColumn("PatchDeployedTimeForColln", "RESOURCE_ID"), Column.getColumn("UserResourceMapping", "RESOURCE_ID"), QueryConstants.EQUAL);
            criteriaForlUserResJoin = criteriaForlUserResJoin.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
            Join urmJoin = new Join("PatchDeployedTimeForColln", "UserResourceMapping", criteriaForlUserResJoin, Join.INNER_JOIN);
            selectQuery.addJoin(urmJoin);
        }

        //To joins the collection id's with the criteria of the resource id to the managed computer resource id
        Criteria joinCriteria = new Criteria(Column.getColumn("CollnToResources","RESOURCE_ID"), Column.getColumn("ManagedComputer", "RESOURCE_ID"), QueryConstants.EQUAL);
        Criteria criteriaManagedComputer = new Criteria(Column.getColumn("ManagedComputer","MANAGED_STATUS"), 61, QueryConstants.EQUAL);
        // Joining on CollnToResources.RESOURCE_ID matches the same resource, because the first
        // join already equates it with PatchDeployedTimeForColln.RESOURCE_ID.
        Join mangedComputerJoin = new Join("CollnToResources","ManagedComputer",joinCriteria.and(criteriaManagedComputer),Join.INNER_JOIN);
        selectQuery.addJoin(mangedComputerJoin);
        //To count the total no of resources.
        Column column = new Column("PatchDeployedTimeForColln", "RESOURCE_ID", "resourceCount").count();
        column.setColumnAlias("resourceCount");
        selectQuery.addSelectColumn(column);

        // As in getPrePostDeploymentCount, a return of 0 can mean no row, a zero count or a
        // failure.
        try {
            DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
                logger.log(Level.FINEST, "getCountForErrorGroup CollectionId : {0} LoginId : {1} ,Select Query : {2}",
                         new Object[]{collectionID,loginId,RelationalAPI.getInstance().getSelectSQL(selectQuery)});
            if (dmDataSetWrapper.next()) {
                int resourceCount = (int) dmDataSetWrapper.getValue("resourceCount");
                logger.log(Level.FINEST, "Resource Count  : " + resourceCount);
                return resourceCount;
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getCountForErrorGroup : ", e);
        }
        return 0;
    }
}
