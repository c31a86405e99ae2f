package com.adventnet.sym.server.mdm.inv;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The apps of the customer's devices as the inventory reports them.
 */
public class AppDataHandler {

    /**
     * How many of the customer's apps (app groups) have an update available on at least one of
     * its devices (MdAppCatalogToResourceExtn.IS_UPDATE_AVAILABLE): store apps (package types 0
     * free and 1 paid) or, for false, the other (enterprise) apps.
     */
    public int getTheUpdateAvailableAppsCount(Long customerID, boolean isStoreApp) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("MdAppCatalogToResourceExtn"));
        query.addJoin(new Join("MdAppCatalogToResourceExtn", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("MdAppCatalogToResourceExtn", "MdPackageToAppGroup", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("MdPackageToAppGroup", "APP_GROUP_ID"));
        query.addSelectColumn(Column.getColumn("MdPackageToAppGroup", "PACKAGE_ID"));
        Criteria packageType = new Criteria(Column.getColumn("MdPackageToAppGroup", "PACKAGE_TYPE"), new Integer[]{0, 1}, isStoreApp ? QueryConstants.IN : QueryConstants.NOT_IN);
        query.setCriteria(new Criteria(Column.getColumn("MdAppCatalogToResourceExtn", "IS_UPDATE_AVAILABLE"), Boolean.TRUE, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL))
                .and(packageType));
        DataObject dataObject = MDMUtil.getPersistence().get(query);
        Set<Object> appGroups = new HashSet<>();
        for (Iterator rows = dataObject.getRows("MdPackageToAppGroup"); rows.hasNext(); ) {
            appGroups.add(((Row) rows.next()).get("APP_GROUP_ID"));
        }
        return appGroups.size();
    }
}
