/*
 * Collects the RESOURCE_ID from each Resource row of the custom-group DataObject that
 * CustomGroupCoreUtil returns for a scoped user. A null or empty result gives an empty list. Any
 * exception is logged as a warning, and the IDs collected so far are returned, so the method never
 * returns null.
 */
package com.me.dc.softwaredeployment.core;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.customgroup.core.CustomGroupCoreUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SelfServicePortalUtil
{
	private static Logger logger = Logger.getLogger("SWDistributionLogger");
	
	public static ArrayList getCustomGroupListForScopedUser(String searchVal,int publishType,Long loginID,Long userID) {
		ArrayList cgList = new ArrayList();
		try {
			DataObject dataObject = CustomGroupCoreUtil.getCustomGroupListDOWithinTechScopeForScopedUser(searchVal,publishType,loginID,userID);
		    if(dataObject != null && !dataObject.isEmpty())			
			{				
                Iterator iterator = dataObject.getRows("Resource");
                while (iterator.hasNext()) {
                	Row resourceRow = (Row) iterator.next();
                    Long resID = (Long) resourceRow.get("RESOURCE_ID");                    
                    cgList.add(resID);
                }
			}	
		}
		catch (Exception ex) {
	         logger.log(Level.WARNING, "Exception while getCustomGroupListForScopedUser", ex);
		}
		return cgList;
	}
}
