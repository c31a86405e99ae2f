package com.adventnet.sym.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Whether a user of an MSP server may reach an item of a customer: the item must belong to the
 * customer and the user (DC user id) must be mapped to the customer (LoginUserCustomerMapping).
 * The kinds of item the callers name: 0 and 10 a collection, 6 a test group's collection
 * (CollnToCustomerRel), 5 a task of automated patch deployment (TaskToCustomerRel), 11 a custom
 * group (its Resource row), 72 a script (ScriptRepoToCustomerRel), 101 a software package
 * (SWPkgToCustomerRel). Any other kind, and any failure, is refused.
 */
public class MSPAuthorizationUtil {

    private static final Logger LOGGER = Logger.getLogger("MSPAuthorizationLogger");
    private static MSPAuthorizationUtil mspAuthorizationUtil = null;

    public static final int COLLECTION = 0;
    public static final int TASK = 5;
    public static final int TEST_GROUP_COLLECTION = 6;
    public static final int ANNOUNCEMENT_COLLECTION = 10;
    public static final int CUSTOM_GROUP = 11;
    public static final int SCRIPT = 72;
    public static final int SOFTWARE_PACKAGE = 101;

    public static synchronized MSPAuthorizationUtil getInstance() {
        if (mspAuthorizationUtil == null) {
            mspAuthorizationUtil = new MSPAuthorizationUtil();
        }
        return mspAuthorizationUtil;
    }

    /** Whether the item of the kind belongs to the customer and the user is mapped to the customer. */
    public boolean isAccessible(Long itemId, Long customerId, Long userId, int itemType) {
        if (itemId == null || customerId == null || userId == null) {
            return false;
        }
        String[] relation = getCustomerRelation(itemType);
        if (relation == null) {
            LOGGER.log(Level.WARNING, "No customer relation known for item type {0}; access refused", itemType);
            return false;
        }
        try {
            Criteria criteria = new Criteria(Column.getColumn(relation[0], relation[1]), itemId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn(relation[0], "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
            if (SyMUtil.getPersistence().get(relation[0], criteria).isEmpty()) {
                LOGGER.log(Level.INFO, "Item {0} of type {1} does not belong to customer {2}", new Object[]{itemId, itemType, customerId});
                return false;
            }
            List<String> customers = new ArrayList<String>();
            customers.add(String.valueOf(customerId));
            return isCustomerListAccessible(customers, userId);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to check access to item " + itemId + " of type " + itemType, ex);
            return false;
        }
    }

    /** Whether every one of the items of the kind is accessible (false for none). */
    public boolean isAccessible(List itemIds, Long customerId, Long userId, int itemType) {
        if (itemIds == null || itemIds.isEmpty()) {
            return false;
        }
        for (Object itemId : itemIds) {
            if (itemId == null || !isAccessible(Long.valueOf(itemId.toString()), customerId, userId, itemType)) {
                return false;
            }
        }
        return true;
    }

    /** Whether the user is mapped to every one of the customers. */
    public boolean isCustomerListAccessible(List<String> customerIds, Long userId) {
        if (customerIds == null || customerIds.isEmpty() || userId == null) {
            return false;
        }
        try {
            List<Long> customers = new ArrayList<Long>();
            for (String customerId : customerIds) {
                Long customer = Long.valueOf(customerId.trim());
                if (!customers.contains(customer)) {
                    customers.add(customer);
                }
            }
            Criteria criteria = new Criteria(Column.getColumn("LoginUserCustomerMapping", "DC_USER_ID"), userId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("LoginUserCustomerMapping", "CUSTOMER_ID"), customers.toArray(), QueryConstants.IN));
            DataObject mappingDO = SyMUtil.getPersistence().get("LoginUserCustomerMapping", criteria);
            boolean accessible = mappingDO.size("LoginUserCustomerMapping") == customers.size();
            if (!accessible) {
                LOGGER.log(Level.INFO, "User {0} is not mapped to all of the customers {1}", new Object[]{userId, customerIds});
            }
            return accessible;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to check the customers of user " + userId, ex);
            return false;
        }
    }

    /** The table that ties the kind of item to its customer and the item's column in it. */
    private String[] getCustomerRelation(int itemType) {
        switch (itemType) {
            case COLLECTION:
            case ANNOUNCEMENT_COLLECTION:
            case TEST_GROUP_COLLECTION:
                return new String[]{"CollnToCustomerRel", "COLLECTION_ID"};
            case TASK:
                return new String[]{"TaskToCustomerRel", "TASK_ID"};
            case CUSTOM_GROUP:
                return new String[]{"Resource", "RESOURCE_ID"};
            case SCRIPT:
                return new String[]{"ScriptRepoToCustomerRel", "SCRIPT_ID"};
            case SOFTWARE_PACKAGE:
                return new String[]{"SWPkgToCustomerRel", "PACKAGE_ID"};
            default:
                return null;
        }
    }
}
