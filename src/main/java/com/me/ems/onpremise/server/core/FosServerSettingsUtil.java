/*
 * Reads, writes and cleans up failover (FOS) settings that live in the fos_user.conf properties
 * file under the server's conf folder and in the FosParams, FOSNodeDetails, FosHealthDetails,
 * ServerParams and EMailAddr tables. Most paths are built from the server.home system property, so
 * that property must be set before any method here runs. fosModule supplies a key table that
 * populateFosSettings fills from fos_user.conf, and generateFosConf writes a property set back to
 * that file. fosMasterAndSlaveDetails merges the health rows of both nodes with local disk figures
 * into one status table, and the file-editing helpers rewrite conf and bin files line by line with
 * regular expressions.
 */
package com.me.ems.onpremise.server.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.fos.FOS;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.security.CommonCryptoImpl;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.DateTimeUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.server.api.FOSAPI;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;
import com.zoho.toolkit.commons.crypto.EnDecrypt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * All members are static and the class keeps no state besides its logger, so the files and tables
 * it touches are the only thing its methods share.
 */
public class FosServerSettingsUtil {

    private static java.util.logging.Logger logger = Logger.getLogger(FosServerSettingsUtil.class.getName());
    
    /**
     * Only keys already in the given table are filled: each value is replaced by the matching
     * fos_user.conf property, or by an empty string when the file lacks that key. Keys in the file
     * that are not in the table are ignored, and if the file does not exist the table is left
     * exactly as passed in.
     */
    public static void populateFosSettings(Hashtable fosServerSettings) throws Exception {
        String fosUserConfFile = System.getProperty("server.home") + File.separator + "conf" + File.separator + "fos_user.conf"; 
        
        FileAccessAPI fileAPI = ApiFactoryProvider.getFileAccessAPI();
        if (fileAPI.isFileExists(fosUserConfFile)) {
            Properties fosServerSettingsProps = FileAccessUtil.readProperties(fosUserConfFile);
            Iterator iter = fosServerSettings.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                String paramName = (String) entry.getKey();
                String paramValue = fosServerSettingsProps.getProperty(paramName);
                // Entry.setValue writes through to the Hashtable, so the caller's table is updated
                // in place while iterating without a structural change.
                entry.setValue((paramValue == null) ? "" : paramValue);
            }
        }
    }

    /**
     * Returns the fixed set of keys, each with an empty value, that populateFosSettings expects to
     * fill.
     */
    public static Hashtable fosModule() {
        Hashtable hashtable = new Hashtable();
        hashtable.put("PrimaryServerIP", "");
        hashtable.put("SecondaryServerIP", "");
        hashtable.put("PublicIP", "");
        hashtable.put("EMAIL_ID", "");
        return hashtable;
    }

    public static void cleanUpFosEntries() {
        try {
            // The AES-256 instance is installed before the CryptoUtil.encrypt calls below, which
            // depend on it for the default trial values.
            EnDecrypt ed = new EnDecryptAES256Impl();
            CryptoUtil.setEnDecryptInstance(ed);
            // The three FOS tables are cleared before the conf file is rewritten, so a failure
            // here skips the file rewrite and is only logged.
            DataAccess.delete("FosParams",(Criteria) null);
            DataAccess.delete("FOSNodeDetails",(Criteria) null);
            DataAccess.delete("FosHealthDetails",(Criteria) null);
            
            String fosUserConf = System.getProperty("server.home") + File.separator + "conf" + File.separator + "fos_user.conf";
            // A fresh Properties object is built rather than editing the loaded one, so every key
            // other than EnableFos, the trial keys and the mirror keys is dropped from
            // fos_user.conf.
            Properties userProps= new Properties();
            Properties fosProps = FileAccessUtil.readProperties(fosUserConf);
            String fosTrialValidity=fosProps.getProperty("FosTrialValidity");
            userProps.setProperty("EnableFos", "false");
            if(fosTrialValidity!=null)
            {
                userProps.setProperty("FosTrialValidity", fosTrialValidity);
            }
            String isFosTrialed=fosProps.getProperty("isFosTrialed");
            if(isFosTrialed!=null)
            {
                userProps.setProperty("isFosTrialed", isFosTrialed);
            }
            else
            {
                // When no trial flag was stored, an encrypted "false" is written so later readers
                // such as getFosTrial can always decrypt a value.
                userProps.setProperty("isFosTrialed", CryptoUtil.encrypt("false"));
            }
            String fosTrialPeriod=fosProps.getProperty("FosTrialPeriod");
            if(fosTrialPeriod!=null)
            {
                userProps.setProperty("FosTrialPeriod", fosTrialPeriod);
            }
            else
            {
                // The default trial period is 30, stored encrypted like the trial flag; an
                // existing value is copied unchanged, still in its stored form.
                userProps.setProperty("FosTrialPeriod", CryptoUtil.encrypt("30"));
            }
            // Replication mirror settings are carried over only when present, so a missing key
            // stays missing after the rewrite.
            String mirrorList= fosProps.getProperty("repl.mirrorlist");
            if(mirrorList!= null)
            {
                userProps.setProperty("repl.mirrorlist", mirrorList);
            }
            String excludeFile=fosProps.getProperty("repl.mirror.excludefile");
            if(excludeFile!=null)
            {
                userProps.setProperty("repl.mirror.excludefile", excludeFile);
            }
            String excludeDir=fosProps.getProperty("repl.mirror.excludedir");
            if(excludeDir!=null)
            {
                userProps.setProperty("repl.mirror.excludedir", excludeDir);
            }
            
            FileAccessUtil.storeProperties(userProps, fosUserConf, false);
            
        } catch (DataAccessException ex) {
            logger.log(Level.SEVERE, "Exception while deleting fos details", ex);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }
    
        /**
         * Writes conf/fos_installation_path.conf under the given folder with a leading blank line
         * followed by installation.dir set to that folder.
         */
        public static void writeInstallationPath(String serverHome) {
        try {

            String fname = serverHome + File.separator + "conf" + File.separator + "fos_installation_path.conf";
            StringBuffer sb = new StringBuffer(1000);
            sb.append("\ninstallation.dir=" + serverHome);
            writeFile(fname, sb.toString().getBytes());
        } catch (IOException ex) {
            logger.log(Level.WARNING, "Exception occurred while writin fos_installation_path file" + ex);
        }
    }
    
    /**
     * The canonical path must start with the installation dir followed by the conf folder name,
     * otherwise the write is refused. That refusal and any write error are caught and logged
     * inside this method, so callers get no exception for them.
     */
    public static void writeFile(String fileName, byte[] content) throws IOException {
        java.io.FileOutputStream fos = null;
        try {
            if (!new File(fileName).getCanonicalPath().startsWith(SyMUtil.getInstallationDir() + File.separator + "conf")) {
                throw new Exception("Filepath is outside of the target dir: " + fileName);
            }

            // Missing parent folders are created before the stream is opened, because
            // FileOutputStream does not create them.
            File fname = new File(fileName).getParentFile();
            if (!fname.exists()) {
                fname.mkdirs();
            }
            fos = new java.io.FileOutputStream(fileName);
            fos.write(content);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while writing file" + e);
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "Exception occurred while closing file output stream" + e);
            }
        }
    }
    
    /**
     * Stores every given property into fos_user.conf under server.home and logs the file name once
     * the store call returns.
     */
    public static void generateFosConf(Properties modRewriteProps) throws Exception {
        String fosConfFile = System.getProperty("server.home") + File.separator + "conf" + File.separator + "fos_user.conf";
        FileAccessUtil.storeProperties(modRewriteProps, fosConfFile, Boolean.TRUE);
        logger.log(Level.INFO, "{0} file generated.", fosConfFile);
    }
    
    /**
     * Records the address under the FailOver module with sending turned on, using SyMUtil's helper
     * rather than addOrUpdateEmailAddress below.
     */
    public static void updateEmailAlertInfo(String email) throws Exception {
         SyMUtil.addOrUpdateEmailAddr("FailOver",Boolean.TRUE, email);
    }
    
    
    /**
     * Returns isSlaveConfigured as false when FOS reports no other node, and isDataObjectNull when
     * either node's health row lookup returns null. Otherwise it returns the status and disk
     * figures of both nodes.
     */
    public static Hashtable fosMasterAndSlaveDetails() throws Exception
    {   
        Hashtable fosSlaveStatus = new Hashtable();
        String serverHome = System.getProperty("server.home");
        File serverFile = new File(serverHome);
        FOS fos = new FOS();
        // The FOS object must be initialized before its config and peer node can be read.
        fos.initialize();
        String currentIP = fos.getFOSConfig().ipaddr();
        String otherIP = fos.getOtherNode();
        if(otherIP == null)
        {
            fosSlaveStatus.put("isSlaveConfigured", Boolean.FALSE.toString());
            return fosSlaveStatus;
        }
        DataObject masterDO = DBUtil.getDataObjectFromDB("FosHealthDetails", "SERVER_IP", currentIP);
        DataObject slaveDO = DBUtil.getDataObjectFromDB("FosHealthDetails", "SERVER_IP", otherIP);
        if(masterDO != null && slaveDO != null){
            // The reachability flags are crossed: the current node's row records whether its peer,
            // the other node, is reachable, and the other node's row records whether the current
            // node is.
            fosSlaveStatus.put("isSlaveReachable",masterDO.getFirstValue("FosHealthDetails","IS_PEER_REACHABLE"));
            fosSlaveStatus.put("isMasterReachable",slaveDO.getFirstValue("FosHealthDetails","IS_PEER_REACHABLE"));
            fosSlaveStatus.put("isMasterDiskFree",masterDO.getFirstValue("FosHealthDetails","IS_DISKSPACE_ENOUGH"));
            fosSlaveStatus.put("isSlaveDiskFree",slaveDO.getFirstValue("FosHealthDetails","IS_DISKSPACE_ENOUGH"));
            fosSlaveStatus.put("isMasterIPStatic",masterDO.getFirstValue("FosHealthDetails","IS_STATIC"));
            fosSlaveStatus.put("isSlaveIPStatic",slaveDO.getFirstValue("FosHealthDetails","IS_STATIC"));
            // Time skew is taken only from the other node's row, by inverting its IS_TIME_SAME
            // value.
            fosSlaveStatus.put("timeDiffExists",!(Boolean)slaveDO.getFirstValue("FosHealthDetails","IS_TIME_SAME"));

            FOSAPI fosAPI = ApiFactoryProvider.getfosAPI();
            if(fosAPI != null)
            {
                Hashtable additonalDetails =  fosAPI.getAdditionalHealthDetails(currentIP, otherIP);
                if(additonalDetails != null)
                {            
                    // Extra details from the FOS API are merged in before the disk keys are added,
                    // so a disk key put below replaces any same-named key that came from the API.
                    fosSlaveStatus.putAll(additonalDetails);
                }
            }
            // Local free and total space are converted from bytes to GB; for example 53687091200
            // bytes gives 50.0.
            double freeSpace = serverFile.getFreeSpace() / (double) (1024 * 1024 * 1024);
            double totalSpace = serverFile.getTotalSpace() / (double) (1024 * 1024 * 1024);
           // Math.floor of value times 100, divided by 100, truncates to two decimals: 12.3456
           // becomes 1234.56, then 1234, then 12.34.
           fosSlaveStatus.put("masterDiskSpace",Math.floor(freeSpace * 100) / 100);
           fosSlaveStatus.put("masterTotalSpace",Math.floor(totalSpace * 100) / 100);
           // The percent is the used share, not the free share: 50 GB free of 200 GB total gives
           // 100 - 25 = 75.
           fosSlaveStatus.put("masterDiskSpacePercent",(100 - (freeSpace / totalSpace) * 100));
           // The other node's disk figures come from its stored health row, in bytes, not from the
           // local file system.
           Long slaveDiskSpace = (Long)slaveDO.getFirstValue("FosHealthDetails", "DISKSPACE");
           Long slaveTotalSpace = (Long)slaveDO.getFirstValue("FosHealthDetails", "TOTALDISKSPACE");
           double slaveDiskSpaceInGB = slaveDiskSpace / (double) (1024 * 1024 * 1024);
           double slaveTotalSpaceInGB = slaveTotalSpace / (double) (1024 * 1024 * 1024);
           fosSlaveStatus.put("slaveDiskSpace",Math.floor(slaveDiskSpaceInGB * 100) / 100);
           fosSlaveStatus.put("slaveTotalSpace",Math.floor(slaveTotalSpaceInGB * 100) / 100);
           fosSlaveStatus.put("slaveDiskSpacePercent",(100 - (slaveDiskSpaceInGB / slaveTotalSpaceInGB) * 100));
           // The failure flag starts as false and becomes true only for a recent failure recorded
           // below.
           fosSlaveStatus.put("isReplicationFailed", Boolean.FALSE);
           
           // The last time of replication error code 16 is read from FosReplicationErrorCodes.
           Long value = (Long) DBUtil.getValueFromDB("FosReplicationErrorCodes", "ERROR_CODE", "16", "LAST_ERROR_TIME");
           if(value != null){
               // Elapsed time is in whole minutes by integer division, so 299999 ms gives 4 and
               // still counts as under five minutes.
               Long TimeFromLastFailure = (System.currentTimeMillis() - value) / (1000 * 60);
               if (TimeFromLastFailure < 5) { // 5 mins
                   fosSlaveStatus.put("lastReplicationFailedAt", DateTimeUtil.longdateToString(value));
                   fosSlaveStatus.put("isReplicationFailed", Boolean.TRUE);
               }
           }
            return fosSlaveStatus;
        }
        else{
            fosSlaveStatus.put("isDataObjectNull", "true");
            return fosSlaveStatus;
        }
    }
    /**
     * Inserts a ServerParams row marking the trial as used only when no such row exists and
     * fos_user.conf does not already record a trial. The row is saved before
     * FosTrialLicense.getFosTrial is called, and the trial event 7003 is logged only when that
     * call returns true.
     */
    public static void getFosTrial(String userName) throws Exception {
        DataObject serverParamsDO = getServerParamsDO("isFosTrialed");
        Boolean isFosTrialed=Boolean.FALSE;
    	String confFile = System.getProperty("server.home") + File.separator + "conf" + File.separator + "fos_user.conf";
    	File conf = new File(confFile);
    	if(conf.exists())
    	{
    		Properties fosProps = FileAccessUtil.readProperties(confFile);
    		// The stored trial flag is decrypted only when both FosTrialPeriod and isFosTrialed
    		// are present; otherwise it is treated as false.
    		if((fosProps!= null)&&(fosProps.getProperty("FosTrialPeriod")!=null)&&(fosProps.getProperty("isFosTrialed")!=null))
    		{
    			CommonCryptoImpl crypt = new CommonCryptoImpl();
    			isFosTrialed=Boolean.parseBoolean(crypt.decrypt(fosProps.getProperty("isFosTrialed")));
    		}
    	}
    	if(serverParamsDO.isEmpty() && !isFosTrialed)
    	{
            Row rowIsFosTrialed = new Row("ServerParams");
            // Columns are set by position here: the second column takes the parameter name and the
            // third takes the value "true".
            rowIsFosTrialed.set(2, "isFosTrialed");
            rowIsFosTrialed.set(3, "true");
            serverParamsDO.addRow(rowIsFosTrialed);
            SyMUtil.getPersistence().update(serverParamsDO);
             if(FosTrialLicense.getFosTrial())
            {
                String remarks = I18N.getMsg("dc.admin.fos.trail.opt_event.msg");
                DCEventLogUtil.getInstance().addEvent(7003, userName, null, remarks, null, true);
    	    }
             else
             {
                  logger.log(Level.INFO, "Trial cannot be enabled");
             }
    	}
}

