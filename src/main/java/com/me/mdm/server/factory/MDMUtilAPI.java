package com.me.mdm.server.factory;

import com.adventnet.ds.query.Criteria;

import java.util.Set;

/**
 * The MDM settings and paths that differ by edition of the server.
 */
public interface MDMUtilAPI {

    /**
     * The folder under the customer data folder that keeps the files of the kind named.
     */
    String getCustomerDataBasePath(String dirName);

    /**
     * The folder the customer data folders lie under; stored file paths are relative to it.
     */
    String getCustomerDataParentPath();

    String getHttpsServerBaseUrl() throws Exception;

    String getServerURLOnTomcatPortForClientAuthSetup() throws Exception;

    String getMTDBasePath();

    /**
     * The devices that count against the licence.
     */
    Criteria getManagedDeviceCountCriteriaForLicenseCheck();

    String getOrgName(Long customerId);

    String getPurposeToken(String password);

    String getTermsOfUsePath(String path);

    String getXMLBindProperty();

    /**
     * The REST controllers of this edition, served next to the common MDM controllers.
     */
    Set<Class<?>> getmdmAPIJerseyControllers();

    boolean isFeatureAllowedForUser(String featureName);

    boolean isLicenseUEMCapable();

    boolean isModernMgmtCapable();

    Boolean showEndpointCentralLicenseMessageBox(String messageName);
}
