/*
 * Maintains the IntegratedProductResourceMapping table, which links a local RESOURCE_ID to an
 * INTEGRATED_RESOURCE_ID within one application's settings id. The lookups, the upsert and the
 * deletes all build their filter through constructCriteria, so every query is scoped to a single
 * APPLNSERVERSETTINGS_ID. Deleting by customer extends that filter with an inner join to the
 * Resource table, so mappings are removed by owning customer rather than by resource. The class
 * keeps no state between calls, and getInstance returns a new object each time.
 */
package com.me.dc.integration.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * Developed to keep track of resource mappings for integrated products
 */

public class IntegratedResourceMappingHandler {

    private static Logger logger = Logger.getLogger("IntegratedResourceMappingHandler");

    public static IntegratedResourceMappingHandler getInstance() {
        return new IntegratedResourceMappingHandler();
    }

    /**
     * Returns the integrated id mapped to the given resource under the application, or null when
     * there is no mapping. If more than one row matches, the first row is used.
     */
    public Long getIntegratedProductResourceId(Long applnId, Long resourceId) throws Exception {
        Long integratedProductResourceId = null;

        DataObject dataObject = SyMUtil.getPersistence().get("IntegratedProductResourceMapping", constructCriteria(applnId, resourceId, null));

        if (!dataObject.isEmpty()) {
            Row row = dataObject.getFirstRow("IntegratedProductResourceMapping");
            integratedProductResourceId = row.getLong("INTEGRATED_RESOURCE_ID");
        }

        return integratedProductResourceId;
    }

    /**
     * Lists the integrated ids of every mapping under the application, in the order the rows come
     * back. When there are no mappings the result is an empty list, never null.
     */
    public List<Long> getIntegratedProductResourceIds(Long applnId) throws Exception {
        List<Long> integratedProductResourceIds = new ArrayList<>();

        DataObject dataObject = SyMUtil.getPersistence().get("IntegratedProductResourceMapping", constructCriteria(applnId, null, null));

        if (!dataObject.isEmpty()) {
            Iterator itr = dataObject.getRows("IntegratedProductResourceMapping");
            while (itr.hasNext()) {
                Row mappedRow = (Row) itr.next();
                integratedProductResourceIds.add(mappedRow.getLong("INTEGRATED_RESOURCE_ID"));
            }

        }

        return integratedProductResourceIds;
    }

    /**
     * An existing row for this application and resource gets its integrated id replaced; otherwise
     * a row with all three columns is added. The data object is then saved in one update, so while
     * only this method writes, there is at most one row per pair.
     */
    public void addOrUpdateResourceMapping(Long applnId, Long resourceId, Long integratedResourceId) throws Exception {
        DataObject dataObject = SyMUtil.getPersistence().get("IntegratedProductResourceMapping", constructCriteria(applnId, resourceId, null));

        Row row;
        if (!dataObject.isEmpty()) {
            row = dataObject.getFirstRow("IntegratedProductResourceMapping");
            row.set("INTEGRATED_RESOURCE_ID", integratedResourceId);
            dataObject.updateRow(row);
        } else {
            row = new Row("IntegratedProductResourceMapping");
            row.set("APPLNSERVERSETTINGS_ID", applnId);
            row.set("RESOURCE_ID", resourceId);
            row.set("INTEGRATED_RESOURCE_ID", integratedResourceId);
            dataObject.addRow(row);
        }
        SyMUtil.getPersistence().update(dataObject);
    }

    /**
     * Deletes the mappings of the listed resources for the application. Because constructCriteria
     * ignores a null array, passing null removes every mapping the application has.
     */
    public void deleteResourceMapping(Long applnId, Long[] resourceIds) throws Exception {
    	DeleteQuery deleteQuery = new DeleteQueryImpl("IntegratedProductResourceMapping");
    	Criteria criteria = constructCriteria(applnId, null, resourceIds);
    	deleteQuery.setCriteria(criteria);
    	
    	SyMUtil.getPersistence().delete(deleteQuery);
    }
    
    /**
     * Mappings are matched through their resource's CUSTOMER_ID. For example, with application 3
     * and customers {10, 11}, a mapping is deleted only when its APPLNSERVERSETTINGS_ID is 3 and
     * the joined Resource row belongs to customer 10 or 11.
     */
    public void deleteResourceMappingForCustomers(Long applnId, Long[] customerIds) throws Exception {
		DeleteQuery deleteQuery = new DeleteQueryImpl("IntegratedProductResourceMapping");
		// 2 = inner join
		deleteQuery.addJoin(new Join("IntegratedProductResourceMapping", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
		Criteria criteria = constructCriteria(applnId, null, null);
		// 8 = IN comparison
		Criteria customerCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerIds, QueryConstants.IN);
		deleteQuery.setCriteria((criteria.and(customerCriteria)));
		
		SyMUtil.getPersistence().delete(deleteQuery);
	}

    /**
     * Starts from an equality on the application id, then adds at most one resource filter. A
     * single resourceId takes precedence, and the resourceIds array becomes an IN condition only
     * when resourceId is null. With both null, the criteria covers all of the application's rows.
     */
    private Criteria constructCriteria(Long applnId, Long resourceId, Long[] resourceIds){
        Criteria criteria = new Criteria(Column.getColumn("IntegratedProductResourceMapping", "APPLNSERVERSETTINGS_ID"), applnId, QueryConstants.EQUAL);
    	
    	if (resourceId != null) {
            Criteria resourceCriteria = new Criteria(Column.getColumn("IntegratedProductResourceMapping", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
            criteria = criteria.and(resourceCriteria);
        } else if(resourceIds != null) {
        	Criteria resourceCriteria = new Criteria(Column.getColumn("IntegratedProductResourceMapping", "RESOURCE_ID"), resourceIds, QueryConstants.IN);
            criteria = criteria.and(resourceCriteria);
        }
    	
    	return criteria;
    }
}
