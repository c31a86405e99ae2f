/*
 * Records new versions and checksums for native agent, distribution-server (DS) and DS nginx
 * components, and reads back either the versions bundled with the server or the ones currently
 * stored. The update methods write to DCServerInfo, MasterAgentVersionInfo, DSComponentDetails and
 * ChecksumValues through SyMUtil persistence, and also to an org-level cache and SoM parameters.
 * updateDSComponent chains into updateNginxComponent, which ends by regenerating the DS web
 * settings, so one DS update touches all three stores. Comma-separated inputs are turned into maps
 * by position, using the fixed key arrays below. processUpgrade passes each named component's map
 * to its ComponentUpgrade handler.
 */
package com.adventnet.sym.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.agent.SoMAgentUtil;
import com.me.dc.integration.mdm.mac.MacModernMgmtUtil;
import com.me.dc.integration.mdm.windows.WindowsModernMgmtUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.components.ComponentUpgrade;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.ChecksumProvider;
import com.me.devicemanagement.framework.start.util.WebServerUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds no state besides the logger. All reads and writes go through static helpers and the
 * persistence layer, so instances can be swapped freely.
 */
public class NativeComponentsUpgradeUtil {

    /**
     * An instance field, unlike the other constants, so it is only reachable through an object.
     */
    public final String COMMA=",";
    public static final String COMPONENT_UPDATED_TIME = "COMPONENT_UPDATED";
    public static final String AP_WINDOWS_AGENT_MD5CHECKSUM = "AP_WINDOWS_AGENT_MD5CHECKSUM";
    public static final String DEP_MAC_AGENT_MD5CHECKSUM = "DEP_MAC_AGENT_MD5CHECKSUM";
    public static final String DEP_MAC_AGENT_SHA256CHECKSUM = "DEP_MAC_AGENT_SHA256CHECKSUM";
    public static final String AGENT_VERSION="agentVersion";
    public static final String MAC_AGENT_VERSION="macAgentVersion";
    public static final String LINUX_AGENT_VERSION="linuxAgentVersion";
    public static final String MASTER_AGENT_VERSION="masterAgentVersion";
    public static final String DS_NGINX_VERSION="dsNginxVersion";
    public static final String DS_NGINX_CUSTOM_VERSION="dsNginxCustomVersion";
    public static final String AGENT_CHECKSUM="agentChecksum";
    public static final String MAC_AGENT_CHECKSUM="macAgentChecksum";
    public static final String MASTER_AGENT_CHECKSUM="masterAgentChecksum";
    public static final String DS_NGINX_CHECKSUM="dsNginxChecksum";
    public static final String DS_NGINX_CUSTOM_CHECKSUM="dsNginxCustomChecksum";
    public static final String AGENT_CHECKSUM_MD5="agentChecksumMD5";
    public static final String MAC_AGENT_CHECKSUM_MD5="macAgentChecksumMD5";
    /**
     * Space-separated list of component names, not comma-separated like the value strings parsed
     * below.
     */
    public static final String COMPONENT = "Agent DS Nginx CustomNginx";
    public static final String COMPONENT_CDN_URL_SOM_PARAMS = "COMPONENT_CDN_URL";
    public static final String CHECKSUM_TYPE = "CHECKSUM_TYPE";
    public static final String CHECKSUM_SHA256 = "sha256";
    public static final String DOWNLOAD_URL_CHECKSUM = "DOWNLOAD_URL_CHECKSUM";
    
    /**
     * The position of each key matches the position of a value in a comma-separated version
     * string. For example, "a,b,c,d,e,f" maps to agentVersion=a, macAgentVersion=b,
     * linuxAgentVersion=c, masterAgentVersion=d, dsNginxVersion=e and dsNginxCustomVersion=f.
     */
    public static final String[] agentComponents={AGENT_VERSION,MAC_AGENT_VERSION,LINUX_AGENT_VERSION,MASTER_AGENT_VERSION,DS_NGINX_VERSION,DS_NGINX_CUSTOM_VERSION};
    /**
     * Has five keys, not six, because there is no Linux checksum. Values are matched by position,
     * so the checksum string must skip the Linux slot.
     */
    public static final String[] agentComponentsChecksum={AGENT_CHECKSUM,MAC_AGENT_CHECKSUM,MASTER_AGENT_CHECKSUM,DS_NGINX_CHECKSUM,DS_NGINX_CUSTOM_CHECKSUM};
    /**
     * Only the Windows and Mac agents carry MD5 checksums; the first value in the string goes to
     * the Windows agent.
     */
    public static final String[] agentComponentsChecksumMD5={AGENT_CHECKSUM_MD5,MAC_AGENT_CHECKSUM_MD5};

