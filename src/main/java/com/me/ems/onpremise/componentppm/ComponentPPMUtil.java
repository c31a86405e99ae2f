/*
 * Singleton helper for a component patch kit (.ppm file): it builds the kit's file name and disk
 * paths, keeps the kit's key/value parameters in the ComponentPPMParams table with a string copy
 * in the cache, and checks whether a kit is already applied. Parameter reads try the cache first
 * and fall back to the table. Both setters update the table and then reload the whole table into
 * the cache, so the cache matches the table after each write. Writing status 2001 also records the
 * kit as installed in a properties file, which getComponentPPMStatusFromConf reads back. The
 * download URL comes from the first configured sync server, or from two built-in servers when none
 * are set.
 */
package com.me.ems.onpremise.componentppm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.tools.update.XmlData;
import com.adventnet.tools.update.XmlParser;
import com.adventnet.tools.update.installer.ApplyPatch;
import com.adventnet.tools.update.installer.UpdateManager;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.onpremise.properties.util.GeneralPropertiesLoader;
import com.me.devicemanagement.onpremise.server.service.DCServerBuildHistoryProvider;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.ems.onpremise.componentppm.sync.CRSServer;
import com.me.ems.onpremise.componentppm.sync.ComponentPPMSyncServer;
import com.me.ems.onpremise.componentppm.sync.ManageEngineServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

public class ComponentPPMUtil {

    private static final Logger logger = Logger.getLogger("ComponentPPMLogger");

    /**
     * productCode and componentPPMFileName are static. The build number and the download URL are
     * instance fields, but they act the same way because the private constructor leaves
     * getInstance as the only way to get an object. Each of these is filled on first use and kept
     * once it is non-null.
     */
    private static String productCode    = null;
    private Integer  currentBuildNumber  = null;
    private static String componentPPMFileName = null;

    private static ComponentPPMUtil componentPPMUtil = null;
    /**
     * Set from outside through setSyncServers. Null or an empty list makes
     * getComponentPPMSyncServers fall back to its built-in pair of servers.
     */
    private static ArrayList<ComponentPPMSyncServer> syncServers = null;

    private String primarySynchServerURL = null;

