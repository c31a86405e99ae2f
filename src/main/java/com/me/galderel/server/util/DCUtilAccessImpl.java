/*
 * Acts as the server-side implementation of DCUtilAccessAPI, mostly by forwarding each call to a
 * static or singleton helper. A few methods compute their own result: they read server parameters,
 * system properties or database tables. Some methods return fixed values whatever they are given.
 * The class keeps no state of its own beyond its logger; the gzip check also stores what it loads
 * in a JVM system property. The database and file methods catch their exceptions, log them, and
 * fall back to a default: 0, null or false.
 */
package com.me.galderel.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.admin.WANUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.util.DCUtilAccessAPI;
import com.me.galderel.server.admin.DMApplnHandlerForProductChange;
import com.me.galderel.server.authentication.util.AgentMstAccessUtil;
import com.me.galderel.server.home.DCHomePageUtil;
import com.me.galderel.server.produsage.ProductUsageTracking;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ServiceFactoryProvider;
import com.me.devicemanagement.framework.server.metracker.METrackParamManager;
import com.me.devicemanagement.framework.start.util.WebServerUtil;
import com.me.devicemanagement.onpremise.server.certificate.client.ClientCertificateUtil;
import com.me.devicemanagement.onpremise.server.settings.nat.NATHandler;
import com.me.devicemanagement.onpremise.server.util.DomainValidatorUtil;
import com.me.devicemanagement.onpremise.server.util.ScheduleDBBackupUtil;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.webclient.common.SYMClientUtil;
import com.me.devicemanagement.onpremise.webclient.settings.SettingsUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class DCUtilAccessImpl implements DCUtilAccessAPI {
    private static Logger logger = Logger.getLogger(DCUtilAccessImpl.class.getName());
    
    public Properties getTrackingProps(){
        return SyMUtil.getTrackingProps();
    }
    
    public void changeSchedulerStatusForMDM(Boolean dcStatus) throws SyMException {
        DMApplnHandlerForProductChange.changeSchedulerStatusForMDM(dcStatus);
    }

    public void updateNATSettingsHttpsPort(Integer httpsPort) throws Exception {
        NATHandler.updateNATSettingsHttpsPort(httpsPort);
    }

    public Properties webServerLocationReachableProps() {
        return SYMClientUtil.webServerLocationReachableProps();
    }
    
    public void setHomePageMsgs() {
        DCHomePageUtil.setHomePageMsgs();
    }
    
    public void printMemoryDetails() {
        // Prints the cache memory details before the hash memory details; neither call returns
        // anything to the caller.
        SyMUtil.printCacheMemoryDetails();
        SyMUtil.printHashMemoryDetails();
    }
    
    public Properties handleHomePageMsgs(Properties msgProperties) throws Exception {
        return DCHomePageUtil.handleHomePageMsgs(msgProperties);
    }
    
    public Map getSecureSettings(Long customerId) throws Exception{
        // Delegates to the security settings service reached through ServiceFactoryProvider,
        // scoped to the given customer id.
        return ServiceFactoryProvider.SecuritySettings.getSecuritySettingsService().getSecuritySettingsDetails(customerId);
    }
    
    public Long getCounterInstanceId(){
        // Always returns the constant 1, whatever the server's state.
        return 1l;
    }
    
    public String getDCTempDirectory()throws Exception{
        return SyMUtil.getDCTempDirectory();
    }
    
    public int getNioWebServerPort() {
       return SyMUtil.getNioWebServerPort();
    }
    
    public void writeInstallProps(Properties props){
        SyMUtil.writeInstallProps(props);
    }
    
    public void updateProductUsageDetails(JSONObject json){
        ProductUsageTracking.getInstance().updateParams(json);
    }
    
    public boolean isRemote(String path)
    {
        return SYMClientUtil.isRemote(path);
    }
    
    public Criteria getPatchDBSettingsCrit(JSONObject patchDBSettingObj)
    {
        return DomainValidatorUtil.getInstance().getPatchDBSettingsCrit(patchDBSettingObj);
    }
    
    public void removePatchDBSettingsNotSuppDomains()
    {
        DomainValidatorUtil.getInstance().removePatchDBSettingsNotSuppDomains();
    }
    
    public DataObject getSmtpDO() throws SyMException
    {
        return SettingsUtil.getSmtpDO();
    }
    
    public void setProductInfo(HttpSession session)
    {
        SYMClientUtil.setProductInfo(session);
    }
    
    public boolean isEqualToScheduleBackupDir(String path) throws IOException 
    {
	return ScheduleDBBackupUtil.isEqualToScheduleBackupDir(path);
    }
    
    // Days left of the 90-day period since the last authenticated PPM installation
    public String getDaysToGoAuthenticated() throws Exception{
		// Null when no authenticated PPM installation time is recorded, which sends control to the
		// "0" result below.
		Long lastPPMInstallationTime = AgentMstAccessUtil.getAuthPPMInstallationTime();
		Long currentTime = System.currentTimeMillis();
		if(lastPPMInstallationTime != null){
			// toDays truncates, so an installation 29.9 days ago counts as 29 and gives "61".
			// Nothing clamps the result, so 100 days gives "-10".
			return String.valueOf(90 -TimeUnit.MILLISECONDS.toDays(currentTime - lastPPMInstallationTime));
		}
		return "0";
	    }
    
    public int getNonUpgradedAgentsCount() throws Exception{
		return AgentMstAccessUtil.getNonUpgradedAgentsCount();
		
	    }
    
    public int getNonUpgradedDSCount() throws Exception{
		return AgentMstAccessUtil.getNonUpgradedDistributionServersCount();
		
	   }
    
    public String getAgentVersionsToDisplay(){
		String agentVersionsToDisplay =  "";
		// Each flag must equal "true", ignoring case, for its version to be added; a null or other
		// value skips that platform.
		String isWindowsAgentPresent = com.adventnet.sym.server.util.SyMUtil.getServerParameter("isWindowsAgentPresent");
		String isLinuxAgentPresent = com.adventnet.sym.server.util.SyMUtil.getServerParameter("isLinuxAgentPresent");
		String isMacAgentPresent = com.adventnet.sym.server.util.SyMUtil.getServerParameter("isMacAgentPresent");
		if(isWindowsAgentPresent != null && isWindowsAgentPresent.equalsIgnoreCase("true")){
			// Versions are appended in Windows, Linux, Mac order, with a comma only between
			// entries. With the Windows and Mac flags set, the result is the Windows version, a
			// comma, then the Mac version. With no flag set it stays the empty string.
			agentVersionsToDisplay = agentVersionsToDisplay + ((agentVersionsToDisplay.equals(""))?com.adventnet.sym.server.util.SyMUtil.getServerParameter("w_agent_version"):","+com.adventnet.sym.server.util.SyMUtil.getServerParameter("w_agent_version"));
		}
		if(isLinuxAgentPresent != null && isLinuxAgentPresent.equalsIgnoreCase("true")){
			agentVersionsToDisplay = agentVersionsToDisplay + ((agentVersionsToDisplay.equals(""))?com.adventnet.sym.server.util.SyMUtil.getServerParameter("l_agent_version"):","+com.adventnet.sym.server.util.SyMUtil.getServerParameter("l_agent_version"));
		}
		if(isMacAgentPresent != null && isMacAgentPresent.equalsIgnoreCase("true")){
			agentVersionsToDisplay = agentVersionsToDisplay + ((agentVersionsToDisplay.equals(""))?com.adventnet.sym.server.util.SyMUtil.getServerParameter("m_agent_version"):","+com.adventnet.sym.server.util.SyMUtil.getServerParameter("m_agent_version"));
		}
		return agentVersionsToDisplay;
	    }
    
    public Properties getGeneralAgentROPropsMst() {
    		Properties generalAgentMstProps = new Properties();
    		// Maps the trusted communication status to the string "1" when enabled and "0"
    		// otherwise, stored under SC_VALUE.
    		boolean scValue = com.me.devicemanagement.framework.server.util.SecurityUtil.getTrustedCommunicationStatus();
    		if (scValue == true) {
    			generalAgentMstProps.put("SC_VALUE", "1");
        		} else {
        			generalAgentMstProps.put("SC_VALUE", "0");
        		}
    		return generalAgentMstProps;
    	}
    
    public boolean isAgentGzipCompressionEnabled() {
        Boolean agentGzipCompression = Boolean.FALSE;
        try {
            // A value already in the system property takes precedence, so web server settings are
            // read at most once per JVM once the property has been set.
            String agentGzipCompStr = System.getProperty("agent.gzip.compression");
            if (agentGzipCompStr == null) {
                Properties props = WebServerUtil.getWebServerSettings();
                if(props!=null)
                {
                    agentGzipCompStr = props.getProperty("agent.gzip.compression");
                    // Boolean.valueOf treats anything other than "true" (ignoring case) as false,
                    // including a missing key.
                    agentGzipCompression = Boolean.valueOf(agentGzipCompStr);
                    // Copies the loaded value into the system property, so later calls take the
                    // cheaper branch below without rereading the settings.
                    System.setProperty("agent.gzip.compression", agentGzipCompStr);
                    logger.log(Level.INFO,"Load Web Server Settings to System.");
                }
            }
            else
            {
                agentGzipCompression = Boolean.valueOf(agentGzipCompStr);
            }                   
        }                  
        catch (Exception e) {
            // Any exception leaves the result at its initial false.
            logger.log(Level.SEVERE, "Exception occurred while checking for file Compression {0} ", e);
        }
        return agentGzipCompression;

    }
    
    public String getServerHashTimeValue(){
      return ClientCertificateUtil.getInstance().getServerHashTimeValue();
    }
    
    // ClientCertificateAuthentication
    public Boolean isClientCertificateAuthenticationEnabled(){
    	return ClientCertificateUtil.getInstance().isClientCertAuthEnabledFromWebSettings();
    }
    
    public boolean isServerLicenseEnabled(){
        return false;
    }

    /**
     * Returns the stream straight from the file access API, so the caller must close it;
     * fileNameToWrite is not used by this method.
     */
    public InputStream getStreamToReadFile(String filePathToRead, String fileNameToWrite){
    	InputStream streamToReadFile = null;
        try
        {
        	streamToReadFile = ApiFactory.getFileAccessAPI().readFile(filePathToRead);
        }
        catch(Exception ex)
        {
            // On failure the method returns null rather than throwing, so callers must check for
            // null before reading.
            logger.log(Level.WARNING, "Exception while getting stream to read file in getStreamToReadFile in GaldeRelSoMImpl for Filepath -{0} ", new Object[]{filePathToRead});
        }
		return streamToReadFile;
    }
    
    @Override
	public void addROCountJoinSelectQuery(SelectQuery selectQuery) {
		
		
	}

	@Override
	public boolean listRO(boolean hasDS) {
		// Returns true regardless of the hasDS argument.
		return true;
	}
    
    public long getServerSetupTime()
	{
    		// Stays 0 when the table is empty, no row is found or the query throws.
    		long serverInstTimeinMillis = 0l;
		try
		{	
			SelectQuery query = new SelectQueryImpl(new Table("DCServerBuildHistory"));
			query.addSelectColumn(Column.getColumn("DCServerBuildHistory", "BUILD_NUMBER"));
			query.addSelectColumn(Column.getColumn("DCServerBuildHistory", "BUILD_DETECTED_AT", "SERVER_INSTALLED_TIME"));
			// Range(0, 1) limits the fetch to a single row, so only the first row in sort order is
			// read.
			query.setRange(new Range(0, 1));
			// The true flag asks for ascending order, so the lowest build number, the earliest
			// recorded build, supplies the time.
			SortColumn sortCol = new SortColumn("DCServerBuildHistory", "BUILD_NUMBER", true);
			query.addSortColumn(sortCol);
			DataObject dObj = DataAccess.get(query);
			if(dObj != null && !dObj.isEmpty()){
				Row row = dObj.getFirstRow("DCServerBuildHistory");
				if(row != null){
					// The detection time of that first build is used as the server setup time in
					// milliseconds.
					serverInstTimeinMillis  = (Long) row.get("BUILD_DETECTED_AT");
				}
			}	
		}
		catch (Exception ex)
		{
			logger.log(Level.SEVERE, "Exception while getting server installed time ",ex);
		}
		return serverInstTimeinMillis;
	}
    
    public void updateOnceAgentInstalledParam() {
        // Records the flag through METrackParamManager first; the block below then writes the same
        // parameter row to the table directly.
        METrackParamManager.addOrUpdateMETrackParams("onceAgentInstallation", Boolean.TRUE.toString());
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("METrackParams"));
            sq.addSelectColumn(new Column("METrackParams", "PARAM_NAME"));
            sq.addSelectColumn(new Column("METrackParams", "METRACK_PARAM_ID"));
            sq.addSelectColumn(new Column("METrackParams", "PARAM_VALUE"));
            sq.setCriteria(new Criteria(new Column("METrackParams", "PARAM_NAME"), "onceAgentInstallation", 0));
            // Looks up the row whose PARAM_NAME matches onceAgentInstallation; the update branch
            // relies on getFirstRow to pick one row if several exist.
            DataObject dataObject = DataAccess.get(sq);
            if (dataObject != null && !dataObject.isEmpty()) {
                Row dataRow = dataObject.getFirstRow("METrackParams");
                // Sets the value to true and refreshes LAST_UPDATED_TIME, then persists the change
                // with DataAccess.update.
                dataRow.set("PARAM_VALUE", Boolean.TRUE);
                dataRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                dataObject.updateRow(dataRow);
                DataAccess.update(dataObject);
            } else {
                // When no row matched, a new row is built in a writable DataObject and inserted,
                // so after a successful call the parameter exists either way.
                DataObject meDo = new WritableDataObject();
                Row paramRow = new Row("METrackParams");
                paramRow.set("PARAM_NAME", "onceAgentInstallation");
                paramRow.set("PARAM_VALUE", Boolean.TRUE);
                paramRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                meDo.addRow(paramRow);
                DataAccess.add(meDo);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while updating Once Agent installation  - ", ex);
        }
    }
    
    public void updatePriorityNginxForNewCustomer(Long customerId) {
        // Only MSP setups update the customer's priority through WANUtil; in other setups this
        // method does nothing.
        if (CustomerInfoUtil.getInstance().isMSP()) {
            WANUtil.getInstance().updatePriorityNginxForCustomer(customerId);
        }
    }
}
