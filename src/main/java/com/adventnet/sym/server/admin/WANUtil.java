package com.adventnet.sym.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;

import java.util.logging.Level;

/**
 * The remote office lookups of {@link SoMWANUtil} for this product.
 */
public class WANUtil extends SoMWANUtil
{
	private static WANUtil wanUtil = null;

	public static synchronized WANUtil getInstance()
	{
		if (wanUtil == null)
		{
			wanUtil = new WANUtil();
		}
		return wanUtil;
	}

	/** Whether the customer has a remote office (BranchOfficeDetails); false when it cannot be read. */
	public boolean isBOAvailable(Long customerID)
	{
		try
		{
			return !SyMUtil.getPersistence().get("BranchOfficeDetails", new Criteria(Column.getColumn("BranchOfficeDetails", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)).isEmpty();
		}
		catch (Exception ex)
		{
			logger.log(Level.WARNING, "Exception while checking the remote offices of customer " + customerID, ex);
		}
		return false;
	}

	/** Whether computers of the customer belong to one of its remote offices (BranchMemberResourceRel); false when it cannot be read. */
	public boolean isBOAgentInstalled(Long customerID)
	{
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("BranchMemberResourceRel"));
			query.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn("BranchMemberResourceRel", "*"));
			query.setCriteria(new Criteria(Column.getColumn("BranchOfficeDetails", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
			return !SyMUtil.getPersistence().get(query).isEmpty();
		}
		catch (Exception ex)
		{
			logger.log(Level.WARNING, "Exception while checking the remote office computers of customer " + customerID, ex);
		}
		return false;
	}

	/** The resource of the customer's distribution server (DisServerDetails) with the computer and domain name; null when there is none. */
	public Long getDistributionServerResourceId(String computerName, String domainName, Long customerID)
	{
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("DisServerDetails"));
			query.addJoin(new Join("DisServerDetails", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
			query.setCriteria(new Criteria(Column.getColumn("Resource", "NAME"), computerName, QueryConstants.EQUAL, false)
					.and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false))
					.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)));
			DataObject dataObject = SyMUtil.getPersistence().get(query);
			return dataObject.isEmpty() ? null : (Long) dataObject.getFirstValue("Resource", "RESOURCE_ID");
		}
		catch (Exception ex)
		{
			logger.log(Level.WARNING, "Exception while getting the distribution server " + computerName + " of " + domainName, ex);
		}
		return null;
	}

	/**
	 * Renders the nginx front end's conf files again from their templates with the current web server settings,
	 * and reloads it (WebServerUtil.refreshWebServerSettings).
	 */
	public void updateDefaultNginx()
	{
		if (WebServerUtil.refreshWebServerSettings() != 0)
		{
			logger.log(Level.WARNING, "The nginx conf files could not be rendered again");
		}
	}

	/**
	 * The nginx conf of the customer: this server renders one conf for all customers, so it is rendered again
	 * as a whole.
	 */
	public void updatePriorityNginxForCustomer(Long customerId)
	{
		logger.log(Level.INFO, "Rendering the nginx conf again for customer {0}", customerId);
		updateDefaultNginx();
	}
}
