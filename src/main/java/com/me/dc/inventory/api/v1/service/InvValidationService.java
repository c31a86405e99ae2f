/*
 * Checks that every resource ID in a list belongs to one customer. A numeric resource type picks
 * an inventory table with its ID and customer columns. The code then queries the cached
 * persistence and compares the number of matching rows with the number of IDs asked for.
 */
package com.me.dc.inventory.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.me.dc.inventory.factory.InvValidationInterface;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.List;

import javax.ws.rs.container.ContainerRequestContext;

public class InvValidationService implements InvValidationInterface{

	/**
	 * Resource type codes accepted by isResourceUnderCustomer; each one selects the table and ID
	 * column that are queried.
	 */
	protected static final int HARDWARE = 1;
	protected static final int SOFTWARE = 2;
	protected static final int METERING_RULE = 3;
	protected static final int SW_CATEGORY = 4;
	protected static final int FILE_SCAN_RULE = 5;

	@Override
	public boolean isResourceUnderCustomer(List<Long> resourceIDs, Integer resourceType, Long customerID, ContainerRequestContext containerRequestContext) throws Exception{
		Criteria criteria = null;
		String table = null;
		String idColum = null;
		String customerIDColumn = null;
		// Number of rows that must match: 1 for a single ID, otherwise the list length.
		int requiredRowCount = 1;
		switch(resourceType){
		case HARDWARE:
			table = "InvHW";
			idColum = "HW_ID";
			customerIDColumn = "CUSTOMER_ID";
			break;
		case SOFTWARE:
			table = "InvSW";
			idColum = "SOFTWARE_ID";
			customerIDColumn = "CUSTOMER_ID";
			break;
		case METERING_RULE:
			table = "AppDefDetailsToCustomerRel";
			idColum = "APP_DEFINITION_ID";
			customerIDColumn = "CUSTOMER_ID";
			break;
		case SW_CATEGORY:
			table = "InvSWCategory";
			idColum = "SW_CATEGORY_ID";
			customerIDColumn = "CUSTOMER_ID";
			break;
		case FILE_SCAN_RULE:
			table = "InvFileScanRules";
			idColum = "RULE_ID";
			customerIDColumn = "CUSTOMER_ID";
		break;
		default:
			break;
		}
		// A single ID uses an EQUAL criterion and several use IN, so for IDs [5, 7] the query must
		// return 2 rows.
		if(resourceIDs.size() == 1){
			criteria = new Criteria(Column.getColumn(table, idColum), resourceIDs.get(0), QueryConstants.EQUAL);
		}else{
			Long[] arrayIDs = new Long[resourceIDs.size()];
			resourceIDs.toArray(arrayIDs);
			requiredRowCount = arrayIDs.length;
			criteria = new Criteria(Column.getColumn(table, idColum), arrayIDs, QueryConstants.IN);
		}
		// An ID owned by another customer yields no row and so lowers the count.
		criteria = criteria.and(new Criteria(Column.getColumn(table, customerIDColumn), customerID, QueryConstants.EQUAL));

		DataObject dataObject = SyMUtil.getCachedPersistence().get(table, criteria);

		// For [5, 7] where only 5 belongs to the customer, one row comes back, 1 != 2, and the
		// result is false.
		return !dataObject.isEmpty() && dataObject.size(table) == requiredRowCount;
	}
}