    private ComponentPPMUtil()
    {

    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static ComponentPPMUtil getInstance() {
        if (componentPPMUtil == null) {
            componentPPMUtil = new ComponentPPMUtil();
        }
        return componentPPMUtil;
    }

    public void setSyncServers(ArrayList<ComponentPPMSyncServer> syncServersList) {
        syncServers = syncServersList;
    }

    public ArrayList<ComponentPPMSyncServer> getSyncServers() {
        return syncServers;
    }

    public String getComponentPPMFileName()
    {
        // Example: major_version 10, sp_version 1, minor_version 2, hf_version 5 and productname
        // "Foo Bar" give "Foo_Bar_ImplementationKit_10_1_2_SP-5.ppm". A missing key makes toString
        // throw.
        if (componentPPMFileName == null)
        {
            try {
                Properties productConf = SyMUtil.getProductProperties();
                String majorVersion = productConf.get("major_version").toString().trim();
                String spVersion    = productConf.get("sp_version").toString().trim();
                String minorVersion = productConf.get("minor_version").toString().trim();
                String patchVersion = productConf.get("hf_version").toString().trim();
                String productVersion = majorVersion + "_" + spVersion + "_" + minorVersion;
                String productName = productConf.get("productname").toString().trim().replaceAll(" ", "_");
                componentPPMFileName = productName + "_ImplementationKit" + "_" + productVersion + "_SP-" + patchVersion+ ".ppm";
            }
            catch(Exception e)
            {
                // After a failure the field stays null, so this call returns null and the next
                // call tries again.
                logger.log(Level.WARNING, "Exception occurred while getting component ppm file name :", e);
            }
        }
        
        return componentPPMFileName;
    }

    public String getProductCode() {
        try {
            // A null from the properties leaves the field null, so the lookup runs again on every
            // call until a value is found.
            if (productCode == null) {
                Properties properties = GeneralPropertiesLoader.getInstance().getProperties();
                productCode = properties.getProperty("productcode");
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while getting product code :", e);
        }
        return productCode;
    }

    public Integer getCurrentBuildNumber() {
        try {
            // A null from the database is not kept, so the next call queries again. Any exception
            // yields null.
            if (currentBuildNumber == null) {
                currentBuildNumber = DCServerBuildHistoryProvider.getInstance().getCurrentBuildNumberFromDB();
            }
            return currentBuildNumber;
        } catch (Exception e) {
            logger.log(Level.WARNING,"Exception occurred while getting build number : ",e);
        }
        return null;
    }

    public int getComponentPPMStatus()
    {
        JSONObject componentPPMParams = getComponentPPMParams();
        // A cached {"componentppmstatus":"2001"} returns 2001, and an absent key returns -1. A
        // non-numeric value makes parseInt throw to the caller.
        return componentPPMParams.has("componentppmstatus") ? Integer.parseInt(componentPPMParams.get("componentppmstatus").toString()) : -1;
    }
    
    public JSONObject getComponentPPMParams() {
        JSONObject cacheObject = new JSONObject();
        // A cache miss is either null or an empty string. An empty table is cached as "{}", which
        // has length 2, so later calls parse that string and do not query the table again.
        String cacheString = (String) ApiFactoryProvider.getCacheAccessAPI().getCache("COMPONENTPPMPARAMS", 2);
        if (cacheString == null || cacheString.length() < 1) {
            try {
                cacheObject = loadComponentPPMParams();
                logger.log(Level.FINEST, "Loaded component PPM Params from DB" + cacheObject);
                ApiFactoryProvider.getCacheAccessAPI().putCache("COMPONENTPPMPARAMS", cacheObject.toString(), 2);
            }
            catch (DataAccessException dataAccExcep) {
               // On either failure nothing is written to the cache and an empty object is
               // returned. The next call therefore reaches the database again.
               logger.log(Level.INFO," Exception while loading Component PPMParams from DB",dataAccExcep);
            }
            catch (JSONException jsonExcep) {
                logger.log(Level.INFO,"Exception while loading Component PPM params ",jsonExcep);
            }
        }
        else {
            try {
                cacheObject = new JSONObject(cacheString);
            } catch (JSONException ex) {
                logger.log(Level.INFO,"Exception while loading component ppm params",ex);
            }
        }
        return cacheObject;
    }

    
    /**
     * Inserts or updates one row per key, matching on PARAM_NAME. Each value must be a String,
     * because a non-String value fails the cast and the outer catch logs it. Keys handled before
     * that point have already been written.
     */
    public void setComponentPPMParams(JSONObject componentPPMParams) {
        try {
            DataObject dataObject = DataAccess.get("ComponentPPMParams", (Criteria) null);
            for (String paramName : componentPPMParams.keySet()) {
                String paramValue = (String) componentPPMParams.get(paramName);
                Criteria criteria = new Criteria(Column.getColumn("ComponentPPMParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL, false);
                // getRow with the criteria picks the existing row for this name, and null means a
                // new row is added.
                Row row = dataObject==null ? null : dataObject.getRow("ComponentPPMParams", criteria);
                if (row == null) {
                    row = new Row("ComponentPPMParams");
                    row.set("PARAM_NAME", paramName);
                    row.set("PARAM_VALUE", paramValue);
                    dataObject.addRow(row);
                    logger.log(Level.FINER, "Parameter added in DB:- param name: " + paramName + "  param value: " + paramValue);
                } else {
                    row.set("PARAM_VALUE", paramValue);
                    dataObject.updateRow(row);
                    logger.log(Level.FINER, "Parameter updated in DB:- param name: " + paramName + "  param value: " + paramValue);
                }
                // The commit, the full cache reload and the status check all run inside the loop.
                // So each key costs one database update and one reload of the table.
                DataAccess.update(dataObject);

                JSONObject cacheObject = loadComponentPPMParams();
                ApiFactoryProvider.getCacheAccessAPI().putCache("COMPONENTPPMPARAMS", cacheObject.toString(), 2);

                // Because this sits in the loop, a status of "2001" rewrites the conf flag once
                // per key in the map. The string comparison only matches the exact text "2001".
                if (componentPPMParams.has("componentppmstatus") && (componentPPMParams.get("componentppmstatus").equals(String.valueOf(2001))))
                {
                    setComponentPPMStatusInConf(true);
                }
            }
        }
        catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception while updating component ppm Params in DB.", ex);
        }
    }

    /**
     * Single-parameter form of the method above. Here the query is already narrowed to the row for
     * paramName, so getRow with no criteria returns that row, or null when the name is new.
     */
    public void setComponentPPMParams(String paramName, String paramValue) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ComponentPPMParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL, false);
            DataObject dataObject = DataAccess.get("ComponentPPMParams", criteria);
            Row row = dataObject.getRow("ComponentPPMParams");
            if (row == null) {
                row = new Row("ComponentPPMParams");
                row.set("PARAM_NAME", paramName);
                row.set("PARAM_VALUE", paramValue);
                dataObject.addRow(row);
                logger.log(Level.FINER, "Parameter added in DB:- param name: " + paramName + "  param value: " + paramValue);
            }
            else {
                row.set("PARAM_VALUE", paramValue);
                dataObject.updateRow(row);
                logger.log(Level.FINER, "Parameter updated in DB:- param name: " + paramName + "  param value: " + paramValue);
            }
            DataAccess.update(dataObject);
            JSONObject cacheObject = loadComponentPPMParams();
            ApiFactoryProvider.getCacheAccessAPI().putCache("COMPONENTPPMPARAMS", cacheObject.toString(), 2);

            // The literal is placed first so that a null paramName does not throw. Only status
            // 2001 sets the conf flag, and no status value clears it.
            if("componentppmstatus".equals(paramName) && paramValue.equals(String.valueOf(2001))){
               setComponentPPMStatusInConf(true);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING,"Exception occured while updating the ComponentPPM Params");
        }
    }

