/*
 * Supplies the values for the dsAlertTypes lite filter: the alert types of the remote office
 * module, each keyed by its type ID and labelled with a localized name. Any other filter name, or
 * any failure, yields an empty filter that carries only the name.
 */
package com.me.dc.som.api.v1.service;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.alerts.AlertConstants;
import com.adventnet.sym.server.alerts.AlertsUtil;
import com.me.dc.common.api.v1.model.DCLiteFilter;
import com.me.dc.common.api.v1.model.DCLiteFilterValue;
import com.me.dc.common.api.v1.service.DCLiteFilterFetchValue;
import com.me.dc.uac.api.v1.model.DCUser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MultivaluedMap;

public class DSAlertTypeLiteFilterFetchValueImpl implements DCLiteFilterFetchValue {

	private static Logger logger = Logger.getLogger(DSAlertTypeLiteFilterFetchValueImpl.class.getName());

	@Override
	public DCLiteFilter fetchValuesForFilter(String filterName, DCUser dcUser, MultivaluedMap paramMap) {
		try {
			// A null filterName makes the string switch throw NullPointerException, which the
			// catch turns into an empty filter.
			switch (filterName) {
			case "dsAlertTypes":
				List<Integer> moduleIDList	= new ArrayList<>();
				moduleIDList.add(AlertConstants.REMOTE_OFFICE_MODULE_ID);
				List<DCLiteFilterValue> alertType	= fetchAlertTypes(moduleIDList);
				DCLiteFilter filter	= new DCLiteFilter(filterName, filterName, I18N.getMsg("dc.inv.views.common.Alert_Type", new Object[0]), alertType);
				return filter;
			}
		}
		catch(Exception ex) {
			logger.log(Level.WARNING, "Exception in Fetching/Constructing Values for Filter : " + filterName, ex);
		}
		return new DCLiteFilter(filterName);
	}

	/**
	 * Builds one value per DCAlertType row of the given modules, keyed by ALERT_TYPE_ID, with
	 * ALERT_TYPE used as the I18N message key for the display name. An exception partway through
	 * the loop is logged, and the values built so far are returned.
	 */
	public List<DCLiteFilterValue> fetchAlertTypes(List<Integer> moduleIDs)
	{
		List<DCLiteFilterValue> alertTypes = new ArrayList<>();
		DCLiteFilterValue<Long, String> alertTypeValue;
		try
		{
			DataObject dataObject	= AlertsUtil.getInstance().getAlertTypeDO(moduleIDs);
			Iterator iterator		= dataObject.getRows("DCAlertType");
			while(iterator.hasNext())
			{
				Row row				= (Row)iterator.next();
				Long alertType		= (Long)row.get("ALERT_TYPE_ID");
				String description	= (String)row.get("ALERT_TYPE");
				alertTypeValue		= new DCLiteFilterValue<>();
				alertTypeValue.setKey(alertType);
				alertTypeValue.setDisplayName(I18N.getMsg(description, new Object[0]));
				alertTypes.add(alertTypeValue);
			}
		}
		catch (Exception ex)
		{
			logger.log(Level.SEVERE, "SoM : Exception while getting alert types for RO ",ex);
		}
		return alertTypes;
	}
}
