/*
 * Downloads pending Linux dependency packages for each flavor listed in
 * PatchConstants.FLAVOR_NAMES, then hands flavor 32 to a separately queued Redhat task and
 * regenerates product and global metadata. For each flavor, getYetToDownloadPackages queries the
 * package IDs to fetch, optionally limited to one collection. A DependencyDownloadHelper downloads
 * them into a per-flavor store directory. Patch versions are refreshed afterwards both for every
 * queried package and for the helper's statusCopiedPackages set. One try block wraps the whole
 * run, so an exception in any flavor also skips the remaining flavors, the Redhat queueing and the
 * metadata regeneration.
 */
package com.me.uems.patch_mgmt.task.onpremise;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.patch.util.DependencyDownloadHelper;
import com.adventnet.sym.server.patch.util.DownloadUtil;
import com.adventnet.sym.server.patch.util.PatchConstants;
import com.adventnet.sym.server.patch.util.PatchHandler;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DependencyDownloadTask implements SchedulerExecutionInterface{

	// patch mgmt logger
	private Logger logger = Logger.getLogger("PatchManagementLogger");
	private final String className = DependencyDownloadTask.class.getName();

	@Override
	public void executeTask(Properties taskProps) {
		try {
			// The return skips everything else, including the closing "Executed" log line after
			// the catch block.
			if(PatchUtil.getInstance().isDSDirectDownloadEnabled())
			{
				return;
			}
			long startTime = System.currentTimeMillis();
			// Records the start time in the patch DB before any flavor is processed.
			PatchUtil.getInstance().setPatchDBParam("LINUX_DEP_DOWNLOAD_STARTTIME", String.valueOf(startTime));
			logger.log(Level.INFO,"**********************Executing Dependency Download Task *************************");

			long collectionId = -1;
			if(taskProps.get("collectionID") != null){
				// The cast expects a Long object; any other type throws ClassCastException, and
				// the outer catch then aborts the entire run.
				collectionId = (Long) taskProps.get("collectionID");
			}

			for(Map.Entry<Integer,String> flavor : PatchConstants.FLAVOR_NAMES.entrySet()) {
				int flavorID = flavor.getKey();

				// flavor 32 is handled by the separate Redhat task below
				if (flavorID == 32) {
					continue;
				}

				String flavorName = flavor.getValue();

				logger.log(Level.INFO,"**********************" + flavorName + " Dependency Download Task started *************************");

				List<Long> packageIDList = getYetToDownloadPackages(flavorID,collectionId);

				Properties props = new Properties();
				// For example, storedir "/store" and flavor name "Foo" give
				// "/store/linux/Foo-dependencies" with a "/" separator.
				String storeDir = SyMUtil.getSyMParameter("storedir")+File.separator+"linux"+File.separator+flavorName+"-dependencies";
				props.put("storeDir", storeDir);
				Boolean forceDownload= false;
				if(taskProps.get("forceDownload") != null){
					// Unlike ExternalPatchDownloadTask, which parses a String, this expects a
					// Boolean object. The same value is re-read on every flavor iteration.
					forceDownload = (Boolean) taskProps.get("forceDownload");
				}
				props.put("forceDownload", forceDownload);

				DependencyDownloadHelper ddh = new DependencyDownloadHelper(props);

				logger.log(Level.INFO, "DependencyDownloadTask : packageIDs: {0} FlavourId: {1}", new Object[]{packageIDList,flavorName});

				for (Object packageID : packageIDList) {
					ddh.startDownloadOfPatches((Long) packageID);
				}

				// Refreshes patch versions for all patches of the queried packages, whether or not
				// each download succeeded.
				Long[] patchesList = new DownloadUtil().getPatchListForPackage(packageIDList);
				PatchHandler.getInstance().addOrUpdatePatchVersion(patchesList);
				// A second refresh covers the packages collected in the helper's
				// statusCopiedPackages set during the downloads above.
				updatePatchVersion(ddh.statusCopiedPackages);
				logger.log(Level.INFO,"**********************" + flavorName + " Dependency Download Task Ended *************************");
			}

			//Redhat Package download task - queueing
			HashMap taskInfoMap = new HashMap();
			// The Redhat task is submitted through executeAsynchronously with its package list
			// computed here, so this method does not run those downloads itself.
			taskInfoMap.put("taskName", "RedhatDependencyDownloadTask");
			taskInfoMap.put("schedulerTime", System.currentTimeMillis());
			taskInfoMap.put("poolName", "redhatDownloadPool");
			Properties props = new Properties();
			props.put("redhatPackagesList", getYetToDownloadPackages(32, collectionId));
			logger.log(Level.INFO, "RedhatDependencyDownloadTask called from DependencyDownloadTask");
			ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.uems.patch_mgmt.task.onpremise.RedhatDependencyDownloadTask", taskInfoMap, props);

			PatchHandler.getInstance().generateProductXML(null);

			DCMetaDataUtil.getInstance().generateGlobalMetaData();
			PatchUtil.addOrUpdateCustomerMetaForGlobalMetaDataChanges(new int[]{3}, true);
		} catch (Exception e) {
			SyMLogger.error(logger, className, "executeTask", null, e);
		}
		logger.log(Level.INFO,"**********************Executed Dependency Download Task *************************");
	}

	/**
	 * Copies the set into a list because getPatchListForPackage is called with a List, as on the
	 * per-flavor path.
	 */
	private void updatePatchVersion(HashSet<Long> packageIDs) {
		List<Long> statusCopiedPackages = new ArrayList(packageIDs);
		Long[] patchesList = new DownloadUtil().getPatchListForPackage(statusCopiedPackages);
		PatchHandler.getInstance().addOrUpdatePatchVersion(patchesList);
	}

	/**
	 * @param flavorID OS Flavor ID
	 * @param collectionId Collection Id
	 * @return List of package IDs of the flavor that are yet to be downloaded
	 */
	public List<Long> getYetToDownloadPackages(int flavorID, long collectionId) {
		// Stays empty if the query throws, so callers cannot tell a failed query from a flavor
		// with nothing pending.
		List<Long> pacIDs = new ArrayList<Long>();
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("PackageInfo"));
			// The LEFT JOIN keeps packages that have no PackageDownloadStatus row; their STATUS_ID
			// reads as null and is matched by statusIsNull below.
			Join join = new Join("PackageInfo", "PackageDownloadStatus", new String[] { "PACKAGE_ID" },
					new String[] { "PACKAGE_ID" }, Join.LEFT_JOIN);
			sq.addJoin(join);
			sq.addSelectColumn(Column.getColumn("PackageInfo", "PACKAGE_ID"));

			if(collectionId != -1){
				// These inner joins chain PackageInfo to PatchToPackageRel, InstallPatchConfig and
				// CfgDataToCollection, keeping only packages whose patches are configured in some
				// collection; collnCrit then narrows this to the given one.
				Join join1 = new Join("PackageInfo", "PatchToPackageRel", new String[] { "PACKAGE_ID" },
						new String[] { "PACKAGE_ID" }, Join.INNER_JOIN);
				sq.addJoin(join1);
				Join join2 = new Join("PatchToPackageRel", "InstallPatchConfig", new String[] { "PATCH_ID" },
						new String[] { "PATCH_ID" }, Join.INNER_JOIN);
				sq.addJoin(join2);
				Join join3 = new Join("InstallPatchConfig", "CfgDataToCollection", new String[] { "CONFIG_DATA_ID" },
						new String[] { "CONFIG_DATA_ID" }, Join.INNER_JOIN);
				sq.addJoin(join3);
			}


			Criteria downloadNotSuccess = new Criteria(Column.getColumn("PackageDownloadStatus", "STATUS_ID"),
					222, QueryConstants.NOT_EQUAL);
			Criteria retryCountLessThan3 = new Criteria(Column.getColumn("PackageDownloadStatus", "RETRY_COUNT"), 3,
					QueryConstants.LESS_THAN);
			Criteria flavorCrit = new Criteria(Column.getColumn("PackageInfo", "FLAVOR_ID"), flavorID,
					QueryConstants.EQUAL);
			Criteria statusIsNull = new Criteria(Column.getColumn("PackageDownloadStatus","STATUS_ID"),null, QueryConstants.EQUAL);
			// The condition becomes (status not 222 and retry count below 3) or no status row. A
			// package with status 222 or three or more retries is not picked again, while one
			// never attempted always is.
			downloadNotSuccess = downloadNotSuccess.and(retryCountLessThan3).or(statusIsNull);

			// Built every time, but used only when collectionId is not -1, because only then is
			// CfgDataToCollection joined.
			Criteria collnCrit = new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"),
					collectionId, QueryConstants.EQUAL);
			if(collectionId != -1) {
				sq.setCriteria(downloadNotSuccess.and(flavorCrit).and(collnCrit));
			}else {
				sq.setCriteria(downloadNotSuccess.and(flavorCrit));
			}

			DMDataSetWrapper dataSetWrapper = DMDataSetWrapper.executeQuery(sq);
			while (dataSetWrapper.next()) {
				// Goes through toString so the value parses whatever numeric type the column
				// returns.
				pacIDs.add(Long.parseLong(dataSetWrapper.getValue("PACKAGE_ID").toString()));
			}

		} catch (Exception e) {
			SyMLogger.error(logger, className, "getYetToDownloadPackages", null, e);
		}

		return pacIDs;
	}
}
