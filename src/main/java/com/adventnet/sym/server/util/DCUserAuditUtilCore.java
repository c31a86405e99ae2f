package com.adventnet.sym.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Which console user created a collection (DCUsersCollectionMapping.DC_USER_ID) and which one
 * changed it last (LAST_MODIFIED_USER_ID).
 */
public class DCUserAuditUtilCore {

	protected static Logger logger = Logger.getLogger("UserManagementLogger");

	private static DCUserAuditUtilCore userAuditUtilCore = null;

	public static DCUserAuditUtilCore getInstance() {
		if (userAuditUtilCore == null) {
			userAuditUtilCore = new DCUserAuditUtilCore();
		}
		return userAuditUtilCore;
	}

	/** Records the user as the last to change the collection; a collection without a mapping gets one with the user as its creator too. */
	public void updateLastModifiedUserToCollection(Long collectionID, Long userID) {
		try {
			DataObject dataObject = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().get("DCUsersCollectionMapping",
					new Criteria(Column.getColumn("DCUsersCollectionMapping", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL));
			Row row = dataObject.getRow("DCUsersCollectionMapping");
			if (row == null) {
				row = new Row("DCUsersCollectionMapping");
				row.set("COLLECTION_ID", collectionID);
				row.set("DC_USER_ID", userID);
				row.set("LAST_MODIFIED_USER_ID", userID);
				dataObject.addRow(row);
			} else {
				row.set("LAST_MODIFIED_USER_ID", userID);
				dataObject.updateRow(row);
			}
			com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().update(dataObject);
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception while recording the user who changed collection " + collectionID, ex);
		}
	}
}
