package com.me.dc.integration.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.core.PrivacySettingsUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.zoho.security.api.wrapper.URLWrapper;

import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The data an integration with another product keeps: the product's id (IntegrationDetails), the
 * mapping of this server's customers and remote offices to the customers and offices of the
 * integrated product (IntegratedProductCustomerMapping, IntegratedProductRemoteOfficeMapping), and
 * the proxy the integration reaches the product through.
 */
public class IntegrationDBUtil {

    private static Logger logger = Logger.getLogger(IntegrationDBUtil.class.getName());

    private static final String CUSTOMER_MAPPING = "IntegratedProductCustomerMapping";
    private static final String RO_MAPPING = "IntegratedProductRemoteOfficeMapping";

    private static IntegrationDBUtil integrationDBUtil = null;

    protected IntegrationDBUtil() {
    }

    public static synchronized IntegrationDBUtil getInstance() {
        if (integrationDBUtil == null) {
            integrationDBUtil = new IntegrationDBUtil();
        }
        return integrationDBUtil;
    }

    /**
     * The INTEGRATION_ID of the integration with the given name (IntegrationDetails.NAME, such as
     * "SDP" or "ConnectWise PSA"); null when there is none or the lookup fails.
     */
    public static Long getIntegrationIdOfIntegrationName(String integrationName) {
        try {
            DataObject dataObject = DataAccess.get("IntegrationDetails",
                    new Criteria(Column.getColumn("IntegrationDetails", "NAME"), integrationName, 0, false));
            if (!dataObject.isEmpty()) {
                return (Long) dataObject.getFirstRow("IntegrationDetails").get("INTEGRATION_ID");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while fetching the integration id of " + integrationName, ex);
        }
        return null;
    }

    /**
     * The customer mapping rows that match every argument given; a null argument does not narrow
     * the match. With no argument given the result is null (every row).
     */
    public static Criteria getCriteriaForProductCustomerMapping(Long customerId, Long integratedCustomerId,
            Long integratedProductId, Boolean isActive, String integratedCustomerName) {
        Criteria criteria = null;
        criteria = and(criteria, CUSTOMER_MAPPING, "CUSTOMER_ID", customerId);
        criteria = and(criteria, CUSTOMER_MAPPING, "INTEGRATED_CUSTOMER_ID", integratedCustomerId);
        criteria = and(criteria, CUSTOMER_MAPPING, "INTEGRATED_PRODUCT_ID", integratedProductId);
        criteria = and(criteria, CUSTOMER_MAPPING, "IS_ACTIVE", isActive);
        criteria = and(criteria, CUSTOMER_MAPPING, "INTEGRATED_CUSTOMER_NAME", integratedCustomerName);
        return criteria;
    }

    /**
     * The remote office mapping rows that match every argument given; a null argument does not
     * narrow the match.
     */
    public static Criteria getCriteriaForProductROMapping(Long branchOfficeId, Long integratedROId,
            Long integratedProductId, Boolean isActive, String integratedROName) {
        Criteria criteria = null;
        criteria = and(criteria, RO_MAPPING, "BRANCH_OFFICE_ID", branchOfficeId);
        criteria = and(criteria, RO_MAPPING, "INTEGRATED_BRANCH_OFFICE_ID", integratedROId);
        criteria = and(criteria, RO_MAPPING, "INTEGRATED_PRODUCT_ID", integratedProductId);
        criteria = and(criteria, RO_MAPPING, "IS_ACTIVE", isActive);
        criteria = and(criteria, RO_MAPPING, "INTEGRATED_BRANCH_OFFICE_NAME", integratedROName);
        return criteria;
    }

    private static Criteria and(Criteria criteria, String tableName, String columnName, Object value) {
        if (value == null) {
            return criteria;
        }
        Criteria valueCriteria = new Criteria(Column.getColumn(tableName, columnName), value, 0);
        return criteria == null ? valueCriteria : criteria.and(valueCriteria);
    }

    public static DataObject getCustomerProductDataMapping(Long customerId, Long integratedCustomerId,
            Long integratedProductId, Boolean isActive, String integratedCustomerName) throws Exception {
        return DataAccess.get(CUSTOMER_MAPPING, getCriteriaForProductCustomerMapping(customerId,
                integratedCustomerId, integratedProductId, isActive, integratedCustomerName));
    }

    public static DataObject getROProductDataMapping(Long branchOfficeId, Long integratedROId,
            Long integratedProductId, Boolean isActive, String integratedROName) throws Exception {
        return DataAccess.get(RO_MAPPING, getCriteriaForProductROMapping(branchOfficeId, integratedROId,
                integratedProductId, isActive, integratedROName));
    }

    /**
     * Maps the customer to the integrated product's customer. A mapping the customer already has
     * for the product takes the new integrated customer, name and status.
     */
    public static void addCustomerProductDataMapping(Long customerId, Long integratedCustomerId,
            Long integratedProductId, String integratedCustomerName, Boolean isActive) throws Exception {
        DataObject dataObject = getCustomerProductDataMapping(customerId, null, integratedProductId, null, null);
        Row row = dataObject.getRow(CUSTOMER_MAPPING);
        boolean isNew = row == null;
        if (isNew) {
            row = new Row(CUSTOMER_MAPPING);
            row.set("CUSTOMER_ID", customerId);
            row.set("INTEGRATED_PRODUCT_ID", integratedProductId);
        }
        row.set("INTEGRATED_CUSTOMER_ID", integratedCustomerId);
        row.set("INTEGRATED_CUSTOMER_NAME", integratedCustomerName);
        row.set("IS_ACTIVE", isActive);
        if (isNew) {
            dataObject.addRow(row);
            DataAccess.add(dataObject);
        } else {
            dataObject.updateRow(row);
            DataAccess.update(dataObject);
        }
    }

    /**
     * Maps the remote office to the integrated product's office. A mapping the office already has
     * for the product takes the new integrated office, name and status.
     */
    public static void addROProductDataMapping(Long branchOfficeId, Long integratedROId,
            Long integratedProductId, String integratedROName, Boolean isActive) throws Exception {
        DataObject dataObject = getROProductDataMapping(branchOfficeId, null, integratedProductId, null, null);
        Row row = dataObject.getRow(RO_MAPPING);
        boolean isNew = row == null;
        if (isNew) {
            row = new Row(RO_MAPPING);
            row.set("BRANCH_OFFICE_ID", branchOfficeId);
            row.set("INTEGRATED_PRODUCT_ID", integratedProductId);
        }
        row.set("INTEGRATED_BRANCH_OFFICE_ID", integratedROId);
        row.set("INTEGRATED_BRANCH_OFFICE_NAME", integratedROName);
        row.set("IS_ACTIVE", isActive);
        if (isNew) {
            dataObject.addRow(row);
            DataAccess.add(dataObject);
        } else {
            dataObject.updateRow(row);
            DataAccess.update(dataObject);
        }
    }

    public static void deleteCustomerProductDataMapping(Long[] customerIds, Long integratedProductId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn(CUSTOMER_MAPPING, "CUSTOMER_ID"), customerIds, 8);
        criteria = criteria.and(getCriteriaForProductCustomerMapping(null, null, integratedProductId, null, null));
        DataAccess.delete(criteria);
    }