    /**
     * Every method logs here, and most methods catch failures and only log them instead of
     * rethrowing.
     */
    public Logger logger=Logger.getLogger("ComponentLogger");

    private static NativeComponentsUpgradeUtil nativeComponentsUpgradeUtil=null;

    /**
     * Returns the stored static instance when one exists, otherwise a new object. Callers get the
     * same behaviour either way, because the class keeps no per-instance data.
     */
    public static NativeComponentsUpgradeUtil getInstance(){
        if(nativeComponentsUpgradeUtil==null){
            return new NativeComponentsUpgradeUtil();
        }
       return nativeComponentsUpgradeUtil;
    }

    /**
     * Passes only the Windows, Mac, Linux and master agent versions with the CDN URL; the two
     * nginx versions are not sent. Keys missing from the map reach the helper as null.
     */
    public void updateChecksumValuesForAgentBinaries(HashMap<String, String> componentVersions, String cdnURL) throws Exception {
    	
        SoMAgentUtil somAgentUtil=new SoMAgentUtil();
        somAgentUtil.addChecksumValuesToDBCloud(componentVersions.get(AGENT_VERSION),componentVersions.get(MAC_AGENT_VERSION),
        		componentVersions.get(LINUX_AGENT_VERSION),componentVersions.get(MASTER_AGENT_VERSION),cdnURL);
    }

    /**
     * Order matters: the versions go to DCServerInfo and the cache first, then the MSI and package
     * checksums, then the Windows agent's ChecksumValues row, and last the CDN URL. A failure
     * partway through therefore leaves the earlier stores already updated.
     */
    public void updateAgentComponent(HashMap<String, String> componentVersions,HashMap<String, String> componentChecksum,HashMap<String, String> componentChecksumMD5, String cdnUrl)throws Exception{
        Properties agentVersionProps=new Properties();
        // Properties is a Hashtable and rejects null values, so a missing version key throws here,
        // before anything has been stored.
        agentVersionProps.put("AGENT_VERSION",componentVersions.get(AGENT_VERSION));
        agentVersionProps.put("MAC_AGENT_VERSION",componentVersions.get(MAC_AGENT_VERSION));
        agentVersionProps.put("LINUX_AGENT_VERSION",componentVersions.get(LINUX_AGENT_VERSION));
        SyMUtil.addOrUpdateDCServerInfo(agentVersionProps);
        //cached the agent version in cache
        CacheAccess.getStringImpl().OrgCache.key("CURRENT_AGENT_VERSION").set(componentVersions.get(AGENT_VERSION));
        CacheAccess.getStringImpl().OrgCache.key("CURRENT_MAC_AGENT_VERSION").set(componentVersions.get(MAC_AGENT_VERSION));
        CacheAccess.getStringImpl().OrgCache.key("CURRENT_LINUX_AGENT_VERSION").set(componentVersions.get(LINUX_AGENT_VERSION));

        // The MSI and package checksum tables are refreshed only when CustomerInfoUtil reports a
        // DC setup.
        if(CustomerInfoUtil.isDC()) {
            new WindowsModernMgmtUtil().addOrUpdateMsiChecksum(componentVersions.get(AGENT_VERSION));
            new MacModernMgmtUtil().addOrUpdatePackageChecksum(componentVersions.get(MAC_AGENT_VERSION));
        }

        // Builds a local file path with the platform separator. updateCheckSumValues turns its
        // backslashes into forward slashes before using it as the DOWNLOAD_URL key.
        String agentDownloadURL=com.adventnet.sym.server.deploy.DCMetaDataUtil.getInstance().getClientDataParentDir()+File.separator+"agent"+File.separator+com.adventnet.sym.server.agent.AgentConstants.AGENTMSI;
        updateCheckSumValues(agentDownloadURL,componentChecksum.get(AGENT_CHECKSUM));

        // Stores the CDN URL as a SoM parameter under COMPONENT_CDN_URL, overwriting any earlier
        // value.
        SoMUtil.updateSoMParameter(COMPONENT_CDN_URL_SOM_PARAMS,cdnUrl);

    }

