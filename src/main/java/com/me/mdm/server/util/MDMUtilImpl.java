package com.me.mdm.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;
import com.me.mdm.server.factory.MDMUtilAPI;
import com.me.mdm.server.license.MDMLicenseImplMSP;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The MDM settings and paths common to every edition; an edition extends it with what differs
 * (com.me.mdm.onpremise.util.MDMUtilImpl for the on-premise server).
 */
public abstract class MDMUtilImpl implements MDMUtilAPI {

    protected static final Logger LOGGER = Logger.getLogger("MDMLogger");

    /** Managed status of a device that is managed, and of one kept waiting for a licence. */
    private static final int MANAGED = 2;
    private static final int AWAITING_FOR_LICENSE = 6;

    @Override
    public String getCustomerDataBasePath(String dirName) {
        return getCustomerDataParentPath() + File.separator + "mdm" + File.separator + dirName;
    }

    @Override
    public String getHttpsServerBaseUrl() throws Exception {
        return "https://" + ApiFactoryProvider.getUtilAccessAPI().getServerName() + ":" + WebServerUtil.getHttpsPort();
    }

    @Override
    public String getServerURLOnTomcatPortForClientAuthSetup() throws Exception {
        return getHttpsServerBaseUrl();
    }

    /** The MDM REST API's MTD resources, below the server's base URL. */
    @Override
    public String getMTDBasePath() {
        return "/api/v1/mdm/mtd";
    }

    /** The managed devices; those waiting for a licence or not yet enrolled don't count. */
    @Override
    public Criteria getManagedDeviceCountCriteriaForLicenseCheck() {
        return new Criteria(Column.getColumn("ManagedDevice", "MANAGED_STATUS"), MANAGED, 0);
    }

    @Override
    public String getOrgName(Long customerId) {
        String companyName = LicenseProvider.getInstance().getCompanyName();
        return companyName == null ? "" : companyName;
    }

    /** The JAXB marshaller property that replaces the XML declaration (set empty, none is written). */
    @Override
    public String getXMLBindProperty() {
        return "com.sun.xml.bind.xmlHeaders";
    }

    @Override
    public boolean isLicenseUEMCapable() {
        return LicenseProvider.getInstance().isEndpointServiceEnabled();
    }

    @Override
    public boolean isModernMgmtCapable() {
        return false;
    }

    /** The licence type: "Professional" unless an edition says otherwise. */
    public String getLicenseType() {
        String edition = LicenseProvider.getInstance().getMDMLicenseAPI().getMDMLiceseEditionType();
        return edition == null || edition.isEmpty() ? "Professional" : edition;
    }

    /**
     * With UPDATE_STATUS set, a device (RESOURCE_ID, CUSTOMER_ID) enrolling while the mobile device licence is
     * used up is put to "waiting for licence".
     */
    public void checkLicenseStateAndUpdateManagedDeviceStatus(JSONObject deviceDetails) throws Exception {
        if (!deviceDetails.optBoolean("UPDATE_STATUS", false) || !deviceDetails.has("RESOURCE_ID")) {
            return;
        }
        Long customerId = deviceDetails.has("CUSTOMER_ID") ? deviceDetails.getLong("CUSTOMER_ID") : null;
        if (new MDMLicenseImplMSP().isMobileDeviceLicenseReached(customerId)) {
            Long resourceId = deviceDetails.getLong("RESOURCE_ID");
            DataObject dataObject = DataAccess.get("ManagedDevice", new Criteria(Column.getColumn("ManagedDevice", "RESOURCE_ID"), resourceId, 0));
            Row row = dataObject.getRow("ManagedDevice");
            if (row != null) {
                row.set("MANAGED_STATUS", AWAITING_FOR_LICENSE);
                dataObject.updateRow(row);
                DataAccess.update(dataObject);
                deviceDetails.put("MANAGED_STATUS", AWAITING_FOR_LICENSE);
                LOGGER.log(Level.INFO, "Device {0} waits for a licence", resourceId);
            }
        }
    }

    /** The computer an enrolled device (SERIAL_NUMBER or UDID) is mapped to, as the edition keeps that mapping. */
    public abstract JSONObject getComputerDeviceMappingTable(JSONObject deviceDetails) throws Exception;

    /** The devices of those given that wait for a licence, which a licence resolve may take back. */
    public Criteria getLicenseResolveCriteria(List deviceIDs) {
        return new Criteria(Column.getColumn("ManagedDevice", "RESOURCE_ID"), deviceIDs.toArray(), 8)
                .and(new Criteria(Column.getColumn("ManagedDevice", "MANAGED_STATUS"), AWAITING_FOR_LICENSE, 0));
    }

    /** The route files of the REST API this edition reads, in order. */
    public ArrayList<File> addApiRouteFiles(ArrayList<File> fileList) {
        return addMDMApiRoutes(fileList);
    }

    /** Adds the MDM route file (conf/MDM/api-routes.properties under the server home) where there is one. */
    public static ArrayList<File> addMDMApiRoutes(ArrayList<File> fileList) {
        File routes = new File(System.getProperty("server.home", "."), "conf" + File.separator + "MDM" + File.separator + "api-routes.properties");
        if (routes.isFile()) {
            fileList.add(routes);
        }
        return fileList;
    }
}
