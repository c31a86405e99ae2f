/*
 * Extends the on-premise MDM utilities with overrides for license checks, device-to-computer
 * mapping lookups, branding, license type naming, client-auth server URLs and API route files.
 * Most overrides either delegate to the parent under a condition or narrow its result: the license
 * status check runs only for licenses that are not UEM capable, the license criteria are ANDed
 * with a device-type filter, and route files add one on-premise file after the MDM routes.
 * Database lookups read the ComputerToDeviceMapping and DCRebrand tables through MDMUtil
 * persistence and use only the first matching row.
 */
package com.me.mdm.plugin.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMStringUtils;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.mdm.onpremise.util.MDMUtilImpl;
import com.me.mdm.server.factory.MDMApiFactoryProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DCMDMUtilImpl extends MDMUtilImpl
{
    /**
     * A UEM-capable license leaves deviceDetails untouched; otherwise UPDATE_STATUS is set to true
     * before the parent runs, so the parent sees the flag.
     */
    @Override
    public void checkLicenseStateAndUpdateManagedDeviceStatus(JSONObject deviceDetails) throws Exception
    {
        boolean isUemLicenseSatisfied = MDMApiFactoryProvider.getMDMUtilAPI().isLicenseUEMCapable();
        Logger.getLogger("MDMModernMgmtLogger").log(Level.FINE, "Inside checkLicenseStateAndUpdateManagedDeviceStatus()..");

        if(!isUemLicenseSatisfied) {
            deviceDetails.put("UPDATE_STATUS", true);
            super.checkLicenseStateAndUpdateManagedDeviceStatus(deviceDetails);
        }
    }

    private String getAPIUrl() throws Exception {
        String url = MDMApiFactoryProvider.getMDMUtilAPI().getHttpsServerBaseUrl();
        if((ApiFactoryProvider.getServerSettingsAPI()).getCertificateType() != 2) {
            url = "self" + url;
        }
        url = url + "/agentProps";
        return url;
    }

    /**
     * Matches on serial number, UDID or either; returns null when both are empty or nothing
     * matches, and if several rows match, only the first is copied into the result.
     */
    @Override
    public JSONObject getComputerDeviceMappingTable(JSONObject deviceDetails) throws Exception {

        String serialNumber = deviceDetails.optString("SERIAL_NUMBER");
        String udid = deviceDetails.optString("UDID");
        Criteria queryCriteria = null;
        JSONObject computerDeviceMappingDetailsJSON = null;

        if (!MDMStringUtils.isEmpty(serialNumber)) {
            queryCriteria = new Criteria(Column.getColumn("ComputerToDeviceMapping", "SERVICETAG"), serialNumber,
                    0, Boolean.FALSE);
        }
        if (!MDMStringUtils.isEmpty(udid)) {
            Criteria udidCriteria = new Criteria(Column.getColumn("ComputerToDeviceMapping", "UDID"), udid,
                    0, Boolean.FALSE);
            // ORed so that a row matching either the service tag or the UDID is found.
            if (queryCriteria != null) {
                queryCriteria = queryCriteria.or(udidCriteria);
            } else {
                queryCriteria = udidCriteria;
            }
        }
        // Null criteria mean that neither identifier was given, so no query runs and null is
        // returned.
        if(queryCriteria != null){
            DataObject dao = MDMUtil.getPersistence().get("ComputerToDeviceMapping", queryCriteria);
            if (!dao.isEmpty()) {
                Row computerDeviceMappingRow = dao.getFirstRow("ComputerToDeviceMapping");
                if(computerDeviceMappingRow != null) {
                    computerDeviceMappingDetailsJSON = new JSONObject();
                    computerDeviceMappingDetailsJSON.put("DEVICE_ID", computerDeviceMappingRow.get("DEVICE_ID"));
                    computerDeviceMappingDetailsJSON.put("RESOURCE_ID", computerDeviceMappingRow.get("RESOURCE_ID"));
                    computerDeviceMappingDetailsJSON.put("SERVICETAG", computerDeviceMappingRow.get("SERVICETAG"));
                    computerDeviceMappingDetailsJSON.put("UDID", computerDeviceMappingRow.get("UDID"));
                }
            }
        }
        return computerDeviceMappingDetailsJSON;
    }

    /**
     * Falls back to the built-in default name when the customer has no DCRebrand row, when
     * BRAND_TEXT fails isStringValid, or when the query throws.
     */
    @Override
    public String getOrgName(Long customerId) {
        String companyName = "ManageEngine";
        try {
            SelectQuery selectQuery=new SelectQueryImpl(Table.getTable("DCRebrand"));
            selectQuery.addSelectColumn(Column.getColumn("DCRebrand", "*"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("DCRebrand", "CUSTOMER_ID"), customerId, 0));
            DataObject dataObject = MDMUtil.getPersistenceLite().get(selectQuery);
            if (dataObject.isEmpty()) {
                return companyName;
            }
            Row dcRebrandRow = dataObject.getFirstRow("DCRebrand");
            String companyNameInDb=(String) dcRebrandRow.get("BRAND_TEXT");
            if(MDMUtil.isStringValid(companyNameInDb)){
                companyName=companyNameInDb;
            }
        }
        catch (Exception e){
            Logger.getLogger("MDMEnrollment").log(Level.SEVERE,"Error getting organisation name ",e);
        }
        return companyName;
    }

    @Override
    public boolean isModernMgmtCapable() {
        return true;
    }

    /**
     * Only a non-trial professional edition maps to "Standard"; every other case, including a
     * trial of any edition or no recognised edition, returns "Professional".
     */
    @Override
    public String getLicenseType() {
        Boolean isTrailLicense = LicenseProvider.getGeneralLicenseAPI().isEvaluationLicense();
        if (LicenseProvider.getGeneralLicenseAPI().isProfessionalEdition() && !isTrailLicense) {
            return "Standard";
        }else if (LicenseProvider.getGeneralLicenseAPI().isEnterpriseEdition() || isTrailLicense) {
            return "Professional";
        }

        return "Professional";
    }
    @Override
    public String getServerURLOnTomcatPortForClientAuthSetup() throws Exception {
        String baseURL = null;
        try{
            boolean isClientCertAuthForceDisabled = Boolean.FALSE;
            Properties webServerProps = ApiFactoryProvider.getUtilAccessAPI().getWebServerSettings();
            if (webServerProps != null) {
                // The default Boolean.FALSE is converted with toString and parseBoolean, so only a
                // value reading "true" (case-insensitive) takes the parent branch.
                isClientCertAuthForceDisabled = Boolean.parseBoolean(webServerProps.getOrDefault("force.disable.client.cert.auth", Boolean.FALSE).toString());
            }
            if(isClientCertAuthForceDisabled)
            {
                baseURL = super.getServerURLOnTomcatPortForClientAuthSetup();
            }
            else
            {
                Properties natProperties = ApiFactoryProvider.getServerSettingsAPI().getNATConfigurationProperties();
                // Any non-empty NAT configuration selects this branch; if NAT_RDS_HTTPS_PORT is
                // absent, the toString call throws and the catch below falls back to the parent's
                // URL.
                if(natProperties.size() > 0 ){
                    String serverIP = null;
                    String httpsPort = null;
                    serverIP = (String) natProperties.get("NAT_ADDRESS");
                    httpsPort = natProperties.get("NAT_RDS_HTTPS_PORT").toString();
                    StringBuilder baseURLStr = new StringBuilder("https://" + serverIP + ":" + httpsPort);
                    baseURL = baseURLStr.toString();
                }
                else {
                    baseURL = super.getServerURLOnTomcatPortForClientAuthSetup();
                }
            }
        }
        catch (Exception e){
            Logger.getLogger("MDMEnrollment").log(Level.WARNING,"Error while getting client auth enabled data, defaulting to HTTPS port for enrollment ",e);
            baseURL = super.getServerURLOnTomcatPortForClientAuthSetup();
        }
        return baseURL;
    }

    /**
     * Narrows the parent's criteria for the given device ids by ANDing them with the
     * managed-device-count criteria.
     */
    @Override
    public Criteria getLicenseResolveCriteria(List deviceIDs)
    {
        Criteria mdmDeviceTypeCriteria = MDMApiFactoryProvider.getMDMUtilAPI().getManagedDeviceCountCriteriaForLicenseCheck();
        return super.getLicenseResolveCriteria(deviceIDs).and(mdmDeviceTypeCriteria);

    }

    /**
     * MDM routes are added first and the on-premise api-routes.properties under confDir is
     * appended last; the list returned by the helper is the one extended and returned.
     */
    @Override
    public ArrayList<File> addApiRouteFiles(ArrayList<File> fileList){
        fileList = com.me.mdm.server.util.MDMUtilImpl.addMDMApiRoutes(fileList);
        fileList.add(new File(confDir + File.separator + "MdmOnpremise" + File.separator + "api-routes.properties"));
        return fileList;
    }
}