    /**
     * Updates the master agent version, then the DS MSI checksum row, then both nginx components.
     * The last step also rewrites the DS web settings.
     */
    public void updateDSComponent(HashMap<String, String> componentVersions,HashMap<String, String> componentChecksum){
        Properties properties=new Properties();
        // setProperty throws on a null value, and no try block catches it here, so a missing
        // masterAgentVersion key reaches the caller.
        properties.setProperty("masterAgentVersion",componentVersions.get(MASTER_AGENT_VERSION));
        addOrUpdateMasterAgentVersionInfo(properties);

        // Same path layout as the Windows agent MSI, but with the DS agent MSI file name, so each
        // binary keeps its own ChecksumValues row.
        String dsDownloadURL=com.adventnet.sym.server.deploy.DCMetaDataUtil.getInstance().getClientDataParentDir()+File.separator+"agent"+File.separator+com.adventnet.sym.server.agent.AgentConstants.DISTRIBUTIONSERVERAGENTMSI;
        updateCheckSumValues(dsDownloadURL,componentChecksum.get(MASTER_AGENT_CHECKSUM));
        updateNginxComponent(componentVersions,componentChecksum);
    }

    /**
     * Writes two DSComponentDetails rows, dsnginxversion and then dsnginxcustomversion, each
     * stamped with the last-modified time of its zip, and then regenerates the DS web settings.
     */
    public void updateNginxComponent(HashMap<String, String> componentVersions,HashMap<String, String> componentChecksum) {
        Properties properties=new Properties();
        // COMPONENT_NAME is both the lookup key in addOrUpdateDSComponentDetails and the value
        // stored in the row.
        properties.setProperty("COMPONENT_NAME","dsnginxversion");
        properties.setProperty("componentVersion",componentVersions.get(DS_NGINX_VERSION));
        properties.setProperty("componentChecksum",componentChecksum.get(DS_NGINX_CHECKSUM));

        String dsNginxURL=com.adventnet.sym.server.deploy.DCMetaDataUtil.getInstance().getClientDataParentDir()+File.separator+"agent"+File.separator+"dsnginx.zip";
        // The modified time of dsnginx.zip under the agent directory becomes the row's
        // COMPONENT_UPDATETIME.
        Long nginxUpdateTime=ApiFactoryProvider.getFileAccessAPI().lastModified(dsNginxURL);
        // Uses put, not setProperty, because the value is a Long. constructDSComponentRow reads it
        // back with get for the same reason.
        properties.put(COMPONENT_UPDATED_TIME,nginxUpdateTime);

        addOrUpdateDSComponentDetails(properties);

        // The same Properties object is reused. All four keys are overwritten before the second
        // write, so no value from the first component carries over.
        properties.setProperty("COMPONENT_NAME","dsnginxcustomversion");
        properties.setProperty("componentVersion",componentVersions.get(DS_NGINX_CUSTOM_VERSION));
        properties.setProperty("componentChecksum",componentChecksum.get(DS_NGINX_CUSTOM_CHECKSUM));

        String dsCustomNginxURL=com.adventnet.sym.server.deploy.DCMetaDataUtil.getInstance().getClientDataParentDir()+File.separator+"agent"+File.separator+"dsnginxc.zip";
        Long nginxCustomUpdateTime=ApiFactoryProvider.getFileAccessAPI().lastModified(dsCustomNginxURL);
        properties.put(COMPONENT_UPDATED_TIME,nginxCustomUpdateTime);

        addOrUpdateDSComponentDetails(properties);

        // Runs after both rows are stored, even if either database write failed, because
        // addOrUpdateDSComponentDetails only logs its errors.
        generateDsWebSetting();
    }

