/*
 * Maps a report table ID to the SelectQuery of the product that owns the table. The product code
 * comes from a cached map at cache index 2, or from the table's ReportBIQueryExtn row when the
 * cache lacks it. The code is then looked up in IntegrationReportListener, which must already hold
 * that product's registration. Implementations supply the query and their own product code.
 */
package com.me.devicemanagement.framework.server.integration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.reports.ReportBIUtil;

import java.util.HashMap;

public interface ReportBIQueryUtil
{
    /**
     * Cache key of the map from table ID to product code.
     */
    String BI_TABLE_MAP = "reportBITableMap";

    public SelectQuery getSelectQueryForReportBIQueryDetails(Long tableID);

    public String getProductCode();

    public static SelectQuery getSelectQuery(Long tableID) throws DataAccessException
    {
        SelectQuery selectQuery = null;
        HashMap prodTableMap = (HashMap) ApiFactoryProvider.getCacheAccessAPI().getCache(ReportBIQueryUtil.BI_TABLE_MAP, 2);
        String productCode = null;
        // A missing map, an empty map and a table ID absent from the map all fall through to the
        // database lookup.
        if(prodTableMap != null && !prodTableMap.isEmpty() && prodTableMap.containsKey(tableID))
        {
            productCode = (String) prodTableMap.get(tableID);            
        }
        else
        {
            Criteria criteria = new Criteria(new Column("ReportBIQueryExtn", "TABLE_ID"), tableID, QueryConstants.EQUAL);
            // Only the first matching row is used to take the PRODUCT value.
            DataObject dataObject = ReportBIUtil.getReportBITableDetails("ReportBIQueryExtn", criteria);
            if (dataObject != null && !dataObject.isEmpty())
            {
                Row reportTableRow = dataObject.getFirstRow("ReportBIQueryExtn");
                productCode = (String) reportTableRow.get("PRODUCT");
                HashMap currentProdTable = new HashMap();
                currentProdTable.put(tableID, productCode);
                // For example, with a cached map {4: "A"} and table 5 of product "B", the cache
                // becomes {4: "A", 5: "B"}. With no cached map, it becomes just {5: "B"}.
                if(prodTableMap != null && !prodTableMap.isEmpty())
                {
                    prodTableMap.putAll(currentProdTable);
                    ApiFactoryProvider.getCacheAccessAPI().putCache(ReportBIQueryUtil.BI_TABLE_MAP, prodTableMap, 2);                    
                }
                else
                {
                    ApiFactoryProvider.getCacheAccessAPI().putCache(ReportBIQueryUtil.BI_TABLE_MAP, currentProdTable, 2);
                }
            }
        }
        
        // Returns null when no row was found or PRODUCT is empty.
        if (productCode != null && !productCode.isEmpty())
        {
            ReportBIQueryUtil reportBIQueryUtil = IntegrationReportListener.getInstance().getReportBIQueryUtil(productCode);
            selectQuery = reportBIQueryUtil.getSelectQueryForReportBIQueryDetails(tableID);
        }
        return selectQuery;
    }

}