   /**
    * Builds a name-to-value JSON object from every row. If two rows share a name, put keeps the
    * value from the later row. An empty or null result gives an empty object.
    */
   public JSONObject loadComponentPPMParams() throws DataAccessException, JSONException {
                JSONObject componentPPMParams = new JSONObject();
                DataObject dataObject = DataAccess.get("ComponentPPMParams", (Criteria) null);
                if (dataObject != null && !dataObject.isEmpty()) {
                    Iterator<Row> rows = dataObject.getRows("ComponentPPMParams");
                    while (rows.hasNext()) {
                        Row row = rows.next();
                        componentPPMParams.put((String) row.get("PARAM_NAME"), (String) row.get("PARAM_VALUE"));
                    }
                }
                return componentPPMParams;
    }
    
    /**
     * Resolves to <server.home>/bin/<kit file name>. getCanonicalPath normalises the result, which
     * is the form validateComponentPPMPath compares against.
     */
    public String componentPPMLocalDownloadPath () throws  IOException {
        return (new File(System.getProperty("server.home") + File.separator + "bin" + File.separator + getComponentPPMFileName())).getCanonicalPath();
        
    }
    
    /**
     * Folder that holds kits uploaded directly rather than downloaded.
     */
    public String componentPPMDirectUploadDir () throws  IOException {
            return (new File(System.getProperty("server.home") + File.separator + "ImplementationKit")).getCanonicalPath();
    }
    
    public String componentPPMDirectUploadPath () throws  IOException {
            return (new File(System.getProperty("server.home") + File.separator + "ImplementationKit" + File.separator + getComponentPPMFileName())).getCanonicalPath();
    }
    
    /**
     * Takes the direct URL of the first server in the list and keeps it in the field. A
     * setSyncServers call made after the first lookup does not change the returned URL.
     */
    public  String getComponentPPMDownloadURL()throws Exception
    {
        if(primarySynchServerURL == null){
            ArrayList<ComponentPPMSyncServer> componentPPMSyncServers = getComponentPPMSyncServers();
            ComponentPPMSyncServer componentPPMSyncServer = componentPPMSyncServers.get(0);
            String componentPPMPrimaryDownloadURL   = componentPPMSyncServer.getComponentPPMDirectURL();
            primarySynchServerURL = componentPPMPrimaryDownloadURL;
       }
        return primarySynchServerURL;
    }
    
    public ArrayList <ComponentPPMSyncServer > getComponentPPMSyncServers()
    {
        // Builds a new default list on each call. A configured, non-empty list is returned as the
        // same object that was set, not as a copy.
        ArrayList <ComponentPPMSyncServer> servers = new ArrayList<ComponentPPMSyncServer>();
        
        try {
            ArrayList<ComponentPPMSyncServer> moduleSyncServers = getInstance().getSyncServers();
            if(moduleSyncServers != null && moduleSyncServers.isEmpty() == false){
                return moduleSyncServers;
            }

        servers.add(new ManageEngineServer());
        servers.add(new CRSServer());
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception occurred while generating the Component PPM sync server list : ",e);
        }
        return servers;
    }
    