    /**
     * With true, returns the versions and checksums bundled with the server build (product
     * properties plus SHA and MD5 of the agent files). Otherwise, returns what is stored for this
     * setup. Any exception leaves a partly filled or empty map, and a null argument fails on
     * unboxing and returns an empty map.
     */
    public HashMap<String, String> getAgentComponentDetails(Boolean isLatestVersionRequired){
        HashMap<String, String> agentComponentDetails = new HashMap<>();
        try{
            if(isLatestVersionRequired){
                agentComponentDetails.put(AGENT_VERSION,SyMUtil.getProductProperty("agentversion"));
                agentComponentDetails.put(AGENT_CHECKSUM,DCApiFactoryProvider.getDCUtilAccessAPI().getComponentChecksum(com.adventnet.sym.server.agent.AgentConstants.AGENTMSI,"SHA"));
                agentComponentDetails.put(AGENT_CHECKSUM_MD5,DCApiFactoryProvider.getDCUtilAccessAPI().getComponentChecksum(com.adventnet.sym.server.agent.AgentConstants.AGENTMSI,"MD5"));
                agentComponentDetails.put(MAC_AGENT_VERSION,SyMUtil.getProductProperty("macagentversion"));
                agentComponentDetails.put(MAC_AGENT_CHECKSUM,DCApiFactoryProvider.getDCUtilAccessAPI().getComponentChecksum(com.adventnet.sym.server.agent.AgentConstants.MACAGENTPKG,"SHA"));
                agentComponentDetails.put(MAC_AGENT_CHECKSUM_MD5,DCApiFactoryProvider.getDCUtilAccessAPI().getComponentChecksum(com.adventnet.sym.server.agent.AgentConstants.MACAGENTPKG,"MD5"));
                agentComponentDetails.put(LINUX_AGENT_VERSION,SyMUtil.getProductProperty("linuxagentversion"));
            }else{
                // Only the first DCServerInfo row is read. If the data object is null or empty, an
                // empty map is returned.
                DataObject agentDSComponentsDO=SyMUtil.getDCServerInfoDO();
                if(agentDSComponentsDO!=null && !agentDSComponentsDO.isEmpty()){
                    Row componentRow=agentDSComponentsDO.getFirstRow("DCServerInfo");
                    agentComponentDetails.put(AGENT_VERSION,componentRow.get("AGENT_VERSION").toString());
                    // The stored Windows SHA checksum comes from ChecksumValues by file-name
                    // match. The MD5 and both Mac checksums come from SoM parameters.
                    agentComponentDetails.put(AGENT_CHECKSUM,getCustomerChecksum(com.adventnet.sym.server.agent.AgentConstants.AGENTMSI));
                    agentComponentDetails.put(AGENT_CHECKSUM_MD5,SoMUtil.getSoMParameter(AP_WINDOWS_AGENT_MD5CHECKSUM));
                    agentComponentDetails.put(MAC_AGENT_VERSION,componentRow.get("MAC_AGENT_VERSION").toString());
                    agentComponentDetails.put(MAC_AGENT_CHECKSUM,SoMUtil.getSoMParameter(DEP_MAC_AGENT_SHA256CHECKSUM));
                    agentComponentDetails.put(MAC_AGENT_CHECKSUM_MD5,SoMUtil.getSoMParameter(DEP_MAC_AGENT_MD5CHECKSUM));
                    agentComponentDetails.put(LINUX_AGENT_VERSION,componentRow.get("LINUX_AGENT_VERSION").toString());
                }
            }
        }catch(Exception exception){
            // Logged and swallowed, so callers must allow for missing keys instead of expecting an
            // exception.
            logger.log(Level.SEVERE,"Exception while getting the agent component details",exception);
        }
        return agentComponentDetails;
    }