/**
 * Looks up ServerParams rows whose PARAM_NAME matches the given text with a LIKE comparison.
 */
public static DataObject getServerParamsDO(String paramName) throws Exception {
        Column col = Column.getColumn("ServerParams", "PARAM_NAME");
        Criteria crit = new Criteria(col, paramName, QueryConstants.LIKE, false);
        DataObject serverParamsDObj = SyMUtil.getPersistence().get("ServerParams", crit);

        return serverParamsDObj;
    }
	
	
    /**
     * Updates the first EMailAddr row for the module when one exists, otherwise adds a new row.
     * The method is synchronized so that two calls in this JVM cannot both find no row and both
     * insert. Errors are logged, not thrown.
     */
    public static synchronized void addOrUpdateEmailAddress(String module, boolean emailStatus, String emailAddress) throws Exception {
        try {
            DataObject mailDObj = getEmailAddDO(module);
            if (!mailDObj.isEmpty()) {
                Row row = mailDObj.getRow("EMailAddr");
                row.set("SEND_MAIL", emailStatus);
                row.set("EMAIL_ADDR", emailAddress);
                mailDObj.updateRow(row);
            } else {
                Row row = new Row("EMailAddr");
                row.set("SEND_MAIL", emailStatus);
                row.set("MODULE", module);
                row.set("EMAIL_ADDR", emailAddress);
                mailDObj.addRow(row);
            }
            SyMUtil.getPersistence().update(mailDObj);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occured : \n", ex);
        }
    }
    
    /**
     * Fetches EMailAddr rows whose MODULE equals the given name exactly.
     */
    public static DataObject getEmailAddDO(String module) throws Exception {
        Column col = Column.getColumn("EMailAddr", "MODULE");
        Criteria crit = new Criteria(col, module, QueryConstants.EQUAL, false);
        DataObject mailDObj = SyMUtil.getPersistence().get("EMailAddr", crit);

        return mailDObj;
    }
    
    
    /**
     * Takes the part of the canonical server.home path after the last occurrence of character 92
     * as the folder name. It puts that name into the set serverHome line of the named bin file and
     * into the repl.remoteinstallationDir line of fos.conf.
     */
    public static void modifyFOSConfigureBat(String fileName) throws Exception
    {
    	String serverHomePath = new File(System.getProperty("server.home")).getCanonicalPath();
    	String serverFolderName = serverHomePath.substring(serverHomePath.lastIndexOf(92)+1);
    	
    	replaceFileContent(serverHomePath + File.separator + "bin"+ File.separator + fileName,"set serverHome=.+","set serverHome="+serverFolderName);
    	replaceFileContent(serverHomePath + File.separator + "conf"+ File.separator + "fos.conf","repl.remoteinstallationDir =.+","repl.remoteinstallationDir = "+serverFolderName);
    }
    
    /**
     * Turns off publicIP.enabled in fos.conf.template, which changes only files later produced
     * from that template.
     */
    public static void disablePublicIP() throws  IOException{

    	String serverHomePath = new File(System.getProperty("server.home")).getCanonicalPath();
    	replaceFileContent(serverHomePath + File.separator + "conf"+ File.separator + "fos.conf.template","publicIP.enabled =.+","publicIP.enabled = false");
    }

    /**
     * The pattern is a regular expression applied to the whole file with replaceAll. Because dot
     * does not match line breaks, a trailing .+ replaces only the rest of that line. Any I/O error
     * is logged and the file may be left as it was.
     */
    private static void replaceFileContent(String filePath, String stringToBeReplaced, String replacementString) {
    	File fileToBeModified = new File(filePath); 
    	String oldContent = "";
    	BufferedReader reader = null;
    	FileWriter writer = null;
    	try
    	{
    		reader = new BufferedReader(new FileReader(fileToBeModified));

    		//Reading all the lines of input text file into oldContent

    		String line = reader.readLine();

    		while (line != null) 
    		{
    			// Lines are rejoined with the platform line separator, so original line endings
    			// are normalized and a final separator is always added.
    			oldContent = oldContent + line + System.lineSeparator();
    			line = reader.readLine();
    		}
    		//Replacing the matched pattern with replacementString in the oldContent

    		String newContent = oldContent.replaceAll(stringToBeReplaced, replacementString);

    		//Rewriting the input text file with newContent

    		writer = new FileWriter(fileToBeModified);
    		// The writer is opened only after the whole file has been read, because opening it
    		// truncates the file.
    		writer.write(newContent);
    	}
    	catch (IOException e) 
    	{
    		logger.log(Level.SEVERE, "Exception occured while Replacing the content from the file"+e);
    	} 
    	finally 
    	{
    		// The reader and the writer are closed in one try block, so if closing the reader
    		// throws, the writer is never closed.
    		try 
    		{

    			//Closing the resources
    			if(reader != null)
    				reader.close();

    			if(writer != null)
    				writer.close();
    		} 
    		catch (IOException e) 
    		{
    			logger.log(Level.SEVERE, "Exception while closing the reader or writer object"+e);
    		}
    	}

    }

}
