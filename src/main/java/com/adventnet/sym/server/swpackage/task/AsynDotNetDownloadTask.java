/*
 * Scheduled task that decides whether the .NET installer must be fetched for agents and, if so,
 * downloads it into the server's client-data/agent-dependencies folder. executeTask runs
 * checkAndDownloadDotNet, which takes a static in-progress flag. That method skips the work when
 * agent metadata marks the installer ready and the file is on disk, or when the self service
 * portal is unused; otherwise it queries ResourceToDotNetInfo for computers below the configured
 * version. If any are found, downloadNInstallDotNet checks proxy settings (outside SAS), reads the
 * package's URL and checksum rows, and calls downloadDotNetBinaryFile, which verifies the checksum
 * and records the stored path and checksum. The agent metadata and SyM parameters written along
 * the way are what the next run reads to decide whether to skip.
 */
package com.adventnet.sym.server.swpackage.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.adventnet.sym.server.util.AgentSettingsUtil;
import com.adventnet.sym.server.util.ChecksumUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadStatus;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AsynDotNetDownloadTask implements SchedulerExecutionInterface
{
    private static Logger swlog = Logger.getLogger("SWDistributionLogger");
    /**
     * Static flag shared by every instance. It is taken at the start of a check-and-download run
     * and cleared when that run ends.
     */
    private static volatile boolean inProgress = false;
    /**
     * Read without the class lock; checkAndDownloadDotNet also calls it inside that lock so its
     * check-and-set of the flag is atomic.
     */
    public static boolean isInProgress(){
        return inProgress;
    }
    /**
     * Entry point for the scheduler; taskProps is not read. Any exception from the run is logged
     * here and not rethrown, so the scheduler sees a normal return.
     */
    @Override
    public void executeTask(Properties taskProps)
    {
        try
        {
            swlog.log(Level.FINE, "**********Executing AsynDotNetDownloadTask **********");
            checkAndDownloadDotNet();
            swlog.log(Level.FINE, "**********Finished Executing AsynDotNetDownloadTask **********");
        }

        catch (Exception ex) {
            swlog.log(Level.WARNING, "Caught exception while executing AsynDotNetDownloadTask .", ex);
        }
    }

    /**
     * Returns null on every path; its effect comes only through the stored parameters, metadata
     * and the downloaded file.
     */
    private Boolean checkAndDownloadDotNet() {
        boolean ownsFlag = false;
        try {
            // The test and the set happen under the class lock, so two concurrent runs cannot both
            // see false and both download; the run that loses returns at once without touching the
            // flag.
            synchronized (AsynDotNetDownloadTask.class) {
                if (!AsynDotNetDownloadTask.isInProgress()) {
                    inProgress = true;
                    ownsFlag = true;
                }
            }
            if (!ownsFlag) {
                swlog.log(Level.INFO, "Downloading process of .Net is in progress");
                return null;
            }

            // Both the stored "true" and the file on disk are required to skip: if the metadata
            // says ready but the file is gone, the run goes on and downloads it again.
            String checkIsAlreadyDownloded = SyMUtil.getAgentMetaDataParameter("isdotnet_ready_toinstall");
            Boolean checkIsDotNetExeFileExists = checkDotNetExeFileExists();
            if ((checkIsAlreadyDownloded != null) && (checkIsAlreadyDownloded.equalsIgnoreCase("true")) && checkIsDotNetExeFileExists) {
                swlog.log(Level.INFO, ".Net has been Already downloaded and stored in the client data location");
                return null;
            }
             
            // The download is skipped until the self service portal is in use, even when computers
            // lack .NET.
            Boolean isSelfServicePortalUsed = SWPackageUtil.getInstance().checkSSPisUsed();
            if(!isSelfServicePortalUsed){
                swlog.log(Level.FINE,"SD Self service portal is not used yet. So skipping dot net download process.");
                return null;
            }
            swlog.log(Level.INFO, ".Net is not present in the server location. So starting the Process further");
            // A null result from a failed version query is treated the same as no computers
            // needing .NET.
            DataObject dotNetNotInstalledComputersDo = getDotNetNotInstalledComputersDO();
            
            if((dotNetNotInstalledComputersDo!=null) && (!(dotNetNotInstalledComputersDo.isEmpty()))){
                swlog.log(Level.INFO, ".Net Installation is required for some Computers. So starting the Process of Downloading .Net 4.0");
                HashMap msgMap = downloadNInstallDotNet();
                swlog.log(Level.FINE, "Error code of downloading .net : " + msgMap );
            }else{
                swlog.log(Level.INFO, "No Managed Computer is possess the .Net FrameWork less than the version 4.0");
            }
        } catch (Exception e) {
            swlog.log(Level.WARNING, "Exception while checking whether to install .net :: ", e);
        } finally {
            // Cleared only by the run that set it, so a run that returned early because another
            // held the flag cannot release that other run's flag.
            if (ownsFlag) {
                inProgress = false;
            }
        }
        return null;
    }

    public Boolean checkDotNetExeFileExists() throws Exception{
        Boolean isFileExists = false;
        // The stored path uses forward slashes and is relative to getServerPath, as written by
        // downloadDotNetBinaryFile; e.g. "client-data/agent-dependencies/a.exe" becomes "<server
        // path>\client-data\agent-dependencies\a.exe" on Windows. With no stored path the result
        // is false.
        String filePath = SyMUtil.getAgentMetaDataParameter("dotnet_filepath");
        if(filePath!=null){
            filePath = filePath.replace("/", File.separator);
            filePath = getServerPath()+File.separator+filePath;
            if((filePath!=null) && (!filePath.equalsIgnoreCase(""))){
                boolean exists = ApiFactory.getFileAccessAPI().isFileExists(filePath);
                if (exists) {
                    isFileExists = true;
                }
            }
        }
        return isFileExists;
    }

    /**
     * Returns the ResourceToDotNetInfo rows for computers below the configured version, or null if
     * a property is missing or unparsable or a query fails.
     */
    public DataObject getDotNetNotInstalledComputersDO() {
        DataObject dobj = null;
        try {
            String dotnetMajorVersion = SyMUtil.getProductProperty("dotnet_major_version");
            String dotnetMinorVersion = SyMUtil.getProductProperty("dotnet_minor_version");
            float dotNetMajorVersionFloat = Float.parseFloat(dotnetMajorVersion);
            int dotNetMinorVersionInt = Integer.parseInt(dotnetMinorVersion);
            Criteria majorVersionCriteria = new Criteria(new Column("ResourceToDotNetInfo", "MAJOR_VERSION"), dotNetMajorVersionFloat, QueryConstants.LESS_THAN);
            dobj = SyMUtil.getPersistence().get("ResourceToDotNetInfo", majorVersionCriteria);
            // The second query runs only when no row has a lower major version, so the result is
            // one set or the other, never their union. Example with configured 4 and 5: a row with
            // major 3 matches the first query and rows with major 4 are not fetched; with no rows
            // below 4, the second query matches 4.0 through 4.4 but not 4.5.
            if(dobj.isEmpty()){
                majorVersionCriteria = new Criteria(new Column("ResourceToDotNetInfo", "MAJOR_VERSION"), dotNetMajorVersionFloat, QueryConstants.LESS_EQUAL);
                Criteria minorVersionCriteria = new Criteria(new Column("ResourceToDotNetInfo", "MINOR_VERSION"), dotNetMinorVersionInt, QueryConstants.LESS_THAN);
                majorVersionCriteria = majorVersionCriteria.and(minorVersionCriteria);
                dobj = SyMUtil.getPersistence().get("ResourceToDotNetInfo", majorVersionCriteria);            
            }
        } catch (Exception e) {
            swlog.log(Level.WARNING, "Caught Exception while getting dataObject for the resource which doesn't have .net : ", e);
        }

        return dobj;
    }
    
    /**
     * Returns a map of status keys that is only logged by the caller; each early return leaves one
     * key in it. The SyM parameters and agent metadata written here are what later runs and agents
     * read.
     */
    public HashMap downloadNInstallDotNet() {
    	HashMap msgMap=new HashMap();
        try {
        	// Proxy checks apply only outside SAS; a stored "false" for proxy_defined or a proxy
        	// type of "3" ends the run before any download, with no metadata changed.
        	if(!CustomerInfoUtil.isSAS){
	        	String isProxyDefined = SyMUtil.getSyMParameter("proxy_defined");
	            if(isProxyDefined!=null && isProxyDefined.equalsIgnoreCase("false")){
	            	msgMap.put("proxy_defined","false");
	                swlog.log(Level.INFO," Proxy Not Defined to download the .Net FrameWork");            
	                return msgMap;             
	            }
	        
	            String proxyType = SyMUtil.getSyMParameter("proxyType");
	            if(proxyType.equalsIgnoreCase("3")){
	            	msgMap.put("no_internet_connection","false");
	                swlog.log(Level.INFO," Proxy Defined.But No InternetConnection avail to download the .Net FrameWork");      		  
	                return msgMap;      	
	            }
        	}
            String dotnetName = SyMUtil.getProductProperty("dotnet_name");
            String dotnetMajorVersion = SyMUtil.getProductProperty("dotnet_major_version");
            String dotnetMinorVersion = SyMUtil.getProductProperty("dotnet_minor_version");
            swlog.log(Level.INFO, "Proxy Defined for Downloading Name : "+dotnetName);
            String isReadyForInstallation="false";
            DCMetaDataUtil util = DCMetaDataUtil.getInstance();
            DataObject doForDotNetInstall = doForDotNetInstall(dotnetName);
            // No matching package row means there is no URL to download from; nodotnet_downloadurl
            // is set so this case can be told apart from a failed download.
            if(doForDotNetInstall.isEmpty()){
            	SyMUtil.updateSyMParameter("nodotnet_downloadurl", "true"); 
            	msgMap.put("nodotnet_downloadurl","true");                 
                swlog.log(Level.INFO, "DataObject is empty for .Net Framework");
                return msgMap;      	
            }
            SyMUtil.updateSyMParameter("nodotnet_downloadurl", "false");
            // Only one row of each table is read here, while the language filter in
            // doForDotNetInstall admits both language 0 and the default language.
            Row row = doForDotNetInstall.getRow("PMPatchLocation");
            String downloadUrl = (String) row.get("PATH");
            String executable = (String) row.get("PATCHNAME");
            Row checksumrow = doForDotNetInstall.getRow("PMPatchLocationExtn");
            String checkSumVal = (String) checksumrow.get("CHECKSUM");
            String checkSumType =(String)checksumrow.get("CHECKSUM_TYPE");
            // downloadDotNetBinaryFile returns true or throws, so download failures reach the
            // catch below, which stores "false" and leaves the agent metadata unchanged.
            Boolean isDownloadSuccess = downloadDotNetBinaryFile(downloadUrl, checkSumVal, executable, checkSumType);
            if (isDownloadSuccess) {
                isReadyForInstallation = "true";
                SyMUtil.updateSyMParameter("dotnet_downloadsuccess", "true");
                msgMap.put("dotnet_downloadsuccess","true");
                swlog.log(Level.INFO, "Downloading .Net Success");              
            }
            else{
            	SyMUtil.updateSyMParameter("dotnet_downloadsuccess", "false");
            	msgMap.put("dotnet_downloadsuccess","false");
            	swlog.log(Level.INFO, "Error While Downloading .Net");            	
            }
                
            // isdotnet_ready_toinstall is "true" only after a successful download; the agent
            // settings XMLs are regenerated afterwards so they carry the new values.
            util.addOrUpdateAgentMetaData("dotnet_majorversion", dotnetMajorVersion);
            util.addOrUpdateAgentMetaData("dotnet_minorversion", dotnetMinorVersion);
            util.addOrUpdateAgentMetaData("isdotnet_ready_toinstall", isReadyForInstallation);
            AgentSettingsUtil.generateAgentSettingsXMLsForAllCustomers();
        } catch (Exception e) {
        	SyMUtil.updateSyMParameter("dotnet_downloadsuccess", "false");
        	msgMap.put("dotnet_downloadsuccess","false");
        	swlog.log(Level.INFO, "Error While Downloading .Net");
            swlog.log(Level.WARNING, "Caught Exception while downloading .net framework 4.0 version ", e);
        }
        return msgMap;
    }

    /**
     * The inner joins mean a package lacking a location row or a checksum-extension row gives an
     * empty result. Rows are limited to language 0 or the patch default language, and null is
     * returned if the query throws.
     */
    public DataObject doForDotNetInstall(String dotNetName) {
        DataObject dobj = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(new Table("PackageExtn"));
            Join patchlocationRelJoin = new Join("PackageExtn", "PMPatchLocation", new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN);
            Join patchlocationExRelJoin = new Join("PMPatchLocation", "PMPatchLocationExtn", new String[] { "PMLOCATIONID" }, new String[] { "PMLOCATIONID" }, Join.INNER_JOIN);
            Column c1 = new Column("PackageExtn", "PATCHID");
            Column c2 = new Column("PMPatchLocation", "PMLOCATIONID");
            Column c3 = new Column("PMPatchLocationExtn", "PMLOCATIONID");
            Column c4 = new Column("PMPatchLocationExtn", "CHECKSUM");
            Column c5 = new Column("PMPatchLocation", "PATH");
            Column c6 = new Column("PMPatchLocation", "PATCHNAME");
            Column c7 = new Column("PMPatchLocationExtn", "CHECKSUM_TYPE");
            ArrayList colList = new ArrayList();
            colList.add(c1);
            colList.add(c2);
            colList.add(c3);
            colList.add(c4);
            colList.add(c5);
            colList.add(c6);
            colList.add(c7);

            selectQuery.addSelectColumns(colList);
            selectQuery.addJoin(patchlocationRelJoin);
            selectQuery.addJoin(patchlocationExRelJoin);
            Criteria nameCriteria = new Criteria(new Column("PackageExtn", "PACKAGE_NAME"), dotNetName, QueryConstants.EQUAL, false);
            Criteria langIdCriteria = new Criteria(Column.getColumn("PMPatchLocation", "LANGUAGEID"), new Integer[] { Integer.valueOf(0), Integer.valueOf(PatchUtil.getInstance().getPatchDefaultLanguageId()) }, QueryConstants.IN);
            
            selectQuery.setCriteria(nameCriteria.and(langIdCriteria));
            dobj = SyMUtil.getPersistence().get(selectQuery);
        }
        catch (Exception e) {
            swlog.log(Level.WARNING, "Caught Exception while getting dataObject for .Net package : ", e);
        }

        return dobj;
    }

    /**
     * Returns true or throws: an unsupported checksum type, or a nonzero download status whose
     * error message becomes the exception text, propagates to downloadNInstallDotNet.
     */
    private Boolean downloadDotNetBinaryFile(String downloadURL, String checkSumVal, String executable, String checkSumType) throws Exception {

        Boolean isDownloaded = false;
        String serverPath = getServerPath();
        // The relative part is kept separately so it can be stored in metadata without the server
        // path; the absolute destination is built from it.
        String clientDataPathFile = "client-data" + File.separator + "agent-dependencies";
        String destinationFile = serverPath + File.separator + clientDataPathFile;
        // The folder is created when missing; if creation fails, the download is still attempted.
        boolean exists = ApiFactory.getFileAccessAPI().isFileExists(destinationFile);
        if (!exists) {
            boolean success = ApiFactory.getFileAccessAPI().createDirectory(destinationFile);
            if (success) {
                swlog.log(Level.INFO, "{0} directory created", destinationFile.replace("\\", "\\\\"));
            }
        }
        DownloadManager downloader = DownloadManager.getInstance();
        Properties proxyDetails = ApiFactoryProvider.getServerSettingsAPI().getProxyConfiguration();
        // The current server proxy configuration is set on the DownloadManager instance before the
        // download starts.
        downloader.setProxyConfiguration(proxyDetails);
        destinationFile = destinationFile + File.separator + executable;
        // The run already holds the flag from its start until it ends.
        // "inProgress" stays stored until this run writes "true" or "false".
        SyMUtil.updateSyMParameter("dotnet_downloadsuccess", "inProgress");
        DownloadStatus status = null;
        // Checksum types are compared case-insensitively; only MD5 and sha256 choose a downloader,
        // and any other type leaves status null.
        if("MD5".equalsIgnoreCase(checkSumType)) {
        	  status = downloader.downloadBinaryFile(downloadURL, destinationFile, checkSumVal);
        }
        if("sha256".equalsIgnoreCase(checkSumType)) {
        	  status = downloader.downloadSHA256BinaryFile(downloadURL, destinationFile, checkSumVal);
        }
        if (status == null) {
            throw new Exception("Unsupported checksum type for .Net download : " + checkSumType);
        }
        int downloadStatus = status.getStatus();
        if (downloadStatus != 0) {
            String msg = status.getErrorMessage();
            throw new Exception(msg);
        }
        isDownloaded = true;
        // Example: executable "a.exe" on Windows gives "client-data\agent-dependencies\a.exe",
        // stored as "client-data/agent-dependencies/a.exe" so checkDotNetExeFileExists can rebuild
        // it with any separator.
        clientDataPathFile = clientDataPathFile + File.separator + executable;
        String download_url = clientDataPathFile.replace('\\', '/');
        DCMetaDataUtil.getInstance().addOrUpdateAgentMetaData("dotnet_filepath", download_url );
        // Must follow the metadata update above, because getChecksumIDForDotNetDownload looks up
        // the path just stored; if no row is found, a null id is passed on.
        Long checksumId = getChecksumIDForDotNetDownload();
        ChecksumUtil.getInstance().addOrUpdateSHA256CheckSumValues(checksumId,clientDataPathFile,destinationFile);
        swlog.log(Level.INFO, "Downloaded .Net framework successfully with checksum validation ");
        return isDownloaded;
    }
    
    /**
     * Looks up ChecksumValues by the stored relative path; sorting CHECKSUM_ID descending with a
     * range of one row picks the highest id when several rows share the path. Returns null if no
     * path is stored, no row matches, or the query fails.
     */
    public Long getChecksumIDForDotNetDownload(){
        Long checksumId = null;
        try {
            String download_url = SyMUtil.getAgentMetaDataParameter("dotnet_filepath");
            if(download_url!=null){
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ChecksumValues"));
                Criteria urlCriteria = new Criteria(Column.getColumn("ChecksumValues", "DOWNLOAD_URL"), download_url, QueryConstants.EQUAL);
                selectQuery.setCriteria(urlCriteria);
                selectQuery.addSelectColumn(Column.getColumn("ChecksumValues", "DOWNLOAD_URL"));
                selectQuery.addSelectColumn(Column.getColumn("ChecksumValues", "CHECKSUM_ID"));
                selectQuery.addSortColumn(new SortColumn(Column.getColumn("ChecksumValues", "CHECKSUM_ID"), false));  
                selectQuery.setRange(new Range(0, 1));
                DataObject checkSumDO = SyMUtil.getPersistence().get(selectQuery);
                if(!(checkSumDO.isEmpty())){
                    Row row = checkSumDO.getRow("ChecksumValues");
                    checksumId = (Long) row.get("CHECKSUM_ID");
                }
            }
        } catch (Exception ex) {
            swlog.log(Level.WARNING, "Caught exception in getChecksumIDForDotNetDownload()");
        }
        return checksumId;
    }

    /**
     * Base directory for the client-data folder: under SAS the parent of the installation
     * directory, otherwise its webapps/DesktopCentral subfolder. The download and the existence
     * check both use it, so they resolve the same file.
     */
    private String getServerPath() throws Exception {
        if (CustomerInfoUtil.isSAS) {
            return new File(SyMUtil.getInstallationDir()).getParent();
        }
        return SyMUtil.getInstallationDir() + File.separator + "webapps" + File.separator + "DesktopCentral";
    }

}
