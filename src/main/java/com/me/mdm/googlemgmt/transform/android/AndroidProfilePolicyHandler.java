package com.me.mdm.googlemgmt.transform.android;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.google.api.services.androidmanagement.v1.model.Policy;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Turns a profile's collection into the Android Management API policy fields it sets, through
 * the policy handler of each payload the API takes (DO2PolicyHandler: the passcode policy,
 * AndroidPasscodePolicy), and applies those fields to the devices' policies. The handler reads
 * its payload's rows of the collection's configurations; a collection without them leaves the
 * handler's fields at their defaults.
 */
public class AndroidProfilePolicyHandler {

    private final List<DO2PolicyHandler> handlers = Arrays.<DO2PolicyHandler>asList(new DO2PasscodePolicyHandler());

    private final Set<String> updateMask = new LinkedHashSet<>();

    private final Properties props = new Properties();

    /** The policy fields of the collection's payloads; for a removal, those that undo them. */
    public Policy getAndroidPayLoad(Long collectionID, boolean isRemove) throws Exception {
        DataObject dataObject = getCollectionPayloads(collectionID);
        Policy policy = new Policy();
        for (DO2PolicyHandler handler : handlers) {
            policy = isRemove ? handler.removePolicy(policy, dataObject, props) : handler.addPolicy(policy, dataObject, props);
            updateMask.addAll(handler.getUpdateMask());
        }
        return policy;
    }

    /** Sets the payload's fields in each of the policies (by policy id). */
    public void updatePolicy(Map<String, Policy> policyIdToPolicy, Policy policyPayload) {
        for (DO2PolicyHandler handler : handlers) {
            handler.updatePolicy(policyIdToPolicy, policyPayload, props);
        }
    }

    /** The policy fields the payload of the last getAndroidPayLoad changes. */
    public Set<String> getUpdateMask() {
        return updateMask;
    }

    private DataObject getCollectionPayloads(Long collectionID) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("CfgDataToCollection"));
        query.addJoin(new Join("CfgDataToCollection", "ConfigDataItem", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ConfigDataItem", "AndroidPasscodePolicy", new String[]{"CONFIG_DATA_ITEM_ID"}, new String[]{"CONFIG_DATA_ITEM_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL));
        return MDMUtil.getPersistence().get(query);
    }
}
