/*
 * Caches, per customer ID, a nonzero ROI cost and its currency abbreviation read from the
 * SSPSettings table, and turns summed usage seconds into a cost. Both caches are static maps
 * shared by every instance, filled lazily on first use through the Persistence bean inside blocks
 * synchronized on the class object. Cost lookups and addOrUpdateRoi load any missing map before
 * reading or writing it. The currency map is built by resolving each row's currency ID through
 * CurrencyInfo.
 */
package com.me.dc.softwaredeployment.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.dc.softwaredeployment.core.SSPUsageReportUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RoiCostSSPSettings {

	private static Logger logger = Logger.getLogger("SSPUsageReportLogger");
	/**
	 * Static and shared by all instances; null means not loaded yet, and a failed load leaves it
	 * null so the next call tries again.
	 */
	private static Map<Long,Long> roiForCustomers = null;
	private static Map<Long,String> roiCurrencyForCustomers = null;

	private SSPUsageReportUtils sspUsageReportUtils = new SSPUsageReportUtils();

	public static Map<Long, String> getRoiCurrencyForCustomers() {
		return roiCurrencyForCustomers;
	}

	public static void setRoiCurrencyForCustomers(Map<Long, String> roiCurrencyForCustomers) {
		RoiCostSSPSettings.roiCurrencyForCustomers = roiCurrencyForCustomers;
	}

	public static Map<Long, Long> getRoiForCustomers() {
		return roiForCustomers;
	}

	public static void setRoiForCustomers(Map<Long, Long> roiForCustomers) {
		RoiCostSSPSettings.roiForCustomers = roiForCustomers;
	}
	
	/**
	 * Returns 0 both for a customer without a row and when loading failed, so a caller cannot tell
	 * these cases apart.
	 */
	public long getRoiForCustomer(long customerID) {
		synchronized (RoiCostSSPSettings.class) {
		if(getRoiForCustomers() == null) {
			setRoiForAllCustomers();
		}
		// Checked again because setRoiForAllCustomers logs and swallows failures instead of
		// throwing, which leaves the map null.
		if(getRoiForCustomers() == null) {
			return 0;
		}
		return getRoiForCustomers().containsKey(customerID) ? getRoiForCustomers().get(customerID) : 0;
		}
	}

	public String getRoiCurrencyForCustomer(long customerID) {
		synchronized (RoiCostSSPSettings.class) {
		// Same lock as the cost map, so loading and reading one map never interleave with work on
		// the other.
		if(getRoiCurrencyForCustomers() == null) { 
			setRoiCurrencyForCustomers();
		}
		if(getRoiCurrencyForCustomers() == null) {
			return "";
		}
		return getRoiCurrencyForCustomers().containsKey(customerID) ? getRoiCurrencyForCustomers().get(customerID) : "";
		}
	}

	private void setRoiCurrencyForCustomers() {
		DataObject dataObject;
		try 
		{
			SelectQuery selectQuery	= new SelectQueryImpl(new Table("SSPSettings"));
			selectQuery.addSelectColumn(new Column("SSPSettings", "*"));
			// Rows whose ROI_COST is 0 are excluded, so only customers with a cost set get a
			// currency entry.
			selectQuery.setCriteria(new Criteria(new Column("SSPSettings","ROI_COST"), 0, QueryConstants.NOT_EQUAL));
			Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
			dataObject = persistence.get(selectQuery);
			Iterator doIterator = dataObject.getRows("SSPSettings");
			Map<Long,String> roiForCustomersTmp = new HashMap<Long,String>();
			// Each row costs one extra CurrencyInfo query; when getCurrency fails it returns null,
			// which is stored as that customer's currency instead of stopping the load.
			doIterator.forEachRemaining(row -> roiForCustomersTmp.put((Long)((Row)row).get("CUSTOMER_ID"), getCurrency((Long)((Row)row).get("ROI_CURRENCY_ID"))));
			// The map is published only after every row is read, so a failure part way through
			// keeps the previous value.
			setRoiCurrencyForCustomers(roiForCustomersTmp);
		} 
		catch (DataAccessException e) 
		{
			logger.log(Level.SEVERE, "DataAccessException while getting ROI Currency & CustomerID from SSPSettings. Message :: "+e.getMessage(), e);
		} 
		catch (Exception e) 
		{
			logger.log(Level.SEVERE, "Exception while getting ROI Currency & CustomerID from SSPSettings. Message :: "+e.getMessage(), e);
		} 
	}

	/**
	 * Rebuilds the cost map from scratch and replaces the static reference, dropping entries added
	 * only through addOrUpdateRoi; callers in this class run it while holding the class lock.
	 */
	public void setRoiForAllCustomers() {
		Map<Long,Long> roiForCustomersTmp = new HashMap<Long,Long>();
		Table table = new Table("SSPSettings");
		SelectQuery selectQuery	= new SelectQueryImpl(table);
		selectQuery.addSelectColumn(new Column(table.getTableName(), "CUSTOMER_ID"));
		selectQuery.addSelectColumn(new Column(table.getTableName(), "ROI_COST"));
		selectQuery.setCriteria(new Criteria(new Column(table.getTableName(), "ROI_COST"), 0, QueryConstants.NOT_EQUAL));
		try
		{
			Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
			DataObject dataObject = persistence.get(selectQuery);
			Iterator doIterator = dataObject.getRows(table.getTableName());
			doIterator.forEachRemaining(row -> 
			roiForCustomersTmp.put((Long)((Row)row).get("CUSTOMER_ID"), 
					(Long)((Row)row).get("ROI_COST"))
					);
			setRoiForCustomers(roiForCustomersTmp);	
		}
		catch (DataAccessException e) 
		{
			logger.log(Level.SEVERE, "DataAccessException while getting ROI & CustomerID from SSPSettings. Message :: "+e.getMessage(), e);
		} 
		catch (Exception e) 
		{
			logger.log(Level.SEVERE, "Exception while getting ROI & CustomerID from SSPSettings. Message :: "+e.getMessage(), e);
		} 
	}

	/**
	 * Example: if secondsToHours gives 1.5 for 5400 seconds and the stored cost is 20, the product
	 * 30.0 goes to formatDecimal with 5.
	 */
	public double getTotalCostForCustomer(long customerID,long durationSumInSeconds) {
		//When the ROI costs are not loaded yet, get them from DB
		synchronized (RoiCostSSPSettings.class) {
		if(roiForCustomers == null) {
			setRoiForAllCustomers();
		}
		}
		// getRoiForCustomer takes the class lock itself and yields 0 for an unknown customer,
		// which makes the total 0.
		long roi = getRoiForCustomer(customerID);
		return sspUsageReportUtils.formatDecimal(sspUsageReportUtils.secondsToHours(durationSumInSeconds)*roi,5);
	}

	public void addOrUpdateRoi(long customerId, long roi, String currency) {

		logger.log(Level.FINE,"Updating ROI cost & currency for the customer id "+customerId);
		synchronized (RoiCostSSPSettings.class) {
		//When the ROI costs are not loaded yet, get them from DB
		if(getRoiForCustomers() == null) {
			setRoiForAllCustomers();
		}
		if(getRoiCurrencyForCustomers() == null) {
			setRoiCurrencyForCustomers();
		}

		// Only the in-memory caches change, and only when both maps loaded; if either load failed
		// the call does nothing. A roi of 0 is stored here even though a reload would leave that
		// customer out.
		if(getRoiForCustomers() != null && getRoiCurrencyForCustomers() != null) {
			getRoiForCustomers().put(customerId,roi);
			getRoiCurrencyForCustomers().put(customerId, currency);
			logger.log(Level.INFO,"Updated ROI cost & currency for the customer id "+customerId);
		}
		}
	}

	/**
	 * Returns the first ABBREVIATION matching currencyID, passed through String.valueOf; any
	 * exception is logged and yields null.
	 */
	public String getCurrency(Long currencyID) {
		DataObject dataObject = null;
		try {
			dataObject = DataAccess.get("CurrencyInfo", new Criteria(new Column("CurrencyInfo", "CURRENCY_ID"), currencyID, QueryConstants.EQUAL));
			return String.valueOf(dataObject.getFirstValue("CurrencyInfo", "ABBREVIATION"));
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Error while fetching currency name",e);
			return null;
		}
	}
	
	/**
	 * Reverse of getCurrency: looks up CURRENCY_ID by abbreviation and casts it to Integer; any
	 * exception, including a failed cast, is logged and yields null.
	 */
	public Integer getCurrencyID(String currency) {
		DataObject dataObject = null;
		try {
			dataObject = DataAccess.get("CurrencyInfo", new Criteria(new Column("CurrencyInfo", "ABBREVIATION"), currency, QueryConstants.EQUAL));
			return (Integer)dataObject.getFirstValue("CurrencyInfo", "CURRENCY_ID");
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Error while fetching currency name",e);
			return null;
		}
	}

}
