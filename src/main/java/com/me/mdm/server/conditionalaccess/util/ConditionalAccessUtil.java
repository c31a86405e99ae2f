package com.me.mdm.server.conditionalaccess.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.mdm.server.util.MDMFeatureParamsHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Conditional access of a directory domain's devices (Entra registration of the Android and iOS devices through the
 * authenticator app). Which domains have it, and who last changed that, is kept per domain in
 * ConditionalAccessDomain (DOMAIN_ID, CUSTOMER_ID, DOMAIN_NAME, IS_ENABLED, MODIFIED_USER_ID, MODIFIED_TIME);
 * the directory integration that sets it is not in this tree, so the table is only read here. Like
 * CAAppHandler, nothing is in force while the feature parameter FetchEntraDeviceID is off.
 */
public class ConditionalAccessUtil {

    public static final Logger CA_LOGGER = Logger.getLogger("ConditionalAccessLogger");

    /** Keys of the authenticator apps' configured state (ConfigureAppsForConditionalAccess.isCAAppsConfigured). */
    public static final String MICROSOFT_AUTHENTICATOR_ANDROID = "MICROSOFT_AUTHENTICATOR_ANDROID";
    public static final String MICROSOFT_AUTHENTICATOR_IOS = "MICROSOFT_AUTHENTICATOR_IOS";

    private static final String FEATURE = "FetchEntraDeviceID";
    private static final int MANAGED = 2;

    private static ConditionalAccessUtil conditionalAccessUtil = null;

    public static synchronized ConditionalAccessUtil getInstance() {
        if (conditionalAccessUtil == null) {
            conditionalAccessUtil = new ConditionalAccessUtil();
        }
        return conditionalAccessUtil;
    }

    /** Whether conditional access is on for the domain (any domain when domainId is null). */
    public static boolean isCaFeatureEnabled(Long domainId) {
        if (!MDMFeatureParamsHandler.getInstance().isFeatureEnabled(FEATURE)) {
            return false;
        }
        try {
            return !DataAccess.get("ConditionalAccessDomain", enabledDomains(domainId, null)).isEmpty();
        } catch (Exception e) {
            CA_LOGGER.log(Level.SEVERE, "Cannot read the conditional access state of domain " + domainId, e);
            return false;
        }
    }

    private static Criteria enabledDomains(Long domainId, Long customerId) {
        Criteria criteria = new Criteria(Column.getColumn("ConditionalAccessDomain", "IS_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL);
        if (domainId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("ConditionalAccessDomain", "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
        }
        if (customerId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("ConditionalAccessDomain", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        }
        return criteria;
    }

    /**
     * The devices conditional access applies to: the devices of the platform whose user belongs to a domain that has
     * it on (of the domain and customer given; any when null), only the managed ones when managedOnly. Gives
     * VALID_DEVICES (List of device ids) and MODIFIED_USER_ID (who last changed those domains' setting; null for none).
     */
    public HashMap<String, Object> getValidDevices(Long domainId, Long customerId, int platformType, boolean managedOnly) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        List<Long> devices = new ArrayList<Long>();
        result.put("VALID_DEVICES", devices);
        result.put("MODIFIED_USER_ID", null);
        try {
            SelectQuery domainQuery = new SelectQueryImpl(Table.getTable("ConditionalAccessDomain"));
            domainQuery.addSelectColumn(Column.getColumn("ConditionalAccessDomain", "*"));
            domainQuery.setCriteria(enabledDomains(domainId, customerId));
            domainQuery.addSortColumn(new SortColumn(Column.getColumn("ConditionalAccessDomain", "MODIFIED_TIME"), false));
            DataObject domainDO = DataAccess.get(domainQuery);
            if (domainDO.isEmpty()) {
                return result;
            }
            result.put("MODIFIED_USER_ID", domainDO.getFirstValue("ConditionalAccessDomain", "MODIFIED_USER_ID"));
            Criteria inDomain = null;
            Iterator<Row> domains = domainDO.getRows("ConditionalAccessDomain");
            while (domains.hasNext()) {
                Row domain = domains.next();
                Criteria one = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domain.get("DOMAIN_NAME"), QueryConstants.EQUAL, false)
                        .and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), domain.get("CUSTOMER_ID"), QueryConstants.EQUAL));
                inDomain = inDomain == null ? one : inDomain.or(one);
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedDevice"));
            query.addJoin(new Join("ManagedDevice", "ManagedUserToDevice", new String[]{"RESOURCE_ID"}, new String[]{"MANAGED_DEVICE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ManagedUserToDevice", "Resource", new String[]{"MANAGED_USER_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("ManagedDevice", "RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn("ManagedUserToDevice", "*"));
            query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            Criteria criteria = new Criteria(Column.getColumn("ManagedDevice", "PLATFORM_TYPE"), platformType, QueryConstants.EQUAL).and(inDomain);
            if (managedOnly) {
                criteria = criteria.and(new Criteria(Column.getColumn("ManagedDevice", "MANAGED_STATUS"), MANAGED, QueryConstants.EQUAL));
            }
            query.setCriteria(criteria);
            Iterator<Row> rows = DataAccess.get(query).getRows("ManagedDevice");
            while (rows.hasNext()) {
                devices.add((Long) rows.next().get("RESOURCE_ID"));
            }
        } catch (Exception e) {
            CA_LOGGER.log(Level.SEVERE, "Cannot find the conditional access devices", e);
        }
        return result;
    }
}
