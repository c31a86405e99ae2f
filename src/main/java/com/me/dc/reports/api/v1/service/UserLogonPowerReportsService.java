/*
 * Serves the user logon and power report endpoints: tracking status, power history for one
 * resource on one day, and reading or updating each customer's power history retention. Data comes
 * from the UserLogonUtil and PowerHistoryHandler singletons and the PowerSettings table, and is
 * returned as maps for the API layer. Persistence failures are logged and turned into a
 * DCAPIException with an internal-server-error status, and a non-positive retention value becomes
 * a bad-request error.
 */
package com.me.dc.reports.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.reports.core.PowerHistoryHandler;
import com.me.dc.reports.core.UserLogonUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.resource.ResourceDataProvider;
import com.me.devicemanagement.framework.server.util.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class UserLogonPowerReportsService {
	
	/**
	 * Static and shared. getUserLogonReportTrackingStatus logs to its own local
	 * UserLogonTrackerLogger instead.
	 */
	private static Logger logger = Logger.getLogger("PowerReportLogger");
	
	/**
	 * Returns whether user logon tracking is enabled and how many logon records the customer has.
	 * Only DataAccessException is caught and wrapped as a 500; the local logger declared here
	 * shadows the static field.
	 */
	public Map getUserLogonReportTrackingStatus(Long customerID) throws DCAPIException 
	{
		Logger logger = Logger.getLogger("UserLogonTrackerLogger");
		try {

			Map map = new HashMap();
			boolean isEnabled = UserLogonUtil.getInstance().isUserLogonEnabled(customerID);
			int userLogonCount =  UserLogonUtil.getInstance().getUserLogonCount(customerID);
			map.put("isEnabled", isEnabled);
			map.put("userLogonCount", userLogonCount);
			return map;
		} 
		catch (DataAccessException ex) {
			logger.log(Level.SEVERE, "Exception while fetching active directory details", ex);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
		}
	}
	
	/**
	 * Moves the given epoch millis to midnight of that calendar day in the logged-in user's time
	 * zone before querying, so any instant within a day selects the same history.
	 */
	public Map getPowerReportDateDetails(Long resourceID, Integer resourceType, Long date, Boolean inclExclHbr) throws DCAPIException
	{
		Map reportMap = new LinkedHashMap();
		try {
			Date date1 = new Date(date);
			ADReportsService.validateResourceType(resourceID, resourceType);
			TimeZone timeZone = ApiFactoryProvider.getAuthUtilAccessAPI().getUserTimeZone();
			GregorianCalendar c1 = new GregorianCalendar();
			c1.setTimeZone(timeZone);
			c1.setTime(date1);
			GregorianCalendar c2 = new GregorianCalendar(c1.get(Calendar.YEAR), c1.get(Calendar.MONTH), c1.get(Calendar.DAY_OF_MONTH)); // normalise to 00:00:00
			c2.setTimeZone(timeZone);
			date1 = c2.getTime();
			date = date1.getTime();
			String resourceName = ResourceDataProvider.getResourceName(resourceID);
			List detailList = PowerHistoryHandler.getInstance().getDetailForDate(resourceID, date, inclExclHbr);
			reportMap.put("computerName", resourceName);
			// date now holds the normalised midnight value, so the response shows the day that was
			// actually queried, formatted by Utils.getDate.
			reportMap.put("date", Utils.getDate(date));
			reportMap.put("powerHistory", detailList);
			return reportMap;
			
		} catch (DataAccessException ex) {
			logger.log(Level.SEVERE, "Exception while fetching login details for resourceID: "+resourceID, ex);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
		} catch (SyMException ex) {
			logger.log(Level.SEVERE, "Exception while fetching login details for resourceID: "+resourceID, ex);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while parsing date "+date, ex);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
		}
	}
	
	/**
	 * Validates and stores the retention period. A value of 0 or less is a 400, and an empty
	 * DataObject back from updatePowerSettings is a 500. The DCAPIException catch rethrows both
	 * unchanged, so the generic catch below cannot turn the 400 into a 500.
	 */
	public Map UpdatePowerReportSettings(Map settingsMap,Long customerID) throws DCAPIException
	{
		try {
			DataObject dataObject = null;
			Map powerMap = new LinkedHashMap();
			Integer historyMaintainDays = (Integer)settingsMap.get("historyMaintainDays");
			// A missing historyMaintainDays fails to unbox here and so reaches the generic catch
			// as a 500 rather than a 400.
			if(historyMaintainDays <= 0) {
				logger.log(Level.SEVERE, "historyMaintainDays should be a positive integer number ");
				throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INCORRECT_REQUEST_DATA, "dc.admin.UserMngt.enter_positive_date_no", new String[0]);
			}
			dataObject = PowerHistoryHandler.getInstance().updatePowerSettings(historyMaintainDays,customerID);
			if(dataObject.isEmpty()) {
				throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
			}
			powerMap.put("status", I18N.getMsg("dc.common.SUCCESS", new Object[0]));
			powerMap.put("statusMessage", I18N.getMsg("dc.reports.power_management.settings.success", new Object[0]));
			return powerMap;
		} 
		catch (DCAPIException ex) {
			logger.log(Level.SEVERE, "Exception while updating power settings "+ex);
			throw ex;
			
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while updating power settings "+ex);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
		}
		
	}
	
	/**
	 * Reports CONSIDER_HIBERNATE as a boolean that is true only for the stored value 1, together
	 * with the stored HISTORY_MAINTAIN_DAYS. A customer without a row gets one created first, so
	 * there is always a row to read.
	 */
	public Map getPowerReportSettings(Long customerID) throws DCAPIException {
        HashMap detailsMap = new HashMap();
        try {
            Criteria criteria = new Criteria(Column.getColumn("PowerSettings","CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            DataObject settingsDO = SyMUtil.getPersistence().get("PowerSettings", criteria);
            if(settingsDO.isEmpty()) {
                // no settings stored yet: create them with a 30 day history
                settingsDO = PowerHistoryHandler.getInstance().updatePowerSettings(30,customerID);
            }
            Row row = settingsDO.getRow("PowerSettings");
            boolean considerHibernate = ((int) row.get("CONSIDER_HIBERNATE")) == 1;
            detailsMap.put("considerHibernate", considerHibernate);
            detailsMap.put("historyMaintainDays", row.get("HISTORY_MAINTAIN_DAYS"));
        }
        catch (DataAccessException ex) {
        	logger.log(Level.SEVERE, "Exception while fetching power settings detail"+ex);
        	throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        } catch (SyMException ex) {
            logger.log(Level.SEVERE, "Exception while fetching power settings detail"+ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
		return detailsMap;
	}
	
	/**
	 * showPowerBanner is true only while the isPowerEnabledAtleastOnce parameter has never been
	 * stored, whatever the current isEnabled value is; no exception handling applies here.
	 */
	public Map getPowerReportTrackingStatus(Long customerID) throws DCAPIException
	{
		   Map map = new HashMap();
		   boolean isEnabled = PowerHistoryHandler.getInstance().isPowerReportEnabled(customerID);
		   String valueInDB = SyMUtil.getSyMParameter("isPowerEnabledAtleastOnce");
	       Boolean showDisableMessage = false;
	       if (valueInDB == null) {				
				showDisableMessage = true;
			}
		   map.put("isEnabled", isEnabled);
	       map.put("showPowerBanner",showDisableMessage);
		return map;
	}
}