    /**
     * Same two modes as getAgentComponentDetails, but for the DS (master) agent version and its
     * SHA checksum.
     */
    public HashMap<String, String> getDSComponentDetails(Boolean isLatestVersionRequired){
        HashMap<String, String> dsComponentDetails = new HashMap<>();
        try{
            if(isLatestVersionRequired){
                dsComponentDetails.put(MASTER_AGENT_VERSION,SyMUtil.getProductProperty("distributionserversion"));
                dsComponentDetails.put(MASTER_AGENT_CHECKSUM,DCApiFactoryProvider.getDCUtilAccessAPI().getComponentChecksum(com.adventnet.sym.server.agent.AgentConstants.DISTRIBUTIONSERVERAGENTMSI,"SHA"));
            }else{
                // A null Criteria fetches every MasterAgentVersionInfo row, and getRow then reads
                // only one of them; the table is treated as holding a single row.
                DataObject masterAgentVersionDO=SyMUtil.getPersistence().get("MasterAgentVersionInfo",(Criteria) null);
                if(!masterAgentVersionDO.isEmpty()){
                    Row masterAgentVersionRow = masterAgentVersionDO.getRow("MasterAgentVersionInfo");
                    dsComponentDetails.put(MASTER_AGENT_VERSION,masterAgentVersionRow.get("VERSION").toString());
                    dsComponentDetails.put(MASTER_AGENT_CHECKSUM,getCustomerChecksum(com.adventnet.sym.server.agent.AgentConstants.DISTRIBUTIONSERVERAGENTMSI));
                }
            }
        }catch(Exception exception){
            logger.log(Level.SEVERE,"Exception while getting the DS component details",exception);
        }
        return dsComponentDetails;
    }

    /**
     * Returns both nginx versions and checksums, either bundled with the server or stored in
     * DSComponentDetails.
     */
    public HashMap<String, String> getNginxComponentDetails(Boolean isLatestVersionRequired){
        HashMap<String, String> nginxComponentDetails = new HashMap<>();
        try{
            if(isLatestVersionRequired){
                nginxComponentDetails.put(DS_NGINX_VERSION,SyMUtil.getProductProperty("dsnginxversion"));
                nginxComponentDetails.put(DS_NGINX_CHECKSUM,DCApiFactoryProvider.getDCUtilAccessAPI().getComponentChecksum("dsnginx.zip","SHA"));
                nginxComponentDetails.put(DS_NGINX_CUSTOM_VERSION,SyMUtil.getProductProperty("dsnginxcustomversion"));
                nginxComponentDetails.put(DS_NGINX_CUSTOM_CHECKSUM,DCApiFactoryProvider.getDCUtilAccessAPI().getComponentChecksum("dsnginxc.zip","SHA"));
            }else{
                // Each criteria selects one component by COMPONENT_NAME. They are ORed for a
                // single fetch and then reused to pick each row out of the result.
                Criteria nginxComponentCriteria=new Criteria(Column.getColumn("DSComponentDetails","COMPONENT_NAME"),"dsnginxversion",0);
                Criteria nginxCustomComponentCriteria=new Criteria(Column.getColumn("DSComponentDetails","COMPONENT_NAME"),"dsnginxcustomversion",0);
                DataObject nginxVersionDO=SyMUtil.getPersistence().get("DSComponentDetails",nginxComponentCriteria.or(nginxCustomComponentCriteria));
                if(!nginxVersionDO.isEmpty()){
                    // If only one of the two rows exists, reading the other ends in an exception
                    // that is logged. The map then keeps just the entries added before it.
                    Row nginxComponentRow = nginxVersionDO.getRow("DSComponentDetails",nginxComponentCriteria);
                    nginxComponentDetails.put(DS_NGINX_VERSION,nginxComponentRow.get("COMPONENT_VERSION").toString());
                    nginxComponentDetails.put(DS_NGINX_CHECKSUM,nginxComponentRow.get("COMPONENT_CHECKSUM").toString());
                    Row customNginxVersionRow = nginxVersionDO.getRow("DSComponentDetails",nginxCustomComponentCriteria);
                    nginxComponentDetails.put(DS_NGINX_CUSTOM_VERSION,customNginxVersionRow.get("COMPONENT_VERSION").toString());
                    nginxComponentDetails.put(DS_NGINX_CUSTOM_CHECKSUM,customNginxVersionRow.get("COMPONENT_CHECKSUM").toString());
                }
            }
        }catch(Exception exception){
            logger.log(Level.SEVERE,"Exception while getting the Nginx Component Details",exception);
        }
        return nginxComponentDetails;
    }

