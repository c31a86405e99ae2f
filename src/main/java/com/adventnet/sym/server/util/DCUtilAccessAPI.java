/*
 * Declares server utility operations that an implementing class supplies. They range from tracking
 * properties, scheduler and port settings to agent counts, license checks and component details.
 * Most methods are abstract. The few default methods give fallback answers, so implementations
 * override only the ones that apply to them.
 */
package com.adventnet.sym.server.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public interface DCUtilAccessAPI {

    public Properties getTrackingProps();

    public void changeSchedulerStatusForMDM(final Boolean scheduleJob) throws SyMException;

    public void updateNATSettingsHttpsPort(final Integer httpsPort) throws Exception;

    public Properties webServerLocationReachableProps();

    public void setHomePageMsgs();

    public void printMemoryDetails();

    /**
     * Marked deprecated, so new code should not call it.
     */
    @Deprecated
    Properties handleHomePageMsgs(final Properties props) throws Exception;

    public Map getSecureSettings(final Long portalCustomerId) throws Exception;

    public Long getCounterInstanceId();

    public String getDCTempDirectory() throws Exception;

    int getNioWebServerPort();

    void writeInstallProps(Properties props);

    public void updateProductUsageDetails(final JSONObject props);

    public boolean isRemote(String hostname);

    public Criteria getPatchDBSettingsCrit(JSONObject patchDbPropJson);

    public void removePatchDBSettingsNotSuppDomains();
    
    DataObject getSmtpDO() throws SyMException;

    void setProductInfo(HttpSession session);

    boolean isAgentGzipCompressionEnabled();

    boolean isEqualToScheduleBackupDir(String dirPath) throws IOException;

    String getDaysToGoAuthenticated() throws Exception;

    public int getNonUpgradedAgentsCount() throws Exception;

    public int getNonUpgradedDSCount() throws Exception;

    String getAgentVersionsToDisplay();
    
	public Properties getGeneralAgentROPropsMst();

	String getServerHashTimeValue();

	Boolean isClientCertificateAuthenticationEnabled();

    boolean isServerLicenseEnabled();

    InputStream getStreamToReadFile(String machineType, String serverOSTypeName);

    void updatePriorityNginxForNewCustomer(Long customerId);

    /**
     * Defaults to false, so license tabs stay off unless an implementation overrides this.
     */
    default boolean isLicenseTabsApplicable() {
        return false;
    }

    /**
     * Also false by default, like isLicenseTabsApplicable.
     */
    default boolean isTabApplicableToDisplay() {
        return false;
    }

    void addROCountJoinSelectQuery(SelectQuery sq);
    
    long getServerSetupTime();
    
    void updateOnceAgentInstalledParam();

    /**
     * Returns null when not overridden, so callers must handle a missing checksum.
     */
    default String getComponentChecksum(String component, String checksumType) {
        return null;
    }
    
    //Returns the latest CDN url
    default String getLatestCDNURL() {
    	// null is the fallback when no implementation supplies a URL.
    	return null;
    }

    default HashMap<String, String> getComponentDetails(String component) {
        // Each call gets a new empty map, so a caller can add to it without affecting other
        // callers. An empty map means no details.
        return new HashMap<>();
    }

    boolean listRO(boolean flag);
}
