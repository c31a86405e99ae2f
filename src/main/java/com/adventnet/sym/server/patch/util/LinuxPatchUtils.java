/*
 * Answers Linux patch questions. It checks whether a resource is a Linux computer with an ARM
 * processor architecture, and it builds SQL IN-clause text over the configured Linux flavor IDs.
 */
package com.adventnet.sym.server.patch.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.config.ConfigConstants;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LinuxPatchUtils {
	
	private static LinuxPatchUtils instance;
	
	private LinuxPatchUtils() {
	}
	
	/**
	 * Constructs a new object on every call.
	 */
	public static synchronized LinuxPatchUtils getInstance() {
		return new LinuxPatchUtils();
	}
	
	private static final Logger PM_LOGGER = Logger.getLogger("PatchManagementLogger");
	
	public boolean isARMResource(String resourceId) {

		try {
		Criteria linuxCri = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), Integer.valueOf(3), QueryConstants.EQUAL);
		// A null or non-numeric resourceId makes Long.valueOf throw NumberFormatException, so the
		// catch below returns false.
		Criteria resCrit = new Criteria(Column.getColumn("Computer", "RESOURCE_ID"), Long.valueOf(resourceId), QueryConstants.EQUAL);
		Criteria archCrit = new Criteria(Column.getColumn("Computer", "PROCESSOR_ARCHITECTURE"), ConfigConstants.LINUX_ARM, QueryConstants.IN);
			// The three criteria are ANDed, so a row must match the ID, platform value 3 and one
			// of the LINUX_ARM architectures.
			DataObject dataObject = DataAccess.get("Computer", resCrit.and(linuxCri.and(archCrit)));
			if (dataObject.isEmpty()) {
				return false;
			}
			return true;
		} catch (Exception e) {
			PM_LOGGER.log(Level.SEVERE, "Exception While validation resource ", e);
			return false;
		}
	}
	
	public String getFlavorCriteria(String columnAlias) {
		String flavorIDs = null;
		// Joins flavor IDs with commas: flavors 5 and 7 give "5,7". With no flavors, flavorIDs
		// stays null and the clause reads "IN (null)".
		for (Integer entry : PatchConstants.LINUX_FLAVORS) {
			if (flavorIDs == null) {
				flavorIDs = Integer.toString(entry);
			} else {
				flavorIDs += "," + entry;
			}
		}
		// Returns raw text such as "alias IN (5,7) " with a trailing space, not a Criteria object.
		String criteria = columnAlias + " IN (" + flavorIDs + ") ";
		return criteria;
	}
	
	
}
