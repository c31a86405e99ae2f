package com.me.mdm.server.apps;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dmj.core.paging.PagingUtil;
import com.me.mdm.server.apps.api.model.ReleaseLabelDetailModel;
import com.me.mdm.server.device.api.model.AppDetailsModel;
import com.me.mdm.server.device.api.model.apps.AppModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app list of the app repository: a customer's packages (MdPackage) with their app group
 * (MdPackageToAppGroup, MdAppGroupDetails) and the version (MdAppToCollection, MdAppDetails,
 * MdPackageToAppData) each release label (AppGroupToCollection, AppReleaseLabel) holds, one row
 * per package and label. A package is in the trash when the profile that distributes it
 * (ProfileToCollection, Profile) is. A page holds whole packages, in PACKAGE_ID order; the rows of
 * one package add their release to the one list of the package's releases.
 */
public class RepositoryApps {

    private final List<List<ReleaseLabelDetailModel>> packageReleases = new ArrayList<>();

    /**
     * The repository's rows; addSelectColumn adds the columns the list reads.
     */
    public SelectQuery getSelectQueryForRepositoryApps() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("MdPackage"));
        addJoins(query);
        query.addSortColumn(new SortColumn(Column.getColumn("MdPackage", "PACKAGE_ID"), true));
        query.addSortColumn(new SortColumn(Column.getColumn("AppGroupToCollection", "RELEASE_LABEL_ID"), true));
        return query;
    }

    private void addJoins(SelectQuery query) {
        query.addJoin(new Join("MdPackage", "MdPackageToAppGroup", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("MdPackageToAppGroup", "MdAppGroupDetails", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("MdPackageToAppGroup", "AppGroupToCollection", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AppGroupToCollection", "MdAppToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("MdAppToCollection", "MdAppDetails", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("MdAppDetails", "MdPackageToAppData", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AppGroupToCollection", "AppReleaseLabel", new String[]{"RELEASE_LABEL_ID"}, new String[]{"RELEASE_LABEL_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("AppGroupToCollection", "ProfileToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("ProfileToCollection", "Profile", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.LEFT_JOIN));
    }

    public void addSelectColumn(SelectQuery query) {
        query.addSelectColumn(Column.getColumn("MdPackage", "PACKAGE_ID", "PACKAGE_ID"));
        query.addSelectColumn(Column.getColumn("MdPackage", "PLATFORM_TYPE", "PLATFORM_TYPE"));
        query.addSelectColumn(Column.getColumn("MdPackageToAppGroup", "APP_GROUP_ID", "APP_GROUP_ID"));
        query.addSelectColumn(Column.getColumn("MdPackageToAppGroup", "PACKAGE_TYPE", "PACKAGE_TYPE"));
        query.addSelectColumn(Column.getColumn("MdPackageToAppGroup", "IS_PURCHASED_FROM_PORTAL", "IS_PURCHASED_FROM_PORTAL"));
        query.addSelectColumn(Column.getColumn("MdAppGroupDetails", "GROUP_DISPLAY_NAME", "GROUP_DISPLAY_NAME"));
        query.addSelectColumn(Column.getColumn("MdAppGroupDetails", "IDENTIFIER", "IDENTIFIER"));
        query.addSelectColumn(Column.getColumn("AppGroupToCollection", "RELEASE_LABEL_ID", "RELEASE_LABEL_ID"));
        query.addSelectColumn(Column.getColumn("AppReleaseLabel", "RELEASE_LABEL_DISPLAY_NAME", "RELEASE_LABEL_DISPLAY_NAME"));
        query.addSelectColumn(Column.getColumn("MdAppDetails", "APP_VERSION", "APP_VERSION"));
    }

    /**
     * The customer's packages, in the trash (isTrash) or out of it.
     */
    public Criteria getReposiotryAppCriteria(Boolean isTrash, Long customerId, AppModel appModel) {
        Criteria criteria = new Criteria(Column.getColumn("MdPackage", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        Criteria trashCriteria = new Criteria(Column.getColumn("Profile", "IS_MOVED_TO_TRASH"), Boolean.TRUE, QueryConstants.EQUAL);
        if (!Boolean.TRUE.equals(isTrash)) {
            trashCriteria = new Criteria(Column.getColumn("Profile", "IS_MOVED_TO_TRASH"), Boolean.FALSE, QueryConstants.EQUAL)
                    .or(new Criteria(Column.getColumn("Profile", "IS_MOVED_TO_TRASH"), null, QueryConstants.EQUAL));
        }
        return criteria.and(trashCriteria);
    }

    /**
     * The packages (one MdPackage row each) the criteria selects.
     */
    public SelectQuery getRepositoryAppCountSelectQuery(Criteria criteria) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("MdPackage"));
        addJoins(query);
        query.addSelectColumn(Column.getColumn("MdPackage", "PACKAGE_ID"));
        query.setCriteria(criteria);
        return query;
    }

    /**
     * Restricts the repository query to the packages of the page: those of the count query's
     * packages, in PACKAGE_ID order, from the page's start index, as many as its limit.
     */
    public void pagingProcessor(SelectQuery countQuery, SelectQuery repositoryQuery, PagingUtil pagingUtil) throws Exception {
        DataObject packageDO = DataAccess.get(countQuery);
        List<Long> packageIds = new ArrayList<>();
        Iterator<Row> rows = packageDO.getRows("MdPackage");
        while (rows.hasNext()) {
            Long packageId = (Long) rows.next().get("PACKAGE_ID");
            if (!packageIds.contains(packageId)) {
                packageIds.add(packageId);
            }
        }
        Collections.sort(packageIds);
        int from = Math.min(pagingUtil.getStartIndex(), packageIds.size());
        int to = Math.min(from + pagingUtil.getLimit(), packageIds.size());
        List<Long> pageIds = packageIds.subList(from, to);
        Criteria pageCriteria = pageIds.isEmpty()
                ? new Criteria(Column.getColumn("MdPackage", "PACKAGE_ID"), null, QueryConstants.EQUAL)
                : new Criteria(Column.getColumn("MdPackage", "PACKAGE_ID"), pageIds.toArray(), QueryConstants.IN);
        Criteria criteria = repositoryQuery.getCriteria();
        repositoryQuery.setCriteria(criteria == null ? pageCriteria : criteria.and(pageCriteria));
    }

    /**
     * Adds the row's release (when it has a label) to the releases of its package; the package's
     * first row makes the releases list passed along the package's list, and puts the package
     * (app_id) into result at the index packageIdToIdx keeps for it.
     */
    public void processReleaseDetailsFromDS(AppDetailsModel appDetailsModel, DMDataSetWrapper ds, Map<Long, Integer> packageIdToIdx, List<ReleaseLabelDetailModel> releaseLabelDetailModelList, JSONArray result, int currentIdx, Long customerId) throws Exception {
        Long packageId = (Long) ds.getValue("PACKAGE_ID");
        if (!packageIdToIdx.containsKey(packageId)) {
            packageIdToIdx.put(packageId, result.length());
            result.put(new JSONObject().put("app_id", packageId));
            packageReleases.add(releaseLabelDetailModelList);
        }
        Object labelId = ds.getValue("RELEASE_LABEL_ID");
        if (labelId != null) {
            ReleaseLabelDetailModel release = new ReleaseLabelDetailModel();
            release.setReleaseLabelId(((Number) labelId).longValue());
            release.setReleaseLabelName((String) ds.getValue("RELEASE_LABEL_DISPLAY_NAME"));
            release.setAppVersion((String) ds.getValue("APP_VERSION"));
            packageReleases.get(packageIdToIdx.get(packageId)).add(release);
        }
    }

    /**
     * Fills the model with the row's package and the releases of the package so far.
     */
    public void buildResponse(AppDetailsModel appDetailsModel, DMDataSetWrapper ds, List<ReleaseLabelDetailModel> releaseLabelDetailModelList, Long customerId) throws Exception {
        appDetailsModel.setAppId((Long) ds.getValue("PACKAGE_ID"));
        appDetailsModel.setAppGroupId((Long) ds.getValue("APP_GROUP_ID"));
        appDetailsModel.setAppName((String) ds.getValue("GROUP_DISPLAY_NAME"));
        appDetailsModel.setBundleIdentifier((String) ds.getValue("IDENTIFIER"));
        appDetailsModel.setPlatformType((Integer) ds.getValue("PLATFORM_TYPE"));
        appDetailsModel.setAppType((Integer) ds.getValue("PACKAGE_TYPE"));
        appDetailsModel.setPurchasedFromPortal((Boolean) ds.getValue("IS_PURCHASED_FROM_PORTAL"));
        appDetailsModel.setReleaseLabels(releaseLabelDetailModelList);
    }
}
