package com.adventnet.sym.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Lookups over the remote (branch) offices and the domains they hold (BranchToDomainRel, each
 * domain a Resource with its ManagedDomain row). A branch and one of its domains are shown as a
 * branch label, "branch name (domain NetBIOS name)".
 */
public class SoMWANUtil
{
	protected static final Logger logger = Logger.getLogger("WANLogger");

	private static SoMWANUtil somWANUtil = null;

	public static synchronized SoMWANUtil getInstance()
	{
		if (somWANUtil == null)
		{
			somWANUtil = new SoMWANUtil();
		}
		return somWANUtil;
	}

	public static String getBranchLabel(String branchName, String domainNetBIOSName)
	{
		return branchName + " (" + domainNetBIOSName + ")";
	}

	/** The branch office name part of a branch label; the label itself when it has no domain part. */
	public String getBranchNameFromBranchLabel(String branchLabel)
	{
		int open = branchLabel.lastIndexOf(" (");
		if (open < 0 || !branchLabel.endsWith(")"))
		{
			return branchLabel;
		}
		return branchLabel.substring(0, open);
	}

	/** The domain NetBIOS name part of a branch label; null when it has none. */
	public String getDomainNBNameFromBranchLabel(String branchLabel)
	{
		int open = branchLabel.lastIndexOf(" (");
		if (open < 0 || !branchLabel.endsWith(")"))
		{
			return null;
		}
		return branchLabel.substring(open + 2, branchLabel.length() - 1);
	}

	/** The branch offices' domains that match crit: BranchToDomainRel, Resource and ManagedDomain rows. */
	public DataObject getBranchDomainDO(Criteria crit) throws DataAccessException
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("BranchToDomainRel"));
		query.addJoin(new Join("BranchToDomainRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("BranchToDomainRel", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("Resource", "ManagedDomain", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("BranchToDomainRel", "*"));
		query.addSelectColumn(Column.getColumn("BranchOfficeDetails", "*"));
		query.addSelectColumn(Column.getColumn("Resource", "*"));
		query.addSelectColumn(Column.getColumn("ManagedDomain", "*"));
		if (crit != null)
		{
			query.setCriteria(crit);
		}
		return SyMUtil.getPersistence().get(query);
	}

	/**
	 * One entry per branch office and domain: BRANCH_OFFICE_ID, BRANCH_OFFICE_NAME, CUSTOMER_ID,
	 * RESOURCE_ID and DOMAIN_NETBIOS_NAME of the domain, IS_AD_DOMAIN and BRANCH_LABEL.
	 */
	public List getBranchToDomainRelList()
	{
		List list = new ArrayList();
		try
		{
			DataObject dataObject = getBranchDomainDO(null);
			Iterator rels = dataObject.getRows("BranchToDomainRel");
			while (rels.hasNext())
			{
				Row rel = (Row) rels.next();
				Row branch = dataObject.getRow("BranchOfficeDetails", new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), rel.get("BRANCH_OFFICE_ID"), QueryConstants.EQUAL));
				Row domain = dataObject.getRow("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), rel.get("RESOURCE_ID"), QueryConstants.EQUAL));
				Row managedDomain = dataObject.getRow("ManagedDomain", new Criteria(Column.getColumn("ManagedDomain", "RESOURCE_ID"), rel.get("RESOURCE_ID"), QueryConstants.EQUAL));
				Properties props = new Properties();
				props.put("BRANCH_OFFICE_ID", branch.get("BRANCH_OFFICE_ID"));
				props.put("BRANCH_OFFICE_NAME", branch.get("BRANCH_OFFICE_NAME"));
				if (branch.get("CUSTOMER_ID") != null)
				{
					props.put("CUSTOMER_ID", branch.get("CUSTOMER_ID"));
				}
				props.put("RESOURCE_ID", domain.get("RESOURCE_ID"));
				props.put("DOMAIN_NETBIOS_NAME", domain.get("NAME"));
				props.put("IS_AD_DOMAIN", Boolean.TRUE.equals(managedDomain.get("IS_AD_DOMAIN")));
				props.put("BRANCH_LABEL", getBranchLabel((String) branch.get("BRANCH_OFFICE_NAME"), (String) domain.get("NAME")));
				list.add(props);
			}
		}
		catch (Exception ex)
		{
			logger.log(Level.WARNING, "Exception while listing the remote office domains", ex);
		}
		return list;
	}

	/** The id of the branch office a branch label names; null when there is none. */
	public Long getBranchIdFromBranchLabel(String branchLabel)
	{
		for (Object entry : getBranchToDomainRelList())
		{
			Properties props = (Properties) entry;
			if (branchLabel != null && branchLabel.trim().equalsIgnoreCase((String) props.get("BRANCH_LABEL")))
			{
				return (Long) props.get("BRANCH_OFFICE_ID");
			}
		}
		return null;
	}

	/** The polling interval (minutes) of the branch office's replication policy; null when it has none. */
	public Integer getBranchPollingInverval(Long branchID) throws DataAccessException
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("PolicyToBranchOfficeRel"));
		query.addJoin(new Join("PolicyToBranchOfficeRel", "ReplicationPolicyDetails", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("PolicyToBranchOfficeRel", "*"));
		query.addSelectColumn(Column.getColumn("ReplicationPolicyDetails", "*"));
		query.setCriteria(new Criteria(Column.getColumn("PolicyToBranchOfficeRel", "BRANCH_OFFICE_ID"), branchID, QueryConstants.EQUAL));
		DataObject dataObject = SyMUtil.getPersistence().get(query);
		return dataObject.isEmpty() ? null : (Integer) dataObject.getFirstValue("ReplicationPolicyDetails", "POLLING_INTERVAL");
	}

	/** The polling interval (minutes) of each branch office domain, by the domain's name; domains of offices without a policy are left out. */
	public HashMap<String, Integer> getBranchPollingInvtMap() throws DataAccessException
	{
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		HashMap<Long, Integer> intervals = new HashMap<Long, Integer>();
		for (Object entry : getBranchToDomainRelList())
		{
			Properties props = (Properties) entry;
			Long branchID = (Long) props.get("BRANCH_OFFICE_ID");
			if (!intervals.containsKey(branchID))
			{
				intervals.put(branchID, getBranchPollingInverval(branchID));
			}
			if (intervals.get(branchID) != null)
			{
				map.put((String) props.get("DOMAIN_NETBIOS_NAME"), intervals.get(branchID));
			}
		}
		return map;
	}
}
