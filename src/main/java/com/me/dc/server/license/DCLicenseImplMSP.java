/*
 * Reports how many computers each customer is allotted under a managed-service license, and checks
 * per-customer or pool-wide computer limits. The private query helper builds a map from customer
 * id to allotment. On a free license that map holds only the key -1 with "unlimited". The public
 * checks read that map, or sum the same table through DBUtil. Customers whose allotment is zero
 * (or "unlimited" in two of the sums) are charged with their managed computer count instead. That
 * makes the pool totals reflect both reserved and actually used seats.
 */
package com.me.dc.server.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.dc.msp.core.CustomerUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class DCLicenseImplMSP {

	private Logger logger = Logger.getLogger(DCLicenseImplMSP.class.getName());

	/**
	 * Returns the allotment for every customer, keyed by customer id, with values kept as strings.
	 */
	public Map getNoOfComputersAllocated() {
		return getNoOfItemsAllocated(null, "ComputerLimitToCustomerMapping", "NO_OF_COMPUTERS", "CUSTOMER_ID");
	}

	/**
	 * A free license yields the -1 key in place of per-customer entries, so that key is checked
	 * first and takes priority over the customer's own row.
	 */
	public String getNoOfComputersAllocated(Long customerID) {
		Map allocatedCompCustomerMapping = getNoOfItemsAllocated(customerID, "ComputerLimitToCustomerMapping", "NO_OF_COMPUTERS", "CUSTOMER_ID");
		return (String) (allocatedCompCustomerMapping.containsKey(-1l) ? allocatedCompCustomerMapping.get(-1l) : allocatedCompCustomerMapping.get(customerID));
	}

	/**
	 * Selects the customer and value columns of the given table. If the query fails, the warning
	 * is logged and whatever rows were already put are returned, possibly none.
	 */
	private Map getNoOfItemsAllocated(Long customerID, String tableName, String columnName, String customerColumnName) {
		Map<Long, String> allottedMapping = new HashMap<Long, String>();
		if (LicenseProvider.getGeneralLicenseAPI().isFreeLicense()) {
			allottedMapping.put(-1l, "unlimited");
		} else {
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			Column column1 = new Column(tableName, customerColumnName);
			Column column2 = new Column(tableName, columnName);
			query.addSelectColumn(column1);
			query.addSelectColumn(column2);
			if (customerID != null) {
				// Adds a criterion on the customer column with the given id; when no id is passed,
				// every row of the table is read.
				Criteria criteria1 = new Criteria(Column.getColumn(tableName, customerColumnName), customerID, 0);
				query.setCriteria(criteria1);
			}
			try {
				DataObject dataObject = SyMUtil.getPersistence().get(query);
				if (!dataObject.isEmpty()) {
					Iterator rows = dataObject.getRows(tableName);
					while (rows.hasNext()) {
						Row row = (Row) rows.next();
						// Values are stored through toString, so callers must parse them back, as
						// the limit checks do with Integer.parseInt and Integer.valueOf.
						allottedMapping.put((Long) row.get(customerColumnName), row.get(columnName).toString());
					}
				}
			} catch (DataAccessException exp) {
				logger.log(Level.WARNING, "Exception while getting no of computers allocated ", exp);
			}
		}
		return allottedMapping;
	}


	/**
	 * A positive allotment is checked directly, e.g. allotted 50 with 50 managed gives true
	 * because the comparison is >=. A zero or negative allotment falls back to the shared pool
	 * check in isEndpointLimitReached.
	 */
	public boolean isComputerLicenseReached(int managedCompCount,long customerID) {
		String allocatedCmptrs = getNoOfComputersAllocated(customerID);
		if (allocatedCmptrs.equalsIgnoreCase("unlimited")) {
			return false;
		}
		int noOfAllocatedComp = Integer.parseInt(allocatedCmptrs);
		boolean isAllocatedCustomer =	noOfAllocatedComp > 0;
		if(isAllocatedCustomer) {
			return managedCompCount >= noOfAllocatedComp;
	    }
		else {
			return isEndpointLimitReached(customerID);
		}
	}
	
	/**
	 * Charges each customer separately for computers and for devices. An allotted count is used
	 * when it is non-zero; when it is zero, the customer's managed count is used if one exists.
	 * Example: license 100, customer A allotted 30 computers and 0 devices with 5 managed devices,
	 * customer B allotted 0 computers with 40 managed gives 30+5+40=75, so the result is false.
	 * Any exception is logged and treated as not reached.
	 */
	public boolean isEndpointLimitReached(long customerID) {
		try {
			CustomerUtil customerUtil = new CustomerUtil();
			Map<Long, Integer> totalAllottedDeviceCount = customerUtil.getAllottedDeviceCount(Optional.empty());
			Map<Long, Integer> totalAllottedComputerCount = customerUtil.getAllottedComputerCount(Optional.empty());
			Map<Long, Integer> totalManagedComputerCount = customerUtil.getManagedComputerCount();
			Map<Long, Integer> totalManagedDeviceCount = customerUtil.getManagedDeviceCount();
			Integer totalAllottedCount = 0;
			Integer totalManagedCount = 0;
			Long[] customerIDs = CustomerInfoUtil.getInstance()
					.getCustomerIdsFromDB();
			if ((customerIDs != null) && (customerIDs.length > 0)) {
				for (Long individualCustomerID : customerIDs) {
					Integer allottedDeviceCount = 0;		
					Integer allottedComputerCount = 0;
						if ((!totalAllottedComputerCount.isEmpty()) && (totalAllottedComputerCount.containsKey(individualCustomerID))) {
							allottedComputerCount = totalAllottedComputerCount.get(individualCustomerID);
						}
					
						if ((!totalAllottedDeviceCount.isEmpty()) && (totalAllottedDeviceCount.containsKey(individualCustomerID))) {
							allottedDeviceCount = totalAllottedDeviceCount.get(individualCustomerID);}
						
					if ((allottedDeviceCount == 0) && (totalManagedDeviceCount.containsKey(individualCustomerID))) {
						totalManagedCount += totalManagedDeviceCount.get(individualCustomerID);
					} else {
						totalAllottedCount += allottedDeviceCount;
					}
					if ((allottedComputerCount == 0) && (totalManagedComputerCount.containsKey(individualCustomerID))) {
						totalManagedCount += totalManagedComputerCount.get(individualCustomerID);
					} else {
						totalAllottedCount += allottedComputerCount;
					}

				}
			}
			Integer totalLicenseCount = Integer.valueOf(LicenseProvider.getInstance().getNoOfWorkstationEndpointLicense());
			// The limit counts as reached once the charged total equals the license count, not
			// only when it passes it.
			if (totalLicenseCount > (totalAllottedCount + totalManagedCount)) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while checking endpoint limit reached" + e);
			return false;
		}

		}

	/**
	 * Unlike isComputerLicenseReached, this uses a strict greater-than, and a zero allotment is
	 * never reported as exceeded.
	 */
	public boolean isComputerLicenseLimitExceed(int managedCompCount, long customerID) {
		String allocatedCmptrs = getNoOfComputersAllocated(customerID);
		if (allocatedCmptrs.equalsIgnoreCase("unlimited")) {
			return false;
		}
		int noOfAllocatedComp = Integer.valueOf(allocatedCmptrs);
		if (managedCompCount > noOfAllocatedComp && noOfAllocatedComp != 0) {
			return true;
		}
	
		return false;
	}

	/**
	 * Adds the summed NO_OF_COMPUTERS rows matching cri to the managed counts of customers with no
	 * numeric allotment. Example: a sum of 100 plus a zero-allotted customer managing 12 gives
	 * 112. On an exception, whatever was already added is returned.
	 */
	public int getTotalComputersAllocated(Criteria cri) {
		int noOfAllocatedComp = 0;		
		try {
			Object allocatedCmptrs = DBUtil.getSumOfValue("ComputerLimitToCustomerMapping", "NO_OF_COMPUTERS", cri);
			if (allocatedCmptrs != null) {
				noOfAllocatedComp = (int) allocatedCmptrs;
			}
			int allocatedPerCustomer = 0;
			int sumOfManagedComp = 0;
			Long[] customerIds = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
			Map allocatedCompCustomerMapping = getNoOfComputersAllocated();
			Map managedItemCustomerMapping = CustomerInfoUtil.getInstance().getManagedComputersCount();
			if (customerIds != null && customerIds.length > 0) {
				for (Long customerId : customerIds) {
					allocatedPerCustomer = 0;
					String allocatedComp = (String) allocatedCompCustomerMapping.get(customerId);
					// "unlimited" leaves allocatedPerCustomer at 0, so such customers are charged
					// by their managed count just like zero-allotted ones.
					if (!allocatedComp.equalsIgnoreCase("unlimited")){
					 allocatedPerCustomer = Integer.valueOf(allocatedComp);
					}
					if ((allocatedPerCustomer == 0) && managedItemCustomerMapping.containsKey(customerId)) {
						sumOfManagedComp += (int) managedItemCustomerMapping.get(customerId);
					}
		
				}
				noOfAllocatedComp += sumOfManagedComp;
			}
			
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while getting total no of systems allocated" + e);
		}
		return noOfAllocatedComp;
	}

	public int getTotalComputersAllocated() {
		return getTotalComputersAllocated(null);
	}
	
	public int getNoOfComputersAllocatedExcludingCustomer(Long customerID) throws Exception {
		return getNoOfItemsAllocatedExcludingCustomer(customerID, "ComputerLimitToCustomerMapping", "NO_OF_COMPUTERS", "CUSTOMER_ID");
	}
	
	/**
	 * Sums the value column under a criterion on the given customer id, then adds the managed
	 * counts of every other customer whose allotment is "0" or "unlimited". Failures propagate to
	 * the caller instead of being logged.
	 */
	private int getNoOfItemsAllocatedExcludingCustomer(Long customerID, String tableName, String columnName, String customerColumnName) throws Exception {
		int noOfOtherCustomerAllotedItems=0;
		Criteria customerCriteria = new Criteria(Column.getColumn(tableName, customerColumnName), customerID, 1);
		Object allocatedItems= DBUtil.getSumOfValue(tableName, columnName, customerCriteria);

		if(allocatedItems!=null) {
			noOfOtherCustomerAllotedItems = (int) allocatedItems;
		}
		int sumOfManagedItem = 0;			
		Map allocatedItemCustomerMapping = getNoOfComputersAllocated();
		Map managedItemCustomerMapping = CustomerInfoUtil.getInstance().getManagedComputersCount();
		Long[] customerIDs = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
		String allocatedItemCount;
		if ((customerIDs != null) && (customerIDs.length > 0)) {
			for (Long allCustomerId : customerIDs) {
				// The given customer is skipped so only other customers' usage is added.
				if (allCustomerId.equals(customerID)) {
					continue;
				}
				
				allocatedItemCount = (String) (allocatedItemCustomerMapping.containsKey(-1l) ? allocatedItemCustomerMapping.get((Long) (-1l)) : (String) allocatedItemCustomerMapping.get(allCustomerId));
				if (managedItemCustomerMapping.containsKey(allCustomerId) && (StringUtils.equalsIgnoreCase("0", allocatedItemCount) || StringUtils.equalsIgnoreCase("unlimited", allocatedItemCount))) {
					sumOfManagedItem += (int) managedItemCustomerMapping.get(allCustomerId);
				}	
			}
		}
		noOfOtherCustomerAllotedItems+=sumOfManagedItem;
		return noOfOtherCustomerAllotedItems;
}
	
}
