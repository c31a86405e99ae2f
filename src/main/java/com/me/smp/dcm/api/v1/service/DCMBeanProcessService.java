package com.me.smp.dcm.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes the device control policy files the agents download, in the customer's client data
 * folder under devicecontrol-policy (DCMetaDataUtil.DEVICE_POLICY_DIR_NAME): one JSON file per
 * policy (<policy id>.json, the policy with its device settings, file access settings, trusted
 * devices and file shadow credentials) and the meta JSON of the key device-policy-meta-data
 * listing the customer's published policies with their MODIFIED_TIME, by which an agent sees
 * which policy files changed.
 */
public class DCMBeanProcessService {

    private static final Logger LOGGER = Logger.getLogger("DCMLogger");

    public static final String POLICY_META_DATA_KEY = "device-policy-meta-data";

    /** Writes <policy id>.json of the Device policy; nothing when there is no such policy. */
    public void generateDevicePolicyJSON(Long policyId, Long customerId) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Policy"));
        selectQuery.addJoin(new Join("Policy", "DevicePolicy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("DevicePolicy", "DPFileAccessControl", new String[]{"DEVICE_POLICY_ID"}, new String[]{"DEVICE_POLICY_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("Policy", "PolicyToWhitelistRel", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("PolicyToWhitelistRel", "WhitelistDetails", new String[]{"WHITELIST_ID"}, new String[]{"WHITELIST_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("Policy", "PolicyToFileShadowRel", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("PolicyToFileShadowRel", "PolicyToCredentialRel", new String[]{"POLICY_FILESHADOW_ID"}, new String[]{"POLICY_FILESHADOW_ID"}, Join.LEFT_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("Policy", "POLICY_ID"), policyId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), "Device", QueryConstants.EQUAL));
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        DataObject policyDO = SyMUtil.getPersistence().get(selectQuery);
        if (policyDO.isEmpty()) {
            LOGGER.log(Level.INFO, "No device policy {0}, no policy file written", policyId);
            return;
        }
        DCMetaDataUtil.getInstance().generateJSON(policyDO, getPolicyDir(customerId) + File.separator + policyId + ".json");
    }

    /** Writes the policy meta JSON: the customer's published Device policies, not deleted, with their MODIFIED_TIME. */
    public void generateDevicePolicyMetaJSON(Long customerId) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Policy"));
        selectQuery.addJoin(new Join("Policy", "PolicyToCustomerRel", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("PolicyToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), "Device", QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("Policy", "STATUS"), Integer.valueOf(2), QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("Policy", "IS_DELETED"), Boolean.FALSE, QueryConstants.EQUAL));
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(Column.getColumn("Policy", "POLICY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Policy", "MODIFIED_TIME"));
        DataObject metaDO = SyMUtil.getPersistence().get(selectQuery);
        DCMetaDataUtil.getInstance().generateJSON(metaDO, getPolicyDir(customerId) + File.separator + DCMetaDataUtil.getInstance().getMetaDataFileNameForKey(POLICY_META_DATA_KEY));
    }

    private String getPolicyDir(Long customerId) {
        String policyDir = DCMetaDataUtil.getInstance().getClientDataDir(customerId) + File.separator + DCMetaDataUtil.DEVICE_POLICY_DIR_NAME;
        if (!ApiFactoryProvider.getFileAccessAPI().isFileExists(policyDir)) {
            ApiFactoryProvider.getFileAccessAPI().createDirectory(policyDir);
        }
        return policyDir;
    }
}
