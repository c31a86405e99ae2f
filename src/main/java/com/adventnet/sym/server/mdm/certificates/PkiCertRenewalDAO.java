/*
 * Records the expiry of a SCEP certificate for each collection and resource pair in the
 * PkiCertRenewal table, through a static helper whose private constructor prevents instantiation.
 */
package com.adventnet.sym.server.mdm.certificates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

public class PkiCertRenewalDAO {

	private PkiCertRenewalDAO()	{
	}

	/**
	 * Works as an upsert: it reads the rows matching both ids, overwrites EXPIRY on the first
	 * match or adds a new row when none exists. Calling it again for the same pair replaces the
	 * stored value, so expiry 1000 followed by 500 leaves 500.
	 */
	public static void addScepFirstExpiringCert(long expiry, long collId, long resId) throws DataAccessException {
		SelectQuery sQuery = new SelectQueryImpl(new Table("PkiCertRenewal"));
		Criteria collectionCriteria = new Criteria(new Column("PkiCertRenewal", "COLLECTION_ID"), collId, 0);
		Criteria resourceCriteria = new Criteria(new Column("PkiCertRenewal", "RESOURCE_ID"), resId, 0);
		sQuery.addSelectColumn(new Column("PkiCertRenewal", "*"));
		sQuery.setCriteria(collectionCriteria.and(resourceCriteria));

		DataObject dobject = SyMUtil.getPersistence().get(sQuery);
		Row row;
		if(!dobject.isEmpty()){
			row = dobject.getFirstRow("PkiCertRenewal");
			row.set("COLLECTION_ID", Long.valueOf(collId));
			row.set("RESOURCE_ID", Long.valueOf(resId));
			row.set("EXPIRY", Long.valueOf(expiry));
			dobject.updateRow(row);
		}else{
			row = new Row("PkiCertRenewal");
			row.set("COLLECTION_ID", Long.valueOf(collId));
			row.set("RESOURCE_ID", Long.valueOf(resId));
			row.set("EXPIRY", Long.valueOf(expiry));
			dobject.addRow(row);
		}

		// One update call saves both cases, whether the row was changed or newly added.
		SyMUtil.getPersistence().update(dobject);
	}
}
