package com.adventnet.sym.server.patch.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.patch.filter.PatchFilterUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.patch.util.PatchUtils;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilterCriteria;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import org.json.JSONObject;

public class PatchConfigUtil {
    private static Logger logger = Logger.getLogger("PatchManagementLogger");

    /**
     * Builds the Criteria for one view filter. It returns null when the column has no alias, when
     * no branch assigns a criteria, or when a step throws; the exception is logged at INFO and not
     * rethrown. The CustomResource_Alias.NAME branch also rewrites the comparator on the caller's
     * filter object.
     */
    public Criteria addCriteria(DCViewFilterCriteria dcViewFilterCriteria) {
        Criteria criteria = null;
        JSONObject columnDetails = new JSONObject();
        String searchValue1 = null;
        String searchValue2 = null;
        try {
            String columnID = dcViewFilterCriteria.getColumnID().toString();
            if (columnID != null && columnID != "") {
                columnDetails = PatchFilterUtil.getInstance().getColumnDetails(columnID);
            }
            String columnAlias = PatchFilterUtil.getInstance().getColumnAliasName(columnDetails);
            if (columnAlias != null && columnAlias != "") {
                String dataType = columnDetails.get("dataType").toString();
                String tableName = columnDetails.get("tableName").toString();
                String columnName = columnDetails.get("columnName").toString();
                String comparator = dcViewFilterCriteria.getComparator();
                String customComparator = dcViewFilterCriteria.getCustomComparator();
                List value = dcViewFilterCriteria.getSearchValue();
                if (value != null && !value.isEmpty()) {
                    searchValue1 = (String) value.get(0);
                    // For "between" the first two values stay separate as the range bounds, and
                    // any further values are ignored. Every other comparator gets all values
                    // joined into searchValue1, for example ["a","b","c"] becomes "a$@$b$@$c".
                    if (dcViewFilterCriteria.getComparator().equalsIgnoreCase("between")) {
                        searchValue2 = (String) value.get(1);
                    }
                    else {
                        searchValue1 = (String) value.stream().collect(Collectors.joining("$@$"));
                    }
                }
                if ("CustomGroupMemberRel.GROUP_RESOURCE_ID".equals(columnAlias)) {
                    // This splits the joined string back apart. Pattern.quote is needed because
                    // "$" is a regex metacharacter. With no search value the array is empty.
                    String[] cgarray = searchValue1 != null ? searchValue1.split(Pattern.quote("$@$")) : new String[0];
                    ArrayList cglist = new ArrayList();
                    for (int i = 0; i < cgarray.length; i++) {
                        cglist.add(cgarray[i]);
                    }
                    // The selected groups are expanded to every associated group ID, and
                    // membership is matched against any of them.
                    Set groupIdSet = PatchUtils.getAllAssociatedGroupId(cglist.toArray());
                    criteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), (Object[]) groupIdSet.toArray(), 8);
                }
                else if ("CustomGroupMemberRel_Alias.GROUP_RESOURCE_ID".equals(columnAlias)) {
                    // The filter is evaluated against the group's own Resource row, and the outer
                    // criteria then matches resources that are members of a matching group.
                    criteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, "CustomGroupMemberRel", columnName, comparator, customComparator, searchValue1, searchValue2);
                    final SelectQuery custGrpFilterQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
                    custGrpFilterQuery.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"));
                    custGrpFilterQuery.addJoin(new Join("CustomGroupMemberRel", "Resource", new String[] { "GROUP_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
                    custGrpFilterQuery.setCriteria(criteria);
                    custGrpFilterQuery.setDistinct(true);
                    final Column cgMemberDetail = (Column)new DerivedColumn("MEMBER_RESOURCE_ID", custGrpFilterQuery);
                    criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), (Object)cgMemberDetail, 8);
                }
                else if ("Resource.CUSTOMGROUPNAME".equals(columnAlias)) {
                    Criteria cgCriteria = null;
                    // Negated comparators still build the positive match on the group name. The
                    // negation comes only from the outer operator below. Any other comparator
                    // leaves both cgCriteria and criteria null.
                    if (comparator.equalsIgnoreCase("equal") || comparator.equalsIgnoreCase("not equal")) {
                        cgCriteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, "Resource", "NAME", "equal", customComparator, searchValue1, searchValue2);
                    }
                    if (comparator.equalsIgnoreCase("like") || comparator.equalsIgnoreCase("not like")) {
                        cgCriteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, "Resource", "NAME", "like", customComparator, searchValue1, searchValue2);
                    }
                    final SelectQuery subquery = (SelectQuery)new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
                    subquery.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"));
                    subquery.addJoin(new Join("CustomGroupMemberRel", "Resource", new String[] { "GROUP_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
                    subquery.setCriteria(cgCriteria);
                    subquery.setDistinct(true);
                    final Column cgMemberDetail = (Column)new DerivedColumn("MEMBER_RESOURCE_ID", subquery);
                    if (comparator.equalsIgnoreCase("equal") || comparator.equalsIgnoreCase("like")) {
                        criteria = new Criteria(new Column("Resource", "RESOURCE_ID"), (Object)cgMemberDetail, 8);
                    }
                    if (comparator.equalsIgnoreCase("not equal") || comparator.equalsIgnoreCase("not like")) {
                        criteria = new Criteria(new Column("Resource", "RESOURCE_ID"), (Object)cgMemberDetail, 9);
                    }
                }
                else if ("PMResHealthStatus.HEALTH_STATUS".equals(columnAlias) || columnAlias.contains("HEALTH_STATUS")) {
                    criteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, tableName, columnName, comparator, customComparator, searchValue1, searchValue2);
                    // This checks the raw value list, not the joined string. Choosing "0" also
                    // matches rows where the column is null.
                    if (value != null && value.contains("0")) {
                        final Criteria nullCrit = new Criteria(Column.getColumn(tableName, columnName), (Object) null, 0, false);
                        criteria = criteria.or(nullCrit);
                    }
                }
                else if ("PatchClientScanStatus.SCAN_STATUS_ID".equals(columnAlias)) {
                    criteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, tableName, columnName, comparator, customComparator, searchValue1, searchValue2);
                    // Choosing "229" also matches rows with no scan status.
                    if (value != null && value.contains("229")) {
                        final Criteria nullCrit = new Criteria(Column.getColumn(tableName, columnName), (Object) null, 0, false);
                        criteria = criteria.or(nullCrit);
                    }
                }
                else if ("ResourceToRebootDetails.REBOOT_REQ_STATUS".equals(columnAlias) || "InstallPatchStatus.DEPLOY_STATUS_ID".equals(columnAlias)) {
                    criteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, tableName, columnName, comparator, customComparator, searchValue1, searchValue2);
                    // This is a case-sensitive match. For "not equal", null rows are added because
                    // a plain inequality excludes them.
                    if (comparator.equals("not equal")) {
                        final Criteria nullCrit = new Criteria(Column.getColumn(tableName, columnName), (Object) null, 0, false);
                        criteria = criteria.or(nullCrit);
                    }
                }
                else if ("ManagedComputer.RESOURCE_ID".equals(columnAlias)) {
                    // Here the search value selects a fixed check on the q1 missing-patch count.
                    // "1" matches null or zero, "0" matches the other fixed comparison, and any
                    // other value leaves criteria null.
                    if (searchValue1.equals("1")) {
                        criteria = new Criteria(Column.getColumn("q1", "MISSING_PATCHES"), (Object) null, 0).or(new Criteria(Column.getColumn("q1", "MISSING_PATCHES"), (Object)0, 0));
                    }
                    else if (searchValue1.equals("0")) {
                        criteria = new Criteria(Column.getColumn("q1", "MISSING_PATCHES"), (Object)0, 5);
                    }
                }
                else if ("Resource.RESOURCE_ID".equals(columnAlias)) {
                    // Apply the same filter to the missing patch count column of the q1 subquery
                    criteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, "q1", "MISSING_PATCHES", comparator, customComparator, searchValue1, searchValue2);
                }
                else if ("CustomerPatchStatus.STATUS_ID".equals(columnAlias)) {
                    // When no customer is in context, the approval setting is read for customer 1.
                    Long custId = CustomerInfoUtil.getInstance().getCustomerId();
                    if(custId == null){
                        custId = 1L;
                    }
                    // The meaning of the "null" choice inverts with the approval setting. With
                    // approval on, "null" selects the fixed null-or-211 check and other values use
                    // the generic filter. With approval off, it is the reverse. value must be
                    // non-null in this branch.
                    boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(custId, "PATCH_APPROVAL");
                    if(isManualApprovedEnabled){
                        if(!value.contains("null")){
                             criteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, tableName, columnName, comparator, customComparator, searchValue1, searchValue2);
                        }else{
                            criteria = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), (Object) null, 0);
                            criteria = criteria.or(new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"),211,1));
                        }
                    }else{
                        if(!value.contains("null")){
                            criteria = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), (Object) null, 0);
                            criteria = criteria.or(new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"),211,1));
                        }else{
                            criteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, tableName, columnName, comparator, customComparator, searchValue1, searchValue2);
                        }
                    }
                }
                else if ("Patch.ISSUPERCEDED".equals(columnAlias)) {
                    // A criteria is built only when exactly one value is selected. Selecting
                    // several values leaves criteria null, so no filter applies.
                    String[] values = searchValue1.split(Pattern.quote("$@$"));
                    if (values.length == 1) {
                        criteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, tableName, columnName, comparator, customComparator, searchValue1, searchValue2);
                        if (searchValue1.equals("0")) {

                            // The "0" case ANDs the base filter with a PMPatchType status check
                            // and with SUPERCEDEDBY being "NA" or empty.
                            Criteria statusCriteria = new Criteria(Column.getColumn("PMPatchType", "STATUS"), (Object) 6, 1);
                            Criteria supersededByCriteria = new Criteria(Column.getColumn("Patch", "SUPERCEDEDBY"), (Object) "NA", 0);
                            Criteria supersededByCriteria1 = new Criteria(Column.getColumn("Patch", "SUPERCEDEDBY"), (Object) "", 0);
                            criteria = criteria.and(statusCriteria).and(supersededByCriteria.or(supersededByCriteria1));

                        } else {
                            // This mirrors the "0" case: the operator codes are swapped and and/or
                            // are exchanged.
                            Criteria statusCriteria = new Criteria(Column.getColumn("PMPatchType", "STATUS"), (Object) 6, 0);
                            Criteria supersededByCriteria = new Criteria(Column.getColumn("Patch", "SUPERCEDEDBY"), (Object) "NA", 1);
                            Criteria supersededByCriteria1 = new Criteria(Column.getColumn("Patch", "SUPERCEDEDBY"), (Object) "", 1);
                            criteria = criteria.or(statusCriteria).or(supersededByCriteria.and(supersededByCriteria1));
                        }
                    }
                }
                else if ("CustomResource_Alias.NAME".equals(columnAlias)) {
                    criteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, "Resource", columnName, comparator, customComparator, searchValue1, searchValue2);
                    // A negated comparator is rebuilt below as its positive form, and the caller's
                    // filter object keeps that rewritten comparator afterwards.
                    final Boolean isNotComp = comparator.equalsIgnoreCase("not equal") || comparator.equalsIgnoreCase("not like");

                    if (isNotComp && criteria != null) {
                        if (comparator.equalsIgnoreCase("not equal")) {
                            dcViewFilterCriteria.setComparator("equal");
                        } else {
                            dcViewFilterCriteria.setComparator("like");
                        }
                        criteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, "Resource", columnName, dcViewFilterCriteria.getComparator(), customComparator, searchValue1, searchValue2);
                    }

                    // For "empty" and "not empty" the subquery is left unfiltered, so it lists
                    // members of any group.
                    final Boolean isEmptyCrit = comparator.equalsIgnoreCase("empty") || comparator.equalsIgnoreCase("not empty");
                    final SelectQuery custGrpFilterQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
                    custGrpFilterQuery.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"));
                    custGrpFilterQuery.addJoin(new Join("CustomGroupMemberRel", "Resource", new String[] { "GROUP_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));

                    if (!isEmptyCrit) {
                        custGrpFilterQuery.setCriteria(criteria);
                    }

                    custGrpFilterQuery.setDistinct(true);
                    final Column cgMemberDetail = (Column)new DerivedColumn("MEMBER_RESOURCE_ID", custGrpFilterQuery);
                    // "empty" and the negated comparators take the opposite operator to the
                    // positive ones. This makes "empty" select resources that belong to no group.
                    criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), (Object)cgMemberDetail, (comparator.equalsIgnoreCase("empty") || isNotComp) ? 9 : 8);
                }
                else if (tableName.equalsIgnoreCase("CustomerPatchStatus") && columnName.equalsIgnoreCase("UPDATED_TIME")) {
                    // The update time is filtered only when manual patch approval is enabled.
                    // Otherwise no criteria is returned for this column.
                    Long custId = CustomerInfoUtil.getInstance().getCustomerId();
                    boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(custId, "PATCH_APPROVAL");
                    if(!isManualApprovedEnabled){
                        criteria = null;
                    }
                    else {
                        criteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, tableName, columnName, comparator, customComparator, searchValue1, searchValue2);
                    }
                }else {
                    criteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, tableName, columnName, comparator, customComparator, searchValue1, searchValue2);
                }
            }
            // criteria is null here when no branch assigned one.
            return criteria;
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception Occured ", (Throwable)e);
            // This returns the last criteria assigned before the failure, or null if none was
            // assigned.
            return criteria;
        }
    }

    /**
     * Collects the collection IDs of tasks linked to update 4. Both joins require a matching row,
     * so tasks without an APDTasks row are left out. The result is empty when nothing matches or
     * the query fails.
     */
    public List<Long> getAVCollectionIdList(){
        logger.log(Level.INFO, "gettings Collection Id list for AV");
        List<Long> avCollectionIdList = new ArrayList<>();
        try{
            final SelectQuery selectQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("TaskToCollection"));
            selectQuery.addJoin(new Join("TaskToCollection", "APDTaskToUpdates", new String[] { "TASK_ID" }, new String[] { "TASK_ID" }, 2));
            selectQuery.addJoin(new Join("TaskToCollection", "APDTasks", new String[] { "TASK_ID" }, new String[] { "TASK_ID" }, 2));
            selectQuery.setCriteria(new Criteria(Column.getColumn("APDTaskToUpdates", "UPDATE_ID"), (Object)4, 0));
            selectQuery.addSelectColumn(Column.getColumn("TaskToCollection", "*"));
            DataObject taskCollDO = SyMUtil.getPersistence().get(selectQuery);
            if(!taskCollDO.isEmpty()){
                Iterator collRowsIterator = taskCollDO.getRows("TaskToCollection");
                while (collRowsIterator.hasNext()) {
                    Row r = (Row) collRowsIterator.next();
                    avCollectionIdList.add((Long)r.get("COLLECTION_ID"));
                }
            }
        }
        catch(Exception e){
            logger.log(Level.INFO, "Exception Occured ", (Throwable)e);
        }
        logger.log(Level.INFO, "AV Collection Id List "+avCollectionIdList);
        return avCollectionIdList;
    }
    /**
     * Looks up the collection for a task in TaskToCollection. If several rows match, only the row
     * returned by getRow is used. The result is null when nothing matches or the query fails.
     */
    public Long getCollectionIdFromTask(final Long taskId) {
        Long collectionId = null;
        try {
            final SelectQuery selectQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("TaskToCollection"));
            final Column criteriaColumn = Column.getColumn("TaskToCollection", "TASK_ID");
            final Criteria criteria = new Criteria(criteriaColumn, (Object)taskId, 0);
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("TaskToCollection", "*"));
            final DataObject taskCollDO = SyMUtil.getPersistence().get(selectQuery);
            if (!taskCollDO.isEmpty()) {
                final Row taskRow = taskCollDO.getRow("TaskToCollection");
                collectionId = (Long)taskRow.get("COLLECTION_ID");
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "exception while fetching collection id", (Throwable)e);
        }
        return collectionId;
    }
    /**
     * This is the reverse lookup of getCollectionIdFromTask. It returns null when nothing matches
     * or the query fails.
     */
    public Long getTaskIdFromCollectionId(final Long collectionId) {
        Long taskId = null;
        try {
            final SelectQuery selectQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("TaskToCollection"));
            selectQuery.addSelectColumn(Column.getColumn("TaskToCollection", "*"));
            final Column criteriaColumn = Column.getColumn("TaskToCollection", "COLLECTION_ID");
            final Criteria criteria = new Criteria(criteriaColumn, (Object)collectionId, 0);
            selectQuery.setCriteria(criteria);
            final DataObject taskCollDO = SyMUtil.getPersistence().get(selectQuery);
            if (!taskCollDO.isEmpty()) {
                final Row taskRow = taskCollDO.getRow("TaskToCollection");
                taskId = (Long)taskRow.get("TASK_ID");
            }
        }
        catch (Exception ee) {
            logger.log(Level.INFO, "Exception Occured ", (Throwable)ee);
        }
        return taskId;
    }
    /**
     * Works like getCollectionIdFromTask but reads ScheduletaskToCollection, which is keyed by
     * SCHEDULE_TASK_ID.
     */
    public Long getCollectionIdFromScheduleTask(final Long taskId) {
        Long collectionId = null;
        try {
            final SelectQuery selectQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("ScheduletaskToCollection"));
            selectQuery.addSelectColumn(Column.getColumn("ScheduletaskToCollection", "*"));
            final Column criteriaColumn = Column.getColumn("ScheduletaskToCollection", "SCHEDULE_TASK_ID");
            final Criteria criteria = new Criteria(criteriaColumn, (Object)taskId, 0);
            selectQuery.setCriteria(criteria);
            final DataObject taskCollDO = SyMUtil.getPersistence().get(selectQuery);
            if (!taskCollDO.isEmpty()) {
                final Row taskRow = taskCollDO.getRow("ScheduletaskToCollection");
                collectionId = (Long)taskRow.get("COLLECTION_ID");
            }
        }
        catch (Exception ee) {
            logger.log(Level.INFO, "Exception Occured ", (Throwable)ee);
        }
        return collectionId;
    }

}
