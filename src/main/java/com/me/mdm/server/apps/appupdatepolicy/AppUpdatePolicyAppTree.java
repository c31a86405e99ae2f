/*
 * Lists repository apps that an app update policy can target, one AppDetailsModel per package.
 * getApps takes the repository and count queries from RepositoryApps. It adds the platform and
 * package type filter from getAppUpdatePolicyAppCriteria to both queries and counts the matches.
 * It then sets metadata, delta token and paging, and walks the paged result set while
 * RepositoryApps fills each model. Any exception is logged, and whatever was built up to that
 * point is returned.
 */
package com.me.mdm.server.apps.appupdatepolicy;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.server.mdm.util.MDMDBUtil;
import com.me.dmj.core.delta.DeltaTokenUtil;
import com.me.dmj.core.paging.PagingUtil;
import com.me.dmj.core.paging.model.PagingResponse;
import com.me.mdm.server.apps.RepositoryApps;
import com.me.mdm.server.apps.api.model.ReleaseLabelDetailModel;
import com.me.mdm.server.device.api.model.AppDetailsListModel;
import com.me.mdm.server.device.api.model.AppDetailsModel;
import com.me.mdm.server.device.api.model.MetaDataModel;
import com.me.mdm.server.device.api.model.apps.AppModel;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppUpdatePolicyAppTree {
    
    protected static Logger logger = Logger.getLogger("MDMConfigLogger");

    /**
     * isTrash and the customer ID from appModel go into the repository criteria, which is then
     * combined with the policy app filter.
     */
    public AppDetailsListModel getApps(AppModel appModel, Boolean isTrash) {
        RepositoryApps repositoryApps = new RepositoryApps();
        DMDataSetWrapper ds = null;
        AppDetailsListModel appDetailsListModel = new AppDetailsListModel();
        AppDetailsModel appDetailsModel = new AppDetailsModel();
        try {
        PagingUtil pagingUtil = appModel.getPagingUtil();
        Long customerId = appModel.getCustomerId();
        JSONArray result = new JSONArray();
        SelectQuery repositoryQuery = repositoryApps.getSelectQueryForRepositoryApps();
        repositoryApps.addSelectColumn(repositoryQuery);
        Criteria repositoryCriteria = repositoryApps.getReposiotryAppCriteria(isTrash, customerId, appModel);
        // The same combined criteria goes on both queries so the total count matches the rows
        // listed. setCriteria replaces whatever criteria the count query was built with.
        repositoryQuery.setCriteria(getAppUpdatePolicyAppCriteria(appModel).and(repositoryCriteria));
        SelectQuery countQuery = repositoryApps.getRepositoryAppCountSelectQuery(repositoryCriteria);
        countQuery.setCriteria(getAppUpdatePolicyAppCriteria(appModel).and(repositoryCriteria));
        int count = MDMDBUtil.getRecordCount(countQuery);
        MetaDataModel meta = new MetaDataModel();
        meta.setTotalCount(count);
        appDetailsListModel.setMetadata(meta);
        DeltaTokenUtil newDeltaTokenUtil = new DeltaTokenUtil(appModel.getRequestUri());
        // The delta token is set when there is no next page or no previous page; a result that
        // fits one page meets both conditions.
        if (pagingUtil.getNextToken(count) == null || pagingUtil.getPreviousToken() == null) {
            appDetailsListModel.setDeltaToken(newDeltaTokenUtil.getDeltaToken());
        }
        List<AppDetailsModel> appDetailsModelList = new ArrayList<>();
        // With zero matches no query runs and the apps list is set empty.
        if (count != 0) {
            PagingResponse pagingJSON = pagingUtil.getPagingResponse(count);
            if (pagingJSON != null) {
                appDetailsListModel.setPaging(pagingJSON);
            }
            // Paging must be applied after the criteria are set and before the query executes.
            repositoryApps.pagingProcessor(countQuery, repositoryQuery, pagingUtil);
            ds = DMDataSetWrapper.executeQuery(repositoryQuery, false);
            // packageIdToIdx lives across all rows so RepositoryApps can recognise a package seen
            // on an earlier row.
            Map<Long, Integer> packageIdToIdx = new HashMap();
            JSONObject app = null;
            int currentIdx = 0;
            while (ds.next()) {
                List<ReleaseLabelDetailModel> releaseLabelDetailModelList = new ArrayList<>();
                Long packageId = (Long) ds.getValue("PACKAGE_ID");
                // Both branches build the model the same way; only the first row for a package
                // appends a new entry, and later rows for it are built but not added.
                if (packageIdToIdx.containsKey(packageId)) {
                    repositoryApps.processReleaseDetailsFromDS(appDetailsModel, ds, packageIdToIdx, releaseLabelDetailModelList, result, currentIdx, customerId);
                    repositoryApps.buildResponse(appDetailsModel, ds, releaseLabelDetailModelList,customerId);
                } else {
                    repositoryApps.processReleaseDetailsFromDS(appDetailsModel, ds, packageIdToIdx, releaseLabelDetailModelList, result, currentIdx, customerId);
                    repositoryApps.buildResponse(appDetailsModel, ds, releaseLabelDetailModelList,customerId);
                    appDetailsModelList.add(appDetailsModel);
                }
                // A fresh model for every row keeps an entry already added to the list from being
                // overwritten by the next row.
                appDetailsModel = new AppDetailsModel();
            }
        }
        appDetailsListModel.setApps(appDetailsModelList);
        
        }
        catch(Exception E)
        {
            logger.log(Level.SEVERE, "exception in getApps--AppUpdatePolicyAppTree", E);
        }
        return appDetailsListModel;
    }

    /**
     * Picks one of three filters from appModel's package type: 1, 2, or anything else including
     * null. Chained and/or calls group from left to right.
     */
    public Criteria getAppUpdatePolicyAppCriteria(AppModel appModel) throws UnsupportedEncodingException {
        Criteria filterCriteria = null;
        Criteria chromeCriteria = new Criteria(Column.getColumn("MdPackage", "PLATFORM_TYPE"), 4, 1);
        Criteria windowCriteria = new Criteria(Column.getColumn("MdPackageToAppData", "APP_FILE_LOC"), "*.msi", 3);
        Criteria iosCriteria = new Criteria(Column.getColumn("MdPackage", "PLATFORM_TYPE"), 1, 0);
        Criteria purchasedFromPortal = new Criteria(Column.getColumn("MdPackageToAppGroup", "IS_PURCHASED_FROM_PORTAL"), Boolean.TRUE, 0);
        // androidCriteria tests PACKAGE_TYPE against both 0 and 1 with operator code 8.
        Criteria androidCriteria = new Criteria(Column.getColumn("MdPackageToAppGroup", "PACKAGE_TYPE"), new Integer[]{0, 1}, 8);
        if (appModel.getPackageType() != null && appModel.getPackageType().equals(1)) {
            filterCriteria = androidCriteria;
            // Type 1 gives (androidCriteria and purchasedFromPortal and chromeCriteria and
            // windowCriteria) or (iosCriteria and PACKAGE_TYPE compared with 2 using code 1).
            filterCriteria = filterCriteria.and(purchasedFromPortal)
                    .and(chromeCriteria).and(windowCriteria)
                    .or(iosCriteria.and(new Criteria(Column.getColumn("MdPackageToAppGroup", "PACKAGE_TYPE"), 2, 1)));
        } else if (appModel.getPackageType() != null && appModel.getPackageType().equals(2)) {
            // Type 2 gives PACKAGE_TYPE compared with 2 using code 0, with chromeCriteria and
            // windowCriteria; it has no portal or iosCriteria branch.
            filterCriteria = new Criteria(Column.getColumn("MdPackageToAppGroup", "PACKAGE_TYPE"), 2, 0);
            filterCriteria = filterCriteria.and(chromeCriteria).and(windowCriteria);
        } else {
            filterCriteria = new Criteria(Column.getColumn("MdPackageToAppGroup", "PACKAGE_TYPE"), 2, 0);
            // Default gives ((PACKAGE_TYPE 2 or (androidCriteria and purchasedFromPortal)) and
            // chromeCriteria and windowCriteria) or iosCriteria, so rows matching iosCriteria pass
            // regardless of the other conditions.
            filterCriteria = filterCriteria.or(androidCriteria.and(purchasedFromPortal)).and(chromeCriteria).and(windowCriteria).or(iosCriteria);
        }
        return filterCriteria;
    }
}
