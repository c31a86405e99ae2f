/*
 * Downloads a requested set of patches with their dependencies and keeps looping while download
 * requests are pending. The patch_download_inprogress DB parameter stays "true" for the whole run.
 * executeTask takes patch IDs from its Properties, drops those whose store location shows failure
 * after at least three retries, and adds dependency patches. It hands the result to a
 * PatchTaskExecutor with operationType 3. It then rereads PatchDownloadRequest and repeats with
 * those IDs until none remain, when the flag is set back to false; the finally block clears it on
 * any other exit.
 */
package com.me.uems.patch_mgmt.task.onpremise;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.uems.patch_mgmt.task.PatchTaskExecutor;

import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchDownloadTask implements SchedulerExecutionInterface {

	private Logger logger = Logger.getLogger("PatchManagementLogger");
	private final String CLASSNAME = "PatchDownloadTask";
	private Logger actionLogger = Logger.getLogger("PatchActionLogger");
	private ArrayList patchList = null;
	/**
	 * Each instance creates its own lock, so it orders flag writes only among calls on the same
	 * instance.
	 */
	private final ReentrantReadWriteLock.WriteLock writeLock;

	public PatchDownloadTask() {
		final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
		writeLock = lock.writeLock();
	}

	public PatchDownloadTask(ArrayList patchList) {
		final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
		writeLock = lock.writeLock();
		this.patchList = patchList;
		// Tasks built through this constructor log to the "PatchDownloadTask" logger instead of
		// the patch management logger.
		logger = Logger.getLogger("PatchDownloadTask");
	}

	@Override
	public void executeTask(Properties props) {

		final String methodName = "executeTask";
		SyMLogger.info(logger, CLASSNAME, methodName, "\n\n\n");
		String logmsg = "\nStarting Requested Patch Download Task.....";
		SyMLogger.info(logger, CLASSNAME, methodName, logmsg);

		// downloadInProgress stays true until a round finds no pending requests. The finally block
		// uses it to decide whether the flag still needs resetting, which covers the
		// direct-download case where the loop never runs.
		Boolean downloadInProgress = true;
		// Replaces any list given to the constructor. The flag is reset to false when the task
		// ends.
		patchList = (ArrayList) props.get("patchList");
		// A missing "patchList" entry leaves patchList null, so patchList.toArray throws; the
		// catch logs a warning and finally resets the flag.
		try {
			logger.log(Level.INFO, "Initiating download of requested patches");
			try {
				writeLock.lock();
				PatchUtil.getInstance().setPatchDBParam(
						"patch_download_inprogress", "true");
				logger.log(Level.INFO,
						"Updated patch download parameter to true");
			} finally {
				writeLock.unlock();
			}
			ArrayList finalPatchList = new ArrayList();
			// With direct download enabled the loop is skipped; the flag is only set true and then
			// reset in finally.
			if (!PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
			do {
				Properties prop = new Properties();
				prop.put("operationType", Integer.valueOf(3));
				prop.put("downloadAgain", "false");
				SelectQuery sq = new SelectQueryImpl(
						Table.getTable("PatchStoreLocation"));
				// Patches whose download failed and ran out of retries are dropped from the request
				Criteria crit = new Criteria(
						Column.getColumn("PatchStoreLocation", "STATUS_ID"),
						Integer.valueOf(223), QueryConstants.EQUAL);
				crit = crit.and(new Criteria(Column.getColumn(
						"PatchStoreLocation", "RETRY_COUNT"), Integer
						.valueOf(3), QueryConstants.GREATER_EQUAL));
				crit = crit.and(new Criteria(Column.getColumn(
						"PatchStoreLocation", "PATCHID"), patchList.toArray(),
						QueryConstants.IN));
				sq.setCriteria(crit);
				sq.addSelectColumn(Column.getColumn("PatchStoreLocation",
						"PATCHID"));
				sq.addSelectColumn(Column.getColumn("PatchStoreLocation",
						"LANGUAGEID"));
				DataObject dobj = SyMUtil.getPersistence().get(sq);
				if (!dobj.isEmpty()) {
					ArrayList failedList = EPMPatchUtil.getInstance()
							.getColumnValuesAsList(dobj, "PatchStoreLocation",
									"PATCHID");
					if (failedList.size() > 0) {
						// Removing failed patches and deleting their PatchDownloadRequest rows
						// keeps the requests query at the end of the round from bringing them
						// back.
						patchList.removeAll(failedList);
						Criteria delCrit = new Criteria(
								Column.getColumn("PatchDownloadRequest",
										"PATCHID"), failedList.toArray(),
								QueryConstants.IN);
						SyMUtil.getPersistence().delete(delCrit);
					}
				}
				finalPatchList.addAll(patchList);

				// patchesArrayFinal holds this round's patches plus each DEPENDENCYPATCHID
				// returned for them; addAll does not remove duplicates.
				final ArrayList patchesArrayFinal = new ArrayList();
				patchesArrayFinal.addAll(patchList);
				PatchConfigUtil patchConfig = new PatchConfigUtil();
				final DataObject dependenciesPatchDO = patchConfig
						.getDependenciesPatchDO(patchList);
				if (!dependenciesPatchDO.isEmpty()) {
					final ArrayList depndentList = EPMPatchUtil.getInstance()
							.getColumnValuesAsList(dependenciesPatchDO,
									"PatchDependencies", "DEPENDENCYPATCHID");
					patchesArrayFinal.addAll(depndentList);
				}
				prop.put("patches", patchesArrayFinal);
				final String userName = "DC-SYSTEM-USER";

				prop.put("userName", userName);
				actionLogger.log(Level.INFO, "Patch Download manually initiated for :: "+patchesArrayFinal+"  by ::"+userName);
				PatchTaskExecutor scheduler = new PatchTaskExecutor(prop);
				try {
					// Nothing is scheduled for an empty list. After an immediate run, the
					// TaskDetails row for the returned ID is deleted. An executor exception is
					// only printed, and the round still checks for pending requests.
					if (patchesArrayFinal.size() > 0) {
						Long taskId = scheduler.executeNow();
						if (taskId != null) {
							Criteria delcrit = new Criteria(Column.getColumn(
									"TaskDetails", "TASK_ID"), taskId,
									QueryConstants.EQUAL);
							DataAccess.delete("TaskDetails", delcrit);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				// Requests added while downloading are picked up in the next round
				sq = new SelectQueryImpl(Table.getTable("PatchDownloadRequest"));
				sq.addJoin(new Join("PatchDownloadRequest", "PMPatchLocation",
						new String[] { "PATCHID" }, new String[] { "PATCHID" },
						Join.INNER_JOIN));
				sq.addSelectColumn(Column
						.getColumn("PatchDownloadRequest", "*"));
				DataObject pdrDO = SyMUtil.getPersistence().get(sq);
				if (pdrDO != null && !pdrDO.isEmpty()) {
					// continue jumps to the while test, which is still true, so the next round
					// runs with these IDs; the loop ends only when this join returns no rows.
					patchList = EPMPatchUtil.getInstance()
							.getColumnValuesAsList(pdrDO,
									"PatchDownloadRequest", "PATCHID");
					continue;
				}
				downloadInProgress = false;
				try {
					writeLock.lock();
					PatchUtil.getInstance().setPatchDBParam(
							"patch_download_inprogress", "false");
					logger.log(Level.INFO,
							"Updated patch download parameter to false");
				} finally {
					writeLock.unlock();
				}
			} while (downloadInProgress.booleanValue());
			}
			logger.log(Level.INFO, "Finished download of requested patches");
		} catch (Exception ex) {
			logger.log(
					Level.WARNING,
					"Caught exception while invoking Patch Download Update Task.",
					ex);
		} finally {
			if (downloadInProgress.booleanValue()) {
				try {
					writeLock.lock();
					PatchUtil.getInstance().setPatchDBParam(
							"patch_download_inprogress", "false");
					logger.log(Level.INFO,
							"Updated patch download parameter to false");
				} finally {
					writeLock.unlock();
				}
			}
		}
		logmsg = "\nEnd of Requested Patch Download Task.....";
		SyMLogger.info(logger, CLASSNAME, methodName, logmsg);
	}
}
