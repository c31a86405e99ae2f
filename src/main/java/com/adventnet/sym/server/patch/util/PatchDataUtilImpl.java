package com.adventnet.sym.server.patch.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.patch.factory.PatchDataUtil;

/**
 * The patch data of this (stand-alone or probe) server: the applications installed are those the
 * patch scans found on the managed computers (ResourceToMSSoftware).
 */
public class PatchDataUtilImpl implements PatchDataUtil {

    /**
     * Keeps only the products (ProductDetails of the query) installed on at least one managed
     * computer: the query is joined with the distinct products of ResourceToMSSoftware.
     */
    @Override
    public void setInstalledApplicationsCriteria(SelectQuery selectQuery) {
        SelectQuery installedQuery = new SelectQueryImpl(Table.getTable("ResourceToMSSoftware"));
        installedQuery.addJoin(new Join("ResourceToMSSoftware", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        installedQuery.addSelectColumn(new Column("ResourceToMSSoftware", "PRODUCTID", "INSTALLED_PRODUCT_ID"));
        installedQuery.setDistinct(true);
        DerivedTable installedTable = new DerivedTable("INSTALLED_APPS", installedQuery);
        selectQuery.addJoin(new Join(Table.getTable("ProductDetails"), installedTable, new String[]{"PRODUCTID"}, new String[]{"INSTALLED_PRODUCT_ID"}, Join.INNER_JOIN));
    }
}
