/*
 * Holds per-computer user lookup tables for inventory processing: a list of SIDs, a SID-to-user-ID
 * map and a SID-to-component-ID map. Callers can seed SIDs with addToSIDList before calling
 * updateAvailableUsers, which then appends only account rows whose SID is not already listed. The
 * lookup methods answer 0 or null when a SID or component ID is not mapped. Values whose class
 * name contains "UniqueValueHolder" are skipped by getUserIDFromComponentID and by
 * getUserComponentID.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.logger.SyMLogger;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Logger;

public class InvUserData {

	Hashtable<String, Integer> userMapping = new Hashtable<String, Integer>();
	Hashtable<String, Object> userComponentMapping = new Hashtable<String, Object>();
	
	private static final String SOURCE_CLASS = "InvUserData";
	private static Logger logger = Logger.getLogger("InventoryLog");
	private ArrayList sidList;

	public InvUserData(){
		sidList = new ArrayList();
	}
	public void addToSIDList(String sid){
		sidList.add(sid);
	}
	
	public ArrayList getSIDList()
		{
			return sidList;
		}
	public void addToUserComponentMapping(String sid, Object componentID)
	{
		userComponentMapping.put(sid,componentID);
	}
	
	public Hashtable<String, Integer> getUserMapping() {
		return userMapping;
	}

	public void setUserMapping(Hashtable<String, Integer> userMapping) {
		this.userMapping = userMapping;
	}

	public Hashtable<String, Object> getUserComponentMapping() {
		return userComponentMapping;
	}

	public void setUserComponentMapping(Hashtable<String, Object> userComponentMapping) {
		this.userComponentMapping = userComponentMapping;
	}
	
	public void updateAvailableUsers(InventoryData invData,DataObject systemUserDO) throws SyMException{
		String sourceMethod = "getAvailableUsers";
		try {
			
			Criteria criteria = null;
			// With an empty list, criteria stays null, so neither the SID exclusion nor the
			// computer filter is built.
			if((sidList!=null) && sidList.size()>0){
				criteria = new Criteria(new Column("InvSystemUsers", "SID"), sidList.toArray(), QueryConstants.NOT_IN);
				// Keeps only account rows of this computer whose SID was not already in the list.
				criteria = criteria.and(new Criteria(new Column("InvSystemUsers", "COMPUTER_ID"), invData.resourceID, QueryConstants.EQUAL));
			}

			Iterator sysUsersIter = systemUserDO.getRows("InvSystemUsers",criteria);
			if(sysUsersIter != null){
				while(sysUsersIter.hasNext()){
					Row row = (Row)sysUsersIter.next();
					if(row != null){
						Object sid = row.get("SID");
						// The raw SID object goes into the list while the map is keyed by its
						// string form, so later string lookups match it.
						sidList.add(sid);
						userComponentMapping.put(sid.toString(), row.get("COMPONENT_ID"));
					}
				}
			}
		} catch (DataAccessException e) {
			SyMLogger.error(logger, SOURCE_CLASS, sourceMethod,
			"DataAccessException occurred while getting the list of available user account details for the computer : ", e);
			// Both failure kinds reach the caller as SyMException code 1001, with the cause kept.
			throw new SyMException(1001, e);
		} catch (Exception e) {
			SyMLogger.error(logger, SOURCE_CLASS, sourceMethod,
			"Exception occurred while getting the available user account details for the computer : ", e);
			throw new SyMException(1001, e);
		}
		
	}
	
	/**
	 * Returns 0 for a SID that has no user ID mapped.
	 */
	public int getUserID(String sid)
	{
		if(userMapping.containsKey(sid)) {
			
				return userMapping.get(sid);
		}
		return 0;
	}
	
	/**
	 * Scans every entry and skips "UniqueValueHolder" values; if several SIDs share the component
	 * ID and have user IDs, the last one in Hashtable enumeration order wins, and 0 means no
	 * match.
	 */
	public int getUserIDFromComponentID(Object componentID)
	{
		int userID = 0;
		Enumeration enumeration = userComponentMapping.keys();
		while(enumeration.hasMoreElements()) {
			
			Object sidKey = enumeration.nextElement();
			Object compIDFromList = userComponentMapping.get(sidKey);
			if(!compIDFromList.getClass().toString().contains("UniqueValueHolder") && compIDFromList.equals(componentID) && userMapping.containsKey(sidKey)) {
				
				userID = userMapping.get(sidKey);
				
			}
		}
		
		return userID;
	}
	
	public Object getUserComponentID(String sid)
	{
		return getUserComponentIDFromAll(sid, true);
	}
	
	/**
	 * With isCheckUVH true, a "UniqueValueHolder" value is reported as null; with false it is
	 * returned as stored.
	 */
	public Object getUserComponentIDFromAll(String sid, boolean isCheckUVH)
	{
		if(userComponentMapping.containsKey(sid)) {
			Object id = userComponentMapping.get(sid);
			if(isCheckUVH && id.getClass().toString().contains("UniqueValueHolder")){
				return null;
			}
			else {
				return id;
			}
		}
		return null;
	}
	
}
