/*
 * Keeps, for a customer, the link between an AD object and the managed computer's resource id in
 * ManagedCompADContainerObjMapping. A lookup finds any existing link for the AD object within the
 * customer's containers. addManagedComputerAdObjectRel then inserts a new link or repoints the
 * existing one.
 */
package com.adventnet.sym.server.ldap;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

public class ADTreeHandler extends SoMADTreeHandler {

	/**
	 * The joins through ContainerADObjectRel to Container limit matches to AD objects held in
	 * containers whose CUSTOMER_ID equals custId.
	 */
	private DataObject getManagedCompAdObjRel(Long adObjId, Long custId) throws DataAccessException {

		SelectQuery squery = new SelectQueryImpl(Table.getTable("ManagedCompADContainerObjMapping"));
		squery.addSelectColumn(new Column(null, "*"));
		squery.addJoin(new Join("ManagedCompADContainerObjMapping", "ContainerADObjectRel", new String[] { "ADOBJECT_ID" }, new String[] { "ADOBJECT_ID" }, Join.INNER_JOIN));
		squery.addJoin(new Join("ContainerADObjectRel", "Container", new String[] { "CONTAINER_ID" }, new String[] { "CONTAINER_ID" }, Join.INNER_JOIN));
		Criteria cri = new Criteria(Column.getColumn("Container", "CUSTOMER_ID"), custId, QueryConstants.EQUAL);
		cri = cri.and(new Criteria(Column.getColumn("ManagedCompADContainerObjMapping", "ADOBJECT_ID"), adObjId, QueryConstants.EQUAL));
		squery.setCriteria(cri);
		return SyMUtil.getPersistenceLite().get(squery);
	}

	// Maps the managed computer to the AD object of the given customer,
	// adding the mapping or updating its resource id when it differs

	public void addManagedComputerAdObjectRel(Long compResId, Long adObjId, Long custId) throws DataAccessException {

		DataObject adChildObj = getManagedCompAdObjRel(adObjId, custId);
		// A null result is left alone, and nothing is written.
		if (adChildObj != null) {
			if (adChildObj.isEmpty()) {

				// When there is no mapping yet, the new row goes into the fetched, empty
				// DataObject, and that object is added as a whole.
				Row compADObjRow = new Row("ManagedCompADContainerObjMapping");
				compADObjRow.set("RESOURCE_ID", compResId);
				compADObjRow.set("ADOBJECT_ID", adObjId);
				adChildObj.addRow(compADObjRow);
				SyMUtil.getPersistenceLite().add(adChildObj);
			} else {
				// Only the first matching row is examined and changed.
				Row compADObjRow = adChildObj.getFirstRow("ManagedCompADContainerObjMapping");
				Long resIdInDB = (Long) compADObjRow.get("RESOURCE_ID");
				// The write happens only when the stored resource id differs from compResId. An
				// equal id leaves the database untouched.
				if (!resIdInDB.equals(compResId)) {
					compADObjRow.set("RESOURCE_ID", compResId);
					adChildObj.updateRow(compADObjRow);
					SyMUtil.getPersistenceLite().update(adChildObj);
				}

			}
		}
	}
}
