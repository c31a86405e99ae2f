/*
 * Runs as a scheduled task that downloads the pending native dependency packages for each Linux
 * flavor and then rebuilds the agent dependencies XML. executeTask walks
 * PatchConstants.FLAVOR_NAMES, asks getYetToDownloadPackages for package IDs whose download status
 * is yet-to-download, redownload or failed, and hands each ID to a NativePackageDownloadHelper
 * rooted at that flavor's folder. The start time is saved as a patch DB parameter before any
 * download begins.
 */
package com.adventnet.sym.server.nativecomponent.task;

import static com.adventnet.sym.server.nativecomponent.util.NativeComponentConstants.PACKAGE_DOWNLOAD_FAILED;
import static com.adventnet.sym.server.nativecomponent.util.NativeComponentConstants.PACKAGE_DOWNLOAD_REDOWNLOAD;
import static com.adventnet.sym.server.nativecomponent.util.NativeComponentConstants.PACKAGE_DOWNLOAD_YETTODOWNLOAD;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.nativecomponent.util.NativeComponentUtil;
import com.adventnet.sym.server.nativecomponent.util.NativePackageDownloadHelper;
import com.adventnet.sym.server.patch.util.PatchConstants;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NativeComponentTask implements SchedulerExecutionInterface
{

	private Logger logger=Logger.getLogger("PatchManagementLogger");

	public void NativeMessageTask(){

	}

	public NativeComponentTask()
	{
	}


	@Override
	public void executeTask(Properties table)
	{
		try{
			// When direct download is enabled, the task returns at once: no start time is saved,
			// nothing is downloaded and the XML is not regenerated.
			if(PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
				return;
			}
			long threadID = Thread.currentThread().getId();
			// Thread info is only read for the thread name in the start log.
			ThreadInfo threadInfo = ManagementFactory.getThreadMXBean().getThreadInfo(threadID);
			long startTime = System.currentTimeMillis();
			// Saved before the flavor loop, so the value is set even if every flavor turns out to
			// have nothing to download.
			PatchUtil.getInstance().setPatchDBParam("LINUX_DEP_DOWNLOAD_STARTTIME",String.valueOf(startTime));

			logger.log(Level.INFO,"NativeComponentTask : Thread Starts : " +threadInfo.getThreadName());
			for(Map.Entry<Integer,String> flavor : PatchConstants.FLAVOR_NAMES.entrySet()) {
				int flavorID = flavor.getKey();
				String flavorName = flavor.getValue();
				
				logger.log(Level.INFO,"**********************"+flavorName+" Dependency Download Task started *************************");
				Object[] packageIDs = getYetToDownloadPackages(flavorID);
				// getYetToDownloadPackages returns null rather than an empty array, so flavors
				// with nothing pending skip building a helper.
				if(packageIDs != null && packageIDs.length > 0 ){
					String clientDirPath = DCMetaDataUtil.getInstance().getClientDataDir();
					// For example, a flavor named "x" resolves to <client data
					// dir>/agent-resources/dependencies/x-dependencies.
					String agentResPath = clientDirPath + File.separator+"agent-resources" + File.separator + "dependencies" + File.separator + flavorName + "-dependencies";
					NativePackageDownloadHelper npdh = new NativePackageDownloadHelper(agentResPath);
					this.startDownloadOfPackages(packageIDs,npdh, flavorID);

				}
			}
			// Runs after all flavors, even when none had pending packages; any exception thrown
			// earlier in the try skips it.
			NativeComponentUtil.getInstance().generateAgentDependenciesXml();
		}catch(Exception ex){
			logger.log(Level.SEVERE,"Caught exception in NativeComponentTask ",ex);
		}
	}

	/**
	 * Tries every ID even after failures and returns true if at least one download succeeded,
	 * false for null or an all-failed array.
	 */
	private boolean startDownloadOfPackages(Object[] packageIDs,NativePackageDownloadHelper npdh,int flavorID){
		boolean isDownloadSucess = false;
		if(packageIDs!=null){
			for(int i =0;i<packageIDs.length;i++){
				if(npdh.startDownloadOfPackages(((Long)packageIDs[i]), flavorID)){
					isDownloadSucess = true;
				}
				
			}
		}
		return isDownloadSucess;
	}
	
	/**
	 * Matches status rows through an inner join on PACKAGE_ID, so a status row without a
	 * NativeComponentPackageInfo row carrying the given FLAVOR_ID is never returned.
	 */
	public Object[] getYetToDownloadPackages(int flavorID){
		ArrayList pacIDs = new ArrayList();
		DataObject dataObject = null;
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("NativeComponentPackageDownloadStatus"));
			// join type 2: inner join
			Join join = new Join("NativeComponentPackageDownloadStatus","NativeComponentPackageInfo",new String[] {"PACKAGE_ID"},new String[] {"PACKAGE_ID"},Join.INNER_JOIN);
			sq.addJoin(join);
			sq.addSelectColumn(Column.getColumn("NativeComponentPackageDownloadStatus", "*"));
			// comparator 8: IN, comparator 0: EQUAL
			Criteria criteria = new Criteria(Column.getColumn("NativeComponentPackageDownloadStatus", "STATUS_ID"), new Integer[]{PACKAGE_DOWNLOAD_YETTODOWNLOAD,PACKAGE_DOWNLOAD_REDOWNLOAD,
			PACKAGE_DOWNLOAD_FAILED}, QueryConstants.IN);
			Criteria flavorCrit = new Criteria(Column.getColumn("NativeComponentPackageInfo", "FLAVOR_ID"), flavorID, QueryConstants.EQUAL);
			// Both conditions must hold: status in the three pending states and the package's
			// flavor equal to flavorID.
			sq.setCriteria(criteria.and(flavorCrit));
			dataObject = SyMUtil.getPersistence().get(sq);

			Iterator itr = dataObject.getRows("NativeComponentPackageDownloadStatus");
			while(itr.hasNext())
			{

				Row row = (Row)itr.next();
				// The cast assumes PACKAGE_ID is stored as a Long; the catch below logs any
				// failure here.
				pacIDs.add((Long)row.get("PACKAGE_ID"));
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE,"Caught exception in NativeComponentTask while fetching yettodownload packages ",ex);
		}
		// IDs added before an exception are still returned.
		if(pacIDs.size()>0){
			return pacIDs.toArray();
		}else{
			return null;
		}
	}
}
