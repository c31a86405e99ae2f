/*
 * Collects the resource IDs of the members of the custom group named "All Features Group", then
 * the IDs of users mapped to those computers, through one shared instance. The two lookups are
 * linked by the patchCompList field. getPatchAllFeatCGComp stores its result there and
 * getPatchAllFeatCGUsers reads it. The computer lookup must therefore run first on the same
 * instance for the user lookup to reflect current group members.
 */
package com.adventnet.sym.server.tools.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupingHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@link ToolsQuickActionsHandler} 
 * Collects the computers of the "All Features Group" custom group and the users mapped to them.
 * 
 */
public class ToolsQuickActionsHandler {
    private static ToolsQuickActionsHandler toolsQuickActHandler = null;

    static String className = ToolsQuickActionsHandler.class.getName();
    Logger log = Logger.getLogger(className);
    List patchCompList = new ArrayList();

    /**
     * Created on the first call; later calls return the same object, so its patchCompList is
     * shared by every caller.
     */
    public static ToolsQuickActionsHandler getInstance() {
        if (toolsQuickActHandler == null) {
            toolsQuickActHandler = new ToolsQuickActionsHandler();                        
        }
        return toolsQuickActHandler;
    }
    
    
    public List getPatchAllFeatCGComp() {
    	List patchComputersList = new ArrayList();
    	try {
    		// The group ID is resolved by name, and member rows are matched where
    		// GROUP_RESOURCE_ID equals it.
    		Long cgId = CustomGroupingHandler.getCustomGroupID("All Features Group");
    		Criteria crit = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), cgId, QueryConstants.EQUAL);
    		DataObject cgCompDO = SyMUtil.getPersistence().get("CustomGroupMemberRel", crit);
    		if(!cgCompDO.isEmpty()) {//If machines are there in the   Patch All Features Computers
    		Iterator it = cgCompDO.getRows("CustomGroupMemberRel");
    		while (it.hasNext()) {
    		 Row meetingRow = (Row) it.next() ;
    		 Long resID = (Long) meetingRow.get("MEMBER_RESOURCE_ID");
    		 patchComputersList.add(resID);
    		}
    		
    		}
    		
    	} catch (Exception ex) {
    		 // Any failure is only logged, and the IDs gathered before it are still stored and
    		 // returned.
    		 log.log(Level.WARNING, "Exception occured in getPacthAllFeatCGComp....", ex);
    	}
    	// Replaced on every call, even with an empty list, so the user lookup always reflects the
    	// latest computer lookup.
    	patchCompList = patchComputersList;
    	
    	return patchComputersList; 
    }

    public List getPatchAllFeatCGUsers() {
    	List patchUsersList = new ArrayList();
    	try {
    		// Built from whatever the last computer lookup left; if it never ran, the IN criteria
    		// gets an empty array.
    		Criteria crit = new Criteria(Column.getColumn("UserComputerMappingRel", "COMPUTER_RESOURCE_ID"), patchCompList.toArray(), QueryConstants.IN);
    		DataObject cgCompDO = SyMUtil.getPersistence().get("UserComputerMappingRel", crit);
    		if(!cgCompDO.isEmpty()) {//If users are there in the Patch All Features Users
    		Iterator it = cgCompDO.getRows("UserComputerMappingRel");
    		while (it.hasNext()) {
    		 Row meetingRow = (Row) it.next() ;
    		 // Adds one entry per mapping row, so a user mapped to two group computers appears
    		 // twice; duplicates are not removed.
    		 Long userID = (Long) meetingRow.get("USER_RESOURCE_ID");
    		 patchUsersList.add(userID);
    		}    		
    		}
    		
    	} catch (Exception ex) {
    		 log.log(Level.WARNING, "Exception occured in getPacthAllFeatCGUsers....", ex);
    	}
    	
    	// Empty when no mapping rows match or when the query fails.
    	return patchUsersList; 
    }
    
    
    
   
} // End of class ToolsQuickActionsHandler