    public String getComponentPPMDownloadedPath() throws IOException 
    { 
        String componentPPDownloadPath;
        JSONObject componentPPMParams = getComponentPPMParams();
        // The stored code is parsed from its string form. A non-numeric value throws
        // NumberFormatException out of this method, because only IOException is declared and
        // nothing here catches it.
        Integer componentPPMServercode = componentPPMParams.has("componentppm_sync_server_code") ? Integer.valueOf(Integer.parseInt((String)componentPPMParams.get("componentppm_sync_server_code") )) : null;
        
            // Sync server code 3 means the kit was uploaded directly
            if(componentPPMServercode != null && componentPPMServercode.intValue() == 3)
            {
                componentPPDownloadPath = componentPPMDirectUploadPath();
            }
            else
            {
              // A missing code, or any code other than 3, uses the downloaded location under bin.
              componentPPDownloadPath = componentPPMLocalDownloadPath();
            }
        return componentPPDownloadPath;
        }
    
    
    /**
     * Reads inf.xml from the kit archive. Only the outcome of ApplyPatch.isPatchAlreadyInstalled
     * is returned, with no other check here.
     */
    public boolean isPatchAlreadyInstalled(String patchFilePath) throws Exception
    {
    String updateConfDir = "conf";
     XmlData infXmlData = getinfXmlData(patchFilePath);
            ArrayList contexts = new ArrayList();
            Hashtable contextTable = infXmlData.getContextTable();
                boolean context_flag = false;

            // Scans every context key. The exact key "NoContext" switches the patch to the
            // no-context mode.
            final Enumeration keys = contextTable.keys();
            while (keys.hasMoreElements()) {
                if (keys.nextElement().equals("NoContext")) {
                    context_flag = true;
                    contexts.add("NoContext");
                }
            }

            // Without NoContext, the single context is the sub-product name read from the "conf"
            // directory.
            if (!context_flag) {
                contexts.add((Object) UpdateManager.getSubProductName(updateConfDir));
            }

            // The patch is identified by its contexts, the installation directory and the patch
            // version taken from inf.xml.
            ApplyPatch applyPatch = new ApplyPatch(contexts, com.me.devicemanagement.framework.server.util.SyMUtil.getInstallationDir(), infXmlData.getPatchVersion(), null, false, null);
            boolean isInstalled = applyPatch.isPatchAlreadyInstalled();
        return isInstalled; 
        }
    /**
     * Opens the archive and parses its inf.xml entry. Both the stream and the zip are closed by
     * try-with-resources once parsing returns. An IOException is rethrown as an unchecked
     * IllegalArgumentException, so callers see no checked exception.
     */
    public XmlData getinfXmlData(String patchFilePath){
        try (ZipFile patchZipFile = new ZipFile(patchFilePath)) {
            final ZipEntry infEntry = patchZipFile.getEntry("inf.xml");
            try (InputStream is = patchZipFile.getInputStream(infEntry)) {
                final XmlParser parser = new XmlParser(is);
                XmlData infXmlData = parser.getXmlData();
                return infXmlData;
            }
        }
        catch (IOException ioe) {
            throw new IllegalArgumentException(ioe);
        }
    }
    
    /**
     * Writes only the componentppminstalled key to the conf file. Within this class it is only
     * called with true.
     */
    public void setComponentPPMStatusInConf(boolean componentppmstatus)
    {
        try {
            Properties properties = new Properties();
            properties.put("componentppminstalled", String.valueOf(componentppmstatus));
            FileAccessUtil.storeProperties(properties, ComponentPPMConstants.COMPONENTPPMCONFPATH,true);
            logger.log(Level.INFO,"Component ppm status updated in componentppm.conf file");

        } catch (Exception e) {
            logger.log(Level.WARNING,"Exception occured while update the componentppm status in conf ",e);
        }
    }

    /**
     * Returns false when the file is absent, when the key is absent, or when reading fails. It
     * also returns false for any value other than "true", which parseBoolean matches ignoring
     * case.
     */
    public boolean getComponentPPMStatusFromConf()
    {
        boolean componentPPMInstalled = false;
        try
        {
            if (new File(ComponentPPMConstants.COMPONENTPPMCONFPATH).exists())
            {
                Properties properties = FileAccessUtil.readProperties(ComponentPPMConstants.COMPONENTPPMCONFPATH);
                componentPPMInstalled = properties.containsKey("componentppminstalled") ? Boolean.parseBoolean((String) properties.get("componentppminstalled")) : false;
            }
        }
        catch (Exception e) {
            logger.log(Level.WARNING,"Exception occured while reading the ");
        }
        return componentPPMInstalled;
    }
    
    /**
     * Accepts a path only if its canonical form starts with the validation home plus "bin" or
     * "ImplementationKit". Canonicalising first resolves ".." segments, so home/bin/../conf/x
     * becomes home/conf/x and is rejected.
     */
    public boolean validateComponentPPMPath(String path) {
        boolean validPath = false;
        try {
            if (new File(path).getCanonicalPath().startsWith(ApiFactoryProvider.getFileAccessAPI().getPathForServerHomeValidation()+File.separator+"bin") ||
                    (new File(path).getCanonicalPath().startsWith(ApiFactoryProvider.getFileAccessAPI().getPathForServerHomeValidation()+ File.separator +"ImplementationKit")) )
            {
                    validPath = true;
            }
        } 
        catch (IOException e) {
            // A path that cannot be canonicalised counts as invalid and returns false.
            logger.log(Level.WARNING,"Exception occured while validating the componentppm file path",e);
        }
        return validPath;
    }
}