    /**
     * The integrated product's customer the customer is mapped to; null when it is not mapped.
     */
    public static Long getIntegratedCustomerID(Long customerId, Long integratedProductId) throws Exception {
        Row row = getCustomerProductDataMapping(customerId, null, integratedProductId, null, null).getRow(CUSTOMER_MAPPING);
        return row == null ? null : (Long) row.get("INTEGRATED_CUSTOMER_ID");
    }

    /**
     * The customers mapped to any integrated product.
     */
    public static List<Long> getIntegratedCustomerIDs() throws Exception {
        return getIntegratedCustomerIDs(null);
    }

    /**
     * The customers mapped to the integrated product.
     */
    public static List<Long> getIntegratedCustomerIDs(Long integratedProductId) throws Exception {
        return getColumnValues(getCustomerProductDataMapping(null, null, integratedProductId, null, null), "CUSTOMER_ID");
    }

    /**
     * The integrated product's customers that customers of this server are mapped to.
     */
    public static List<Long> getIntegratedProductCustomerIDs(Long integratedProductId) throws Exception {
        return getColumnValues(getCustomerProductDataMapping(null, null, integratedProductId, null, null), "INTEGRATED_CUSTOMER_ID");
    }

    private static List<Long> getColumnValues(DataObject dataObject, String columnName) throws Exception {
        List<Long> values = new ArrayList<>();
        Iterator rows = dataObject.getRows(CUSTOMER_MAPPING);
        while (rows.hasNext()) {
            Long value = (Long) ((Row) rows.next()).get(columnName);
            if (value != null && !values.contains(value)) {
                values.add(value);
            }
        }
        return values;
    }

