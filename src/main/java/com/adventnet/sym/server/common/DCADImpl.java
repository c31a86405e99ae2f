/*
 * Adapts the framework's domain hooks to managed computers: it builds SoM metadata for a domain
 * through DCMetaDataUtil, keeps a per-domain has-managed-computers flag in SoMHandler's hash, and
 * narrows framework criteria to domains flagged as having managed computers. Deleting a domain's
 * managed computers reads Resource joined to ManagedComputer, deletes each ManagedComputer row by
 * resource id, then regenerates the customer's branch-to-domain XML and master metadata. The
 * methods that touch the database or metadata catch exceptions and only log them to SoMLogger, so
 * callers get partial or empty results instead of errors.
 */
package com.adventnet.sym.server.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMHandler;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.me.dc.som.core.DcMetaDataObject;
import com.me.devicemanagement.framework.server.common.ADFrameworkImpl;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.DBHandlerFactoryProvider;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DCADImpl extends ADFrameworkImpl
{
	private Logger logger = Logger.getLogger("SoMLogger");

	public DCADImpl()
	{

	}

	@Override
	public void generateMetaData(Long customerID, String domainName)
	{
		try
		{
			// Wraps the single domain name in a set and tags the request as a domain addition or
			// update from SoM; any failure is only logged.
			DcMetaDataObject metaDataObject = new DcMetaDataObject(customerID, new HashSet(Arrays.asList(new String[] { domainName })), Boolean.TRUE, Boolean.FALSE, new String[] { "DOMAIN_ADDITION_OR_UPDATION" }, "SoM");
			DCMetaDataUtil.getInstance().generateMetaData(metaDataObject);
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Exception in generateMetaData...", e);
		}
	}

	@Override
	public void updateHasManagedResourceInHash(String domainName, Long customerID, Boolean hasManagedComputers)
	{
		SoMHandler.getInstance().updateHasManagedComputersInHash(domainName, customerID, hasManagedComputers);
	}

	@Override
	public void postAddDomainActions(Properties domainProps, Properties addDomainProps)
	{
		try
		{
			// Runs on every call, before the check below, so the flag is refreshed even for
			// domains already stored.
			SoMHandler.getInstance().updateHasManagedComputersForDomain(domainProps);
			// The unboxing cast throws if the key is missing, which lands in the catch below and
			// skips metadata generation and the props file write.
			if (!(Boolean) addDomainProps.get("isDomainDetailsAvailableInDB"))
			{
				DcMetaDataObject metaDataObject = new DcMetaDataObject((Long) domainProps.get("CUSTOMER_ID"), new HashSet(Arrays.asList(new String[] { domainProps.getProperty("DOMAIN_NETBIOS_NAME") })), Boolean.TRUE, Boolean.FALSE, new String[] { "DOMAIN_ADDITION_OR_UPDATION" }, "SoM");
				DCMetaDataUtil.getInstance().generateMetaData(metaDataObject);
				SoMUtil.getInstance();
				SoMUtil.writeSoMPropsInFile();
			}
		}
		catch (Exception ex)
		{
			logger.log(Level.SEVERE, "Exception in postAddDomainActions...", ex);
		}
	}

	@Override
	public Properties deleteManagedResource(String domainName)
	{
		Properties domainProperties = new Properties();

		try
		{
			// Selects resources of type 1 in the domain; the inner join drops any resource without
			// a ManagedComputer row, and the false argument makes the domain name match
			// case-insensitively.
			final SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
			query.addJoin(new Join("Resource", "ManagedComputer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
			query.addSelectColumn(new Column(null, "*"));
			Criteria criteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false);
			criteria = criteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), new Integer(1), QueryConstants.EQUAL));

			final Long customerID = CustomerInfoUtil.getInstance().getCustomerId();

			// Without a current customer id the query is not limited by customer, so matching
			// resources of every customer are returned.
			if (customerID != null)
			{
				criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
			}

			query.setCriteria(criteria);
			DataObject dataObject = SyMUtil.getPersistence().get(query);
			logger.log(Level.FINEST, "dataObject for deleteDomainDetails: {0}", new Object[] { dataObject });

			// Stays null when no ManagedComputer rows came back, which skips the delete loop
			// below.
			List resIDList = null;

			if (dataObject.containsTable("ManagedComputer"))
			{
				final Iterator it = dataObject.getRows("ManagedComputer");
				resIDList = new ArrayList();
				while (it.hasNext())
				{
					final Row managedCompRow = (Row) it.next();
					resIDList.add(managedCompRow.get("RESOURCE_ID"));
				}
			}

			logger.log(Level.INFO, "Managed computer resIDList for Delete Domain: " + resIDList);

			Long customerId = null;
			if (dataObject.containsTable("Resource"))
			{
				// Takes only the first Resource row, so the customer id of that row stands for the
				// whole domain.
				final Row resourceRow = dataObject.getRow("Resource");
				customerId = (Long) resourceRow.get("CUSTOMER_ID");
				domainProperties.put("customerId", customerId);
				domainProperties.put("domainName", domainName);

			}
			else
			{
				// No Resource rows found; take the customer id from the managed domain info.
				final Properties props = SoMADUtil.getInstance().getManagedDomainInfo(domainName);
				if (props != null)
				{
					domainProperties.put("customerId", props.get("CUSTOMER_ID"));
					domainProperties.put("domainName", domainName);
				}
			}

			if (resIDList != null && resIDList.size() > 0)
			{
				// Issues one delete per resource id, each matching ManagedComputer.RESOURCE_ID;
				// three ids mean three separate delete calls.
				for (int i = 0; i < resIDList.size(); i++)
				{
					final Criteria crit = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), (Long) resIDList.get(i), QueryConstants.EQUAL);
					DBHandlerFactoryProvider.getDBHandler().delete(crit);
				}
			}

			if (customerId != null)
			{
				try
				{
					final DCMetaDataUtil dcMetaDataUtil = new DCMetaDataUtil();
					dcMetaDataUtil.generateBranchToDomainRelXML(customerId);
					// For customer 5 this gives the relative path client-data/5/ds-data.
					final String domainsDir = "client-data" + File.separator + customerId + File.separator + "ds-data";
					dcMetaDataUtil.addOrUpdateMasterRepository("branch-domains", domainsDir, "branch-domains.xml", new Integer(100), customerId);
					dcMetaDataUtil.generateMasterMetaData(customerId);
				}
				catch (SyMException ex)
				{
					logger.log(Level.SEVERE, "Exception in updating the branch to domain rel in xml..", ex);
				}
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Exception in delete Managed Computers..", e);
		}
		// Empty when neither Resource rows nor managed domain info were found, or when an
		// exception occurred before the properties were filled.
		return domainProperties;
	}

	@Override
	public void removeHasManagedResourceFromHash(String domainName, Long customerID)
	{
		SoMHandler.getInstance().removeHasManagedComputersFromHash(domainName, customerID);
	}

	@Override
	public Criteria getManagedResourceCriteriaForPasswordChangedDomain()
	{
		// Limits password-changed domain handling to domains flagged as having managed computers.
		Column criCol = Column.getColumn("ManagedDomain", "HAS_MANAGED_COMPUTERS");
		Criteria criteria = new Criteria(criCol, Boolean.TRUE, QueryConstants.EQUAL);
		return criteria;
	}

	@Override
	public Criteria getCriteriaForDomainWithoutCredential()
	{
		// Keeps the base criteria and adds that the domain has managed computers and that the
		// Resource name is neither macosgroup nor linuxosgroup.
		Criteria criteria = super.getCriteriaForDomainWithoutCredential();
		Column criCol = Column.getColumn("ManagedDomain", "HAS_MANAGED_COMPUTERS");
		criteria = criteria.and(new Criteria(criCol, Boolean.TRUE, QueryConstants.EQUAL));
		criteria = criteria.and(new Criteria(Column.getColumn("Resource", "NAME"), new String[] { "macosgroup", "linuxosgroup" }, QueryConstants.NOT_IN));
		return criteria;

	}
}