    /**
     * Upserts the single MasterAgentVersionInfo row. It fills only the fields present in props, so
     * updateDSComponent changes VERSION and leaves the file-server fields as they were.
     */
    public void addOrUpdateMasterAgentVersionInfo(Properties props) {
        try {
            DataObject masterVersionDO = SyMUtil.getPersistence().get("MasterAgentVersionInfo", (Criteria) null);
            Row masterAgentVersionRow=null;
            // An empty table gets a new row; otherwise the existing row is changed in place.
            // Either way, one persistence update commits it.
            if (masterVersionDO.isEmpty()) {
                logger.log(Level.INFO,"masterVersionDO empty");
                masterAgentVersionRow = new Row("MasterAgentVersionInfo");
                constructMasterAgentVersionRow(masterAgentVersionRow,props);
                masterVersionDO.addRow(masterAgentVersionRow);
            }else{
                masterAgentVersionRow = masterVersionDO.getRow("MasterAgentVersionInfo");
                constructMasterAgentVersionRow(masterAgentVersionRow,props);
                masterVersionDO.updateRow(masterAgentVersionRow);
            }
            SyMUtil.getPersistence().update(masterVersionDO);
            logger.log(Level.INFO,"masterVersionDO added.");
        }catch(Exception ex){
            // The exception object is not passed to the logger, so only this message is recorded.
            logger.log(Level.WARNING,"Exception occurred while storing master agent version to DB.");
        }
    }

    /**
     * Each column is set only when its key is present, which lets callers update a subset of
     * fields without clearing the others.
     */
    public void constructMasterAgentVersionRow(Row masterAgentVersionRow,Properties props){
        String masterAgentVersion = props.getProperty("masterAgentVersion");
        if(masterAgentVersion!=null) masterAgentVersionRow.set("VERSION",masterAgentVersion);

        String checksumValue = props.getProperty("checksumValue");
        if(checksumValue!=null) masterAgentVersionRow.set("FILESERVER_CHECKSUM",checksumValue);

        String fileServerVersion = props.getProperty("fileServerVersion");
        if(fileServerVersion!=null) masterAgentVersionRow.set("FILESERVER_VERSION",fileServerVersion);

        String validLicense = props.getProperty("validLicense");
        // Boolean.parseBoolean returns true only for "true" in any letter case; "yes" or "1"
        // stores false.
        if(validLicense!=null) masterAgentVersionRow.set("VALID_LICENSE",Boolean.parseBoolean(validLicense));
    }

    /**
     * Upserts the ChecksumValues row keyed by download path. Errors are logged and not rethrown,
     * so callers cannot tell whether the checksum was saved.
     */
    public void updateCheckSumValues(String downloadUrl,String checksumValue) {
        try {
            // Turns Windows separators into forward slashes so the same file always maps to one
            // DOWNLOAD_URL, e.g. "C:\data\agent\x.msi" becomes "C:/data/agent/x.msi".
            downloadUrl=downloadUrl.replace('\\','/');
            Criteria checkSumCriteria = new Criteria(Column.getColumn("ChecksumValues","DOWNLOAD_URL"), downloadUrl, 0);
            DataObject checkSumDO = SyMUtil.getPersistence().get("ChecksumValues", checkSumCriteria);
            Row checkSumRow;
            // When a row for this URL exists, only CHECKSUM_VAL is changed. Its other columns,
            // including CHECKSUM_TYPE, stay as they were.
            if (!(checkSumDO.isEmpty()) && checkSumDO.size("ChecksumValues") > 0) {
                checkSumRow = checkSumDO.getRow("ChecksumValues");
                checkSumRow.set("CHECKSUM_VAL", checksumValue);
                checkSumDO.updateRow(checkSumRow);
            } else {
                logger.log(Level.SEVERE, "checksumvalues row is empty. Skipping Checksum update... ");
                // The new row is marked sha256 whatever kind of checksum was passed in.
                Row checksumRow=new Row("ChecksumValues");
                // DOWNLOAD_URL_CHECKSUM is the MD5 of the slash-normalised path, so it matches
                // only that exact string.
                String downloadURL_checksum = ChecksumProvider.getInstance().GetMD5hashFromString(downloadUrl);
                checksumRow.set("DOWNLOAD_URL",downloadUrl);
                checksumRow.set("CHECKSUM_VAL",checksumValue);
                checksumRow.set("DOWNLOAD_URL_CHECKSUM",downloadURL_checksum);
                checksumRow.set("CHECKSUM_TYPE","sha256");
                checkSumDO.addRow(checksumRow);
            }
            SyMUtil.getPersistence().update(checkSumDO);
        } catch(Exception exception){
            logger.log(Level.SEVERE,"exception in checksumvalues:",exception);
        }
    }

