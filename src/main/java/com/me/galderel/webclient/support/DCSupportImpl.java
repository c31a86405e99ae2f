/*
 * Gathers support-log status for the server and builds the failover part of a support bundle.
 * getSupportParam and getSupportUploadState read pending and failed lists from the
 * SupportFileCreation singleton and share getFailedDSList, which turns pending branch ids into
 * distribution server names. getSupportParam returns agent and distribution server results as JSON
 * strings. getSupportUploadState returns one readable failure line. createSupportFolder compresses
 * the failover peer's log folder and returns a status message, catching any exception inside its
 * try block.
 */
package com.me.galderel.webclient.support;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.fos.FOS;
import com.adventnet.sym.server.admin.WANHandler;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.winaccess.WinAccessProvider;
import com.me.devicemanagement.framework.server.api.SupportAPI;
import com.me.devicemanagement.framework.server.cache.CacheAccessAPI;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.webclient.support.Compress;
import com.me.devicemanagement.framework.webclient.support.SupportFileCreation;
import com.me.devicemanagement.onpremise.start.servertroubleshooter.util.ServerTroubleshooterUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DCSupportImpl implements SupportAPI {
	private Logger out = Logger.getLogger("UserManagementLogger");
@Override
	public String getServerOS() throws Exception {
		return SyMUtil.getServerOS();
	}
@Override
	public void logComputerEvents(String serverName, String logName, String destinationPath) throws Exception {
		WinAccessProvider.getInstance().logComputerEvents(serverName, logName, destinationPath);
	}
	
	/**
	 * Returns two entries, "AgentLogs" and "DSLogs", each holding a JSON string or an empty string
	 * when there is nothing to report. Agents whose response was not received are counted as
	 * failed uploads.
	 */
	public HashMap<String,String> getSupportParam() throws Exception{		
		HashMap<String,String> supportParams = new HashMap<String,String>();
		SupportFileCreation supportObj = SupportFileCreation.getInstance();
		ArrayList agentRespNotRcvd = supportObj.getArrAgentLogUploadCompList();
		List notUploadedDeviceLogs = supportObj.getNotUploadedDeviceLogs();
		List allDeviceLogs = supportObj.getAllDeviceLogs();
		if(agentRespNotRcvd != null && !agentRespNotRcvd.isEmpty()){
			if(notUploadedDeviceLogs == null){
				notUploadedDeviceLogs = new ArrayList();
			}
			notUploadedDeviceLogs.addAll(agentRespNotRcvd);
		}
		HashMap agentMap = new HashMap();
		if(allDeviceLogs != null && !allDeviceLogs.isEmpty()){
			// uploadedLogs refers to the same list object as allDeviceLogs, so removeAll changes
			// that list in place, leaving all logs minus the failed ones.
			List uploadedLogs = allDeviceLogs;
			if(notUploadedDeviceLogs != null){
				uploadedLogs.removeAll(notUploadedDeviceLogs);
			}
			if(!uploadedLogs.isEmpty()){
				HashMap<String,ArrayList<String>> uploadMap = getComputerGroupedByDomain(uploadedLogs);
				agentMap.put("Uploaded",uploadMap);
			}
		}
		if(notUploadedDeviceLogs != null && !notUploadedDeviceLogs.isEmpty()){
			HashMap<String,ArrayList<String>> notUploadMap = getComputerGroupedByDomain(notUploadedDeviceLogs);
			agentMap.put("failedToUpload",notUploadMap);
		}
		// agentMap holds at most the keys "Uploaded" and "failedToUpload", each mapping a domain
		// to its computer names, e.g. {"Uploaded":{"CORP":["PC1"]}}.
		supportParams.put("AgentLogs", agentMap.isEmpty() ? "" : new JSONObject(agentMap).toString());
		HashMap dsMap = new HashMap();
		List<String> failedDS = getFailedDSList();
		if(failedDS != null){
			// List.toString gives "[DS1, DS2]", and the substring removes the brackets to leave
			// "DS1, DS2".
			dsMap.put("failedToUpload",failedDS.toString().substring(1, failedDS.toString().length() - 1));
		}
		supportParams.put("DSLogs", dsMap.isEmpty() ? "" : new JSONObject(dsMap).toString());
		return supportParams;
	}

	/**
	 * Puts "FailedResList" in the result only when the cache lists failed computers or some
	 * distribution server is pending. Otherwise it returns empty Properties.
	 */
	public Properties getSupportUploadState() throws Exception{
		CacheAccessAPI cacheAccessAPI = ApiFactoryProvider.getCacheAccessAPI();
		SupportFileCreation.getInstance();
		Properties dmProps =  (Properties)cacheAccessAPI.getCache("LOG_UPLOAD_CACHE",2);
		String failedResList=null;
		if(dmProps != null && dmProps.get("failedComputerList") != null) {
			// The cached computer list is prefixed with the localized agent label and a colon.
			failedResList = I18N.getMsg("dc.common.Agent")+":"+dmProps.get("failedComputerList");
		}

		List<String> failedDSList = getFailedDSList();
		String failedDSString = null;
		if(failedDSList != null){
			failedDSString = failedDSList.toString().substring(1, failedDSList.toString().length() - 1);
		}
		if(failedDSString != null) {
			failedDSString= "Distribution Server"+":"+failedDSString;
			// When both parts exist they are joined by the localized "and" between &nbsp;
			// entities, e.g. "<Agent label>:PC1&nbsp;<and>&nbsp;Distribution Server:DS1".
			failedResList= failedResList != null ? failedResList+"&nbsp;"+I18N.getMsg("dc.common.AND")+"&nbsp;"+failedDSString :  failedDSString;
		}
		Properties props = new Properties();
		if(failedResList != null) {
			props.put("FailedResList",failedResList);
		}
		return props;
	}

	/**
	 * Each entry must have the form DOMAIN\NAME. For example, "CORP\PC1" is added as "PC1" under
	 * key "CORP". An entry without a backslash makes the index 1 lookup throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private HashMap<String,ArrayList<String>> getComputerGroupedByDomain(List uploadedLogs) {
		HashMap<String,ArrayList<String>> uploadMap = new HashMap<String,ArrayList<String>>();
		for(Object computer : uploadedLogs){
			// The Java literal "\\\\" is the regex \\, which matches one literal backslash.
			String[] domainCompStr = String.valueOf(computer).split("\\\\");
			ArrayList<String> computerList = uploadMap.get(domainCompStr[0]);
			if(computerList == null){
				computerList = new ArrayList<String>();
				uploadMap.put(domainCompStr[0], computerList);
			}
			computerList.add(domainCompStr[1]);
		}
		return uploadMap;
	}

	/**
	 * Returns null when no branch is pending, so callers leave out the distribution server part.
	 * Otherwise it loads the branches' data object and returns the NAME column of its Resource
	 * rows.
	 */
	private List<String> getFailedDSList() throws Exception {
		Long[] branchIdLongArr;
		ArrayList<Long> respNotRecvdBranch = SupportFileCreation.getInstance().getArrDSLogUploadCompList();
		if(respNotRecvdBranch!=null && !respNotRecvdBranch.isEmpty())
		{
			branchIdLongArr=respNotRecvdBranch.toArray(new Long[respNotRecvdBranch.size()]);
			String branchIdStr[] = new String[branchIdLongArr.length];
			for(int i=0;i<branchIdLongArr.length;i++) {
				branchIdStr[i]=String.valueOf(branchIdLongArr[i]);
			}
			DataObject branchDO = WANHandler.getInstance().getBranchDataObject(branchIdStr);
			List<String> failedDS = DBUtil.getColumnValuesAsList(branchDO.getRows("Resource"), "NAME");
			return failedDS;
		}
		return null;
	}

    /**
     * Acts only when isServerLogUpload is true and failover is enabled. Otherwise it returns
     * failoverSupport unchanged. When it acts, the result is an empty string on success or a
     * localized message when the peer is missing, unreachable or too large.
     */
    public String createSupportFolder(String supportFileStatus, boolean isServerLogUpload, long maxSizeForBonitas, String failoverSupport, File logFile, String supportfile, String uniqueFileName) throws Exception {
		String fs = File.separator;
        java.io.File failoverSupportFile = null;
        try {
            if (isServerLogUpload) {
                if (FOS.isEnabled()) {
                    FOS fos = new FOS();
                    fos.initialize();
                    String otherIP = fos.getOtherNode();
                    if (otherIP == null) {
                        failoverSupport = I18N.getMsg("dc.admin.fos.support.ip_not_found");
                    } else {
                        String dest = "logs" + fs + "support" + fs + otherIP + ".7z";
                        // Builds the UNC path \\<peer>\<installation dir>\logs, which reads the
                        // logs folder on the other failover node.
                        String source = "\\\\" + otherIP + "\\" + com.me.devicemanagement.framework.server.util.SyMUtil.getInstallationDirName() + "\\logs";
                        if (new File(source).exists()) {
                            String FailOversupportFile = Compress.createFailoverSupportFile(source, dest, otherIP);
                            // The returned archive name is resolved under ../logs/support,
                            // relative to the working directory.
                            failoverSupportFile = new File(".." + File.separator + "logs" + File.separator + "support"
                                    + File.separator + FailOversupportFile);
                            // Compares the local log file plus the peer archive with
                            // maxSizeForBonitas. For example, 30 MB plus 25 MB against a 50 MB
                            // limit gives the size_exceeds message, and the peer archive stays out
                            // of the bundle.
                            if (logFile.length() + failoverSupportFile.length() > maxSizeForBonitas) {
                                failoverSupport = I18N.getMsg("dc.admin.fos.support.size_exceeds", otherIP);
                            } else {
                                // Passes the peer archive as the source and
                                // logs/supportLogs/<supportfile> as the destination, merging it
                                // into the bundle under uniqueFileName.
                                Compress.createFailoverSupportFile(dest, "logs" + fs + "supportLogs" + fs + supportfile, uniqueFileName);
                                failoverSupport = "";
                            }
                        } else {
                            failoverSupport = I18N.getMsg("dc.admin.fos.support.ip_not_reachable", otherIP);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception is reported through the message, so the caller can tell it apart from
            // a successful merge. The full details go to the log.
            failoverSupport = ex.toString();
            // The exception is logged at SEVERE under the SupportFileCreation class logger, not
            // the instance field logger.
            Logger.getLogger(SupportFileCreation.class.getName()).log(Level.SEVERE, null, ex);
        }
		return failoverSupport;
    }
    /**
     * Returns the disk space required by server to execute safe operations.
     *
     * @return total space required by DC to execute safe operations in bytes.
     */
    public long getFreeSpaceRequiredByServerInBytes() {
        // Delegates to ServerTroubleshooterUtil and computes nothing here.
        return ServerTroubleshooterUtil.getFreeSpaceRequiredInBytes();
    }
}
