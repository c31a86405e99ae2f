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
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Remote (branch) offices: agents that reach the server over a WAN belong to a branch office
 * (BranchOfficeDetails; members in BranchMemberResourceRel, domains in BranchToDomainRel, polling
 * interval from the office's ReplicationPolicyDetails). Work for such agents cannot be pushed to
 * them, so it waits per resource in the resource operations data (ResourceOperations with its
 * flag columns PATCH_SCAN 1, INVENTORY_SCAN 2, REMOTE_DESKTOP 3, AGENT_LOG_UPLOAD 4,
 * MOVE_TO_OTHER_OFFICE 5, holding the operation's number while pending and -1 otherwise, and the
 * tables that carry each operation's parameters) until the agent contacts the server. That data
 * lives in memory: callers take it, change it and store it back under RESOURCE_OPERATION_DO_LOCK.
 */
public class SoMWANHandler implements Serializable
{
	protected static final Logger logger = Logger.getLogger("WANLogger");

	protected static final Object RESOURCE_OPERATION_DO_LOCK = new Object();

	private static final String[] OPERATION_COLUMNS = {"PATCH_SCAN", "INVENTORY_SCAN", "REMOTE_DESKTOP", "AGENT_LOG_UPLOAD", "MOVE_TO_OTHER_OFFICE"};

	private static DataObject resourceOperationsDO = null;

	private static SoMWANHandler somWANHandler = null;

	public static synchronized SoMWANHandler getInstance()
	{
		if (somWANHandler == null)
		{
			somWANHandler = new SoMWANHandler();
		}
		return somWANHandler;
	}

	/** The pending resource operations; an empty DataObject before the first operation is stored. */
	public DataObject getResOperationDOFromCache()
	{
		synchronized (RESOURCE_OPERATION_DO_LOCK)
		{
			if (resourceOperationsDO == null)
			{
				resourceOperationsDO = new WritableDataObject();
			}
			return resourceOperationsDO;
		}
	}

	public void setResOperationDOToCache(DataObject dataObject)
	{
		synchronized (RESOURCE_OPERATION_DO_LOCK)
		{
			resourceOperationsDO = dataObject;
		}
	}

	/** Marks operationType (1 to 5) pending for the resource, adding its ResourceOperations row with every other flag at -1 when it has none. */
	protected DataObject addOrUpdateResourceOperations(DataObject resOperationsDO, Long resourceID, int operationType) throws DataAccessException
	{
		Criteria crit = new Criteria(Column.getColumn("ResourceOperations", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
		Row row = resOperationsDO.getRow("ResourceOperations", crit);
		boolean isNew = row == null;
		if (isNew)
		{
			row = new Row("ResourceOperations");
			row.set("RESOURCE_ID", resourceID);
			for (String column : OPERATION_COLUMNS)
			{
				row.set(column, -1);
			}
		}
		if (operationType >= 1 && operationType <= OPERATION_COLUMNS.length)
		{
			row.set(OPERATION_COLUMNS[operationType - 1], operationType);
		}
		if (isNew)
		{
			resOperationsDO.addRow(row);
		}
		else
		{
			resOperationsDO.updateRow(row);
		}
		return resOperationsDO;
	}

	/** The office the resource is to move to (MoveToRemoteOffice row), with the values of props. */
	protected DataObject addOrUpdateMoveToRemoteOfficeTable(DataObject resOperationsDO, Long resourceID, Properties props) throws DataAccessException
	{
		Criteria crit = new Criteria(Column.getColumn("MoveToRemoteOffice", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
		Row row = resOperationsDO.getRow("MoveToRemoteOffice", crit);
		boolean isNew = row == null;
		if (isNew)
		{
			row = new Row("MoveToRemoteOffice");
			row.set("RESOURCE_ID", resourceID);
		}
		if (props != null)
		{
			for (Object key : props.keySet())
			{
				row.set((String) key, props.get(key));
			}
		}
		if (isNew)
		{
			resOperationsDO.addRow(row);
		}
		else
		{
			resOperationsDO.updateRow(row);
		}
		return resOperationsDO;
	}

	/** What a moving agent needs of the office it moves to (branchID): its id and name, and the office it leaves. */
	protected Properties getAgentBranchOfficeDetails(Long resourceID, Long branchID) throws Exception
	{
		Properties props = new Properties();
		if (branchID != null)
		{
			props.put("BRANCH_OFFICE_ID", branchID);
			DataObject branchDO = getBranchDataObject(branchID);
			Row branchRow = branchDO.getRow("BranchOfficeDetails");
			if (branchRow != null)
			{
				props.put("BRANCH_OFFICE_NAME", branchRow.get("BRANCH_OFFICE_NAME"));
			}
		}
		Long currentBranchID = getBranchID(resourceID);
		if (currentBranchID != null)
		{
			props.put("SOURCE_BRANCH_OFFICE_ID", currentBranchID);
		}
		return props;
	}

	/** Drops the pending office move of each resource in resourceIds (Long). The caller holds RESOURCE_OPERATION_DO_LOCK. */
	protected void clearAgentMoveTask_Resource(List resourceIds) throws DataAccessException
	{
		DataObject resOperationsDO = getResOperationDOFromCache();
		for (Object resourceID : resourceIds)
		{
			Criteria crit = new Criteria(Column.getColumn("ResourceOperations", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
			Row row = resOperationsDO.getRow("ResourceOperations", crit);
			if (row != null)
			{
				row.set("MOVE_TO_OTHER_OFFICE", -1);
				resOperationsDO.updateRow(row);
			}
			resOperationsDO.deleteRows("MoveToRemoteOffice", new Criteria(Column.getColumn("MoveToRemoteOffice", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
		}
	}

	/** The branch office the resource is a member of; null for a resource of the local office. */
	public Long getBranchID(Long resourceID)
	{
		if (resourceID == null)
		{
			return null;
		}
		try
		{
			DataObject dataObject = SyMUtil.getPersistence().get("BranchMemberResourceRel", new Criteria(Column.getColumn("BranchMemberResourceRel", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
			if (!dataObject.isEmpty())
			{
				return (Long) dataObject.getFirstValue("BranchMemberResourceRel", "BRANCH_OFFICE_ID");
			}
		}
		catch (Exception ex)
		{
			logger.log(Level.WARNING, "Exception while getting the branch office of resource " + resourceID, ex);
		}
		return null;
	}

	/** The id of the branch office of that name (case-insensitive); null when there is none. */
	public Long getBranchID(String branchName)
	{
		try
		{
			DataObject dataObject = SyMUtil.getPersistence().get("BranchOfficeDetails", new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"), branchName, QueryConstants.EQUAL, false));
			if (!dataObject.isEmpty())
			{
				return (Long) dataObject.getFirstValue("BranchOfficeDetails", "BRANCH_OFFICE_ID");
			}
		}
		catch (Exception ex)
		{
			logger.log(Level.WARNING, "Exception while getting the branch office " + branchName, ex);
		}
		return null;
	}

	public boolean isWANResourceID(Long resourceID)
	{
		return resourceID != null && containsWANResource(java.util.Collections.singletonList(resourceID));
	}

	/** Whether any of the resources (ids as Long, Number or String) is a member of a remote office other than the Local Office. */
	public boolean containsWANResource(List resourceIds)
	{
		if (resourceIds == null || resourceIds.isEmpty())
		{
			return false;
		}
		List<Long> ids = new ArrayList<Long>();
		for (Object id : resourceIds)
		{
			if (id != null)
			{
				ids.add(Long.valueOf(String.valueOf(id).trim()));
			}
		}
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("BranchMemberResourceRel"));
			query.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn("BranchMemberResourceRel", "*"));
			query.setCriteria(new Criteria(Column.getColumn("BranchMemberResourceRel", "RESOURCE_ID"), ids.toArray(new Long[0]), QueryConstants.IN)
					.and(new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"), "Local Office", QueryConstants.NOT_EQUAL)));
			return !SyMUtil.getPersistence().get(query).isEmpty();
		}
		catch (Exception ex)
		{
			logger.log(Level.WARNING, "Exception while checking for remote office resources in " + resourceIds, ex);
		}
		return false;
	}

	/**
	 * The branch offices with the given ids (a Long, a comma separated String, or an array of
	 * Longs or of Strings); all of them for null. Each office comes with its distribution server:
	 * the DisServerDetails row and the server computer's Resource row, when it has one. A failure
	 * to read is logged and gives an empty data object.
	 */
	public DataObject getBranchDataObject(Object branchIds)
	{
		Criteria crit = null;
		List<Long> ids = null;
		if (branchIds instanceof Long)
		{
			ids = new ArrayList<Long>();
			ids.add((Long) branchIds);
		}
		else if (branchIds instanceof String)
		{
			ids = new ArrayList<Long>();
			for (String id : ((String) branchIds).split(","))
			{
				if (!id.trim().isEmpty())
				{
					ids.add(Long.valueOf(id.trim()));
				}
			}
		}
		else if (branchIds instanceof Object[])
		{
			ids = new ArrayList<Long>();
			for (Object id : (Object[]) branchIds)
			{
				if (id != null && !String.valueOf(id).trim().isEmpty())
				{
					ids.add(id instanceof Long ? (Long) id : Long.valueOf(String.valueOf(id).trim()));
				}
			}
		}
		if (ids != null)
		{
			crit = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), ids.toArray(new Long[0]), QueryConstants.IN);
		}
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
			query.addJoin(new Join("BranchOfficeDetails", "DisServerDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("DisServerDetails", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
			query.addSelectColumn(Column.getColumn("BranchOfficeDetails", "*"));
			query.addSelectColumn(Column.getColumn("DisServerDetails", "*"));
			query.addSelectColumn(Column.getColumn("Resource", "*"));
			if (crit != null)
			{
				query.setCriteria(crit);
			}
			return SyMUtil.getPersistence().get(query);
		}
		catch (Exception ex)
		{
			logger.log(Level.WARNING, "Exception while reading the branch offices " + ids, ex);
			return new WritableDataObject();
		}
	}

	/** Polling interval (minutes, as text) of each branch office domain, by domain name. */
	public HashMap getBranchPollingInvtMap() throws Exception
	{
		HashMap map = new HashMap();
		HashMap<String, Integer> intervals = SoMWANUtil.getInstance().getBranchPollingInvtMap();
		for (String domainName : intervals.keySet())
		{
			map.put(domainName, String.valueOf(intervals.get(domainName)));
		}
		return map;
	}

	/**
	 * After a change to what the remote office agents are built with (server address, NAT, secure
	 * communication) the time of the change is recorded as each office's DB_UPDATED_TIME. Building
	 * the offices' MSI transforms is the Windows installer tooling's work and is not done here.
	 */
	public void modifyMSIPropertyForBranchOffice() throws Exception
	{
		DataObject branchDO = getBranchDataObject(null);
		Iterator rows = branchDO.getRows("BranchOfficeDetails");
		long now = System.currentTimeMillis();
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			row.set("DB_UPDATED_TIME", now);
			branchDO.updateRow(row);
		}
		SyMUtil.getPersistence().update(branchDO);
		logger.log(Level.INFO, "Remote office agent install files marked for regeneration at {0}", now);
	}

	/**
	 * The one executor that the remote office agent installers of all offices are made on, so that a
	 * regeneration of many offices runs a few at a time, beside the caller (two daemon threads, the rest
	 * waiting in its queue).
	 */
	public static class SharedExecutor
	{
		private static SharedExecutor sharedExecutor = null;

		private final java.util.concurrent.ThreadPoolExecutor executor;

		private SharedExecutor()
		{
			java.util.concurrent.atomic.AtomicInteger count = new java.util.concurrent.atomic.AtomicInteger();
			executor = new java.util.concurrent.ThreadPoolExecutor(2, 2, 60L, java.util.concurrent.TimeUnit.SECONDS,
					new java.util.concurrent.LinkedBlockingQueue<Runnable>(), r -> {
						Thread t = new Thread(r, "WANSharedExecutor-" + count.incrementAndGet());
						t.setDaemon(true);
						return t;
					});
			executor.allowCoreThreadTimeOut(true);
		}

		public static synchronized SharedExecutor getInstance()
		{
			if (sharedExecutor == null)
			{
				sharedExecutor = new SharedExecutor();
			}
			return sharedExecutor;
		}

		public java.util.concurrent.ThreadPoolExecutor getThreadPoolExecutor()
		{
			return executor;
		}
	}
}