    /**
     * Upserts one DSComponentDetails row selected by the COMPONENT_NAME property. Failures are
     * logged without the exception and are not rethrown.
     */
    public void addOrUpdateDSComponentDetails(Properties properties){
        try {
            Criteria dsComponentCriteria = new Criteria(Column.getColumn("DSComponentDetails","COMPONENT_NAME"),properties.getProperty("COMPONENT_NAME"),0);
            DataObject dsComponentDO=SyMUtil.getPersistence().get("DSComponentDetails",dsComponentCriteria);
            Row componentDetailsRow;
            if(dsComponentDO.isEmpty() || dsComponentDO==null) {
                componentDetailsRow = new Row("DSComponentDetails");
                constructDSComponentRow(componentDetailsRow,properties);
                dsComponentDO.addRow(componentDetailsRow);
            }else{
                componentDetailsRow = dsComponentDO.getRow("DSComponentDetails");
                constructDSComponentRow(componentDetailsRow,properties);
                dsComponentDO.updateRow(componentDetailsRow);
            }
            SyMUtil.getPersistence().update(dsComponentDO);
        } catch(Exception exception){
            logger.log(Level.SEVERE,"Exception occurred while add/update nginx version to DB.");
        }
    }

    /**
     * Copies only the non-null properties onto the row, so on an update any missing field keeps
     * its stored value.
     */
    public void constructDSComponentRow(Row componentDetailsRow,Properties properties){
        String componentName = properties.getProperty("COMPONENT_NAME");
        if(componentName!=null) componentDetailsRow.set("COMPONENT_NAME",properties.getProperty("COMPONENT_NAME"));

        String componentChecksum = properties.getProperty("componentChecksum");
        if(componentChecksum!=null) componentDetailsRow.set("COMPONENT_CHECKSUM",properties.getProperty("componentChecksum"));

        String componentVersion = properties.getProperty("componentVersion");
        if(componentVersion!=null) componentDetailsRow.set("COMPONENT_VERSION",properties.getProperty("componentVersion"));

        // Read with get, because the timestamp is stored as a Long object and getProperty returns
        // null for values that are not strings.
        Object componentUpdatedTime = properties.get(COMPONENT_UPDATED_TIME);
        if(componentUpdatedTime!=null) componentDetailsRow.set("COMPONENT_UPDATETIME",componentUpdatedTime);
    }

    /**
     * Reads the current web server settings, adjusts the gzip, TLS and cipher options, then writes
     * the DS web settings and updates their metadata, in that order.
     */
    public void generateDsWebSetting() {
        try {
            logger.log(Level.INFO, " Inside checkAndGenerateDsWebSettings method {0}");
            Properties webServerProperties = WebServerUtil.getWebServerSettings();
            // The gzip compression property is always cleared to an empty string for DS settings.
            webServerProperties.setProperty("enable.apache.agent.gzip.compression","");
            String tlsStatus = SoMUtil.getSoMParameter("IsTLSV2Enabled");
            // A missing IsTLSV2Enabled SoM parameter defaults to "true", so TLS v1.2 stays on
            // unless the parameter is set.
            if(tlsStatus != null) {
                webServerProperties.setProperty("IsTLSV2Enabled",tlsStatus);
            } else {
                webServerProperties.setProperty("IsTLSV2Enabled","true");
            }
            // The cipher option is applied only when the parameter exists; otherwise the value
            // already in the web server settings is kept.
            String cipherOption = SoMUtil.getSoMParameter("cipherOption");
            if(cipherOption != null) {
                webServerProperties.setProperty("webserver.cipheroption",cipherOption);
            }
            // The metadata update follows, so it reflects the settings just written.
            WebServerUtil.updateDsWebSettings(webServerProperties);
            com.adventnet.sym.server.deploy.DCMetaDataUtil.getInstance().updateDsWebSettingsMetaData();
        } catch (Exception exception) {
            logger.log(Level.SEVERE,"Exception occurred while generating the DS-Web settings.");
        }
    }

