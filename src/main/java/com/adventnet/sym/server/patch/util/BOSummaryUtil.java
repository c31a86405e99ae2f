/*
 * Finds which branch offices have members among a given set of resources, by joining
 * BranchOfficeDetails to BranchMemberResourceRel on BRANCH_OFFICE_ID and collecting the matching
 * office IDs. The query opens its own connection and closes it before returning. The constructor
 * reads the MSP flag once, and the default customer only when not in MSP mode.
 */
package com.adventnet.sym.server.patch.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.CustomerInfoUtil;

import java.sql.Connection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.logging.Logger;

public class BOSummaryUtil
{

	private static final Logger LOGGER = Logger.getLogger("PatchReportsLogger");
	private static final String SOURCE_CLASS = "BOSummaryUtil";

	private static final int FAILED = 206;

	private static final Integer HEALTH_CALC_LOCK = new Integer(4);
	private static final Integer MANAGED_COMP_COUNT_LOCK = new Integer(5);
	private static final Integer PATCH_COUNT_LOCK = new Integer(6);

	private HashSet<Long> toCalcBOIDSet = new HashSet<Long>();
	private HashSet<Long> toCalcTechIDSet = new HashSet<Long>();
	private HashSet<Long> toCalcCustIDSet = new HashSet<Long>();
	private Long[] patchIDArray = null;
	private HashMap<Long, HashSet<Long>> techIDBOMap = new HashMap<Long, HashSet<Long>>();

	private Long defaultCustomerID = null;
	private final boolean isMSP;

	/**
	 * In MSP mode defaultCustomerID stays null; otherwise it holds the single default customer
	 * read at construction time.
	 */
	public BOSummaryUtil()
	{
		isMSP = CustomerInfoUtil.getInstance().isMSP();
		if (!isMSP)
		{
			defaultCustomerID = CustomerInfoUtil.getInstance().getDefaultCustomer();
		}
	}

	/**
	 * Returns the distinct IDs of offices with at least one member in resIDs, limited to offices
	 * whose HAS_MASTERAGENT is true when applyDSOnlyCrit is true. Any failure, including a null
	 * applyDSOnlyCrit failing to unbox inside the try, is logged, and the set collected so far is
	 * returned, possibly empty.
	 */
	public HashSet<Long> getRemoteOfficeArrayForResources(Long[] resIDs, Boolean applyDSOnlyCrit) {
		String sourceMethod = "cloneTechSummaryToBO";

		Connection conn = null;
		DataSet ds = null;
		HashSet<Long> boIDSet=new HashSet<Long>();
		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
			selectQuery.addJoin(new Join("BranchOfficeDetails", "BranchMemberResourceRel", new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN));

			Column column = new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID");

			// Distinct keeps an office with several matching members to one result row; the
			// HashSet would merge repeats anyway.
			column = column.distinct();

			Criteria criteria = new Criteria(Column.getColumn("BranchMemberResourceRel", "RESOURCE_ID"), resIDs, QueryConstants.IN);

			if (applyDSOnlyCrit) {
				criteria = criteria.and(new Criteria(Column.getColumn("BranchOfficeDetails", "HAS_MASTERAGENT"), true, QueryConstants.EQUAL));
			}
			selectQuery.setCriteria(criteria);

			selectQuery.addSelectColumn(column);

			conn = RelationalAPI.getInstance().getConnection();
			ds = RelationalAPI.getInstance().executeQuery(selectQuery, conn);
			while (ds.next()) {
				// Column 1 is the only selected column, the office ID.
				boIDSet.add((Long)ds.getValue(1));
			}
		}
		catch (Exception exp)
		{
			SyMLogger.error(LOGGER, "BOSummaryUtil", sourceMethod, "Exception in " + sourceMethod, exp);
		}
		finally
		{
			// The dataset is closed before its connection, and each is closed only if it was
			// actually obtained.
			try
			{
				if (ds != null)
				{
					ds.close();
				}
				if (conn != null)
				{
					conn.close();
				}
			}
			catch (Exception e)
			{
				SyMLogger.error(LOGGER, "BOSummaryUtil", sourceMethod, "Exception in " + sourceMethod, e);
			}
		}
		return boIDSet;
	}

}