    /**
     * The name of the integrated product the customer is mapped to; empty when it is not mapped.
     */
    public static String getIntegratedProductNameOfCustomer(Long customerId) throws Exception {
        String productName = getIntegratedProductDetailsOfCustomer(customerId).get("integrationProductName");
        return productName == null ? "" : productName;
    }

    /**
     * integrationProductName and integrationProductId of the product the customer is mapped to;
     * an empty map when it is not mapped.
     */
    public static Map<String, String> getIntegratedProductDetailsOfCustomer(Long customerId) throws Exception {
        Map<String, String> details = new HashMap<>();
        SelectQuery query = new SelectQueryImpl(Table.getTable(CUSTOMER_MAPPING));
        query.addJoin(new Join(CUSTOMER_MAPPING, "IntegrationDetails", new String[]{"INTEGRATED_PRODUCT_ID"},
                new String[]{"INTEGRATION_ID"}, 2));
        query.addSelectColumn(Column.getColumn(CUSTOMER_MAPPING, "*"));
        query.addSelectColumn(Column.getColumn("IntegrationDetails", "INTEGRATION_ID"));
        query.addSelectColumn(Column.getColumn("IntegrationDetails", "NAME"));
        query.setCriteria(getCriteriaForProductCustomerMapping(customerId, null, null, null, null));
        DataObject dataObject = DataAccess.get(query);
        Row productRow = dataObject.getRow("IntegrationDetails");
        if (productRow != null) {
            details.put("integrationProductName", (String) productRow.get("NAME"));
            details.put("integrationProductId", String.valueOf(productRow.get("INTEGRATION_ID")));
        }
        return details;
    }

    /**
     * The server's proxy (the proxy settings), with its user registered for proxy authentication;
     * null when no proxy is set.
     */
    public static Proxy getProxy() throws Exception {
        return toProxy(ApiFactoryProvider.getServerSettingsAPI().getProxyConfiguration());
    }

    /**
     * The proxy to reach the URL through, as the proxy script resolves it for the URL.
     */
    public static Proxy getScriptProxy(String url) throws Exception {
        Properties proxyDetails = ApiFactoryProvider.getServerSettingsAPI().getProxyConfiguration();
        return toProxy(ApiFactoryProvider.getServerSettingsAPI().getProxyConfiguration(url, proxyDetails));
    }

    private static Proxy toProxy(Properties proxyDetails) {
        if (proxyDetails == null || proxyDetails.getProperty("proxyHost") == null) {
            return null;
        }
        String proxyHost = proxyDetails.getProperty("proxyHost");
        int proxyPort = Integer.parseInt(proxyDetails.getProperty("proxyPort").trim());
        final String proxyUser = proxyDetails.getProperty("proxyUser");
        final String proxyPass = proxyDetails.getProperty("proxyPass");
        if (proxyUser != null) {
            Authenticator.setDefault(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(proxyUser, proxyPass == null ? new char[0] : proxyPass.toCharArray());
                }
            });
        }
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
    }

    /**
     * Opens the wrapped URL through the proxy resolved for it, or directly when no proxy is set.
     */
    public static HttpURLConnection getConnectionWithProxy(URLWrapper urlWrapper) throws Exception {
        Proxy proxy = getScriptProxy(urlWrapper.getURL());
        return proxy == null ? urlWrapper.openURLConnection() : urlWrapper.openURLConnection(proxy);
    }

    /**
     * Saves the consents the integration settings carry (consentDetails, as the privacy settings
     * take them) for the user; "success" when saved, otherwise the reason.
     */
    public String saveConsents(String consentDetails, String loginUserName, Long userID, Long customerID) {
        try {
            return PrivacySettingsUtil.saveConsentDetails(consentDetails, loginUserName, userID, customerID);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while saving the consents " + consentDetails, ex);
            return ex.getMessage() == null ? "failure" : ex.getMessage();
        }
    }
}
