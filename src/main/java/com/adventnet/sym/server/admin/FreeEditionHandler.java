/*
 * Moves computers into the free edition. The listed resource ids are narrowed to known SoM
 * resources, their managed status is updated, and SoM listeners are told. Resources picked by a
 * second criteria over the same ids are then removed from SoM or, on unified agents, partly handed
 * to SDP management, and agent component settings are adjusted. A lazily created singleton serves
 * callers. A helper merges mobile device ids with the device ids mapped to given computers, and
 * the free-edition computer count is server-based when the server property is present.
 */
package com.adventnet.sym.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.agent.AgentUtil;
import com.adventnet.sym.server.mesolutions.util.SDPAssetStatusManageUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.admin.SoMEvent;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.factory.DBHandlerFactoryProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FreeEditionHandler extends com.me.devicemanagement.framework.server.license.FreeEditionHandler{


	    /**
	     * Single shared instance, created on the first getInstance call; that method is
	     * synchronized so concurrent first calls create only one.
	     */
	    private static FreeEditionHandler freeedition = null;
	    
	    /**
	     * Used only on the unified-agent path, to ask the integrations service which resource ids
	     * are removable.
	     */
	    protected SDPAssetStatusManageUtil integAssetDAOUtil = new SDPAssetStatusManageUtil();
	    
	    public static synchronized FreeEditionHandler getInstance() {
	        if (freeedition == null) {
	            freeedition = new FreeEditionHandler();
	        }
	        return freeedition;
	    }
	    
	    /**
	     * Returns false when computerNames is null and touches nothing. An empty string skips the
	     * marking step, leaves crit null and goes straight to removal with that null criteria.
	     * Exceptions are logged and swallowed: the result is false if one occurs before updated is
	     * set, but true if it comes from the component-settings step.
	     */
	    public boolean updateFreeEditionComputerDetails(String computerNames) throws Exception
	    {
	    	boolean updated = false;
	        try
	        {
	        	
	            Long currentlyLoggedInUserId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
	            
	            if (computerNames != null) 
	            {
	            	// Set before any lookup so the SoM queries below are not limited to one
	            	// customer; the shown code does not reset it.
	            	CustomerInfoThreadLocal.setSkipCustomerFilter("true");
	                Criteria crit = null;
	                if (!computerNames.equals("")) 
	                {
	                    String[] computerArr = computerNames.split(",");
	                    logger.log(Level.INFO, "computerArr.length :" + computerArr.length);
	                    // A string of only commas, such as ",,", splits to length 0, so this
	                    // branch is skipped and crit stays null.
	                    if (computerArr.length > 0) 
	                    {
	                        
	                        // Operator 8 over the raw split strings; getSoMResourceIDs narrows
	                        // them to the resource ids SoM knows, and those ids drive every later
	                        // step.
	                        Criteria criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"),computerArr, 8);
	                     	List resIDList = SoMUtil.getInstance().getSoMResourceIDs(criteria);
	                     	// Creating SoMEvent array to be passed as parameter to SoMListeners.
		                     logger.log(Level.INFO, "resIDList selected by userID {0} ({1}): {2}", new Object[]{currentlyLoggedInUserId,DMUserHandler.getUserNameFromUserID(currentlyLoggedInUserId), resIDList });
		                     Object[] obj = resIDList.toArray();
		                     Criteria objCri = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"),obj, 8);
		                     List<Column> colList = new ArrayList<Column>();
		                     colList.add(new Column("Resource", "CUSTOMER_ID"));
		                     colList.add(new Column("ManagedComputer", "MANAGED_STATUS"));
		                     DataObject resourceDO = SoMUtil.getInstance().getAllSoMComputer(objCri,colList);
		                     Iterator resourceItr = resourceDO.getRows("Resource");
		                     List<SoMEvent> somEventList = new ArrayList<SoMEvent>();
		                     // Events are collected before the update below, because afterwards
		                     // every matched row carries MANAGED_STATUS 61 and the 62 test would
		                     // match nothing.
		                     while(resourceItr.hasNext()){
		                    	 Row resourceRow = (Row)resourceItr.next();
		                    	 Row managedCompRow = resourceDO.getRow("ManagedComputer",resourceRow);
		                    	 if(((Integer)managedCompRow.get("MANAGED_STATUS"))==62){
		                    		 SoMEvent somEvent = new SoMEvent((Long)resourceRow.get("RESOURCE_ID"),(Long)resourceRow.get("CUSTOMER_ID"));
		                    		 somEventList.add(somEvent);
		                    	 }
		                     }
		                     // Sized to the event count so toArray fills this array instead of
		                     // allocating another; an empty list gives a zero-length array.
		                     SoMEvent[] somEventArr = new SoMEvent[somEventList.size()]; 
	                        Long currentTime = SyMUtil.getCurrentTimeInMillis();
	                        // Applies to all matched computers, not only the ones that produced
	                        // events.
	                        UpdateQuery managedStatusQuery = new UpdateQueryImpl("ManagedComputer");
	                     	managedStatusQuery.setCriteria(objCri);
	                     	managedStatusQuery.setUpdateColumn("MANAGED_STATUS",61);
	                     	managedStatusQuery.setUpdateColumn("MODIFIED_TIME",currentTime);
	                     	DBHandlerFactoryProvider.getDBHandler().update(managedStatusQuery);
	                     	
		    	            SoMHandler.getInstance().updateHasManagedComputers();
		    	            Logger.getLogger("SoMLogger").log(Level.INFO,"Migrating to Free editions, calling computers managed..For res list "+somEventList);
		    	            SoMHandler.getInstance().invokeSoMListeners(somEventList.toArray(somEventArr), 110);
	                        // Same ids with operator 9; this criteria picks the resources the
	                        // removal step acts on.
	                        crit = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), obj,9);
	                    }
	                }
	                List resID = SoMUtil.getInstance().getSoMResourceIDs(crit);
	                Object[] object = resID.toArray();
					if(SolutionUtil.getInstance().isUnifiedAgentWithBuildNo()) {
						Logger.getLogger("SoMLogger").log(Level.INFO,"Moving Computers to SDP Managed List due to Free Edition Migration: {0}",object);
						// Removable IDs are subtracted from resID, so the SDP add covers only
						// the rest. IDs are converted through toString, so a non-numeric value
						// throws.
						ArrayList removeResourceID = integAssetDAOUtil.getRemovableListFromIntgrationsService(resID);
						Long[] removeResourceIDList = new Long[removeResourceID.size()];
						   for (int i = 0; i < removeResourceID.size(); i++) {
							   removeResourceIDList[i] = Long.valueOf(removeResourceID.get(i).toString());
						   }
						
						// Example: resID [11, 12, 13] with removable [12] leaves [11, 13] for SDP
						// and sends [12] to removeComputers. removeAll compares with equals, so
						// removable entries are subtracted only when they match resID's element
						// type.
						resID.removeAll(removeResourceID);
						Long[] addedresourceIDArray = new Long[resID.size()];
					    for (int i = 0; i < resID.size(); i++) {
					    	addedresourceIDArray[i] = Long.valueOf(resID.get(i).toString());
					    }
						Logger.getLogger("SoMLogger").log(Level.INFO,"Moving Computers to SDP Managed List due to Free Edition Migration: {0}",addedresourceIDArray);
						SoMUtil.getInstance().addInSDPManagedComputer(addedresourceIDArray, currentlyLoggedInUserId);
						logger.log(Level.INFO,"Computer Moved to SDP management successfully");
						Logger.getLogger("SoMLogger").log(Level.INFO,"Removing Computers from SoM due to Free Edition Migration: {0}",removeResourceIDList);
						SoMUtil.getInstance().removeComputers(removeResourceIDList,currentlyLoggedInUserId);
						logger.log(Level.INFO,"Computer removed from SOM successfully");
					} else {
						Logger.getLogger("SoMLogger").log(Level.INFO,"Removing Computers from SoM due to Free Edition Migration: {0}",object);
						logger.log(Level.INFO,"Computer removed from SOM successfully");
						// Without a unified agent nothing goes to SDP; every selected id is
						// removed from SoM.
						SoMUtil.getInstance().removeComputers(object,currentlyLoggedInUserId);
					}
	                updated = true;
	            }
	            if(updated) {
	            	  // Runs only after the migration steps finished and never on SAS installs;
	            	  // component "1" is switched to "1" with the extra true flag and component
	            	  // "2" to "0".
	            	  if(!CustomerInfoUtil.getInstance().isSAS()){
		                	AgentUtil agentutil = new AgentUtil();
		                    agentutil.updateComponentSettings("1", "1",true);
		                    agentutil.updateComponentSettings("2", "0");
	            	  }
	             }
	        }
	        catch (Exception ex)
	        {
	             logger.log(Level.SEVERE," Exception occured while removing computers"+ex);
	        }
	        return updated;
	    }
	    
	    /**
	     * The mobile devices kept in the free edition (resource ids, comma separated) with the
	     * mobile device management entries of the kept computers (ComputerToDeviceMapping.DEVICE_ID
	     * of the computers' resource ids, comma separated) appended, each id once.
	     */
	    public String getMDMComputerAppendedMobileUserIDString(String mobileDeviceIds, String computerNames) throws Exception
	    {
	        // LinkedHashSet drops duplicates and keeps first-seen order. For example,
	        // mobileDeviceIds "5, 7,,5" plus computerNames "101" mapped to DEVICE_IDs 7 and 9
	        // returns "5,7,9".
	        java.util.LinkedHashSet<String> ids = new java.util.LinkedHashSet<String>();
	        if (mobileDeviceIds != null) {
	            for (String id : mobileDeviceIds.split(",")) {
	                if (!id.trim().isEmpty()) {
	                    ids.add(id.trim());
	                }
	            }
	        }
	        if (computerNames != null && !computerNames.trim().isEmpty()) {
	            List<Long> computerIDs = new ArrayList<Long>();
	            for (String id : computerNames.split(",")) {
	                if (!id.trim().isEmpty()) {
	                    // A non-numeric id throws NumberFormatException, which is not caught here
	                    // and reaches the caller.
	                    computerIDs.add(Long.valueOf(id.trim()));
	                }
	            }
	            Iterator rows = SyMUtil.getPersistence().get("ComputerToDeviceMapping",
	                    new Criteria(Column.getColumn("ComputerToDeviceMapping", "RESOURCE_ID"), computerIDs.toArray(), 8)).getRows("ComputerToDeviceMapping");
	            while (rows.hasNext()) {
	                Object deviceID = ((Row) rows.next()).get("DEVICE_ID");
	                // Mapping rows with a null DEVICE_ID are skipped so "null" never enters the
	                // result.
	                if (deviceID != null) {
	                    ids.add(String.valueOf(deviceID));
	                }
	            }
	        }
	        // Null or blank input on both sides gives an empty string.
	        return String.join(",", ids);
	    }

	    @Override
	    public int getFreeEditionComputers() {
	    	// Uses the server-based count when DCLicenseHandler reports the server property;
	    	// otherwise the parent class's count is returned.
	    	if (DCLicenseHandler.getInstance().isServerPropertyPresent()) {
	    		return getFreeEditionComputersServerBased();
	    	}
	    	return super.getFreeEditionComputers();
	    }
	    
	}