    /**
     * Splits a comma-separated value string and pairs each part with the key at the same position
     * from getKeyString. A null component or dataType throws before the try block, so that
     * exception reaches the caller.
     */
    public HashMap<String, String> getAgentDSComponentAsMap(String component,String dataType){
        HashMap<String,String> agentDSComponentDetail=new HashMap<>();
        // Empty trailing parts are dropped by split. For example, "v1,v2,,," gives two values, so
        // only the first two keys are filled.
        String[] componentDetail=component.split(",");
        String[] keyType=getKeyString(dataType);
        try{
            // With an unknown dataType the keys are null and the loop never runs, giving an empty
            // map. With more values than keys, e.g. six checksums against five keys, the sixth
            // index throws, and the caught exception leaves the first five entries.
            for(int i=0;keyType !=null && i<componentDetail.length;i++){
                agentDSComponentDetail.put(keyType[i],componentDetail[i]);
            }
        }catch(Exception exception){
            logger.log(Level.SEVERE,"Exception while getting the customers Agent Version",exception);
        }
        return agentDSComponentDetail;
    }

    /**
     * Maps a data-type name to its positional key array, or null for any other name. Switching on
     * a null string throws NullPointerException.
     */
    public String[] getKeyString(String dataType){
        switch(dataType){
            case "componentVersion":
                return agentComponents;
            case "componentChecksum":
                return agentComponentsChecksum;
            case "componentChecksumMD5":
                return agentComponentsChecksumMD5;
            default:
                return null;
        }
    }

    /**
     * Returns CHECKSUM_VAL from the first ChecksumValues row whose DOWNLOAD_URL contains the given
     * file name, or null if the lookup fails.
     */
    public String getCustomerChecksum(String component){
        String checksum=null;
        try{
            SelectQuery selectQuery=new SelectQueryImpl(Table.getTable("ChecksumValues"));
            selectQuery.addSelectColumn(Column.getColumn("ChecksumValues","CHECKSUM_VAL"));
            // wildcard match on the download URL containing the component file name
            selectQuery.setCriteria(new Criteria(Column.getColumn("ChecksumValues","DOWNLOAD_URL"),"*"+component+"*", 2));
            DataObject checksumDataObject=SyMUtil.getPersistence().get(selectQuery);
            // If no row matches, reading the first row fails, and the exception is logged and null
            // returned. When several URLs contain the name, only the first row's value is used.
            if(checksumDataObject!=null){
                Row row=checksumDataObject.getFirstRow("ChecksumValues");
                checksum=row.get("CHECKSUM_VAL").toString();
            }
        }catch(Exception exception){
            logger.log(Level.SEVERE,"Exception while getting the customer checksum for the component",exception);
        }
        return checksum;
    }
    
    /**
     * Passes each component's detail map to the handler that ComponentUpgrade returns for that
     * name.
     */
    public void processUpgrade(HashMap<String,HashMap<String,String>> componentDetails){
    	try{
            logger.log(Level.INFO,"Native Components upgrade details -{0}",componentDetails.toString());
            // One try block wraps the whole loop, so a failing component stops the upgrade of
            // every component after it. HashMap key order is not fixed, so which components still
            // run is not predictable.
            for(String componentName: componentDetails.keySet()){
                ComponentUpgrade.getComponentDetailsAPI(componentName).upgrade(componentDetails.get(componentName));
            }
        }catch(Exception exception){
            logger.log(Level.INFO,"Exception while updating the OSD Component Details",exception);
        }
    }

}
