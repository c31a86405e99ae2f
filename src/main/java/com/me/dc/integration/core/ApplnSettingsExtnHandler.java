/*
 * Reads and writes per-application settings held in two tables. ApplnServerSettings is looked up
 * by application name to find its id, and ApplnServerSettingsExtnParams stores name/value pairs
 * keyed by that id. Callers first resolve an id with getApplnSettingsId, then pass it to the
 * getters or to the add-or-update methods. Each of those builds its filter through
 * constructCriteria and goes straight to persistence. Instances hold no state, so getInstance
 * simply creates a new object on each call.
 */
package com.me.dc.integration.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Developed to handle configuration details of product installation mapped with applications
 */

public class ApplnSettingsExtnHandler {

    private static Logger logger = Logger.getLogger("ApplnSettingsExtnHandler");

    public static ApplnSettingsExtnHandler getInstance() {
        return new ApplnSettingsExtnHandler();
    }

    /**
     * Returns the id of the first row whose APPNAME matches, ignoring case. It returns null when
     * nothing matches or when the lookup throws; the exception is logged rather than passed on, so
     * callers cannot tell these two cases apart.
     */
    public Long getApplnSettingsId(String appName) {
        Long applnId = null;

        try {
            // 0 = equal comparison, case-insensitive
            Criteria criteria = new Criteria(Column.getColumn("ApplnServerSettings", "APPNAME"), appName,
                                QueryConstants.EQUAL, false);

            DataObject dataObject = SyMUtil.getPersistence().get("ApplnServerSettings", criteria);

            if (!dataObject.isEmpty()) {
                applnId = dataObject.getFirstRow("ApplnServerSettings").getLong("APPLNSERVERSETTINGS_ID");
            }
        } catch(Exception ex) {
            logger.log(Level.SEVERE, "Exception in getting ApplnServerSettingsId", ex);
        }

        return applnId;
    }
    
    /**
     * Collects every parameter row for the application into a map of PARAM_NAME to PARAM_VALUE,
     * and an empty result gives an empty map. If two rows share a name, the row seen later in the
     * iteration overwrites the earlier one.
     */
    public Map getSettingsExtnParams(Long applnId) throws Exception {
		
		Map extnParams = new HashMap();
		
		DataObject dataObject = SyMUtil.getPersistence().get("ApplnServerSettingsExtnParams", constructCriteria(applnId, null));
		
		if (!dataObject.isEmpty()) {
			Iterator itr = dataObject.getRows("ApplnServerSettingsExtnParams");
			
			while(itr.hasNext()) {
				Row row = (Row) itr.next();
				String paramName = row.getString("PARAM_NAME");
				String paramValue = row.getString("PARAM_VALUE");
				
				extnParams.put(paramName, paramValue);
			}
		}
		return extnParams;
	}

	/**
	 * Filters by both id and name and returns the first matching row's value, or null when no row
	 * for that table came back.
	 */
	public String getSettingsExtnParamValue(Long applnId, String paramName) throws Exception{
		DataObject dataObject = SyMUtil.getPersistence().get("ApplnServerSettingsExtnParams", constructCriteria(applnId, paramName));
		
		if (dataObject.containsTable("ApplnServerSettingsExtnParams")) {
			Row row = dataObject.getFirstRow("ApplnServerSettingsExtnParams");
			
			String paramValue = row.getString("PARAM_VALUE");
			
			return paramValue;
		}
		return null;
	}

	/**
	 * Upserts one parameter. An existing row for this id and name has only its value replaced;
	 * otherwise a new row is built with all three columns. Either way, the change is written by a
	 * single update of the fetched data object, and the return value is null on every path.
	 */
	public Map addOrUpdateSettingsExtnParam(Long applnId, String paramName, String paramValue) throws Exception {
		DataObject dataObject = SyMUtil.getPersistence().get("ApplnServerSettingsExtnParams", constructCriteria(applnId, paramName));
		Row row;
		if (dataObject.containsTable("ApplnServerSettingsExtnParams")) {
			row = dataObject.getFirstRow("ApplnServerSettingsExtnParams");
			row.set("PARAM_VALUE", paramValue);
			dataObject.updateRow(row);
		} else {
			row = new Row("ApplnServerSettingsExtnParams");
			row.set("APPLNSERVERSETTINGS_ID", applnId);
			row.set("PARAM_NAME", paramName);
			row.set("PARAM_VALUE", paramValue);
			dataObject.addRow(row);
		}
		SyMUtil.getPersistence().update(dataObject);
		return null;
	}

	/**
	 * Applies each map entry through the single-parameter upsert, converting keys and values with
	 * toString. Each entry costs its own persistence round trip.
	 */
	public void addOrUpdateSettingsExtnParams(Long applnId, Map params) throws Exception {
		for (Object param : params.keySet()) {
			String paramName = param.toString();
			String paramValue = params.get(paramName).toString();
			
			addOrUpdateSettingsExtnParam(applnId, paramName, paramValue);
		}
	}
	
    /**
     * ANDs together only the conditions whose argument is non-null, and returns null when both are
     * null. For example, applnId 7 with paramName null gives just APPLNSERVERSETTINGS_ID = 7,
     * which is how getSettingsExtnParams fetches all of one application's parameters.
     */
    private Criteria constructCriteria(Long applnId, String paramName){
        Criteria criteria = null;
        
        if (applnId != null) {
        	Criteria applnIdCriteria = new Criteria(Column.getColumn("ApplnServerSettingsExtnParams", "APPLNSERVERSETTINGS_ID"), applnId, QueryConstants.EQUAL);
        	criteria = criteria == null ? applnIdCriteria : criteria.and(applnIdCriteria);
        }
        
        if (paramName != null) {
        	Criteria paramNameCriteria = new Criteria(Column.getColumn("ApplnServerSettingsExtnParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL);
        	criteria = criteria == null ? paramNameCriteria : criteria.and(paramNameCriteria);
        }
        
        return criteria;
    }
}
